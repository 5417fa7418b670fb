/*
 * Runs health tests against a snapshot of cluster configuration and collects encoded status
 * records for each subject. Each public entry point reads the current SCM descriptor from the
 * polling proxy, stamps a new HealthCheckSession with the current time, and hands both to a
 * subclass's runTestsForSession. Subclasses can call submitTestsOnSubjectsByType, which sends each
 * subject, by type, to an executor task; the task runs that subject's tests and writes a record
 * into one shared SubjectRecords, and the method then waits on every task. HDFS services with
 * nameservices are tested per nameservice, and the service health is rolled up from those results.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServiceStatus;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTestRunner implements KaiserService.KaiserTestRunner {

  private static Logger LOG =
      LoggerFactory.getLogger(BaseTestRunner.class);
  /**
   * Wraps LOG with a 30-minute throttle; it is used for the "unable to get descriptor" messages,
   * which can come up again on every run while a subject stays absent from the descriptor.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Runs the per-subject tasks; tasks from one run all write into the same SubjectRecords object
   * at the same time.
   */
  protected final ExecutorService testExecutor;
  protected final CachingTimeSeriesStore tstore;
  protected final LDBSubjectRecordStore ldbSubjectRecordStore;

  private final PollingScmProxy pollingScmProxy;

  /**
   * The histograms are registered under getClass(), so each concrete subclass gets its own metric
   * names rather than sharing BaseTestRunner's.
   */
  protected final Histogram dataFetchHistogram;

  protected final Histogram testExecutionHistogram;

  protected final Histogram resultWriteHistogram;

  /**
   * Built with the configured startup event policy; when a retry publisher is given, a
   * HealthTestEventListener is attached to it in the constructor.
   */
  protected final HealthTestResultCache lastTestResults;
  protected final HealthTimeTracker healthTimeTracker;

  // May be null
  protected final EventStorePublisherWithRetry retryPublisher;

  /**
   * Volatile so that a set assigned on one thread is seen by other threads without locking.
   */
  protected volatile Set<HealthTestSubject> dirtySubjects;

  protected final FirehosePipeline.PipelineType pipelineType;

  /**
   * Not null-checked in the constructor and passed as is into every session, like
   * yarnApplicationManager.
   */
  protected final ImpalaQueryManager impalaQueryManager;

  protected final YarnApplicationManager yarnApplicationManager;

  public BaseTestRunner(CachingTimeSeriesStore tstore,
      LDBSubjectRecordStore ldbSubjectRecordStore,
      PollingScmProxy pollingScmProxy,
      CMONConfiguration conf,
      ExecutorService testExecutor,
      EventStorePublisherWithRetry retryPublisher,
      FirehosePipeline.PipelineType pipelineType,
      ImpalaQueryManager impalaQueryManger,
      YarnApplicationManager yarnApplicationManager) {
    // Six arguments are required; retryPublisher, impalaQueryManger and yarnApplicationManager may
    // be null.
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(ldbSubjectRecordStore);
    Preconditions.checkNotNull(pollingScmProxy);
    Preconditions.checkNotNull(conf);
    Preconditions.checkNotNull(testExecutor);
    Preconditions.checkNotNull(pipelineType);

    this.tstore = tstore;
    this.ldbSubjectRecordStore = ldbSubjectRecordStore;
    this.testExecutor = testExecutor;
    this.pollingScmProxy = pollingScmProxy;

    this.dataFetchHistogram =
        Metrics.newHistogram(getClass(), "data-fetch-ms");

    this.testExecutionHistogram =
        Metrics.newHistogram(getClass(), "test-execution-ms");

    this.resultWriteHistogram =
        Metrics.newHistogram(getClass(), "result-write-ms");

    this.lastTestResults =
        new HealthTestResultCache(
            conf.getStartupHealthEventGenerationPolicy());

    this.retryPublisher = retryPublisher;
    // Health state changes are forwarded to the event store only when a publisher exists; without
    // one the cache still tracks results but has no listener.
    if (null != retryPublisher) {
      HealthTestEventListener listener =
          new HealthTestEventListener(retryPublisher);
      lastTestResults.addStateChangeListener(listener);
    }

    // Sized and timed from configuration: the expected subject count, the cache expiry, and the
    // check interval and validity.
    this.healthTimeTracker = new HealthTimeTracker(
        tstore,
        conf.getMaxExpectedSubjects(),
        conf.getHealthTimeTrackerCacheExpiration(),
        conf.getHealthCheckInterval(),
        conf.getHealthCheckValidity());

    this.pipelineType = pipelineType;
    this.impalaQueryManager = impalaQueryManger;
    this.yarnApplicationManager = yarnApplicationManager;
  }

  @Override
  public void runTestsOnAllSubjects() throws InterruptedException,
      ExecutionException {
    ReadOnlyScmDescriptorPlus descriptor =
        pollingScmProxy.getScmDescriptor();

    // One instant is used for the whole run, so every subject tested in this session shares the
    // same timestamp.
    final Instant testTime = Instant.now();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Running tests at time={} for all subjects",
          testTime.toString());
    }

    final HealthCheckSession session =
        new HealthCheckSession(testTime,
            tstore,
            ldbSubjectRecordStore,
            impalaQueryManager,
            yarnApplicationManager,
            pollingScmProxy,
            pipelineType,
            true);

    // Unlike runTestsOnSubjects, no null check happens here; the descriptor goes to the subclass
    // as it was returned.
    runTestsForSession(session, descriptor);
  }

  @Override
  public void runTestsOnSubjects(Set<HealthTestSubject> subjects)
      throws InterruptedException,
          ExecutionException {
    ReadOnlyScmDescriptorPlus descriptor =
        pollingScmProxy.getScmDescriptor();

    // The proxy may not have a descriptor yet, for example at startup; the run is then dropped and
    // no session is created.
    if (null == descriptor) {
      LOG.info("Skipping event due to null descriptor. May occur on startup.");
      return;
    }

    final Instant testTime = Instant.now();

    // The guard keeps the subject set from being joined into a string when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Running tests at time={} for subjects={}",
          testTime.toString(),
          Joiner.on(',').join(subjects));
    }

    final HealthCheckSession session =
        new HealthCheckSession(testTime,
            tstore,
            ldbSubjectRecordStore,
            impalaQueryManager,
            yarnApplicationManager,
            pollingScmProxy,
            pipelineType,
            true);

    runTestsForSession(session, subjects, descriptor);
  }

  protected abstract void runTestsForSession(HealthCheckSession session,
      Set<HealthTestSubject> subjects,
      ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException,
      ExecutionException;

  protected abstract void runTestsForSession(HealthCheckSession session,
      ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException,
      ExecutionException;

  /**
   * Dispatches each subject to at most one submitter, checking host, then role, then service, so
   * the first matching type wins. Subjects of no matching type, or whose descriptor lookup fails,
   * get no task and no record. The method returns only after every submitted task has finished, so
   * the returned records are complete for the tasks that succeeded.
   */
  @VisibleForTesting
  protected SubjectRecordId.SubjectRecords submitTestsOnSubjectsByType(
      final HealthCheckSession session,
      final List<HealthTestSubject> subjects,
      final ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException,
      ExecutionException {

    final SubjectRecordId.SubjectRecords subjectRecords =
        new SubjectRecordId.SubjectRecords();

    // Use a future list of health test subjects so we can check for
    // exceptions
    List<Future<HealthTestSubject>> futureList =
        new ArrayList<Future<HealthTestSubject>>(subjects.size());

    // Submits host-, role- and service-level tests by subject type
    for (final HealthTestSubject subject : subjects) {
      if (subject.getSubjectType().isHostSubjectType()) {
        submitTestsOnHostSubject(subject, session, descriptor, subjectRecords,
            futureList);
        continue;
      }
      if (subject.getSubjectType().isRoleSubjectType()) {
        submitTestsOnRoleSubject(subject, session, descriptor, subjectRecords,
            futureList);
        continue;
      }
      if (subject.getSubjectType().isServiceSubjectType()) {
        submitTestsOnServiceSubject(subject, session, descriptor, subjectRecords,
            futureList);
        continue;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping running tests on subject: " + subject);
      }
    }

    // get() blocks until each task is done. A failing task is logged here and not rethrown, so one
    // bad subject neither stops the wait on the others nor discards records already added.
    for (Future<HealthTestSubject> healthTestFuture : futureList) {
      try {
        HealthTestSubject subject = healthTestFuture.get();
        LOG.trace("Finished checkup for {}", subject);
      } catch (Exception e) {
        LOG.error("Error running subject health tests", e);
      }
    }

    return subjectRecords;
  }

  /**
   * Looks the service up by the subject's context key; if it is missing, the service is skipped
   * with a throttled log line.
   */
  protected void submitTestsOnServiceSubject(final HealthTestSubject subject,
                              final HealthCheckSession session,
                              final ReadOnlyScmDescriptorPlus descriptor,
                              final SubjectRecordId.SubjectRecords subjectRecords,
                              List<Future<HealthTestSubject>> futureList) {
    final ReadOnlyServiceDescriptor service =
        descriptor.getServices().get(subject.getContextKey());

    if (null == service) {
      THROTTLED_LOG.info("Unable to get ReadOnlyServiceDescriptor " +
          "for subject " + subject.toString());
      return;
    }

    // submit(Runnable, subject) makes each future yield the subject itself on success, which the
    // wait loop logs at trace level.
    futureList.add((testExecutor.submit(new Runnable() {
      @Override
      public void run() {
        // HDFS subjects take the nameservice-aware path; every other service type is tested as one
        // subject.
        if (subject.getSubjectType() ==
            MonitoringTypes.HDFS_SUBJECT_TYPE) {
          runAllServiceTestsOnHdfsService(
              descriptor, session, service, subjectRecords);
        } else {
          runAllServiceTestsOnService(descriptor,
              session,
              service,
              subject,
              subjectRecords);
        }
      }}, subject)));
  }

  /**
   * A role subject needs two lookups: the service owning the role name, then the role inside that
   * service. If either is missing, no task is submitted.
   */
  protected void submitTestsOnRoleSubject(final HealthTestSubject subject,
                           final HealthCheckSession session,
                           final ReadOnlyScmDescriptorPlus descriptor,
                           final SubjectRecordId.SubjectRecords subjectRecords,
                           List<Future<HealthTestSubject>> futureList) {
    ReadOnlyServiceDescriptor service =
        descriptor.findServiceForRoleName(subject.getContextKey());
    if (null == service) {
      THROTTLED_LOG.info("Unable to get ReadOnlyServiceDescriptor " +
          "for child role subject " + subject.toString());
      return;
    }

    final ReadOnlyRoleDescriptor role =
        service.getRoles().get(subject.getContextKey());
    if (null == role) {
      THROTTLED_LOG
          .info("Unable to get ReadOnlyRoleDescriptor " +
              "for role subject " + subject.toString() +
              " in service " + service.getName());
      return;
    }

    futureList.add((testExecutor.submit(new Runnable() {
      @Override
      public void run() {
        // Tests run first; the role record is then built from the same session and descriptor and
        // stored under the subject's context key and type.
        HealthTestExecutionUtils.runAllTestsOnSubject(
            session, subject, descriptor);

        byte[] roleRecord =
            KaiserSubjectRecordFactory.createForRole(subject,
                role,
                descriptor,
                session);

        subjectRecords.addSubjectRecord(
            subject.getContextKey(),
            subject.getSubjectType(),
            roleRecord);
      }}, subject)));
  }

  /**
   * Same pattern as roles, but needs only a host lookup by context key, and the record is built
   * without the descriptor.
   */
  protected void submitTestsOnHostSubject(final HealthTestSubject subject,
                           final HealthCheckSession session,
                           final ReadOnlyScmDescriptorPlus descriptor,
                           final SubjectRecordId.SubjectRecords subjectRecords,
                           List<Future<HealthTestSubject>> futureList) {
    final ReadOnlyHostDescriptor host =
        descriptor.getHosts().get(subject.getContextKey());

    if (null == host) {
      THROTTLED_LOG.info("Unable to get ReadOnlyHostDescriptor " +
          "for subject " + subject.toString());
      return;
    }

    futureList.add(testExecutor.submit(new Runnable() {
      @Override
      public void run() {
        HealthTestExecutionUtils.runAllTestsOnSubject(
            session, subject, descriptor);

        byte[] hostRecord =
            KaiserSubjectRecordFactory.createForHost(subject,
                host,
                session);

        subjectRecords.addSubjectRecord(
            subject.getContextKey(),
            subject.getSubjectType(),
            hostRecord);
      }
    }, subject));
  }

  /**
   * Builds its own service subject from the service descriptor (type, name, version) instead of
   * using the submitted subject. Without nameservices, the service is tested like any other
   * service. With them, each nameservice is tested and recorded, and the service health becomes
   * the summary with the highest ordinal among them.
   */
  private void runAllServiceTestsOnHdfsService(
      final ReadOnlyScmDescriptorPlus descriptor,
      final HealthCheckSession session,
      final ReadOnlyServiceDescriptor service,
      final SubjectRecordId.SubjectRecords subjectRecords) {
    HealthTestSubject serviceSubject =
        new HealthTestSubject(SubjectType.
            fromServiceType(service.getServiceType()),
            service.getName(),
            service.getServiceVersion());

    if (!descriptor.containsNameServices(service)) {
      runAllServiceTestsOnService(
          descriptor, session, service, serviceSubject, subjectRecords);
    } else {
      HealthTestResult.Summary hdfsHealth =
          HealthTestResult.Summary.DISABLED;

      // Iterates a HashMap, so nameservice order is unspecified; ties in the rollup below go to
      // whichever equal summary comes last.
      for (Map.Entry<String, HealthTestSubject> entry : getNameServiceSubjects(
          descriptor, service).entrySet()) {
        runAllServiceTestsOnNameService(
            descriptor,
            session,
            service,
            serviceSubject,
            entry,
            subjectRecords);

        HealthTestResult.Summary nameServiceHealth =
            session.getSubjectSummary(entry.getValue());

        // Set our health to the max of the registered nameServices
        if (nameServiceHealth.ordinal() >= hdfsHealth.ordinal()) {
          hdfsHealth = nameServiceHealth;
        }
      }

      // The status is built with an empty list, and its health summary is then overwritten with
      // the rolled-up value so the record reflects the nameservices.
      AvroServiceStatus hdfsServiceStatus =
          KaiserSubjectRecordFactory.buildAvroServiceStatus(serviceSubject,
              service,
              hdfsHealth,
              Collections.emptyList(),
              descriptor,
              ldbSubjectRecordStore,
              session.getTimestamp());

      hdfsServiceStatus.setServiceHealthSummary(hdfsHealth.value);

      // Also generate an HDFS status record for the service
      AvroHdfsStatus hdfsStatus =
          KaiserSubjectRecordFactory.buildAvroHdfsStatus(
          hdfsServiceStatus, service.getName());

      // For a service with nameservices, the only record added under the service subject is this
      // encoded HDFS status; the per-nameservice records were added in the loop.
      byte[] hdfsStatusRecord = HdfsStatus.encode(hdfsStatus);
      subjectRecords.addSubjectRecord(
          serviceSubject.getContextKey(),
          serviceSubject.getSubjectType(),
          hdfsStatusRecord);
    }
  }

  /**
   * Runs all tests on the service subject in the session, then stores one encoded service record
   * under that subject's context key and type.
   */
  private void runAllServiceTestsOnService(
      final ReadOnlyScmDescriptorPlus descriptor,
      final HealthCheckSession session,
      final ReadOnlyServiceDescriptor service,
      final HealthTestSubject serviceSubject,
      final SubjectRecordId.SubjectRecords subjectRecords) {
    HealthTestExecutionUtils.runAllTestsOnSubject(
        session, serviceSubject, descriptor);

    byte[] serviceRecord =
        KaiserSubjectRecordFactory.createForService(serviceSubject,
            service,
            session,
            descriptor,
            ldbSubjectRecordStore);

    subjectRecords.addSubjectRecord(serviceSubject.getContextKey(),
        serviceSubject.getSubjectType(),
        serviceRecord);
  }

  /**
   * Tests run on the nameservice subject (the map value). The record is filed by service name and
   * bare nameservice name (the map key) through addNameServiceRecord, not under the subject's
   * context key.
   */
  private void runAllServiceTestsOnNameService(
      final ReadOnlyScmDescriptorPlus descriptor,
      final HealthCheckSession session,
      final ReadOnlyServiceDescriptor service,
      final HealthTestSubject serviceSubject,
      final Map.Entry<String, HealthTestSubject> nsDetails,
      final SubjectRecordId.SubjectRecords subjectRecords) {
    HealthTestExecutionUtils.runAllTestsOnSubject(
        session, nsDetails.getValue(), descriptor);

    byte[] serviceRecord =
        KaiserSubjectRecordFactory.createForNameService(nsDetails.getValue(),
            serviceSubject,
            service,
            session,
            descriptor,
            ldbSubjectRecordStore);

    subjectRecords.addNameServiceRecord(service.getName(),
        nsDetails.getKey(),
        serviceRecord);
  }

  /**
   * Resolves the service from the subject's context key. A missing service gives an empty list
   * rather than null, and the list has no defined order because it is copied from a HashMap.
   */
  protected List<HealthTestSubject> getNameServiceSubjects(
      final ReadOnlyScmDescriptorPlus descriptor,
      final HealthTestSubject subject) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(subject);

    ReadOnlyServiceDescriptor service =
        descriptor.getServices().get(subject.getContextKey());

    if (null == service) {
      THROTTLED_LOG.info("Unable to get ReadOnlyServiceDescriptor " +
          "for subject " + subject.toString());
      return Lists.newArrayList();
    }

    return Lists.newArrayList(getNameServiceSubjects(descriptor, service)
        .values());
  }

  /**
   * Keys the map by the bare nameservice name. Each subject's context key is the combined ID from
   * constructNameServiceTSIDName, and its type and version come from the parent service. A
   * repeated nameservice name would keep only the last subject put.
   */
  protected Map<String, HealthTestSubject> getNameServiceSubjects(
      final ReadOnlyScmDescriptorPlus descriptor,
      final ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);

    Map<String, HealthTestSubject> nameServiceSubjects = Maps.newHashMap();

    for (String nameServiceName : descriptor.getNameServices(service)) {
      String nameServiceID =
          ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(service.getName(),
              nameServiceName);
      HealthTestSubject nameServiceSubject =
          new HealthTestSubject(SubjectType.
              fromServiceType(service.getServiceType()),
              nameServiceID,
              service.getName(),
              service.getServiceVersion());

      nameServiceSubjects.put(nameServiceName, nameServiceSubject);
    }

    return nameServiceSubjects;
  }
}
