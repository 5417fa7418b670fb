package com.wellerix.ipe;

/**
 * Thrown when an Impala runtime profile cannot be decompressed, decoded or read.
 */
public class ImpalaCorruptProfileException extends RuntimeException {
  /**
   * Unchecked, so callers that read profiles need not declare it.
   */
  private static final long serialVersionUID = 1L;

  public ImpalaCorruptProfileException(String message) {
    super(message);
  }
}
