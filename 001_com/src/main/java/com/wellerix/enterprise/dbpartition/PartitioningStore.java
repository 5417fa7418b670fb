package com.wellerix.enterprise.dbpartition;

import org.joda.time.Instant;

/**
 * Start and stop control the recurring partition-management schedule; forcePartitionManagement
 * triggers a single immediate run.
 */
public interface PartitioningStore {
  /**
   * Start periodic partition management tasks.
   */
  public void startPartitionManagement();

  /**
   * Stop periodic partition management tasks.
   */
  public void stopPartitionManagement();

  /**
   * Forces a run of partition management.
   */
  public void forcePartitionManagement(Instant now);
}
