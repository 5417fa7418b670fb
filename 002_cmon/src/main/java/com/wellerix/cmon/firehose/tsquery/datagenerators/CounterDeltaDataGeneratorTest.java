/*
 * Tests CounterDeltaDataGenerator against IntegralDataGenerator, using four mocked points with
 * 60-second windows. The shared fixture has three points without a counter delta and one with it.
 * With integral compatibility mode on, every point is kept, and the three without a delta must
 * match the integral output. With the mode off, only the point carrying a delta survives. Each
 * test builds its own mocked query context, and only the compatibility flag is stubbed.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmon.firehose.nozzle.CrossEntityMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Test;

public class CounterDeltaDataGeneratorTest {

  /**
   * Builds a fresh list each call with timestamps 1 to 4 and values 10, 20, 30 and 40; p1 and p4
   * stub no rollup statistics, so Mockito returns null for them.
   */
  private List<TimeSeriesDataPoint> makeInputDataPoints() {
    List<TimeSeriesDataPoint> tsList = Lists.newArrayList();
    // First datapoint - dropped since it has a raw-counter value.
    TimeSeriesDataPoint p1 = mock(TimeSeriesDataPoint.class);
    when(p1.getCounterDelta()).thenReturn(null);
    when(p1.getTimestampMs()).thenReturn(1L);
    when(p1.getValue()).thenReturn(10.0);
    tsList.add(p1);
    // Second datapoint - dropped since not INSTANTANEOUS
    TimeSeriesDataPoint p2 = mock(TimeSeriesDataPoint.class);
    when(p2.getCounterDelta()).thenReturn(null);
    when(p2.getTimestampMs()).thenReturn(2L);
    when(p2.getValue()).thenReturn(20.0);
    TimeSeriesRollupStatistics stats2 = mock(TimeSeriesRollupStatistics.class);
    when(stats2.getCount()).thenReturn(5L);
    when(p2.getRollupStatistics()).thenReturn(stats2);
    tsList.add(p2);
    // Third datapoint - dropped since it has cross-entity metadata
    TimeSeriesDataPoint p3 = mock(TimeSeriesDataPoint.class);
    when(p3.getCounterDelta()).thenReturn(null);
    when(p3.getTimestampMs()).thenReturn(3L);
    when(p3.getValue()).thenReturn(30.0);
    TimeSeriesRollupStatistics stats3 = mock(TimeSeriesRollupStatistics.class);
    when(stats3.getCount()).thenReturn(10L);
    CrossEntityMetadata cem3 = mock(CrossEntityMetadata.class);
    when(cem3.getNumEntities()).thenReturn(5.0);
    when(stats3.getCrossEntityMetadata()).thenReturn(cem3);
    when(p3.getRollupStatistics()).thenReturn(stats3);
    tsList.add(p3);
    // Fourth datapoint - included since it's not dropped.
    TimeSeriesDataPoint p4 = mock(TimeSeriesDataPoint.class);
    when(p4.getCounterDelta()).thenReturn(987.0);
    when(p4.getTimestampMs()).thenReturn(4L);
    when(p4.getValue()).thenReturn(40.0);
    tsList.add(p4);

    return tsList;
  }

  @Test
  public void testWithIntegralCompatMode() {
    List<TimeSeriesDataPoint> tsList = makeInputDataPoints();

    // The stubbed flag decides whether points without a counter delta are kept rather than
    // dropped.
    TimeSeriesQueryContext context = mock(TimeSeriesQueryContext.class);
    when(context.getIntegralCompatibilityModeEnabled()).thenReturn(true);

    List<TimeSeriesDataPoint> output = CounterDeltaDataGenerator
      .generateCounterDeltaDataPoints(tsList, context, new Duration(60*1000));

    // The integral baseline gets its own unstubbed context and the same 60-second window, so the
    // two results can be compared point by point.
    List<TimeSeriesDataPoint> integralOutput = IntegralDataGenerator
      .generateIntegratedDataPoints(tsList,
          mock(TimeSeriesQueryContext.class), new Duration(60*1000));

    // In compatibility mode none of the four inputs are dropped, so both lists have the same size.
    Assert.assertEquals(4, output.size());
    Assert.assertEquals(4, integralOutput.size());

    // Ensure the first datapoint is identical to the IntegralDataGenerator output
    Assert.assertEquals(600.0, output.get(0).getValue(), 0.001);
    // 600 equals 10 × 60: p1's value times the 60-second window, since p1 has no rollup
    // statistics.
    Assert.assertEquals(600.0, integralOutput.get(0).getValue(), 0.001);

    // Ensure the second datapoint is identical to the IntegralDataGenerator output
    Assert.assertEquals(6000.0, output.get(1).getValue(), 0.001);
    // 6000 equals 20 × 60 × 5, which folds in p2's rollup count of 5.
    Assert.assertEquals(6000.0, integralOutput.get(1).getValue(), 0.001);

    // Ensure the third datapoint is identical to the IntegralDataGenerator output
    Assert.assertEquals(3600.0, output.get(2).getValue(), 0.001);
    // 3600 equals 30 × 60 × 10 / 5, using p3's value, the window, its rollup count of 10 and its 5
    // entities.
    Assert.assertEquals(3600.0, integralOutput.get(2).getValue(), 0.001);

    // Ensure the fourth datapoint is different from the IntegralDataGenerator output
    Assert.assertEquals(987.0, output.get(3).getValue(), 0.001);
    // 2400 equals 40 × 60 from p4's value, while the counter-delta output uses p4's stored delta
    // of 987 instead.
    Assert.assertEquals(2400.0, integralOutput.get(3).getValue(), 0.001);
  }

  @Test
  public void testWithoutIntegralCompatMode() {
    List<TimeSeriesDataPoint> tsList = makeInputDataPoints();

    TimeSeriesQueryContext context = mock(TimeSeriesQueryContext.class);
    when(context.getIntegralCompatibilityModeEnabled()).thenReturn(false);

    List<TimeSeriesDataPoint> output = CounterDeltaDataGenerator
      .generateCounterDeltaDataPoints(tsList, context, new Duration(60*1000));
    // Without compatibility mode, p1 to p3 are dropped because they lack a counter delta. The lone
    // output reports p4's delta of 987, not its raw value of 40.
    Assert.assertEquals(1, output.size());
    Assert.assertEquals(987.0, output.get(0).getValue(), 0.001);
  }
}
