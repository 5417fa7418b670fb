package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * The host status represents all relevant information about a host in the cluster that
 * influences the host's value as a resource in that cluster and that was recently used
 * for that determination.
 */
public class HostStatus extends AbstractSubjectStatus {

  /**
   * The bit layout of this status class as it applies to all versions.
   */
  private static final Layout layout = computeLayout(ImmutableList.of(
    new HealthCheck(HostTestDescriptors.HOST_MEMORY_SWAPPING),
    new HealthCheck(HostTestDescriptors.HOST_SCM_HEALTH),
    new HealthCheck(HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS),
    new HealthCheck(HostTestDescriptors.HOST_NETWORK_INTERFACES_SLOW_MODE),
    new HealthCheck(HostTestDescriptors.HOST_CLOCK_OFFSET),
    IN_ACTUAL_MAINTENANCE_MODE,
    COMMISSION_STATE,
    new HealthCheck(HostTestDescriptors.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE),
    new HealthCheck(HostTestDescriptors.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE)
  ));

  // No Data host status with all health results unknown
  public static final HostStatus NO_STATUS = new Builder(USABLE_BITS)
      .setAllHealthResultsUnknown().build();

  /**
   * Returns the number of bits required to represent a host status across all versions.
   */
  public static int getRequiredBits() {
    // There is one layout for all hosts, so its size is the whole requirement.
    return layout.size;
  }

  /**
   * The builder always uses the single host layout; only the bit count varies.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<HostStatus> {
    /**
     * Creates a new builder for the given bits.
     *
     * @param bits The number of bits in a metric taken to represent the floating point number
     */
    public Builder(int bits) {
      super(HostStatus.layout, bits);
    }

    /**
     * Hosts have no stale configuration, so this setter deliberately leaves the bits unchanged;
     * isConfigStale always reports false to match.
     */
    @Override
    public Builder setConfigStale(boolean configStale) {
      // Ignore
      return this;
    }

    @Override
    public HostStatus build() {
      return new HostStatus(bits.build());
    }
  }

  // HostStatus is not versioned, so an invalid version (-1) is passed.
  public HostStatus(Bits bits) {
    // The version -1 matches the version scope in HostHealthTestDescriptor.
    super(bits, -1L, layout);
  }

  /**
   * Create a new sub-status by passing the metrics received.
   *
   * @param usableBits  The number of usable bits for new subclasses. Same as returned by
   *                    getRequiredBits() in the implemented subclass.
   * @param metrics  The metrics that affect the new status.
   * @return The resulting new status.
   * @see #getRequiredBits()
   */
  public static HostStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
    // Reads the base status from SUBJECT_STATUS_1.
    return create(usableBits, MetricEnum.SUBJECT_STATUS_1, metrics);
  }

  public static HostStatus create(int usableBits, MetricEnum baseStatusMetric,
      Map<MetricEnum, Double> metrics) {
    Bits bits = Bits.fromMetrics(layout.size, usableBits, baseStatusMetric, metrics);
    // A null from Bits.fromMetrics means no usable status metrics, so the shared all-unknown
    // NO_STATUS is returned instead of a new instance.
    if (bits == null) {
      return NO_STATUS;
    } else {
      return new HostStatus(bits);
    }
  }

  // A host's config is never stale
  @Override
  public boolean isConfigStale() { return false; }
}
