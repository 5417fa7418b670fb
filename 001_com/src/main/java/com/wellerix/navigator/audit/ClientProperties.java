package com.wellerix.navigator.audit;

import java.util.Properties;

/**
 * The name and related properties for configuring the navigator client.
 */
public enum ClientProperties {
  /**
   * The minimum number of events in a batch.
   */
  MINIMUM_BATCH_SIZE("navigator.batch.min_size", 64),

  /**
   * The {@link EventFailPolicy} name to apply.
   */
  EVENT_FAIL_POLICY("navigator.batch.queue_policy", EventFailPolicy.DROP.name()),

  /**
   * A class name for the event filter to use.
   */
  AUDIT_EVENT_FILTER("navigator.event.filter", null),

  /**
   * The event tracker configuration to use.
   */
  AUDIT_EVENT_TRACKER("navigator_event_tracker", null),

  /**
   * The maximum number of unique event to track.
   */
  MAX_TRACKED_EVENTS("navigator.event.tracker.max", 1024),

  /**
   * The directory in which to write the event log files.
   */
  EVENT_LOG_DIR("navigator.event.log.dir", "/var/log/cloudera-scm-navigator/events"),

  /**
   * The maximum number of records per file.
   */
  MAX_RECORDS_PER_FILE("navigator.event.max_per_file", 1048576),

  /**
   * The server to which this client will post data.
   */
  SERVER_URL("navigator.server.url", null),

  /**
   * The configurable timeout value, in seconds, for server IO.
   */
  SERVER_IO_TIMEOUT("navigator.server.timeout_seconds", 120),

  /**
   * The server role name this client represents.
   */
  ROLE_NAME("navigator.client.roleName", null),

  /**
   * The server role type this client represents.
   */
  ROLE_TYPE("navigator.client.roleType", null),

  /**
   * The server service name this client represents.
   */
  SERVICE_NAME("navigator.client.serviceName", null),

  /**
   * The service type this client represents.
   */
  SERVICE_TYPE("navigator.client.serviceType", null),

  /**
   * The cluster name this client represents.
   */
  CLUSTER_NAME("navigator.client.clusterName", null),

  /**
   * The location of the audit log that this client represents.
   */
  AUDIT_LOG_DIR("audit_event_log_dir", null),

  /**
   * Maximum size in MB that the audit log file will grow to before it
   * rolls over.
   */
  MAX_AUDIT_LOG_FILE_SIZE_MB("navigator.audit_log_max_file_size", 100),

  /**
   * The maximum number of audit logs to keep around.
   */
  MAX_AUDIT_LOG_FILE_MAX_BACKUP("navigator.client.max_num_audit_log", 10),

  /**
   * Interval between metrics updates.
   */
  METRICS_WRITE_INTERVAL("navigator.client.metrics_write_interval", 60000);

  /**
   * The name of this property. This is the actual property used in the configuration
   * file.
   */
  private final String name;

  /**
   * The default string value for this property. If this is not included, then there
   * is no default value.
   */
  private final String defaultStr;

  /**
   * The default int value for this property. Assumes that the value needs to be a
   * int. If this is not included, then there is no default value.
   */
  private final int defaultInt;

  /**
   * The defalt boolean value for this property.
   */
  private final boolean defaultBoolean;

  /**
   * Returns the configuration key, not the enum constant name.
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the property using the given properties.
   *
   * @param props properties used for configuring this instance of the client.
   * @return the string property or a default value
   */
  public String get(Properties props) {
    // Falls back to the string default, which is null for properties built with an int or boolean
    // default.
    return props.getProperty(name, defaultStr);
  }

  /**
   * @return the default int value. if no default, then 0 is returned.
   */
  public int getInt() {
    // Returns only the built-in default and never reads configuration; properties with a string
    // default return 0.
    return defaultInt;
  }

  /**
   * Gets the property using the given properties. assumes this property is an integer.
   *
   * @param props properties used for configuring this instance of the client.
   * @return the integer property or a default value. will throw a number format
   * exception if the underling parse from string to integer fails.
   */
  public int getInt(Properties props) {
    // don't use getInt here b/c that method may not take the props passed in.
    // even if this construct means that the properties are checked twice,
    // it make the reason for this function more obvious.
    String value = get(props);
    // A missing key with no string default uses the int default. A present but non-numeric value
    // throws NumberFormatException.
    if (value != null) {
      return Integer.parseInt(get(props));
    } else {
      return defaultInt;
    }
  }

  /**
   * Gets the property using the given properties. assumes this property is boolean.
   *
   * @param props properties used for configuring this instance of the client.
   * @return the boolean property or the default
   */
  public boolean getBoolean(Properties props) {
    String value = get(props);
    if (value != null) {
      // Boolean.parseBoolean is lenient: any text other than "true", ignoring case, gives false.
      return Boolean.parseBoolean(get(props));
    } else {
      return defaultBoolean;
    }

  }

  /**
   * Each overload fills only its own default, leaving the others at false, 0 or null. For example,
   * MAX_TRACKED_EVENTS has defaultInt 1024 and defaultStr null.
   */
  private ClientProperties(String name, String defaultValue) {
    this(name, false, 0, defaultValue);
  }

  private ClientProperties(String name, int defaultValue) {
    this(name, false, defaultValue, null);
  }

  private ClientProperties(String name, boolean defaultValue) {
    this(name, defaultValue, 0, null);
  }

  private ClientProperties(String name, boolean defaultBoolean, int defaultInt,
      String defaultString) {
    this.name = name;
    this.defaultStr = defaultString;
    this.defaultInt = defaultInt;
    this.defaultBoolean = defaultBoolean;
  }
}
