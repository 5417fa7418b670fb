package com.wellerix.cmon;

/**
 * Thrown when a metric value cannot be read: its id or its value type is not known.
 */
public class UnknownMetricException extends Exception {

  public UnknownMetricException(String message) {
    super(message);
  }
}
