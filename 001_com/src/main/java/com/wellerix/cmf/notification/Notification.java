/*
 * Exposes a notification's producer and whether it can be, or is, suppressed.
 */
package com.wellerix.cmf.notification;

public interface Notification {
  public NotificationProducer getNotificationProducer();
  public boolean isSuppressible();
  public boolean isSuppressed();
}
