package com.wellerix.cmf.cdhclient.common.zookeeper;

/**
 * Thrown when a watched event did not happen in time.
 */
public class ZooKeeperEventWatcherTimeoutException extends ZooKeeperException {
  private static final long serialVersionUID = 1L;

  /**
   * A ZooKeeperException, so callers catching that also catch timeouts.
   */
  public ZooKeeperEventWatcherTimeoutException(String message) {
    super(message);
  }
}
