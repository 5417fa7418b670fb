/*
 * Wraps a map from key to its data points as a ReadResult; getResults returns the stored map
 * itself, so changes made through it are shared.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;

import java.util.List;
import java.util.Map;

/**
 * A read result for data read out of LevelDB
 *
 */
class LDBReadResult<U> implements TimeSeriesDataStore.ReadResult<U> {
  private final Map<U, List<TimeSeriesDataStore.DataPoint>> map;

  LDBReadResult(Map<U, List<TimeSeriesDataStore.DataPoint>> map) {
    this.map = map;
  }

  @Override
  public Map<U, List<TimeSeriesDataStore.DataPoint>> getResults() {
    return map;
  }
}
