/*
 * Builds one registry for the whole process that maps integer metric ids to single MetricEnum
 * instances. Class initialization creates every constant in declaration order, and each
 * constructor call stores its instance in the concurrent map BY_ID. Later, addToMap adds nameless
 * instances for ids that no constant claims, and getById and fromId read the map back, returning
 * null for any id that has not been registered. The map is the only mutable state, and the
 * constructor refuses a second stored instance for an id, so reference equality, the id and
 * hashCode agree for every registered metric. toString yields the schema name given to a constant,
 * or a name built from the id for an instance from addToMap.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

/**
 * The metrics the code names, by their ids in the metric schema: the lower-cased field name of
 * each constant is its metric name there. The metrics of a loaded schema that no constant names
 * (aggregates and the further subject status metrics) join the registry through addToMap. There is
 * one instance per id.
 */
public final class MetricEnum implements MetricDescription {
  /**
   * Every path through the class shares this map: the constructor writes it, and addToMap, getById
   * and fromId read it. It must stay declared above the constants, because static fields
   * initialize in text order. If it came after them, the first constant's constructor would call
   * putIfAbsent on a field that is still null, and the class would fail to initialize. A
   * concurrent map lets addToMap run on several threads at once, and its putIfAbsent is the single
   * atomic step that decides which instance owns an id. No method here removes entries, so the map
   * only grows.
   */
  private static final ConcurrentMap<Integer, MetricEnum> BY_ID = Maps.newConcurrentMap();

