/*
 * Checks, for every rollup level, that the scalar response generator expands a single calculated
 * value into one point per rollup step across the query range, with every point carrying that
 * value.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for the scalar response generator.
 */
public class TestTimeSeriesScalarResponseGenerator {

  /**
   * Validates that we are creating the correct number of filled in datapoints for
   * all rollups.
   */
  @Test
  public void testScalarResponseGenerator() {
    Instant endTime = new Instant();

    TimeSeriesScalarResponseGenerator generator = new TimeSeriesScalarResponseGenerator();

    for (LDBTimeSeriesRollup rollup : LDBTimeSeriesRollup.values()) {
      // The range spans two rollup durations, so the number of filled points is small and known
      // for every rollup.
      long timeRangeMs = rollup.getRollupDuration().getMillis() * 2;
      Instant startTime = endTime.minus(timeRangeMs);
      List<TimeSeriesDataPoint> input = Lists.newArrayList();

      TimeSeriesDataPoint tsdp1 = new TimeSeriesDataPoint();
      // Timestamp 0 lies far outside the range, yet every returned point is expected to carry this
      // point's value of 1.0.
      tsdp1.setTimestampMs(0L);
      tsdp1.setValue(1.0d);
      tsdp1.setType(TimeSeriesDataPointType.CALCULATED);
      input.add(tsdp1);

      List<TimeSeriesDataPoint> points =
          generator.generateResponse(input, startTime, endTime, rollup);
      // Points are counted at both ends of the range: for rollup duration D the range is 2D, so 2D
      // / D + 1 = 3 points are expected.
      long expectedNumResults = (timeRangeMs / rollup.getRollupDuration().getMillis()) + 1;
      Assert.assertEquals(rollup.toString(), expectedNumResults, points.size());
      for (TimeSeriesDataPoint point : points) {
        Assert.assertEquals(1.0d, point.getValue(), 0.0001);
      }
    }
  }
}
