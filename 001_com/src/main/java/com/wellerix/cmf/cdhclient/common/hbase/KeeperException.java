package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * A failed ZooKeeper call of the HBase client.
 */
public class KeeperException extends Exception {
  /**
   * Checked but not an IOException, so callers must catch it beside IOException.
   */
  private static final long serialVersionUID = 1L;

  public KeeperException(String message, Throwable cause) {
    super(message, cause);
  }
}