  /**
   * Each constant line creates the instance and also, through the constructor, registers it under
   * its id. All of them are therefore in BY_ID before any static method of the class can run, so
   * getById(1) returns this object even if no schema has been loaded. The name is a string literal
   * and is not derived from the field name. Renaming a field leaves the schema name and toString
   * unchanged, so both must be edited if they are meant to match.
   */
  public static final MetricEnum ABSOLUTE_USED_CAPACITY = new MetricEnum(1, "absolute_used_capacity");
  public static final MetricEnum ACTIVE_APPLICATIONS = new MetricEnum(2, "active_applications");
  public static final MetricEnum ACTIVE_APPLICATIONS_CUMULATIVE = new MetricEnum(3, "active_applications_cumulative");
  public static final MetricEnum ACTIVE_USERS = new MetricEnum(4, "active_users");
  public static final MetricEnum ACTIVE_USERS_CUMULATIVE = new MetricEnum(5, "active_users_cumulative");
  public static final MetricEnum ACTIVITY_MONITOR_KAISER_HEALTH = new MetricEnum(6, "activity_monitor_kaiser_health");
  public static final MetricEnum ACTIVITY_NAME = new MetricEnum(7, "activity_name");
  public static final MetricEnum ACTIVITY_STATUS = new MetricEnum(8, "activity_status");
  public static final MetricEnum ACTIVITY_TYPE = new MetricEnum(9, "activity_type");
  public static final MetricEnum AGENT_CERT_EXPIRY = new MetricEnum(10, "agent_cert_expiry");
  /**
   * Its id, 178, is out of step with the constants around it, which run 10, 12, 13; id 11 is
   * carried by FINISH_TIME further down. Lookups go only by the number, so a line's position in
   * this list has no effect. Changing either id moves that metric to another schema entry, and
   * picking an id already in use makes class initialization throw.
   */
  public static final MetricEnum AGGREGATE_CONTAINERS_ALLOCATED = new MetricEnum(178, "aggregate_containers_allocated");
  /**
   * Numbering resumes at 12 here. A new constant must take an id that no other line uses: reusing
   * 12, for instance, would make the second constructor call throw while the class initializes,
   * and no metric in the class could be used after that.
   */
  public static final MetricEnum AGGREGATE_CONTAINERS_ALLOCATED_CUMULATIVE = new MetricEnum(12, "aggregate_containers_allocated_cumulative");
  public static final MetricEnum AGGREGATE_CONTAINERS_RELEASED = new MetricEnum(13, "aggregate_containers_released");
  public static final MetricEnum AGGREGATE_CONTAINERS_RELEASED_CUMULATIVE = new MetricEnum(14, "aggregate_containers_released_cumulative");
  public static final MetricEnum ALERTS = new MetricEnum(15, "alerts");
  public static final MetricEnum ALERT_PUBLISHER_KAISER_HEALTH = new MetricEnum(16, "alert_publisher_kaiser_health");
  /**
   * After id 17 the next constant is 33, so ids 18 through 32 have no constant. Every constant
   * whose name ends in SUBJECT_STATUS_1 is followed by such a gap of exactly 15 unused ids; there
   * are ten of them in the list. getById returns null for an id in a gap until addToMap registers
   * it, and the resulting instance prints as, for example, metric_18.
   */
  public static final MetricEnum ALERT_PUBLISHER_SUBJECT_STATUS_1 = new MetricEnum(17, "alert_publisher_subject_status_1");
  public static final MetricEnum ALLOCATED_CONTAINERS = new MetricEnum(33, "allocated_containers");
  public static final MetricEnum ALLOCATED_CONTAINERS_CUMULATIVE = new MetricEnum(34, "allocated_containers_cumulative");
  public static final MetricEnum ALLOCATED_MEMORY_MB = new MetricEnum(35, "allocated_memory_mb");
  public static final MetricEnum ALLOCATED_MEMORY_MB_CUMULATIVE = new MetricEnum(36, "allocated_memory_mb_cumulative");
  public static final MetricEnum ALLOCATED_VCORES = new MetricEnum(37, "allocated_vcores");
  public static final MetricEnum ALLOCATED_VCORES_CUMULATIVE = new MetricEnum(38, "allocated_vcores_cumulative");
  public static final MetricEnum AMON_ACTIVITY_MONITOR_DROPS = new MetricEnum(39, "amon_activity_monitor_drops");
  public static final MetricEnum AMON_ACTIVITY_TREE_DROPS = new MetricEnum(40, "amon_activity_tree_drops");
  /**
   * The constants skip from 41 to 57, so ids 42 through 56 exist in the registry only once
   * addToMap has added them, each without a name.
   */
  public static final MetricEnum AMON_SUBJECT_STATUS_1 = new MetricEnum(41, "amon_subject_status_1");
  public static final MetricEnum APPS_COMPLETED = new MetricEnum(57, "apps_completed");
  public static final MetricEnum APPS_COMPLETED_CUMULATIVE = new MetricEnum(58, "apps_completed_cumulative");
  public static final MetricEnum APPS_FAILED = new MetricEnum(59, "apps_failed");
  public static final MetricEnum APPS_FAILED_CUMULATIVE = new MetricEnum(60, "apps_failed_cumulative");
  public static final MetricEnum APPS_INGESTED = new MetricEnum(61, "apps_ingested");
  public static final MetricEnum APPS_KILLED = new MetricEnum(62, "apps_killed");
  public static final MetricEnum APPS_KILLED_CUMULATIVE = new MetricEnum(63, "apps_killed_cumulative");
  public static final MetricEnum APPS_PENDING = new MetricEnum(64, "apps_pending");
  public static final MetricEnum APPS_PENDING_CUMULATIVE = new MetricEnum(65, "apps_pending_cumulative");
  public static final MetricEnum APPS_RUNNING = new MetricEnum(66, "apps_running");
  public static final MetricEnum APPS_RUNNING_BETWEEN_300TO1440_MINS = new MetricEnum(67, "apps_running_between_300to1440_mins");
  public static final MetricEnum APPS_RUNNING_BETWEEN_300TO1440_MINS_CUMULATIVE = new MetricEnum(68, "apps_running_between_300to1440_mins_cumulative");
  public static final MetricEnum APPS_RUNNING_BETWEEN_60TO300_MINS = new MetricEnum(69, "apps_running_between_60to300_mins");
  public static final MetricEnum APPS_RUNNING_BETWEEN_60TO300_MINS_CUMULATIVE = new MetricEnum(70, "apps_running_between_60to300_mins_cumulative");
  public static final MetricEnum APPS_RUNNING_CUMULATIVE = new MetricEnum(71, "apps_running_cumulative");
  public static final MetricEnum APPS_RUNNING_OVER_1440_MINS = new MetricEnum(72, "apps_running_over_1440_mins");
  public static final MetricEnum APPS_RUNNING_OVER_1440_MINS_CUMULATIVE = new MetricEnum(73, "apps_running_over_1440_mins_cumulative");
  public static final MetricEnum APPS_RUNNING_WITHIN_60_MINS = new MetricEnum(74, "apps_running_within_60_mins");
  public static final MetricEnum APPS_RUNNING_WITHIN_60_MINS_CUMULATIVE = new MetricEnum(75, "apps_running_within_60_mins_cumulative");
  public static final MetricEnum APPS_SUBMITTED = new MetricEnum(76, "apps_submitted");
  public static final MetricEnum APPS_SUBMITTED_CUMULATIVE = new MetricEnum(77, "apps_submitted_cumulative");
  public static final MetricEnum ASSIGNMENTS_TOTAL_IMPALAD_SUM = new MetricEnum(78, "assignments_total_impalad_sum");
  public static final MetricEnum ATTEMPT_STATUS = new MetricEnum(79, "attempt_status");
  public static final MetricEnum AUTH_SERVICE_LOGIN_FAILURES = new MetricEnum(80, "auth_service_login_failures");
  public static final MetricEnum AVAILABLE_ENTROPY = new MetricEnum(81, "available_entropy");
  public static final MetricEnum AVAILABLE_MEMORY_MB = new MetricEnum(82, "available_memory_mb");
  public static final MetricEnum AVAILABLE_VCORES = new MetricEnum(83, "available_vcores");
  public static final MetricEnum AVERAGE_REQUEST_LATENCY = new MetricEnum(84, "average_request_latency");
  public static final MetricEnum BLOCKS_TOTAL = new MetricEnum(85, "blocks_total");
  public static final MetricEnum BLOCKS_WITH_CORRUPT_REPLICAS = new MetricEnum(86, "blocks_with_corrupt_replicas");
  public static final MetricEnum BLOCK_CAPACITY = new MetricEnum(87, "block_capacity");
  public static final MetricEnum BYTES_READ = new MetricEnum(88, "bytes_read");
  public static final MetricEnum CACHE_NEEDED = new MetricEnum(89, "cache_needed");
  public static final MetricEnum CACHE_USED = new MetricEnum(90, "cache_used");
  public static final MetricEnum CALLABLEQUEUE_QUEUE_SIZE_HISTOGRAM_AVG = new MetricEnum(91, "callablequeue_queue_size_histogram_avg");
  public static final MetricEnum CANARY_DURATION = new MetricEnum(92, "canary_duration");
  public static final MetricEnum CANARY_HEALTH = new MetricEnum(93, "canary_health");
  public static final MetricEnum CAPACITY = new MetricEnum(94, "capacity");
  public static final MetricEnum CAPACITY_FREE = new MetricEnum(95, "capacity_free");
  public static final MetricEnum CAPACITY_USED = new MetricEnum(96, "capacity_used");
  public static final MetricEnum CHANNEL_CAPACITY = new MetricEnum(97, "channel_capacity");
  public static final MetricEnum CHECKPOINTING_NODE_UPTIME = new MetricEnum(98, "checkpointing_node_uptime");
  public static final MetricEnum CLOCK_OFFSET = new MetricEnum(99, "clock_offset");
  public static final MetricEnum CM_CLOCK_OFFSET_WITH_SMON = new MetricEnum(100, "cm_clock_offset_with_smon");
  public static final MetricEnum CM_COMMAND_STORAGE_DIR_FREE_SPACE = new MetricEnum(101, "cm_command_storage_dir_free_space");
  public static final MetricEnum CM_EMBEDDED_DATABASE_FREE_SPACE = new MetricEnum(102, "cm_embedded_database_free_space");
  public static final MetricEnum COMBINER = new MetricEnum(103, "combiner");
  public static final MetricEnum COMPACTION_QUEUE_SIZE = new MetricEnum(104, "compaction_queue_size");
  public static final MetricEnum COMPLETED_QUERY_MONITORING_FAILURE = new MetricEnum(105, "completed_query_monitoring_failure");
  public static final MetricEnum CONNECTION_CREATED_COUNT = new MetricEnum(106, "connection_created_count");
  public static final MetricEnum CPU_PERCENT = new MetricEnum(107, "cpu_percent");
  public static final MetricEnum CPU_SYSTEM = new MetricEnum(108, "cpu_system");
  public static final MetricEnum CPU_USER = new MetricEnum(109, "cpu_user");
  public static final MetricEnum CURRENT_EPOCH = new MetricEnum(110, "current_epoch");
  public static final MetricEnum CURRENT_LAG_TXNS_NAMENODE = new MetricEnum(111, "current_lag_txns_namenode");
  public static final MetricEnum CURRENT_XID = new MetricEnum(112, "current_xid");
  public static final MetricEnum DATANODE_NAMENODE_CONNECTIONS_BAD = new MetricEnum(113, "datanode_namenode_connections_bad");
  public static final MetricEnum DATANODE_NAMENODE_CONNECTIONS_GOOD = new MetricEnum(114, "datanode_namenode_connections_good");
  public static final MetricEnum DATANODE_NAMENODE_CONNECTIONS_UNKNOWN = new MetricEnum(115, "datanode_namenode_connections_unknown");
  public static final MetricEnum DATA_LOCAL_MAPS = new MetricEnum(116, "data_local_maps");
  public static final MetricEnum DATA_NODES = new MetricEnum(117, "data_nodes");
  public static final MetricEnum DATA_SIZE = new MetricEnum(118, "data_size");
  public static final MetricEnum DATA_WATCHES = new MetricEnum(119, "data_watches");
  public static final MetricEnum DEAD_DATANODES = new MetricEnum(120, "dead_datanodes");
  /**
   * DECOMISSIONING_DATANODES and DECOMMISSIONING_DATANODES on the next line are two distinct
   * metrics, with ids 121 and 122 and different name strings. Each is its own registry entry, so
   * removing or renaming one leaves the other in place, and a lookup of 121 never returns the 122
   * instance.
   */
  public static final MetricEnum DECOMISSIONING_DATANODES = new MetricEnum(121, "decomissioning_datanodes");
  public static final MetricEnum DECOMMISSIONING_DATANODES = new MetricEnum(122, "decommissioning_datanodes");
  public static final MetricEnum DELETED_DOCS = new MetricEnum(123, "deleted_docs");
  public static final MetricEnum DFS_CAPACITY = new MetricEnum(124, "dfs_capacity");
  public static final MetricEnum DFS_CAPACITY_USED = new MetricEnum(125, "dfs_capacity_used");
  public static final MetricEnum DFS_CAPACITY_USED_NON_HDFS = new MetricEnum(126, "dfs_capacity_used_non_hdfs");
  public static final MetricEnum DFS_GREEN_DATANODES = new MetricEnum(127, "dfs_green_datanodes");
  public static final MetricEnum DFS_NUM_DATANODES = new MetricEnum(128, "dfs_num_datanodes");
  public static final MetricEnum DFS_NUM_NAMENODES = new MetricEnum(129, "dfs_num_namenodes");
  public static final MetricEnum DFS_YELLOW_DATANODES = new MetricEnum(130, "dfs_yellow_datanodes");
  public static final MetricEnum DIRECTORY_STATUS = new MetricEnum(131, "directory_status");
  public static final MetricEnum DISK_READ = new MetricEnum(132, "disk_read");
  public static final MetricEnum DISK_WRITE = new MetricEnum(133, "disk_write");
  public static final MetricEnum DNS_NAME_RESOLUTION_DURATION = new MetricEnum(134, "dns_name_resolution_duration");
  public static final MetricEnum DNS_NAME_RESOLUTION_STATUS = new MetricEnum(135, "dns_name_resolution_status");
  public static final MetricEnum DN_BYTES_READ = new MetricEnum(136, "dn_bytes_read");
  public static final MetricEnum DN_BYTES_WRITTEN = new MetricEnum(137, "dn_bytes_written");
  public static final MetricEnum DN_NUM_LOCAL_READS = new MetricEnum(138, "dn_num_local_reads");
  public static final MetricEnum DN_NUM_LOCAL_WRITES = new MetricEnum(139, "dn_num_local_writes");
  public static final MetricEnum DN_NUM_REMOTE_READS = new MetricEnum(140, "dn_num_remote_reads");
  public static final MetricEnum DN_NUM_REMOTE_WRITES = new MetricEnum(141, "dn_num_remote_writes");
  public static final MetricEnum DUPLEX_MODE = new MetricEnum(142, "duplex_mode");
  public static final MetricEnum DURATION = new MetricEnum(143, "duration");
  public static final MetricEnum DURATION_COVERED = new MetricEnum(144, "duration_covered");
  public static final MetricEnum EVENTS_STORED = new MetricEnum(145, "events_stored");
  public static final MetricEnum EVENT_CAPACITY = new MetricEnum(146, "event_capacity");
  public static final MetricEnum EVENT_RECEIVED_COUNT = new MetricEnum(147, "event_received_count");
  public static final MetricEnum EVENT_SERVER_KAISER_HEALTH = new MetricEnum(148, "event_server_kaiser_health");
  /**
   * The constants jump from 149 to 165, so ids 150 through 164 reach the registry only through
   * addToMap.
   */
  public static final MetricEnum EVENT_SERVER_SUBJECT_STATUS_1 = new MetricEnum(149, "event_server_subject_status_1");
  public static final MetricEnum EVENT_WRITER_DROPS = new MetricEnum(165, "event_writer_drops");
  public static final MetricEnum EXCESS_BLOCKS = new MetricEnum(166, "excess_blocks");
  public static final MetricEnum EXECUTING_QUERY_MONITORING_FAILURE = new MetricEnum(167, "executing_query_monitoring_failure");
  public static final MetricEnum EXPIRED_HEARTBEATS = new MetricEnum(168, "expired_heartbeats");
  public static final MetricEnum FAIR_SHARE_MB = new MetricEnum(169, "fair_share_mb");
  public static final MetricEnum FAIR_SHARE_MB_CUMULATIVE = new MetricEnum(170, "fair_share_mb_cumulative");
  public static final MetricEnum FAIR_SHARE_VCORES = new MetricEnum(171, "fair_share_vcores");
  public static final MetricEnum FAIR_SHARE_VCORES_CUMULATIVE = new MetricEnum(172, "fair_share_vcores_cumulative");
  public static final MetricEnum FD_MAX = new MetricEnum(173, "fd_max");
  public static final MetricEnum FD_OPEN = new MetricEnum(174, "fd_open");
  public static final MetricEnum FILES_CACHED = new MetricEnum(175, "files_cached");
  public static final MetricEnum FILES_NEEDED = new MetricEnum(176, "files_needed");
  /**
   * The next line breaks the rising sequence with id 11, and FLUME_GREEN_AGENTS then continues at
   * 179. The 178 in between is held by AGGREGATE_CONTAINERS_ALLOCATED near the top.
   */
  public static final MetricEnum FILES_TOTAL = new MetricEnum(177, "files_total");
  /**
   * Carries id 11, the value missing between 10 and 12 at the top of the list. getById(11)
   * therefore yields this constant, and its toString gives finish_time.
   */
  public static final MetricEnum FINISH_TIME = new MetricEnum(11, "finish_time");
  public static final MetricEnum FLUME_GREEN_AGENTS = new MetricEnum(179, "flume_green_agents");
  public static final MetricEnum FLUME_NUM_AGENTS = new MetricEnum(180, "flume_num_agents");
  public static final MetricEnum FLUME_YELLOW_AGENTS = new MetricEnum(181, "flume_yellow_agents");
  public static final MetricEnum FLUSH_QUEUE_SIZE = new MetricEnum(182, "flush_queue_size");
  public static final MetricEnum FSYNC_THRESHOLD_EXCEED_COUNT = new MetricEnum(183, "fsync_threshold_exceed_count");
  public static final MetricEnum GROUP = new MetricEnum(184, "group");
  public static final MetricEnum GUARANTEED_MB = new MetricEnum(185, "guaranteed_mb");
  public static final MetricEnum GUARANTEED_VCORES = new MetricEnum(186, "guaranteed_vcores");
  public static final MetricEnum HBASE_GREEN_REGIONSERVERS = new MetricEnum(187, "hbase_green_regionservers");
  public static final MetricEnum HBASE_GREEN_RUNNING_BACKUP_MASTERS = new MetricEnum(188, "hbase_green_running_backup_masters");
  public static final MetricEnum HBASE_NUM_MASTERS = new MetricEnum(189, "hbase_num_masters");
  public static final MetricEnum HBASE_NUM_REGIONSERVERS = new MetricEnum(190, "hbase_num_regionservers");
  public static final MetricEnum HBASE_OP_CHECKANDPUT_COUNT = new MetricEnum(191, "hbase_op_checkandput_count");
  public static final MetricEnum HBASE_OP_CHECKANDPUT_LATENCY = new MetricEnum(192, "hbase_op_checkandput_latency");
  public static final MetricEnum HBASE_OP_GET_COUNT = new MetricEnum(193, "hbase_op_get_count");
  public static final MetricEnum HBASE_OP_GET_LATENCY = new MetricEnum(194, "hbase_op_get_latency");
  public static final MetricEnum HBASE_OP_ICV_COUNT = new MetricEnum(195, "hbase_op_icv_count");
  public static final MetricEnum HBASE_OP_ICV_LATENCY = new MetricEnum(196, "hbase_op_icv_latency");
  public static final MetricEnum HBASE_OP_MULTIPUT_COUNT = new MetricEnum(197, "hbase_op_multiput_count");
  public static final MetricEnum HBASE_OP_MULTIPUT_LATENCY = new MetricEnum(198, "hbase_op_multiput_latency");
  public static final MetricEnum HBASE_OP_MULTI_COUNT = new MetricEnum(199, "hbase_op_multi_count");
  public static final MetricEnum HBASE_OP_MULTI_LATENCY = new MetricEnum(200, "hbase_op_multi_latency");
  public static final MetricEnum HBASE_OP_PUT_COUNT = new MetricEnum(201, "hbase_op_put_count");
  public static final MetricEnum HBASE_OP_PUT_LATENCY = new MetricEnum(202, "hbase_op_put_latency");
  public static final MetricEnum HBASE_RUNNING_BACKUP_MASTERS = new MetricEnum(203, "hbase_running_backup_masters");
  public static final MetricEnum HBASE_YELLOW_REGIONSERVERS = new MetricEnum(204, "hbase_yellow_regionservers");
  public static final MetricEnum HBCK_DURATION = new MetricEnum(205, "hbck_duration");
  public static final MetricEnum HDFS_CHECKPOINT_PERIOD = new MetricEnum(206, "hdfs_checkpoint_period");
  public static final MetricEnum HDFS_CHECKPOINT_TRANSACTION_LIMIT = new MetricEnum(207, "hdfs_checkpoint_transaction_limit");
  public static final MetricEnum HDFS_READ = new MetricEnum(208, "hdfs_read");
  public static final MetricEnum HDFS_SAFE_MODE = new MetricEnum(209, "hdfs_safe_mode");
  public static final MetricEnum HDFS_STANDBY_NAMENODE_KAISER_HEALTH = new MetricEnum(210, "hdfs_standby_namenode_kaiser_health");
  public static final MetricEnum HDFS_STANDBY_NAMENODE_STATUS = new MetricEnum(211, "hdfs_standby_namenode_status");
  public static final MetricEnum HDFS_UPGRADE_STATUS = new MetricEnum(212, "hdfs_upgrade_status");
  public static final MetricEnum HDFS_WRITE = new MetricEnum(213, "hdfs_write");
  public static final MetricEnum HEALTH_BAD = new MetricEnum(214, "health_bad");
  public static final MetricEnum HEALTH_CONCERNING = new MetricEnum(215, "health_concerning");
  public static final MetricEnum HEALTH_DISABLED = new MetricEnum(216, "health_disabled");
  public static final MetricEnum HEALTH_GOOD = new MetricEnum(217, "health_good");
  public static final MetricEnum HEALTH_UNKNOWN = new MetricEnum(218, "health_unknown");
  public static final MetricEnum HMON_HOST_DROPS = new MetricEnum(219, "hmon_host_drops");
  /**
   * The constants jump from 220 to 236, leaving ids 221 through 235 to addToMap.
   */
  public static final MetricEnum HMON_SUBJECT_STATUS_1 = new MetricEnum(220, "hmon_subject_status_1");
  public static final MetricEnum HOST = new MetricEnum(236, "host");
  public static final MetricEnum HOST_HEALTH = new MetricEnum(237, "host_health");
  public static final MetricEnum HOST_MONITOR_KAISER_HEALTH = new MetricEnum(238, "host_monitor_kaiser_health");
  /**
   * The constants jump from 239 to 255, leaving ids 240 through 254 to addToMap.
   */
  public static final MetricEnum HOST_SUBJECT_STATUS_1 = new MetricEnum(239, "host_subject_status_1");
  /**
   * This constant, a metric whose schema name is id, is separate from the int field id declared
   * below. Java tells the two apart by case, so MetricEnum.ID.id evaluates to 255.
   */
  public static final MetricEnum ID = new MetricEnum(255, "id");
  public static final MetricEnum IMPALA_GREEN_IMPALADS = new MetricEnum(256, "impala_green_impalads");
  public static final MetricEnum IMPALA_NUM_IMPALADS = new MetricEnum(257, "impala_num_impalads");
  public static final MetricEnum IMPALA_YELLOW_IMPALADS = new MetricEnum(258, "impala_yellow_impalads");
  public static final MetricEnum INDEX_SIZE = new MetricEnum(259, "index_size");
  public static final MetricEnum JOBS_COMPLETED = new MetricEnum(260, "jobs_completed");
  public static final MetricEnum JOBS_FAILED = new MetricEnum(261, "jobs_failed");
  public static final MetricEnum JOBS_KILLED = new MetricEnum(262, "jobs_killed");
  public static final MetricEnum JOBS_RUNNING = new MetricEnum(263, "jobs_running");
  public static final MetricEnum JOURNALNODES_IN_SYNC = new MetricEnum(264, "journalnodes_in_sync");
  public static final MetricEnum JOURNALNODES_OUT_OF_SYNC = new MetricEnum(265, "journalnodes_out_of_sync");
  public static final MetricEnum JOURNAL_TRANSACTION_LAST_APPLIED_OR_WRITTEN_TXID = new MetricEnum(266, "journal_transaction_last_applied_or_written_txid");
  public static final MetricEnum JOURNAL_TRANSACTION_MOST_RECENT_CHECKPOINT_TXID = new MetricEnum(267, "journal_transaction_most_recent_checkpoint_txid");
  public static final MetricEnum JVM_BLOCKED_THREADS = new MetricEnum(268, "jvm_blocked_threads");
  public static final MetricEnum JVM_GC_COUNT = new MetricEnum(269, "jvm_gc_count");
  public static final MetricEnum JVM_GC_TIME_MS = new MetricEnum(270, "jvm_gc_time_ms");
  public static final MetricEnum JVM_HEAP_COMMITTED_MB = new MetricEnum(271, "jvm_heap_committed_mb");
  public static final MetricEnum JVM_HEAP_USED_MB = new MetricEnum(272, "jvm_heap_used_mb");
  public static final MetricEnum JVM_MAX_MEMORY_MB = new MetricEnum(273, "jvm_max_memory_mb");
  public static final MetricEnum JVM_NEW_THREADS = new MetricEnum(274, "jvm_new_threads");
  public static final MetricEnum JVM_NON_HEAP_COMMITTED_MB = new MetricEnum(275, "jvm_non_heap_committed_mb");
  public static final MetricEnum JVM_NON_HEAP_USED_MB = new MetricEnum(276, "jvm_non_heap_used_mb");
  public static final MetricEnum JVM_RUNNABLE_THREADS = new MetricEnum(277, "jvm_runnable_threads");
  public static final MetricEnum JVM_TERMINATED_THREADS = new MetricEnum(278, "jvm_terminated_threads");
  public static final MetricEnum JVM_TIMED_WAITING_THREADS = new MetricEnum(279, "jvm_timed_waiting_threads");
  public static final MetricEnum JVM_TOTAL_THREADS = new MetricEnum(280, "jvm_total_threads");
  public static final MetricEnum JVM_WAITING_THREADS = new MetricEnum(281, "jvm_waiting_threads");
  public static final MetricEnum KAISER_HEALTH = new MetricEnum(282, "kaiser_health");
  public static final MetricEnum KDC_SERVER_LOGIN_TIME = new MetricEnum(283, "kdc_server_login_time");
  public static final MetricEnum LAG_TIME_MILLIS = new MetricEnum(284, "lag_time_millis");
  public static final MetricEnum LAST_CLIENT_RESPONSE_SIZE = new MetricEnum(285, "last_client_response_size");
  public static final MetricEnum LAST_QUEUED_EPOCH = new MetricEnum(286, "last_queued_epoch");
  public static final MetricEnum LAST_QUEUED_XID = new MetricEnum(287, "last_queued_xid");
  public static final MetricEnum LDAP_SERVER_LOGIN_TIME = new MetricEnum(288, "ldap_server_login_time");
  public static final MetricEnum LIVE_BACKENDS = new MetricEnum(289, "live_backends");
  public static final MetricEnum LIVE_DATANODES = new MetricEnum(290, "live_datanodes");
  public static final MetricEnum LOCAL_ASSIGNMENTS = new MetricEnum(291, "local_assignments");
  public static final MetricEnum LOCAL_ASSIGNMENTS_TOTAL_IMPALAD_SUM = new MetricEnum(292, "local_assignments_total_impalad_sum");
  public static final MetricEnum LONGEST_RUNNING_MASTER_ROLE_START = new MetricEnum(293, "longest_running_master_role_start");
  public static final MetricEnum LONGEST_RUNNING_ZK_SERVER_ROLE_START = new MetricEnum(294, "longest_running_zk_server_role_start");
  public static final MetricEnum MAPPER = new MetricEnum(295, "mapper");
  public static final MetricEnum MAPS_FAILED = new MetricEnum(296, "maps_failed");
  public static final MetricEnum MAPS_RUNNING = new MetricEnum(297, "maps_running");
  public static final MetricEnum MAP_INPUT_BYTES = new MetricEnum(298, "map_input_bytes");
  public static final MetricEnum MAP_INPUT_RECORDS = new MetricEnum(299, "map_input_records");
  public static final MetricEnum MAP_OUTPUT_BYTES = new MetricEnum(300, "map_output_bytes");
  public static final MetricEnum MAP_OUTPUT_RECORDS = new MetricEnum(301, "map_output_records");
  public static final MetricEnum MAP_PROGRESS = new MetricEnum(302, "map_progress");
  public static final MetricEnum MAP_SLOTS = new MetricEnum(303, "map_slots");
  public static final MetricEnum MASTER_ROLE_KAISER_HEALTH = new MetricEnum(304, "master_role_kaiser_health");
  public static final MetricEnum MASTER_ROLE_STATUS = new MetricEnum(305, "master_role_status");
  /**
   * The constants jump from 306 to 322, leaving ids 307 through 321 to addToMap.
   */
  public static final MetricEnum MASTER_ROLE_SUBJECT_STATUS_1 = new MetricEnum(306, "master_role_subject_status_1");
  public static final MetricEnum MAX_CAPACITY_MB = new MetricEnum(322, "max_capacity_mb");
  public static final MetricEnum MAX_CAPACITY_VCORES = new MetricEnum(323, "max_capacity_vcores");
  public static final MetricEnum MAX_CLIENT_RESPONSE_SIZE = new MetricEnum(324, "max_client_response_size");
  public static final MetricEnum MAX_DOC = new MetricEnum(325, "max_doc");
  public static final MetricEnum MAX_REQUEST_LATENCY = new MetricEnum(326, "max_request_latency");
  public static final MetricEnum MAX_SHARE_MB = new MetricEnum(327, "max_share_mb");
  public static final MetricEnum MAX_SHARE_MB_CUMULATIVE = new MetricEnum(328, "max_share_mb_cumulative");
  public static final MetricEnum MAX_SHARE_VCORES = new MetricEnum(329, "max_share_vcores");
  public static final MetricEnum MAX_SHARE_VCORES_CUMULATIVE = new MetricEnum(330, "max_share_vcores_cumulative");
  public static final MetricEnum MEMORY_USAGE = new MetricEnum(331, "memory_usage");
  public static final MetricEnum MEMSTORE_SIZE = new MetricEnum(332, "memstore_size");
  public static final MetricEnum MEM_RSS = new MetricEnum(333, "mem_rss");
  public static final MetricEnum MEM_SWAP = new MetricEnum(334, "mem_swap");
  public static final MetricEnum MGMT_CERT_EXPIRY = new MetricEnum(335, "mgmt_cert_expiry");
  public static final MetricEnum MIN_CLIENT_RESPONSE_SIZE = new MetricEnum(336, "min_client_response_size");
  public static final MetricEnum MIN_REQUEST_LATENCY = new MetricEnum(337, "min_request_latency");
  public static final MetricEnum MIN_SHARE_MB = new MetricEnum(338, "min_share_mb");
  public static final MetricEnum MIN_SHARE_MB_CUMULATIVE = new MetricEnum(339, "min_share_mb_cumulative");
  public static final MetricEnum MIN_SHARE_VCORES = new MetricEnum(340, "min_share_vcores");
  public static final MetricEnum MIN_SHARE_VCORES_CUMULATIVE = new MetricEnum(341, "min_share_vcores_cumulative");
  public static final MetricEnum MISSING_BLOCKS = new MetricEnum(342, "missing_blocks");
  public static final MetricEnum MOD_TIME = new MetricEnum(343, "mod_time");
  public static final MetricEnum MR_GREEN_TTS = new MetricEnum(344, "mr_green_tts");
  public static final MetricEnum MR_NUM_JTS = new MetricEnum(345, "mr_num_jts");
  public static final MetricEnum MR_NUM_TTS = new MetricEnum(346, "mr_num_tts");
  public static final MetricEnum MR_STANDBY_JOBTRACKER_KAISER_HEALTH = new MetricEnum(347, "mr_standby_jobtracker_kaiser_health");
  public static final MetricEnum MR_STANDBY_JOBTRACKER_STATUS = new MetricEnum(348, "mr_standby_jobtracker_status");
  public static final MetricEnum MR_TOTAL_DATA_LOCAL_MAPS = new MetricEnum(349, "mr_total_data_local_maps");
  public static final MetricEnum MR_TOTAL_OTHER_LOCAL_MAPS = new MetricEnum(350, "mr_total_other_local_maps");
  public static final MetricEnum MR_TOTAL_RACK_LOCAL_MAPS = new MetricEnum(351, "mr_total_rack_local_maps");
  public static final MetricEnum MR_YELLOW_TTS = new MetricEnum(352, "mr_yellow_tts");
  public static final MetricEnum NAVIGATOR_KAISER_HEALTH = new MetricEnum(353, "navigator_kaiser_health");
  /**
   * The constants jump from 354 to 370, leaving ids 355 through 369 to addToMap.
   */
  public static final MetricEnum NAVIGATOR_SUBJECT_STATUS_1 = new MetricEnum(354, "navigator_subject_status_1");
  public static final MetricEnum NN_NUM_DIRECTORY_FAILURES = new MetricEnum(370, "nn_num_directory_failures");
  public static final MetricEnum NN_TIME_SINCE_LAST_CHECKPOINT = new MetricEnum(371, "nn_time_since_last_checkpoint");
  public static final MetricEnum NUM_CACHE_DIRECTIVES = new MetricEnum(372, "num_cache_directives");
  public static final MetricEnum NUM_DESIRED_MAPS = new MetricEnum(373, "num_desired_maps");
  public static final MetricEnum NUM_DESIRED_REDUCES = new MetricEnum(374, "num_desired_reduces");
  public static final MetricEnum NUM_DOCS = new MetricEnum(375, "num_docs");
  public static final MetricEnum NUM_ONGOING_ZK_LEADER_ELECTIONS = new MetricEnum(376, "num_ongoing_zk_leader_elections");
  public static final MetricEnum NUM_QUERIES = new MetricEnum(377, "num_queries");
  public static final MetricEnum NUM_RUNNING_ACTIVITY_MONITOR = new MetricEnum(378, "num_running_activity_monitor");
  public static final MetricEnum NUM_RUNNING_ALERT_PUBLISHER = new MetricEnum(379, "num_running_alert_publisher");
  public static final MetricEnum NUM_RUNNING_EVENT_SERVER = new MetricEnum(380, "num_running_event_server");
  public static final MetricEnum NUM_RUNNING_FOLLOWER_ZK_SERVERS = new MetricEnum(381, "num_running_follower_zk_servers");
  public static final MetricEnum NUM_RUNNING_HOST_MONITOR = new MetricEnum(382, "num_running_host_monitor");
  public static final MetricEnum NUM_RUNNING_LEADER_ZK_SERVERS = new MetricEnum(383, "num_running_leader_zk_servers");
  public static final MetricEnum NUM_RUNNING_MASTER_ROLE = new MetricEnum(384, "num_running_master_role");
  public static final MetricEnum NUM_RUNNING_NAVIGATOR = new MetricEnum(385, "num_running_navigator");
  public static final MetricEnum NUM_RUNNING_OBSERVER_ZK_SERVERS = new MetricEnum(386, "num_running_observer_zk_servers");
  public static final MetricEnum NUM_RUNNING_REPORTS_MANAGER = new MetricEnum(387, "num_running_reports_manager");
  public static final MetricEnum NUM_RUNNING_SERVICE_MONITOR = new MetricEnum(388, "num_running_service_monitor");
  public static final MetricEnum NUM_RUNNING_STANDALONE_ZK_SERVERS = new MetricEnum(389, "num_running_standalone_zk_servers");
  public static final MetricEnum NUM_RUNNING_ZK_SERVERS = new MetricEnum(390, "num_running_zk_servers");
  public static final MetricEnum OOM_EXITS_COUNT = new MetricEnum(391, "oom_exits_count");
  public static final MetricEnum OOZIE_JOB_ID = new MetricEnum(392, "oozie_job_id");
  public static final MetricEnum OPEN_CONNECTIONS = new MetricEnum(393, "open_connections");
  public static final MetricEnum OUTSTANDING_REQUESTS = new MetricEnum(394, "outstanding_requests");
  public static final MetricEnum PACKETS_RECEIVE = new MetricEnum(395, "packets_receive");
  public static final MetricEnum PACKETS_TRANSMIT = new MetricEnum(396, "packets_transmit");
  public static final MetricEnum PARENT_ID = new MetricEnum(397, "parent_id");
  public static final MetricEnum PAUSE_TIME = new MetricEnum(398, "pause_time");
  public static final MetricEnum PENDING_CONTAINERS = new MetricEnum(399, "pending_containers");
  public static final MetricEnum PENDING_CONTAINERS_CUMULATIVE = new MetricEnum(400, "pending_containers_cumulative");
  public static final MetricEnum PENDING_DELETION_BLOCKS = new MetricEnum(401, "pending_deletion_blocks");
  public static final MetricEnum PENDING_MEMORY_MB = new MetricEnum(402, "pending_memory_mb");
  public static final MetricEnum PENDING_MEMORY_MB_CUMULATIVE = new MetricEnum(403, "pending_memory_mb_cumulative");
  public static final MetricEnum PENDING_REPLICATION_BLOCKS = new MetricEnum(404, "pending_replication_blocks");
  public static final MetricEnum PENDING_VCORES = new MetricEnum(405, "pending_vcores");
  public static final MetricEnum PENDING_VCORES_CUMULATIVE = new MetricEnum(406, "pending_vcores_cumulative");
  public static final MetricEnum PHASE = new MetricEnum(407, "phase");
  public static final MetricEnum PIG_JOB_ID = new MetricEnum(408, "pig_job_id");
  public static final MetricEnum PRIORITY = new MetricEnum(409, "priority");
  public static final MetricEnum PROCESS_STATE = new MetricEnum(410, "process_state");
  public static final MetricEnum PROCESS_USER = new MetricEnum(411, "process_user");
  public static final MetricEnum PROGRESS = new MetricEnum(412, "progress");
  public static final MetricEnum QUERIES_INGESTED = new MetricEnum(413, "queries_ingested");
  public static final MetricEnum QUEUED_EDITS_SIZE = new MetricEnum(414, "queued_edits_size");
  public static final MetricEnum QUEUE_NAME = new MetricEnum(415, "queue_name");
  public static final MetricEnum RACK_LOCAL_MAPS = new MetricEnum(416, "rack_local_maps");
  public static final MetricEnum RAW_SIZE = new MetricEnum(417, "raw_size");
  public static final MetricEnum READ_BYTES = new MetricEnum(418, "read_bytes");
  public static final MetricEnum READ_IOS = new MetricEnum(419, "read_ios");
  public static final MetricEnum REDUCES_FAILED = new MetricEnum(420, "reduces_failed");
  public static final MetricEnum REDUCES_RUNNING = new MetricEnum(421, "reduces_running");
  public static final MetricEnum REDUCES_RUNNING_IN_REDUCE_PHASE = new MetricEnum(422, "reduces_running_in_reduce_phase");
  public static final MetricEnum REDUCES_RUNNING_IN_SHUFFLE_PHASE = new MetricEnum(423, "reduces_running_in_shuffle_phase");
  public static final MetricEnum REDUCES_RUNNING_IN_SORT_PHASE = new MetricEnum(424, "reduces_running_in_sort_phase");
  public static final MetricEnum REDUCE_INPUT_GROUPS = new MetricEnum(425, "reduce_input_groups");
  public static final MetricEnum REDUCE_INPUT_RECORDS = new MetricEnum(426, "reduce_input_records");
  public static final MetricEnum REDUCE_OUTPUT_RECORDS = new MetricEnum(427, "reduce_output_records");
  public static final MetricEnum REDUCE_PROGRESS = new MetricEnum(428, "reduce_progress");
  public static final MetricEnum REDUCE_SHUFFLE_BYTES = new MetricEnum(429, "reduce_shuffle_bytes");
  public static final MetricEnum REDUCE_SLOTS = new MetricEnum(430, "reduce_slots");
  public static final MetricEnum REGIONS = new MetricEnum(431, "regions");
  public static final MetricEnum REGIONS_HEALTHY = new MetricEnum(432, "regions_healthy");
  public static final MetricEnum REGIONS_IN_TRANSITION_OVER_THRESHOLD = new MetricEnum(433, "regions_in_transition_over_threshold");
  public static final MetricEnum REGIONS_SLOW_TO_RESPOND = new MetricEnum(434, "regions_slow_to_respond");
  public static final MetricEnum REGIONS_WITH_ERRORS = new MetricEnum(435, "regions_with_errors");
  public static final MetricEnum REPORTS_MANAGER_KAISER_HEALTH = new MetricEnum(436, "reports_manager_kaiser_health");
  /**
   * The constants jump from 437 to 453, leaving ids 438 through 452 to addToMap.
   */
  public static final MetricEnum REPORTS_MANAGER_SUBJECT_STATUS_1 = new MetricEnum(437, "reports_manager_subject_status_1");
  public static final MetricEnum RESERVED_CONTAINERS = new MetricEnum(453, "reserved_containers");
  public static final MetricEnum RESERVED_CONTAINERS_CUMULATIVE = new MetricEnum(454, "reserved_containers_cumulative");
  public static final MetricEnum RESERVED_MEMORY_MB = new MetricEnum(455, "reserved_memory_mb");
  public static final MetricEnum RESERVED_MEMORY_MB_CUMULATIVE = new MetricEnum(456, "reserved_memory_mb_cumulative");
  public static final MetricEnum RESERVED_VCORES = new MetricEnum(457, "reserved_vcores");
  public static final MetricEnum RESERVED_VCORES_CUMULATIVE = new MetricEnum(458, "reserved_vcores_cumulative");
  public static final MetricEnum ROLE_START_TIME = new MetricEnum(459, "role_start_time");
  public static final MetricEnum RPC_PROCESSING_TIME_AVG_TIME = new MetricEnum(460, "rpc_processing_time_avg_time");
  public static final MetricEnum RPC_PROCESSING_TIME_NUM_OPS = new MetricEnum(461, "rpc_processing_time_num_ops");
  public static final MetricEnum RPC_QUEUE_TIME_AVG_TIME = new MetricEnum(462, "rpc_queue_time_avg_time");
  public static final MetricEnum RPC_QUEUE_TIME_NUM_OPS = new MetricEnum(463, "rpc_queue_time_num_ops");
  public static final MetricEnum RS_FS_READ_LATENCY = new MetricEnum(464, "rs_fs_read_latency");
  public static final MetricEnum RS_FS_SYNC_LATENCY = new MetricEnum(465, "rs_fs_sync_latency");
  public static final MetricEnum RS_MAX_STORE_FILES = new MetricEnum(466, "rs_max_store_files");
  public static final MetricEnum SCHEDULED_REPLICATION_BLOCKS = new MetricEnum(467, "scheduled_replication_blocks");
  public static final MetricEnum SCM_HEALTH = new MetricEnum(468, "scm_health");
  public static final MetricEnum SCM_HEALTH_REASON = new MetricEnum(469, "scm_health_reason");
  public static final MetricEnum SCM_PROCESS_STATE = new MetricEnum(470, "scm_process_state");
  public static final MetricEnum SCM_ROLE_STATE = new MetricEnum(471, "scm_role_state");
  public static final MetricEnum SCM_SERVICE_STATE = new MetricEnum(472, "scm_service_state");
  public static final MetricEnum SERVICE_MONITOR_KAISER_HEALTH = new MetricEnum(473, "service_monitor_kaiser_health");
  public static final MetricEnum SLAVE_MASTER_CONNECTIVITY = new MetricEnum(474, "slave_master_connectivity");
  public static final MetricEnum SLOTS_MILLIS_MAPS = new MetricEnum(475, "slots_millis_maps");
  public static final MetricEnum SLOTS_MILLIS_REDUCES = new MetricEnum(476, "slots_millis_reduces");
  public static final MetricEnum SLOW_MODE = new MetricEnum(477, "slow_mode");
  public static final MetricEnum SMON_ROLE_DROPS = new MetricEnum(478, "smon_role_drops");
  /**
   * The constants jump from 479 to 495, leaving ids 480 through 494 to addToMap.
   */
  public static final MetricEnum SMON_SUBJECT_STATUS_1 = new MetricEnum(479, "smon_subject_status_1");
  public static final MetricEnum SOLR_CORE_STATUS_COLLECTION_DURATION = new MetricEnum(495, "solr_core_status_collection_duration");
  public static final MetricEnum SOLR_CORE_STATUS_COLLECTION_STATUS = new MetricEnum(496, "solr_core_status_collection_status");
  public static final MetricEnum SOLR_COUNTERS_ELEMENTS = new MetricEnum(497, "solr_counters_elements");
  public static final MetricEnum SOLR_COUNTERS_RELATIONS = new MetricEnum(498, "solr_counters_relations");
  public static final MetricEnum SPEED = new MetricEnum(499, "speed");
  public static final MetricEnum SPILLED_RECORDS = new MetricEnum(500, "spilled_records");
  public static final MetricEnum START_TIME = new MetricEnum(501, "start_time");
  public static final MetricEnum STATESTORE_LIVE_BACKENDS = new MetricEnum(502, "statestore_live_backends");
  public static final MetricEnum STEADY_FAIR_SHARE_MB = new MetricEnum(503, "steady_fair_share_mb");
  public static final MetricEnum STEADY_FAIR_SHARE_MB_CUMULATIVE = new MetricEnum(504, "steady_fair_share_mb_cumulative");
  public static final MetricEnum STEADY_FAIR_SHARE_VCORES = new MetricEnum(505, "steady_fair_share_vcores");
  public static final MetricEnum STEADY_FAIR_SHARE_VCORES_CUMULATIVE = new MetricEnum(506, "steady_fair_share_vcores_cumulative");
  public static final MetricEnum STOREFILE_INDEX_SIZE = new MetricEnum(507, "storefile_index_size");
  public static final MetricEnum STORES = new MetricEnum(508, "stores");
  /**
   * This is the last of the ten SUBJECT_STATUS_1 constants. The next constant is 525, so ids 510
   * through 524 reach the registry only through addToMap.
   */
  public static final MetricEnum SUBJECT_STATUS_1 = new MetricEnum(509, "subject_status_1");
  public static final MetricEnum SUBMIT_TIME = new MetricEnum(525, "submit_time");
  public static final MetricEnum SWAP_OUT = new MetricEnum(526, "swap_out");
  public static final MetricEnum SYNCS60S99TH_PERCENTILE_LATENCY_MICROS = new MetricEnum(527, "syncs60s99th_percentile_latency_micros");
  public static final MetricEnum SYNC_STATUS = new MetricEnum(528, "sync_status");
  public static final MetricEnum TASK_TYPE = new MetricEnum(529, "task_type");
  public static final MetricEnum THREAD_USAGE = new MetricEnum(530, "thread_usage");
  public static final MetricEnum THRIFT_SERVER_BEESWAX_FRONTEND_CONNECTIONS_IN_USE = new MetricEnum(531, "thrift_server_beeswax_frontend_connections_in_use");
  public static final MetricEnum THRIFT_SERVER_HIVESERVER2_FRONTEND_CONNECTIONS_IN_USE = new MetricEnum(532, "thrift_server_hiveserver2_frontend_connections_in_use");
  public static final MetricEnum TOTAL_ASSIGNMENTS = new MetricEnum(533, "total_assignments");
  public static final MetricEnum TOTAL_CPU_SYSTEM = new MetricEnum(534, "total_cpu_system");
  public static final MetricEnum TOTAL_CPU_USER = new MetricEnum(535, "total_cpu_user");
  public static final MetricEnum TOTAL_LAUNCHED_MAPS = new MetricEnum(536, "total_launched_maps");
  public static final MetricEnum TOTAL_LAUNCHED_REDUCES = new MetricEnum(537, "total_launched_reduces");
  public static final MetricEnum TOTAL_LOAD = new MetricEnum(538, "total_load");
  public static final MetricEnum TRACKERS_BLACKLISTED = new MetricEnum(539, "trackers_blacklisted");
  public static final MetricEnum TRANSACTIONS_SINCE_LAST_CHECKPOINT = new MetricEnum(540, "transactions_since_last_checkpoint");
  public static final MetricEnum TT_BLACKLISTED = new MetricEnum(541, "tt_blacklisted");
  public static final MetricEnum UNDER_REPLICATED_BLOCKS = new MetricEnum(542, "under_replicated_blocks");
  public static final MetricEnum UNEXPECTED_EXITS_COUNT = new MetricEnum(543, "unexpected_exits_count");
  public static final MetricEnum USED_CAPACITY = new MetricEnum(544, "used_capacity");
  public static final MetricEnum USER = new MetricEnum(545, "user");
  public static final MetricEnum VOLUME_FAILURES = new MetricEnum(546, "volume_failures");
  public static final MetricEnum WAITING_MAPS = new MetricEnum(547, "waiting_maps");
  public static final MetricEnum WAITING_REDUCES = new MetricEnum(548, "waiting_reduces");
  public static final MetricEnum WEB_METRICS_COLLECTION_DURATION = new MetricEnum(549, "web_metrics_collection_duration");
  public static final MetricEnum WEB_METRICS_COLLECTION_STATUS = new MetricEnum(550, "web_metrics_collection_status");
  public static final MetricEnum WRITE_BYTES = new MetricEnum(551, "write_bytes");
  public static final MetricEnum XCEIVERS = new MetricEnum(552, "xceivers");
  public static final MetricEnum ZK_CURRENT_EPOCH = new MetricEnum(553, "zk_current_epoch");
  public static final MetricEnum ZK_CURRENT_XID = new MetricEnum(554, "zk_current_xid");
  public static final MetricEnum ZK_GREEN_SERVERS = new MetricEnum(555, "zk_green_servers");
  public static final MetricEnum ZK_NUM_SERVERS = new MetricEnum(556, "zk_num_servers");
  public static final MetricEnum ZK_QUORUM_STATE = new MetricEnum(557, "zk_quorum_state");
  public static final MetricEnum ZK_SERVER_AVG_REQ_LATENCY = new MetricEnum(558, "zk_server_avg_req_latency");
  public static final MetricEnum ZK_SERVER_CONNECTION_COUNT = new MetricEnum(559, "zk_server_connection_count");
  public static final MetricEnum ZK_SERVER_DATA_NODE_COUNT = new MetricEnum(560, "zk_server_data_node_count");
  public static final MetricEnum ZK_SERVER_DATA_SIZE = new MetricEnum(561, "zk_server_data_size");
  public static final MetricEnum ZK_SERVER_DATA_WATCH_COUNT = new MetricEnum(562, "zk_server_data_watch_count");
  public static final MetricEnum ZK_SERVER_LAST_QUEUED_EPOCH = new MetricEnum(563, "zk_server_last_queued_epoch");
  public static final MetricEnum ZK_SERVER_LAST_QUEUED_XID = new MetricEnum(564, "zk_server_last_queued_xid");
  public static final MetricEnum ZK_SERVER_MAX_REQ_LATENCY = new MetricEnum(565, "zk_server_max_req_latency");
  public static final MetricEnum ZK_SERVER_MIN_REQ_LATENCY = new MetricEnum(566, "zk_server_min_req_latency");
  public static final MetricEnum ZK_SERVER_MODE = new MetricEnum(567, "zk_server_mode");
  public static final MetricEnum ZK_SERVER_OUTSTANDING_REQ_COUNT = new MetricEnum(568, "zk_server_outstanding_req_count");
  public static final MetricEnum ZK_SERVER_PACKETS_RECEIVED = new MetricEnum(569, "zk_server_packets_received");
  public static final MetricEnum ZK_SERVER_PACKETS_SENT = new MetricEnum(570, "zk_server_packets_sent");
  /**
   * 571 is the highest id used by any constant, so an id above it can enter the registry only
   * through addToMap. Such an instance has no name.
   */
  public static final MetricEnum ZK_YELLOW_SERVERS = new MetricEnum(571, "zk_yellow_servers");

