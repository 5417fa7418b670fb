package com.wellerix.cmf.cdhclient.common.hive;

/**
 * Thrown when the asked metastore object does not exist.
 */
public class NoSuchObjectException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * With no message, getMessage returns null.
   */
  public NoSuchObjectException() {
  }

  public NoSuchObjectException(String message) {
    super(message);
  }
}
