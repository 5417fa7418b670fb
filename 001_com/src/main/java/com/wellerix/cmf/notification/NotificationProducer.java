package com.wellerix.cmf.notification;

public interface NotificationProducer {
  /**
   * Named booleans for readable suppression arguments at call sites.
   */
  boolean SUPPRESSED = true;
  boolean NOT_SUPPRESSED = false;
  boolean SUPPRESSIBLE = true;
  boolean NOT_SUPPRESSIBLE = false;
  /**
   * Singular producers have no ID; the three-argument template name method rejects a null ID, so
   * they cannot use it.
   */
  String NO_ID = null; // For singular (non-class based) producers

  public String getNotificationProducerId();
  public String getDisplayName();
  public String getDescription();
  public NotificationType getType();
  public boolean isSuppressible();

  // Enum representing types of notification producers
  public enum NotificationType {
    HEALTH, CONFIG
  }
}
