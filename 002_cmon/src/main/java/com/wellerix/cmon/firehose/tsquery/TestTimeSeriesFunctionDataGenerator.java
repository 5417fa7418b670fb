/*
 * Runs the query functions that TimeSeriesDataGeneratorFactory builds from a FunctionMetric (dt,
 * dt0, getHostFact, moving_avg, last, min, max, least, greatest, avg, count_service_roles,
 * integral, sum and stats) against hand-built points, rollup points and a stored service status.
 * Each test maps a MetricInfo to its points, builds a DataGenerator with a TimeSeriesQueryContext,
 * calls generateData on an entity, and checks the output points, their types and warnings. The
 * role entity and the mock query are rebuilt before each test, and the stores and hdfsTsId come
 * from the base class. Bad argument lists must raise InvalidTsqueryFunctionArgument when the
 * generator is built or run.
 */
package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.FunctionMetric.MetricFunction.TsqueryStat;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.MetricAtom;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.QuerySpec;
import com.wellerix.cmf.tsquery.ScalarMetric;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.CrossEntityMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.TestTimeSeriesQueryRequestHandler.GetHostFactBehavior;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.ldb.RollupDataPoint;
import com.wellerix.cmon.ldb.RollupXEntityDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.RollupDataPointWrapper;
import com.wellerix.cmon.tstore.leveldb.RollupXEntityDataPointWrapper;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Most tests follow one pattern: they fix an end time, step a start time back, fill a list of
 * points and key it by a MetricInfo from the current schema. They then call generateData with 5 as
 * the last argument. The filling loops stop before endTime, so a ten-minute window stepped by one
 * minute gives ten points at offsets 0 through 9 minutes.
 */
public class TestTimeSeriesFunctionDataGenerator extends TimeSeriesQueryTestBase {

  /**
   * Role entity created in the raw store before every test and passed to nearly every generateData
   * call; only testCountServiceRoleDataGenerator runs against hdfsTsId instead.
   */
  private TimeSeriesEntity namenodeTsId;
  /**
   * Descriptor mock shared by the three-argument helper and testIntegralWithCounts. Nothing is
   * stubbed on it, so any call on it returns Mockito defaults; tests that need host facts take the
   * descriptor from a proxy instead.
   */
  private final ReadOnlyScmDescriptorPlus mockDesc = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
  /**
   * Query mock handed to every TimeSeriesQueryContext; addTsEntity replaces it before each test,
   * so stubbing never carries over from one test to the next.
   */
  private TimeSeriesQuery mockQuery;

  @Before
  public void addTsEntity() {
    // The entity name "role_x" and the "hostId" attribute are the same values testGetHostFact
    // gives to GetHostFactBehavior, so the two must be kept in step.
    namenodeTsId = rawTStore.createTimeSeriesEntity(MonitoringTypes.ROLE_ENTITY_TYPE, "role_x",
        ImmutableMap.of("hostname", "hostX", "roleType", "NAMENODE",
            "displayName", "NN Display Name", "hostId", "203.0.113.124"));

    mockQuery = Mockito.mock(TimeSeriesQuery.class);
    // Unstubbed Mockito methods that return objects give null, so getSpec is stubbed to hand back
    // a mock QuerySpec to any context or generator code that reads the spec.
    Mockito.doReturn(Mockito.mock(QuerySpec.class)).when(mockQuery).getSpec();
  }

  /**
   * Builds a rollup with a fixed count of 2, a sum of 10 and every timestamp at 1 ms. The stddev
   * argument is stored as the second moment, and the stats tests expect STD_DEV to come back as
   * its square root, e.g. 5 gives about 2.236. counterSample is boxed so that a test can pass null
   * for a rollup with no counter sample.
   */
  private static RollupDataPoint buildRollupDataPoint(double mean, double max, double min,
      double sample, Double counterSample, double stddev) {
    return RollupDataPoint.newBuilder()
        .setCount(2L)
        .setMax(max)
        .setMin(min)
        .setMaxTimestampMs(1L)
        .setMinTimestampMs(1L)
        .setMean(mean)
        .setSampleTimestampMs(1L)
        .setSampleValue(sample)
        .setSampleCounterValue(counterSample)
        .setSecondMoment(stddev)
        .setSum(10D)
        .build();
  }

  /**
   * Cross-entity counterpart with the same fixed count, sum and 1 ms timestamps, which is why
   * testIntegralWithCounts expects 1 for the max and min timestamps. No sample value is set.
   * maxName and minName come back through CrossEntityMetadata, and the stats test expects TOTAL to
   * equal mean times numEntities.
   */
  private static RollupXEntityDataPoint buildXEntityRollupPoint(double mean, double max,
      double min, double stddev, Double numEntities, String maxName, String minName) {
    return RollupXEntityDataPoint.newBuilder()
        .setCount(2L)
        .setMax(max)
        .setMin(min)
        .setMaxTimestampMs(1L)
        .setMinTimestampMs(1L)
        .setMean(mean)
        .setSecondMoment(stddev)
        .setSum(10D)
        .setNumEntities(numEntities)
        .setMaxEntityName(maxName)
        .setMinEntityName(minName)
        .build();
  }

  /**
   * Minimal DataPoint with a fixed timestamp and value plus an optional counter sample. The
   * counter tests give the value and the counter different numbers (0 or -10 against 10), so a
   * result of 10 shows that the counter stat used the counter sample rather than the value.
   */
  public static class TestDataPoint extends DataPoint {
    private final Instant timestamp;
    private final double value;
    private final Double sampleCounterValue;

    public TestDataPoint(Instant timestamp, double value) {
      // The two-argument form leaves the counter sample null, as in every test that does not
      // exercise the counter stat.
      this(timestamp, value, null);
    }

    public TestDataPoint(Instant timestamp, double value, Double sampleCounterValue) {
      this.timestamp = timestamp;
      this.value = value;
      this.sampleCounterValue = sampleCounterValue;
    }

    @Override
    public Instant getTimestamp() {
      return timestamp;
    }

    @Override
    public double getValue() {
      return value;
    }

    public Double getSampleCounterValue() {
      return sampleCounterValue;
    }
  }

  /**
   * dt turns neighbouring points into a per-second rate. The input is 10 one second before
   * startTime, 20 at startTime, 15 two seconds later and 0 one second past endTime. The point
   * before startTime emits nothing of its own but acts as the predecessor of the startTime point,
   * giving (20 - 10) / 1 s = 10 as the first result. Four points yield three results, so the third
   * comes from the point past endTime; its value is not checked.
   */
  @Test
  public void testDerivative() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(5000L);

