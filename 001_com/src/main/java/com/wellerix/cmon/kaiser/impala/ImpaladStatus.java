package com.wellerix.cmon.kaiser.impala;

import static com.wellerix.cmon.MonitoringTypes.IMPALAD_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRssHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The impalad status represents all relevant information about a impalad role in the
 * cluster that
 * influences the role's value as a resource in that cluster and that was recently used
 * for that determination.
 */
public class ImpaladStatus extends AbstractSubjectStatus {

  /**
   * The mapping of CDH versions to layout of this class.
   * <p>
   * The places in the source code where this is used:
   * <ul>
   * <li>This class (to construct an instance given an encoded value)</li>
   * </ul>
   */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap.of(
    4L,
    computeLayout(ImmutableList.of(
      CONFIG_STALE,
      IN_ACTUAL_MAINTENANCE_MODE,
      new HealthCheck(getFileDescriptorCheck(IMPALAD_SUBJECT_TYPE)),
      new HealthCheck(getProcessHealthCheck(IMPALAD_SUBJECT_TYPE)),
      new HealthCheck(getHostHealthCheck(IMPALAD_SUBJECT_TYPE)),
      new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(IMPALAD_SUBJECT_TYPE)),
      COMMISSION_STATE,
      IN_EFFECTIVE_MAINTENANCE_MODE,
      new HealthCheck(ImpalaTestDescriptors.IMPALAD_CONNECTIVITY),
      new HealthCheck(getWebMetricCollectionHealthCheck(IMPALAD_SUBJECT_TYPE)),
      new HealthCheck(getRssHealthCheck(IMPALAD_SUBJECT_TYPE))
    ))
  );

  /**
   * Returns the number of bits required across all the relevant layouts.
   */
  public static int getRequiredBits() {
    // The maximum across the layouts is taken, so storage sized with it fits any supported
    // version.
    return getRequiredBits(version2layout.values());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<ImpaladStatus> {
    private final long version;

    /**
     * Creates a new builder for the given bits.
     *
     * @param version The version of the layout to use
     * @param bits The number of bits in a metric taken to represent the floating point number
     */
    public Builder(long version, int bits) {
      // Only version 4 has a layout; any other version gives the superclass a null layout.
      super(version2layout.get(version), bits);
      this.version = version;
    }

    @Override
    public ImpaladStatus build() {
      return new ImpaladStatus(
          bits.build(),
          version);
    }
  }

  /**
   * The version must be a key of version2layout, and it selects how the bits are decoded.
   */
  public ImpaladStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  // Start with a No Data impalad status always available version -> status
  public static final ImmutableMap<Long, ImpaladStatus> NO_STATUS;
  static {
    // The start states only apply to version 4
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    // Impala daemon CDH4 start: Assume config is not stale
    cdh4.setConfigStale(false);
    // Health results are marked unknown after config stale is set to false, so this status means
    // no data without reporting stale config.
    cdh4.setAllHealthResultsUnknown();
    NO_STATUS = ImmutableMap.of(4L, cdh4.build());
  }

  /**
   * Create a new sub-status by passing the metrics received.
   *
   * @param version  The version of the status layout to use.
   * @param usableBits  The number of usable bits for new subclasses. Same as returned by
   *                    getRequiredBits() in the implemented subclass.
   * @param metrics  The metrics that affect the new status.
   * @return The resulting new status.
   * @see #getRequiredBits()
   */
  public static ImpaladStatus create(
      long version, int usableBits, Map<MetricEnum, Double> metrics) {
    // The bit size comes from the chosen version's layout; a version with no layout throws a
    // NullPointerException here.
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usableBits, metrics);
    if (bits == null) {
      // A null from fromMetrics means no usable metrics; NO_STATUS covers only version 4, so other
      // versions get null.
      return (ImpaladStatus) NO_STATUS.get(version);
    } else {
      return new ImpaladStatus(bits, version);
    }
  }
}
