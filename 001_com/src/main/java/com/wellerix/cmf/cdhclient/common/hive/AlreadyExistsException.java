package com.wellerix.cmf.cdhclient.common.hive;

/**
 * Thrown when the metastore object to create exists already.
 */
public class AlreadyExistsException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * With no message, getMessage returns null.
   */
  public AlreadyExistsException() {
  }

  public AlreadyExistsException(String message) {
    super(message);
  }
}
