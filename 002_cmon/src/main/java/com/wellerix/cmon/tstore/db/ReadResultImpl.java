package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReadResultImpl<U>  implements TimeSeriesDataStore.ReadResult<U> {
  /**
   * Linked map keeps metrics in the iteration order of the metricIds values.
   */
  private final Map<U, List<TimeSeriesDataStore.DataPoint>> data = Maps.newLinkedHashMap();

  private ReadResultImpl() {}

  /**
   * Return a new {@link com.wellerix.cmon.tstore.db.ReadResultImpl} whose data is the logical combination of
   * the metric ids and abstract data points as represented by the {@link #data} map.
   * @param metricIds the map from metric db id to metric
   * @param dataPoints id-value pairs stored in database.
   * @return the {@link com.wellerix.cmon.tstore.db.ReadResultImpl}.
   */
  public static <U, V extends AbstractDataPoint> ReadResultImpl<U> from(Map<Integer, U> metricIds, Collection<V> dataPoints) {
    final ReadResultImpl<U> ret = new ReadResultImpl<U>();

    // Initialize each of the metric lists in this result to empty list.
    for (U u : metricIds.values()) {
      // Every known metric gets a list up front, so metrics with no points still appear with an
      // empty list.
      ret.data.put(u, Lists.<TimeSeriesDataStore.DataPoint>newArrayList());
    }

    // add each of the data points to the map.
    for (AbstractDataPoint adp : dataPoints) {
      // A point whose metric id is not in metricIds makes the lookup yield no list and throws a
      // NullPointerException.
      ret.data.get(metricIds.get(adp.getMetricId())).add(adp);
    }

    return ret;
  }

  @Override
  public Map<U, List<TimeSeriesDataStore.DataPoint>> getResults(){
    // Returns the internal map itself, so changes by the caller affect this result.
    return data;
  }

}
