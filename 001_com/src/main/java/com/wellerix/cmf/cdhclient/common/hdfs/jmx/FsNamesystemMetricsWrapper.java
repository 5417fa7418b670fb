package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * The NameNode's {@code Hadoop:service=NameNode,name=FSNamesystem} metrics bean.
 */
public class FsNamesystemMetricsWrapper {
  /**
   * The HA state of a NameNode ({@code tag.HAState}).
   */
  public enum HAState {
    INITIALIZING,
    ACTIVE,
    STANDBY,
    OBSERVER,
    STOPPING
  }

  private final JmxBeanJson bean;

  private FsNamesystemMetricsWrapper(JmxBeanJson bean) {
    this.bean = bean;
  }

  /**
   * Parses the bean's JSON; null when it is no JSON object.
   */
  public static FsNamesystemMetricsWrapper create(String json) {
    JmxBeanJson bean = JmxBeanJson.parse(json);
    return bean == null ? null : new FsNamesystemMetricsWrapper(bean);
  }

  /**
   * The HA state; null when the bean has none or an unknown one.
   */
  public HAState getHAState() {
    String state = bean.getString("tag.HAState");
    if (state == null) {
      return null;
    }
    try {
      // Trimmed and upper-cased first, so " active " maps to ACTIVE.
      return HAState.valueOf(state.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      // A state outside the enum gives null rather than an exception.
      return null;
    }
  }

  /**
   * Each count below is null when the attribute is missing or not a number; numeric text is
   * parsed.
   */
  public Long getTotalFiles() {
    return bean.getLong("FilesTotal");
  }

  public Long getTotalBlocks() {
    return bean.getLong("BlocksTotal");
  }

  public Long getTotalLoad() {
    return bean.getLong("TotalLoad");
  }

  public Long getMissingBlocks() {
    return bean.getLong("MissingBlocks");
  }

  public Long getCorruptBlocks() {
    return bean.getLong("CorruptBlocks");
  }

  public Long getUnderReplicatedBlocks() {
    return bean.getLong("UnderReplicatedBlocks");
  }

  public Long getPendingReplicationBlocks() {
    return bean.getLong("PendingReplicationBlocks");
  }

  public Long getPendingDeletionBlocks() {
    return bean.getLong("PendingDeletionBlocks");
  }

  public Long getScheduledReplicationBlocks() {
    return bean.getLong("ScheduledReplicationBlocks");
  }

  public Long getExcessBlocks() {
    return bean.getLong("ExcessBlocks");
  }

  public Long getExpiredHeartbeats() {
    return bean.getLong("ExpiredHeartbeats");
  }

  public Long getBlockCapacity() {
    return bean.getLong("BlockCapacity");
  }

  public Long getTransactionsSinceLastCheckpoint() {
    return bean.getLong("TransactionsSinceLastCheckpoint");
  }

  /**
   * The time since the last checkpoint ({@code LastCheckpointTime}, epoch millis); null when
   * unknown.
   */
  public Duration getTimeSinceLastCheckpoint() {
    Long last = bean.getLong("LastCheckpointTime");
    // Zero or less means no checkpoint time was recorded; without this check the duration would
    // run from the epoch.
    if (last == null || last <= 0) {
      return null;
    }
    // Measured against this JVM's clock: a checkpoint 90000 ms ago gives 90 seconds.
    return new Duration(new Instant(last), Instant.now());
  }
}
