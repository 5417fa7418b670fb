/*
 * Reads single values out of an event's attribute lists. Every getter goes through
 * getSafeAttribute, which takes only the first value of an attribute, and the enum getters then
 * map that text to a constant by exact name. Missing lists, empty lists, null first values and
 * unknown names all give null, so callers test for null instead of catching.
 */
package com.wellerix.cmf.event;

import java.util.List;

/**
 * Reads typed values out of an event's attributes. Each getter returns null when the attribute is
 * missing, empty, or (for the enum getters) not a known constant.
 */
public class EventUtil {

  private EventUtil() {
  }

  /**
   * The first value of the attribute, or defaultValue when it has none.
   */
  public static String getSafeAttribute(Event event, EventAttribute attribute,
      String defaultValue) {
    // Expects a non-null attribute map; the key is the constant's name, as
    // EventAttributeMapBuilder stores it.
    List<String> values = event.getAttributes().get(attribute.name());
    // A list such as [null, "x"] also gives the default, since only the first element is looked
    // at.
    if (values == null || values.isEmpty() || values.get(0) == null) {
      return defaultValue;
    }
    return values.get(0);
  }

  private static String getFirst(Event event, EventAttribute attribute) {
    return getSafeAttribute(event, attribute, null);
  }

  private static <E extends Enum<E>> E getEnum(Event event, EventAttribute attribute,
      Class<E> type) {
    String value = getFirst(event, attribute);
    if (value == null) {
      return null;
    }
    try {
      // Matching is exact and case-sensitive: "critical" for SEVERITY throws here and yields null,
      // while "CRITICAL" yields the constant.
      return Enum.valueOf(type, value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static EventCode getFirstCode(Event event) {
    return getEnum(event, EventAttribute.EVENTCODE, EventCode.class);
  }

  public static EventSeverity getSeverity(Event event) {
    return getEnum(event, EventAttribute.SEVERITY, EventSeverity.class);
  }

  public static EventCategory getCategory(Event event) {
    return getEnum(event, EventAttribute.CATEGORY, EventCategory.class);
  }

  public static boolean isHealthCheckEvent(Event event) {
    // Also false when the category is missing or unknown.
    return getCategory(event) == EventCategory.HEALTH_CHECK;
  }

  public static boolean isHBaseEvent(Event event) {
    return getCategory(event) == EventCategory.HBASE;
  }

  public static String getHealthTestName(Event event) {
    return getFirst(event, EventAttribute.HEALTH_TEST_NAME);
  }

  public static String getService(Event event) {
    return getFirst(event, EventAttribute.SERVICE);
  }

  public static String getServiceType(Event event) {
    return getFirst(event, EventAttribute.SERVICE_TYPE);
  }

  public static String getRole(Event event) {
    return getFirst(event, EventAttribute.ROLE);
  }

  public static String getRoleType(Event event) {
    return getFirst(event, EventAttribute.ROLE_TYPE);
  }

  public static String getFirstHost(Event event) {
    // Only the first entry of HOSTS; the others are ignored.
    return getFirst(event, EventAttribute.HOSTS);
  }

  public static String getFirstHostId(Event event) {
    return getFirst(event, EventAttribute.HOST_IDS);
  }

  public static String getActivityId(Event event) {
    return getFirst(event, EventAttribute.ACTIVITY_ID);
  }

  public static String getActivityName(Event event) {
    return getFirst(event, EventAttribute.ACTIVITY_NAME);
  }
}
