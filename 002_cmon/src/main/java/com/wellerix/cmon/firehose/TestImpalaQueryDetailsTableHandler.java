/*
 * Exercises TimeseriesDataUtil.mergeTimeSeries, which combines per-host TTimeSeriesCounter streams
 * into one list of TimedDataPoint for a requested window. Its arguments are, in order, the profile
 * start instant, the window start, the window end, the host/counter pairs and a one-per-host flag.
 * Each test builds counters with a fixed period and known values, then checks how many points come
 * back and selected values and timestamps. The cases cover windows that start before or run past
 * the data, counters with different periods, interpolation between samples and repeated hosts.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.impala.thrift.TTimeSeriesCounter;
import com.wellerix.impala.thrift.TUnit;
import com.wellerix.ipe.TimedDataPoint;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.util.TimeseriesDataUtil;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestImpalaQueryDetailsTableHandler {
  private TimeSeriesQueryContext mockContext;

  /**
   * Runs before each test, so every test gets a new mock of TimeSeriesQueryContext.
   */
  @Before
  public void setUp() {
    mockContext = Mockito.mock(TimeSeriesQueryContext.class);
  }

  @Test
  public void testTsqueryTimeRange() {
    // The start instant is the current time, but every bound and expected timestamp is an offset
    // from it, so the results do not depend on when the test runs.
    Instant impalaQueryStartTime = new Instant();
    // With a 1000 ms period and five values, the expected results place value 1 at the start
    // instant and value 5 at start + 4000 ms.
    TTimeSeriesCounter counter = new TTimeSeriesCounter();
    counter.setPeriod_ms(1000);
    counter.setName("test");
    counter.setUnit(TUnit.BYTES);
    counter.setValues(ImmutableList.of(1L, 2L, 3L, 4L, 5L));

    // A window that ends 500 ms before the profile start contains none of the series and must
    // throw IllegalStateException; reaching fail() means no exception was raised.
    try {
      TimeseriesDataUtil.mergeTimeSeries(
          impalaQueryStartTime,
          impalaQueryStartTime.minus(1000),
          impalaQueryStartTime.minus(500),
          ImmutableList.of(new ImpalaRuntimeProfileTree.HostAndCounter("host", counter)), false);
      fail();
    } catch (IllegalStateException e) {
      // expected
    }

    // Query range ends at the profile start time.
    List<TimedDataPoint> response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.minus(1000),
        impalaQueryStartTime,
        ImmutableList.of(new ImpalaRuntimeProfileTree.HostAndCounter("host", counter)), false);
    // Only one point comes back although the window spans 1000 ms, so the part before the profile
    // start yields no points.
    assertEquals(1, response.size());

    // Query range goes slightly beyond the end of series.
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.minus(1000),
        impalaQueryStartTime.plus(6000),
        ImmutableList.of(new ImpalaRuntimeProfileTree.HostAndCounter("host", counter)), false);
    // The series ends at start + 4000, so a window to start + 6000 yields its five samples and
    // nothing for the stretch past the end.
    assertEquals(5, response.size());
    // Value should be the last element of the series.
    assertEquals(5, response.get(4).getValue(), 0.001);

    // Query range matches exactly.
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.plus(1000),
        impalaQueryStartTime.plus(4000),
        ImmutableList.of(new ImpalaRuntimeProfileTree.HostAndCounter("host", counter)), false);
    // Both window ends are included: points at 1000, 2000, 3000 and 4000 ms give four, and the
    // first holds the second sample, 2.
    assertEquals(4, response.size());
    // Value should be the second element of the series.
    assertEquals(2, response.get(0).getValue(), 0.001);

    // Query range has midpoints that should be ignored.
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.plus(1000),
        impalaQueryStartTime.plus(6000),
        ImmutableList.of(new ImpalaRuntimeProfileTree.HostAndCounter("host", counter)), false);
    assertEquals(4, response.size());
    // Value should be the second element of the series.
    assertEquals(2, response.get(0).getValue(), 0.001);

    // Query range entirely beyond the range of the data
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.plus(5000),
        impalaQueryStartTime.plus(8000),
        ImmutableList.of(new ImpalaRuntimeProfileTree.HostAndCounter("host", counter)), false);
    // A window starting after the last sample at start + 4000 returns an empty list rather than
    // throwing, unlike a window that ends before the profile start.
    assertEquals(0, response.size());
  }

  /**
   * Here counter covers start to start + 4000 in 1000 ms steps and counter2 covers start to start
   * + 8000 in 2000 ms steps, each holding a constant value.
   */
  @Test
  public void testDifferentPeriodStreams() {
    Instant impalaQueryStartTime = new Instant();

    TTimeSeriesCounter counter = new TTimeSeriesCounter();
    counter.setPeriod_ms(1000);
    counter.setName("test");
    counter.setUnit(TUnit.BYTES);
    counter.setValues(ImmutableList.of(1L, 1L, 1L, 1L, 1L));

    TTimeSeriesCounter counter2 = new TTimeSeriesCounter();
    counter2.setPeriod_ms(2000);
    counter2.setName("test2");
    counter2.setUnit(TUnit.BYTES);
    counter2.setValues(ImmutableList.of(2L, 2L, 2L, 2L, 2L));

    // Query the full range of the data using both counters, where the values should be summed.
    List<TimedDataPoint> response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime,
        impalaQueryStartTime.plus(5000),
        ImmutableList.of(
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter),
            new ImpalaRuntimeProfileTree.HostAndCounter("host2", counter2)),
        false);
    assertEquals(6, response.size());
    // While both streams cover a point their values add: 1 + 2 = 3.
    assertEquals(3.0, response.get( 0 ).getValue(), 0.001);
    assertEquals(3.0, response.get( 4 ).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(4000), response.get(4).getTimestamp());
    // At start + 5000 counter has ended, so only counter2's value 2 remains, even though 5000 is
    // not one of counter2's own sample times.
    assertEquals(2.0, response.get( 5 ).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(5000), response.get(5).getTimestamp());

    // Query a range that partially covers the data
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime,
        impalaQueryStartTime.plus(6000),
        ImmutableList.of(
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter),
            new ImpalaRuntimeProfileTree.HostAndCounter("host2", counter2)),
        false);
    // The expected timestamps show the 1000 ms step continuing to 5000 and a final point at the
    // window end, 6000.
    assertEquals(7, response.size());
    assertEquals(2.0, response.get(5).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(5000), response.get(5).getTimestamp());
    assertEquals(impalaQueryStartTime.plus(6000), response.get(6).getTimestamp());

    // Query range goes out of the data range
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime,
        impalaQueryStartTime.plus(7000),
        ImmutableList.of(
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter),
            new ImpalaRuntimeProfileTree.HostAndCounter("host2", counter2)),
        false);
    // Still seven points for a longer window: after 5000 the next expected point is 7000, so none
    // is expected at 6000 here.
    assertEquals(7, response.size());
    assertEquals(2.0, response.get(6).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(7000), response.get(6).getTimestamp());

    // Query range exceeds the major time series
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.plus(6000),
        impalaQueryStartTime.plus(8000),
        ImmutableList.of(
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter),
            new ImpalaRuntimeProfileTree.HostAndCounter("host2", counter2)),
        false);
    // Past counter's last sample only counter2 contributes, so both points, at 6000 and 8000 ms,
    // hold 2.
    assertEquals(2, response.size());
    assertEquals(2.0, response.get(0).getValue(), 0.001);
    assertEquals(2.0, response.get(1).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(8000), response.get(1).getTimestamp());
  }

  @Test
  public void testInterpolation() {
    Instant impalaQueryStartTime = new Instant();

    TTimeSeriesCounter counter = new TTimeSeriesCounter();
    counter.setPeriod_ms(1000);
    counter.setName("test");
    counter.setUnit(TUnit.BYTES);
    counter.setValues(ImmutableList.of(1L, 2L, 3L, 4L, 5L));

    TTimeSeriesCounter counter2 = new TTimeSeriesCounter();
    counter2.setPeriod_ms(2000);
    counter2.setName("test2");
    counter2.setUnit(TUnit.BYTES);
    counter2.setValues(ImmutableList.of(4L, 8L, 12L, 16L, 20L));

    List<TimedDataPoint> response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.plus(2400),
        impalaQueryStartTime.plus(4400),
        ImmutableList.of(
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter),
            new ImpalaRuntimeProfileTree.HostAndCounter("host2", counter2)),
        false);
    // Points step by 1000 ms from the window start, at 2400, 3400 and 4400, rather than lining up
    // with either counter's sample times.
    assertEquals(3, response.size());
    // Values between samples are interpolated linearly and summed across hosts: at 2400 ms counter
    // gives 3 + 0.4 * (4 - 3) = 3.4 and counter2 gives 8 + 0.2 * (12 - 8) = 8.8, total 12.2; at
    // 3400 ms it is 4.4 + 10.8 = 15.2.
    assertEquals(12.2, response.get(0).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(2400), response.get(0).getTimestamp());
    assertEquals(15.2, response.get(1).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(3400), response.get(1).getTimestamp());
    // At 4400 ms counter is past its last sample at 4000 and adds nothing, leaving counter2's 12 +
    // 0.2 * 4 = 12.8.
    assertEquals(12.8, response.get(2).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(4400), response.get(2).getTimestamp());
  }

  @Test
  public void testOnePerHost() {
    Instant impalaQueryStartTime = new Instant();

    TTimeSeriesCounter counter = new TTimeSeriesCounter();
    counter.setPeriod_ms(1000);
    counter.setName("test");
    counter.setUnit(TUnit.BYTES);
    counter.setValues(ImmutableList.of(1L, 2L, 3L, 4L, 5L));

    TTimeSeriesCounter counter2 = new TTimeSeriesCounter();
    counter2.setPeriod_ms(1000);
    counter2.setName("test");
    counter2.setUnit(TUnit.BYTES);
    counter2.setValues(ImmutableList.of(1L, 2L, 3L, 4L, 5L));

    // Both counters carry the same host name and identical values; with the one-per-host flag set,
    // the point at 2000 ms is 3, the value of one counter alone.
    List<TimedDataPoint> response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.plus(2000),
        impalaQueryStartTime.plus(4000),
        ImmutableList.of(
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter),
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter2)),
        true);
    assertEquals(3, response.size());
    assertEquals(3.0, response.get(0).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(2000), response.get(0).getTimestamp());
    // Without one-per-host the values of the same host are added
    response = TimeseriesDataUtil.mergeTimeSeries(
        impalaQueryStartTime,
        impalaQueryStartTime.plus(2000),
        impalaQueryStartTime.plus(4000),
        ImmutableList.of(
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter),
            new ImpalaRuntimeProfileTree.HostAndCounter("host1", counter2)),
        false);
    assertEquals(3, response.size());
    // With the flag cleared, the same inputs give 3 + 3 = 6 at 2000 ms.
    assertEquals(6.0, response.get(0).getValue(), 0.001);
    assertEquals(impalaQueryStartTime.plus(2000), response.get(0).getTimestamp());
  }
}
