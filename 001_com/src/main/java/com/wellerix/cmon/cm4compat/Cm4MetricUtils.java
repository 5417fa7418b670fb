package com.wellerix.cmon.cm4compat;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for mapping CM4 metric names onto CM5 names. All lookup tables are immutable, so
 * the class holds no mutable state beyond its logger.
 */
public class Cm4MetricUtils {

  private static final Logger LOG = LoggerFactory.getLogger(Cm4MetricUtils.class);
  /**
   * Debug messages about unrecognized CM4 names go through this logger and are throttled to one
   * per 15 minutes.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * The lists of "Cm4EntityTypes" that may be present in CM4 metric names.
   */
  public static final ImmutableSet<String> CM4_ENTITY_TYPES =
      ImmutableSet.of(
          "ROLE", "DIRECTORY", "HOST", "FILESYSTEM", "SERVICE", "ATTEMPT", "ACTIVITY",
          "NETWORK_INTERFACE", "DISK", "CLUSTER", "FLUME_SOURCE", "FLUME_CHANNEL",
          "FLUME_SINK", "HDFS", "NAMENODE", "DATANODE", "SECONDARYNAMENODE", "JOURNALNODE",
          "HTTPFS", "FAILOVERCONTROLLER", "HBASE", "MASTER", "REGIONSERVER",
          "HBASETHRIFTSERVER", "HBASERESTSERVER", "MAPREDUCE", "JOBTRACKER", "TASKTRACKER",
          "MGMT", "ACTIVITYMONITOR", "SERVICEMONITOR", "HOSTMONITOR", "EVENTSERVER",
          "ALERTPUBLISHER", "REPORTSMANAGER", "NAVIGATOR", "ZOOKEEPER", "SERVER", "FLUME",
          "AGENT", "IMPALA", "IMPALAD", "STATESTORE", "HTABLE", "INTERNAL"
      );

  /**
   * A set of metric aliases which should not be used as aliases to certain metrics.
   */
  public static final ImmutableSet<String> BAD_ALIASES =
      ImmutableSet.of("local_assignments_total", "num_queries");

  /**
   * Contains metric names (just the prefix of the metric name without roleType) which are
   * succeeded by a Cm4AggregateType where the aggregation was lost in monitoring, and so
   * do not have a CM5 analogue.
   */
  public static final ImmutableSet<String> LOST_AGGREGATE_PREFIXES = ImmutableSet.of(
      "master_role_status",
      "num_running_master_role",
      "block_cache_hit_count",
      "dfs_green_datanodes",
      "dfs_yellow_datanodes",
      "dfs_num_datanodes",
      "dfs_num_namenodes",
      "hdfs_standby_namenode_status",
      "hbase_num_masters",
      "hbase_running_backup_masters",
      "hbase_green_running_backup_masters",
      "flume_green_agents",
      "flume_yellow_agents",
      "flume_num_agents",
      "hbase_green_regionservers",
      "hbase_yellow_regionservers",
      "impala_green_impalads",
      "impala_yellow_impalads",
      "impala_num_impalads",
      "hbase_num_regionservers",
      "read_requests_count",
      "tt_blacklisted",
      "clock_offset"
      );

  /**
   * Metrics whose names were changed in CM5.
   */
  @VisibleForTesting
  public static final ImmutableMap<String, String> CM4_CM5_RENAMED_METRICS =
      ImmutableMap.<String, String>builder()
          .put("block_cache_count", "block_cache_blocks_cached")
          .put("block_cache_free", "block_cache_free_size")
          .put("xceiver_count", "xceivers")
          .put("event_count", "events_stored")
          .put("get_block_locations_avg_time", "get_block_locations_rpc_avg_time")
          .put("get_block_locations_num_ops", "get_block_locations_rpc_num_ops")
          .put("pending_data_node_message_count", "pending_data_node_messages")
          .put("zk_server_avg_req_latency", "average_request_latency")
          .put("zk_server_data_node_count", "data_nodes")
          .put("zk_server_data_size", "data_size")
          .put("zk_server_data_watch_count", "data_watches")
          .put("zk_server_last_queued_epoch", "last_queued_epoch")
          .put("zk_server_last_queued_xid", "last_queued_xid")
          .put("zk_server_max_req_latency", "max_request_latency")
          .put("zk_server_min_req_latency", "min_request_latency")
          .put("zk_server_outstanding_req_count", "outstanding_requests")
          .put("live_backends", "statestore_live_backends")
          .put("zk_current_epoch", "current_epoch")
          .put("zk_current_xid", "current_xid")
          .put("total_static_bloom_size_kb", "static_bloom_size_kb")
          .put("total_static_index_size_kb", "static_index_size_kb")
          .build();

