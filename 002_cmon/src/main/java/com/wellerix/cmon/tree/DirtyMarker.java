package com.wellerix.cmon.tree;

/**
 * Dirty marker interface for updates to the metrics. If the object is
 * dirty, it informs the persistence queue to persist the update. This
 * interface *must* be inquired with the lock of the parent object held.
 *
 * @param <T> Type of the value being inserted.
 */
interface DirtyMarker<T> {
  /**
   * Set the value for this update. If the value is different from the
   * current value, then the update will be marked dirty.
   * @param newValue The new value.
   */
  void setValue(T newValue);

  /**
   * Set the database ID of the metric for future persistence. To see
   * if there are any updates and where to persist them, this method
   * clears the dirty bit and stores the database id. Note that if
   * persistedValue != the current value in this object, then the object
   * is still marked as dirty.
   * @param id
   * @param persistedValue Value that was used in the persistence layer.
   */
  void setDatabaseIdAndClearDirty(long id, T persistedValue);

  /**
   * Get the value.
   * @return value.
   */
  T getValue();

  /**
   * @return Gets the database ID. May return null.
   */
  Long getDatabaseId();

  /**
   * String representation of this object.
   * @return The String detailing an update.
   */
  @Override
  String toString();

  /**
   * @return returns true if this update is dirty.
   */
  boolean isDirty();
}
