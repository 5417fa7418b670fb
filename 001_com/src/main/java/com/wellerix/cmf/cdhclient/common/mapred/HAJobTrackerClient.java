package com.wellerix.cmf.cdhclient.common.mapred;

import java.io.IOException;

/**
 * The HA protocol of one JobTracker of a logical (HA) JobTracker.
 */
public interface HAJobTrackerClient {
  enum HAServiceState {
    INITIALIZING,
    ACTIVE,
    STANDBY
  }

  /**
   * Reports the state of this one JobTracker, not of the logical one.
   */
  HAServiceState getHaServiceState() throws IOException;
}
