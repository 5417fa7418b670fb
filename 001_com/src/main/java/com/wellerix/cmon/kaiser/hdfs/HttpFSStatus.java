/*
 * Encodes the state of an HttpFS role as a bit vector whose single layout, keyed by version 4,
 * holds config staleness, maintenance and commission flags, and five health checks taken from the
 * common descriptors. A static block builds the version 4 default, with config not stale and all
 * health results unknown. create decodes metrics with that layout's size and falls back to the
 * default when decoding returns null. Builder, constructor and create index version2layout with
 * the raw version.
 */
package com.wellerix.cmon.kaiser.hdfs;

import static com.wellerix.cmon.MonitoringTypes.HTTPFS_SUBJECT_TYPE;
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
 * A bitvector that captures the state of a HttpFS.
 */
public class HttpFSStatus extends AbstractSubjectStatus {

  /**
   * Field order sets bit positions, so reordering these entries changes how existing bit vectors
   * are read.
   */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap
      .of(
          4L, computeLayout(ImmutableList.of(
              CONFIG_STALE,
              IN_ACTUAL_MAINTENANCE_MODE,
              IN_EFFECTIVE_MAINTENANCE_MODE,
              COMMISSION_STATE,
              new HealthCheck(getFileDescriptorCheck(HTTPFS_SUBJECT_TYPE)),
              new HealthCheck(getProcessHealthCheck(HTTPFS_SUBJECT_TYPE)),
              new HealthCheck(getHostHealthCheck(HTTPFS_SUBJECT_TYPE)),
              new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(HTTPFS_SUBJECT_TYPE)),
              new HealthCheck(getUnexpectedExitsHealthCheck(HTTPFS_SUBJECT_TYPE)))));

  private static final ImmutableMap<Long, HttpFSStatus> NO_STATUS;

  static {
    // Reads version2layout through the Builder, so it depends on that field being declared earlier
    // in the class.
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
    cdh4.setAllHealthResultsUnknown();
    NO_STATUS = ImmutableMap.of(4L, cdh4.build());
  }

  public static int getRequiredBits() {
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<HttpFSStatus> {

    private final long version;

    /**
     * Only version 4 yields a layout here, since the version is used directly as the map key.
     */
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public HttpFSStatus build() {
        return new HttpFSStatus(bits.build(), this.version);
    }
  }

  public HttpFSStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  public static HttpFSStatus create(long version,
      int usableBits,
      Map<MetricEnum,Double> metrics) {
        // For any version other than 4, get returns null and the size access throws
        // NullPointerException.
        Bits bits = Bits.fromMetrics(version2layout.get(version).size, usableBits, metrics);

        // A null result is mapped to the private per-version default, so callers never see a null
        // Bits.
        if (bits == null) {
          return NO_STATUS.get(version);
        }

        return new HttpFSStatus(bits, version);
  }
}
