/*
 * Encodes a name node's health as status bits, with one entry layout for each of versions 3 and 4.
 * A status is either assembled through Builder, which sets flags and health results against a
 * version's layout, or read from a metrics map by create, which falls back to the all-unknown
 * NO_STATUS entry when no bits are read. Only the version 4 layout has the two HA flags, which
 * setHAState writes and getHAState reads back as a two-bit code.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class NameNodeStatus extends AbstractSubjectStatus {
  /**
   * Flag names that version 4 uses together as a two-bit HA code; each constant's name is the key
   * given to StatusFlag, setStatusBit and hasStatus.
   */
  private enum Status {
    HA_STATE_BIT_ONE,
    HA_STATE_BIT_TWO;
  }

  /**
   * Version 3 has 14 entries and version 4 has 19; version 4 adds the HA flags and the directory
   * failure, upgrade and journal sync checks, and uses the HA checkpoint age check. Any version
   * other than 3 or 4 gets null from this map.
   */
  private static final ImmutableMap<Long, Layout> version2layout =
    ImmutableMap.of(
      3L,
        computeLayout(
          ImmutableList.of(
            CONFIG_STALE,
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_CHECKPOINT_AGE),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_FILE_DESCRIPTOR),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_GC_DURATION),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_RPC_LATENCY),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_SAFE_MODE),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_SCM_HEALTH),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_HOST_HEALTH),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_WEB_METRIC_COLLECTION),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_LOG_DIRECTORY_FREE_SPACE),
            IN_ACTUAL_MAINTENANCE_MODE,
            COMMISSION_STATE,

            IN_EFFECTIVE_MAINTENANCE_MODE,
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_DATA_DIRECTORIES_FREE_SPACE)
          )),
      4L,
        computeLayout(
          ImmutableList.of(
            CONFIG_STALE,
            new StatusFlag(Status.HA_STATE_BIT_ONE.name()),
            new StatusFlag(Status.HA_STATE_BIT_TWO.name()),

            new HealthCheck(HdfsTestDescriptors.NAME_NODE_FILE_DESCRIPTOR),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_GC_DURATION),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_RPC_LATENCY),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_SCM_HEALTH),

            new HealthCheck(HdfsTestDescriptors.NAME_NODE_HA_CHECKPOINT_AGE),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_SAFE_MODE),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_DIRECTORY_FAILURES),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_HOST_HEALTH),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_UPGRADE_STATUS),

            new HealthCheck(HdfsTestDescriptors.NAME_NODE_WEB_METRIC_COLLECTION),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_LOG_DIRECTORY_FREE_SPACE),
            IN_ACTUAL_MAINTENANCE_MODE,
            COMMISSION_STATE,

            IN_EFFECTIVE_MAINTENANCE_MODE,
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_DATA_DIRECTORIES_FREE_SPACE),
            new HealthCheck(HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS)
          )));
  /**
   * One placeholder per version, with config not stale and every health result unknown.
   */
  public static final ImmutableMap<Long, NameNodeStatus> NO_STATUS;

  static {
    // This block follows version2layout in the file, so that map is already set when the Builder
    // constructors read it.
    NameNodeStatus.Builder cdh3 =
      new NameNodeStatus.Builder(3L, USABLE_BITS);
    cdh3.setConfigStale(false);
    cdh3.setAllHealthResultsUnknown();

    NameNodeStatus.Builder cdh4 =
      new NameNodeStatus.Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
    // Clears both HA bits; version 3 has no HA flags, so its placeholder skips this call.
    cdh4.setHAState(NameNodeHAState.UNKNOWN);
    cdh4.setAllHealthResultsUnknown();

    NO_STATUS =
      ImmutableMap.of(
        3L, cdh3.build(),
        4L, cdh4.build());
  }

  /**
   * Computed by the base class over both version layouts.
   */
  public static int getRequiredBits() {
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }

  public static class Builder
    extends AbstractSubjectStatus.Builder<NameNodeStatus> {
    /**
     * Kept so build creates the status with the same version, and so the same layout, the
     * constructor used.
     */
    private final long version;

    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    /**
     * Both bits set is ACTIVE, only the first is STANDBY, only the second is NOT_RUNNING, neither
     * is UNKNOWN; any other value reaches default and is stored as UNKNOWN.
     */
    public Builder setHAState(NameNodeHAState haState) {
      switch (haState) {
        case ACTIVE:
          setStatusBit(Status.HA_STATE_BIT_ONE.name(), true);
          setStatusBit(Status.HA_STATE_BIT_TWO.name(), true);
          break;
        case STANDBY:
          setStatusBit(Status.HA_STATE_BIT_ONE.name(), true);
          setStatusBit(Status.HA_STATE_BIT_TWO.name(), false);
          break;
        case NOT_RUNNING:
          setStatusBit(Status.HA_STATE_BIT_ONE.name(), false);
          setStatusBit(Status.HA_STATE_BIT_TWO.name(), true);
          break;
        default:
        case UNKNOWN:
          setStatusBit(Status.HA_STATE_BIT_ONE.name(), false);
          setStatusBit(Status.HA_STATE_BIT_TWO.name(), false);
          break;
      }
      return this;
    }

    @Override
    public NameNodeStatus build() {
      return new NameNodeStatus(bits.build(), version);
    }
  }

  public NameNodeStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  public static NameNodeStatus create(long version, int usableBits, Map<MetricEnum, Double> metrics) {
    // Reading starts at SUBJECT_STATUS_1.
    return create(version, usableBits, MetricEnum.SUBJECT_STATUS_1, metrics);
  }

  public static NameNodeStatus create(
    long version,
    int usableBits,
    MetricEnum baseStatusMetric,
    Map<MetricEnum, Double> metrics) {
    // The layout size sets how many entries are read; a version without a layout makes get return
    // null, and reading size then throws NullPointerException.
    Bits bits =
      AbstractSubjectStatus
        .Bits
        .fromMetrics(version2layout.get(version).size, usableBits, baseStatusMetric, metrics);
    // Empty reads give the version's shared placeholder rather than null.
    if (bits == null) {
      return NO_STATUS.get(version);
    }

    return new NameNodeStatus(bits, version);
  }

  public static enum HAState {
    ACTIVE("label.hastate.active"),
    STANDBY("label.hastate.standby"),
    NOT_RUNNING("label.hastate.not_running"),
    UNKNOWN("label.hastate.unknown");

    /**
     * Label key for each state.
     */
    public final String resourceId;

    private HAState(String resourceId) {
      this.resourceId = resourceId;
    }
  }

  /**
   * Version 3 has no HA flags and always reports ACTIVE; for version 4, for example, first bit set
   * and second clear gives STANDBY.
   */
  public HAState getHAState() {
    if (version == 3L) {
      return HAState.ACTIVE;
    }

    boolean bitOne = hasStatus(Status.HA_STATE_BIT_ONE.name());
    boolean bitTwo = hasStatus(Status.HA_STATE_BIT_TWO.name());
    if (bitOne) {
      return bitTwo ? HAState.ACTIVE : HAState.STANDBY;
    } else {
      return bitTwo ? HAState.NOT_RUNNING : HAState.UNKNOWN;
    }
  }
}
