package com.wellerix.cmf.cdhclient.common.yarn;

/**
 * The scheduler of a YARN ResourceManager.
 */
public enum SchedulerType {
  /**
   * Chosen from the answer's type text in SchedulerTypeInfoWrapper.create.
   */
  CAPACITY,
  FAIR,
  FIFO
}
