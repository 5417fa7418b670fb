/*
 * Groups data points into lists keyed by a caller-chosen U, keeping key insertion order through a
 * LinkedHashMap.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A read result for the SQL DB implementation.
 */
public class SqlReadResult<U> implements TimeSeriesDataStore.ReadResult<U> {

  private final Map<U, List<TimeSeriesDataStore.DataPoint>> data = Maps.newLinkedHashMap();

  private SqlReadResult() {
  }

  /**
   * Every mapped key gets an empty list first, so keys with no points still appear. Each point's
   * metric id must be a key of metricIds, otherwise no list is found and add throws
   * NullPointerException. Two ids mapping to one U share a list.
   */
  public static <U, V extends AbstractDataPoint> SqlReadResult<U> from(
      Map<Integer, U> metricIds, Collection<V> dataPoints) {
    SqlReadResult<U> ret = new SqlReadResult<U>();

    for (U u : metricIds.values()) {
      ret.data.put(u, Lists.<TimeSeriesDataStore.DataPoint> newArrayList());
    }

    for (AbstractDataPoint adp : dataPoints) {
      ret.data.get(metricIds.get(adp.getMetricId())).add(adp);
    }

    return ret;
  }

  public static <U, V extends TimeSeriesDataStore.DataPoint> SqlReadResult<U> from(
      Map<U, List<TimeSeriesDataStore.DataPoint>> dataPoints) {
    SqlReadResult<U> ret = new SqlReadResult<U>();

    // Entries are copied into the ordered map, but the lists themselves are shared with the
    // caller.
    ret.data.putAll(dataPoints);
    return ret;
  }

  @Override
  public Map<U, List<TimeSeriesDataStore.DataPoint>> getResults() {
    // Returns the internal mutable map itself, not a copy.
    return data;
  }
}