  /**
   * Maps a source entity type to base metric names whose source part was removed from the
   * canonical name. It is filled once in the static block below.
   */
  private static final ImmutableMap<String, ImmutableSet<String>> CM4_METRICS_WITH_REMOVED_SOURCES;

  private static final boolean COUNTER = true;

  static {
    ImmutableMap.Builder<String, ImmutableSet<String>> b = ImmutableMap.builder();

    b.put("CLUSTER",
        ImmutableSet.of("combine_input_records", "combine_output_records", "cpu_system",
            "cpu_user", "disk_read", "disk_write", "hdfs_read", "hdfs_write",
            "map_input_bytes", "map_input_records", "map_output_bytes",
            "map_output_records", "map_slots", "reduce_slots", "maps_running",
            "reduces_running", "reduces_running_in_reduce_phase",
            "reduces_running_in_shuffle_phase", "reduces_running_in_sort_phase",
            "reduce_input_groups", "reduce_input_records", "reduce_output_records",
            "reduce_shuffle_bytes", "spilled_records", "split_raw_bytes", "mem_rss",
            "mem_virtual"));

    // Built before any other static member reads it, so wasSourceRemoved always sees the full map.
    CM4_METRICS_WITH_REMOVED_SOURCES = b.build();
  }


  /** The metric names that changed in CM4 -&gt; CM5 that we want copied to the new names */
  public static final ImmutableMap<Pattern, String> CM4_CM5_QUERIES =
      new ImmutableMap.Builder<Pattern, String>()
          .put(Pattern.compile("select dt0\\(local_assignments_total_impalad_sum / " +
                  "assignments_total_impalad_sum\\) \\* 100 where entityName=(.*)",
                  Pattern.CASE_INSENSITIVE),
              "select 100 * total_local_assignments_rate_across_impalads / " +
                  "total_assignments_rate_across_impalads where entityName=%s")
          .build();

  /**
   * Aggregation suffixes that appear on CM4 metric names. These are the possible tails of
   * CM4 metric names.
   *
   */
  public static enum Cm4AggregationType {
    /**
     * Declaration order matters: extractCm4AggregateDetails takes the first suffix that matches.
     * "_weighted_avg" must come before "_avg", and "_avg_rate" must come after "_avg". A name
     * ending in "_avg_rate" does not end in "_avg", so it still falls through to AVG_RATE.
     */
    WEIGHTED_AVG("_weighted_avg", false),
    WEIGHTED_STD_DEV("_weighted_std_dev", false),
    AVG("_avg", false),
    MAX("_max", false),
    MIN("_min", false),
    STD_DEV("_std_dev", false),
    AVG_RATE("_avg_rate", true),
    MAX_RATE("_max_rate", true),
    MIN_RATE("_min_rate", true),
    STD_DEV_RATE("_std_dev_rate", true),
    SUM("_sum", true);

    /** The textual suffix that shows up in CM4 metric names */
    public final String cm4AggregationSuffix;

    /** True if this suffix may be the suffix on the base name for a counter metric, and
     * thus indicates that there might be a rate by the same name. Suffixes that are false
     * here strongly suggest that the base name is not a rate.
     */
    public final boolean mayBeCounterBaseMetric;

    /**
     * A null suffix is rejected here, so every constant has a suffix that endsWith can use.
     */
    private Cm4AggregationType(String cm4AggregationSuffix, boolean mayBeCounterBaseMetric) {
      Preconditions.checkNotNull(cm4AggregationSuffix);
      this.cm4AggregationSuffix = cm4AggregationSuffix;
      this.mayBeCounterBaseMetric = mayBeCounterBaseMetric;
    }
  }

  /**
   * Details about a CM4 metric being an aggregate of a role/entity.
   */
  public static class Cm4AggregateDetails {
    /** The name of the base metric in CM4 (ie before appending aggregation name) **/
    public final String cm4MetricName;

    /** The role/source-type that is being aggregated */
    public final String sourceEntityType;

