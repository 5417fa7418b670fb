/*
 * Fixed-value HealthTestResult for use in tests. It returns the descriptor, explanation and
 * summary passed to its constructor. It is always suppressible, and it is suppressed only when the
 * four-argument constructor passes true.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.notification.NotificationProducer;

public class MockHealthTestResult implements HealthTestResult {

  private final HealthTestDescriptor descriptor;
  private final String explanation;
  private final Summary summary;
  private final boolean suppressed;

  public MockHealthTestResult(HealthTestDescriptor descriptor, String explanation, Summary summary) {
    this(descriptor, explanation, summary, false);
  }

  public MockHealthTestResult(HealthTestDescriptor descriptor, String explanation, Summary summary,
      boolean suppressed) {
    this.descriptor = descriptor;
    this.explanation = explanation;
    this.summary = summary;
    this.suppressed = suppressed;
  }

  @Override
  public HealthTestDescriptor getTestDescriptor() {
    return descriptor;
  }

  @Override
  public String getTestResultExplanation() {
    return explanation;
  }

  @Override
  public Summary getTestSummary() {
    return summary;
  }

  /**
   * The descriptor doubles as the notification producer. This compiles only because
   * HealthTestDescriptor is assignable to NotificationProducer.
   */
  @Override
  public NotificationProducer getNotificationProducer() {
    return descriptor;
  }

  @Override
  public boolean isSuppressed() {
    return suppressed;
  }

  @Override
  public boolean isSuppressible() {
    // Returns true regardless of the suppressed flag, so a result can be suppressible without
    // being suppressed.
    return true;
  }
}
