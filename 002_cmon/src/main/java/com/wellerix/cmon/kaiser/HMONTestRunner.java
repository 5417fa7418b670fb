/*
 * Runner that tests only host subjects. Both runTestsForSession variants reduce to
 * runHostTestsForSession. That method fetches data, runs the tests, updates health time tracking
 * and writes the subject records at the session timestamp. Only then does it publish the session
 * as the last results. The fetch, execution and write stages are each timed into their own
 * histogram.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Host Monitoring TestRunner that runs host level tests.
 */
public class HMONTestRunner extends BaseTestRunner {

  public HMONTestRunner(CachingTimeSeriesStore tstore,
          LDBSubjectRecordStore ldbSubjectRecordStore,
          ImpalaQueryManager impalaQueryManager,
          YarnApplicationManager yarnApplicationManager,
          PollingScmProxy pollingScmProxy,
          CMONConfiguration conf,
          ExecutorService testExecutor,
          EventStorePublisherWithRetry retryPublisher) {
    // Fixes the pipeline type to HOST_MONITORING; the other collaborators pass straight to
    // BaseTestRunner.
    super(tstore, ldbSubjectRecordStore, pollingScmProxy, conf, testExecutor,
          retryPublisher, FirehosePipeline.PipelineType.HOST_MONITORING,
          impalaQueryManager, yarnApplicationManager);
  }

  @Override
  protected void runTestsForSession(HealthCheckSession session,
                                    Set<HealthTestSubject> subjects,
                                    ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException, ExecutionException {
    // The given subjects are copied into a list and run as host tests, whatever their type.
    runHostTestsForSession(session, descriptor, Lists.newArrayList(subjects));
  }

  @Override
  protected void runTestsForSession(HealthCheckSession session, ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException, ExecutionException {

    // For Host Monitoring we are only concerned with the host level health
    List<HealthTestSubject> hostSubjects = Lists.newLinkedList();
    // When no subjects are given, one host subject is built per host in the descriptor, each
    // tagged with the MGMT release.
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      hostSubjects.add(new HealthTestSubject(MonitoringTypes.HOST_SUBJECT_TYPE, host.getHostId(), CmReleases.MGMT));
    }
    runHostTestsForSession(session, descriptor, hostSubjects);
  }

  private void runHostTestsForSession(HealthCheckSession session,
                                      ReadOnlyScmDescriptorPlus descriptor,
                                      List<HealthTestSubject> hostSubjects)
      throws InterruptedException, ExecutionException {
    // Time the data fetch, the test execution and the result write.
    Instant dataFetchStart = Instant.now();
    // Data for all subjects is fetched through testExecutor before any test is submitted.
    session.fetchDataForSubjects(hostSubjects, descriptor, testExecutor);
    // Joda treats a null end instant as now, so this records the milliseconds elapsed since
    // dataFetchStart.
    dataFetchHistogram.update(new Duration(dataFetchStart, null).getMillis());

    Instant testExecutionStart = Instant.now();
    SubjectRecordId.SubjectRecords subjectRecords =
        submitTestsOnSubjectsByType(session, hostSubjects, descriptor);
    testExecutionHistogram.update(new Duration(testExecutionStart, null).getMillis());

    // record some stats for the next summary
    healthTimeTracker.update(session);

    Instant resultWriteStart = Instant.now();
    ldbSubjectRecordStore.write(subjectRecords.getSubjectRecords(), session.getTimestamp());

    // Flush the health time series data if needed.
    healthTimeTracker.flushIfNecessary();
    // The recorded write time also includes the flush above.
    resultWriteHistogram.update(new Duration(resultWriteStart, null).getMillis());

    // Now we make the last results available
    lastTestResults.updateLastResults(session, descriptor);
  }

}
