/*
 * Lists metric units, each carrying the unit string that toString returns and flags for line chart
 * support, heatmap support and a required legend. A static map built from every constant lets
 * fromString turn a unit string back into its constant, while the I18n key methods build message
 * keys from the constant name instead. Every constant currently passes false for the legend flag.
 */
package com.wellerix.cmon;

import com.google.common.collect.ImmutableMap;

/**
 * An enum which represents all units that metrics can take.
 *
 * This enum isn't meant for display purposes. The string name of the unit
 * in question is stored as the enum value.
 */
public enum UnitEnum {
  /**
   * Arguments are the unit string, then the line, heatmap and legend flags; most countable units
   * enable both charts.
   */
  TASKS("tasks", true, true, false),
  SLOTS("slots", true, true, false),
  TIMESTAMP("timestamp", false, false, false), // Only continuous metrics can have line viz
  BYTES("bytes", true, true, false),
  ATTEMPT_STATUS("attempt status", false, false, false),
  PHASE("phase", false, false, false),
  PERCENT("percent", true, true, false),
  SECONDS("seconds", true, true, false),
  CPUS("CPUs", true, true, false),
  PROCESS_STATE("process state", false, false, false),
  RECORDS("records", true, true, false),
  GROUPS("groups", false, false, false),
  MS("ms", true, true, false),
  ACTIVITY_ID("activity id", false, false, false),
  TASKTRACKER_NAME("tasktracker name", false, false, false),
  /**
   * The fair scheduler units are the only ones that allow a line chart but not a heatmap.
   */
  FAIRSCHEDULAR_DEMAND("fairschedular demand", true, false, false),
  FAIRSCHEDULAR_FAIR_SHARE("fairschedular fair share", true, false, false),
  FAIRSCHEDULAR_MIN_SHARE("fairschedular min share", true, false, false),
  FAIRSCHEDULAR_RUNNING_TASKS("fairschedular running tasks", true, false, false),
  FAIRSCHEDULAR_WEIGHT("fairschedular weight", true, false, false),
  TASK_TYPE("task type", false, false, false),
  EVENTS("events", true, true, false),
  DIRECTORY("directory", false, false, false),
  MAPPER("mapper", false, false, false),
  COMBINER("combiner", false, false, false),
  REDUCER("reducer", false, false, false),
  ACTIVITY_QUEUE_NAME("activity queue name", false, false, false),
  PARENT_ID("parent id", false, false, false),
  ACTIVITY_TYPE("activity type", false, false, false),
  ACTIVITY_NAME("activity name", false, false, false),
  USER("user", false, false, false),
  GROUP("group", false, false, false),
  HOST("host", false, false, false),
  ACTIVITY_STATUS("activity status", false, false, false),
  PRIORITY("priority", false, false, false),
  PROGRESS("progress", true, true, false),
  OOZIE_JOB_ID("oozie job id", false, false, false),
  PIG_JOB_ID("pig job id", false, false, false),
  HIVE_JOB_ID("hive job id", false, false, false),
  HIVE_QUERY_STRING("hive query string", false, false, false),
  PIG_INP_SIGNATURES("pig inp signatures", false, false, false),
  PROCESS_USER("process user", false, false, false),
  DELEGATION_TOKEN_ID("delegation token id", false, false, false),
  IOS("ios", true, true, false),
  /**
   * Status and state style units such as this one allow a heatmap but not a line chart, so
   * getSingularNameI18nKey gives them the plural key.
   */
  STATUS("status", false, true, false),
  BLOCKS("blocks", true, true, false),
  REPLICAS("replicas", true, true, false),
  DATANODES("DataNodes", true, true, false),
  CANARY_HEALTH("canary health", false, false, false),
  KAISER_HEALTH("kaiser health", false, true, false),
  MASTERS("Masters", true, true, false),
  ACTIVITY_MONITORS("Activity Monitors", true, true, false),
  SERVICE_MONITORS("Service Monitors", true, true, false),
  EVENT_SERVERS("Event Servers", true, true, false),
  ALERT_PUBLISHERS("Alert Publishers", true, true, false),
  REPORT_MANAGERS("Report Managers", true, true, false),
  ROLE_STATUS("role status", false, true, false),
  HOST_MONITORS("Host Monitors", true, true, false),
  NAMENODES("NameNodes", true, true, false),
  NAVIGATORS("Navigators", true, true, false),
  OPERATIONS("operations", true, true, false),
  SAFE_MODE_STATUS("safe mode status", false, true, false),
  TRANSACTIONS("transactions", true, true, false),
  MASTER_CONNECTIVITY("master connectivity", false, true, false),
  VOLUMES("volumes", true, true, false),
  GARBAGE_COLLECTIONS("garbage collections", true, true, false),
  MEGABYTES("megabytes", true, true, false),
  THREADS("threads", true, true, false),
  FDS("fds", true, true, false),
  FAILURES("failures", true, true, false),
  SCM_HEALTH("SCM health", false, true, false),
  SCM_ROLE_STATE("SCM role state", false, true, false),
  SCM_SERVICE_STATE("SCM service state", false, true, false),
  SCM_HEALTH_REASON("SCM health reason", false, false, false),
  SUBJECT_STATUS("subject status", false, false, false),
  LOAD_AVERAGE("load average", true, true, false),
  PAGES("pages", true, true, false),
  SERVERS("servers", true, true, false),
  ITEMS("items", true, true, false),
  STORES("stores", true, true, false),
  FILES("files", true, true, false),
  TASKTRACKERS("tasktrackers", true, true, false),
  JOBS("jobs", true, true, false),
  BLACKLISTED_STATUS("blacklisted status", false, true, false),
  MESSAGES("messages", true, true, false),
  RUNS("runs", true, true, false),
  DUPLEX_MODE("duplex mode", false, true, false),
  NETWORK_INTERFACES("network interfaces", true, true, false),
  PACKETS("packets", true, true, false),
  ERRORS("errors", true, true, false),
  COLLISIONS("collisions", true, true, false),
  CONNECTIONS("connections", true, true, false),
  UPGRADE_STATUS("upgrade status", false, true, false),
  DIRECTORIES("directories", true, true, false),
  WEB_METRIC_COLLECTION_STATUS("web metric collection status", false, true, false),
  DIRECTORY_STATUS("directory status", false, true, false),
  ZOOKEEPER_XID("zookeeper xid", true, true, false),
  ZOOKEEPER_SERVER_MODE("zookeeper server mode", false, true, false),
  IMPALA_DAEMONS("Impala Daemons", true, true, false),
  AGENTS("agents", true, true, false),
  BATCHES("batches", true, true, false),
  ZNODES("znodes", true, true, false),
  WATCHES("watches", true, true, false),
  REQUESTS("requests", true, true, false),
  SCM_PROCESS_STATE("SCM process state", false, true, false),
  ASSIGNMENTS("assignments", true, true, false),
  BACKENDS("backends", true, true, false),
  SYNC_STATUS("sync status", false, true, false),
  HEARTBEATS("heartbeats", true, true, false),
  TRANSCEIVERS("transceivers", true, true, false),
  XID("xid", true, true, false),
  QUERIES("queries", true, true, false),
  EPOCH("epoch", true, true, false),
  JOURNALNODES("journalnodes", true, true, false),
  TRANSACTION_ID("transaction id", false, false, false),
  MICROS("micros", true, true, false),
  SUCCESSES("successes", true, true, false),
  UPDATES("updates", true, true, false),
  SINKS("sinks", true, true, false),
  SOURCES("sources", true, true, false),
  REGIONS("regions", true, true, false),
  HITS("hits", true, true, false),
  MISSES("misses", true, true, false),
  NANOS("nanos", true, true, false),
  KILOBYTES("kilobytes", true, true, false),
  EXCEPTIONS("exceptions", true, true, false),
  QUERY_FRAGMENTS("query fragments", true, true, false),
  SCAN_RANGES("scan ranges", true, true, false),
  BUFFERS("buffers", true, true, false),
  UNEXPECTED_EXITS("unexpected exits", false, false, false),
  CLIENTS("clients", true, true, false),
  JOBTRACKERS("JobTrackers", true, true, false)
  ;

