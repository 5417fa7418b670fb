/*
 * Default response generator for non-scalar input: it keeps only the points whose timestamps fall
 * inside the query window, and the rollup argument is not used.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

/**
 * Simply returns all data within the user's time range
 */
public class TimeSeriesTsResponseGenerator implements TimeSeriesResponseGeneratorFactory.ResponseGenerator {

  @Override
  public List<TimeSeriesDataPoint> generateResponse(List<TimeSeriesDataPoint> input, Instant startTime,
      Instant endTime, LDBTimeSeriesRollup rollupToUse) {
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    for (TimeSeriesDataPoint dp : input) {
      // Both bounds are inclusive, so a point exactly at endTime is kept; kept points stay in
      // input order and are added without copying.
      if (dp.getTimestampMs() >= startTime.getMillis() && dp.getTimestampMs() <= endTime.getMillis()) {
        ret.add(dp);
      }
    }
    return ret;
  }

}