  /**
   * The field is public and final, so callers read it directly and it never changes after
   * construction. Both the map key and hashCode rely on that. getUniqueMetricId returns this same
   * value.
   */
  public final int id;
  /**
   * Every constant sets this to a string literal. It is null only for instances created by
   * addToMap, and toString is the one place that handles the null.
   */
  @Nullable
  private final String name;

  /**
   * The constructor is private, so the constant lines and addToMap are the only two places that
   * create instances. There is no range check, so zero and negative ids are accepted just like
   * positive ones.
   */
  private MetricEnum(int id, @Nullable String name) {
    // Both fields are assigned before the map insert below. An instance another thread obtains
    // from BY_ID therefore already has its id and name, because writes made before a put into a
    // concurrent map are visible to a later get of that entry.
    this.id = id;
    this.name = name;
    // putIfAbsent returns the instance already stored for this id, or null when it stored this
    // one, so the check and the insert happen as one step. With a duplicate id the new object is
    // not stored, and the registry keeps the instance that arrived first.
    if (BY_ID.putIfAbsent(id, this) != null) {
      // For a constant, this exception is raised during class initialization, so it surfaces as
      // ExceptionInInitializerError and leaves the class unusable for the rest of the run. For
      // addToMap, it means another caller has already stored the id, and it is caught there.
      throw new IllegalStateException("Duplicate metric id " + id);
    }
  }

