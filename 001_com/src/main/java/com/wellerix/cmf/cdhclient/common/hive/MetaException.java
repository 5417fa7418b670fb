/*
 * Checked exception that each MetastoreClient operation except close declares for metastore
 * failures.
 */
package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A Hive metastore error.
 */
public class MetaException extends Exception {
  private static final long serialVersionUID = 1L;

  public MetaException() {
  }

  public MetaException(String message) {
    super(message);
  }
}
