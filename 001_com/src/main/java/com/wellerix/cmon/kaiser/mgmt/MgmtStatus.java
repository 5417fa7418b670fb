/*
 * Encodes the management subject's status as bits under a fixed layout: a stale-config flag, six
 * singleton-role health checks (one per monitoring-role parameter set), and actual and effective
 * maintenance-mode flags. The layout is computed once when the class loads and is shared by the
 * Builder and the constructor. A status comes either from the Builder, which sets bits against
 * that layout, or from create, which decodes metric values and returns the shared NO_STATUS when
 * decoding yields null.
 */
package com.wellerix.cmon.kaiser.mgmt;

import static com.wellerix.cmon.MonitoringTypes.MGMT_ACTIVITYMONITOR_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.MGMT_ALERTPUBLISHER_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.MGMT_EVENTSERVER_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.MGMT_HOSTMONITOR_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.MGMT_REPORTSMANAGER_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.MGMT_SERVICEMONITOR_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.MGMT_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getSingletonRoleCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Status bits for management health tests.
 */
public class MgmtStatus extends AbstractSubjectStatus {
  /**
   * Entries are laid out in list order, and the resulting layout.size is the bit count reported by
   * getRequiredBits and passed to Bits.fromMetrics.
   */
  private static final Layout layout = computeLayout(ImmutableList.of(
      CONFIG_STALE,
      new HealthCheck(getSingletonRoleCheck(MGMT_SUBJECT_TYPE,
          MGMT_ACTIVITYMONITOR_MONITOR_PARAMS)),
      new HealthCheck(getSingletonRoleCheck(MGMT_SUBJECT_TYPE, MGMT_SERVICEMONITOR_MONITOR_PARAMS)),
      new HealthCheck(getSingletonRoleCheck(MGMT_SUBJECT_TYPE, MGMT_EVENTSERVER_MONITOR_PARAMS)),
      new HealthCheck(getSingletonRoleCheck(MGMT_SUBJECT_TYPE, MGMT_ALERTPUBLISHER_MONITOR_PARAMS)),
      new HealthCheck(getSingletonRoleCheck(MGMT_SUBJECT_TYPE, MGMT_REPORTSMANAGER_MONITOR_PARAMS)),
      new HealthCheck(getSingletonRoleCheck(MGMT_SUBJECT_TYPE, MGMT_HOSTMONITOR_MONITOR_PARAMS)),
      IN_ACTUAL_MAINTENANCE_MODE,
      IN_EFFECTIVE_MAINTENANCE_MODE
  ));

  /**
   * Must stay declared after layout: static fields initialize in textual order, and the Builder
   * reads MgmtStatus.layout, which would still be null if this came first.
   */
  public static final MgmtStatus NO_STATUS =
      new MgmtStatus.Builder(USABLE_BITS)
      .setConfigStale(false)
      .setAllHealthResultsUnknown()
      .build();

  public static int getRequiredBits() {
    return layout.size;
  }

  /**
   * A builder for Mgmt status objects.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<MgmtStatus> {
    public Builder(int usableBits) {
      super(MgmtStatus.layout, usableBits);
    }

    @Override
    public MgmtStatus build() {
      return new MgmtStatus(bits.build());
    }
  }

  /**
   * Create a status set to the specified bits.
   */
  public MgmtStatus(Bits bits) {
    super(bits, -1, layout);
  }

  public static MgmtStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
    // This variant takes no base status metric and passes only the layout size, usable bits and
    // metrics to Bits.fromMetrics.
    Bits bits = Bits.fromMetrics(layout.size, usableBits, metrics);

    // Okay to get a null Bits. This means something is wrong with the status.
    if (bits == null) {
      // Every failed decode returns this one shared instance, with config not stale and all health
      // results unknown.
      return NO_STATUS;
    } else {
      return new MgmtStatus(bits);
    }
  }
}