    /** The type of aggregation that should be applied to the base metric */
    public final Cm4AggregationType type;

    /**
     * All three fields are required. A null in any of them fails here rather than during a later
     * lookup.
     */
    public Cm4AggregateDetails(String cm4MetricName, String sourceEntityType,
        Cm4AggregationType type) {
      Preconditions.checkNotNull(cm4MetricName);
      Preconditions.checkNotNull(sourceEntityType);
      Preconditions.checkNotNull(type);
      this.cm4MetricName = cm4MetricName;
      this.sourceEntityType = sourceEntityType;
      this.type = type;
    }
  }


  /**
   * An exact rename wins and skips the hive_server2 rewrite. Otherwise every "_hive_server2_" in
   * the name is replaced. Because the match needs underscores on both sides, a name that starts or
   * ends with hive_server2 is left unchanged.
   */
  public static String mungeCm4MetricName(String cm4MetricName) {
    Preconditions.checkNotNull(cm4MetricName);
    String mungedName = cm4MetricName;
    if (CM4_CM5_RENAMED_METRICS.containsKey(mungedName)) {
      return CM4_CM5_RENAMED_METRICS.get(mungedName);
    }

    // CM4 has hive_server2 and CM5 has hiveserver2
    mungedName = mungedName.replaceAll("_hive_server2_", "_hiveserver2_");

    return mungedName;
  }

  /**
   * Given a CM4 aggregate, find the corresponding metric (if any). First try to look up
   * the metric by the name of the base CM4 metric; if that fails, try munging the base
   * metric name and looking that up.
   * @param aggregate aggregate to munge
   * @param schema schema to do the lookup in
   * @return name of base metric, or null
   */
  public static String getBaseMetricNameForCm4AggregateName(Cm4AggregateDetails aggregate,
      MetricSchema schema) {
    // Both arguments are required. The result is the schema's canonical name, so an alias given in
    // CM4 comes back as the real name.
    Preconditions.checkNotNull(aggregate);
    Preconditions.checkNotNull(schema);

    // see if the metric is found when directly looked up.
    MetricInfo mInfo = schema.getMetricInfoByName(aggregate.cm4MetricName);
    if (null != mInfo) {
      // we found a metric
      return mInfo.getName(); // normalize away use of aliases
    }

    // no metric under un-munged name. Try again with munged name.
    String mungedNamed = mungeCm4AggregateName(aggregate.cm4MetricName);
    // Second attempt only, used when the raw CM4 name is unknown to the schema.
    mInfo = schema.getMetricInfoByName(mungedNamed);
    if (null != mInfo) {
      // we found a metric
      return mInfo.getName(); // normalize away use of aliases
    }

    return null; // no metric found
  }

  /**
   * Given a CM4 aggregate name, gives the string it should be translated to.
   * @param cm4MetricName name of CM4 metric to munge
   * @return munged name. Never returns null.
   */
  private static String mungeCm4AggregateName(String cm4MetricName) {
    String mungedName = cm4MetricName;
    // For example, "foo_time" becomes "foo_avg_time" and "foo_size" becomes "foo_avg_size". Only
    // one rewrite applies, and "_time" is checked first.
    if (cm4MetricName.endsWith("_time")) {
      int timeIndex = cm4MetricName.length() - "_time".length();  // strip _time, add _avg_time
      mungedName = cm4MetricName.substring(0, timeIndex) + "_avg_time";
    } else if (cm4MetricName.endsWith("_size")) {
      int sizeIndex = cm4MetricName.length() - "_size".length(); // strip _size, add _avg_size
      mungedName = cm4MetricName.substring(0, sizeIndex) + "_avg_size";
    }

    // The rename table and hive_server2 rewrite are applied after the suffix rewrite, so the
    // table's keys are matched against the already rewritten name.
    mungedName = mungeCm4MetricName(mungedName);

    return mungedName;
  }

