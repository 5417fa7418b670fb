/*
 * Runs one round of health tests over host, role and service subjects, using the descriptor
 * fetched from the polling proxy. Each round gets a session stamped with one instant, and the
 * subclass's runTestsForSession receives that session. submitTestsOnSubjectsByType picks a submit
 * method by subject type, and each submit method queues one task on the shared executor. Each task
 * runs the tests, which record summaries in the session, and appends worth-inserting write entries
 * to a shared synchronized list. The method then blocks on every future and returns that list. The
 * session, the list and the time series helper are shared by all tasks of a round.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.HealthTestSubject.SubjectType;
import com.wellerix.cmon.kaiser.KaiserService.KaiserTestExecutor;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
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

/**
 * Uses the current scm descriptor to run health tests on host, role and
 * service subjects, including HDFS name services. The type of health test
 * to be executed depends on the type of the subject.
 */
public abstract class BaseTestExecutor implements KaiserTestExecutor {
  private static Logger LOG = LoggerFactory.getLogger(BaseTestExecutor.class);
  /**
   * Wraps LOG with a 30-minute duration; it is used for descriptor lookup misses, which can repeat
   * on every test round.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  protected final ExecutorService testExecutor;

  protected final CachingTimeSeriesStore tstore;
  /**
   * Read once from the configuration at construction; the methods shown here do not use it, so it
   * is left for subclasses.
   */
  protected final int maxSubjectsPerBulkQuery;

  private final PollingScmProxy pollingScmProxy;
  /**
   * Built over the same tstore; it resolves or creates time series entities and decides whether a
   * set of metrics is worth writing.
   */
  private final CachingTimeSeriesHelper tsHelper;

  /**
   * Registered under getClass(), so each concrete subclass gets its own histogram names; the shown
   * code never updates them.
   */
  protected final Histogram dataFetchHistogram;
  protected final Histogram testExecutionHistogram;
  protected final Histogram resultHandlerHistogram;
  protected final Histogram resultWriteHistogram;

  /**
   * Built with the configured startup event generation policy; a listener is attached only when a
   * publisher is supplied.
   */
  protected final HealthTestResultCache lastTestResults;
  /**
   * May be null, which is why the constructor does not null-check it.
   */
  protected final EventStorePublisherWithRetry retryPublisher;

  /**
   * Volatile so that a set assigned by one thread is seen by the others without locking; this
   * class never reads or writes it.
   */
  protected volatile Set<HealthTestSubject> dirtySubjects;

  public BaseTestExecutor(CachingTimeSeriesStore tstore,
                          PollingScmProxy pollingScmProxy,
                          CMONConfiguration conf,
                          ExecutorService testExecutor,
                          EventStorePublisherWithRetry retryPublisher) {
    // These checks throw NullPointerException at construction rather than later inside executor
    // tasks; retryPublisher is deliberately left unchecked.
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(pollingScmProxy);
    Preconditions.checkNotNull(conf);
    Preconditions.checkNotNull(testExecutor);

    this.tstore = tstore;
    this.tsHelper = new CachingTimeSeriesHelper(tstore);
    this.testExecutor = testExecutor;
    this.pollingScmProxy = pollingScmProxy;
    this.maxSubjectsPerBulkQuery = conf.getMaxSubjectsPerBulkQuery();

    dataFetchHistogram = Metrics.newHistogram(getClass(), "data-fetch-ms");
    testExecutionHistogram = Metrics.newHistogram(getClass(), "test-execution-ms");
    resultHandlerHistogram = Metrics.newHistogram(getClass(), "result-handler-ms");
    resultWriteHistogram = Metrics.newHistogram(getClass(), "result-write-ms");
    lastTestResults =
        new HealthTestResultCache(conf.getStartupHealthEventGenerationPolicy());
    this.retryPublisher = retryPublisher;
    // hook up the listener, if an event publisher is given
    if (retryPublisher != null) {
      HealthTestEventListener listener = new HealthTestEventListener(retryPublisher);
      lastTestResults.addStateChangeListener(listener);
    }
  }


