/*
 * Declares the HDFS health tests as descriptors and gathers them into one immutable list that
 * getAllDescriptors hands out. Each descriptor pairs a subject type (the HDFS service, NameNode,
 * DataNode or JournalNode) with a unique name and a CDH version scope. Most are built with the
 * three-argument constructor and ALL_CDH_VERSIONS, and the Builder is used where a narrower
 * release range is set. The static block at the end runs after every field initializer above it,
 * so each reference it adds is already assigned.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class HdfsTestDescriptors {

  /**
   * Returns the shared immutable list of 21 entries in the order the static block adds them, not
   * in declaration order. Callers cannot change it, and a descriptor left out of that block never
   * appears here.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  /**
   * Every unique name string in this class is spelled exactly as its field name, as with
   * HDFS_HA_NAMENODE_HEALTH here.
   */
  public static final HealthTestDescriptor HDFS_HA_NAMENODE_HEALTH =
          new HealthTestDescriptor(MonitoringTypes.HDFS_SUBJECT_TYPE,
                  "HDFS_HA_NAMENODE_HEALTH", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor HDFS_FREE_SPACE_REMAINING =
          new HealthTestDescriptor(MonitoringTypes.HDFS_SUBJECT_TYPE,
                  "HDFS_FREE_SPACE_REMAINING", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor HDFS_BLOCKS_WITH_CORRUPT_REPLICAS =
          new HealthTestDescriptor(MonitoringTypes.HDFS_SUBJECT_TYPE,
                  "HDFS_BLOCKS_WITH_CORRUPT_REPLICAS", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor HDFS_MISSING_BLOCKS =
          new HealthTestDescriptor(MonitoringTypes.HDFS_SUBJECT_TYPE,
                  "HDFS_MISSING_BLOCKS", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor HDFS_UNDER_REPLICATED_BLOCKS =
          new HealthTestDescriptor(MonitoringTypes.HDFS_SUBJECT_TYPE,
                  "HDFS_UNDER_REPLICATED_BLOCKS", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor HDFS_CANARY_HEALTH =
          new HealthTestDescriptor(MonitoringTypes.HDFS_SUBJECT_TYPE,
                  "HDFS_CANARY_HEALTH", HealthTestDescriptor.ALL_CDH_VERSIONS);

  // nameNode
  public static final HealthTestDescriptor NAME_NODE_UPGRADE_STATUS =
          new HealthTestDescriptor(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                  "NAME_NODE_UPGRADE_STATUS", HealthTestDescriptor.ALL_CDH_VERSIONS);
  /**
   * Built through the Builder so it can carry RELEASE_RANGE_SINCE_CDH5 instead of
   * ALL_CDH_VERSIONS; subject scope and unique name are set to the values the constructor would
   * take.
   */
  public static final HealthTestDescriptor NAME_NODE_ROLLING_UPGRADE_STATUS =
          new HealthTestDescriptor.Builder()
                  .setSubjectScope(MonitoringTypes.NAMENODE_SUBJECT_TYPE)
                  .setUniqueName("NAME_NODE_ROLLING_UPGRADE_STATUS")
                  .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5).build();
  public static final HealthTestDescriptor NAME_NODE_DIRECTORY_FAILURES =
          new HealthTestDescriptor(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                  "NAME_NODE_DIRECTORY_FAILURES", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor NAME_NODE_SAFE_MODE =
          new HealthTestDescriptor(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                  "NAME_NODE_SAFE_MODE", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor NAME_NODE_JOURNAL_NODE_SYNC_STATUS =
          new HealthTestDescriptor(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                  "NAME_NODE_JOURNAL_NODE_SYNC_STATUS", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor NAME_NODE_HA_CHECKPOINT_AGE =
          new HealthTestDescriptor(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                  "NAME_NODE_HA_CHECKPOINT_AGE", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor NAME_NODE_RPC_LATENCY =
          new HealthTestDescriptor(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                  "NAME_NODE_RPC_LATENCY", HealthTestDescriptor.ALL_CDH_VERSIONS);

  // dataNode
  public static final HealthTestDescriptor DATA_NODE_FREE_SPACE_REMAINING =
              new HealthTestDescriptor(MonitoringTypes.DATANODE_SUBJECT_TYPE,
                    "DATA_NODE_FREE_SPACE_REMAINING", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor DATA_NODE_HA_CONNECTIVITY =
              new HealthTestDescriptor(MonitoringTypes.DATANODE_SUBJECT_TYPE,
                    "DATA_NODE_HA_CONNECTIVITY", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor DATA_NODE_VOLUME_FAILURES =
              new HealthTestDescriptor(MonitoringTypes.DATANODE_SUBJECT_TYPE,
                    "DATA_NODE_VOLUME_FAILURES", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor DATA_NODE_BLOCK_COUNT =
              new HealthTestDescriptor(MonitoringTypes.DATANODE_SUBJECT_TYPE,
                    "DATA_NODE_BLOCK_COUNT", HealthTestDescriptor.ALL_CDH_VERSIONS);
  /**
   * Scoped to SUPPORTED_RELEASE_RANGE, the same range JOURNAL_NODE_FSYNC_LATENCY uses, while the
   * other DataNode tests use ALL_CDH_VERSIONS.
   */
  public static final HealthTestDescriptor DATA_NODE_TRANSCEIVERS_USAGE =
              new HealthTestDescriptor.Builder()
                      .setSubjectScope(MonitoringTypes.DATANODE_SUBJECT_TYPE)
                      .setUniqueName("DATA_NODE_TRANSCEIVERS_USAGE")
                      .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE).build();

  // journalNode
  public static final HealthTestDescriptor JOURNAL_NODE_SYNC_STATUS =
              new HealthTestDescriptor(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE,
                    "JOURNAL_NODE_SYNC_STATUS", HealthTestDescriptor.ALL_CDH_VERSIONS);
  public static final HealthTestDescriptor JOURNAL_NODE_FSYNC_LATENCY =
              new HealthTestDescriptor.Builder()
                      .setSubjectScope(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE)
                      .setUniqueName("JOURNAL_NODE_FSYNC_LATENCY")
                      .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE).build();

  /**
   * A service-level test like the six at the top, but declared after the node groups, and the only
   * descriptor scoped to RELEASE_RANGE_SINCE_CDH6_2_0. It is also last in the list.
   */
  public static final HealthTestDescriptor HDFS_VERIFY_EC_WITH_TOPOLOGY =
    new HealthTestDescriptor.Builder()
      .setSubjectScope(MonitoringTypes.HDFS_SUBJECT_TYPE)
      .setUniqueName("HDFS_VERIFY_EC_WITH_TOPOLOGY")
      .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH6_2_0).build();

  /**
   * Package-private and filled only by the static block below, which must stay below the
   * descriptor fields it collects. Static initialization follows source order, so a field declared
   * after the block would still be null when added, and the Guava builder rejects null with a
   * NullPointerException during class initialization.
   */
  static final ImmutableList<HealthTestDescriptor> all;

  static {
    // Adds each of the 21 declared descriptors exactly once, in this order: service tests,
    // NameNode, JournalNode, DataNode, then HDFS_VERIFY_EC_WITH_TOPOLOGY. JournalNode entries come
    // before the DataNode ones here even though they are declared after them.
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    b.add(HDFS_HA_NAMENODE_HEALTH);
    b.add(HDFS_FREE_SPACE_REMAINING);
    b.add(HDFS_BLOCKS_WITH_CORRUPT_REPLICAS);
    b.add(HDFS_MISSING_BLOCKS);
    b.add(HDFS_UNDER_REPLICATED_BLOCKS);
    b.add(HDFS_CANARY_HEALTH);
    b.add(NAME_NODE_DIRECTORY_FAILURES);
    b.add(NAME_NODE_SAFE_MODE);
    b.add(NAME_NODE_JOURNAL_NODE_SYNC_STATUS);
    // NAME_NODE_UPGRADE_STATUS is declared first among the NameNode fields but added fourth, so
    // list position cannot be inferred from field position.
    b.add(NAME_NODE_UPGRADE_STATUS);
    b.add(NAME_NODE_ROLLING_UPGRADE_STATUS);
    b.add(NAME_NODE_HA_CHECKPOINT_AGE);
    b.add(NAME_NODE_RPC_LATENCY);
    b.add(JOURNAL_NODE_SYNC_STATUS);
    b.add(JOURNAL_NODE_FSYNC_LATENCY);
    b.add(DATA_NODE_FREE_SPACE_REMAINING);
    b.add(DATA_NODE_HA_CONNECTIVITY);
    b.add(DATA_NODE_VOLUME_FAILURES);
    b.add(DATA_NODE_BLOCK_COUNT);
    b.add(DATA_NODE_TRANSCEIVERS_USAGE);
    b.add(HDFS_VERIFY_EC_WITH_TOPOLOGY);
    all = b.build();
  }
}