  /**
   * Extract the details about an aggregate metric that came in from CM4, if present.
   * These are linear scans, so just keep this out of critical paths.
   * @param cm4AggregateName - metric name from CM4
   * @return extracted details, or null if not recognized.
   */
  public static Cm4AggregateDetails extractCm4AggregateDetails(String cm4AggregateName) {
    Preconditions.checkNotNull(cm4AggregateName);
    // Only the first matching suffix is tried. If it fails to split, null is returned even though
    // another suffix might have split the name.
    for (Cm4AggregationType type : Cm4AggregationType.values()) {
      String suffix = type.cm4AggregationSuffix;
      if (cm4AggregateName.endsWith(suffix)) {
        // we found a "tail" that looks right. Now try splitting. Let's work backwards,
        // since metric names, especially with aliases, tend to have _ in them
        int suffixStartIndex = cm4AggregateName.length() - suffix.length();
        // For example, a name that is exactly "_sum" has no base metric or source left.
        if (0 == suffixStartIndex) {
          // The whole name is just an aggregation suffix.
          if (THROTTLED_LOG.isDebugEnabled()) {
            THROTTLED_LOG.debug("Metric " + cm4AggregateName + " is an old aggregation " +
                "suffix.");
          }
          return null;
        }
        String metricNameWithSource = cm4AggregateName.substring(0, suffixStartIndex);
        // Example: "foo_bar_datanode" splits first at the last "_", giving metric "foo_bar" and
        // source "datanode". A split at index 0 is never tried, so the metric part is never empty.
        int splitIndex = metricNameWithSource.lastIndexOf("_");
        while (splitIndex > 0) {
          String possibleMetric = metricNameWithSource.substring(0, splitIndex);
          String possibleSource = metricNameWithSource.substring(splitIndex + 1);
          // Work from the end of the metric name forward, as soon as we find an entity name
          // we are done (assuming that the types are non-overlapping)
          if (CM4_ENTITY_TYPES.contains(possibleSource.toUpperCase())) {
            return new Cm4AggregateDetails(possibleMetric, possibleSource, type);
          }
          // Moves to the next "_" to the left. When none is left, -1 ends the loop.
          splitIndex = metricNameWithSource.lastIndexOf("_", splitIndex - 1);
        }

        // if we fall through the loop here, we've got a metric with a known tail but the
        // pre-tail does not look right.
        if (THROTTLED_LOG.isDebugEnabled()) {
          THROTTLED_LOG.debug("Metric " + cm4AggregateName + " ends with an aggregation " +
              "type but does not seem to be a known metric");
        }
        return null;
      }
    }
    return null; // if we get here, there was no match - don't output LOG message
  }

  /**
   * Detect whether the source was removed from a metric.
   * @param source the source to be searched for
   * @param metricOrAlias the name to search for, either canonical name or alias
   * @return true if the metricOrAlias was a source that was removed from
   *         the canonical name.
   */
  public static boolean wasSourceRemoved(String source, String metricOrAlias) {
    Preconditions.checkNotNull(source);
    Preconditions.checkNotNull(metricOrAlias);
    // Only sources present in the static map can report a removal. Any other source gives false.
    if (!CM4_METRICS_WITH_REMOVED_SOURCES.containsKey(source)) {
      return false; // source never had any details removed.
    }
    ImmutableSet<String> metrics = CM4_METRICS_WITH_REMOVED_SOURCES.get(source);

    return metrics.contains(metricOrAlias);
  }

  /**
   * Check whether the given metric is a metric that appeared in CM4 as an aggregate.
   *
   * @param metricOrAlias Name or alias of metric to search for.
   * @return true if metric is a CM4 aggregate whose base metric is deprecated or is
   *         found in the schema.
   */
  public static boolean isDeprecatedAggregate(String metricOrAlias, MetricSchema schema) {
    Preconditions.checkNotNull(metricOrAlias);
    Preconditions.checkNotNull(schema);
    Cm4AggregateDetails aggregate = extractCm4AggregateDetails(metricOrAlias);
    // Names that do not look like CM4 aggregates are never treated as deprecated.
    if (null == aggregate) {
      return false; // was not a cm4-style aggregate.
    }
    if (schema.getDeprecatedMetricNames().contains(aggregate.cm4MetricName)) {
      return true;
    }
    // Checks the renamed form too, so a deprecated CM5 name still matches its old CM4 spelling.
    if (schema.getDeprecatedMetricNames().contains(mungeCm4MetricName(aggregate.cm4MetricName))) {
      return true;
    }

    // Finding a live base metric in the schema also counts as deprecated here, because the CM4
    // aggregate spelling is obsolete.
    String newMetricName = getBaseMetricNameForCm4AggregateName(aggregate, schema);
    if (null != newMetricName) {
      return true;
    }
    return false;
  }
}
