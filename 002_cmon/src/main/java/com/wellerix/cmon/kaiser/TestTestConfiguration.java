/*
 * Runs the registered health-test runner classes against mocked configuration and a stubbed
 * time-series store. It checks how they react to null, unparsable, inconsistent and disabling
 * threshold settings, and that they look up configuration by config key rather than by the context
 * key. A clock-seeded random generator, whose seed is logged, shuffles the registry once per class
 * load, so each run may pick a different descriptor and subject for a runner class. Each test
 * builds a config descriptor and passes it, with a random applicable subject, to testOneRunner,
 * which stubs store reads, registers the subject and calls the runner. Names of failing
 * descriptors are collected and asserted empty at the end.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlusImpl;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationHealthRunner;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RawXEntityDataPointWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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

public class TestTestConfiguration extends KaiserTestBase {
  private static final Logger LOG =
      LoggerFactory.getLogger(TestTestConfiguration.class);

  /**
   * Shared by all tests for shuffling and for choosing subjects; reproducing a failing run
   * requires seeding it with the logged millisecond value.
   */
  private static Random random;

  /**
   * Registry entries in random order; because the tests keep only the first entry seen per runner
   * class, the order decides which descriptor represents each class.
   */
  private static List<Map.Entry<HealthTestDescriptor, HealthTestRunner>>
      shuffledRegistryEntries;

  /**
   * Sentinel compared against the first argument of the stubbed lookups in
   * testThatConfigKeyIsBeingUsed; a match makes the lookup throw.
   */
  private static final String CONTEXT_KEY = "contextKey";

  @BeforeClass
  public static void beforeClass() {
    // The seed is logged before use so a flaky order can be replayed.
    Instant now = new Instant();
    LOG.info("Using random seed: " + now.getMillis());
    random = new Random(now.getMillis());
    shuffledRegistryEntries = getShuffledTestRegistryEntries(random);
  }

  @Test
  public void testNullConfigValues() {
    List<String> failed = Lists.newArrayList();
    Set<Class<?>> runnersTested = Sets.newHashSet();
    for (Map.Entry<HealthTestDescriptor, HealthTestRunner> entry :
        shuffledRegistryEntries) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();

      // Skip runner classes that were already tested.
      if (runnersTested.contains(runner.getClass())) {
        continue;
      }
      runnersTested.add(runner.getClass());

      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      HealthTestResult res =
          testOneRunner(runner, subject, makeMockConfigDescriptor(null, null));
      // Compares exact classes, so a subclass of InvalidConfigurationHealthTestResult would still
      // be recorded as a failure.
      if (res.getClass() !=
          InvalidConfigurationHealthTestResult.class) {
        failed.add(descriptor.getUniqueName());
      }
    }
    if (!failed.isEmpty()) {
      LOG.error("Fix the following to handle null configuration values:\n" +
          Joiner.on('\n').join(failed));
    }
    Assert.assertTrue(failed.isEmpty());
  }

  @Test
  public void testGarbageThresholdValues() {
    List<String> failed = Lists.newArrayList();
    Set<Class<?>> runnersTested = Sets.newHashSet();
    for (Map.Entry<HealthTestDescriptor, HealthTestRunner> entry :
        shuffledRegistryEntries) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();

      // Skip runner classes that were already tested.
      if (runnersTested.contains(runner.getClass())) {
        continue;
      }
      runnersTested.add(runner.getClass());

      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      HealthTestResult res =
          testOneRunner(runner, subject, makeMockConfigDescriptor(
          "garbage!", "false"));
      // Three outcomes pass: invalid configuration, user-disabled, or the YARN usage aggregation
      // runner's own result class, which that runner returns regardless of these inputs as far as
      // this test accepts.
      if (res.getClass() !=
          InvalidConfigurationHealthTestResult.class
          && res.getClass() !=
          UserDisabledHealthTestResult.class && res.getClass() != YarnUsageAggregationHealthRunner.YarnUsageAggregationHealthRunnerResult.class) {
        failed.add(descriptor.getUniqueName());
      }
    }
    Assert.assertTrue("Fix the following to handle garbage configuration values:\n" +
        Joiner.on('\n').join(failed), failed.isEmpty());
  }

  @Test
  public void testInvalidThresholds() {
    List<String> failed = Lists.newArrayList();
    // This configuration is garbage because the warning threshold is bigger than
    // the critical one.
    DualThreshold threshold =
        new DualThreshold(-5, -100, DualThreshold.Relation.CRITICAL_MORE);
    // Guards the premise: if DualThreshold ever accepted these values the test would no longer
    // exercise an invalid threshold.
    Assert.assertFalse(threshold.valid());
    // The threshold travels as its string form because the mocked descriptor returns strings for
    // every config lookup.
    String thresholdString =  threshold.toString();
    Set<Class<?>> runnersTested = Sets.newHashSet();
    for (Map.Entry<HealthTestDescriptor, HealthTestRunner> entry :
        shuffledRegistryEntries) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();

      // Skip runner classes that were already tested.
      if (runnersTested.contains(runner.getClass())) {
        continue;
      }

      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      HealthTestResult res =
          testOneRunner(runner, subject, makeMockConfigDescriptor(
          thresholdString, "false"));
      if (res.getClass() !=
          InvalidConfigurationHealthTestResult.class
          && res.getClass() !=
          UserDisabledHealthTestResult.class && res.getClass() != YarnUsageAggregationHealthRunner.YarnUsageAggregationHealthRunnerResult.class) {
        failed.add(descriptor.getUniqueName());
      }
    }
    Assert.assertTrue("Fix the following to handle garbage configuration values:\n" +
        Joiner.on('\n').join(failed), failed.isEmpty());
  }

  @Test
  public void testDisabled() {
    List<String> failed = Lists.newArrayList();
    DualThreshold threshold =
        new DualThreshold(-2, -2, DualThreshold.Relation.CRITICAL_MORE);
    String thresholdString =  threshold.toString();
    Set<Class<?>> runnersTested = Sets.newHashSet();
    for (Map.Entry<HealthTestDescriptor, HealthTestRunner> entry :
        shuffledRegistryEntries) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();

      // Skip the role directory violation runners.
      if(runner instanceof RoleDirectoryMountOptionViolationRunner ||
          runner instanceof RoleDirectoryMountPointViolationRunner ||
          runner instanceof RoleDirectoryColocationViolationRunner ||
          runner instanceof RoleDirectoryFilesystemTypeViolationRunner) {
        continue;
      }

      // Skip runner classes that were already tested.
      if (runnersTested.contains(runner.getClass())) {
        continue;
      }

      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      HealthTestResult res =
          testOneRunner(runner, subject, makeMockConfigDescriptor(
              thresholdString, "false"));
      // Unlike the garbage tests, an invalid-configuration result counts as a failure here.
      if (res.getClass() != UserDisabledHealthTestResult.class &&
          res.getClass() != YarnUsageAggregationHealthRunner.YarnUsageAggregationHealthRunnerResult.class) {
        failed.add(descriptor.getUniqueName());
      }
    }
    if (!failed.isEmpty()) {
      LOG.error("Fix the following to handle garbage configuration values:\n" +
          Joiner.on('\n').join(failed));
    }
    Assert.assertTrue(failed.isEmpty());
  }

  /**
   * Runs one runner for one subject with the given configuration and returns its result; any
   * exception from the runner propagates to the caller.
   */
  private HealthTestResult testOneRunner(HealthTestRunner runner,
                                    HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmDescriptor) {
    // Mock the timestore
    TimeSeriesStore mockStore = Mockito.spy(tStore);
    // doAnswer is used because stubbing a spy with when(...) would call the real read during
    // setup.
    Mockito.doAnswer(new Answer<Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>>>() {
      @Override
      public Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>> answer(
          InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        // Arguments are the entity list, start, end and metric set; only end and the metrics shape
        // the fake data.
        Instant end = (Instant) args[2];
        Set<MetricEnum> metricEnums = (Set<MetricEnum>) args[3]; // fourth arg is metrics
        MyReadResult res = new MyReadResult();
        res.results = Maps.newHashMap();
        // Each requested metric gets exactly one zero-valued point timestamped at the query end,
        // shaped to the metric's kind so runners can decode it.
        for (MetricEnum m : metricEnums) {
          MetricInfo mi = MetricSchema.getCurrentSchema().getMetricInfo(m);
          TimeSeriesDataStore.DataPoint o;
          // Cross-entity aggregates need an aggregate point whose count and entity count are 1 and
          // whose min, max, mean and sum are 0, both min and max stamped at end.
          if (mi.isCrossEntityAggregate()) {
                o = new RawXEntityDataPointWrapper(end,
                      RawXEntityDataPoint.newBuilder().setCount(1).setMax(0)
                          .setMin(0).setMaxTimestampMs(end.getMillis())
                          .setMinTimestampMs(end.getMillis())
                          .setMean(0).setSecondMoment(0).setSum(0)
                          .setMaxEntityName("whatever")
                          .setMinEntityName("whatever").setNumEntities(1).build());
          } else if (mi.isCounter()) {
            // Counters also carry the metric's collection frequency; plain gauges only need a time
            // and value.
            o = RawDataPointResult.createCounter(end, 0, 0,
                mi.getCollectionFrequency());
          } else {
            o = RawDataPointResult.createGauge(end, 0);
          }
          res.results.put(m, ImmutableList.of(o));
        }
        // The first argument is the entity that gets queried. For this test, the
        // entity queries a single entity at a time.
        List<TimeSeriesMetadataStore.TimeSeriesEntity> list = (List<TimeSeriesMetadataStore.TimeSeriesEntity>) invocation.getArguments()[0];
        // The fake answer only supports one entity per read; a multi-entity read fails here with
        // IllegalStateException rather than returning partial data.
        Preconditions.checkState(list.size() == 1);
        Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>> map =
                Maps.newHashMap();
        // Every metric result is keyed to that single queried entity.
        map.put(list.get(0), res);
        return map;
      }
    }).when(mockStore).read(
        (List) Matchers.anyObject(), (Instant) Matchers.anyObject(),
        (Instant) Matchers.anyObject(), (Set) Matchers.anyObject());

    // Creates a subject record
    getEntityForSubject(subject);

    // Lest someone throws UnsupportedOperationException in their config code.
    ReadOnlyConfigDescriptorPlusImpl safeDescriptor =
        new ReadOnlyConfigDescriptorPlusImpl(scmDescriptor);

    // The session combines a fresh current instant, the stubbed store and the subject record
    // store, so the runner sees the fake points as data at the query end.
    return runner.getResult(subject, createPopulatedSession(
              new Instant(),
              mockStore,
              ldbSubjectRecordStore,
              subject), safeDescriptor);
  }

  /**
   * Returns a spy of scmDescriptor whose four config lookups return the given strings based on the
   * requested config name; other methods keep real behaviour.
   */
  private ReadOnlyConfigDescriptor makeMockConfigDescriptor(
      final String thresholdValue, final String enabledValue) {
    // Mock the configuration descriptors
    // TODO: Use a Config Nav Visitor to get the names of the config keys,
    //       instead of doing this path-recognition bit.
    Answer<String> enabledConfig = new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        // Each stubbed method carries the config name in a different argument position, so the
        // position is chosen by method name.
        String confvar;
        String invocationMethod = invocation.getMethod().getName();
        if ("getConfigForService".equals(invocationMethod)) {
          confvar =
              ((String) invocation.getArguments()[3]).toLowerCase();
        } else if ("getConfigForRole".equals(invocationMethod)) {
          confvar =
              ((String) invocation.getArguments()[4]).toLowerCase();
        } else if ("getConfigForHost".equals(invocationMethod)) {
          confvar =
              ((String) invocation.getArguments()[1]).toLowerCase();
        } else if("getConfig".equals(invocationMethod)) {
          confvar =
              ((String) invocation.getArguments()[1]).toLowerCase();
        } else {
          // Reached only if this answer is attached to a method other than the four stubbed below.
          throw new UnsupportedOperationException();
        }

        // Matching is by lowercased substring and threshold is checked first, so a name such as
        // "Foo_Enabled_Threshold" yields thresholdValue and "foo_Enabled" yields enabledValue.
        if (confvar.contains("threshold")) {
          return thresholdValue;
        } else if (confvar.contains("enable")) {
          return enabledValue;
        }
        LOG.warn("Trying to mock the value for unknown config '" + confvar +
            "'. Guessing that it is '1'.");
        // Any other config name gets "1" so runners reading unrelated settings still receive a
        // parsable value.
        return "1";
      }
    };

    // Spying the shared descriptor lets unstubbed methods answer from the real configuration.
    ReadOnlyConfigDescriptor mock =
        Mockito.spy(scmDescriptor);
    // Each stub uses argument matchers of the method's arity, so any call to these methods goes to
    // the same answer.
    Mockito.doAnswer(enabledConfig).when(mock).getConfigForService(
        Matchers.anyString(), Matchers.anyString(), Matchers.any(Release.class), Matchers.anyString());

    Mockito.doAnswer(enabledConfig).when(mock).getConfigForRole(
        Matchers.anyString(), Matchers.anyString(), Matchers.anyString(),
        Matchers.any(Release.class), Matchers.anyString());

    Mockito.doAnswer(enabledConfig).when(mock).getConfigForHost(
        Matchers.anyString(), Matchers.anyString());

    Mockito.doAnswer(enabledConfig).when(mock).getConfig(
        Matchers.any(HealthTestSubject.class), Matchers.anyString());

    return mock;
  }

  /**
   * Test that we use the "config key" instead of the "context key" to pass
   * as an input to getConfig.
   */
  @Test
  public void testThatConfigKeyIsBeingUsed() {
    // Spy whose three lookups throw if called with the context key as first argument and otherwise
    // delegate to the real descriptor.
    ReadOnlyConfigDescriptor mockDescriptor = Mockito.spy(scmDescriptor);
    Mockito.doAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        // A checked exception is thrown from the answer so the misuse surfaces as a failure in the
        // runner call below.
        if (args[0].equals(CONTEXT_KEY)) {
          throw new Exception("Bogus");
        }
        // Delegating to the unspied scmDescriptor avoids recursing into these stubs.
        return scmDescriptor.getConfigForService(
            (String) args[0], (String) args[1],
            (Release) args[2], (String) args[3]);
      }
    }).when(mockDescriptor).getConfigForService(
        Matchers.anyString(), Matchers.anyString(), Matchers.any(Release.class), Matchers.anyString());
    Mockito.doAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        if (args[0].equals(CONTEXT_KEY)) {
          throw new Exception("Bogus");
        }
        return scmDescriptor.getConfigForRole(
            (String) args[0], (String) args[1],
            (String) args[2], (Release) args[3], (String) args[4]);
      }
    }).when(mockDescriptor).getConfigForRole(
        Matchers.anyString(), Matchers.anyString(), Matchers.anyString(),
        Matchers.any(Release.class), Matchers.anyString());
    Mockito.doAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        if (args[0].equals(CONTEXT_KEY)) {
          throw new Exception("Bogus");
        }
        return scmDescriptor.getConfigForHost(
            (String) args[0], (String)args[1]);
      }
    }).when(mockDescriptor).getConfigForHost(
        Matchers.anyString(), Matchers.anyString());

    // Every shuffled entry's runner is run with the checking descriptor and a random applicable
    // subject.
    Set<Class<?>> runnersTested = Sets.newHashSet();
    for (Map.Entry<HealthTestDescriptor, HealthTestRunner> entry :
        shuffledRegistryEntries) {
      HealthTestDescriptor descriptor = entry.getKey();
      HealthTestRunner runner = entry.getValue();

      // Skip runner classes that were already tested.
      if (runnersTested.contains(runner.getClass())) {
        continue;
      }

      HealthTestSubject subject =
          makeRandomApplicableSubject(random, descriptor);
      // Any exception from the runner, not only the sentinel one, fails the test with that
      // descriptor's unique name.
      try {
        testOneRunner(entry.getValue(), subject, mockDescriptor);
      } catch (Exception e) {
        Assert.fail(entry.getKey().getUniqueName() +
            " threw, is probably getContextKey instead of getConfigKey.");
      }
    }
  }
}
