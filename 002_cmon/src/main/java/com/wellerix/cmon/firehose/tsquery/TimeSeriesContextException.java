package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.google.common.base.Preconditions;

/**
 * This exception is an exception wrapper for indicating that the context for a particular thread is set to an error
 * state.
 */
public class TimeSeriesContextException extends RuntimeException {

  /** UID for serialization. */
  private static final long serialVersionUID = 6221242112370793044L;

  /** Time series context error. */
  private final TimeSeriesError error;

  /**
   * Constructor for the time series context exception.
   * 
   * @param error {@link TimeSeriesError}
   */
  public TimeSeriesContextException(TimeSeriesError error) {
    // error.getMessage() runs before the null check, so a null error throws a NullPointerException
    // from this line rather than the check.
    super(error.getMessage());
    // Guarantees that getTimeSeriesError() never returns null once construction succeeds.
    Preconditions.checkNotNull(error);
    this.error = error;
  }

  /**
   * Returns time series error.
   * 
   * @return {@link TimeSeriesError}
   */
  public TimeSeriesError getTimeSeriesError() {
    return error;
  }
}
