/*
 * Tests for TimeSeriesDataGeneratorFactory. newSortedList is fed store data points: a minimal
 * in-test DataPoint, raw counter results and rollup wrappers. It must return TimeSeriesDataPoints
 * in strictly rising timestamp order, with counter deltas carried through. checkNumArgs must
 * reject argument counts a function does not accept. Each test builds its own inputs and mocks, so
 * no state is shared between tests.
 */
package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.MetricAtom;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.ldb.RollupDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.leveldb.RawCounterDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RollupDataPointWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestTimeSeriesDataGeneratorFactory {

  /**
   * Bare DataPoint with a fixed millisecond timestamp and value, so the sorting test can control
   * timestamp duplicates exactly.
   */
  private static class DataPointTestImpl extends DataPoint {
    private final Instant timestamp;
    private final double value;

    public DataPointTestImpl(long when, double what) {
      timestamp = new Instant(when);
      value = what;
    }

    @Override
    public Instant getTimestamp() {
      return timestamp;
    }

    @Override
    public double getValue() {
      return value;
    }
  }

  @Test
  public void testSortedArray() {
    List<DataPoint> dps = Lists.newArrayList();
    // Odd ii gives timestamp ii and even ii gives timestamp ii - 1, so each odd timestamp from 1
    // to 99 appears twice: ii = 1 yields (1, 1.0) and ii = 2 yields (1, 200000.0).
    for (int ii = 1; ii < 101; ii++) {
      DataPoint dp;
      if (ii % 2 == 0) {
        dp = new DataPointTestImpl(ii - 1, ii * 100000);
      } else {
        dp = new DataPointTestImpl(ii, ii);
      }
      dps.add(dp);
    }

    List<TimeSeriesDataPoint> results =
        TimeSeriesDataGeneratorFactory.newSortedList(dps,
            mock(MetricInfo.class), mock(TimeSeriesQueryContext.class), true);

    // 100 inputs over 50 distinct timestamps, and the test expects exactly one output per
    // timestamp.
    assertEquals(50, results.size());

    TimeSeriesDataPoint lastResult = null;
    for (TimeSeriesDataPoint result : results) {
      if (null == lastResult) {
        lastResult = result;
        continue;
      }
      // The comparison is strict, so a duplicate timestamp left in the output fails here as well
      // as in the size check.
      assertTrue(lastResult.getTimestampMs() < result.getTimestampMs());
      lastResult = result;
    }
  }

  @Test
  public void testCounterRollupData() {
    Instant now = new Instant();

    // test raw counter results
    List<DataPoint> dps = Lists.newArrayList();

    // The third createCounter argument matches the delta asserted below (5 and 2), and the two
    // points are 1 ms apart so their order is fixed.
    dps.add(RawCounterDataPointResult.createCounter(now, 10, 5, new Duration(1000)));
    dps.add(RawCounterDataPointResult.createCounter(now.plus(1), 12, 2, new Duration(1000)));

    List<TimeSeriesDataPoint> results =
        TimeSeriesDataGeneratorFactory.newSortedList(dps,
            mock(MetricInfo.class), mock(TimeSeriesQueryContext.class), true);

    assertEquals(2, results.size());

    // For a raw counter the asserted value equals its delta, 5.0.
    assertEquals(5.0, results.get(0).getValue(), 0.0001);

    assertEquals(5.0, results.get(0).getCounterDelta(), 0.0001);
    assertEquals(2.0, results.get(1).getCounterDelta(), 0.0001);

    // test counter rollup data
    dps = Lists.newArrayList();

    // One builder is reused and only the counter delta changes before the second build, so both
    // rollups share every other field.
    RollupDataPoint.Builder builder = RollupDataPoint.newBuilder()
        .setCount(1L)
        .setMax(1.0)
        .setMaxTimestampMs(10)
        .setMean(1)
        .setMin(1.0)
        .setMinTimestampMs(10)
        .setSampleTimestampMs(100)
        .setSampleValue(2)
        .setSecondMoment(0.0)
        .setSum(1.2);
    RollupDataPoint avro = builder.setCounterDelta(5.0).build();

    dps.add(new RollupDataPointWrapper(now, avro));
    avro = builder.setCounterDelta(2.0).build();
    dps.add(new RollupDataPointWrapper(now.plus(1), avro));

    TimeSeriesQueryContext context = mock(TimeSeriesQueryContext.class);
    // Mockito returns null from unstubbed object methods, so the helper and descriptor are stubbed
    // with mocks for the rollup input. The raw-counter call above passes a plain mock context.
    doReturn(mock(TimeSeriesHelper.class)).when(context).getTimeSeriesHelper();
    doReturn(mock(ReadOnlyScmDescriptorPlus.class)).when(context).getScmDescriptor();
    results =
        TimeSeriesDataGeneratorFactory.newSortedList(dps,
            mock(MetricInfo.class), context, true);

    assertEquals(2, results.size());

    // The expected value is 1.0, which mean, min and max all hold in this rollup, rather than the
    // sample value 2.
    assertEquals(1.0, results.get(0).getValue(), 0.0001);

    // this is a counter, so getCounterDelta should be non-null
    assertEquals(5.0, results.get(0).getCounterDelta(), 0.0001);
    assertEquals(2.0, results.get(1).getCounterDelta(), 0.0001);
  }

  @Test
  public void testNumArgsCheck() {
    // Metrics with zero to three MetricAtom arguments, all built with "dt" as the third argument.
    // The first checkNumArgs argument supplies the function and the second supplies the argument
    // count being checked.
    FunctionMetric zeroSize = FunctionMetric
        .newFunctionMetric(ImmutableList.<MetricAtom>of(), "", "dt");
    FunctionMetric oneFixedSize = FunctionMetric
        .newFunctionMetric(ImmutableList.<MetricAtom>of(new MetricAtom("datanode")), "", "dt");
    FunctionMetric twoSize = FunctionMetric
        .newFunctionMetric(ImmutableList.<MetricAtom>of(new MetricAtom("datanode"), new MetricAtom("datanode")), "", "dt");
    FunctionMetric threeSize = FunctionMetric
        .newFunctionMetric(ImmutableList.<MetricAtom>of(new MetricAtom("datanode"), new MetricAtom("datanode"), new MetricAtom("datanode")), "", "dt");
    boolean threwException = false;
    try {
      // With the one-atom dt metric, zero or two arguments must throw
      // InvalidTsqueryFunctionArgument, and exactly one must pass.
      TimeSeriesDataGeneratorFactory.checkNumArgs(oneFixedSize,
          zeroSize);
    } catch (InvalidTsqueryFunctionArgument e) {
      threwException = true;
    }
    assertTrue(threwException);

    TimeSeriesDataGeneratorFactory.checkNumArgs(oneFixedSize,
        oneFixedSize);

    threwException = false;
    try {
      TimeSeriesDataGeneratorFactory.checkNumArgs(oneFixedSize,
          twoSize);
    } catch (InvalidTsqueryFunctionArgument e) {
      threwException = true;
    }
    assertTrue(threwException);

    // count_service_roles is built with three atoms, and calls with zero, one and two arguments
    // against it are all expected to pass.
    FunctionMetric variableSize = FunctionMetric
        .newFunctionMetric(ImmutableList.<MetricAtom>of(
            new MetricAtom("datanode"),
            new MetricAtom("30"),
            new MetricAtom("40")), "",
            "count_service_roles");
    TimeSeriesDataGeneratorFactory.checkNumArgs(variableSize, zeroSize);

    TimeSeriesDataGeneratorFactory.checkNumArgs(variableSize, oneFixedSize);
    TimeSeriesDataGeneratorFactory
        .checkNumArgs(variableSize, twoSize);
    threwException = false;
    try {
      TimeSeriesDataGeneratorFactory.checkNumArgs(variableSize, threeSize);
    } catch (InvalidTsqueryFunctionArgument e) {
      threwException = true;
    }
  }
}
