package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Unexpected exits test for ZooKeeper servers; all behaviour comes from the superclass.
 */
public class ZooKeeperServerUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public ZooKeeperServerUnexpectedExitsRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_UNEXPECTED_EXITS);
  }
}
