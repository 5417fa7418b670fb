/*
 * Checks that registered health test runners report a disabled result when a role is stopped or
 * has just started, or when a service is stopped, and run normally otherwise. Each state test
 * walks the runner registry, skips excluded runner classes and any class it has already exercised,
 * builds a random applicable subject, and calls testOneRunnerWithState twice with contrasting
 * states. That helper spies the metric store, subject record store and SCM descriptor from the
 * base class, so that reads return synthetic data points, encoded statuses and config values built
 * from the requested state. Failures are collected by descriptor unique name and reported before
 * one final assertion, so a run lists every offending runner at once. A last test checks required
 * metric sets without running any runner.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.ClusterStatus;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.mgmt.AggregationRunDurationRunner;
import com.wellerix.cmon.kaiser.mgmt.DataExportCountRunner;
import com.wellerix.cmon.kaiser.mgmt.DataIngestCountRunner;
import com.wellerix.cmon.kaiser.mgmt.MgmtCertificatesExpiryRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerQuorumMembershipRunner;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RawXEntityDataPointWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on KaiserTestBase for tStore, ldbSubjectRecordStore, scmDescriptor and the subject,
 * entity and session helpers used below.
 */
public class TestRoleAndServiceState extends KaiserTestBase {
  private static final Logger LOG = LoggerFactory.getLogger(TestRoleAndServiceState.class);

  /**
   * Seeded from the current time and shared by every test, so random subject choices differ
   * between runs; the logged seed lets a failing run be replayed.
   */
  private static Random random;
  /**
   * Built once per class; the role tests iterate this list, and because only the first descriptor
   * of each runner class is exercised, the shuffle decides which descriptor stands for that class
   * in a given run.
   */
  private static List<Map.Entry<HealthTestDescriptor,HealthTestRunner>> shuffledRegistryEntries;

  @BeforeClass
  public static void beforeClass() {
    Instant now = new Instant();
    LOG.info("Using random seed: " + now.getMillis());
    // The generator must exist before shuffling, since the shuffle draws from it.
    random = new Random(now.getMillis());
    shuffledRegistryEntries = getShuffledTestRegistryEntries(random);
  }

