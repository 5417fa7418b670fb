/*
 * Response generator used for scalar input; it delegates to
 * TimeSeriesScalarUtilities.generateScalarResponse, which repeats the one scalar value as
 * CALCULATED points across the query window, spaced by the rollup's duration.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;

import java.util.List;

import org.joda.time.Instant;

public class TimeSeriesScalarResponseGenerator implements TimeSeriesResponseGeneratorFactory.ResponseGenerator {

  @Override
  public List<TimeSeriesDataPoint> generateResponse(List<TimeSeriesDataPoint> input, Instant startTime,
      Instant endTime, LDBTimeSeriesRollup rollupToUse) {
    return TimeSeriesScalarUtilities.generateScalarResponse(input, startTime, endTime, rollupToUse);
  }

}
