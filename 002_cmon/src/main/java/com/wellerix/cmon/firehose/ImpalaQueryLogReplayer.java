/*
 * Reads Impala query profile logs from a directory and sends their encoded profiles to a Firehose
 * server as completed-query updates keyed by a coordinator ID. It returns how many profiles were
 * parsed and failed, and the time span they cover. main parses command-line options into
 * Arguments, builds a replayer from them, calls play and prints the counts. play creates the
 * client that sendProfiles uses, so sendProfiles only works after play has started.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.event.ImpalaQueryUpdate;
import com.wellerix.cmon.firehose.event.WriteImpalaQueriesRequest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.nio.ByteBuffer;
import java.util.List;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpecBuilder;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * This class separates query profiles from Impala query logs and sends them to
 * the Firehose.
 */
public class  ImpalaQueryLogReplayer {

  private final String queryLogDirectory;
  private final String firehoseHost;
  private final int firehosePort;
  private final String serviceName;
  private final String coordinatorID;
  /**
   * Created in play rather than the constructor, so no connection exists until replay begins.
   */
  private BasicFirehoseClient smonClient;

  /**
   * Holds the validated command-line values between parseArgs and the replayer constructor.
   */
  public static class Arguments {
    final String queryLogDirectory;
    final String firehoseHost;
    final int firehosePort;
    final String serviceName;
    final String coordinatorID;

    Arguments(String queryLogDirectory, String firehoseHost, int firehosePort,
      String serviceName, String coordinatorID) {

      // These checks match the constructor's; a port of 0 fails with IllegalStateException rather
      // than NullPointerException.
      Preconditions.checkNotNull(queryLogDirectory);
      Preconditions.checkNotNull(firehoseHost);
      Preconditions.checkState(firehosePort != 0);
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(coordinatorID);

      this.queryLogDirectory = queryLogDirectory;
      this.firehoseHost = firehoseHost;
      this.firehosePort = firehosePort;
      this.serviceName = serviceName;
      this.coordinatorID = coordinatorID;
    }
  }

  public ImpalaQueryLogReplayer(String queryLogDirectory, String firehoseHost,
    int firehosePort, String serviceName, String coordinatorID) {

    Preconditions.checkNotNull(queryLogDirectory);
    Preconditions.checkNotNull(firehoseHost);
    Preconditions.checkState(firehosePort != 0);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(coordinatorID);

    this.queryLogDirectory = queryLogDirectory;
    this.firehoseHost = firehoseHost;
    this.firehosePort = firehosePort;
    this.serviceName = serviceName;
    this.coordinatorID = coordinatorID;
  }

  /**
   * The time fields stay null only when no log files are found.
   */
  public static class Results {
    public final int profilesParsed;
    public final int parseExceptions;
    public final Long startTimeOfFirstQuery;
    public final Long endTimeOfLastQuery;

    Results(int profilesParsed, int parseExceptions, Long startTimeOfFirstQuery,
      Long endTimeOfLastQuery) {
      this.profilesParsed = profilesParsed;
      this.parseExceptions = parseExceptions;
      this.startTimeOfFirstQuery = startTimeOfFirstQuery;
      this.endTimeOfLastQuery = endTimeOfLastQuery;
    }
  }

  public Results play() throws Exception {
    // The third argument is one minute in milliseconds, 60000.
    smonClient = new BasicFirehoseClient(firehoseHost, firehosePort, (int) Duration.standardMinutes(1).getMillis());
    List<BufferedReader> readers = ImpalaQueryUtils.getProfileLogsInDirectory(queryLogDirectory);
    int profiles = 0;
    int exceptions = 0;
    Long startTimeOfFirstQuery = null;
    Long endTimeOfLastQuery = null;

    // Each log file is parsed and sent before the next is read, so one request goes out per file.
    for (BufferedReader reader : readers) {
      ImpalaQueryUtils.EncodedProfilesInfo info =
        ImpalaQueryUtils.readProfileLog(reader, serviceName, false);
      // Totals are summed across files.
      profiles += info.encodedProfiles.size();
      exceptions += info.exceptions;

      // Keeps the smallest start and largest end across files; with starts 100 and 80 and ends 200
      // and 250, the results are 80 and 250.
      if (startTimeOfFirstQuery == null || startTimeOfFirstQuery > info.startTimeOfFirstQuery) {
        startTimeOfFirstQuery = info.startTimeOfFirstQuery;
      }
      if (endTimeOfLastQuery == null || endTimeOfLastQuery < info.endTimeOfLastQuery) {
        endTimeOfLastQuery = info.endTimeOfLastQuery;
      }

      sendProfiles(info.encodedProfiles);
    }
    // Readers are closed only after every file has been sent.
    ImpalaQueryUtils.closeAllReaders(readers);

    return new Results(profiles, exceptions, startTimeOfFirstQuery, endTimeOfLastQuery);
  }

