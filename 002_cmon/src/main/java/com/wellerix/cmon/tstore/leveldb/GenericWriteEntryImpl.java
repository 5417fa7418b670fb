/*
 * Pairs one time series entity and one instant with a map of metric values, as a GenericWriteEntry
 * for the time series data store.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.joda.time.Instant;

public class GenericWriteEntryImpl<U extends MetricDescription, D> implements TimeSeriesDataStore.GenericWriteEntry<U, D> {
  private TimeSeriesMetadataStore.TimeSeriesEntity entity;
  private Instant timestamp;
  private Map<U, D> values;

  /**
   * All three arguments must be non-null, or NullPointerException is thrown. The map is stored as
   * passed, without a copy, so later changes the caller makes show through getValues.
   */
  public GenericWriteEntryImpl(TimeSeriesMetadataStore.TimeSeriesEntity entity, Instant timestamp,
      Map<U, D> values) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(values);
    this.entity = entity;
    this.timestamp = timestamp;
    this.values = values;
  }

  @Override
  public TimeSeriesMetadataStore.TimeSeriesEntity getId() {
    return entity;
  }

  @Override
  public Instant getTimestamp() {
    return timestamp;
  }

  @Override
  public Map<U, D> getValues() {
    return values;
  }

}
