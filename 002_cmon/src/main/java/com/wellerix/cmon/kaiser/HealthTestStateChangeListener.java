package com.wellerix.cmon.kaiser;

import java.io.IOException;

/**
 * Interface used by class that wish to be informed of changes in {@link
 * HealthTestResult}s.
 */
public interface HealthTestStateChangeListener {
  /**
   * Called when the {@link HealthTestResult}s of a subject change from the
   * last run.
   *
   * @param update contains details about the test result updates
   * @throws IOException if an error occurs trying to deal with the update
   */
  public void testsChanged(HealthTestResultsUpdate update) throws IOException ;
}
