/*
 * Holds two static lookup tables, built once at class load, both keyed by role type string and
 * then by version. One gives the service health metric a role's health is promoted to. The other
 * gives the base metric its status bits are re-based onto. Each getter returns null when either
 * the role type or the version is absent, and RoleToServiceMetricPromoter treats that null as "not
 * promoted": for example, ("NAMENODE", 3) yields MASTER_ROLE_KAISER_HEALTH, while ("NAMENODE", 4)
 * yields null.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

/**
 * Qualifies for metric promotion and provides {@link MetricEnum}s for
 * promotion, keyed by role type and version.
 */
public class RoleToServiceMetricPromotionMap {
  /**
   * Maps role type, then version, to the service health metric; read by
   * getServiceHealthMetricForRole.
   */
  @VisibleForTesting
  protected static final ImmutableMap<String, ImmutableMap<Long, MetricEnum>> roleTypeAndVersionToServiceHealthMetric;
  /**
   * Maps role type, then version, to the service status base metric; read by
   * getServiceStatusBaseMetricForRole.
   */
  @VisibleForTesting
  protected static final ImmutableMap<String, ImmutableMap<Long, MetricEnum>> roleTypeAndVersionToServiceStatusBaseMetric;

  static {
    // Guava's builder and ImmutableMap.of reject duplicate keys, so a repeated role type or
    // version here would fail class initialisation.
    ImmutableMap.Builder<String, ImmutableMap<Long, MetricEnum>> b = ImmutableMap.builder();
    b.put("NAMENODE", ImmutableMap.of(Long.valueOf(3L),
            MetricEnum.MASTER_ROLE_KAISER_HEALTH, Long.valueOf(-3L),
            MetricEnum.MASTER_ROLE_KAISER_HEALTH));
    b.put("STATESTORE", ImmutableMap.of(Long.valueOf(4L),
            MetricEnum.MASTER_ROLE_KAISER_HEALTH));
    b.put("JOBTRACKER", ImmutableMap.of(Long.valueOf(3L),
            MetricEnum.MASTER_ROLE_KAISER_HEALTH, Long.valueOf(-3L),
            MetricEnum.MASTER_ROLE_KAISER_HEALTH));
    b.put("ACTIVITYMONITOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.ACTIVITY_MONITOR_KAISER_HEALTH));
    b.put("SERVICEMONITOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.SERVICE_MONITOR_KAISER_HEALTH));
    b.put("HOSTMONITOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.HOST_MONITOR_KAISER_HEALTH));
    b.put("EVENTSERVER", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.EVENT_SERVER_KAISER_HEALTH));
    b.put("ALERTPUBLISHER", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.ALERT_PUBLISHER_KAISER_HEALTH));
    b.put("REPORTSMANAGER", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.REPORTS_MANAGER_KAISER_HEALTH));
    b.put("NAVIGATOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.NAVIGATOR_KAISER_HEALTH));
    roleTypeAndVersionToServiceHealthMetric = b.build();

    ImmutableMap.Builder<String, ImmutableMap<Long, MetricEnum>> b1 = ImmutableMap.builder();
    b1.put("NAMENODE", ImmutableMap.of(Long.valueOf(3L),
            MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1, Long.valueOf(-3L),
            MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1));
    b1.put("STATESTORE", ImmutableMap.of(Long.valueOf(4L),
            MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1));
    // JOBTRACKER has a version-4 entry here but not in the health table, so a version-4 JOBTRACKER
    // stops at step 1 in the promoter and never reaches this lookup.
    b1.put("JOBTRACKER", ImmutableMap.of(Long.valueOf(3L),
            MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1, Long.valueOf(-3L),
            MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1, Long.valueOf(4L),
            MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1));
    b1.put("ACTIVITYMONITOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.AMON_SUBJECT_STATUS_1));
    b1.put("SERVICEMONITOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.SMON_SUBJECT_STATUS_1));
    b1.put("HOSTMONITOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.HMON_SUBJECT_STATUS_1));
    b1.put("EVENTSERVER", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.EVENT_SERVER_SUBJECT_STATUS_1));
    b1.put("ALERTPUBLISHER", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.ALERT_PUBLISHER_SUBJECT_STATUS_1));
    b1.put("REPORTSMANAGER", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.REPORTS_MANAGER_SUBJECT_STATUS_1));
    b1.put("NAVIGATOR", ImmutableMap.of(Long.valueOf(-1L),
            MetricEnum.NAVIGATOR_SUBJECT_STATUS_1));
    roleTypeAndVersionToServiceStatusBaseMetric = b1.build();
  }

  public static MetricEnum getServiceHealthMetricForRole(final String roleType,
                                                         final long version) {
    // Two-step lookup: first the role type, then the version within that type's map.
    ImmutableMap<Long, MetricEnum> roleTypeMap = roleTypeAndVersionToServiceHealthMetric.get(roleType);
    if (roleTypeMap == null) {
      return null;
    }
    // The primitive long is autoboxed to a Long, which matches the Long keys; an absent version
    // returns null.
    return roleTypeMap.get(version);
  }

  public static MetricEnum getServiceStatusBaseMetricForRole(
          final String roleType, final long version) {
    // Mirrors the health lookup, against the status base table.
    ImmutableMap<Long, MetricEnum> roleTypeMap = roleTypeAndVersionToServiceStatusBaseMetric.get(roleType);
    if (roleTypeMap == null) {
        return null;
    }

    return roleTypeMap.get(version);
  }
}
