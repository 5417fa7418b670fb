package com.wellerix.cmf.protocol.firehose.nozzle.util;

import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

/**
 * Empty time-series query results for the query handlers to fill in.
 */
public class AvroTimeSeriesQueryUtil {

  private AvroTimeSeriesQueryUtil() {
  }

  /**
   * A new map on each call, so responses never share their related queries.
   */
  public static TimeSeriesRelatedQueries newRelatedQueries() {
    return TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.<String, String>newHashMap())
        .build();
  }

  /**
   * A response to the given query with no streams, errors or warnings and no times or rollup used
   * yet.
   */
  public static TimeSeriesSingleQueryResponse newTimeSeriesSingleQueryResponse(String tsquery) {
    // Each call builds new lists, so a handler can fill one response without touching another.
    // Start and end times of 0 and an empty rollup mean none has been used yet.
    return TimeSeriesSingleQueryResponse.newBuilder()
        .setTsquery(tsquery)
        .setTimeSeries(Lists.<TimeSeriesStream>newArrayList())
        .setErrors(Lists.<TimeSeriesError>newArrayList())
        .setWarnings(Lists.<TimeSeriesWarning>newArrayList())
        .setFiltersData(Lists.<MetricStreamFilterData>newArrayList())
        .setRelatedQueries(newRelatedQueries())
        .setRollupUsed("")
        .setStartTimeUsed(0L)
        .setEndTimeUsed(0L)
        .setTableReturnsSinglePointStreams(false)
        .build();
  }
}
