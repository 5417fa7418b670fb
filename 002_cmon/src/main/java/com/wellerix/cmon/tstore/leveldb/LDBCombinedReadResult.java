package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Combined result of several reads from the underlying LevelDB partitions.
 *
 * @param <U> metric type of the result
 */
public class LDBCombinedReadResult<U> implements TimeSeriesDataStore.ReadResult<U> {
  /**
   * Every metric passed to the Builder has an entry, even when no points were found for it.
   */
  private final Map<U, List<TimeSeriesDataStore.DataPoint>> results;

  private LDBCombinedReadResult(Map<U, List<TimeSeriesDataStore.DataPoint>> results) {
    this.results = results;
  }

  /**
   * Get the results of a time series query. Multiple time series results
   * are keyed by metric. Each result is a list of data points in the time-series.
   *
   * @return map of results by metric
   */
  @Override
  public Map<U, List<TimeSeriesDataStore.DataPoint>> getResults() {
    return results;
  }

  /**
   * Builder for the LDBCombinedReadResult. Combines the individual read
   * results in the order they are added.
   *
   * @param <U> metric type of the result
   */
  public static class Builder<U> {
    Map<U, List<TimeSeriesDataStore.DataPoint>> combinedResults;

    public Builder(Collection<U> metrics) {
      checkNotNull(metrics);

      // We need to guarantee all the metrics are accounted for in the
      // combined result.
      this.combinedResults = Maps.newHashMap();
      for (U metric : metrics) {
        // Pre-seeded with empty lists so addResults can reject unknown metrics and build() returns
        // every requested metric.
        this.combinedResults.put(metric, Lists.<TimeSeriesDataStore.DataPoint>newArrayList());
      }
    }

    /**
     * Points are appended in call order; a metric not given to the constructor fails checkNotNull.
     */
    public Builder<U> addResults(TimeSeriesDataStore.ReadResult<U> readResult) {
      checkNotNull(readResult);

      Map<U, List<TimeSeriesDataStore.DataPoint>> results = readResult.getResults();

      for (Map.Entry<U, List<TimeSeriesDataStore.DataPoint>> e : results.entrySet()) {
        List<TimeSeriesDataStore.DataPoint> points = this.combinedResults.get(e.getKey());
        checkNotNull(points);
        points.addAll(e.getValue());
      }

      return this;
    }

    public LDBCombinedReadResult<U> build() {
      // Reverse the collected points of every metric.
      for (Map.Entry<U, List<TimeSeriesDataStore.DataPoint>> entry : combinedResults.entrySet()) {
        // Reversal runs once over the whole concatenation, so both partition order and point order
        // within each result flip.
        LDBUtils.reverseList(entry.getValue());
      }

      return new LDBCombinedReadResult<U>(combinedResults);
    }
  }
}
