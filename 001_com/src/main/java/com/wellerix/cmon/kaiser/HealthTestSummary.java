package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.notification.Notification;

/**
 *
 * Encapsulates a health test summary and its associated descriptor.
 *
 */
public interface HealthTestSummary extends Notification {
  /**
   * The descriptor identifies which health test produced this summary.
   */
  public HealthTestDescriptor getTestDescriptor();
  public HealthTestResult.Summary getTestSummary();
}
