/*
 * Encodes the state of an HDFS failover controller as a bit vector, using a single layout keyed by
 * version 4. It starts with config staleness, maintenance-mode and commission flags, followed by
 * five health checks taken from the common descriptors for this subject type. The static block
 * builds the version 4 default, with config not stale and health unknown. create returns that
 * default when the metrics do not decode, and otherwise wraps the decoded Bits. Unlike the HBase
 * status classes, every lookup here uses the raw version as the map key.
 */
package com.wellerix.cmon.kaiser.hdfs;

import static com.wellerix.cmon.MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getUnexpectedExitsHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A bitvector that captures the state of a FailoverController.
 */
public class FailoverControllerStatus extends AbstractSubjectStatus {

  /**
   * Only key 4 exists, so the layout lookups below return null for any other version.
   */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap
      .of(
          4L, computeLayout(ImmutableList.of(
              CONFIG_STALE,
              IN_ACTUAL_MAINTENANCE_MODE,
              IN_EFFECTIVE_MAINTENANCE_MODE,
              COMMISSION_STATE,
              new HealthCheck(getFileDescriptorCheck(HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE)),
              new HealthCheck(getProcessHealthCheck(HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE)),
              new HealthCheck(getHostHealthCheck(HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE)),
              new HealthCheck(
                  getLogDirectoryFreeSpaceHealthCheck(HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE)),
              new HealthCheck(getUnexpectedExitsHealthCheck(HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE)))));

  private static final ImmutableMap<Long, FailoverControllerStatus> NO_STATUS;

  static {
    // Must follow version2layout in the source, since the builder reads that map during static
    // initialization.
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
    cdh4.setAllHealthResultsUnknown();
    NO_STATUS = ImmutableMap.of(4L, cdh4.build());
  }

  public static int getRequiredBits() {
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<FailoverControllerStatus> {

    private final long version;

    public Builder(long version, int usableBits) {
      // Passes version straight to the map, with no key translation, so a builder is only given a
      // layout for version 4.
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public FailoverControllerStatus build() {
        return new FailoverControllerStatus(bits.build(), this.version);
    }
  }

  public FailoverControllerStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  public static FailoverControllerStatus create(long version,
      int usableBits,
      Map<MetricEnum,Double> metrics) {
        // Requires version 4: for any other value get returns null and reading size throws
        // NullPointerException before metrics are examined.
        Bits bits = Bits.fromMetrics(version2layout.get(version).size, usableBits, metrics);

        // NO_STATUS is private, so this fallback is the only way outside code reaches the default
        // status.
        if (bits == null) {
          return NO_STATUS.get(version);
        }

        return new FailoverControllerStatus(bits, version);
  }
}
