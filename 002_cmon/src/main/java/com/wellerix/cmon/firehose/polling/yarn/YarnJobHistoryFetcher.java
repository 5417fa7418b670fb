/*
 * Polls a YARN service's JobHistory server over its REST API for MapReduce jobs that finished
 * within a time window, and hands them to the application manager as completed applications.
 * doWork locates the JOBHISTORY role and asks the sliding-window manager where the window starts.
 * It then calls getJobsFinishedInTimeRange, which fetches the job list and then, for each job, its
 * details, counters and configuration. Each job with details is converted through
 * YarnPollingUtilities, and the batch is passed to updateCompletedApplications. The window manager
 * is told the new end time only after that call returns, so any exception leaves the previous
 * start in place for the next poll.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.Job;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobConfiguration;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobCounters;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobDetails;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobInfo;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerSerialization;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The goal of this class is to get all the completed jobs from the JobHistory Server.
 */
public class YarnJobHistoryFetcher extends AbstractYarnWork {
  private static final Logger LOG = LoggerFactory.getLogger(YarnJobHistoryFetcher.class);
  /**
   * Static, so every fetcher instance shares it; it is built with a 15-minute duration and used
   * for the warnings that can recur on each poll.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final YarnApplicationManager yarnApplicationManager;
  private final YarnPollerSlidingWindowManager windowManager;
  private final JobHistoryServerSerialization jobHistoryServerSerialization;
  /**
   * Read once from configuration at construction and reused for the job-list request and for every
   * per-job request.
   */
  private final Duration timeout;
  private final HttpConnectionConfigurator httpConnectionConfigurator;

