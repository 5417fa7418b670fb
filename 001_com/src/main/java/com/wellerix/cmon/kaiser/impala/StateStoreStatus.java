package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The statestore status represents all relevant information about a statestore role in
 * the cluster that
 * influences the role's value as a resource in that cluster and that was recently used
 * for that determination.
 */
public class StateStoreStatus extends AbstractSubjectStatus {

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
      new HealthCheck(ImpalaTestDescriptors.STATESTORE_FILE_DESCRIPTOR),
      new HealthCheck(ImpalaTestDescriptors.STATESTORE_SCM_HEALTH),
      new HealthCheck(ImpalaTestDescriptors.STATESTORE_HOST_HEALTH),
      new HealthCheck(ImpalaTestDescriptors.STATESTORE_LOG_DIRECTORY_FREE_SPACE),
      COMMISSION_STATE,
      IN_EFFECTIVE_MAINTENANCE_MODE,
      new HealthCheck(ImpalaTestDescriptors.STATESTORE_WEB_METRIC_COLLECTION),
      new HealthCheck(ImpalaTestDescriptors.STATESTORE_MEMORY_RSS)
    ))
  );

  /**
   * Returns the number of bits required across all the relevant layouts.
   */
  public static int getRequiredBits() {
    // Callers size storage with this, so it must cover the largest layout in version2layout.
    return getRequiredBits(version2layout.values());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<StateStoreStatus> {
    private final long version;

    /**
     * Creates a new builder for the given bits.
     *
     * @param version The version of the layout to use
     * @param bits The number of bits in a metric taken to represent the floating point number
     */
    public Builder(long version, int bits) {
      // version2layout maps only version 4, so any other version leaves the builder without a
      // layout.
      super(version2layout.get(version), bits);
      this.version = version;
    }

    @Override
    public StateStoreStatus build() {
      return new StateStoreStatus(
          bits.build(),
          version);
    }
  }

  /**
   * The version picks the decoding layout and must be a key of version2layout.
   */
  public StateStoreStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  // Start with a No Data statestore status always available version -> status
  public static final ImmutableMap<Long, StateStoreStatus> NO_STATUS;
  static {
    // The start states only apply to version 4
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    // Statestore CDH4 start: Assume config is not stale
    cdh4.setConfigStale(false);
    // Config stale is set to false before health results are made unknown, so the default no-data
    // status does not claim stale config.
    cdh4.setAllHealthResultsUnknown();
    NO_STATUS = ImmutableMap.of(4L, cdh4.build());
  }

  /**
   * Uses SUBJECT_STATUS_1 as the base status metric, the same default HostStatus uses.
   */
  public static StateStoreStatus create(
      long version, int usableBits, Map<MetricEnum, Double> metrics) {
    return create(version, usableBits, MetricEnum.SUBJECT_STATUS_1, metrics);
  }
  /**
   * Create a new sub-status by passing the metrics received.
   *
   * @param version  The version of the status layout to use.
   * @param usableBits  The number of usable bits for new subclasses. Same as returned by
   *        getRequiredBits() in the implemented subclass.
   * @param baseStatusMetric  The metric used to get the base status value from.
   * @param metrics  The metrics that affect the new status
   * @return The resulting new status.
   * @see #getRequiredBits()
   */
  public static StateStoreStatus create(
      long version, int usableBits, MetricEnum baseStatusMetric,
      Map<MetricEnum, Double> metrics) {
    // Looking up an unmapped version returns null, so reading size throws a NullPointerException.
    Bits bits = Bits.fromMetrics(
        version2layout.get(version).size, usableBits, baseStatusMetric, metrics);
    if (bits == null) {
      // The fallback exists only for version 4, so no metrics for any other version returns null.
      return NO_STATUS.get(version);
    } else {
      return new StateStoreStatus(bits, version);
    }
  }
}
