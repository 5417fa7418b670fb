package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.mr2.MR2Client;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractCdhWorkUsingClientConfigs;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that runs the YARN container usage aggregation MapReduce job.
 */
public class YarnUsageAggregationJobTask extends AbstractCdhWorkUsingClientConfigs<Void> {

  private static final Logger LOG =
      LoggerFactory.getLogger(YarnUsageAggregationJobTask.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  // Service configuration.
  private final ReadOnlyServiceDescriptor yarnService;
  private final ReadOnlyScmDescriptorPlus descriptor;

  // Task parameters
  private final List<String> jobInputDirs;
  private final String jobOutputDir;

  /**
   * Constructor.
   * <p>
   * @param yarnService YARN service.
   * @param descriptor SCM descriptor for the service.
   * @param jobInputDirs The input directories for the mapreduce job.
   * @param jobOutputDir The output directory for the mapreduce job.
   */
  public YarnUsageAggregationJobTask(ReadOnlyServiceDescriptor yarnService,
      ReadOnlyScmDescriptorPlus descriptor, List<String> jobInputDirs, String jobOutputDir) {
    super(yarnService);
    this.yarnService = Preconditions.checkNotNull(yarnService);
    this.descriptor = Preconditions.checkNotNull(descriptor);
    this.jobInputDirs = Preconditions.checkNotNull(jobInputDirs);
    // At least one input directory is required. They are joined with commas into the job's single
    // input argument.
    Preconditions.checkArgument(!jobInputDirs.isEmpty());
    this.jobOutputDir = Preconditions.checkNotNull(jobOutputDir);
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // Nothing to do
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // Nothing to do
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    // The user configured to run the usage job
    return getYarnConfig("cm_yarn_container_usage_job_user");
  }

  @Override
  protected Void doWorkWithClientConfig(FirehoseClientConfiguration hadoopConf, boolean isNewClientState) throws Exception {
    Preconditions.checkNotNull(hadoopConf);

    // The job configuration is built before the client is created, so a missing required config
    // fails the task without contacting the cluster.
    MR2Client client = CdhContext.getCurrentContext().getHadoopFactory().createMR2Client(
        buildJobConf(hadoopConf));
    // The job timeout comes from the descriptor, with the global configuration value as the
    // fallback. The named safety valve may override it.
    client.runAggregationJob(Joiner.on(",").join(jobInputDirs), jobOutputDir,
        descriptor.getYarnUsageAggregationJobTimeoutMs(yarnService,
            CMONConfiguration.getSingleton().getYarnUsageAggregationJobTimeoutMs(),
            "smon_derived_configs_safety_valve"));
    return null;
  }

  // Get the value of a Yarn service config.
  private String getYarnConfig(String templateName) {
    return descriptor.getConfigForService(yarnService.getName(),
        yarnService.getServiceType(), yarnService.getServiceVersion(),
        templateName);
  }

  /**
   * Takes the base MapReduce/HDFS configs (which are populated by the FirehoseClientConfiguration that we are
   * passed) and overrides the ones that are necessary for this job. Returns the overridden conf.
   */
  @VisibleForTesting
  ImmutableMap<String,String> buildJobConf(FirehoseClientConfiguration hadoopConf) throws Exception {
    Preconditions.checkNotNull(hadoopConf);

    // Copy the current configs, except for mapreduce.job.reduces and add our customized values
    ImmutableMap.Builder<String,String> builder = new ImmutableMap.Builder<String,String>();
    // mapreduce.job.reduces is skipped while copying. ImmutableMap.Builder rejects duplicate keys
    // at build(), so the override put below would otherwise fail.
    for (Map.Entry<String,String> kv : hadoopConf.asStringMap().entrySet()) {
      if (!kv.getKey().equals("mapreduce.job.reduces")) {
        builder.put(kv.getKey(), kv.getValue());
      }
    }

    //  ---- overridden configuration options ----

    builder.put(
        "mapreduce.output.textoutputformat.separator",
        ",");

    // seconds in sample period
    String msecsPerSample = getYarnConfig(
        "yarn_container_seconds_per_sample");
    // A missing sampling period is a hard failure, because the job cannot convert samples into
    // seconds without it.
    if (msecsPerSample == null) {
      THROTTLED_LOG.warn("No sampling frequency configured for " + yarnService.getName());
      // Report failure.
      throw new Exception("No sampling frequency configured for " +
          yarnService.getName());
    }
    // The configured value is in milliseconds.
    String secondsPerSample =
        String.valueOf(Long.valueOf(msecsPerSample) / 1000.0);
    builder.put("secondsPerSample", secondsPerSample);

    // Number of reduce tasks
    String numReduceTasks = getYarnConfig("cm_yarn_container_usage_job_num_reduce_tasks");
    if (numReduceTasks == null) {
      THROTTLED_LOG.warn("Number of reduce tasks not configured for " + yarnService.getName());
      // Report failure.
      throw new Exception("Number of reduce tasks not configured for " +
          yarnService.getName());
    }
    // The value is passed through as a string without any numeric check.
    builder.put("mapreduce.job.reduces", numReduceTasks);

    // Queue used to submit the job, can be null which means default
    String jobQueue = getYarnConfig("cm_yarn_container_usage_job_pool");
    // When no pool is configured the key is left unset, so the inherited configuration or the
    // cluster default decides the queue. The key must not also be present in hadoopConf, or
    // build() rejects the duplicate.
    if (jobQueue != null) {
      builder.put("mapred.job.queue.name", jobQueue);
    }

    return builder.build();
  }
}