    List<DataPoint> input = Lists.newArrayList();
    input.add(new TestDataPoint(startTime.minus(1000L), 10.0));
    input.add(new TestDataPoint(startTime, 20.0));
    input.add(new TestDataPoint(startTime.plus(2000L), 15.0));
    input.add(new TestDataPoint(startTime.plus(6000L), 0.0));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "dt");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results1 =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(3, results1.getResults().size());

    int index = 0;
    for (TimeSeriesDataPoint dp : results1.getResults()) {
      if (index == 0) {
        assertEquals(10.0, dp.getValue(), 0.0001);
      } else if (index == 1) {
        assertEquals(-2.5, dp.getValue(), 0.0001); // (15 - 20) / 2
      }
      assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
      index++;
    }

    // dt0 runs on the same input, and only one point is expected: the rise of 10 per second. The
    // falls 20 to 15 and 15 to 0 produce no points at all rather than zero-valued ones.
    metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "dt0");

    functionGenerator = createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results2 =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results2.getResults().size());
    assertEquals(10.0, results2.getResults().get(0).getValue(), 0.0001);
  }

  /**
   * Test the "dt0" query with only 1 data point.
   */
  @Test
  public void testDerivativeOnePoint() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(5000L);

    List<DataPoint> input = Lists.newArrayList();
    // A lone point at startTime plus one second has no predecessor, yet dt0 must still emit one
    // point, valued 0.
    input.add(new TestDataPoint(startTime.plus(1000L), 10.0));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "dt0");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());
    assertEquals(0.0, results.getResults().get(0).getValue(), 0.0001);
  }

  /**
   * getHostFact takes a fact name and a numeric default. With a fact value of 2 for the entity's
   * host, numCores reads 2 and raises no warning. A null fact value, or a fact name the function
   * does not recognise, falls back to the default 5 and adds exactly one
   * FACT_FUNCTION_USED_DEFAULT warning. A missing default, or a default that does not parse as a
   * number, throws instead.
   */
  @Test
  public void testGetHostFact() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(5000L);

    List<DataPoint> input = Lists.newArrayList();
    input.add(new TestDataPoint(startTime.plus(1000L), 10.0));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom("numCores"), new MetricAtom("5")), "",
        "getHostFact");
    // The behavior's arguments are the entity's hostId, its name and the fact value to return: 2L
    // here, null and then 10L in later cases.
    PollingScmProxy scmProxy = TestTimeSeriesQueryRequestHandler.getScmProxyWithBehavior(
        new GetHostFactBehavior("203.0.113.124", "role_x", 2L));

    DataGenerator functionGenerator = createDataGeneratorForMetric(metric, startTime,
        endTime, scmProxy);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());
    assertEquals(2.0, results.getResults().get(0).getValue(), 0.0001);
    assertEquals(0, results.getWarnings().size());

    // Now test without a fact value for the host. It should use the default.
    scmProxy = TestTimeSeriesQueryRequestHandler.getScmProxyWithBehavior(
        new GetHostFactBehavior("203.0.113.124", "role_x", null));

    // This generator is built straight from the factory rather than through the helper, so
    // setRollupUsed is never called on this context.
    functionGenerator = TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metric,
        new TimeSeriesQueryContext(mockQuery, startTime, endTime, scmProxy.getScmDescriptor(),
            rawTStore, ldbSubjectRecordStore));

    results = functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());
    assertEquals(5.0, results.getResults().get(0).getValue(), 0.0001);
    assertEquals(1, results.getWarnings().size());
    assertEquals(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT, results.getWarnings().get(0)
        .getType());

    // Now test with an unknown fact. It should use the default.
    metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom("num_apples"), new MetricAtom("5")), "",
        "getHostFact");

    // The same fallback is expected for a fact name the function does not recognise. The proxy
    // here still returns null, so the case after this one repeats the check with a real host value
    // to isolate the name.
    functionGenerator = TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metric,
        new TimeSeriesQueryContext(mockQuery, startTime, endTime, scmProxy.getScmDescriptor(),
            rawTStore, ldbSubjectRecordStore));

    results = functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());
    assertEquals(5.0, results.getResults().get(0).getValue(), 0.0001);
    assertEquals(1, results.getWarnings().size());
    assertEquals(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT, results.getWarnings().get(0)
        .getType());

    // An unknown fact should still use the default when the host has a fact value.
    scmProxy = TestTimeSeriesQueryRequestHandler.getScmProxyWithBehavior(
        new GetHostFactBehavior("203.0.113.124", "role_x", 10L));

    // With a host fact of 10 available, num_apples must still give 5 rather than 10, so an
    // unrecognised name falls back even when the host has a value.
    functionGenerator = createDataGeneratorForMetric(metric, startTime, endTime, scmProxy);

    results = functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());
    assertEquals(5.0, results.getResults().get(0).getValue(), 0.0001);
    assertEquals(1, results.getWarnings().size());
    assertEquals(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT, results.getWarnings().get(0)
        .getType());

    // Make sure that we throw when getHostFact is not given a default argument.
    try {
      // Only the fact name is given, with no default, so generateData is expected to throw before
      // fail() runs.
      metric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom("num_cores")), "",
          "getHostFact");
      functionGenerator = createDataGeneratorForMetric(metric, startTime,
          endTime, scmProxy);
      results = functionGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument e) {
      // good
    }

    // Make sure an exception is thrown on argument that we cannot parse.
    try {
      // The default "not_a_number" cannot be parsed, so the arguments are rejected even though the
      // fact name alone would already fall back.
      metric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom("num_apples"), new MetricAtom("not_a_number")),
          "", "getHostFact");
      functionGenerator = createDataGeneratorForMetric(metric, startTime,
          endTime, scmProxy);
      results = functionGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument e) {
      // good
    }
  }

  /**
   * The input is ten points one minute apart from startTime, with values 0 through 9. moving_avg
   * takes the source metric and a window in seconds (the reference call reads "300" as
   * Duration.standardSeconds(300)). Each window is expected to produce one output point per input
   * point.
   */
  @Test
  public void testMovingAverage() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();
    int ii = 0;
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      input.add(new TestDataPoint(current, ii++));
    }

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    {
      FunctionMetric metric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("300")),
          "", "moving_avg");

      DataGenerator functionGenerator =
          createDataGeneratorForMetric(endTime, startTime, metric);

      DataGenerator.GenerateDataResults results1 =
          functionGenerator.generateData(namenodeTsId, readInput, 5);
      assertEquals(10, results1.getResults().size());

      List<Double> values1 = Lists.newArrayList();
      for (TimeSeriesDataPoint dp : results1.getResults()) {
        values1.add(dp.getValue());
        assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
      }

      // The reference value comes from AbstractTestRunner.computeMovingAverage over the same
      // points and a 300-second window. Only the last output point is compared with it; the
      // earlier points are checked only for their CALCULATED type.
      double weightedAverage = AbstractTestRunner.computeMovingAverage(input,
          Duration.standardSeconds(300L));

      assertEquals(weightedAverage, Iterables.getLast(values1), 0.00001);

      // Now run the same test query but with a shorter window.
      metric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30")), "", "moving_avg");

      // A 30-second window is shorter than the one-minute spacing of the input points.
      functionGenerator = createDataGeneratorForMetric(endTime, startTime, metric);

      DataGenerator.GenerateDataResults results2 =
          functionGenerator.generateData(namenodeTsId, readInput, 5);
      // Both window lengths must produce the same number of points.
      assertEquals(results1.getResults().size(), results2.getResults().size());

      // With the shorter window the points should track the rising input more closely.
      int index = 0;
      for (TimeSeriesDataPoint dp : results2.getResults()) {
        if (index > 0) {
          assertTrue(values1.get(index) < dp.getValue());
        }
        assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
      }
    }

    {
      // Some invalid function tests
      try {
        // A second window argument after the first is rejected.
        FunctionMetric metric = FunctionMetric.newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30"),
                new MetricAtom("60")), "", "moving_avg");
        DataGenerator functionGenerator =
            createDataGeneratorForMetric(endTime, startTime, metric);

        functionGenerator.generateData(namenodeTsId, readInput, 5);
        fail();
      } catch (InvalidTsqueryFunctionArgument e) {
        // good
      }

      try {
        // A window that is not a number is rejected.
        FunctionMetric metric = FunctionMetric.newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom("not_a_number")), "", "moving_avg");
        DataGenerator functionGenerator =
            createDataGeneratorForMetric(endTime, startTime, metric);

        functionGenerator.generateData(namenodeTsId, readInput, 5);
        fail();
      } catch (InvalidTsqueryFunctionArgument e) {
        // good
      }

      try {
        // A window of zero seconds is rejected.
        FunctionMetric metric = FunctionMetric.newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom("0")), "", "moving_avg");
        DataGenerator functionGenerator =
            createDataGeneratorForMetric(endTime, startTime, metric);

        functionGenerator.generateData(namenodeTsId, readInput, 5);
        fail();
      } catch (InvalidTsqueryFunctionArgument e) {
        // good
      }

      try {
        // 0.0000001 is above zero yet still rejected, so being positive is not enough for a window
        // to pass.
        FunctionMetric metric = FunctionMetric.newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom("0.0000001")), "", "moving_avg");
        DataGenerator functionGenerator =
            createDataGeneratorForMetric(endTime, startTime, metric);

        functionGenerator.generateData(namenodeTsId, readInput, 5);
        fail();
      } catch (InvalidTsqueryFunctionArgument e) {
        // good
      }

      try {
        // A negative window is rejected.
        FunctionMetric metric = FunctionMetric.newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom("-1")), "", "moving_avg");
        DataGenerator functionGenerator =
            createDataGeneratorForMetric(endTime, startTime, metric);

        functionGenerator.generateData(namenodeTsId, readInput, 5);
        fail();
      } catch (InvalidTsqueryFunctionArgument e) {
        // good
      }
    }
  }

  // Verify that the moving average function does something sane with one data point.
  @Test
  public void testMovingAverageWithOnePoint() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();
    // The single point sits exactly at endTime, so this also shows that moving_avg includes the
    // end of the range. With nothing else to average, the output equals the input, 5.5.
    input.add(new TestDataPoint(endTime, 5.5));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("300")),
        "", "moving_avg");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, results.getResults().size());
    assertEquals(5.5, results.getResults().get(0).getValue(), 0.0001);
  }

  // Verify that the moving average function does something sane with zero data points.
  @Test
  public void testMovingAverageWithNoPoints() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    // An empty list under the metric must produce an empty result, not an exception.
    List<DataPoint> input = Lists.newArrayList();

    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("300")),
        "", "moving_avg");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(0, results.getResults().size());
  }

  /**
   * last reduces the series to a single point that copies the timestamp and value of the newest
   * input: here the point at startTime plus nine minutes, with value 9.
   */
  @Test
  public void testLastDataGenerator() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();
    int ii = 0;
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      input.add(new TestDataPoint(current, ii++));
    }

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "last");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results1 =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results1.getResults().size());
    TimeSeriesDataPoint onlyPoint = Iterables.getOnlyElement(results1.getResults());
    DataPoint lastDataPoint = Iterables.getLast(input);
    assertEquals(lastDataPoint.getTimestamp().getMillis(), onlyPoint.getTimestampMs().longValue());
    assertEquals(lastDataPoint.getValue(), onlyPoint.getValue(), 0.0001);

    // Any argument should fail.
    try {
      // last accepts only the metric; any added argument makes it throw.
      metric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30")),
          "", "last");

      functionGenerator = createDataGeneratorForMetric(endTime, startTime, metric);
      functionGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument e) {
      // good
    }
  }

  @Test
  public void testLastDataGeneratorNoPoints() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "last");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results1 =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    // With no input points, last produces nothing.
    assertEquals(0, results1.getResults().size());
  }

  /**
   * Ensure last respects the start and end time of the query.
   */
  @Test
  public void testLastDataGeneratorTimeRange() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();
    int ii = 0;
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      input.add(new TestDataPoint(current, ii++));
    }

    // After the loop ii is 10, so two extra points of value 1000 are added: one at endTime and one
    // a millisecond later. They share a value, so only the timestamp assertion tells them apart.
    // The point at endTime must win, which means endTime itself is in range and anything after it
    // is ignored.
    input.add(new TestDataPoint(endTime, ii * 100));
    DataPoint expectedLastDataPoint = Iterables.getLast(input);
    input.add(new TestDataPoint(endTime.plus(1), ii * 100));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "last");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results1 =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results1.getResults().size());
    TimeSeriesDataPoint onlyPoint = Iterables.getOnlyElement(results1.getResults());
    assertEquals(expectedLastDataPoint.getTimestamp().getMillis(),
        onlyPoint.getTimestampMs().longValue());
    assertEquals(expectedLastDataPoint.getValue(), onlyPoint.getValue(), 0.0001);
  }

  /**
   * The series is 0 at startTime, then 0 through 9 at startTime plus 1 ms plus whole minutes, then
   * 9 again at endTime. Both 0 and 9 appear twice, so the expected timestamps decide which
   * duplicate each function returns.
   */
  @Test
  public void testExtremum() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();
    Instant current = startTime.plus(1L);
    // Make the first data point always the smallest value. This sets the lower bound.
    input.add(new TestDataPoint(startTime, 0));

    int ii = 0;
    for ( ;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      input.add(new TestDataPoint(current, ii++));
    }

    // Repeat the largest value at the end time.
    input.add(new TestDataPoint(endTime, ii - 1));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric minMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "min");
    FunctionMetric maxMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "max");

    DataGenerator minFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, minMetric);
    DataGenerator maxFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, maxMetric);

    DataGenerator.GenerateDataResults minResults =
        minFuncGenerator.generateData(namenodeTsId, readInput, 5);
    DataGenerator.GenerateDataResults maxResults =
        maxFuncGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, minResults.getResults().size());
    assertEquals(1, maxResults.getResults().size());

    TimeSeriesDataPoint onlyMinPoint = Iterables.getOnlyElement(minResults.getResults());
    TimeSeriesDataPoint onlyMaxPoint = Iterables.getOnlyElement(maxResults.getResults());

    // min is expected at index 0, the startTime point, and max at index size - 2, the earlier of
    // the two 9s. In both cases a tie keeps the earliest point.
    DataPoint minDataPoint = input.get(0);
    DataPoint maxDataPoint = input.get(input.size() - 2);

    assertEquals(minDataPoint.getTimestamp().getMillis(), onlyMinPoint.getTimestampMs().longValue());
    assertEquals(minDataPoint.getValue(), onlyMinPoint.getValue(), 0.0001);

    assertEquals(maxDataPoint.getTimestamp().getMillis(), onlyMaxPoint.getTimestampMs().longValue());
    assertEquals(maxDataPoint.getValue(), onlyMaxPoint.getValue(), 0.0001);

    // Extra arguments should fail.
    try {
      // Three arguments are rejected, and the translated message must state that the function
      // expects exactly 1 argument.
      minMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30"),
              new MetricAtom("40")),
          "", "min");

      minFuncGenerator = createDataGeneratorForMetric(endTime, startTime, minMetric);
      minFuncGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("expects exactly 1"));
    }

    try {
      maxMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30"),
              new MetricAtom("40")),
          "", "max");

      maxFuncGenerator = createDataGeneratorForMetric(endTime, startTime, maxMetric);
      maxFuncGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("expects exactly 1"));
    }
  }

  /**
   * The two rollup points share a sample value of 3 but differ in min and max. min must return 50
   * from the second point and max must return 200 from the first, so for rollups the extrema come
   * from the min and max fields rather than the sample. The reported timestamps are the wrappers'
   * startTime plus 2 ms and plus 1 ms, not the 50 and 200 stored as min and max timestamps. This
   * test's range runs from now to an hour ahead.
   */
  @Test
  public void testExtremumRollupPoints() {
    Instant startTime = Instant.now();
    Instant endTime = startTime.plus(Duration.standardHours(1));

    MetricInfo mInfo =
        MetricSchema.getCurrentSchema().getMetricInfo(5);

    // These points have the same sample value, but are otherwise distinct. Since we
    // specified max/min, that should take precedence.
    RollupDataPoint rollupPoint = RollupDataPoint.newBuilder()
        .setCount(1L).setMax(200D).setMaxTimestampMs(200L).setMean(1.0)
        .setMin(100D).setMinTimestampMs(100L).setSampleTimestampMs(300L)
        .setSampleValue(3.0).setSecondMoment(0.0).setSum(5.0).build();
    RollupDataPoint rollupPoint2 = RollupDataPoint.newBuilder()
        .setCount(1L).setMax(150D).setMaxTimestampMs(150L).setMean(1.0)
        .setMin(50D).setMinTimestampMs(50L).setSampleTimestampMs(300L)
        .setSampleValue(3.0).setSecondMoment(0.0).setSum(5.0).build();

    List<DataPoint> input =
        ImmutableList.<DataPoint>of(new RollupDataPointWrapper(startTime.plus(1), rollupPoint),
            new RollupDataPointWrapper(startTime.plus(2), rollupPoint2));

    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric minMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "min");

    DataGenerator minFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, minMetric);

    DataGenerator.GenerateDataResults minResults =
        minFuncGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, minResults.getResults().size());
    assertEquals(50.0, minResults.getResults().get(0).getValue(), 0.001);
    assertEquals(startTime.plus(2).getMillis(),
        minResults.getResults().get(0).getTimestampMs().longValue());

    FunctionMetric maxMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "max");

    DataGenerator maxFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, maxMetric);

    DataGenerator.GenerateDataResults maxResults =
        maxFuncGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, maxResults.getResults().size());
    assertEquals(200.0, maxResults.getResults().get(0).getValue(), 0.001);
    assertEquals(startTime.plus(1).getMillis(),
        maxResults.getResults().get(0).getTimestampMs().longValue());
  }

  /**
   * With an empty series, min and max each return no points.
   */
  @Test
  public void testExtremumNoPoints() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric minMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "min");
    FunctionMetric maxMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "max");

    DataGenerator minFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, minMetric);
    DataGenerator maxFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, maxMetric);

    DataGenerator.GenerateDataResults minResults =
        minFuncGenerator.generateData(namenodeTsId, readInput, 5);
    DataGenerator.GenerateDataResults maxResults =
        maxFuncGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(0, minResults.getResults().size());
    assertEquals(0, maxResults.getResults().size());
  }

  /**
   * A point of -1 at 500 ms after the epoch lies long before startTime and must not become the
   * minimum; min is expected at index 1, the 0 at startTime. Two points follow at endTime: 9, and
   * then 100000 (ii times 10000 with ii at 10). max is expected at index size - 3, the 9 at
   * startTime plus nine minutes, ahead of the equal 9 at endTime. The 100000 must be ignored even
   * though it has the same timestamp as the 9 just before it.
   */
  @Test
  public void testExtremumTimeRange() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();

    input.add(new TestDataPoint(new Instant(500L), -1));

    int ii = 0;
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      input.add(new TestDataPoint(current, ii++));
    }
    // This should be the second to last data point.
    input.add(new TestDataPoint(endTime, ii - 1));
    // This should get cut off.
    input.add(new TestDataPoint(endTime, ii * 10000));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric minMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "min");
    FunctionMetric maxMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "max");

    DataGenerator minFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, minMetric);
    DataGenerator maxFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, maxMetric);

    DataGenerator.GenerateDataResults minResults =
        minFuncGenerator.generateData(namenodeTsId, readInput, 5);
    DataGenerator.GenerateDataResults maxResults =
        maxFuncGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, minResults.getResults().size());
    assertEquals(1, maxResults.getResults().size());

    TimeSeriesDataPoint onlyMinPoint = Iterables.getOnlyElement(minResults.getResults());
    TimeSeriesDataPoint onlyMaxPoint = Iterables.getOnlyElement(maxResults.getResults());

    DataPoint minDataPoint = input.get(1);
    DataPoint maxDataPoint = input.get(input.size() - 3);

    assertEquals(minDataPoint.getTimestamp().getMillis(), onlyMinPoint.getTimestampMs().longValue());
    assertEquals(minDataPoint.getValue(), onlyMinPoint.getValue(), 0.0001);

    assertEquals(maxDataPoint.getTimestamp().getMillis(), onlyMaxPoint.getTimestampMs().longValue());
    assertEquals(maxDataPoint.getValue(), onlyMaxPoint.getValue(), 0.0001);
  }

  // Ensure max works when every value is zero.
  @Test
  public void testExtremumDoubleMinVal() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();

    for (Instant current = startTime;
        current.isBefore(endTime);
        current = current.plus(Duration.standardMinutes(1L))) {
      // Every value is 0, so max must still emit one point, and that point's value must be 0.
      input.add(new TestDataPoint(current, 0D));
    }

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric maxMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "max");

    DataGenerator maxFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, maxMetric);

    DataGenerator.GenerateDataResults maxResults =
        maxFuncGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, maxResults.getResults().size());
    TimeSeriesDataPoint onlyMaxPoint = Iterables.getOnlyElement(maxResults.getResults());
    assertEquals(0.0, onlyMaxPoint.getValue(), 0.001);
  }

  /**
   * least and greatest work point by point: each output is the lesser or greater of the input
   * point and the scalar. The series is 0 at startTime, 0 through 9 at minute steps from startTime
   * plus 1 ms, minus infinity at endTime, and plus infinity one millisecond after endTime. With
   * the infinities as scalars every output equals the scalar. The output count equals the input
   * count, so unlike last, min and max, these functions keep the point past endTime.
   */
  @Test
  public void testStreamExtremum() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();

    Instant current = startTime.plus(1L);
    // Make the first data point always the smallest value. This sets the lower bound.
    input.add(new TestDataPoint(startTime, 0D));

    int ii = 0;
    for ( ;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      input.add(new TestDataPoint(current, ii++));
    }

    // This should be the second to last data point.
    input.add(new TestDataPoint(endTime, Double.NEGATIVE_INFINITY));

    // Not likely to be found in a test ts.
    input.add(new TestDataPoint(endTime.plus(1L), Double.POSITIVE_INFINITY));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    // The scalars are ScalarMetric values built from Double.toString, so each infinity is passed
    // as its string form.
    FunctionMetric minMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo),
            new ScalarMetric(Double.toString(Double.NEGATIVE_INFINITY))),
        "", "least");
    FunctionMetric maxMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo),
            new ScalarMetric(Double.toString(Double.POSITIVE_INFINITY))),
        "", "greatest");

    DataGenerator minFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, minMetric);
    DataGenerator maxFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, maxMetric);

    DataGenerator.GenerateDataResults minResults =
        minFuncGenerator.generateData(namenodeTsId, readInput, 5);
    DataGenerator.GenerateDataResults maxResults =
        maxFuncGenerator.generateData(namenodeTsId, readInput, 5);

    // The output type shows whether the input point or the scalar won. least marks only the
    // minus-infinity input at index size - 2 as SAMPLE, because there the input already equals the
    // scalar; greatest does the same only for the plus-infinity point at index size - 1. Every
    // other point is CALCULATED.
    assertEquals(input.size(), minResults.getResults().size());
    assertEquals(input.size(), maxResults.getResults().size());

    // Ensure that the clipping for each filter is correct.

    ii = 0;
    for (TimeSeriesDataPoint dp : minResults.getResults()) {
      assertEquals(Double.NEGATIVE_INFINITY, dp.getValue(), 0.0001);
      assertEquals(input.get(ii).getTimestamp().getMillis(), dp.getTimestampMs().longValue());
      if (ii != input.size() - 2) {
        assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
      } else {
        // The negative infinity point is an original.
        assertEquals(TimeSeriesDataPointType.SAMPLE, dp.getType());
      }
      ++ii;
    }

    ii = 0;
    for (TimeSeriesDataPoint dp : maxResults.getResults()) {
      assertEquals(Double.POSITIVE_INFINITY, dp.getValue(), 0.0001);
      assertEquals(input.get(ii).getTimestamp().getMillis(), dp.getTimestampMs().longValue());
      if (ii != input.size() - 1) {
        assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
      } else {
        // The last point is an original.
        assertEquals(TimeSeriesDataPointType.SAMPLE, dp.getType());
      }
      ++ii;
    }


    // Extra arguments should fail.
    try {
      // least and greatest need exactly two arguments; three are rejected with a message stating
      // that the function expects exactly 2 arguments.
      minMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30"),
              new MetricAtom("40")),
          "", "least");

      minFuncGenerator = createDataGeneratorForMetric(endTime, startTime, minMetric);
      minFuncGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("expects exactly 2 arguments"));
    }

    // Extra arguments should fail.
    try {
      maxMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30"),
              new MetricAtom("40")),
          "", "greatest");

      maxFuncGenerator = createDataGeneratorForMetric(endTime, startTime, maxMetric);
      maxFuncGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("expects exactly 2 arguments"));
    }

    // Missing argument should fail.
    try {
      // With MetricAtom("30") as the second argument instead of a ScalarMetric, the functions
      // report a missing argument, so a MetricAtom cannot take the place of the scalar.
      maxMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30")),
          "", "greatest");

      maxFuncGenerator = createDataGeneratorForMetric(endTime, startTime, maxMetric);
      maxFuncGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("missing an argument"));
    }
    try {
      maxMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom(mInfo), new MetricAtom("30")),
          "", "least");

      maxFuncGenerator = createDataGeneratorForMetric(endTime, startTime, maxMetric);
      maxFuncGenerator.generateData(namenodeTsId, readInput, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("missing an argument"));
    }
  }

  /**
   * Finite scalars (Double.MIN_VALUE and Double.MAX_VALUE) over an empty series still give no
   * points, so the scalar alone never creates output.
   */
  @Test
  public void testStreamExtremumNoPoints() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric minMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo), new ScalarMetric(
            Double.toString(Double.MIN_VALUE))),
        "", "least");
    FunctionMetric maxMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo), new ScalarMetric(
            Double.toString(Double.MAX_VALUE))),
        "", "greatest");

    DataGenerator minFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, minMetric);
    DataGenerator maxFuncGenerator =
        createDataGeneratorForMetric(endTime, startTime, maxMetric);

    DataGenerator.GenerateDataResults minResults =
        minFuncGenerator.generateData(namenodeTsId, readInput, 5);
    DataGenerator.GenerateDataResults maxResults =
        maxFuncGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(0, minResults.getResults().size());
    assertEquals(0, maxResults.getResults().size());
  }

  /**
   * avg emits one CALCULATED point per input point: ten inputs with values 0 through 9 give ten
   * points. The last point must equal the mean over all inputs, 45 / 10 = 4.5.
   */
  @Test
  public void testAverage() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();
    int ii = 0;
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      input.add(new TestDataPoint(current, ii++));
    }

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "avg");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results1 =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(10, results1.getResults().size());

    List<Double> values1 = Lists.newArrayList();
    for (TimeSeriesDataPoint dp : results1.getResults()) {
      values1.add(dp.getValue());
      assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
    }

    double sum = 0;
    for (DataPoint dp : input) {
      sum += dp.getValue();
    }
    double calculatedAverage = sum / input.size();

    assertEquals(calculatedAverage, Iterables.getLast(values1), 0.00001);

    {
      try {
        // avg takes no window, so a second argument is rejected.
        FunctionMetric metric2 = FunctionMetric.newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom("60")), "", "avg");
        DataGenerator functionGenerator2 =
            createDataGeneratorForMetric(endTime, startTime, metric2);

        functionGenerator2.generateData(namenodeTsId, readInput, 5);
        fail();
      } catch (InvalidTsqueryFunctionArgument e) {
        // good
      }
    }
  }

  // Verify that the average function does something sane with one data point.
  @Test
  public void testAverageWithOnePoint() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    List<DataPoint> input = Lists.newArrayList();
    // A single point at endTime averages to its own value, 5.5.
    input.add(new TestDataPoint(endTime, 5.5));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "avg");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, results.getResults().size());
    assertEquals(5.5, results.getResults().get(0).getValue(), 0.0001);
  }

  // Verify that the average function does something sane with zero data points.
  @Test
  public void testAverageWithNoPoints() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10L));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    List<DataPoint> input = Lists.newArrayList();

    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)),
        "", "avg");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);

    // An empty series gives an empty result.
    assertEquals(0, results.getResults().size());
  }

  /**
   * count_service_roles takes its counts from the service status written to the subject record
   * store, and generateData is passed null in place of a point map. The status holds 1 NAMENODE, 1
   * SECONDARYNAMENODE and 201 DATANODE roles: 100 running green, 100 busy yellow and 1 starting
   * red.
   */
  @Test
  public void testCountServiceRoleDataGenerator() {
    Instant when = Instant.now();
    // Metric data for the service entity is generated at the same instant the status record is
    // written. The generator's window, from when minus 5 s up to when, covers that instant.
    generateMetrics(ImmutableList.<TimeSeriesEntity>of(hdfsTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("blocks_total"));

    HdfsStatus hdfsStatus = createHdfsStatusWithState(ServiceState.RUNNING);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "NAMENODE", RoleState.RUNNING, Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "SECONDARYNAMENODE", RoleState.RUNNING,
        Summary.YELLOW);
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE", RoleState.RUNNING, Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE", RoleState.BUSY, Summary.YELLOW);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "DATANODE", RoleState.STARTING, Summary.RED);

    // The status is stored under the SubjectRecordId string for the entity's name and the service
    // subject type, and written at time when.
    Map<String, byte[]> records = Maps.newHashMap();
    SubjectRecordId hdfsSubjectId =
        SubjectRecordId.createForSubjectType(hdfsTsId.getName(), MonitoringTypes.HDFS_SUBJECT_TYPE);
    records.put(hdfsSubjectId.toString(), hdfsStatus.encode());
    ldbSubjectRecordStore.write(records, when);

    // Test number of all roles
    FunctionMetric countSerivceMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(), "", "count_service_roles");
    // This helper takes the end time first, so when is the end of the window and when minus 5000
    // ms the start.
    DataGenerator countSerivceRoleGenerator = createDataGeneratorForMetric(when,
        when.minus(5000L), countSerivceMetric);

    DataGenerator.GenerateDataResults countResults = countSerivceRoleGenerator
        .generateData(hdfsTsId, null, 5);
    assertEquals(1, countResults.getResults().size());
    // With no arguments every role is counted: 1 + 1 + 100 + 100 + 1 = 203.
    assertEquals(203, countResults.getResults().get(0).getValue().intValue());

    // Test number of roles of type
    countSerivceMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom("datanode")), "", "count_service_roles");
    countSerivceRoleGenerator = createDataGeneratorForMetric(when, when.minus(5000L),
        countSerivceMetric);

    countResults = countSerivceRoleGenerator.generateData(hdfsTsId, null, 5);
    assertEquals(1, countResults.getResults().size());
    // A role type given in lower case still matches DATANODE, giving 100 + 100 + 1 = 201.
    assertEquals(201, countResults.getResults().get(0).getValue().intValue());

    // Test number of roles of type in the given state
    countSerivceMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom("datanode"), new MetricAtom("busy")), "",
        "count_service_roles");
    countSerivceRoleGenerator = createDataGeneratorForMetric(when, when.minus(5000L),
        countSerivceMetric);

    countResults = countSerivceRoleGenerator.generateData(hdfsTsId, null, 5);
    assertEquals(1, countResults.getResults().size());
    // "busy" as the second argument filters by role state, leaving only the 100 busy DATANODE
    // roles.
    assertEquals(100, countResults.getResults().get(0).getValue().intValue());

    // Test number of roles of type with the given health status.
    countSerivceMetric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom("datanode"), new MetricAtom("red")), "",
        "count_service_roles");
    countSerivceRoleGenerator = createDataGeneratorForMetric(when, when.minus(5000L),
        countSerivceMetric);

    countResults = countSerivceRoleGenerator.generateData(hdfsTsId, null, 5);
    assertEquals(1, countResults.getResults().size());
    // "red" filters by health summary instead, and the one starting DATANODE is the only red one.
    // The second argument can therefore be either a state or a health value.
    assertEquals(1, countResults.getResults().get(0).getValue().intValue());

    // Negative test for unexpected extra argument.
    try {
      // Three arguments fall outside the allowed range of zero to two.
      countSerivceMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom("datanode"), new MetricAtom("30"),
              new MetricAtom("40")),
          "", "count_service_roles");
      countSerivceRoleGenerator = createDataGeneratorForMetric(when, when.minus(5000L),
          countSerivceMetric);
      countSerivceRoleGenerator.generateData(hdfsTsId, null, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("expects between 0 to 2"));
    }

    // Test an invalid state or health as the second argument.
    try {
      // A misspelled value that matches neither a state nor a health summary is rejected as the
      // wrong type for the 2nd argument.
      countSerivceMetric = FunctionMetric.newFunctionMetric(
          ImmutableList.<Metric>of(new MetricAtom("datanode"), new MetricAtom("runnnning")),
          "", "count_service_roles");
      countSerivceRoleGenerator = createDataGeneratorForMetric(when, when.minus(5000L),
          countSerivceMetric);
      countSerivceRoleGenerator.generateData(hdfsTsId, null, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("2nd argument is of the wrong type"));
    }
  }

  /**
   * Each checked value is its input value times 60: 20 gives 1200, 8 gives 480 and 1 gives 60. The
   * factor stays the same even though the gaps between points are 1 s, 2 s and 4 s. Four inputs
   * give four results, so both the point before startTime and the point past endTime produce
   * output.
   */
  @Test
  public void testIntegralDataGenerator() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(5000L);

    List<DataPoint> input = Lists.newArrayList();
    input.add(new TestDataPoint(startTime.minus(1000L), 10.0));
    input.add(new TestDataPoint(startTime, 20.0));
    input.add(new TestDataPoint(startTime.plus(2000L), 8.0));
    input.add(new TestDataPoint(startTime.plus(6000L), 1.0));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "integral");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    // The value of the first result is not checked.
    assertEquals(4, results.getResults().size());
    for (TimeSeriesDataPoint dp : results.getResults()) {
      assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
    }
    assertEquals(1200.0, results.getResults().get(1).getValue(), 0.001);
    assertEquals(480.0, results.getResults().get(2).getValue(), 0.001);
    assertEquals(60.0, results.getResults().get(3).getValue(), 0.001);
  }

  /**
   * The same factor of 60 applies when the gaps are 90 s and 120 s: 8 gives 480 and 1 gives 60,
   * matching testIntegralDataGenerator despite the much wider spacing. Each of the three inputs
   * gives one result.
   */
  @Test
  public void testSkipPointRollupDataGenerator() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(5));

    List<DataPoint> input = Lists.newArrayList();
    input.add(new TestDataPoint(startTime, 20.0));
    Instant minuteAndHalfLater = startTime.plus(Duration.standardMinutes(1))
        .plus(Duration.standardSeconds(30));
    input.add(new TestDataPoint(minuteAndHalfLater, 8.0));
    input.add(new TestDataPoint(minuteAndHalfLater.plus(Duration.standardMinutes(2)), 1.0));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "integral");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    // The value of the first result is not checked.
    assertEquals(3, results.getResults().size());
    for (TimeSeriesDataPoint dp : results.getResults()) {
      assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
    }

    assertEquals(480.0, results.getResults().get(1).getValue(), 0.001);
    assertEquals(60.0, results.getResults().get(2).getValue(), 0.001);
  }

  // Some of our rollups have sample counts in them. We need to make sure that the
  // integral function handles this appropriately.
  @Test
  public void testIntegralWithCounts() {
    double count = 53;
    double value = .6666666666666666 / count;
    // One rollup point whose mean, min, max and sample are all 0.6666666666666666 / 53, with a
    // count of 53. The expected 40 equals value times 53 times 60, so under HOURLY the count
    // multiplies the factor of 60 seen in the raw integral tests.
    RollupDataPoint rollupDataPoint = buildRollupDataPoint(value, value, value,
        value, value, 0.0D);
    rollupDataPoint.setCount((long) count);

    List<DataPoint> input = Lists.newArrayList();
    Instant first = Instant.now();
    input.add(new RollupDataPointWrapper(first, rollupDataPoint));


    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "integral");

    TimeSeriesQueryContext context = new TimeSeriesQueryContext(mockQuery, first, first.plus(5000),
          mockDesc, rawTStore, ldbSubjectRecordStore);
    // The rollup is set on the context before each generator is made from it. This context is used
    // three times: HOURLY here, then RAW, then HOURLY again.
    context.setRollupUsed(LDBTimeSeriesRollup.HOURLY);
    DataGenerator functionGenerator =
        TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metric, context);
    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());

    TimeSeriesDataPoint dp1 = results.getResults().get(0);
    assertEquals(40.0, dp1.getValue(), 0.0001D);
    // Under HOURLY the result carries no rollup statistics; under RAW, further down, it does.
    assertNull(dp1.getRollupStatistics());

    // Quick test for cross-entity rollup and counts.
    RollupXEntityDataPoint xEntityPoint = buildXEntityRollupPoint(10, 5, 5,
        5, 2D, "max", "min");

    // The cross-entity point has mean 10, max and min 5, second moment 5 and two entities, and is
    // keyed by cpu_percent_across_hosts.
    input = Lists.newArrayList();
    input.add(new RollupXEntityDataPointWrapper(Instant.now(), xEntityPoint));

    mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("cpu_percent_across_hosts");

    metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "integral");

    readInput = ImmutableMap.of(mInfo, input);

    context.setRollupUsed(LDBTimeSeriesRollup.RAW);

    functionGenerator =
        TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metric, context);
    results = functionGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, results.getResults().size());
    dp1 = results.getResults().get(0);
    // Under RAW the value is the mean times 60, 10 x 60 = 600, with neither the count of 2 nor the
    // two entities multiplied in. The statistics are scaled as well: max and min are 5 x 60 = 300
    // and keep their 1 ms timestamps, the mean is 600, and the std dev and sample are both
    // expected at 300. The entity names pass through unchanged.
    assertEquals(600.0, dp1.getValue(), 0.0001D);
    CrossEntityMetadata metadata = dp1.getRollupStatistics().getCrossEntityMetadata();
    assertEquals("max", metadata.getMaxEntityName());
    assertEquals("min", metadata.getMinEntityName());
    assertEquals(300.0, dp1.getRollupStatistics().getMax(), 0.0001D);
    assertEquals(1L, dp1.getRollupStatistics().getMaxTimestampMs()
        .longValue());
    assertEquals(300.0, dp1.getRollupStatistics().getMin(), 0.0001D);
    assertEquals(1L, dp1.getRollupStatistics().getMinTimestampMs()
        .longValue());
    assertEquals(600.0, dp1.getRollupStatistics().getMean(), 0.0001D);
    assertEquals(300.0,
        dp1.getRollupStatistics().getStdDev(),
        0.0001D);
    assertEquals(300.0, dp1.getRollupStatistics().getSampleValue(), 0.0001D);

    // Now ensure that the hourly rollup gives the same value as the raw one.
    context.setRollupUsed(LDBTimeSeriesRollup.HOURLY);

    // HOURLY on the same cross-entity point must give the same 600, with no statistics attached.
    functionGenerator =
        TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metric, context);
    results = functionGenerator.generateData(namenodeTsId, readInput, 5);

    assertEquals(1, results.getResults().size());
    dp1 = results.getResults().get(0);
    assertEquals(600.0, dp1.getValue(), 0.0001D);
    assertNull(dp1.getRollupStatistics());
  }

  /**
   * sum yields one CALCULATED point for the whole range. The expected 1680 is 28 x 60, while the
   * five input values add up to 49, so not every point in the list counts; some inputs lie before
   * startTime and one lies past endTime.
   */
  @Test
  public void testSumDataGenerator() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(5000L);

    List<DataPoint> input = Lists.newArrayList();
    input.add(new TestDataPoint(startTime.minus(2000L), 10.0));
    input.add(new TestDataPoint(startTime.minus(1000L), 10.0));
    input.add(new TestDataPoint(startTime, 20.0));
    input.add(new TestDataPoint(startTime.plus(2000L), 8.0));
    input.add(new TestDataPoint(startTime.plus(6000L), 1.0));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "sum");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());

    TimeSeriesDataPoint dp = results.getResults().get(0);
    assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
    assertEquals(1680.0, dp.getValue(), 0.001);
  }

  // Verify the sum over a range with a gap in the data.
  @Test
  public void testSumWithGaps() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardHours(5));

    List<DataPoint> input = Lists.newArrayList();
    // Over five hours, with points at 30 minutes and 4 hours, the expected 32400 equals (8 + 1) x
    // 3600. The factor per value is 3600 for this metric, against 60 for the metric in
    // testSumDataGenerator.
    input.add(new TestDataPoint(startTime.plus(Duration.standardMinutes(30)), 8.0));
    input.add(new TestDataPoint(startTime.plus(Duration.standardHours(4)), 1.0));

    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(25433);
    Map<MetricInfo, List<DataPoint>> readInput =
        ImmutableMap.of(mInfo, input);

    FunctionMetric metric = FunctionMetric.newFunctionMetric(
        ImmutableList.<Metric>of(new MetricAtom(mInfo)), "", "sum");

    DataGenerator functionGenerator =
        createDataGeneratorForMetric(endTime, startTime, metric);

    DataGenerator.GenerateDataResults results =
        functionGenerator.generateData(namenodeTsId, readInput, 5);
    assertEquals(1, results.getResults().size());

    TimeSeriesDataPoint dp = results.getResults().get(0);
    assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
    assertEquals(32400.0, dp.getValue(), 0.001);
  }

  // Test the stats function preconditions.
  @Test
  public void testStatsDataGeneratorWrongParameters() {
    MetricInfo mInfo =
        com.wellerix.cmon.MetricSchema.getCurrentSchema().getMetricInfo(5);

    // "unknown" is not a TsqueryStat name, so the check on the 2nd argument's type fails. The
    // input map is empty and both instants come from new Instant(), so the check fails without
    // needing any data.
    FunctionMetric totalStream = FunctionMetric
        .newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
            new MetricAtom("unknown")), "", "stats");

    Map<MetricInfo, List<DataPoint>> input = Maps.newHashMap();

    DataGenerator totalGenerator =
        createDataGeneratorForMetric(new Instant(), new Instant(), totalStream);

    try {
      totalGenerator.generateData(namenodeTsId, input, 5);
      fail();
    } catch (InvalidTsqueryFunctionArgument ex) {
      String message = ex.getTranslatedErrorMessage("foobar");
      assertTrue(message, message.contains("2nd argument is of the wrong type"));
    }
  }

  // Test all types of stats computed on a xentity rollup point.
  @Test
  public void testStatsDataGeneratorOnXEntityPoint() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10));

    List<DataPoint> aggregatePoints = Lists.newArrayList();
    double max = 20D;
    double min = 10D;
    double value = 15D;
    double secondMoment = 5D;

    double numEntities = 4D;
    // Ten copies of one cross-entity rollup: mean 15, max 20, min 10, second moment 5, four
    // entities. Expected per stat: MAX 20, MIN 10, SAMPLE 20 (the max), STD_DEV the square root of
    // 5, about 2.236, TOTAL 15 x 4 = 60, and 15 for any other stat. COUNTER must throw a
    // QueryException.
    RollupXEntityDataPoint aggregateDataPoint = buildXEntityRollupPoint(
        value, max, min, secondMoment, numEntities, "max", "min");
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      aggregatePoints.add(new RollupXEntityDataPointWrapper(current, aggregateDataPoint));
    }
    MetricInfo mInfo =
        MetricSchema.getCurrentSchema().getMetricInfoByName("cpu_percent_across_hosts");
    Map<MetricInfo, List<DataPoint>> aggregateInput =
        ImmutableMap.of(mInfo, aggregatePoints);

    // Test every stat type on a xentity rollup. COUNTER is expected to fail, and TOTAL
    // multiplies the mean value by the number of entities.
    for (TsqueryStat stat : TsqueryStat.values()) {
      FunctionMetric totalStream = FunctionMetric
          .newFunctionMetric(
              ImmutableList.<Metric>of(new MetricAtom(mInfo),
                  new MetricAtom(stat.toString())), "", "stats");

      DataGenerator totalGenerator =
          createDataGeneratorForMetric(endTime, startTime, totalStream);

      DataGenerator.GenerateDataResults totalResults;
      // A QueryException is accepted only for COUNTER, and continue then skips the value checks.
      // The assertNotEquals after the try fails the test if COUNTER ever returns without throwing.
      try {
        totalResults = totalGenerator.generateData(namenodeTsId, aggregateInput, 5);
      } catch (QueryException e) {
        assertEquals(TsqueryStat.COUNTER, stat);
        continue;
      }
      assertNotEquals(TsqueryStat.COUNTER, stat);
      assertEquals(aggregatePoints.size(), totalResults.getResults().size());
      for (TimeSeriesDataPoint point : totalResults.getResults()) {
        if (stat.equals(TsqueryStat.MAX)) {
          assertEquals(max, point.getValue(), 0.0001D);
        } else if (stat.equals(TsqueryStat.MIN)) {
          assertEquals(min, point.getValue(), 0.0001D);
        } else if (stat.equals(TsqueryStat.SAMPLE)) {
          assertEquals(max, point.getValue(), 0.0001D);
        } else if (stat.equals(TsqueryStat.STD_DEV)) {
          assertEquals(Math.sqrt(secondMoment), point.getValue(), 0.0001D);
        } else if (stat.equals(TsqueryStat.TOTAL)) {
          assertEquals(value * numEntities, point.getValue(), 0.0001D);
        } else {
          assertEquals(value, point.getValue(), 0.0001D);
        }
      }
    }
  }

  // Test the stats functions on non-xentity rollup points.
  @Test
  public void testStatsOnNonXEntityRollup() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10));

    List<DataPoint> rollupPoints = Lists.newArrayList();
    double max = 20D;
    double min = 10D;
    double value = 15D;
    double sample = 12D;
    Double counterSample = null;
    double secondMoment = 5D;
    // The same numbers on a plain rollup, plus a sample of 12 and a null counter sample. SAMPLE
    // gives 12 here. TOTAL has no entity count to multiply, so it falls to the else branch and
    // must equal the mean, 15. COUNTER throws here, whereas testCounterStatOnNonXEntityRollup,
    // with a counter sample of 10 and a different metric, gets 10.
    RollupDataPoint rollupDataPoint = buildRollupDataPoint(value, max, min,
        sample, counterSample, secondMoment);
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      rollupPoints.add(new RollupDataPointWrapper(current, rollupDataPoint));
    }
    MetricInfo mInfo =
        MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> nonRollupInput =
        ImmutableMap.of(mInfo, rollupPoints);

    // Test every stat type on a non-xentity rollup. COUNTER is expected to fail.
    for (TsqueryStat stat : TsqueryStat.values()) {
      FunctionMetric totalStream = FunctionMetric
          .newFunctionMetric(
              ImmutableList.<Metric>of(new MetricAtom(mInfo),
                  new MetricAtom(stat.toString())), "", "stats");

      DataGenerator totalGenerator =
          createDataGeneratorForMetric(endTime, startTime, totalStream);

      DataGenerator.GenerateDataResults totalResults;
      try {
        totalResults = totalGenerator.generateData(namenodeTsId, nonRollupInput, 5);
      } catch (QueryException e) {
        assertEquals(TsqueryStat.COUNTER, stat);
        continue;
      }
      assertNotEquals(TsqueryStat.COUNTER, stat);
      assertEquals(rollupPoints.size(), totalResults.getResults().size());
      for (TimeSeriesDataPoint point : totalResults.getResults()) {
        if (stat.equals(TsqueryStat.MAX)) {
          assertEquals(max, point.getValue(), 0.0001D);
        } else if (stat.equals(TsqueryStat.MIN)) {
          assertEquals(min, point.getValue(), 0.0001D);
        } else if (stat.equals(TsqueryStat.SAMPLE)) {
          assertEquals(sample, point.getValue(), 0.0001D);
        } else if (stat.equals(TsqueryStat.STD_DEV)) {
          assertEquals(Math.sqrt(secondMoment), point.getValue(), 0.0001D);
        } else {
          assertEquals(value, point.getValue(), 0.0001D);
        }
      }
    }
  }

  // Ensure stats returns the counter sample value as counter.
  @Test
  public void testCounterStatOnNonXEntityRollup() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10));

    List<DataPoint> rollupPoints = Lists.newArrayList();
    double max = 20D;
    double min = 10D;
    double value = 15D;
    double sample = 12D;
    // The counter sample of 10 differs from the mean of 15, the sample of 12 and every other
    // field, so each output point equal to 10 shows that COUNTER read the counter sample.
    double counterSample = 10D;
    double secondMoment = 5D;
    RollupDataPoint rollupDataPoint = buildRollupDataPoint(value, max, min,
        sample, counterSample, secondMoment);
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      rollupPoints.add(new RollupDataPointWrapper(current, rollupDataPoint));
    }
    MetricInfo mInfo =
        MetricSchema.getCurrentSchema().getMetricInfo(13);
    Map<MetricInfo, List<DataPoint>> nonRollupInput =
        ImmutableMap.of(mInfo, rollupPoints);

    FunctionMetric totalStream = FunctionMetric
        .newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom(TsqueryStat.COUNTER.toString())), "", "stats");

    DataGenerator totalGenerator =
        createDataGeneratorForMetric(endTime, startTime, totalStream);

    DataGenerator.GenerateDataResults totalResults =
        totalGenerator.generateData(namenodeTsId, nonRollupInput, 5);
    assertEquals(rollupPoints.size(), totalResults.getResults().size());
    for (TimeSeriesDataPoint point : totalResults.getResults()) {
      assertEquals(counterSample, point.getValue(), 0.0001D);
    }
  }

  // Ensure stats on a regular non-rollup, non-counter data point just works.
  @Test
  public void testStatsOnRegularRawPoint() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10));

    List<DataPoint> nonRollupPoints = Lists.newArrayList();
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      nonRollupPoints.add(new TestDataPoint(current, 10D));
    }
    MetricInfo mInfo =
        MetricSchema.getCurrentSchema().getMetricInfo(5);
    Map<MetricInfo, List<DataPoint>> nonRollupInput =
        ImmutableMap.of(mInfo, nonRollupPoints);

    // On ten raw points of 10 with no counter sample, every stat other than COUNTER, including
    // STD_DEV and TOTAL, must return the raw value 10. COUNTER throws.
    for (TsqueryStat stat : TsqueryStat.values()) {
      FunctionMetric totalStream = FunctionMetric
          .newFunctionMetric(
              ImmutableList.<Metric>of(new MetricAtom(mInfo),
                  new MetricAtom(stat.toString())), "", "stats");

      DataGenerator totalGenerator =
          createDataGeneratorForMetric(endTime, startTime, totalStream);

      DataGenerator.GenerateDataResults totalResults;
      try {
        totalResults = totalGenerator.generateData(namenodeTsId, nonRollupInput, 5);
      } catch (QueryException e) {
        assertEquals(TsqueryStat.COUNTER, stat);
        continue;
      }
      assertNotEquals(TsqueryStat.COUNTER, stat);
      assertEquals(nonRollupPoints.size(), totalResults.getResults().size());
      for (TimeSeriesDataPoint point : totalResults.getResults()) {
        assertEquals(10D, point.getValue(), 0.0001D);
      }
    }
  }

  // Test the counter stat function on a regular counter point.
  @Test
  public void testCounterStatOnRawCounterPoint() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10));

    List<DataPoint> nonRollupPoints = Lists.newArrayList();
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(Duration.standardMinutes(1L))) {
      // Each raw point has a value of 0 and a counter sample of 10, so the expected 10 per point
      // can only come from the counter sample.
      nonRollupPoints.add(new TestDataPoint(current, 0D, 10D));
    }
    MetricInfo mInfo =
        MetricSchema.getCurrentSchema().getMetricInfo(13);
    Map<MetricInfo, List<DataPoint>> nonRollupInput =
        ImmutableMap.of(mInfo, nonRollupPoints);

    FunctionMetric totalStream = FunctionMetric
        .newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom(TsqueryStat.COUNTER.toString())), "", "stats");

    DataGenerator totalGenerator =
        createDataGeneratorForMetric(endTime, startTime, totalStream);

    DataGenerator.GenerateDataResults totalResults =
        totalGenerator.generateData(namenodeTsId, nonRollupInput, 5);
    assertEquals(nonRollupPoints.size(), totalResults.getResults().size());
    for (TimeSeriesDataPoint point : totalResults.getResults()) {
      assertEquals(10D, point.getValue(), 0.0001D);
    }
  }

  // Test the counter stat function on a regular old counter point that didn't reset but decreased.
  @Test
  public void testCounterStatOnRawCounterPointWithNegativeDeltaAndBigTimeStep() {
    MetricInfo mInfo =
        MetricSchema.getCurrentSchema().getMetricInfo(13);

    Instant endTime = new Instant();
    Instant startTime = endTime.minus(Duration.standardMinutes(10));

    List<DataPoint> nonRollupPoints = Lists.newArrayList();
    // Points are spaced by the metric's validity window plus 1 ms, so neighbours are always
    // further apart than that window. Each point has a value of -10 and a counter of 10. The
    // counter stat must still give 10 per point, with no negative value and no point dropped; how
    // many points there are depends on how many steps fit into ten minutes.
    for (Instant current = startTime;
         current.isBefore(endTime);
         current = current.plus(mInfo.getValidityWindow().plus(1L))) {
      nonRollupPoints.add(new TestDataPoint(current, -10D, 10D));
    }
    Map<MetricInfo, List<DataPoint>> nonRollupInput =
        ImmutableMap.of(mInfo, nonRollupPoints);

    FunctionMetric totalStream = FunctionMetric
        .newFunctionMetric(
            ImmutableList.<Metric>of(new MetricAtom(mInfo),
                new MetricAtom(TsqueryStat.COUNTER.toString())), "", "stats");

    DataGenerator totalGenerator =
        createDataGeneratorForMetric(endTime, startTime, totalStream);

    DataGenerator.GenerateDataResults totalResults =
        totalGenerator.generateData(namenodeTsId, nonRollupInput, 5);
    assertEquals(nonRollupPoints.size(), totalResults.getResults().size());
    for (TimeSeriesDataPoint point : totalResults.getResults()) {
      assertEquals(10D, point.getValue(), 0.0001D);
    }
  }

  /**
   * Builds a generator on a RAW context that uses the shared mock query and mock descriptor. Its
   * parameters run end first, then start, the reverse of the other overload, and every call in
   * this file passes endTime first.
   */
  private DataGenerator createDataGeneratorForMetric(Instant endTime, Instant startTime,
      FunctionMetric metric) {
    TimeSeriesQueryContext context = new TimeSeriesQueryContext(mockQuery, startTime, endTime,
        mockDesc, rawTStore, ldbSubjectRecordStore);
    context.setRollupUsed(LDBTimeSeriesRollup.RAW);
    return TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metric, context);
  }

  /**
   * Overload for the getHostFact tests. It takes start before end and uses the descriptor from the
   * given proxy so that host facts can be looked up; like the other overload, it sets RAW.
   */
  private DataGenerator createDataGeneratorForMetric(Metric metric,
      Instant startTime, Instant endTime, PollingScmProxy scmProxy) {
    TimeSeriesQueryContext context = new TimeSeriesQueryContext(mockQuery, startTime, endTime,
        scmProxy.getScmDescriptor(), rawTStore, ldbSubjectRecordStore);
    context.setRollupUsed(LDBTimeSeriesRollup.RAW);
    return TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metric, context);
  }

  @Test
  public void testStatsTranslations() {
    for (TsqueryStat stat : TsqueryStat.values()) {
      // Every TsqueryStat needs a message under "tsquery.stat." followed by its lower-cased
      // toString. The assertion treats a lookup that returns the key itself as a missing
      // translation.
      String key = "tsquery.stat." + stat.toString().toLowerCase();
      String translation = Translator.t(key);
      assertFalse("Add a translation for " + key + " to tsquery.properties",
          translation.equals(key));
    }
  }
}
