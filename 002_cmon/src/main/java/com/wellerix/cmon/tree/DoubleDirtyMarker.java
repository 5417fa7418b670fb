package com.wellerix.cmon.tree;

import com.google.common.base.MoreObjects;

/**
 * Implements a specialized Double dirty marker that does not have to wrap
 * a double in an object.
 */
class DoubleDirtyMarker implements DirtyMarker<Double>{

  /** Used to indicate that a metric Id has not been persisted yet. */
  private static final long ILLEGAL_DATABASE_ID = -1;

  private double value;
  private long databaseId = ILLEGAL_DATABASE_ID;
  private boolean dirty;

  /**
   * New markers start dirty, so a value that was never persisted is always written at least once.
   */
  private DoubleDirtyMarker(Double val) {
    value = val.doubleValue();
    dirty = true;
  }

  @Override
  public void setValue(Double newValue) {
    // This compares primitive doubles, so NaN never equals itself. A NaN value re-marks the marker
    // dirty on every set and never clears in setDatabaseIdAndClearDirty.
    if (value != newValue.doubleValue()) {
      dirty = true;
      value = newValue.doubleValue();
    }
  }

  @Override
  public void setDatabaseIdAndClearDirty(long id, Double writtenValue) {
    // If the value changed while it was being written, the marker stays dirty so the newer value
    // is persisted next round. The id is still recorded.
    if (writtenValue.doubleValue() == value) {
      dirty = false;
    }
    databaseId = id;
  }

  @Override
  public Double getValue() {
    return value;
  }

  public static DirtyMarker<Double> of(double val) {
    return new DoubleDirtyMarker(val);
  }

  @Override
  public Long getDatabaseId() {
    // -1 stands for "never persisted". A real database id of -1 would also read as null.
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
