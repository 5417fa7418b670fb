/*
 * Holds the config key names, comparison relations and default warning and critical values for the
 * management services' health thresholds, as public static fields that other code reads. Each
 * group pairs a key string with a relation and two defaults, and some groups add a window key and
 * its default. The class has no methods or state beyond these fields. Values come from literals,
 * bit shifts, Joda-Time durations converted to milliseconds, or ThresholdConstants. Fields
 * declared without final can be reassigned, so readers see whatever value was last stored there.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.ThresholdConstants;

import org.joda.time.Duration;

/**
 * Every member is static, so fields are read through the class name without creating an instance.
 */
public class MgmtThresholdConstants {
  /**
   * The string value, not the field name, is the key used for lookup, so editing the string
   * changes which setting is read while renaming the field does not.
   */
  public static String EVENTSERVER_EVENT_CAPACITY_THRESHOLDS_NAME = 
      "eventserver_capacity_thresholds";
  public static DualThreshold.Relation EVENTSERVER_EVENT_CAPACITY_RELATION 
    = DualThreshold.Relation.CRITICAL_MORE;
  /**
   * Under CRITICAL_MORE the critical default lies above the warning default, here 130 over 115.
   */
  public static double EVENTSERVER_EVENT_CAPACITY_WARNING_DEFAULT = 115;
  public static double EVENTSERVER_EVENT_CAPACITY_CRITICAL_DEFAULT = 130;

  public static String EVENTSERVER_WRITE_PIPELINE_THRESHOLDS_NAME = 
      "eventserver_write_pipeline_thresholds";
  public static String EVENTSERVER_WRITE_PIPELINE_WINDOW_NAME = 
      "eventserver_write_pipeline_window";
  public static DualThreshold.Relation EVENTSERVER_WRITE_PIPELINE_RELATION 
    = DualThreshold.Relation.CRITICAL_MORE;
  /**
   * The same pair of -2 for warning and -1 for critical recurs in each pipeline group below and in
   * the audit failure group; -1 sits above -2, which matches the CRITICAL_MORE ordering.
   */
  public static double EVENTSERVER_WRITE_PIPELINE_WARNING_DEFAULT = -2;
  public static double EVENTSERVER_WRITE_PIPELINE_CRITICAL_DEFAULT = -1;
  
  /**
   * Unlike the groups around them, these two entries are keys only, with no relation or default
   * defined in this class.
   */
  public static final String EVENTSERVER_ALERT_ON_TRANSITION_OUT_OF_ALERTING_HEALTH_ENABLED =
      "eventserver_alert_on_transition_out_of_alerting_health_enabled"; 
  public static final String EVENTSERVER_ALERT_THRESHOLD_FOR_HEALTH_EVENTS =
      "eventserver_health_events_alert_threshold"; 

  /**
   * The activity monitor, host monitor and service monitor groups all follow the pipeline pattern:
   * a thresholds key, a window key, a CRITICAL_MORE relation and the -2/-1 defaults, with no
   * window default declared in this class.
   */
  public static String ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_THRESHOLDS_NAME = 
      "activitymonitor_activity_tree_pipeline_thresholds";
  public static String ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_WINDOW_NAME = 
      "activitymonitor_activity_tree_pipeline_window";
  public static DualThreshold.Relation ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_RELATION 
    = DualThreshold.Relation.CRITICAL_MORE;
  public static double ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_WARNING_DEFAULT = -2;
  public static double ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_CRITICAL_DEFAULT = -1;
  
  public static String ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_THRESHOLDS_NAME = 
      "activitymonitor_activity_monitor_pipeline_thresholds";
  public static String ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_WINDOW_NAME = 
      "activitymonitor_activity_monitor_pipeline_window";
  public static DualThreshold.Relation ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_RELATION 
    = DualThreshold.Relation.CRITICAL_MORE;
  public static double ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_WARNING_DEFAULT = -2;
  public static double ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_CRITICAL_DEFAULT = -1;
  
  
  public static String HOSTMONITOR_HOST_PIPELINE_THRESHOLDS_NAME = 
      "hostmonitor_host_pipeline_thresholds";
  public static String HOSTMONITOR_HOST_PIPELINE_WINDOW_NAME = 
      "hostmonitor_host_pipeline_window";
  public static DualThreshold.Relation HOSTMONITOR_HOST_PIPELINE_RELATION 
    = DualThreshold.Relation.CRITICAL_MORE;
  public static double HOSTMONITOR_HOST_PIPELINE_WARNING_DEFAULT = -2;
  public static double HOSTMONITOR_HOST_PIPELINE_CRITICAL_DEFAULT = -1;

