package com.wellerix.cmon;

/**
 * A metric that a message names is not in the metric schema.
 */
public class UnknownMetricException extends Exception {
  /**
   * Fixed, so serialized instances stay readable when the class is rebuilt.
   */
  private static final long serialVersionUID = 1L;

  public UnknownMetricException(String message) {
    super(message);
  }
}
