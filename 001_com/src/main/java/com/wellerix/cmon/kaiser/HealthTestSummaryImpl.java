/*
 * Immutable notification pairing a health test descriptor with its result summary and a suppressed
 * flag. The descriptor doubles as the notification's producer.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.notification.NotificationProducer;
import com.google.common.base.Preconditions;

/**
 *  A very simple implementation of HealthTestSummary.
 */
public class HealthTestSummaryImpl implements HealthTestSummary {

  private final HealthTestResult.Summary summary;
  private final HealthTestDescriptor descriptor;
  private final boolean suppressed;

  public HealthTestSummaryImpl(final HealthTestDescriptor descriptor, final HealthTestResult.Summary summary,
    final boolean suppressed) {
    // A null descriptor or summary throws NullPointerException here, so the getters never return
    // null.
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(summary);
    this.descriptor = descriptor;
    this.summary = summary;
    this.suppressed = suppressed;
  }

  @Override
  public HealthTestDescriptor getTestDescriptor() {
    return descriptor;
  }

  @Override
  public HealthTestResult.Summary getTestSummary() {
    return summary;
  }

  @Override
  public NotificationProducer getNotificationProducer() {
    // The descriptor itself is returned as the producer.
    return descriptor;
  }

  @Override
  public boolean isSuppressed() {
    return suppressed;
  }

  @Override
  public boolean isSuppressible() {
    // Always suppressible, whatever the suppressed flag says.
    return true;
  }

}
