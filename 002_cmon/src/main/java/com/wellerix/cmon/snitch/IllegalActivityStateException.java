package com.wellerix.cmon.snitch;

/**
 * An activity was sent a status that it cannot move to from its current one.
 */
public class IllegalActivityStateException extends Exception {
  /**
   * Checked, so callers must handle it. The monitoring service logs it and drops the update.
   */
  private static final long serialVersionUID = 1L;

  public IllegalActivityStateException(String message) {
    super(message);
  }
}