  @Test
  public void testHonourDisabledRoleState() {
    // Unique names of descriptors whose runner ignored STOPPED or wrongly reported disabled for
    // RUNNING; both lists are checked only after the loop.
    List<String> failStopped = Lists.newArrayList();
    List<String> failRunning = Lists.newArrayList();
    Set<Class<?>> runnersTested = Sets.newHashSet();
    for (Map.Entry<HealthTestDescriptor,HealthTestRunner> entry :
        shuffledRegistryEntries) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();
      if (!descriptor.getSubjectScope().isRoleSubjectType()) {
        // Limit ourselves to only role health tests
        continue;
      }
      // Deduplicates by runner class, not descriptor, so several descriptors sharing one runner
      // class are covered by a single check.
      if (runnersTested.contains(runner.getClass())) {
        // Avoid unnecessary testing
        continue;
      }
      // Excluded runner classes are never added to runnersTested, so the checks below skip them
      // for each of their descriptors.
      if (runner instanceof ScmHealthRunner) {
        continue;
      }
      if ((runner instanceof ZooKeeperServerQuorumMembershipRunner) ||
          (runner instanceof MetricSchemaFetchingRunner) ||
          (runner instanceof ScmDescriptorFetchingRunner)) {
        continue;
      }
      if ((runner instanceof AggregationRunDurationRunner) ||
          (runner instanceof DataIngestCountRunner) ||
          (runner instanceof DataExportCountRunner)) {
        continue;
      }
      if (runner instanceof RoleDirectoryMountPointViolationRunner ||
          runner instanceof RoleDirectoryMountOptionViolationRunner ||
          runner instanceof RoleDirectoryColocationViolationRunner ||
          runner instanceof RoleDirectoryFilesystemTypeViolationRunner) {
        // These runners don't honor role state
        continue;
      }
      // Recorded before running, so a class that fails is still exercised only once.
      runnersTested.add(runner.getClass());
      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      HealthTestResult res;

      // Disabled role state ==> disabled health test result
      res = testOneRunnerWithState(runner, subject,
          ImmutableMap.of(MetricEnum.SCM_ROLE_STATE,
              Double.valueOf(RoleState.STOPPED.value)),
          null, false);
      // Requires the exact class; a subclass of RoleStateDisabledHealthTestResult counts as a
      // failure. Only SCM_ROLE_STATE is supplied here, so every other metric read comes back
      // empty.
      if (!(res.getClass().equals(RoleStateDisabledHealthTestResult.class))) {
        failStopped.add(descriptor.getUniqueName());
      } else {
        Assert.assertEquals(HealthTestResult.Summary.DISABLED,
            res.getTestSummary());
      }

      // Running role state with the other metrics supplied ==> not a disabled result
      res = testOneRunnerWithState(runner, subject,
          ImmutableMap.of(MetricEnum.SCM_ROLE_STATE,
              Double.valueOf(RoleState.RUNNING.value)),
          null, true);
      // With supplyNonRoleStateMetrics true, every other requested metric gets a synthetic value,
      // so any result except the role-state-disabled one passes.
      if ((res.getClass().equals(RoleStateDisabledHealthTestResult.class))) {
        failRunning.add(descriptor.getUniqueName());
      }
    }
    if (!failStopped.isEmpty()) {
      LOG.error("Fix the following to honour the STOPPED role state:\n" +
          Joiner.on('\n').join(failStopped));
    }
    if (!failRunning.isEmpty()) {
      LOG.error("Fix the following to honour the RUNNING role state:\n" +
          Joiner.on('\n').join(failRunning));
    }
    // Both lists are logged first, so one failing assertion still names every broken runner.
    Assert.assertTrue(failStopped.isEmpty() && failRunning.isEmpty());
  }

  @Test
  public void testHandleRecentRoleStart() {
    List<String> failRecentlyStarted = Lists.newArrayList();
    List<String> failRunning = Lists.newArrayList();
    Set<Class<?>> runnersTested = Sets.newHashSet();
    for (Map.Entry<HealthTestDescriptor,HealthTestRunner> entry :
        shuffledRegistryEntries) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();
      if (!descriptor.getSubjectScope().isRoleSubjectType()) {
        // Limit ourselves to only role health tests
        continue;
      }
      if (runnersTested.contains(runner.getClass())) {
        // Avoid unnecessary testing
        continue;
      }
      if (runner instanceof ScmHealthRunner) {
        continue;
      }
      if ((runner instanceof ZooKeeperServerQuorumMembershipRunner) ||
          (runner instanceof MetricSchemaFetchingRunner) ||
          (runner instanceof ScmDescriptorFetchingRunner)) {
        continue;
      }
      if ((runner instanceof AggregationRunDurationRunner) ||
          (runner instanceof DataIngestCountRunner) ||
          (runner instanceof DataExportCountRunner)) {
        continue;
      }
      if (runner instanceof RoleDirectoryMountPointViolationRunner ||
          runner instanceof RoleDirectoryMountOptionViolationRunner ||
          runner instanceof RoleDirectoryColocationViolationRunner ||
          runner instanceof RoleDirectoryFilesystemTypeViolationRunner) {
        // These runners don't honor role state
        continue;
      }
      runnersTested.add(runner.getClass());
      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      HealthTestResult res;

      // Running role state ==> we expect DISABLED for a "recent" start time
      {
        // Skip runners whose required metrics are only role state and role start time.
        ImmutableSet<MetricEnum> requiredMetrics =
            runner.getRequiredMetrics(HealthTestRunner.MetricsType.SUBJECT, subject);
        // A size of two plus both memberships means the required set is exactly {SCM_ROLE_STATE,
        // ROLE_START_TIME}. The class was already added to runnersTested, so it is not retried
        // with another of its descriptors.
        if (requiredMetrics.size() == 2 &&
            requiredMetrics.contains(MetricEnum.SCM_ROLE_STATE) &&
            requiredMetrics.contains(MetricEnum.ROLE_START_TIME)) {
          continue;
        }
      }
      // The start time is the current instant in milliseconds, and testOneRunnerWithState also
      // writes it into the role status, so the role appears to have started at session time.
      res = testOneRunnerWithState(runner, subject,
          ImmutableMap.of(MetricEnum.SCM_ROLE_STATE,
                          Double.valueOf(RoleState.RUNNING.value),
                          MetricEnum.ROLE_START_TIME,
                          Double.valueOf(new Instant().getMillis())), null, false);
      // Same exact-class check as the stopped case; a role that just started must produce the
      // role-state-disabled result with a DISABLED summary.
      if (!(res.getClass().equals(RoleStateDisabledHealthTestResult.class))) {
        failRecentlyStarted.add(descriptor.getUniqueName());
      } else {
        Assert.assertEquals(HealthTestResult.Summary.DISABLED,
            res.getTestSummary());
      }

      // Running role state, we expect it to be handled normally (i.e. not DISABLED)
      res = testOneRunnerWithState(runner, subject,
          ImmutableMap.of(MetricEnum.SCM_ROLE_STATE,
              Double.valueOf(RoleState.RUNNING.value)),
          null, true);
      // Here ROLE_START_TIME comes from the non-role-state defaults, which place the start far in
      // the past.
      if ((res.getClass().equals(RoleStateDisabledHealthTestResult.class))) {
        failRunning.add(descriptor.getUniqueName());
      }
    }
    if (!failRecentlyStarted.isEmpty()) {
      LOG.error("Fix the following to handle recent role starts:\n" +
          Joiner.on('\n').join(failRecentlyStarted));
    }
    if (!failRunning.isEmpty()) {
      LOG.error("Fix the following to honour the RUNNING role state:\n" +
          Joiner.on('\n').join(failRunning));
    }
    Assert.assertTrue(failRecentlyStarted.isEmpty() && failRunning.isEmpty());
  }

  @Test
  public void testHonourDisabledServiceState() {
    List<String> failStopped = Lists.newArrayList();
    List<String> failRunning = Lists.newArrayList();
    Set<Class<?>> runnersTested = Sets.newHashSet();
    // Iterates the registry directly rather than the shuffled list, so the random generator only
    // affects subject choice here.
    for (Map.Entry<HealthTestDescriptor,HealthTestRunner> entry :
        HealthTestRunnerFactory.registry.entrySet()) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();
      if (!descriptor.getSubjectScope().isServiceSubjectType()) {
        // Limit ourselves to only service health tests
        continue;
      }
      if (runnersTested.contains(runner.getClass())) {
        // Avoid unnecessary testing
        continue;
      }
      // Excluded runner classes are never recorded, so each of their descriptors is skipped again.
      if (runner instanceof SingletonRoleHealthRunner ||
          runner instanceof RoleTypeHealthyRunner) {
        continue;
      }
      // Ignore these mgmt service runners
      if (runner instanceof MgmtClockOffsetWithSmonRunner ||
          runner instanceof MgmtEmbeddedDbFreeSpaceRunner ||
          runner instanceof MgmtCertificatesExpiryRunner ||
          runner instanceof KdcServerAvailabilityRunner ||
          runner instanceof LdapServerAvailabilityRunner ||
          runner instanceof MgmtCommandStorageDirectoryFreeSpaceRunner) {
        continue;
      }
      runnersTested.add(runner.getClass());
      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      HealthTestResult res;

      // Stopped service state ==> disabled health test result
      res = testOneRunnerWithState(runner, subject, Maps.<MetricEnum, Double>newHashMap(),
          ServiceState.STOPPED, false);
      // The empty metric map means no metric data points are served, and any role ids read from
      // the subject store get an UNKNOWN role state; only the service status carries STOPPED.
      if (!(res.getClass().equals(ServiceStateDisabledHealthTestResult.class))) {
        failStopped.add(descriptor.getUniqueName());
      } else {
        Assert.assertEquals(descriptor.toString(), HealthTestResult.Summary.DISABLED,
            res.getTestSummary());
      }

      // Running service state ==> health test should execute as normal, from the Service State perspective.
      res = testOneRunnerWithState(runner, subject, Maps.<MetricEnum, Double>newHashMap(),
          ServiceState.RUNNING, true);
      // The RUNNING call also supplies every other metric, so only the service-state-disabled
      // class counts as a failure.
      if ((res.getClass().equals(ServiceStateDisabledHealthTestResult.class))) {
        failRunning.add(descriptor.getUniqueName());
      }
    }
    // Unlike the role tests, failures go into the assertion message instead of the log.
    String errorMessage = "";
    if (!failStopped.isEmpty()) {
      errorMessage += "Fix the following to honour the STOPPED service state:\n" +
          Joiner.on('\n').join(failStopped);
    }
    if (!failRunning.isEmpty()) {
      errorMessage += "Fix the following to honour the RUNNING service state:\n" +
          Joiner.on('\n').join(failRunning);
    }
    Assert.assertTrue(errorMessage, failStopped.isEmpty() && failRunning.isEmpty());
  }

  /**
   * Runs one runner against a session whose metric and subject record reads are stubbed from the
   * given state. roleStateMetrics supplies explicit metric values and the role status fields;
   * serviceState is written into service statuses and is null in the role tests;
   * supplyNonRoleStateMetrics decides whether other requested metrics get default values or are
   * left absent.
   */
  private HealthTestResult testOneRunnerWithState(final HealthTestRunner runner,
      HealthTestSubject subject, final Map<MetricEnum,Double> roleStateMetrics,
      final ServiceState serviceState, final boolean supplyNonRoleStateMetrics) {
    // Fresh spies on each call keep one call's stubs from leaking into the next; unstubbed methods
    // still reach the real base-class stores.
    TimeSeriesStore mockMetricStore = Mockito.spy(tStore);
    LDBSubjectRecordStore mockSubjectStore = Mockito.spy(ldbSubjectRecordStore);

    Mockito.doAnswer(new Answer<TimeSeriesDataStore.ReadResults<MetricEnum>>() {
      @Override
      public TimeSeriesDataStore.ReadResults<MetricEnum> answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        // Argument 2 is the end of the read window and argument 3 is the requested metric set;
        // every synthetic point is stamped at that end instant.
        Instant end = (Instant)args[2];
        @SuppressWarnings("unchecked")
        Set<MetricEnum> metricEnums = (Set<MetricEnum>)args[3];
        MyReadResult res = new MyReadResult();
        res.results = Maps.newHashMap();
        for (MetricEnum m : metricEnums) {
          MetricInfo mi = MetricSchema.getCurrentSchema().getMetricInfo(m);
          TimeSeriesDataStore.DataPoint o = null;
          // Explicitly supplied values take priority over defaults, and each point's shape follows
          // the schema: cross-entity aggregate, counter or gauge.
          if (roleStateMetrics.containsKey(m)) {
            if (mi.isCrossEntityAggregate()) {
              // A one-entity aggregate whose count is 1 and whose min, max, mean and sum all equal
              // the value, with zero second moment, so any statistic a runner reads yields that
              // same number.
              o = new RawXEntityDataPointWrapper(end,
                  RawXEntityDataPoint.newBuilder()
                      .setCount(1L)
                      .setMax(roleStateMetrics.get(m))
                      .setMin(roleStateMetrics.get(m))
                      .setMaxTimestampMs(end.getMillis())
                      .setMinTimestampMs(end.getMillis())
                      .setMean(roleStateMetrics.get(m))
                      .setSecondMoment(0)
                      .setSum(roleStateMetrics.get(m))
                      .setMaxEntityName("whatever")
                      .setMinEntityName("whatever")
                      .setNumEntities(1)
                      .build());
            } else if (mi.isCounter()) {
              // The value is passed for both counter arguments, alongside the metric's collection
              // frequency from the schema.
              o = RawDataPointResult.createCounter(end, roleStateMetrics.get(m),
                  roleStateMetrics.get(m), mi.getCollectionFrequency());
            } else {
              o = RawDataPointResult.createGauge(end, roleStateMetrics.get(m));
            }
          } else if (supplyNonRoleStateMetrics) {
            double value = 0d;
            // 1000 ms after the epoch lies decades before the session instant.
            if (m == MetricEnum.ROLE_START_TIME) {
              // Avoids the "recently started" DISABLED case
              value = 1000d;
            }
            // Gives this metric a nonzero count; all other defaulted metrics stay at zero.
            if (m == MetricEnum.DATANODE_NAMENODE_CONNECTIONS_GOOD) {
              value = 10d;
            }

            if (mi.isCrossEntityAggregate()) {
              o = new RawXEntityDataPointWrapper(end,
                  RawXEntityDataPoint.newBuilder()
                      .setCount(1L)
                      .setMax(value)
                      .setMin(value)
                      .setMaxTimestampMs(end.getMillis())
                      .setMinTimestampMs(end.getMillis())
                      .setMean(value)
                      .setSecondMoment(0)
                      .setSum(value)
                      .setMaxEntityName("whatever")
                      .setMinEntityName("whatever")
                      .setNumEntities(1)
                      .build());
            } else if (mi.isCounter()) {
              o = RawDataPointResult.createCounter(end, value, value, mi.getCollectionFrequency());
            } else {
              o = RawDataPointResult.createGauge(end, value);
            }
          }
          // A metric with no value is left out of results entirely instead of being given an empty
          // list.
          if (o != null) {
            res.results.put(m, ImmutableList.of(o));
          }
        }

        List<TimeSeriesMetadataStore.TimeSeriesEntity> list =
            (List<TimeSeriesMetadataStore.TimeSeriesEntity>) invocation.getArguments()[0];
        // Each stubbed read must be for exactly one entity, because the single result is keyed by
        // that entity; a multi-entity read throws IllegalStateException out of the runner call.
        Preconditions.checkState(list.size() == 1);
        Map<TimeSeriesMetadataStore.TimeSeriesEntity,
            TimeSeriesDataStore.ReadResult<MetricEnum>> map = Maps.newHashMap();
        map.put(list.get(0), res);
        // Wraps the one entity's result as a raw-rollup ReadResults with null and 0 for the
        // remaining constructor arguments.
        TimeSeriesDataStore.ReadResults<MetricEnum> readResults =
            new TimeSeriesDataStore.ReadResults(map, null, 0, LDBTimeSeriesRollup.RAW);
        return readResults;
      }
    }).when(mockMetricStore).read((List<TimeSeriesMetadataStore.TimeSeriesEntity>)Matchers.anyObject(),
        (Instant)Matchers.anyObject(), (Instant)Matchers.anyObject(), (Set<MetricEnum>)Matchers.anyObject(),
        (TimeSeriesDataStore.ReadOptions)Matchers.anyObject());

    getEntityForSubject(subject);
    // Builds an encoded status for each requested subject id: clusters and name services stay
    // unknown, while role and service statuses take the requested state.
    Mockito.doAnswer(new Answer<Map<String, LDBSubjectRecordStore.SubjectRecord>>() {
      @Override
      public Map<String, LDBSubjectRecordStore.SubjectRecord> answer(InvocationOnMock invocation) {
        Object[] args = invocation.getArguments();
        Set<String> ids = (Set<String>)args[0];
        Map<String, LDBSubjectRecordStore.SubjectRecord> records = Maps.newHashMap();
        for (String subjectId : ids) {
          AbstractSubjectStatus status = null;
          SubjectRecordId id = SubjectRecordId.createFromSubjectId(subjectId);
          AbstractSubjectStatus subjectStatus;
          if (id.isCluster()) {
            subjectStatus = ClusterStatus.createUnknownClusterStatus();
          } else if (id.isNameService()) {
            subjectStatus = NameServiceStatus.createUnknownNameServiceStatus();
          } else {
            subjectStatus = StatusUtil.createUnknownStatus(id.getSubjectType());
            if (id.getSubjectType().isRoleSubjectType()) {
              RoleStatus roleStatus = (RoleStatus) subjectStatus;
              Double roleStateValue = roleStateMetrics.get(MetricEnum.SCM_ROLE_STATE);
              // A missing role state falls back to UNKNOWN; for example, in the service test the
              // metric map is empty, so every role status read there is UNKNOWN.
              if (roleStateValue == null) {
                roleStateValue = (double) RoleState.UNKNOWN.value;
              }
              roleStatus.setScmRoleState(RoleState.fromInt(roleStateValue.intValue()));
              Double roleStartTimeValue = roleStateMetrics.get(MetricEnum.ROLE_START_TIME);
              // The start time is set only when supplied, so in the stopped and running role
              // checks it keeps whatever createUnknownStatus gives it.
              if (roleStartTimeValue != null) {
                roleStatus.setRoleStartTimeMillis(roleStartTimeValue.longValue());
              }
            } else if (id.getSubjectType().isServiceSubjectType()) {
              ServiceStatus serviceStatus = (ServiceStatus) subjectStatus;
              serviceStatus.setScmServiceState(serviceState);
            }
          }
          // Each record is stamped with the current instant and 9, and stores the encoded status.
          records.put(subjectId, new LDBSubjectRecordStore.SubjectRecord(new Instant(),
              9, subjectStatus.encode()));
        }
        return records;
      }
    }).when(mockSubjectStore).read((Set<String>)Matchers.anyObject(),
        (Instant)Matchers.anyObject(), (Duration)Matchers.anyObject());
    // The same spied descriptor is handed to the session twice and to getResult.
    ReadOnlyScmDescriptorPlus descriptor = makeMockConfigDescriptor();
    return runner.getResult(subject,
        createPopulatedSession(new Instant(), mockMetricStore, mockSubjectStore, subject,
            descriptor, descriptor, false), descriptor);
  }

  @SuppressWarnings("deprecation")
  private ReadOnlyScmDescriptorPlus makeMockConfigDescriptor() {
    Answer<String> enabledConfig = new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        // Normally we give 1 for the value of the config. However, there are
        // two cases where we don't apply this:
        // - If a config var contains the word "threshold", then we assume it's
        //   a dual threshold, and provide a properly formatted string.
        //
        // - If a config var contains the word "enable", it's probably a checkbox,
        //   so we return "true" in this case.
        String confvar = null;

        String invocationMethod = invocation.getMethod().getName();
        // The config name is the last argument of each stubbed method, which is why the index
        // differs: 3, 4 and 1. It is lowercased, so a name like "Foo_Threshold" still matches
        // below.
        if ("getConfigForService".equals(invocationMethod)) {
          confvar = ((String) invocation.getArguments()[3]).toLowerCase();
        } else if ("getConfigForRole".equals(invocationMethod)) {
          confvar = ((String) invocation.getArguments()[4]).toLowerCase();
        } else if ("getConfig".equals(invocationMethod)) {
          confvar = ((String) invocation.getArguments()[1]).toLowerCase();
        } else {
          // Only reachable if this answer is attached to some other method; the three stubs below
          // always match one of the branches.
          throw new UnsupportedOperationException();
        }

        // Threshold is checked before enable, so a name containing both, such as
        // "enable_threshold", gets the threshold string.
        if (confvar.contains("threshold")) {
          // Every threshold config gets this same DualThreshold, rendered through its toString.
          return new DualThreshold(-2.0, 1e-7, DualThreshold.Relation.CRITICAL_MORE)
              .toString();
        }
        if (confvar.contains("enable")) {
          return "true";
        }
        LOG.warn("Trying to mock the value for unknown config '" + confvar +
            "'. Guessing that it is '1'.");
        return "1";
      }
    };

    // A spy rather than a plain mock, so descriptor methods that are not stubbed here keep their
    // real behaviour.
    ReadOnlyScmDescriptorPlus mock = Mockito.spy(scmDescriptor);
    Mockito.doAnswer(enabledConfig)
        .when(mock).getConfigForService(Mockito.anyString(), Mockito.anyString(), (Release) Matchers.any(),
            Mockito.anyString());
    Mockito.doAnswer(enabledConfig)
        .when(mock).getConfigForRole(Mockito.anyString(), Mockito.anyString(), Mockito.anyString(),
        (Release) Matchers.any(), Mockito.anyString());
    Mockito.doAnswer(enabledConfig)
        .when(mock).getConfig((HealthTestSubject) Matchers.any(), Mockito.anyString());
    return mock;
  }

  // Test that all tests which depend on role state also depend on role start time.
  @Test
  public void testThatRoleStateDependentTestsDependOnRoleStartTime() {
    // Unique names of runners that require SCM_ROLE_STATE without ROLE_START_TIME; a runner busted
    // on both releases is listed twice.
    List<String> bustedTests = Lists.newArrayList();
    // Required metrics are checked under two releases, because a runner may return a different set
    // depending on the subject's version.
    ImmutableList<Release> versions =
           ImmutableList.<Release>of(CdhReleases.CDH4_0_0, CdhReleases.CDH5_0_0);
    for (Map.Entry<HealthTestDescriptor, HealthTestRunner> entry :
        HealthTestRunnerFactory.registry.entrySet()) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();
      for (Release version : versions) {
        // A fixed-name subject is enough here, since only the required metric set is inspected and
        // the runner is never executed.
        HealthTestSubject subject = new HealthTestSubject(
            descriptor.getSubjectScope(), "subject-name", version);
        ImmutableSet<MetricEnum> metrics =
            runner.getRequiredMetrics(HealthTestRunner.MetricsType.SUBJECT, subject);
        // Role state alone is not enough: any runner needing it must also request the start time,
        // which the recently-started check depends on.
        if (metrics.contains(MetricEnum.SCM_ROLE_STATE) &&
            !metrics.contains(MetricEnum.ROLE_START_TIME)) {
          bustedTests.add(entry.getKey().getUniqueName());
        }
      }
    }
    // Carries no message, so a failure does not print the collected names.
    Assert.assertTrue(bustedTests.isEmpty());
  }

}
