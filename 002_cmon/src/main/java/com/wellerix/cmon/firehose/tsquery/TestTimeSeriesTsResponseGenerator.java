/*
 * Checks that the plain time-series response generator keeps only the input points whose
 * timestamps fall inside the requested range.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesTsResponseGenerator {

  @Test
  public void testTsResponseGenerator() {
    Instant endTime = new Instant();
    // The range is five seconds wide, from start to start + 5000 ms.
    Instant startTime = endTime.minus(5000L);

    List<TimeSeriesDataPoint> input = Lists.newArrayList();

    // data point before the range of interest
    TimeSeriesDataPoint tsdp1 = new TimeSeriesDataPoint();
    tsdp1.setTimestampMs(startTime.getMillis() - 1000L);
    tsdp1.setValue(1.0d);
    tsdp1.setType(TimeSeriesDataPointType.SAMPLE);
    input.add(tsdp1);

    // only data point in range -> this must be returned
    TimeSeriesDataPoint tsdp2 = new TimeSeriesDataPoint();
    tsdp2.setTimestampMs(startTime.getMillis() + 1000L);
    tsdp2.setValue(2.0d);
    tsdp2.setType(TimeSeriesDataPointType.SAMPLE);
    input.add(tsdp2);

    // data point after the range of interest
    TimeSeriesDataPoint tsdp3 = new TimeSeriesDataPoint();
    // start + 6000 ms is one second past end, which sits at start + 5000 ms.
    tsdp3.setTimestampMs(startTime.getMillis() + 6000L);
    tsdp3.setValue(3.0d);
    tsdp3.setType(TimeSeriesDataPointType.SAMPLE);
    input.add(tsdp3);

    TimeSeriesTsResponseGenerator generator = new TimeSeriesTsResponseGenerator();
    // A null rollup is passed, and this generator is expected to produce its result without one.
    List<TimeSeriesDataPoint> points =
        generator.generateResponse(input, startTime, endTime, null);

    // Of the three points, only the one at start + 1000 ms with value 2 is expected to remain.
    Assert.assertEquals(1, points.size());
    Assert.assertEquals(2, points.get(0).getValue(), 0.0001);
  }
}
