package com.wellerix.cmf.notification;

import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;

public class NotificationUtils {

  // Types of entities for which an all-notification-suppression can be enabled
  public static enum NotificationEntityType {
    /**
     * Each format takes the lower-cased producer type, then the lower-cased producer ID.
     */
    SCM("scm_%s_suppression_%s"),
    HOST("host_%s_suppression_%s"),
    ROLE("role_%s_suppression_%s"),
    SERVICE("service_%s_suppression_%s");

    public final String format;

    private NotificationEntityType(String format) {
      Preconditions.checkNotNull(format);
      // Interned so the shared format string is a single canonical instance.
      this.format = format.intern();
    }

    /**
     * Maps a subject type to host, role or service; SCM is never returned here.
     */
    public static NotificationEntityType from(SubjectType subjectType) {
      Preconditions.checkNotNull(subjectType);

      // Host is checked before role and service, so a subject type answering true to several
      // resolves to the first match.
      if (subjectType.isHostSubjectType()) {
        return HOST;
      } else if (subjectType.isRoleSubjectType()) {
        return ROLE;
      } else if (subjectType.isServiceSubjectType()) {
        return SERVICE;
      }

      // Any subject type that is not host, role or service is rejected rather than defaulted.
      throw new UnsupportedOperationException(
          "Unsupported subject type: " + subjectType.toString());
    }
  }

  /**
   * Returns a template name, using which notification suppressions can be created.
   *
   * @param entityType Type of the entity for which notification suppressions may be
   * enabled
   * @param notificationProducer The notification producer that produced
   * the notification
   *
   * @return the template name, using which notification suppressions can be created
   * for the given entity type and notification producer
   */
  public static String getNotificationSuppressionTemplateName(
      NotificationEntityType entityType, NotificationProducer notificationProducer) {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(notificationProducer);

    // A producer whose ID is NO_ID fails the null check in the overload this delegates to.
    return getNotificationSuppressionTemplateName(
        entityType, notificationProducer.getType(),
        notificationProducer.getNotificationProducerId());
  }

  /**
   * Convenience method to return a template name, using which notification
   * suppressions can be created.
   *
   * @param entityType Type of the entity for which notification suppressions may be
   * enabled
   * @param notificaitonProducerType Type of the notification producer that produced
   * the notification
   * @param notificationProducerId ID of the notification producer that the
   * suppression should be registered for
   *
   * @return the template name, using which notification suppressions can be created
   * for the given entity type and notification producer
   */
  public static String getNotificationSuppressionTemplateName(
      NotificationEntityType entityType,
      NotificationProducer.NotificationType notificaitonProducerType,
      String notificationProducerId) {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(notificaitonProducerType);
    // The ID must be non-null, which rules out NO_ID producers.
    Preconditions.checkNotNull(notificationProducerId);

    // Lower-case the notification producer type and ID.
    return String.format(entityType.format, notificaitonProducerType.name().toLowerCase(),
        notificationProducerId.toLowerCase()).intern();
  }
}
