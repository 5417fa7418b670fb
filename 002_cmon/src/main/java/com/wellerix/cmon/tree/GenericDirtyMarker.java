package com.wellerix.cmon.tree;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Generic updates for various types that is used to track metric values.
 * Provides structure to hold the value, database id of the metric and
 * whether the value is dirty or not.
 *
 * NOTE: this class is not thread safe and thus it must be synchronized
 * at the parent ActivityTree level.
 *
 * @param <T> Type of the stored value.
 */
class GenericDirtyMarker<T> implements DirtyMarker<T>{

  /** Used to indicate that a metric Id has not been persisted yet. */
  private static final long ILLEGAL_DATABASE_ID = -1;

  T value;

  long databaseId = ILLEGAL_DATABASE_ID;

  boolean dirty;

  private GenericDirtyMarker(T val) {
    value = val;
    dirty = true;
  }

  @Override
  public void setValue(T newValue) {
    // Objects.equal is null-safe, so setting null over null leaves the marker clean.
    if (!Objects.equal(newValue, value)) {
      dirty = true;
      value = newValue;
    }
  }

  @Override
  public void setDatabaseIdAndClearDirty(long id, T writtenValue) {
    // A value that changed during the write keeps the marker dirty, while the id is still stored
    // for the next update.
    if (Objects.equal(writtenValue, value)) {
      dirty = false;
    }
    // The id is overwritten even when the dirty bit stays set.
    databaseId = id;
  }

  @Override
  public T getValue() {
    return value;
  }

  public static <S> DirtyMarker<S> of(S val) {
    return new GenericDirtyMarker<S>(val);
  }

  @Override
  public Long getDatabaseId() {
    if (databaseId == ILLEGAL_DATABASE_ID) {
      return null;
    }
    return Long.valueOf(databaseId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("value", value)
        .add("databaseId", databaseId)
        .add("dirty", dirty)
        .toString();
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }
}
