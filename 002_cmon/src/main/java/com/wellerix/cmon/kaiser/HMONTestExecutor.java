package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * A Class to handle the execution of host-related health tests.
 */
public class HMONTestExecutor extends BaseTestExecutor {
  /**
   * One forwarder per executor, so its SMON client connection is reused across sessions.
   */
  private final HMONtoSMONMetricForwarder metricForwarder;

  /**
   * Constructs an instance of HMONTestExecutor with explicit values for each of its
   * dependencies.
   *
   * @param tstore the underlying time series store
   * @param pollingScmProxy atop of which the executor serves
   * @param conf which contains the health monitoring interval
   * @param testExecutor to be used for running tests in parallel
   * @param retryPublisher to record a health check middleware timeout
   */
  public HMONTestExecutor(CachingTimeSeriesStore tstore,
      PollingScmProxy pollingScmProxy, CMONConfiguration conf,
      ExecutorService testExecutor,
      EventStorePublisherWithRetry retryPublisher) {
    super(tstore, pollingScmProxy, conf, testExecutor, retryPublisher);
    metricForwarder = new HMONtoSMONMetricForwarder(tstore);
  }

  @Override
  protected void runTestsForSession(HealthCheckSession session,
      Set<HealthTestSubject> subjects, ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException, ExecutionException {
    runHostTestsForSession(session, descriptor, Lists.newArrayList(subjects));
  }

  @Override
  protected void runTestsForSession(HealthCheckSession session,
      ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException, ExecutionException {

    List<HealthTestSubject> hostSubjects = Lists.newLinkedList();
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      // Every host in the descriptor becomes a subject when no explicit subject set is given.
      hostSubjects.add(
          new HealthTestSubject(HealthTestSubject.SubjectType.HOST, host.getHostId(),
              -1L));
    }

    runHostTestsForSession(session, descriptor, hostSubjects);
  }

  private void runHostTestsForSession(HealthCheckSession session,
      ReadOnlyScmDescriptorPlus descriptor, List<HealthTestSubject> hostSubjects)
      throws InterruptedException, ExecutionException {

    // Fetch the required host metric data
    Instant dataFetchStart = Instant.now();
    session.fetchMetricDataForSubjects(hostSubjects, descriptor,
        maxSubjectsPerBulkQuery, testExecutor);
    // A null end instant in a Joda Duration means now, so this records the elapsed milliseconds.
    dataFetchHistogram.update(new Duration(dataFetchStart, null).getMillis());

    // Run each health test, and write the results to the active time series store
    Instant testExecutionStart = Instant.now();
    List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals =
        submitTestsOnSubjectsByType(session, hostSubjects, descriptor);
    testExecutionHistogram.update(new Duration(testExecutionStart, null).getMillis());

    Instant resultWriteStart = Instant.now();
    // Results must be in the store before forwarding, because the forwarder reads the last cached
    // values written here.
    tstore.writeBulk(bulkVals);
    resultWriteHistogram.update(new Duration(resultWriteStart, null).getMillis());

    // Store the last test results before we try to run the result processors
    // (just in case it fails!)
    lastTestResults.updateLastResults(session, descriptor);

    //now forward data to SMON.
    Instant resultHandlerStart = Instant.now();
    // Failures to reach SMON are logged and swallowed inside the forwarder, so they do not fail
    // the session.
    metricForwarder.handleHostHealthResults(session, descriptor);
    resultHandlerHistogram.update(new Duration(resultHandlerStart, null).getMillis());
  }
}