  @Override
  public void runTestsOnAllSubjects() throws InterruptedException, ExecutionException {
    // A null descriptor makes the whole round a no-op with an info log; no exception is raised and
    // no session is created.
    ReadOnlyScmDescriptorPlus descriptor = pollingScmProxy.getScmDescriptor();
    if (descriptor == null) {
      LOG.info("Skipping event due to null descriptor. May occur on startup.");
      return;
    }
    // Captured once so that every subject in this round shares one timestamp, which later becomes
    // the timestamp of each write entry.
    Instant testTime = Instant.now();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Running tests at time={} for all subjects", testTime.toString());
    }
    HealthCheckSession session = new HealthCheckSession(testTime, tstore);
    runTestsForSession(session, descriptor);
  }


  @Override
  public void runTestsOnSubjects(Set<HealthTestSubject> subjects)
      throws InterruptedException, ExecutionException {
    ReadOnlyScmDescriptorPlus descriptor = pollingScmProxy.getScmDescriptor();
    if (descriptor == null) {
      LOG.info("Skipping event due to null descriptor. May occur on startup.");
      return;
    }
    Instant testTime = Instant.now();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Running tests at time={} for subjects={}",
          testTime.toString(), Joiner.on(',').join(subjects));
    }
    HealthCheckSession session = new HealthCheckSession(testTime, tstore);
    runTestsForSession(session, subjects, descriptor);
  }

  /**
   * Subclass hook that runs tests for just the given subjects, with a session and a descriptor
   * that are already non-null.
   */
  protected abstract void runTestsForSession(HealthCheckSession session,
      Set<HealthTestSubject> subjects, ReadOnlyScmDescriptorPlus descriptor)
          throws InterruptedException, ExecutionException;

  /**
   * Subclass hook for a full round; it chooses the subjects itself from the descriptor.
   */
  protected abstract void runTestsForSession(HealthCheckSession session,
      ReadOnlyScmDescriptorPlus descriptor)
          throws InterruptedException, ExecutionException;


  /**
   * Fetches relevant ReadOnly descriptors from the given descriptor and executes
   * all appropriate health checks on the given subjects, waiting for all of them
   * to finish. Summary-level health indicators worth inserting are collected and
   * returned as write entries.
   */
  @VisibleForTesting
  protected List<WriteEntry<TimeSeriesCategories, MetricEnum>>
  submitTestsOnSubjectsByType(HealthCheckSession session,
                          List<HealthTestSubject> subjects,
                          final ReadOnlyScmDescriptorPlus descriptor)
      throws InterruptedException, ExecutionException {

    // synchronized since the threads do not finish in any particular order, so updates
    // to all this data structures must be synchronized.
    final List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals =
        Collections.synchronizedList(
            Lists.<WriteEntry<TimeSeriesCategories, MetricEnum>>newArrayListWithExpectedSize(subjects.size()));

    // Filled by the submit methods; a subject whose descriptor lookup fails adds no future, so
    // this can end up shorter than subjects.
    List<Future<HealthTestSubject>> futureList =
        new ArrayList<Future<HealthTestSubject>>(subjects.size());
    // Checked in the order host, role, service, so the first matching predicate wins; a subject
    // matching none is skipped, with a log only at debug level.
    for (final HealthTestSubject subject : subjects) {
      if (subject.getSubjectType().isHostSubjectType()) {
        submitTestsOnHostSubject(subject, session, descriptor, bulkVals, futureList);
      } else if (subject.getSubjectType().isRoleSubjectType()) {
        submitTestsOnRoleSubject(subject, session, descriptor, bulkVals, futureList);
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        submitTestsOnServiceSubject(subject, session, descriptor, bulkVals, futureList);
      } else if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping running tests on subject: " + subject);
      }
    }

    // Waits for all submitted tasks (above) to complete executing,
    // and handles any exceptions thrown in the future.
    for (Future<HealthTestSubject> healthTestFuture: futureList) {
      try {
        // The future came from submit(Runnable, subject), so get() yields the subject itself once
        // the task finishes.
        HealthTestSubject subject = healthTestFuture.get();
        LOG.trace("Finished checkup for {}", subject);
      } catch (Exception e) {
        LOG.error("Error running subject health tests", e);
      }
    }
    // This is the synchronized wrapper; entry order follows task completion and can differ from
    // run to run.
    return bulkVals;
  }

  protected void submitTestsOnServiceSubject(final HealthTestSubject subject,
      final HealthCheckSession session, final ReadOnlyScmDescriptorPlus descriptor,
      final List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      List<Future<HealthTestSubject>> futureList) {
    // Looked up by the subject's context key in the services map; if the lookup misses, no task is
    // queued and no future is added.
    final ReadOnlyServiceDescriptor service =
        descriptor.getServices().get(subject.getContextKey());
    if (service == null) {
      THROTTLED_LOG.info("Unable to get ReadOnlyServiceDescriptor for subject " +
          subject.toString());
      return;
    }
    futureList.add(
        testExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            // Decided from the subject's own type and version, not from the descriptor. A
            // federation-capable HDFS service is tested once per name service, and its overall
            // health is aggregated.
            if (isFederationCapableHdfsService(subject)) {
              runAllServiceTestsOnFederationCapableHdfsService(
                  descriptor, session, service, bulkVals);
            } else {
              runAllServiceTestsOnService(
                  descriptor, session, service, subject, bulkVals);
            }
          }
        }, subject));

  }

  protected void submitTestsOnRoleSubject(final HealthTestSubject subject,
      final HealthCheckSession session, final ReadOnlyScmDescriptorPlus descriptor,
      final List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      List<Future<HealthTestSubject>> futureList) {
    // The role's service is found from the role name first, and then the role is read from that
    // service's role map using the same context key.
    final ReadOnlyServiceDescriptor service =
        descriptor.findServiceForRoleName(subject.getContextKey());
    if (service == null) {
      THROTTLED_LOG.info("Unable to get " +
          "ReadOnlyServiceDescriptor for child role subject " + subject.toString());
      return;
    }
    final ReadOnlyRoleDescriptor role =
        service.getRoles().get(subject.getContextKey());
    if (role == null) {
      THROTTLED_LOG.info("Unable to get ReadOnlyRoleDescriptor for role subject " +
          subject.toString() + " in service " + service.getName());
      return;
    }
    futureList.add(
        testExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            // The service subject is passed as the parent of the role subject.
            HealthTestSubject serviceSubject =
                HealthTestSubject.forType(
                  service.getServiceType(),
                  service.getName(),
                  service.getServiceVersion());
            // The parent service subject is passed in so that role tests can refer to it. Storing
            // the result must come after this call, because storing reads the summary these tests
            // record in the session.
            HealthTestExecutionUtils.runAllTestsOnSubject(
                session, subject, serviceSubject, descriptor);
            storeRoleSubjectTestResult(descriptor, session, subject, role, bulkVals);
          }
        }, subject));
  }

  protected void submitTestsOnHostSubject(final HealthTestSubject subject,
      final HealthCheckSession session, final ReadOnlyScmDescriptorPlus descriptor,
      final List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      List<Future<HealthTestSubject>> futureList) {
    final ReadOnlyHostDescriptor host =
        descriptor.getHosts().get(subject.getContextKey());
    if (host == null) {
      THROTTLED_LOG.info("Unable to get ReadOnlyHostDescriptor for subject " +
          subject.toString());
      return;
    }
    futureList.add(
        testExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            // Hosts have no parent subject, so null is passed.
            HealthTestExecutionUtils.runAllTestsOnSubject(session, subject, null, descriptor);
            storeHostSubjectTestResult(session, subject, host, bulkVals);
          }
        }, subject));
  }

  /**
   * Builds the role's status metrics and adds them to the bulkVals list if
   * they are worth inserting.
   */
  private void storeRoleSubjectTestResult(
      ReadOnlyScmDescriptorPlus descriptor,
      HealthCheckSession session,
      HealthTestSubject subject,
      ReadOnlyRoleDescriptor role,
      List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    // Reads the summary recorded in the session by the tests that ran earlier in the same task.
    HealthTestResult.Summary roleSummary = session.getSubjectSummary(subject);
    AbstractSubjectStatus roleStatus =
        KaiserSubjectStatusFactory.createForRole(subject, role, session);

    // Copied into a new HashMap so that adding KAISER_HEALTH does not modify the status object's
    // own map.
    Map<MetricEnum, Double> metrics = Maps.newHashMap(roleStatus.getMetrics());
    // Overrides any KAISER_HEALTH value from the status metrics with the summary's numeric value.
    metrics.put(MetricEnum.KAISER_HEALTH, (double) roleSummary.value);

    // A role's series is identified by hostname, host id, role name and role type, and it is
    // created if it does not yet exist.
    TimeSeriesEntity<TimeSeriesCategories> id =
        tsHelper.getOrCreateRole(
            descriptor.getHostnameForRole(role), role.getHostId(), role.getName(), role.getRoleType());
    // Only entries judged worth inserting are queued and marked as stored in the session. add is
    // safe here even though tasks run concurrently, because the list is synchronized.
    if (tsHelper.areMetricsWorthInserting(id, session.getTimestamp(), metrics)) {
      bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(id,
                                           session.getTimestamp(),
                                           metrics));
      session.addStoredSubject(subject);
    }
  }

  /**
   * Builds the host's status metrics and adds them to the bulkVals list if
   * they are worth inserting.
   */
  private void storeHostSubjectTestResult(
      HealthCheckSession session,
      HealthTestSubject subject,
      ReadOnlyHostDescriptor host,
      List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    HealthTestResult.Summary hostSummary = session.getSubjectSummary(subject);
    AbstractSubjectStatus hostStatus =
        KaiserSubjectStatusFactory.createForHost(
            subject, host, session);

    Map<MetricEnum, Double> metrics = Maps.newHashMap(hostStatus.getMetrics());
    metrics.put(MetricEnum.KAISER_HEALTH, (double) hostSummary.value);
    // Unlike roles, a host's series is keyed by the subject's context key alone.
    TimeSeriesEntity<TimeSeriesCategories> id =
        tsHelper.getOrCreateHost(subject.getContextKey());
    if (tsHelper.areMetricsWorthInserting(id, session.getTimestamp(), metrics)) {
      bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(id,
                                           session.getTimestamp(),
                                           metrics));
      session.addStoredSubject(subject);
    }
  }

  /**
   * Runs tests on each name service separately. The health of the overall service
   * is set to the max of the healths of the name services. The resulting health
   * data is stored in bulkVals.
   */
  private void runAllServiceTestsOnFederationCapableHdfsService(
      ReadOnlyScmDescriptorPlus descriptor,
      HealthCheckSession session,
      ReadOnlyServiceDescriptor service,
      List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    // Starts at DISABLED, and the loop keeps the summary with the highest enum ordinal. For
    // example, name services whose summaries have ordinals 1 and 3 leave the ordinal-3 summary.
    // With no name services, the value stays DISABLED.
    HealthTestResult.Summary hdfsHealth = HealthTestResult.Summary.DISABLED;
    for (HealthTestSubject nameServiceSubject: getNameServiceSubjects(descriptor, service)) {
      // Each name service is tested and may be written as its own series before the overall
      // service entry is built.
      runAllServiceTestsOnService(descriptor, session, service, nameServiceSubject, bulkVals);

      HealthTestResult.Summary nameServiceHealth = session.getSubjectSummary(nameServiceSubject);
      if (nameServiceHealth.ordinal() >= hdfsHealth.ordinal()) {
        hdfsHealth = nameServiceHealth;
      }
    }

    // The overall service subject is rebuilt from the descriptor and is not tested itself. Its
    // status comes from createForService, and its health is the aggregate computed above.
    HealthTestSubject serviceSubject =
        HealthTestSubject.forType(
              service.getServiceType(),
              service.getName(),
              service.getServiceVersion());

    AbstractSubjectStatus hdfsStatus =
        KaiserSubjectStatusFactory.createForService(
            serviceSubject, service, session);
    Map<MetricEnum, Double> metrics = Maps.newHashMap(hdfsStatus.getMetrics());
    // Stores the aggregated name service health rather than a summary recorded for the service
    // subject.
    metrics.put(MetricEnum.KAISER_HEALTH, (double) hdfsHealth.value);
    TimeSeriesEntity<TimeSeriesCategories> id =
        tsHelper.getOrCreateService(
            serviceSubject.getContextKey(), service.getServiceType());
    if (tsHelper.areMetricsWorthInserting(id, session.getTimestamp(), metrics)) {
      bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(id,
                                           session.getTimestamp(),
                                           metrics));
      session.addStoredSubject(serviceSubject);
    }
  }

  /**
   * Runs all tests on the given service subject, which may be a service or an
   * HDFS name service, and adds its health to the given bulkVals list if it is
   * worth inserting.
   */
  private void runAllServiceTestsOnService(
      ReadOnlyScmDescriptorPlus descriptor,
      HealthCheckSession session,
      ReadOnlyServiceDescriptor service,
      HealthTestSubject serviceSubject,
      List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    // Service and name service tests run without a parent subject.
    HealthTestExecutionUtils.runAllTestsOnSubject(session, serviceSubject, null, descriptor);

    HealthTestResult.Summary serviceSummary = session.getSubjectSummary(serviceSubject);
    AbstractSubjectStatus serviceStatus =
        KaiserSubjectStatusFactory.createForService(
            serviceSubject, service, session);

    Map<MetricEnum, Double> metrics = Maps.newHashMap(serviceStatus.getMetrics());
    metrics.put(MetricEnum.KAISER_HEALTH, (double) serviceSummary.value);
    // Keyed by the subject's context key, so each name service gets its own series, separate from
    // the service's series.
    TimeSeriesEntity<TimeSeriesCategories> id =
        tsHelper.getOrCreateService(serviceSubject.getContextKey(), service.getServiceType());
    if (tsHelper.areMetricsWorthInserting(id, session.getTimestamp(), metrics)) {
      bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(id,
                                           session.getTimestamp(),
                                           metrics));
      session.addStoredSubject(serviceSubject);
    }
  }

  /**
   * Determines if this subject is a HDFS service that supports federation.
   */
  protected boolean isFederationCapableHdfsService(HealthTestSubject subject) {
    Preconditions.checkNotNull(subject);
    // True only when the type is HDFS and the subject's version supports federation; a null
    // subject throws before this check.
    return (subject.getSubjectType() == SubjectType.HDFS &&
            CdhVersionUtils.supportsFederation(subject.getVersion()));
  }

  /**
   * Determines if this service is a HDFS service that supports federation.
   */
  private boolean isFederationCapableHdfsService(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    // Compares the service type string with the enum constant's name, so the type string must
    // match exactly.
    return (SubjectType.HDFS.name().equals(service.getServiceType()) &&
            CdhVersionUtils.supportsFederation(service.getServiceVersion()));
  }

  protected List<HealthTestSubject> getNameServiceSubjects(
      ReadOnlyScmDescriptorPlus descriptor, HealthTestSubject subject) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(subject);
    // Throws IllegalStateException if the subject is not a federation-capable HDFS service;
    // callers must check before calling.
    Preconditions.checkState(isFederationCapableHdfsService(subject));
    ReadOnlyServiceDescriptor service =
        descriptor.getServices().get(subject.getContextKey());
    if (service == null) {
      THROTTLED_LOG.info("Unable to get ReadOnlyServiceDescriptor for subject " +
          subject.toString());
      // A missing service yields an empty list instead of null, so callers can loop over the
      // result without a check.
      return Lists.newArrayList();
    }
    return getNameServiceSubjects(descriptor, service);
  }


  protected List<HealthTestSubject> getNameServiceSubjects(
      ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkState(isFederationCapableHdfsService(service));
    List<HealthTestSubject> nameServiceSubjects = Lists.newArrayList();
    for (String nameServiceName: descriptor.getNameServices(service)) {
      // Combines the service name and the name service name into the ID that becomes the new
      // subject's context key and time series key.
      String nameServiceID =
          ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(
              service.getName(), nameServiceName);
      HealthTestSubject nameServiceSubject =
          HealthTestSubject.forType(service.getServiceType(),
              nameServiceID,
              service.getName(),
              service.getServiceVersion());
      // forType can return null here; that name service is skipped with an error log, so the
      // result can be shorter than the descriptor's name service list.
      if (nameServiceSubject == null) {
        THROTTLED_LOG.error("Cannot create health test subject for name service " +
            nameServiceName + " in service " + service.getName());
        continue;
      }
      nameServiceSubjects.add(nameServiceSubject);
    }
    return nameServiceSubjects;
  }
}
