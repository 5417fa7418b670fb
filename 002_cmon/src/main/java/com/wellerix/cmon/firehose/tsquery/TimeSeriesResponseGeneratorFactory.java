package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;

import java.util.List;

import org.joda.time.Instant;

/**
 * Picks how query output is turned into response points. A single point at timestamp zero is a
 * scalar; anything else is treated as a time series.
 */
public class TimeSeriesResponseGeneratorFactory {
  /**
   * Generates the output time series from results (possibly) of the query.
   */
  public static interface ResponseGenerator {
    /**
     * @param input The query results points
     * @param startTime - start time (query start)
     * @param endTime - end time (query end)
     * @param rollupToUse - rollup to use to generate the data
     * @return The points to be returned in the time series
     */
    public List<TimeSeriesDataPoint> generateResponse(List<TimeSeriesDataPoint> input, Instant startTime,
        Instant endTime, LDBTimeSeriesRollup rollupToUse);
  }


  /**
   * Both generators are shared singletons, so implementations must keep no per-call state.
   */
  private static final ResponseGenerator tsGenerator = new TimeSeriesTsResponseGenerator();
  private static final ResponseGenerator scalarGenerator = new TimeSeriesScalarResponseGenerator();

  public static ResponseGenerator getResponseGenerator(List<TimeSeriesDataPoint> input) {
    if (TimeSeriesScalarUtilities.isScalarList(input)) {
      return scalarGenerator;
    }
    return tsGenerator;
  }
}