  public static String SERVICEMONITOR_ROLE_PIPELINE_WINDOW_NAME = 
      "servicemonitor_role_pipeline_window";
  public static String SERVICEMONITOR_ROLE_PIPELINE_THRESHOLDS_NAME = 
      "servicemonitor_role_pipeline_thresholds";
  public static DualThreshold.Relation SERVICEMONITOR_ROLE_PIPELINE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  public static double SERVICEMONITOR_ROLE_PIPELINE_WARNING_DEFAULT = -2;
  public static double SERVICEMONITOR_ROLE_PIPELINE_CRITICAL_DEFAULT = -1;
  
  public static final String MGMT_EMBEDDED_DB_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME = 
      "mgmt_embedded_database_free_space_absolute_thresholds";
  /**
   * The shift is done on a long, so 1L << 31 is 2147483648, where an int shift by 31 would wrap to
   * a negative number; the result widens exactly to double. The warning default is twice the error
   * default of 1073741824.
   */
  public static final double MGMT_EMBEDDED_DB_FREE_SPACE_ABSOLUTE_THRESHOLDS_WARNING_DEFAULT = 
      (1L << 31);
  public static final double MGMT_EMBEDDED_DB_FREE_SPACE_ABSOLUTE_THRESHOLDS_ERROR_DEFAULT =
      (1L << 30);
  
  public static final String MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS =
      "mgmt_command_storage_directory_free_space_absolute_thresholds";
  /**
   * Same pair of values as the embedded database group: 2147483648 for warning and 1073741824 for
   * error, again shifted as longs.
   */
  public static final double MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_WARNING_DEFAULT =
      (1L << 31);
  public static final double MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_ERROR_DEFAULT =
        (1L << 30);
  
  public static String MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_NAME = 
      "mgmt_clock_offset_with_smon_thresholds";
  public static DualThreshold.Relation MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  /**
   * Duration.standardSeconds(30).getMillis() yields 30000, so these defaults are in milliseconds:
   * 30000 for warning and 60000 for critical.
   */
  public static double MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_WARNING_DEFAULT =
      Duration.standardSeconds(30).getMillis();
  public static double MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_CRITICAL_DEFAULT = 
      Duration.standardSeconds(60).getMillis();
  
  public static final String SCM_DESCRIPTOR_AGE_THRESHOLDS_NAME = "scm_descriptor_age_thresholds";
  /**
   * One and two standard minutes convert to 60000 and 120000 milliseconds.
   */
  public static final double SCM_DESCRIPTOR_AGE_THRESHOLDS_WARNING_DEFAULT =
      Duration.standardMinutes(1L).getMillis();
  public static final double SCM_DESCRIPTOR_AGE_THRESHOLDS_CRITICAL_DEFAULT = 
      Duration.standardMinutes(2L).getMillis();
  
  /**
   * The key string ends in "_name", unlike the other keys here, so the full text including that
   * suffix is what must match.
   */
  public static final String METRIC_SCHEMA_AGE_THRESHOLDS_NAME = "metric_schema_age_thresholds_name";
  public static final double METRIC_SCHEMA_AGE_THRESHOLDS_WARNING_DEFAULT =
      Duration.standardMinutes(1L).getMillis();
  public static final double METRIC_SCHEMA_AGE_THRESHOLDS_CRITICAL_DEFAULT = 
      Duration.standardMinutes(2L).getMillis();

  /**
   * The keys in this group use the mgmt_navigator prefix while the fields use AUDIT, so a search
   * for the setting has to use the string.
   */
  public static final String AUDIT_STATUS_CHECK_ENABLED = "mgmt_navigator_status_check_enabled";
  public static final String AUDIT_FAILURE_WINDOW_NAME = "mgmt_navigator_failure_window";
  /**
   * The window default is a long, kept apart from the double threshold defaults of this group.
   */
  public static final long AUDIT_FAILURE_WINDOW_DEFAULT = 20;
  public static final String AUDIT_FAILURE_THRESHOLDS_NAME = "mgmt_navigator_failure_thresholds";
  public static final DualThreshold.Relation AUDIT_FAILURE_RELATION =
    DualThreshold.Relation.CRITICAL_MORE;
  public static final double AUDIT_FAILURE_WARNING_DEFAULT = -2;
  public static final double AUDIT_FAILURE_CRITICAL_DEFAULT = -1;

