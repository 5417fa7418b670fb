package com.wellerix.cmf.cdhclient.common.zookeeper;

/**
 * Waits for the node events it was registered for.
 */
public interface ZooKeeperEventWatcher {
  /**
   * Blocks until all the events happened, or the watcher's timeout passed.
   */
  void await() throws ZooKeeperEventWatcherTimeoutException, InterruptedException;
}
