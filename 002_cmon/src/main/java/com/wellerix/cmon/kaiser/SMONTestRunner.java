/*
 * Drives service-monitoring health checks for one session: it gathers role and service subjects,
 * fetches their data, runs the tests and writes the resulting subject records. One
 * runTestsForSession overload sorts the subjects it is given. It adds the owning service of every
 * role and maps HDFS nameservice subjects back to their parent service. The other overload builds
 * subjects from every monitored service and role in the descriptor. Both hand off to
 * runRoleAndServiceTestsForSession, which handles roles before services, times the fetch, test and
 * write phases across both, and records those times in histograms.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test runner for Service Monitoring.
 */
public class SMONTestRunner extends BaseTestRunner {

  private static Logger LOG = LoggerFactory.getLogger(SMONTestRunner.class);

  /**
   * The pipeline type passed to the base class marks this runner as service monitoring.
   */
  public SMONTestRunner(CachingTimeSeriesStore metricStore, LDBSubjectRecordStore subjectStore,
      ImpalaQueryManager impalaQueryManager, YarnApplicationManager yarnApplicationManager,
      PollingScmProxy pollingScmProxy, CMONConfiguration conf, ExecutorService testExecutor,
      EventStorePublisherWithRetry retryPublisher) {
    super(metricStore, subjectStore, pollingScmProxy, conf, testExecutor, retryPublisher,
        FirehosePipeline.PipelineType.SERVICE_MONITORING,
        impalaQueryManager, yarnApplicationManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void runTestsForSession(HealthCheckSession session,
      Set<HealthTestSubject> subjects, ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException, ExecutionException {

    List<HealthTestSubject> roleSubjects = Lists.newLinkedList();
    // A set, because several roles of one service all map to the same service subject.
    Set<HealthTestSubject> serviceSubjectsSet = Sets.newHashSet();

    for (HealthTestSubject subject : subjects) {
      if (subject.getSubjectType().isRoleSubjectType()) {
        roleSubjects.add(subject);

        // The role's context key is looked up as a role name, so every role that is tested also
        // causes its owning service to be tested.
        ReadOnlyServiceDescriptor service =
            descriptor.findServiceForRoleName(subject.getContextKey());
        serviceSubjectsSet.add(new HealthTestSubject(
            SubjectType.fromServiceType(service.getServiceType()), service.getName(),
            service.getServiceVersion()));
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        HealthTestSubject serviceSubject = subject;
        // A nameservice-format HDFS context key is mapped back to its parent service name, so the
        // service tests run on the HDFS service itself. fetchMetricDataForServices later adds the
        // nameservice subjects back for data fetching.
        if (subject.getSubjectType() == MonitoringTypes.HDFS_SUBJECT_TYPE &&
            ReadOnlyScmDescriptorPlus.isServiceNameHDFSNameServiceFormat(subject.getContextKey())) {
          String serviceName =
              ReadOnlyScmDescriptorPlus.getServiceNameForNameServiceTSIDName(subject
                  .getContextKey());
          serviceSubject =
              new HealthTestSubject(subject.getSubjectType(), serviceName, subject.getVersion());
        }
        serviceSubjectsSet.add(serviceSubject);
      }
    }

    if (roleSubjects.isEmpty() && serviceSubjectsSet.isEmpty()) {
      LOG.debug("Test executor found no role or service subjects.");
      return;
    }
    // Copied from a HashSet, so the order of service subjects is not fixed.
    List<HealthTestSubject> serviceSubjects = Lists.newArrayList(serviceSubjectsSet);

    runRoleAndServiceTestsForSession(session, descriptor, roleSubjects, serviceSubjects);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void runTestsForSession(HealthCheckSession session, ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException, ExecutionException {

    // No set is needed here, because each service in the descriptor is visited once.
    List<HealthTestSubject> roleSubjects = Lists.newLinkedList();
    List<HealthTestSubject> serviceSubjects = Lists.newLinkedList();

    // For each service in the SCM descriptor
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      // Only consider subjects for the supported services
      if (!SubjectType.isMonitoredServiceType(service.getServiceType())) {
        continue;
      }

      // Each service can also be considered a line item
      serviceSubjects.add(new HealthTestSubject(
          SubjectType.fromServiceType(service.getServiceType()), service.getName(),
          service.getServiceVersion()));

      // For each role in the service that we care about
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
        if (!SubjectType.isMonitoredRoleType(service.getServiceType(), role.getRoleType())) {
          continue;
        }

        // Role subjects take the service's version, because the role descriptor is not asked for
        // one.
        roleSubjects.add(new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
            role.getRoleType()), role.getName(), service.getServiceVersion()));
      }
    }
    if (roleSubjects.isEmpty() && serviceSubjects.isEmpty()) {
      return;
    }
    runRoleAndServiceTestsForSession(session, descriptor, roleSubjects, serviceSubjects);
  }

  /**
   * The durations add up across the role phase and the service phase, so each histogram gets one
   * total per session. The role phase runs only when roles exist. With both callers the service
   * list is never empty here, because every role subject brings its service.
   */
  @VisibleForTesting
  protected void
      runRoleAndServiceTestsForSession(HealthCheckSession session,
          ReadOnlyScmDescriptorPlus descriptor, List<HealthTestSubject> roleSubjects,
          List<HealthTestSubject> serviceSubjects) throws InterruptedException, ExecutionException {
    Duration dataFetchDuration = Duration.ZERO;
    Duration testExecutionDuration = Duration.ZERO;
    Duration resultWriteDuration = Duration.ZERO;
    if (roleSubjects.size() > 0) {
      Instant fetchStart = Instant.now();
      session.fetchDataForSubjects(roleSubjects, descriptor, testExecutor);
      // Joda treats a null end instant as now, so this adds the time elapsed since fetchStart.
      dataFetchDuration = dataFetchDuration.plus(new Duration(fetchStart, null));

      Instant testExecutionStart = Instant.now();
      // Run all tests
      SubjectRecordId.SubjectRecords subjectRecords =
          submitTestsOnSubjectsByType(session, roleSubjects, descriptor);
      testExecutionDuration = testExecutionDuration.plus(new Duration(testExecutionStart, null));

      Instant writeStart = Instant.now();
      // Write all the results out to disk
      ldbSubjectRecordStore.write(subjectRecords.getSubjectRecords(), session.getTimestamp());
      resultWriteDuration = resultWriteDuration.plus(new Duration(writeStart, null));
    }

    Instant fetchStart = Instant.now();
    // Service data is fetched only after the role phase has finished.
    fetchMetricDataForServices(session, descriptor, serviceSubjects);
    dataFetchDuration = dataFetchDuration.plus(new Duration(fetchStart, null));

    Instant testExecutionStart = Instant.now();
    // Run all tests
    SubjectRecordId.SubjectRecords subjectRecords =
        submitTestsOnSubjectsByType(session, serviceSubjects, descriptor);
    testExecutionDuration = testExecutionDuration.plus(new Duration(testExecutionStart, null));

    // The health time tracker is updated after the service tests and before the write, and it is
    // flushed inside the timed write phase.
    healthTimeTracker.update(session);

    Instant writeStart = Instant.now();
    // Write all the results out to disk
    ldbSubjectRecordStore.write(subjectRecords.getSubjectRecords(),
        session.getTimestamp());

    healthTimeTracker.flushIfNecessary();
    resultWriteDuration = resultWriteDuration.plus(new Duration(writeStart, null));

    // Last results are updated only after both role and service records have been written.
    lastTestResults.updateLastResults(session, descriptor);

    dataFetchHistogram.update(dataFetchDuration.getMillis());
    testExecutionHistogram.update(testExecutionDuration.getMillis());
    resultWriteHistogram.update(resultWriteDuration.getMillis());
  }

  /**
   * The fetch list adds every nameservice subject of each HDFS service after that service. Data is
   * fetched for all of them, but tests are submitted only on the service subjects that were passed
   * in.
   */
  private void fetchMetricDataForServices(HealthCheckSession session,
      ReadOnlyScmDescriptorPlus descriptor, List<HealthTestSubject> serviceSubjects)
      throws InterruptedException, ExecutionException {
    List<HealthTestSubject> serviceAndNameserviceSubjects = Lists.newArrayList();
    for (HealthTestSubject subject : serviceSubjects) {
      serviceAndNameserviceSubjects.add(subject);
      if (subject.getSubjectType() == MonitoringTypes.HDFS_SUBJECT_TYPE) {
        serviceAndNameserviceSubjects.addAll(getNameServiceSubjects(descriptor, subject));
      }
    }

    session.fetchDataForSubjects(serviceAndNameserviceSubjects, descriptor, testExecutor);
  }
}
