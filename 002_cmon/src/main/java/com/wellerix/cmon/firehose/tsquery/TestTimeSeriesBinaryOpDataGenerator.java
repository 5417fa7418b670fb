/*
 * Checks how TimeSeriesBinaryOpDataGenerator.getResults combines two GenerateDataResults operands
 * with an arithmetic operation into a new GenerateDataResults. Two static builders make series
 * operands. generateData gives random SAMPLE points on a fixed step, and generateRollupData gives
 * points whose rollup statistics are simple multiples of a running counter, so the expected
 * statistics can be worked out from a point's position. generateScalarMap wraps one constant as a
 * single CALCULATED point to act as a scalar operand. Each test builds its operands, calls
 * getResults with an explicit operation, and checks result length, timestamps, values, point types
 * and, for rollups, the rescaled statistics.
 */
package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.tsquery.CompositeMetric;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.MetricAtom;
import com.wellerix.cmf.tsquery.ScalarMetric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.ldb.RollupDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.leveldb.RollupDataPointWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestTimeSeriesBinaryOpDataGenerator {

  /**
   * Counter value of the first point from generateRollupData. The rollup tests start their
   * expected index here, so at each step index equals the value that point was built from; the
   * first point has count 2 and sample value 2.
   */
  private static final int ROLLUP_START_INDEX = 2;

  /**
   * Minimal TimeSeriesDataStore.DataPoint holding a fixed millisecond timestamp and value.
   * generateData only uses it to pass each timestamp through getTimestamp's Instant and back to
   * milliseconds.
   */
  public static class DummyDataPoint extends TimeSeriesDataStore.DataPoint {
    private final long timestamp;
    private final double value;

    public DummyDataPoint(long timestamp, double value) {
      this.timestamp = timestamp;
      this.value = value;
    }

    @Override
    public Instant getTimestamp() {
      return new Instant(timestamp);
    }

    @Override
    public double getValue() {
      return value;
    }
  }

  /**
   * Builds one SAMPLE point per step, from startTime inclusive to endTime exclusive, and fixes the
   * collection frequency at one minute whatever the step. With the 30-second windows and 1000 ms
   * step used below, this yields 30 points at start, start+1000, and so on up to start+29000. A
   * step of zero would never advance the loop.
   */
  public static GenerateDataResults generateData(Instant startTime, Instant endTime, long step) {
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    for (long ii = startTime.getMillis(); ii < endTime.getMillis(); ii +=step) {
      // Values come from Math.random, so they lie in [0, 1) and differ on every run. The tests
      // therefore check results against the generated inputs, never against fixed numbers.
      DummyDataPoint dp = new DummyDataPoint(ii, Math.random());
      TimeSeriesDataPoint tsdp = new TimeSeriesDataPoint();
      tsdp.setTimestampMs(dp.getTimestamp().getMillis());
      tsdp.setValue(dp.getValue());
      tsdp.setType(TimeSeriesDataPointType.SAMPLE);
      ret.add(tsdp);
    }
    return new GenerateDataResults(ret, Duration.standardMinutes(1));
  }

  /**
   * Works like generateData, but each point also carries rollup statistics built from a counter.
   * The counter starts at ROLLUP_START_INDEX and rises by one per point, so a test can compute
   * every expected statistic from the point's position alone.
   */
  public static GenerateDataResults generateRollupData(Instant startTime, Instant endTime, long
      step) {
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    int value = ROLLUP_START_INDEX;
    for (long ii = startTime.getMillis(); ii < endTime.getMillis(); ii +=step) {
      // For value v the statistics are: count v, max 2v, mean 3v, min 4v, sum 5v, and sample and
      // sample-counter value v. The max and min timestamps are one and two ms after the point's
      // own, and the second moment is v*v*(v-1). The scalar tests expect the standard deviation
      // read back from these statistics to be v; for the first point that is 2, checked as 8 after
      // multiplying by 4.
      RollupDataPoint rollupPoint = RollupDataPoint.newBuilder().setCount(value)
          .setMax(2 * value)
          .setMaxTimestampMs(ii + 1)
          .setMean(3 * value)
          .setMin(4 * value)
          .setMinTimestampMs(ii + 2)
          .setSampleTimestampMs(ii)
          .setSampleValue(value)
          .setSecondMoment(value * value * (value - 1))
          .setSum(5 * value)
          .setSampleCounterValue((double) value)
          .build();
      // Pairs the built rollup with its timestamp so getTimeSeriesRollupStatistics can turn it
      // into the TimeSeriesRollupStatistics carried by the point.
      RollupDataPointWrapper point = new RollupDataPointWrapper(new Instant(ii), rollupPoint);
      TimeSeriesDataPoint tsdp = new TimeSeriesDataPoint();
      tsdp.setTimestampMs(ii);
      tsdp.setValue((double) value);
      // The MetricInfo, TimeSeriesHelper and descriptor passed to the conversion are unstubbed
      // Mockito mocks, so any call the conversion makes on them returns Mockito's default answers.
      tsdp.setRollupStatistics(point.getTimeSeriesRollupStatistics(mock(MetricInfo.class),
          mock(TimeSeriesHelper.class), mock(ReadOnlyScmDescriptorPlus.class)));
      // The sample counter value is copied onto the point as well, so testStatsValueOrdering can
      // check that an operation scales it along with the value.
      tsdp.setSampleCounterValue(rollupPoint.getSampleCounterValue());
      tsdp.setType(TimeSeriesDataPointType.SAMPLE);
      ret.add(tsdp);
      // The counter advances only after the point is added, so the point at list position i was
      // built from ROLLUP_START_INDEX + i.
      value++;
    }
    return new GenerateDataResults(ret, Duration.standardMinutes(1));
  }

  /**
   * Both operands share the same 30 timestamps, so nothing needs interpolating. Each result point
   * is the product of the two samples at that position and stays SAMPLE.
   */
  @Test
  public void testPerfectOpGeneration() {
    Instant endTime = new Instant();
    // A 30-second window ending now; with 1000 ms steps, each operand gets 30 points on identical
    // timestamps.
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateData(startTime, endTime, 1000);
    GenerateDataResults dataM2 = generateData(startTime, endTime, 1000);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new MetricAtom(MetricSchema.getCurrentSchema().getMetricInfo(6))),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.PLUS),
        "m1 + m2");

    // The metric's expression says PLUS, yet the asserts expect products, so the operation
    // argument, not the metric's own operation list, decides the arithmetic.
    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.MULTI, dataM1, dataM2);

    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    assertEquals(tsResult.getResults().size(), dataM2.getResults().size());
    int index = 0;
    for (TimeSeriesDataPoint entry : tsResult.getResults()) {
      TimeSeriesDataPoint dp1 = dataM1.getResults().get(index);
      TimeSeriesDataPoint dp2 = dataM2.getResults().get(index);

      assertEquals(dp1.getTimestampMs().longValue(), entry.getTimestampMs().longValue());
      assertEquals(dp1.getValue().doubleValue() * dp2.getValue().doubleValue(), entry.getValue
          ().doubleValue(), 0.001);
      assertEquals(TimeSeriesDataPointType.SAMPLE, entry.getType());
      index++;
    }
  }

  @Test
  public void testOffsetOpGeneration() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    // The step is 1000 ms wider than INTERPOLATION_RANGE_MS, so neighbouring points within one
    // series are further apart than the interpolation range.
    GenerateDataResults dataM1 = generateData(startTime, endTime, TimeSeriesBinaryOpDataGenerator.INTERPOLATION_RANGE_MS + 1000);
    // half-way samples should be times when interpolation would've been used.
    // lets start half-way in between
    long offset = TimeSeriesBinaryOpDataGenerator.INTERPOLATION_RANGE_MS - 1000;
    // The offset is 2000 ms less than the step. Whenever the range exceeds 1000 ms, each point of
    // the second series therefore falls strictly between two of the first. Shifting both window
    // ends by the same offset keeps the two point counts equal.
    GenerateDataResults dataM2 = generateData(startTime.plus(offset),
        endTime.plus(offset), TimeSeriesBinaryOpDataGenerator.INTERPOLATION_RANGE_MS + 1000);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new MetricAtom(MetricSchema.getCurrentSchema().getMetricInfo(6))),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.PLUS),
        "m1 + m2");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.PLUS, dataM1, dataM2);

    // Only lengths, timestamps and types are asserted here; the interpolated values themselves are
    // not checked.
    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    assertEquals(tsResult.getResults().size(), dataM2.getResults().size());
    int index = 0;
    TimeSeriesDataPoint dp1 = null;
    for (TimeSeriesDataPoint tsDp : tsResult.getResults()) {
      dp1 = dataM1.getResults().get(index);

      assertEquals(dp1.getTimestampMs().longValue(), tsDp.getTimestampMs().longValue());
      // the second series is offset from the first, so every point is interpolated
      assertEquals(TimeSeriesDataPointType.INTERPOLATED, tsDp.getType());
      index++;
    }
  }

  /**
   * The first series has a point every 1000 ms (30 points) and the second every 2000 ms (15
   * points). Every even position of the first therefore has a matching sample in the second, and
   * every odd position falls halfway between two of its points.
   */
  @Test
  public void testDifferentDensityOpGeneration() {
    long baseFrequency = 1000;
    // Checks the premise that the second series' 2000 ms gap is below INTERPOLATION_RANGE_MS; the
    // odd-position INTERPOLATED assertions below depend on it.
    assertTrue(baseFrequency * 2 < TimeSeriesBinaryOpDataGenerator.INTERPOLATION_RANGE_MS);
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateData(startTime, endTime, baseFrequency);
    dataM1.setCollectionFrequency(Duration.standardMinutes(10));
    // the second series is half as dense as the first
    GenerateDataResults dataM2 = generateData(startTime, endTime,
        2 * baseFrequency);
    dataM2.setCollectionFrequency(Duration.standardMinutes(20));
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new MetricAtom(MetricSchema.getCurrentSchema().getMetricInfo(6))),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.PLUS),
        "m1 + m2");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.PLUS, dataM1, dataM2);

    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    // The inputs carry 10 and 20 minutes, and the result is expected to keep 10 minutes, which is
    // both the first operand's value and the smaller one. Its length follows the denser first
    // series.
    assertEquals(Duration.standardMinutes(10), tsResult.getCollectionFrequency());
    int index = 0;
    int index2 = 0;
    TimeSeriesDataPoint dp1 = null;
    TimeSeriesDataPoint dp2 = null;
    for (TimeSeriesDataPoint tsDp : tsResult.getResults()) {
      dp1 = dataM1.getResults().get(index);
      dp2 = dataM2.getResults().get(index2);

      assertEquals(dp1.getTimestampMs().longValue(), tsDp.getTimestampMs().longValue());
      // Even positions line up with a second-series sample and are checked as a plain SAMPLE sum.
      // Odd positions only check the type, since the interpolated value is not asserted.
      if (index % 2 == 0) {
        assertEquals(dp1.getValue().doubleValue() + dp2.getValue().doubleValue(), tsDp.getValue().doubleValue(), 0.0001);
        assertEquals(TimeSeriesDataPointType.SAMPLE, tsDp.getType());
      } else {
        assertEquals(TimeSeriesDataPointType.INTERPOLATED, tsDp.getType());
      }
      index++;
      // index2 advances after every second step, so it stays at index / 2. After position 1, index
      // becomes 2 and index2 becomes 1, so both point at the sample at start+2000.
      if (index % 2 == 0) {
        index2++;
      }
    }
  }

  /**
   * Tests that when one time series is _much_ shorter than the other, the resulting time series
   * is the length of the shorter once interpolated across.
   */
  @Test
  public void testShorterTsOpGeneration() {
    // Both steps exceed INTERPOLATION_RANGE_MS, and the second is 533 ms longer, so the second
    // series has no more points than the first. Both start at startTime, so only the first result
    // point is expected to be a matched SAMPLE.
    long baseFrequency = TimeSeriesBinaryOpDataGenerator.INTERPOLATION_RANGE_MS + 1000;
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateData(startTime, endTime, baseFrequency);
    GenerateDataResults dataM2 = generateData(startTime, endTime,
        baseFrequency + 533);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new MetricAtom(MetricSchema.getCurrentSchema().getMetricInfo(6))),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.PLUS),
        "m1 + m2");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric, CompositeMetric
        .ArithmeticOperation.MULTI, dataM1, dataM2);

    // The result follows the second, sparser series in length, not the first.
    assertEquals(tsResult.getResults().size(), dataM2.getResults().size());
    int index = 0;
    for (TimeSeriesDataPoint tsDp : tsResult.getResults()) {
      if (0 == index) {
        assertEquals(TimeSeriesDataPointType.SAMPLE, tsDp.getType());
      } else {
        assertEquals(TimeSeriesDataPointType.INTERPOLATED, tsDp.getType());
      }
      index++;
    }
  }

  @Test
  public void testZeroLengthInput() {
    long baseFrequency = TimeSeriesBinaryOpDataGenerator.INTERPOLATION_RANGE_MS + 1000;
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateData(startTime, endTime, baseFrequency);
    // Built directly rather than through generateData, giving an operand with no points at all.
    GenerateDataResults dataM2 = new GenerateDataResults(Lists.<TimeSeriesDataPoint>newArrayList(),
        Duration.standardMinutes(1));
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new MetricAtom(MetricSchema.getCurrentSchema().getMetricInfo(6))),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.PLUS),
        "m1 + m2");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric, CompositeMetric
        .ArithmeticOperation.MULTI, dataM1, dataM2);

    // An empty operand yields an empty result, even though the other operand has points.
    assertEquals(0, tsResult.getResults().size());
  }

  /**
   * Scalars are single CALCULATED points at timestamp 0. Combining two of them yields exactly one
   * CALCULATED point, here 6 * 4 = 24.
   */
  @Test
  public void testMultiplyScalars() {
    GenerateDataResults dataM1 = generateScalarMap(6);
    GenerateDataResults dataM2 = generateScalarMap(4);

    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new ScalarMetric("6"), new ScalarMetric("4")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.MULTI),
        "6 * 4");
    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.MULTI, dataM1, dataM2);
    assertEquals(1, tsResult.getResults().size());
    TimeSeriesDataPoint dp = tsResult.getResults().get(0);
    assertEquals(24, dp.getValue().doubleValue(), 0.0001);
    assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
  }

  /**
   * Division is not commutative, so this checks that operand order is kept: 100 / 50 = 2, then
   * with the operands swapped 50 / 100 = 0.5.
   */
  @Test
  public void testDivideScalars() {
    GenerateDataResults dataM1 = generateScalarMap(100);
    GenerateDataResults dataM2 = generateScalarMap(50);

    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new ScalarMetric("100"), new ScalarMetric("50")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.DIV),
        "100 / 50");
    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.DIV, dataM1, dataM2);
    assertEquals(1, tsResult.getResults().size());
    TimeSeriesDataPoint dp = tsResult.getResults().get(0);
    assertEquals(2.0, dp.getValue().doubleValue(), 0.0001);
    assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());

    arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    metric = new CompositeMetric(
        ImmutableList.<Metric>of(new ScalarMetric("50"), new ScalarMetric("100")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.DIV),
        "50 / 100");
    // This call passes dataM2 first, so the left operand is 50 and the right is 100.
    tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.DIV, dataM2, dataM1);
    assertEquals(1, tsResult.getResults().size());
    dp = tsResult.getResults().get(0);
    assertEquals(0.5, dp.getValue().doubleValue(), 0.0001);
    assertEquals(TimeSeriesDataPointType.CALCULATED, dp.getType());
  }

  /**
   * A scalar operand is applied to every point of the series, giving 30 points, each its input
   * value times 4. Each result point becomes CALCULATED instead of the input's SAMPLE.
   */
  @Test
  public void testMultiplyScalarByTimeSeries() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateData(startTime, endTime, 1000);
    GenerateDataResults dataM2 = generateScalarMap(4);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new ScalarMetric("4")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.MULTI),
        "m1 * 4");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.MULTI, dataM1, dataM2);
    assertEquals(30, tsResult.getResults().size());
    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    int index = 0;
    for (TimeSeriesDataPoint point : tsResult.getResults()) {
      TimeSeriesDataPoint dp1 = dataM1.getResults().get(index);

      assertEquals(dp1.getValue().doubleValue() * 4, point.getValue().doubleValue(), 0.001);
      assertEquals(TimeSeriesDataPointType.CALCULATED, point.getType());
      index++;
    }
  }

  /**
   * Multiplying rollup points by a positive scalar scales the value and the max, mean, min and
   * standard deviation. Count and the max and min timestamps stay as built. For the first point
   * (index 2) that gives value 8, count 2, max 16, mean 24, min 32 and standard deviation 8.
   */
  @Test
  public void testMultiplyScalarByRollups() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateRollupData(startTime, endTime, 1000);
    GenerateDataResults dataM2 = generateScalarMap(4);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new ScalarMetric("4")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.MULTI),
        "m1 * 4");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.MULTI, dataM1, dataM2);
    assertEquals(30, tsResult.getResults().size());
    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    // index starts where generateRollupData's counter does, so it equals the value the current
    // point was built from.
    int index = ROLLUP_START_INDEX;
    for (TimeSeriesDataPoint point : tsResult.getResults()) {
      assertEquals(index * 4, point.getValue().doubleValue(), 0.001);
      assertNotNull(point.getRollupStatistics());
      TimeSeriesRollupStatistics rollupStats = point.getRollupStatistics();
      assertEquals(index, rollupStats.getCount().intValue());
      assertEquals(2 * index * 4, rollupStats.getMax().intValue());
      assertEquals(point.getTimestampMs().longValue() + 1, rollupStats.getMaxTimestampMs().longValue());
      assertEquals(3 * index * 4, rollupStats.getMean().intValue());
      assertEquals(4 * index * 4, rollupStats.getMin().intValue());
      assertEquals(point.getTimestampMs().longValue() + 2, rollupStats.getMinTimestampMs().longValue());
      assertEquals(index * 4, rollupStats.getStdDev().intValue());
      assertEquals(3 * index * 4, rollupStats.getSum().intValue());
      assertEquals(TimeSeriesDataPointType.CALCULATED, point.getType());
      index++;
    }
  }

  @Test
  public void testMultiplyRollupsByNegativeScalar() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateRollupData(startTime, endTime, 1000);
    GenerateDataResults dataM2 = generateScalarMap(-4);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new ScalarMetric("-4")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.MULTI),
        "m1 * -4");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.MULTI, dataM1, dataM2);
    assertEquals(30, tsResult.getResults().size());
    // Expected statistics are read from the input point at the same position, so index starts at 0
    // as a list position, not at ROLLUP_START_INDEX.
    int index = 0;
    for (TimeSeriesDataPoint point : tsResult.getResults()) {
      TimeSeriesRollupStatistics oldStats = dataM1.getResults().get(index).getRollupStatistics();
      TimeSeriesRollupStatistics rollupStats = point.getRollupStatistics();
      // A negative scalar turns the old min, with its timestamp, into the new max and the other
      // way round; the standard deviation stays positive.
      assertEquals(-4 * oldStats.getMin(), rollupStats.getMax(), 0.001);
      assertEquals(oldStats.getMinTimestampMs(), rollupStats.getMaxTimestampMs());
      assertEquals(-4 * oldStats.getMax(), rollupStats.getMin(), 0.001);
      assertEquals(oldStats.getMaxTimestampMs(), rollupStats.getMinTimestampMs());
      assertEquals(4 * oldStats.getStdDev(), rollupStats.getStdDev(), 0.001);
      index++;
    }
  }

  /**
   * Adding a scalar to rollup points shifts each value by 4, e.g. 2 + 4 = 6 for the first point.
   * Only the value is asserted here, not the statistics.
   */
  @Test
  public void testAddScalarToRollups() {
    Instant endTime = new Instant();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateRollupData(startTime, endTime, 1000);
    GenerateDataResults dataM2 = generateScalarMap(4);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new ScalarMetric("4")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.PLUS),
        "m1 + 4");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.PLUS, dataM1, dataM2);
    assertEquals(30, tsResult.getResults().size());
    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    int index = ROLLUP_START_INDEX;
    for (TimeSeriesDataPoint point : tsResult.getResults()) {
      assertEquals(index + 4, point.getValue().doubleValue(), 0.001);
      index++;
    }
  }

  /**
   * Wraps one constant as a one-point series at timestamp 0 with type CALCULATED; the tests pass
   * it as the operand for a ScalarMetric in the metric. Its collection frequency is one minute,
   * matching the generated series.
   */
  private GenerateDataResults generateScalarMap(double value) {
    TimeSeriesDataPoint dp = new TimeSeriesDataPoint();
    dp.setTimestampMs(0l);
    dp.setType(TimeSeriesDataPointType.CALCULATED);
    dp.setValue(value);

    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    ret.add(dp);
    return new GenerateDataResults(ret, Duration.standardMinutes(1));
  }

  /**
   * Division by a positive scalar scales the value, the sample counter value and the statistics by
   * 1/4, leaving count and the max and min timestamps unchanged. For the first point (index 2)
   * that gives value 0.5, max 1.0, mean 1.5, min 2.0 and standard deviation 0.5.
   */
  @Test
  public void testStatsValueOrdering() {
    // FYI, this is slightly different from the added rollup test because we're going to
    // divide here so we get different values.
    Instant endTime = Instant.now();
    Instant startTime = endTime.minus(30 * 1000);

    GenerateDataResults dataM1 = generateRollupData(startTime, endTime, 1000);
    GenerateDataResults dataM2 = generateScalarMap(4);
    TimeSeriesBinaryOpDataGenerator arithmeticGenerator = new TimeSeriesBinaryOpDataGenerator();

    Metric metric = new CompositeMetric(
        ImmutableList.<Metric>of(new MetricAtom(
            MetricSchema.getCurrentSchema().getMetricInfo(5)),
            new ScalarMetric("4")),
        ImmutableList.of(CompositeMetric.ArithmeticOperation.DIV),
        "m1 / 4");

    GenerateDataResults tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.DIV, dataM1, dataM2);
    assertEquals(30, tsResult.getResults().size());
    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    int index = ROLLUP_START_INDEX;
    for (TimeSeriesDataPoint point : tsResult.getResults()) {
      assertEquals(index / 4.0, point.getValue().doubleValue(), 0.001);
      assertEquals(index / 4.0, point.getSampleCounterValue().doubleValue(), 0.001);
      assertNotNull(point.getRollupStatistics());
      TimeSeriesRollupStatistics rollupStats = point.getRollupStatistics();
      assertEquals(index, rollupStats.getCount().longValue(), 0.001);
      assertEquals(2.0 * index / 4.0, rollupStats.getMax().doubleValue(), 0.001);
      assertEquals(point.getTimestampMs().longValue() + 1, rollupStats.getMaxTimestampMs().longValue());
      assertEquals(3.0 * index / 4.0, rollupStats.getMean().doubleValue(), 0.001);
      assertEquals(4.0 * index / 4.0, rollupStats.getMin().doubleValue(), 0.001);
      assertEquals(point.getTimestampMs().longValue() + 2, rollupStats.getMinTimestampMs().longValue());
      assertEquals(index / 4.0, rollupStats.getStdDev().doubleValue(), 0.001);
      assertEquals(3.0 * index / 4.0, rollupStats.getSum().doubleValue(), 0.001);
      assertEquals(TimeSeriesDataPointType.CALCULATED, point.getType());
      index++;
    }

    // test it in the other order (scalar as first operand, time series as second)
    tsResult = arithmeticGenerator.getResults(metric,
        CompositeMetric.ArithmeticOperation.DIV, dataM2, dataM1);
    // The same generator and metric are reused, and only the operand order changes; the result
    // still has one point per series point.
    assertEquals(30, tsResult.getResults().size());
    assertEquals(tsResult.getResults().size(), dataM1.getResults().size());
    index = ROLLUP_START_INDEX;
    for (TimeSeriesDataPoint point : tsResult.getResults()) {
      // With the scalar on the left, the first point gives 4 / 2 = 2, and the sample counter value
      // follows the same division.
      assertEquals(4.0 / index, point.getValue().doubleValue(), 0.001);
      assertEquals(4.0 / index, point.getSampleCounterValue().doubleValue(), 0.001);
      // The mean, sum and stddev of 4 / x do not follow from those of x, so no statistics are given.
      assertNull(point.getRollupStatistics());
      assertEquals(TimeSeriesDataPointType.CALCULATED, point.getType());
      index++;
    }
  }
}