  private void sendProfiles(List<byte[]> profiles) throws Exception {

    // Seconds come from integer division, so 1500 ms becomes 1; the executing list stays empty
    // because every replayed profile is sent as completed.
    ImpalaQueryUpdate update = ImpalaQueryUpdate.newBuilder()
      .setTsSecs(new Instant().getMillis() / 1000)
      .setImpalaVersion("impala-version")
      .setRoleName("role-name")
      .setServiceName(serviceName)
      .setExecutingQueryProfiles(Lists.<AgentAvroImpalaRuntimeProfile>newArrayList())
      .setCompletedQueryProfiles(Lists.<AgentAvroImpalaRuntimeProfile>newArrayList())
      .build();

    // ByteBuffer.wrap shares the profile's byte array rather than copying it.
    for (byte[] profile : profiles) {
      update.getCompletedQueryProfiles().add(
        AgentAvroImpalaRuntimeProfile.newBuilder()
          .setCompressedRuntimeProfile(ByteBuffer.wrap(profile)).build());
    }

    // The request map has a single entry, coordinatorID mapped to a one-element list holding this
    // update.
    smonClient.writeImpalaQueries(WriteImpalaQueriesRequest.newBuilder()
      .setQueryUpdates(ImmutableMap.of(coordinatorID, Lists.<ImpalaQueryUpdate>newArrayList(update)))
      .build());

  }

  private static void usage(OptionParser parser) {
    try {
      parser.printHelpOn(System.out);
    } catch (Exception e) {
      System.out.println("Error writing usage to console: " + e.getMessage());
    }
    // Exits with status 0 whether help was asked for or required options were missing.
    System.exit(0);
  }

  private static Arguments parseArgs(String[] args) {
    OptionParser parser = new OptionParser();

    ArgumentAcceptingOptionSpec queryLogDirectoryOption =
      parser.accepts("query-log-directory", "query-log-directory").withRequiredArg().ofType(String.class);
    ArgumentAcceptingOptionSpec firehoseHostOption = parser.accepts("firehose-host", "firehose host")
      .withRequiredArg().ofType(String.class);
    ArgumentAcceptingOptionSpec firehosePortOption = parser.accepts("firehose-port", "firehose port")
      .withRequiredArg().ofType(Integer.class);
    ArgumentAcceptingOptionSpec serviceNameOption = parser.accepts("service-name", "service name")
      .withRequiredArg().ofType(String.class);
    ArgumentAcceptingOptionSpec coordinatorIDOption = parser.accepts("coordinator-id", "coordinator id")
      .withRequiredArg().ofType(String.class);

    OptionSpecBuilder helpOption = parser.acceptsAll(
      ImmutableList.<String>of("h", "?"),
      "show help");

    // The parse-error branch exits, so options is non-null after the try block.
    OptionSet options = null;
    try {
      options = parser.parse(args);
    } catch (OptionException ex) {
      System.out.println("Error parsing arguments: " + ex.getMessage());
      System.exit(0);
    }

    // Help is checked before the required options, so -h or -? alone prints usage instead of
    // failing.
    if (options.has(helpOption)) {
      usage(parser);
    }

    // If any of the five required options is absent, usage is printed and the process exits before
    // Arguments is built.
    if (!(options.has(queryLogDirectoryOption) &&
        options.has(firehoseHostOption) &&
        options.has(firehosePortOption) &&
        options.has(serviceNameOption) &&
        options.has(coordinatorIDOption))) {
      usage(parser);
    }

    // Casts are needed because the option specs are declared without type parameters; the port is
    // unboxed from Integer into the int parameter.
    return new Arguments(
      (String) options.valueOf(queryLogDirectoryOption),
      (String) options.valueOf(firehoseHostOption),
      (Integer) options.valueOf(firehosePortOption),
      (String) options.valueOf(serviceNameOption),
      (String) options.valueOf(coordinatorIDOption));
  }

  /**
   * Prints only the two counts; the time range in Results is not shown.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("Running Impala query log replayer...");
    Arguments arguments = parseArgs(args);
    ImpalaQueryLogReplayer player = new ImpalaQueryLogReplayer(
      arguments.queryLogDirectory, arguments.firehoseHost, arguments.firehosePort, arguments.serviceName, arguments.coordinatorID);

    Results results = player.play();
    System.out.println(results.profilesParsed + " profiles parsed");
    System.out.println(results.parseExceptions + " parsing exceptions");
  }
}
