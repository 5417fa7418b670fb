package com.wellerix.cmon.kaiser.impala;

import static com.wellerix.cmon.MonitoringTypes.IMPALADS_HEALTHY_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.IMPALA_STATESTORE_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.IMPALA_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleTypeHealthyCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getSingletonRoleCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The impala status represents all relevant information about a impala service in the
 * cluster that
 * influences the service's value as a resource in that cluster and that was recently used
 * for that determination.
 */
public class ImpalaStatus extends AbstractSubjectStatus {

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
      new HealthCheck(getSingletonRoleCheck(IMPALA_SUBJECT_TYPE,
          IMPALA_STATESTORE_MONITOR_PARAMS)),
      new HealthCheck(getRoleTypeHealthyCheck(IMPALA_SUBJECT_TYPE,
          IMPALADS_HEALTHY_MONITOR_PARAMS)),
      IN_EFFECTIVE_MAINTENANCE_MODE,
      new HealthCheck(ImpalaTestDescriptors.IMPALA_ASSIGNMENT_LOCALITY)
    ))
  );

  /**
   * Returns the number of bits required across all the relevant layouts.
   */
  public static int getRequiredBits() {
    // Takes the requirement over every layout, so callers can size storage for any supported
    // version.
    return getRequiredBits(version2layout.values());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<ImpalaStatus> {
    private final long version;

    /**
     * Creates a new builder for the given bits.
     *
     * @param version The version of the layout to use
     * @param bits The number of bits in a metric taken to represent the floating point number
     */
    public Builder(long version, int bits) {
      // version2layout holds only version 4; any other version passes a null layout to the
      // superclass.
      super(version2layout.get(version), bits);
      this.version = version;
    }

    @Override
    public ImpalaStatus build() {
      return new ImpalaStatus(
          bits.build(),
          version);
    }
  }

  public ImpalaStatus(Bits bits, long version) {
    // The version must be a key of version2layout, or the layout passed on is null.
    super(bits, version, version2layout.get(version));
  }

  // Start with a No Data impala status always available version -> status
  public static final ImmutableMap<Long, ImpalaStatus> NO_STATUS;
  static {
    // The start states only apply to version 4
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    // Impala CDH4 start: Assume config is not stale
    cdh4.setConfigStale(false);
    // Health results start unknown, while config stale is set to false first, so the no-data
    // status is not reported as stale.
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
  public static ImpalaStatus create(
      long version, int usableBits, Map<MetricEnum, Double> metrics) {
    // An unmapped version makes get return null, and reading size then throws a
    // NullPointerException.
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usableBits, metrics);
    if (bits == null) {
      // NO_STATUS has an entry only for version 4, so this returns null for any other version.
      return (ImpalaStatus) NO_STATUS.get(version);
    } else {
      return new ImpalaStatus(bits, version);
    }
  }
}
