package com.wellerix.cmon.firehose.polling.yarn;

import static com.wellerix.cmon.firehose.polling.yarn.YarnResourceManagerFetcher.CDH_NON_TERMINAL_APP_STATES;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_CREATE_HOME_DIR;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_CREATE_OUTPUT_DIR;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_DELETE_JOB_OUTPUT_DIR;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_DELETE_RAW_METRICS_DIR;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_FIND_EXISTING_INPUT_DIRS;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_GET_GO_BACK_WINDOW;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_GET_INPUT_DIR;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_GET_JOB_USER;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_GET_OUTPUT_DIR;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_JOB_ALREADY_RUNNING;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_MAPREDUCE_JOB;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_NO_ACTIVE_RM;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_READ_CHECKPOINT_FILE;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_READ_JOB_OUTPUT;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_UNKNOWN;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.FAIL_WRITE_CHECKPOINT_FILE;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.NO_INPUT_TO_PROCESS;
import static com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult.OK;
import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo.Application;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsage;
import com.wellerix.cmon.firehose.polling.AbstractFileSystemClientTask;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.CdhTaskType;
import com.wellerix.cmon.firehose.polling.CreateDirectoryTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates the YARN container usage metrics by running a MapReduce job over
 * the raw usage directories in HDFS.
 */
public class YarnUsageAggregator extends AbstractFileSystemClientTask<Void> {

