package com.wellerix.cmf.event;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;

/**
 * The keys of an event's attributes. An event holds each attribute under the constant's name,
 * with a list of string values.
 */
public enum EventAttribute {
  /**
   * Constant names are the keys events are stored under and the source of the label keys, so
   * renaming a constant changes both.
   */
  ACTIVITY_ID,
  ACTIVITY_NAME,
  ALERT,
  ALERT_SUMMARY,
  ALERT_SUPPRESSED,
  ALERT_SUPPRESSION_REASON,
  BAD_TEST_RESULTS,
  CATEGORY,
  CLUSTER,
  CLUSTER_DISPLAY_NAME,
  CLUSTER_ID,
  COLUMN_FAMILY,
  COMMAND,
  COMMAND_ARGS,
  COMMAND_ID,
  COMMAND_RESULT,
  COMMAND_STATUS,
  COMPACTION_REQUESTED,
  CONCERNING_TEST_RESULTS,
  CURRENT_COMPLETE_HEALTH_TEST_RESULTS,
  CURRENT_HEALTH_SUMMARY,
  DAUGHTER_REGIONS,
  DISABLED_TEST_RESULTS,
  DURATION,
  DURATION_MS,
  EVENTCODE,
  EVENT_VERSION,
  EXCEPTION_TYPES,
  EXTERNAL_ACCOUNT_NAME,
  EXTERNAL_ACCOUNT_TYPE,
  FILE_COUNT,
  FILE_SIZE,
  FILE_SIZE_BYTES,
  GOOD_TEST_RESULTS,
  HBASE_CANARY_ERRORS,
  HBASE_CANARY_TABLE_RESULTS,
  HBASE_CANARY_TOTAL_REGIONS,
  HBASE_CANARY_UNHEALTHY_REGION_COUNT,
  HBASE_HBCK_ERROR_CODES,
  HBASE_HBCK_ERROR_COUNT,
  HBASE_HBCK_REGION_ERROR_COUNT,
  HBASE_HBCK_RESULTS,
  HEALTH_TEST_NAME,
  HEALTH_TEST_RESULTS,
  HOSTS,
  HOST_IDS,
  HOST_TEMPLATE,
  LOG_LEVEL,
  MESSAGE_CODES,
  MONITOR_STARTUP,
  NAMESERVICE,
  NEW_USER_NAME,
  PARCEL_PRODUCT,
  PARCEL_VERSION,
  PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS,
  PREVIOUS_HEALTH_SUMMARY,
  PRIORITY,
  RACK_ID,
  REGION,
  REQUEST_TIME_NANOS,
  REVISION,
  ROLE,
  ROLE_CONFIG_GROUP,
  ROLE_DISPLAY_NAME,
  ROLE_TYPE,
  SEQUENCE_ID,
  SERVICE,
  SERVICE_DISPLAY_NAME,
  SERVICE_TYPE,
  SEVERITY,
  TABLE,
  UNKNOWN_TEST_RESULTS,
  USER,
  USER_ROLE;

  /**
   * The names of all attributes, in declaration order.
   */
  public static final ImmutableList<String> STRING_VALUES;

  static {
    // Built after all constants exist; values() gives them in declaration order.
    ImmutableList.Builder<String> names = ImmutableList.builder();
    for (EventAttribute attribute : values()) {
      names.add(attribute.name());
    }
    STRING_VALUES = names.build();
  }

  /**
   * Returns the i18n key of the display label of the named attribute, for example
   * "common.event.attribute.healthTestName" for HEALTH_TEST_NAME, or null when the name is no
   * attribute.
   */
  public static String geti18nLabel(String name) {
    // The names are matched exactly and case-sensitively, so "role" gives null. contains scans the
    // list.
    if (name == null || !STRING_VALUES.contains(name)) {
      return null;
    }
    // For example, ROLE_CONFIG_GROUP becomes "common.event.attribute.roleConfigGroup" and
    // DURATION_MS becomes "...durationMs".
    return "common.event.attribute."
        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name);
  }
}
