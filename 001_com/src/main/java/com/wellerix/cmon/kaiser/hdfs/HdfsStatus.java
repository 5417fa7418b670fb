/*
 * Decodes the HDFS service's status from bits laid out per version: ten entries for version 3 and
 * twelve for version 4. Neither list has a commission state entry. Version 4 reorders the checks
 * and adds a deprecated slot and a standby name node check. The data node health entry is built by
 * a shared factory from the HDFS subject type and monitor parameters. create reads bits from
 * metrics or returns a public shared no-status instance, and Builder sets fields against the same
 * layout. The layout map must stay above the static block that reads it.
 */
package com.wellerix.cmon.kaiser.hdfs;

import static com.wellerix.cmon.MonitoringTypes.DATANODES_HEALTHY_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.HDFS_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleTypeHealthyCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class HdfsStatus extends AbstractSubjectStatus {

  /** Bit layout of the status for each supported CDH version. */
  private static final ImmutableMap<Long, Layout> version2layout = 
          ImmutableMap.of(3L, computeLayout(ImmutableList.of(
                  CONFIG_STALE,
                  new HealthCheck(HdfsTestDescriptors.HDFS_CANARY_HEALTH),
                  new HealthCheck(HdfsTestDescriptors.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS),
                  new HealthCheck(getRoleTypeHealthyCheck(HDFS_SUBJECT_TYPE,
                      DATANODES_HEALTHY_MONITOR_PARAMS)),
                  new HealthCheck(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING),
                  new HealthCheck(HdfsTestDescriptors.HDFS_MISSING_BLOCKS),
                  new HealthCheck(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH),
                  new HealthCheck(HdfsTestDescriptors.HDFS_UNDER_REPLICATED_BLOCKS),
                  
                  IN_ACTUAL_MAINTENANCE_MODE,
                  IN_EFFECTIVE_MAINTENANCE_MODE
          )),
          4L, computeLayout(ImmutableList.of(
                  CONFIG_STALE,
                  new HealthCheck(HdfsTestDescriptors.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS),
                  new HealthCheck(getRoleTypeHealthyCheck(HDFS_SUBJECT_TYPE,
                      DATANODES_HEALTHY_MONITOR_PARAMS)),
                  new HealthCheck(HdfsTestDescriptors.HDFS_MISSING_BLOCKS),
                  new HealthCheck(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH),
                  new HealthCheck(HdfsTestDescriptors.HDFS_UNDER_REPLICATED_BLOCKS),
                  new HealthCheck(HdfsTestDescriptors.HDFS_CANARY_HEALTH),
                  
                  new HealthCheck(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING),
                  
                  // deprecated!
                  new DeprectedHealthCheck("HDFS_UPGRADE_STATUS_DEPRECATED_CHECK"),
                  
                  new HealthCheck(HdfsTestDescriptors.HDFS_STANDBY_NAMENODES_HEALTHY),
                  IN_ACTUAL_MAINTENANCE_MODE,
                  IN_EFFECTIVE_MAINTENANCE_MODE)));

  /** No-status instances for each version; used when no status bits can be read from the metrics. */
  public static final ImmutableMap<Long, HdfsStatus> NO_STATUS;
  static {
    // Placed after the layout map on purpose: static fields initialize in textual order, and this
    // Builder constructor calls get on that map.
    Builder statusBuilder3 = new Builder(3L, USABLE_BITS);
    // The fallback reports configuration as not stale and every health check as unknown.
    statusBuilder3.setConfigStale(false);
    statusBuilder3.setAllHealthResultsUnknown();

    Builder statusBuilder4 = new Builder(4L, USABLE_BITS);
    statusBuilder4.setConfigStale(false);
    statusBuilder4.setAllHealthResultsUnknown();

    // Public, so code outside the class can compare against these fallbacks; keys must stay in
    // step with version2layout.
    NO_STATUS = ImmutableMap.of(3L, statusBuilder3.build(),
                                4L, statusBuilder4.build());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<HdfsStatus> {
    private final long version;

    /**
     * version must be 3 or 4, or the base builder gets a null layout.
     */
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public HdfsStatus build() {
      // The status gets this builder's version, so its constructor finds the same layout the bits
      // were set against.
      return new HdfsStatus(bits.build(), version);
    }
  }

  public HdfsStatus(Bits bitfields, long version) {
    // The layout always comes from the version, which keeps bits and layout from mismatching.
    super(bitfields, version, version2layout.get(version));
  }

  public static HdfsStatus create(long version, int usableBits,
          Map<MetricEnum, Double> metrics) {
    // The layout's size bounds how many fields fromMetrics reads; an unsupported version throws a
    // NullPointerException here, before NO_STATUS is consulted.
    Bits bits = Bits.fromMetrics(
            version2layout.get(version).size, usableBits, metrics);
    // On null the caller gets the shared fallback, so a version-4 read that yields no bits returns
    // NO_STATUS.get(4L) itself.
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new HdfsStatus(bits, version);
    }
  }

  public static int getRequiredBits() {
    // Both version layouts feed the base calculation, so a longer list in either one can change
    // the result.
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }

}