  private static final Logger LOG = LoggerFactory.getLogger(YarnUsageAggregator.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private static final Duration ONE_HOUR = new Duration(TimeUnit.HOURS.toMillis(1));
  private static final String CHECKPOINT_FILE = "cm_checkpoint";
  /**
   * Both formatters use UTC so that names do not depend on the host's zone.
   */
  private static final SimpleDateFormat HOURLY_DIR_FORMATTER = new SimpleDateFormat("yyyyMMddHH");
  private static final SimpleDateFormat MINUTELY_DIR_FORMATTER;
  static {
    // Directory names are formatted in UTC.
    HOURLY_DIR_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    MINUTELY_DIR_FORMATTER = new SimpleDateFormat("yyyyMMddHHmm");
    MINUTELY_DIR_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private final ReadOnlyServiceDescriptor yarnService;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final CMONConfiguration config;
  private final TimeSeriesStore tstore;

  private YarnUsageAggregationResult result;
  private Instant startTime;
  private Instant endTime;

  private final Duration timeout;
  private final HttpConnectionConfigurator httpConnectionConfigurator;

  private final YarnApplicationManager yarnApplicationManager;
  private final boolean updateApplicationUsage;

  public YarnUsageAggregator(ReadOnlyServiceDescriptor yarnService,
                             ReadOnlyScmDescriptorPlus descriptor,
                             TimeSeriesStore tstore,
                             CMONConfiguration config,
                             YarnApplicationManager yarnApplicationManager,
                             HttpConnectionConfigurator httpConnectionConfigurator) {
    // The superclass is given the HDFS service that this YARN service depends on.
    super(descriptor.getHdfsDependency(yarnService), descriptor, tstore);
    this.yarnService = checkNotNull(yarnService);
    this.descriptor = checkNotNull(descriptor);
    this.tstore = checkNotNull(tstore);
    this.config = checkNotNull(config);

    this.timeout = config.getResourceManagerRestTimeout();
    this.httpConnectionConfigurator = httpConnectionConfigurator;

    this.yarnApplicationManager = checkNotNull(yarnApplicationManager);
    this.updateApplicationUsage = config.updateYarnApplicationUsage();
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {}

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // A null startTime means doWork never started, so a zero duration is recorded. A null endTime
    // means doWork returned early, so the duration runs to now.
    if (null == startTime) {
      startTime = endTime = Instant.now();
    } else if (null == endTime) {
      endTime = Instant.now();
    }

    // Paths that throw without setting a result are reported as FAIL_UNKNOWN.
    if (null == result) {
      result = FAIL_UNKNOWN;
    }

    String serviceName = yarnService.getName();
    KaiserSubjectRecordFactory.setYarnUsageAggregationResult(serviceName, result);

    TimeSeriesEntity yarnEntity = TimeSeriesEntityRetriever.getService(tstore, serviceName);
    if (yarnEntity == null) {
      THROTTLED_LOG.warn("Could not find YARN service with name " + serviceName
          + " for which to store usage aggregation duration.");
    } else {
      // The duration is stored at startTime, in milliseconds.
      tstore.write(yarnEntity, startTime,
          ImmutableMap.of(MetricSchema.getCurrentSchema().getMetricEnumByName(
              "yarn_reports_usage_aggregation_duration"),
              (double) new Duration(startTime, endTime).getMillis()));
    }
  }

  /**
   * Returns the first ResourceManager reporting ACTIVE, or null if none does.
   */
  private ReadOnlyRoleDescriptor getActiveRm() {
    boolean secureWebUIEnabled = descriptor.isSecureWebUIEnabled(yarnService);
    for (ReadOnlyRoleDescriptor resourceManager : ReadOnlyScmDescriptorPlus.getRolesByType(yarnService,
        "RESOURCEMANAGER")) {
      ResourceManagerHAState haState = AbstractYarnWork.safeGetHAStateHelper(descriptor,
          resourceManager, secureWebUIEnabled, timeout, httpConnectionConfigurator);
      if (haState == ResourceManagerHAState.ACTIVE) {
        return resourceManager;
      }
    }
    return null;
  }

  private boolean isJobAlreadyRunning(ReadOnlyRoleDescriptor resourceManager) throws IOException {
    boolean secureWebUIEnabled = descriptor.isSecureWebUIEnabled(yarnService);
    Collection<Application> runningApps = YarnResourceManagerFetcher.getAppsInStatesCluster(resourceManager,
        secureWebUIEnabled, CDH_NON_TERMINAL_APP_STATES, null, descriptor, timeout,httpConnectionConfigurator);
    for (Application app : runningApps) {
      if (app.name.equals("CMYarnUsageAggregation")) {
        return true;
      }
    }
    return false;
  }

  /**
   * The general flow of this method is:
   * <ul>
   *   <li>Get a list of directories to query aggregated metrics from</li>
   *   <li>Start the MR2 job and read its output</li>
   *   <li>Update the checkpoint</li>
   *   <li>Delete directories with raw metrics depending on configuration</li>
   * </ul>
   *
   * @param fs The HDFS client
   * @return null always
   * @throws Exception any exception thrown
   */
  @Override
  protected Void doWork(FileSystem fs) throws Exception {
    // The result is cleared so that a value left from an earlier run on this instance is not
    // reported again.
    result = null;
    startTime = Instant.now();

    ReadOnlyRoleDescriptor resourceManager = getActiveRm();
    if (resourceManager == null) {
      result = FAIL_NO_ACTIVE_RM;
      return null;
    }

    // Two aggregation jobs over the same input must not run at once. A job is detected by the
    // application name "CMYarnUsageAggregation" among apps in non-terminal states.
    if (isJobAlreadyRunning(resourceManager)) {
      result = FAIL_JOB_ALREADY_RUNNING;
      return null;
    }

    String serviceName = yarnService.getName();

    // Get all the configuration about the job.
    String jobUser = getYarnConfig("cm_yarn_container_usage_job_user");
    if (jobUser == null) {
      result = FAIL_GET_JOB_USER;
      THROTTLED_LOG.warn("Could not find any user to run aggregation job for " + serviceName);
      return null;
    }
    String inputDir = getYarnConfig("cm_yarn_container_usage_input_dir");
    if (inputDir == null) {
      result = FAIL_GET_INPUT_DIR;
      THROTTLED_LOG.warn("No directory configured to get container metrics from for " + serviceName);
      return null;
    }
    String outputDir = getYarnConfig("cm_yarn_container_usage_output_dir");
    if (outputDir == null) {
      result = FAIL_GET_OUTPUT_DIR;
      THROTTLED_LOG.warn("No directory configured to store aggregated metrics for " + serviceName);
      return null;
    }

    String maxGoBackStr = getYarnConfig("cm_yarn_container_usage_job_go_back_window_hours");
    int maxGoBack;
    if (maxGoBackStr == null) {
      result = FAIL_GET_GO_BACK_WINDOW;
      THROTTLED_LOG.warn("No go back window configured for " + serviceName);
      return null;
    } else {
      try {
        // The parse rejects non-numeric text. Any integer is accepted, including zero or negative
        // values, which produce no candidate directories.
        maxGoBack = Integer.parseInt(maxGoBackStr);
      } catch (NumberFormatException nfe) {
        result = FAIL_GET_GO_BACK_WINDOW;
        THROTTLED_LOG.warn("Could not parse go back window " + maxGoBackStr + " for " + serviceName);
        return null;
      }
    }

    // Create the output dir ahead of time, so the job doesn't fail if that dir
    // doesn't exist.
    try {
      if (!CreateDirectoryTask.createDir(fs, outputDir, jobUser, jobUser,
          descriptor.getYarnUsageOutputDirPermissions(yarnService,
              CMONConfiguration.getSingleton().getYarnUsageAggregationOutputDirPermissions(),
              "smon_derived_configs_safety_valve"), serviceName)) {
        result = FAIL_CREATE_OUTPUT_DIR;
        THROTTLED_LOG.warn("Could not create output directory in HDFS for " + serviceName);
        return null;
      }
    } catch (Exception e) {
      THROTTLED_LOG.warn("Could not create output directory in HDFS for " + serviceName, e);
      result = FAIL_CREATE_OUTPUT_DIR;
      return null;
    }

    // Create the job user's home dir explicitly.
    String userHomeDir = descriptor.getHomeDirectoryForPrincipal(yarnService, jobUser,
        "smon_derived_configs_safety_valve");
    try {
      if (!CreateDirectoryTask.createDir(fs, userHomeDir, jobUser, jobUser,
          descriptor.getYarnUsageUserHomeDirPermissions(yarnService,
              CMONConfiguration.getSingleton().getYarnUsageAggregationUserHomeDirPermissions(),
              "smon_derived_configs_safety_valve"), serviceName)) {
        result = FAIL_CREATE_HOME_DIR;
        THROTTLED_LOG.warn("Could not create user home directory in HDFS for " + serviceName);
        return null;
      }
    } catch (Exception e) {
      THROTTLED_LOG.warn("Could not create user home directory in HDFS for " + serviceName, e);
      result = FAIL_CREATE_HOME_DIR;
      return null;
    }

    // Find the existing directories from which container usage will be read,
    // and the maximum timestamp of data to be processed. The latter is stored
    // in the checkpoint file once the aggregation is done.
    List<String> existingInputDirs = Lists.newArrayList();
    Instant roundedMaxTimestamp;
    try {
      // On checkpoint-read or directory-listing failures, the result was already set inside the
      // call. Other failures leave it null, so they end up as FAIL_UNKNOWN.
      roundedMaxTimestamp = populateInputDirsForJobAndReturnMaxTs(fs,
          inputDir, maxGoBack, outputDir, existingInputDirs);
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to find the maximum timestamp for which to do aggregation", e);
      return null;
    }
    // The checkpoint still moves up to roundedMaxTimestamp, so the next run starts after this
    // hour.
    if (existingInputDirs.isEmpty()) {
      // Don't return here, so the checkpoint file is still written.
      THROTTLED_LOG.info("Did not find any input dirs to aggregate metrics from for " + serviceName);
    } else {
      // Clean up the job output directory first, in case it already exists.
      // Don't go ahead when this fails, since the job would then output the
      // same data twice.
      String jobOutputDir = new File(outputDir, formatTs(roundedMaxTimestamp, service.getServiceVersion())).getPath();
      try {
        deleteDirs(fs, ImmutableList.of(jobOutputDir));
      } catch (Exception e) {
        result = FAIL_DELETE_JOB_OUTPUT_DIR;
        THROTTLED_LOG.warn("Failed to delete old output dir: ", e);
        return null;
      }

      // Run the aggregation job over the existing input dirs.
      YarnUsageAggregationJobTask mr2Job =
          new YarnUsageAggregationJobTask(yarnService, descriptor,
          existingInputDirs, jobOutputDir);
      try {
        CdhTask runner = new CdhTask(CdhTaskType.YARN_USAGE_AGGREGATION_SUB_TASK,
            yarnService.getName(), yarnService, descriptor, config);
        // Wait for the job, so the checkpoint is only updated after it completes.
        Future<?> ret = runner.runTask(mr2Job, true);
        // This blocks until the job ends. A failure in the job surfaces here as an exception.
        ret.get();
      } catch (Exception e) {
        result = FAIL_MAPREDUCE_JOB;
        THROTTLED_LOG.warn("Failed to run MapReduce job for " + serviceName, e);
        return null;
      }

      LOG.debug("Start reading output dir: " + jobOutputDir);
      try {
        // Collects the hourly data across all files written.
        Multimap<String, YarnHourlyAppUsageData> hourlyData = HashMultimap.create();
        for (FileStatus fStatus : fs.listStatus(jobOutputDir)) {
          // Subdirectories are skipped; only plain files hold job output.
          if (!fStatus.isDir()) {
            String aggregateData = readFile(fs, fStatus.getPath().toUri().getPath());
            THROTTLED_LOG.debug("Processing aggregated data: " + aggregateData);
            hourlyData.putAll(processJobOutput(aggregateData));
          }
        }

        // Data from all files is merged before a single update, so each run makes one update call
        // per service.
        Map<String, AvroYarnAppUsage> finishedApps =
            yarnApplicationManager.getYarnUsageManager().updateAppUsageData(
                yarnService.getName(), hourlyData);

        if (updateApplicationUsage) {
          // Update the usage of the applications that finished.
          yarnApplicationManager.updateCompletedAppsUsage(finishedApps);
        }
      } catch (Exception e) {
        result = FAIL_READ_JOB_OUTPUT;
        THROTTLED_LOG.warn("Failed to read MapReduce job output for " + serviceName, e);
        return null;
      }
    }

    // Update the checkpoint file.
    try {
      // The checkpoint is written only after the output has been consumed. If any earlier step
      // fails, the next run covers the same hours again.
      writeCheckpointFile(fs, outputDir, roundedMaxTimestamp);
    } catch (Exception e) {
      result = FAIL_WRITE_CHECKPOINT_FILE;
      THROTTLED_LOG.warn("Failed to write checkpoint file for " + serviceName, e);
      return null;
    }

    // Try to delete all the input dirs that last aggregated, if applicable.
    boolean retainRawDirs = descriptor.getYarnRetainRawUsageMetricsDirAfterJob(yarnService,
        CMONConfiguration.getSingleton().getYarnRetainRawUsageMetricsDirAfterJob(),
        "smon_derived_configs_safety_valve");
    // Raw directories are deleted only after the checkpoint is saved. If the delete fails, the
    // checkpoint has already moved past those hours, so they are not aggregated again.
    if (!retainRawDirs && !existingInputDirs.isEmpty()) {
      try {
        deleteDirs(fs, existingInputDirs);
      } catch (Exception e) {
        result = FAIL_DELETE_RAW_METRICS_DIR;
        THROTTLED_LOG.warn("Failed to delete raw metrics dir for " + serviceName, e);
        return null;
      }
    }

    // If we got this far, we must know the result to set.
    result = existingInputDirs.isEmpty() ? NO_INPUT_TO_PROCESS : OK;
    endTime = Instant.now();
    return null;
  }

  /**
   * Takes the raw output from the YARN app usage MR job and returns the hourly
   * usage data, per application.
   * Lines that don't have exactly eight comma-separated fields are skipped.
   * Visible for testing only.
   *
   * @param outputContent The contents of the MR2 job output.
   * @return hourly YARN usage information, per application.
   */
  @VisibleForTesting
  static Multimap<String, YarnHourlyAppUsageData> processJobOutput(String outputContent) {
    Multimap<String, YarnHourlyAppUsageData> ret = HashMultimap.create();
    // Null, empty and whitespace-only output all give an empty map.
    if (StringUtils.isBlank(outputContent)) {
      // Return the empty result - we got the map, just empty.
      return ret;
    }
    for (String appData : outputContent.split("\n")) {
      String[] split = appData.split(",");
      // Blank or malformed lines are skipped. Rows with eight fields whose numbers do not parse
      // throw NumberFormatException, which doWork reports as FAIL_READ_JOB_OUTPUT.
      if (split.length != 8) {
        LOG.debug(String.format("Split length %s unexpected from content %s", split.length, outputContent));
      } else {
        // Field 0 is the key, field 1 is parsed as a long, and fields 2 to 7 are parsed as
        // doubles, in that order.
        YarnHourlyAppUsageData yha = new YarnHourlyAppUsageData(
            Double.parseDouble(split[2]), Double.parseDouble(split[3]), Double.parseDouble(split[4]),
            Double.parseDouble(split[5]), Double.parseDouble(split[6]), Double.parseDouble(split[7]),
            Long.parseLong(split[1]));
        // HashMultimap drops an entry that is equal to one already stored under the same key.
        ret.put(split[0], yha);
      }
    }
    return ret;
  }

  /**
   * Populates a mutable list with paths to directories to look at to query for
   * aggregated metrics. It filters out those which don't exist.
   * In addition, this method returns the maximum timestamp of data to be processed.
   *
   * @param fs The HDFS client
   * @param inputDir The directory from which to read container usage.
   * @param maxGoBack The maximum number of hours to go back.
   * @param checkpointDir The directory to use to read and write the checkpoint file.
   * @param jobInputDirs The (empty) list of directories to query.
   * @return A valid instant of time corresponding to the maximum timestamp of data to be processed.
   * @throws Exception If the checkpoint file or the input dirs cannot be read.
   */
  private Instant populateInputDirsForJobAndReturnMaxTs(FileSystem fs, String inputDir,
                                                    int maxGoBack, String checkpointDir,
                                                    List<String> jobInputDirs)
      throws Exception {
    checkNotNull(fs);
    checkNotNull(inputDir);
    checkNotNull(checkpointDir);
    checkNotNull(jobInputDirs);
    String serviceName = yarnService.getName();

    // Try to read the last successful job. If that information is not available,
    // start again with the max go back.
    String lastCompleted = null;
    try {
      lastCompleted = readFile(fs, new File(checkpointDir, CHECKPOINT_FILE).getPath());
    } catch (Exception e) {
      result = FAIL_READ_CHECKPOINT_FILE;
      THROTTLED_LOG.warn("Failed to read checkpoint file for " + serviceName, e);
      throw e;
    }

    // Go back one hour, so the current hour won't be queried.
    DateTime currentDateTime = new DateTime();
    // The current hour is excluded because its data may still be arriving. For example, at 14:37
    // this gives 13:37, which is then floored to 13:00.
    DateTime maxDateTime = currentDateTime.minus(ONE_HOUR);
    // Round down to the hour.
    Instant roundedMaxTimestamp = roundToHourThenMoveToGMT(maxDateTime);

    List<String> jobInputCandidateDirs = findJobInputCandidateDirs(
        lastCompleted, roundedMaxTimestamp, maxGoBack, inputDir, service.getServiceVersion());
    LOG.debug("Candidate directories for container usage aggregation: " + jobInputCandidateDirs.toString());

    try {
      jobInputDirs.addAll(getDirsThatExist(fs, jobInputCandidateDirs));
    } catch (Exception e) {
      result = FAIL_FIND_EXISTING_INPUT_DIRS;
      THROTTLED_LOG.warn("Failed to find out input dirs that exist for " + serviceName, e);
      throw e;
    }
    return roundedMaxTimestamp;
  }

  /**
   * It gives a list of the dirs to look at for container usage metrics.
   * Visible for testing.
   *
   * @param lastCompleted Last hour completed before, null if no successful run happened before.
   * @param roundedMaxTsHour The rounded timestamp of the maximum date to preserve
   * @param maxGoBack The window of hours to consider from the maxTs.
   * @param inputDir The directory to base all paths from.
   * @param release The CDH release version from which to derive the directory name.
   * @return A list of candidate folders to search for aggregated data.
   * @throws ParseException If the date formatting fails.
   */
  @VisibleForTesting
  static List<String> findJobInputCandidateDirs(@Nullable String lastCompleted,
                                                Instant roundedMaxTsHour,
                                                int maxGoBack, String inputDir,
                                                Release release) throws ParseException {
    checkNotNull(roundedMaxTsHour);
    checkNotNull(inputDir);

    // Go back from the hour. There can be two cases:
    // - If there was a last completed job, go from the maximum date
    //   to the last completed hour, as long as we're within the go back window.
    // - If there was none, go back the maximum go back window.
    List<String> jobInputDirs = Lists.newArrayList();
    // A checkpoint in the minutely format means a run already happened on CDH6.
    // Until then, CDH6 also reads the hourly directories.
    boolean hasSuccessfulRunForC6 = StringUtils.isNotBlank(lastCompleted)
        && lastCompleted.length() == 12;
    // After this call, a CDH6-or-later release always sees a 12-character value (or blank), which
    // matches the minutely format that getFormat returns for it.
    lastCompleted = adjustLastCompletedStringIfNeeded(lastCompleted, release);
    Date lastCompletedDt =
        StringUtils.isBlank(lastCompleted) ? null : getFormat(release).parse(lastCompleted);
    Long lastCompletedHour =
        lastCompletedDt == null ? null : new DateTime(lastCompletedDt).getMillis();

    // Start with the maximum hour and go back one hour at a time.
    Instant inputHour = roundedMaxTsHour;
    // This loop always steps back maxGoBack hours from the max hour. The checkpoint can only
    // narrow the set, never widen it, so a zero or negative window yields no candidates.
    for (int i = 0; i < maxGoBack; i++) {
      // Only hours strictly after the checkpoint are taken, so the checkpointed hour itself is
      // never read again. For example, with a window of 5, a max hour of 14:00 and a checkpoint of
      // 12:00, only the 14:00 and 13:00 directories are added. A null checkpoint takes every hour
      // in the window.
      if (lastCompletedHour == null || (inputHour.isAfter(lastCompletedHour))) {
        jobInputDirs.add(new File(inputDir, formatTs(inputHour, release)).getPath());

        // Also read the hourly directory when no run on CDH6 has been checkpointed yet.
        if (release.atLeast(CdhReleases.CDH6_0_0) && !hasSuccessfulRunForC6) {
          // CDH5_13_0 is passed only to select the hourly "yyyyMMddHH" format for the directory
          // name.
          jobInputDirs.add(new File(inputDir, formatTs(inputHour, CdhReleases.CDH5_13_0)).getPath());
        }
      }
      // Instants have no time zone, so this step is exactly one hour. The names are then formatted
      // in UTC.
      inputHour = inputHour.minus(ONE_HOUR);
    }
    return jobInputDirs;
  }

  /**
   * Rounds the time down to the hour and returns it as an instant.
   *
   * Visible for testing only.
   *
   * @param dateTime A DateTime instance
   * @return An Instant with the time rounded down to the hour
   */
  @VisibleForTesting
  static Instant roundToHourThenMoveToGMT(DateTime dateTime) {
    // The floor is taken in the DateTime's own zone. For whole-hour offsets, this is the same
    // instant as flooring in UTC.
    return new Instant(dateTime.hourOfDay().roundFloorCopy());
  }

  /**
   * For CDH6 and later, appends a minutely suffix of "00" to a checkpoint
   * written in the hourly format, so it can be parsed with the minutely format.
   *
   * @param lastCompleted The date read from the checkpoint file
   * @param release The CDH release to test for
   * @return An adjusted version of lastCompleted
   */
  @VisibleForTesting
  static String adjustLastCompletedStringIfNeeded(String lastCompleted, Release release) {
    // Blank values and releases before CDH6 are returned unchanged. Before CDH6, the hourly format
    // parses them as they are.
    if (!StringUtils.isBlank(lastCompleted) && !release.lessThan(CdhReleases.CDH6_0_0)) {
      if (lastCompleted.length() == 10) {
        LOG.info("Appending minutely suffix to dir read from checkpoint file: " + lastCompleted);
        // This turns an hourly "yyyyMMddHH" value into the minutely form with minute 00, so it
        // parses to the same instant.
        return lastCompleted + "00";
      }
    }
    return lastCompleted;
  }

  /**
   * Reads the contents of an HDFS file into a string.
   *
   * @param fs The FileSystem client to use.
   * @param fileToRead The path to the file to read.
   * @return A String containing the contents of the file, or null if the file doesn't exist
   * @throws Exception If the file cannot be read.
   */
  private String readFile(FileSystem fs, String fileToRead) throws Exception {
    checkNotNull(fs);
    checkNotNull(fileToRead);
    // A missing file gives null. For the checkpoint, this means the full window is scanned.
    if (!fs.exists(fileToRead)) {
      return null;
    }
    FSDataInputStream in = null;
    try {
      in  = fs.open(fileToRead);
      return IOUtils.toString(in.getInputStream());
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Writes the checkpoint file containing the checkpoint, in the same date
   * format as the usage directories.
   *
   * @param fs The FileSystem client to use.
   * @param checkpointDir The directory to store the checkpoint
   * @param checkpoint The instant of the last job run that will be stored i.e.
   *            all jobs before (lower) or equal to this one were successful.
   * @throws Exception If the file cannot be written.
   */
  private void writeCheckpointFile(FileSystem fs, String checkpointDir, Instant checkpoint)
      throws Exception {
    checkNotNull(fs);
    checkNotNull(checkpointDir);
    String fileToWrite = new File(checkpointDir, CHECKPOINT_FILE).getPath();
    OutputStream out = null;
    try {
      // The file is overwritten each time.
      out = fs.create(fileToWrite, true);
      // The checkpoint uses the same format as the directory names, so getFormat for the same
      // release can parse it back.
      out.write(formatTs(checkpoint, service.getServiceVersion()).getBytes("UTF-8"));
      out.flush();
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * Given a list of dirs, returns those which exist in an HDFS instance.
   *
   * @param fs The FileSystem client to use.
   * @param dirsToCheck A list of directories to check for existence.
   * @return A subset of the directories passed which exist in HDFS.
   * @throws Exception If anything goes wrong querying HDFS.
   */
  private List<String> getDirsThatExist(FileSystem fs, List<String> dirsToCheck)
     throws Exception {
    checkNotNull(fs);
    checkNotNull(dirsToCheck);
    List<String> ret = Lists.newArrayList();
    for (String f : dirsToCheck) {
      if (fs.exists(f)) {
        ret.add(f);
      }
    }
    return ret;
  }

  /**
   * Given a list of directories, deletes them recursively from HDFS.
   *
   * @param fs The FileSystem instance to use for deleting these directories.
   * @param dirsToDelete The directories to delete recursively.
   * @throws Exception If the delete operation didn't work for some reason.
   */
  private void deleteDirs(FileSystem fs, List<String> dirsToDelete)
      throws Exception {
    checkNotNull(fs);
    checkNotNull(dirsToDelete);
    for (String f : dirsToDelete) {
      // The delete is recursive, so each directory is removed with all its contents.
      fs.delete(f, true);
    }
  }

  private String getYarnConfig(String templateName) {
    return descriptor.getConfigForService(yarnService.getName(),
        yarnService.getServiceType(),
        yarnService.getServiceVersion(),
        templateName);
  }

  private static SimpleDateFormat getFormat(Release release) {
    // Before CDH6, directory names are hourly (10 characters); from CDH6 on they are minutely (12
    // characters). The checkpoint length checks rely on this.
    return (SimpleDateFormat) (release.lessThan(CdhReleases.CDH6_0_0) ?
        HOURLY_DIR_FORMATTER : MINUTELY_DIR_FORMATTER).clone();
  }

  // Visible for testing only.
  @VisibleForTesting
  static String formatTs(Instant ts, Release release) {
    return getFormat(release).format(new DateTime(ts).toDate());
  }
}