  public YarnJobHistoryFetcher(final ReadOnlyServiceDescriptor yarnService,
                               final ReadOnlyScmDescriptorPlus descriptor,
                               final CMONConfiguration config,
                               final YarnApplicationManager yarnApplicationManager,
                               final YarnPollerSlidingWindowManager windowManager,
                               final HttpConnectionConfigurator httpConnectionConfigurator) {
    Preconditions.checkNotNull(yarnService);
    // Only a service whose type is exactly "YARN" is accepted; any other type fails with
    // IllegalArgumentException.
    Preconditions.checkArgument("YARN".equals(yarnService.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(yarnApplicationManager);
    this.service = yarnService;
    this.descriptor = descriptor;
    this.yarnApplicationManager = yarnApplicationManager;
    this.windowManager = windowManager;
    this.jobHistoryServerSerialization = new JobHistoryServerSerialization();
    this.timeout = config.getJobHistoryServerRestTimeout();
    this.httpConnectionConfigurator = httpConnectionConfigurator;
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConfig, boolean isNewClientState) throws Exception {
    ReadOnlyRoleDescriptor jobHistoryServer =
        descriptor.findSingletonRole(service, "JOBHISTORY");
    // A missing JobHistory role is not an error: the poll warns and returns without touching the
    // window, so the next successful poll still starts from the last recorded time.
    if (jobHistoryServer == null) {
      THROTTLED_LOG.warn("Could not find a JobHistory server in " + service.getName());
      return null;
    }
    // A role whose configured status does not generate metrics is skipped silently, again without
    // advancing the window.
    if (!jobHistoryServer.getConfiguredStatus().generatesMetrics()) {
      return null;
    }

    // The end instant is captured once and used both as the query bound and as the value stored
    // afterwards, so the stored time matches the range actually requested. With a previous success
    // at minute 60 and a five-minute polling window, the next query covers minute 55 to now,
    // overlapping the prior range.
    Instant finishedTimeEnd = Instant.now();
    final List<JobInfo> jobs = getJobsFinishedInTimeRange(
        jobHistoryServer, windowManager.getWindowStart(service.getName(), finishedTimeEnd), finishedTimeEnd);
    final List<AvroYarnApplicationDetails> applicationDetails = Lists.newArrayList();
    for (JobInfo job : jobs) {
      if (job.details == null) {
        THROTTLED_LOG.warn("Received null job for service " + service.getName());
        continue;
      }
      applicationDetails.add(YarnPollingUtilities.jobToAvroYarnApplicationDetails(job, service.getName()));
    }
    // The aggregation flag is re-read from the descriptor on every poll, so a change to that
    // setting applies from the next cycle.
    yarnApplicationManager.updateCompletedApplications(service.getName(), applicationDetails,
            YarnApplicationManager.CompletedAppSource.JOBHISTORY,
            YarnPollingUtilities.isUsageAggregationEnabledForService(descriptor, service));
    windowManager.put(service.getName(), finishedTimeEnd);
    return null;
  }

  private List<JobInfo> getJobsFinishedInTimeRange(ReadOnlyRoleDescriptor jobHistoryServer,
      Instant finishedTimeBegin, Instant finishedTimeEnd) throws IOException {
    Preconditions.checkNotNull(jobHistoryServer);
    Preconditions.checkNotNull(finishedTimeBegin);
    Preconditions.checkNotNull(finishedTimeEnd);

    boolean secureWebUIEnabled = descriptor.isSecureWebUIEnabled(service);

    // Both bounds are sent as epoch milliseconds in the query string.
    final String endpoint = "/ws/v1/history/mapreduce/jobs?finishedTimeBegin=" + finishedTimeBegin.getMillis()
        + "&finishedTimeEnd=" + finishedTimeEnd.getMillis();
    URL jobHistoryUrl = descriptor.getJobHistoryWebServerUrlEndpoint(jobHistoryServer, endpoint);
    // Without a URL no request can be made; this RuntimeException is caught neither here nor in
    // doWork, so the whole poll fails and the window is not advanced.
    if (null == jobHistoryUrl) {
      throw new RuntimeException("Cannot determine job history url for " +
          jobHistoryServer.getName());
    }
    InputStream is = null;
    List<Job> jobs;
    try {
      is = getInputStream(jobHistoryUrl, secureWebUIEnabled, timeout,
                          httpConnectionConfigurator);
      jobs = jobHistoryServerSerialization.jobList(is);
    } finally {
      // Runs whether reading succeeds or throws, so the stream is closed in both cases;
      // closeQuietly also accepts the null left when opening failed.
      IOUtils.closeQuietly(is);
    }

    // Sized for every listed job, but the result can be shorter because jobs whose details could
    // not be fetched are left out.
    List<JobInfo> details = Lists.newArrayListWithExpectedSize(jobs.size());
    for (Job job : jobs) {
      JobInfo jobInfo = new JobInfo();
      try {
        // Details are fetched first; a job without details is dropped.
        jobInfo.details = fetchJobDetails(jobHistoryServer, secureWebUIEnabled, job);
        // Counters and configuration are optional: an IOException in either keeps the details
        // already fetched. Because the fetches run in order, a failure on counters also skips
        // configuration.
        jobInfo.counters = fetchCounters(jobHistoryServer, secureWebUIEnabled, job);
        jobInfo.configuration =
            fetchConfiguration(jobHistoryServer, secureWebUIEnabled, job);
      } catch (IOException e) {
        // Only IOException is handled here; the message reads "will not" when the details fetch
        // itself failed and "will" otherwise, matching whether the job is kept below.
        THROTTLED_LOG.warn(String.format(
            "Problem fetching detailed job information from " + jobHistoryServer.getName() +
            " for job " + job.id + ". Job %s be persisted with partial information.",
            jobInfo.details == null ? "will not" : "will"));
      }
      if (jobInfo.details != null) {
        details.add(jobInfo);
      }
    }
    return details;
  }

  private JobDetails fetchJobDetails(ReadOnlyRoleDescriptor jobHistoryServer,
                                     boolean secureWebUIEnabled,
                                     Job job) throws IOException {
    // Each per-job endpoint is the job path followed by the job id, with /conf or /counters
    // appended for the other two fetches.
    final String endpoint = String.format("/ws/v1/history/mapreduce/jobs/%s", job.id);
    URL detailsUrl = descriptor.getJobHistoryWebServerUrlEndpoint(jobHistoryServer, endpoint);
    // As with the list request, a missing URL throws an unchecked exception that escapes the
    // IOException handler in the caller.
    if (null == detailsUrl) {
      throw new RuntimeException("Cannot determine job details url for " +
          jobHistoryServer.getName());
    }
    InputStream is = null;
    try {
      is = getInputStream(detailsUrl, secureWebUIEnabled, timeout,
                          httpConnectionConfigurator);
      return jobHistoryServerSerialization.details(is);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  private JobConfiguration fetchConfiguration(ReadOnlyRoleDescriptor jobHistoryServer,
                                              boolean secureWebUIEnabled,
                                              Job job) throws IOException {
    final String endpoint = String.format("/ws/v1/history/mapreduce/jobs/%s/conf", job.id);
    URL configurationUrl = descriptor.getJobHistoryWebServerUrlEndpoint(jobHistoryServer, endpoint);
    if (null == configurationUrl) {
      throw new RuntimeException("Cannot determine job configuration url for " +
          jobHistoryServer.getName());
    }
    InputStream is = null;
    try {
      is = getInputStream(configurationUrl, secureWebUIEnabled, timeout,
                          httpConnectionConfigurator);
      // Uses the same timeout and connection configurator as the other requests, and the stream is
      // closed whether parsing succeeds or not.
      return jobHistoryServerSerialization.configuration(is);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  private JobCounters fetchCounters(ReadOnlyRoleDescriptor jobHistoryServer,
                                    boolean secureEnabled,
                                    Job job) throws IOException {
    final String endpoint = String.format("/ws/v1/history/mapreduce/jobs/%s/counters", job.id);
    URL countersUrl = descriptor.getJobHistoryWebServerUrlEndpoint(jobHistoryServer, endpoint);
    if (null == countersUrl) {
      throw new RuntimeException("Cannot determine job counters url for " +
          jobHistoryServer.getName());
    }
    InputStream is = null;
    try {
      is = getInputStream(countersUrl, secureEnabled, timeout,
                          httpConnectionConfigurator);
      // The counters parser receives the open stream, which the finally block closes after the
      // call returns or throws.
      return jobHistoryServerSerialization.counters(is);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

}
