package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.IOException;

/**
 * The HBase client cannot connect to ZooKeeper.
 */
public class ZooKeeperConnectionException extends IOException {
  /**
   * An IOException, so catch it before IOException to tell it apart.
   */
  private static final long serialVersionUID = 1L;

  public ZooKeeperConnectionException(String message) {
    super(message);
  }
}