  /**
   * Keyed by the exact unit string, so lookups are case-sensitive and spaces count.
   */
  private static final ImmutableMap<String, UnitEnum> FROM_STRING;
  static {
    ImmutableMap.Builder<String, UnitEnum> b = ImmutableMap.builder();
    for (UnitEnum unit : UnitEnum.values()) {
      // The builder throws on a duplicate key at build time, so a new constant reusing an existing
      // unit string would make class initialization fail.
      b.put(unit.toString(), unit);
    }
    FROM_STRING = b.build();
  }

  /**
   * Distinct from the constant name given by name(): DATANODES has the string DataNodes here.
   */
  private final String name;
  /**
   * Read by getSingularNameI18nKey as well as its getter, so it also picks which message key
   * family a unit uses.
   */
  private final boolean supportsLineVisualization;
  private final boolean supportsHeatmapVisualization;
  private final boolean requiresLegend;

  private UnitEnum(String name, boolean supportsLineVisualization, boolean supportsHeatmapVisualization, boolean requiresLegend) {
    this.name = name;
    this.supportsLineVisualization = supportsLineVisualization;
    this.supportsHeatmapVisualization = supportsHeatmapVisualization;
    this.requiresLegend = requiresLegend;
  }

  /**
   * Matches the unit string exactly: "ms" gives MS, while "MS" or "datanodes" give null because
   * the stored strings are "ms" and "DataNodes".
   */
  public static UnitEnum fromString(String units) {
    return FROM_STRING.get(units);
  }

  /** Returns true if the current enum should be visualized as a line chart */
  public boolean supportsLineVisualization() {
    return supportsLineVisualization;
  }

  /** Returns true if the current enum should be visualized as a heatmap */
  public boolean supportsHeatmapVisualization() {
    return supportsHeatmapVisualization;
  }

  /** Returns true if this unit should always be displayed along with a unit
   *  legend. */
  public boolean requiresLegend() {
    return requiresLegend;
  }

  /** Returns the I18n key for the plural name of this unit, suitable for a
   * metric list/table */
  public String getNameI18nKey() {
    // Built from the lower-cased constant name rather than the unit string, so
    // FAIRSCHEDULAR_FAIR_SHARE gives message.units.fairschedular_fair_share and DATANODES gives
    // message.units.datanodes.
    return "message.units." + name().toLowerCase();
  }

  /** Returns the I18n key for the singular name of this unit if the unit
   * supports line visualization, otherwise the plural key */
  public String getSingularNameI18nKey() {
    // For example MS gives message.units.singular.ms, while STATUS, which has no line chart
    // support, falls back to message.units.status.
    if (supportsLineVisualization) {
      return "message.units.singular." + name().toLowerCase();
    } else {
      return getNameI18nKey();
    }
  }

  @Override
  public String toString() {
    // Returns the unit string, which the fromString map is keyed on, so changing it changes
    // lookups as well.
    return name;
  }

}
