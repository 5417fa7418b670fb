package com.wellerix.cmon.tstore.leveldb;

/**
 * This exception signifies that the resource needed for the operation requested could not be supplied.
 */
public class LDBResourceLimitExceededException extends RuntimeException {
  /**
   * Carries no message; thrown by LDBResourceManager when no file descriptors are left to open a
   * partition.
   */
  private static final long serialVersionUID = 9216692590427904058L;
}
