/*
 * Encodes a secondary name node's health as status bits under one layout per version, 3 and 4. A
 * status is built through Builder or read from metrics by create, which falls back to an
 * all-unknown placeholder. Unlike the name node status it has no HA flags, and each of its health
 * checks comes from the shared descriptor factories for the secondary name node type.
 */
package com.wellerix.cmon.kaiser.hdfs;

import static com.wellerix.cmon.MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_PARAMS;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getJavaGCDurationHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class SecondaryNameNodeStatus extends AbstractSubjectStatus {

  /**
   * Both versions hold the same 11 entries; the only difference is that version 4 lists the
   * process check before the GC duration check. Only versions 3 and 4 have a layout here.
   */
  private static final ImmutableMap<Long, Layout> version2layout =
    ImmutableMap.of(
      3L,
        computeLayout(
          ImmutableList.of(
            CONFIG_STALE,
            new HealthCheck(getFileDescriptorCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getJavaGCDurationHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getProcessHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getHostHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getWebMetricCollectionHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            IN_ACTUAL_MAINTENANCE_MODE,

            new HealthCheck(getRoleDirectoryFreeSpaceCheck(SECONDARYNAMENODE_SUBJECT_TYPE,
                SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_PARAMS)),
            COMMISSION_STATE,
            IN_EFFECTIVE_MAINTENANCE_MODE
          )),
      4L,
        computeLayout(
          ImmutableList.of(
            CONFIG_STALE,

            new HealthCheck(getFileDescriptorCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getProcessHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),

            new HealthCheck(getJavaGCDurationHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getHostHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),

            new HealthCheck(getWebMetricCollectionHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(SECONDARYNAMENODE_SUBJECT_TYPE)),
            IN_ACTUAL_MAINTENANCE_MODE,

            new HealthCheck(getRoleDirectoryFreeSpaceCheck(SECONDARYNAMENODE_SUBJECT_TYPE,
                SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_PARAMS)),
            COMMISSION_STATE,
            IN_EFFECTIVE_MAINTENANCE_MODE
          ))
    );
  /**
   * Placeholder per version with config not stale and all health results unknown; create returns
   * it when no bits are read.
   */
  public static final ImmutableMap<Long, SecondaryNameNodeStatus> NO_STATUS;

  static {
    // Placed after version2layout so that map is already set when the builders look up their
    // layouts.
    SecondaryNameNodeStatus.Builder cdh3 =
      new SecondaryNameNodeStatus.Builder(3L, USABLE_BITS);
    cdh3.setConfigStale(false);
    cdh3.setAllHealthResultsUnknown();

    SecondaryNameNodeStatus.Builder cdh4 =
      new SecondaryNameNodeStatus.Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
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
    extends AbstractSubjectStatus.Builder<SecondaryNameNodeStatus> {
    /**
     * Kept so build creates the status with the same version, and so the same layout, as the
     * constructor.
     */
    private final long version;

    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public SecondaryNameNodeStatus build() {
      return new SecondaryNameNodeStatus(bits.build(), version);
    }
  }

  public SecondaryNameNodeStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  public static SecondaryNameNodeStatus create(long version, int usableBits,
    Map<MetricEnum, Double> metrics) {

    // Unlike the name node status, no base status metric is passed here, so the starting metric is
    // left to the base class; the layout size sets how many entries are read.
    Bits bits =
      AbstractSubjectStatus.Bits.fromMetrics(version2layout.get(version).size, usableBits, metrics);
    // Returns the version's shared placeholder rather than null when no bits are read.
    if (bits == null) {
      return NO_STATUS.get(version);
    }

    return new SecondaryNameNodeStatus(bits, version);
  }
}
