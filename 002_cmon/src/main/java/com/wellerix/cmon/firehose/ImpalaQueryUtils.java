package com.wellerix.cmon.firehose;

import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.enterprise.ThriftUtil;
import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.protocol.TCompactProtocol;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains utility methods related to Impala queries.
 */
public class ImpalaQueryUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ImpalaQueryUtils.class);
  private static final DateTimeZone CA_ZONE =
    DateTimeZone.forID("America/Los_Angeles");

  @VisibleForTesting
  static GetWorkResponse toGetWorkResponse(WorkResponse<ImpalaQuery> response,
          final ImpalaQueryManager queryManager, int limit) {

    // The Avro list holds at most limit queries even when the manager returned more. A view over
    // the items is taken here, so the items list must not change while this response is built.
    List<ImpalaQuery> queries = response.getItems().subList(0,
        Math.min(response.getItems().size(), limit));
    // The generic builder gets the untrimmed response together with the limit, so any paging
    // fields it sets can see the one extra item that was fetched.
    GetWorkResponse avroResponse = WorkItemUtils
        .toGenericWorkResponseBuilder(response, limit)
        .setImpalaQueries(
            Lists.transform(queries, new Function<ImpalaQuery, AvroImpalaQuery>() {
              @Override
              public AvroImpalaQuery apply(ImpalaQuery input) {
                return input.getAvroImpalaQuery(queryManager
                    .runtimeProfileAvailable(input));
              }
            })).build();

    return avroResponse;
  }

  /**
   * Retrieves the currently executing impala queries.
   */
  public static GetWorkResponse getExecutingImpalaQueries(ImpalaQueryManager queryManager,
          GetWorkRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(queryManager);
    Preconditions.checkNotNull(request);

    // Asks the manager for one item past the requested limit; toGetWorkResponse trims back to
    // request.getLimit(), so the extra item only feeds the paging data built from the full
    // response. With a limit of 20, up to 21 queries are fetched and at most 20 returned.
    return toGetWorkResponse(queryManager.getExecutingQueries(
        new Instant(request.getStartTimeMillis()),
        new Instant(request.getEndTimeMillis()),
        request.getOffset(),
        request.getLimit() + 1,
        request.getFilter(),
        Iterables.getOnlyElement(request.getImpalaServices()),
        request.getUser()), queryManager, request.getLimit());
  }


  /**
   * Retrieves the completed impala queries.
   */
  public static GetWorkResponse getCompletedImpalaQueries(ImpalaQueryManager queryManager,
          GetWorkRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(queryManager);
    Preconditions.checkNotNull(request);

    // Same limit plus one fetch as for executing queries. Histogram and continuation data from the
    // request are passed through to the manager unchanged.
    return toGetWorkResponse(queryManager.getCompletedQueries(
        new Instant(request.getStartTimeMillis()),
        new Instant(request.getEndTimeMillis()),
        request.getOffset(),
        request.getLimit() + 1,
        request.getFilter(),
        Iterables.getOnlyElement(request.getImpalaServices()),
        request.getUser(),
        request.getHistogramsRequest(),
        request.getEncodedContinuationInfo()), queryManager, request.getLimit());
  }

  /**
   * Reads the file at {@code url} and returns the base64 decoded profile as a byte
   * array. The file is assumed to be a plaintext file whose first line contains the
   * base64 encoded profile.
   */
  public static byte[] getEncodedRuntimeProfile(URL url)
      throws IOException {
    Preconditions.checkNotNull(url);

    // UTF-8 encode since Base64 encoding doesn't output unicode.
    Reader reader =
        new InputStreamReader(new FileInputStream(url.getFile()), "UTF-8");

    BufferedReader bufferedReader = null;

    try {
      // Retrieve the base64 encoded profile.
      bufferedReader = new BufferedReader(reader);

      bufferedReader = new BufferedReader(reader);
      // Only the first line is read. Any later lines in the file are ignored.
      String base64Encoded = bufferedReader.readLine();

      return Base64.decodeBase64(base64Encoded);
    } finally {
      if (bufferedReader != null) {
        bufferedReader.close();
      }
    }
  }

  /**
   * Reads the base64 encoded profile held in the file pointed at by {@code url} and
   * creates an {@link ImpalaRuntimeProfile} object which encapsulates this profile.
   *
   * @return The {@link ImpalaRuntimeProfile} object.
   */
  public static ImpalaRuntimeProfile getRuntimeProfile(URL url, String serviceName,
      String frontendHostId) throws IOException {
    Preconditions.checkNotNull(url);
    byte[] compressed = getEncodedRuntimeProfile(url);

    // Timestamps with millisecond precision are read in the Los Angeles time zone, like every
    // other formatter built in this method.
    DateTimeFormatter millisecondsTimeFormatter = DateTimeFormat
        .forPattern(
            "yyyy-MM-dd HH:mm:ss.SSS").withZone(CA_ZONE);

    ImmutableList.Builder<DateTimeFormatter> builder = ImmutableList.builder();
    // One formatter per default format string, all pinned to CA_ZONE, so times in the profile are
    // read as Los Angeles local time.
    for (String format : Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS) {
      builder.add(DateTimeFormat.forPattern(format).withZone(CA_ZONE));
    }

    // Both instants are set to the time of this call, not taken from the profile.
    return new ImpalaRuntimeProfile(compressed, serviceName, frontendHostId,
        new Instant(), new Instant(), builder.build(), millisecondsTimeFormatter);
  }

  /**
   * Closes all of the input readers.
   */
  public static void closeAllReaders(List<BufferedReader> readers) {
    Preconditions.checkNotNull(readers);

    for (BufferedReader reader : readers) {
      // Close errors are swallowed, so one failing reader does not stop the others from closing.
      IOUtils.closeQuietly(reader);
    }
  }

  /**
   * Returns a list of opened {@link BufferedReader}s for log files in the
   * {@code queryLogDirectory} directory.
   */
  public static List<BufferedReader> getProfileLogsInDirectory(
      String queryLogDirectory) {
    Preconditions.checkNotNull(queryLogDirectory);

    File directory = new File(queryLogDirectory);

    if (!directory.isDirectory()) {
      LOG.info(queryLogDirectory + " is not a directory.");
      // A path that is missing or is not a directory gives an empty list rather than an exception.
      return Lists.newArrayList();
    }

    // Find all of the impala_profile_log files in this directory.
    FilenameFilter queryLogFilter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // The match is on the file name prefix and ignores case.
        return StringUtils.startsWithIgnoreCase(name,
            "impala_profile_log");
      }
    };

    List<String> logs = Lists.newArrayList(directory.list(queryLogFilter));

    if (logs.isEmpty()) {
      LOG.info("No query logs found.");
      return Lists.newArrayList();
    }

    // log.0, log.1, etc
    Collections.sort(logs);

    List<BufferedReader> readers = Lists.newArrayList();
    // Load each log.
    for (String logFile : logs) {

      FileInputStream fis = null;
      File log = new File(directory, logFile);

      try {
        // A file that vanishes or cannot be opened is logged and skipped, so the returned list can
        // be shorter than the list of matching names.
        fis = new FileInputStream(log);
        readers.add(new BufferedReader(
            new InputStreamReader(fis, "UTF-8")));
      } catch (FileNotFoundException e) {
        LOG.info("Could not find "
            + log);
      } catch (UnsupportedEncodingException e) {
        // The stream is closed here because no reader took it over. In the FileNotFoundException
        // case no stream was ever opened.
        IOUtils.closeQuietly(fis);
        LOG.info("Could not decode "
            + log);
      }
    }

    // The caller owns every returned reader and must close them, for example with closeAllReaders.
    return readers;
  }

  /**
   * Sets the query id and time fields in the given {@code profile} object so that the
   * generated instance corresponds to the given {@code queryId}. If {@code queryId} is
   * null, a new query id will be created. If {@code isExecuting} is true, the start time
   * is set the current time, and the end time is removed. If {@code isExecuting} is
   * false, the end time is set to the current time, and the start time is set to the
   * end time minus the query duration. Returns a byte array of a compressed Thrift
   * profile with these new values.
   */
  public static byte[]
      modifyProfileWithNewQueryIdAndTime(ImpalaRuntimeProfile profile,
          String queryIdToUse, boolean isExecuting) throws IOException {

    Preconditions.checkNotNull(profile);
    TRuntimeProfileTree tree = profile.getRuntimeProfile();

    // Fixup query id.
    if (queryIdToUse == null) {
      queryIdToUse = UUID.randomUUID().toString();
    }
    // Node 0 is taken as the query node whose name carries the id. The tree is changed in place,
    // so the profile object passed in is changed too.
    tree.getNodes().get(0)
        .setName(String.format("Query (id=%s)",
            queryIdToUse));

    ImpalaRuntimeProfileTree impalaTree = profile.getImpalaRuntimeProfileTree();

    // Fixup start/end time.
    Instant now = new Instant();
    if (isExecuting) {
      // Node 1 is taken as the node holding the "Start Time" and "End Time" info strings. Times
      // are printed with the first default format.
      tree.getNodes().get(1).getInfo_strings()
          .put("Start Time",
              ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS
                  .get(0).print(now));

      // Remove the end time if this query is still executing.
      tree.getNodes().get(1).getInfo_strings().remove("End Time");
    } else {
      // Set the end time if not executing.
      Duration queryDuration =
          impalaTree.getDuration(
              ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS);
      tree.getNodes().get(1).getInfo_strings()
          .put("Start Time",
              ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS.get(0).print(
                  now.minus(queryDuration)));
      tree.getNodes().get(1).getInfo_strings()
          .put("End Time", ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS
              .get(0).print(now));
    }

    // Convert the thrift tree into a byte array.
    byte[] uncompressed = ThriftUtil.write(tree, new TCompactProtocol.Factory());

    // The result is the compact Thrift encoding, compressed. It is not base64 encoded.
    return ImpalaRuntimeProfileUtils.compressProfile(uncompressed);
  }

  /**
   * Holds the encoded profiles read from profile logs, together with the number of
   * lines that could not be read and the time range of the loaded queries.
   */
  public static class EncodedProfilesInfo {
    public List<byte[]> encodedProfiles;
    /**
     * Counts lines that could not be turned into a profile, whether the line was badly formed or
     * parsing failed.
     */
    public int exceptions;

    /**
     * The earliest start time (in millis) of the loaded queries. Null if no queries
     * have been loaded.
     */
    public Long startTimeOfFirstQuery;

    /**
     * The latest end time (in millis) of the loaded queries. Null if no queries have
     * been loaded.
     */
    public Long endTimeOfLastQuery;

    public EncodedProfilesInfo() {
      encodedProfiles = Lists.newArrayList();
      exceptions = 0;
      startTimeOfFirstQuery = null;
      endTimeOfLastQuery = null;
    }
  }

  /**
   * Given a directory containing logs of encoded profiles (where each line contains a
   * plaintext encoded profile), parses and extracts the encoded profiles and returns
   * them.
   */
  public static EncodedProfilesInfo
      extractEncodedProfilesFromLogDirectory(String queryLogDirectory, String serviceName,
          boolean newQueryIdsAndTimes) throws Exception {
    Preconditions.checkNotNull(queryLogDirectory);
    Preconditions.checkNotNull(serviceName);
    EncodedProfilesInfo profilesInfo = new EncodedProfilesInfo();

    // Load all the profile log files in the directory in order.
    List<BufferedReader> readers = getProfileLogsInDirectory(queryLogDirectory);
    // Files are read in sorted name order. Profiles are appended in that order, and the time
    // bounds are widened across all files.
    for (BufferedReader bufferedReader : readers) {
      EncodedProfilesInfo info = readProfileLog(bufferedReader, serviceName,
          newQueryIdsAndTimes);
      profilesInfo.encodedProfiles.addAll(info.encodedProfiles);
      profilesInfo.exceptions += info.exceptions;

      if (info.startTimeOfFirstQuery != null
          && (profilesInfo.startTimeOfFirstQuery == null
          || profilesInfo.startTimeOfFirstQuery > info.startTimeOfFirstQuery)) {
        profilesInfo.startTimeOfFirstQuery = info.startTimeOfFirstQuery;
      }

      if (info.endTimeOfLastQuery != null
          && (profilesInfo.endTimeOfLastQuery == null
          || profilesInfo.endTimeOfLastQuery < info.endTimeOfLastQuery)) {
        profilesInfo.endTimeOfLastQuery = info.endTimeOfLastQuery;
      }
    }

    // Cleanup.
    ImpalaQueryUtils.closeAllReaders(readers);

    return profilesInfo;
  }

  /**
   * Reads profiles from {@code bufferedReader} into a list. If {@code newQueryIdsAndTimes}
   * is true, creates new query ids and new times for the profiles.
   */
  public static EncodedProfilesInfo readProfileLog(BufferedReader bufferedReader,
      String serviceName, boolean newQueryIdsAndTimes) throws Exception {
    Preconditions.checkNotNull(bufferedReader);
    Preconditions.checkNotNull(serviceName);

    EncodedProfilesInfo profilesInfo = new EncodedProfilesInfo();

    String line;
    while ((line = bufferedReader.readLine()) != null) {
      // Splits on single spaces, so a line with two spaces in a row yields an empty part and fails
      // the count of three.
      String[] parts = line.split(" ");

      // Each line must contain 3 space delimited parts; the last one is the
      // base64 encoded runtime profile.
      if (parts.length != 3) {
        ++profilesInfo.exceptions;
        continue;
      }

      byte[] encodedProfile = null;

      try {
        encodedProfile = Base64.decodeBase64(parts[2]);
        // A fixed frontend host id is used for every profile read from the logs.
        ImpalaRuntimeProfile profile =
            new ImpalaRuntimeProfile(encodedProfile, serviceName, "frontend-host-id");

        // Create a new profile with newly generated query id and times if that is what
        // the client has requested.
        if (newQueryIdsAndTimes) {
          // The stored bytes are replaced by the rewritten profile. The start and end times below
          // come from the same profile object, which the rewrite changed in place, so they reflect
          // the new times.
          encodedProfile = modifyProfileWithNewQueryIdAndTime(profile, null, false);
        }

        ImpalaQuery impalaQuery = ImpalaQuery.fromProfile(profile);
        long startTimeMs = impalaQuery.getStartTime().getMillis();

        // Track the earliest start time found.
        if (profilesInfo.startTimeOfFirstQuery == null ||
            startTimeMs < profilesInfo.startTimeOfFirstQuery) {
          profilesInfo.startTimeOfFirstQuery = startTimeMs;
        }

        long endTimeMs = impalaQuery.getEndTime().getMillis();

        // Track the latest end time found.
        if (profilesInfo.endTimeOfLastQuery == null ||
            endTimeMs > profilesInfo.endTimeOfLastQuery) {
          profilesInfo.endTimeOfLastQuery = endTimeMs;
        }

        profilesInfo.encodedProfiles.add(encodedProfile);
      } catch (Exception e) {
        ++profilesInfo.exceptions;
      }
    }

    return profilesInfo;
  }

  public static ImpalaRuntimeProfileTree toTree(
      AvroImpalaRuntimeProfile avroProfile, List<DateTimeFormatter> formats) {
    Preconditions.checkNotNull(avroProfile);
    Preconditions.checkNotNull(formats);

    // The Avro field is expected to hold a compressed profile, like the output of
    // modifyProfileWithNewQueryIdAndTime. array() reads the buffer's whole backing array.
    byte[] raw = ImpalaRuntimeProfileUtils
      .decompressProfile(avroProfile.getCompressedRuntimeProfile().array());
    TRuntimeProfileTree profile = ImpalaRuntimeProfile.generateThriftProfile(
      raw);
    return ImpalaRuntimeProfileUtils.convertThriftProfileToTree(profile);
  }
}