  /**
   * 10 and 30 standard seconds give 10000 and 30000 milliseconds.
   */
  public static final String AGGREGATION_RUN_DURATION_NAME = "aggregation_run_duration_thresholds";
  public static final double AGGREGATION_RUN_DURATION_NAME_WARNING_DEFAULT =
      Duration.standardSeconds(10L).getMillis();
  public static final double AGGREGATION_RUN_DURATION_NAME_CRITICAL_DEFAULT = 
      Duration.standardSeconds(30).getMillis();
  /**
   * A standalone key with no relation or defaults in this class.
   */
  public static final String TELEMETRYPUBLISHER_LOG_QUERY_REDACTION =
      "telemetrypublisher_log_query_redaction";

  public static final String  TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_THRESHOLDS_NAME =
      "telemetrypublisher_data_ingest_failure_thresholds";
  public static final String TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_WINDOW_NAME =
      "telemetrypublisher_data_ingest_failure_window";
  /**
   * The ingest and export groups share identical defaults: a window of 5, warning at 3 and
   * critical at 5, so critical equals the window default.
   */
  public static final long TELEMETRY_PUBLISHER_DATA_INGEST_WINDOW_DEFAULT = 5;
  public static final DualThreshold.Relation TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  public static final double TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_WARNING_DEFAULT = 3;
  public static final double TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_CRITICAL_DEFAULT = 5;

  public static final String  TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_THRESHOLDS_NAME =
      "telemetrypublisher_data_export_failure_thresholds";

  public static final String TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_WINDOW_NAME =
      "telemetrypublisher_data_export_failure_window";
  public static final long TELEMETRY_PUBLISHER_DATA_EXPORT_WINDOW_DEFAULT = 5;
  public static final DualThreshold.Relation TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;
  public static final double TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_WARNING_DEFAULT = 3;
  public static final double TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_CRITICAL_DEFAULT = 5;

  public static final String NAVIGATORMETASERVER_SOLR_ELEMENT_COUNT_NAME =
      "navigatormetaserver_solr_element_count_threshold";
  /**
   * Critical is 1000000000 and warning 500000000, half of it; no relation is declared in this
   * class for these Solr count groups.
   */
  public static final double NAVIGATORMETASERVER_SOLR_ELEMENT_COUNT_CRITCAL = 1000000000;
  public static final double NAVIGATORMETASERVER_SOLR_ELEMENT_COUNT_WARNING = 500000000;

  public static final String NAVIGATORMETASERVER_SOLR_RELATION_COUNT_NAME =
      "navigatormetaserver_solr_relation_count_threshold";
  public static final double NAVIGATORMETASERVER_SOLR_RELATION_COUNT_CRITICAL = 1000000000;
  public static final double NAVIGATORMETASERVER_SOLR_RELATION_COUNT_WARNING = 500000000;

  public static String MGMT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME = "mgmt_certificate_expiry_thresholds";
  /**
   * Warning 60 is above critical 7, the reverse of the CRITICAL_MORE groups, and no relation is
   * declared here for this group.
   */
  public static final double MGMT_CERTIFICATE_EXPIRY_WARNING_DEFAULT = 60;
  public static final double MGMT_CERTIFICATE_EXPIRY_CRITICAL_DEFAULT = 7;

  public static final String KDC_AVAILABILITY_THRESHOLDS_NAME = "kdc_availability_thresholds";
  public static final double KDC_AVAILABILITY_WARNING_DEFAULT = 500;
  public static final double KDC_AVAILABILITY_CRITICAL_DEFAULT = 1000;
  /**
   * Taken from ThresholdConstants rather than set here, so it follows whatever that class holds
   * for the KDC relation, while the 500 and 1000 defaults are local.
   */
  public static final DualThreshold.Relation KDC_AVAILABILITY_RELATION =
      ThresholdConstants.KDC_AVAILABILITY_RELATION;

  public static final String LDAP_AVAILABILITY_THRESHOLDS_NAME = "ldap_availability_thresholds";
  public static final double LDAP_AVAILABILITY_WARNING_DEFAULT = 500;
  public static final double LDAP_AVAILABILITY_CRITICAL_DEFAULT = 1000;
  /**
   * Same pattern as the KDC group: the relation comes from ThresholdConstants, and the defaults of
   * 500 and 1000 are local.
   */
  public static final DualThreshold.Relation LDAP_AVAILABILITY_RELATION =
      ThresholdConstants.LDAP_AVAILABILITY_RELATION;

}