  /** Registers the metric of the given schema id, unless it is known already. */
  public static void addToMap(int id) {
    // This pre-check lets calls for a known id return without creating an object. Calling this
    // static method first initializes the class, so every constant is already in the map.
    // addToMap(1) is therefore a no-op and can never replace ABSOLUTE_USED_CAPACITY, and repeated
    // calls with the same id change nothing.
    if (!BY_ID.containsKey(id)) {
      // Another thread may register the same id between containsKey and the constructor. Catching
      // the exception replaces a lock here: two threads calling addToMap(18) at the same moment
      // end with exactly one stored instance, and neither call fails.
      try {
        // The new object is not assigned to anything, because the constructor's putIfAbsent is
        // what stores it. Its name is null, so it prints as metric_ followed by the id. If it
        // loses the race, nothing references it afterwards.
        new MetricEnum(id, null);
      } catch (IllegalStateException e) {
        // registered by another thread meanwhile
      }
    }
  }

  /** The metric of the given id, or null when no constant and no loaded schema has it. */
  @Nullable
  public static MetricEnum getById(int id) {
    // This is a single map read with no side effects and no registration. An id from a schema that
    // has not gone through addToMap gives null, so callers must check the result before using it.
    return BY_ID.get(id);
  }

  /** Same as getById. */
  @Nullable
  public static MetricEnum fromId(int id) {
    // Reads the same map with the same key as getById, so for any id both methods return the
    // identical instance, or both return null.
    return BY_ID.get(id);
  }

  @Override
  public int getUniqueMetricId() {
    // The value handed out through MetricDescription is the key this class registers under: 35 for
    // ALLOCATED_MEMORY_MB, or 18 for an instance added by addToMap(18).
    return id;
  }

  /**
   * The id: there is one instance per id, so this agrees with equality, and maps keyed by metrics
   * (the store's read results) iterate in the same order on every run.
   */
  @Override
  public int hashCode() {
    // equals is not overridden, so equality is reference identity. Because BY_ID holds one
    // instance per id, two registered metrics are equal exactly when their ids match, and equal
    // hash codes follow. ALERTS hashes to 15. In a HashMap with 16 buckets, ids 17 and 33 share
    // bucket 1, since small ints are not changed by the map's bit spreading.
    return id;
  }

  @Override
  public String toString() {
    // A constant returns its literal, for example allocated_vcores for id 37. An instance from
    // addToMap has no name and returns metric_ plus the id, so addToMap(600) later prints
    // metric_600. The result is never null, and the name takes no part in equality or hashing.
    return name != null ? name : "metric_" + id;
  }
}
