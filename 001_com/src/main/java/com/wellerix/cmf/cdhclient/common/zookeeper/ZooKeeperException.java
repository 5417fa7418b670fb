/*
 * A checked exception for failed ZooKeeper calls; the two-argument constructor keeps the
 * underlying cause.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper;

/**
 * A failed ZooKeeper call.
 */
public class ZooKeeperException extends Exception {
  private static final long serialVersionUID = 1L;

  public ZooKeeperException(String message) {
    super(message);
  }

  public ZooKeeperException(String message, Throwable cause) {
    super(message, cause);
  }
}
