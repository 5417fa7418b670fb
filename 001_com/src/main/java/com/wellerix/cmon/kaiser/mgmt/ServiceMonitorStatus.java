/*
 * Represents the status of a service monitor subject as a bit set laid out by one fixed list of
 * config-stale, health-check, maintenance and commission entries. Values come either from the
 * Builder, which writes bits against that layout, or from create, which decodes them from a
 * metrics map and falls back to NO_STATUS when decoding yields null.
 */
package com.wellerix.cmon.kaiser.mgmt;

import static com.wellerix.cmon.MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class ServiceMonitorStatus extends AbstractSubjectStatus {

  /**
   * Built once at class load, and it must stay declared above NO_STATUS: static fields initialize
   * in textual order, and the Builder constructor reads this field.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final Layout layout = computeLayout(ImmutableList.of(
    CONFIG_STALE,
    new HealthCheck(MgmtTestDescriptors.SERVICE_MONITOR_ROLE_PIPELINE),
    new HealthCheck(getFileDescriptorCheck(SERVICEMONITOR_SUBJECT_TYPE)),
    new HealthCheck(getProcessHealthCheck(SERVICEMONITOR_SUBJECT_TYPE)),
    new HealthCheck(getHostHealthCheck(SERVICEMONITOR_SUBJECT_TYPE)),
    new HealthCheck(getWebMetricCollectionHealthCheck(SERVICEMONITOR_SUBJECT_TYPE)),
    new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(SERVICEMONITOR_SUBJECT_TYPE)),
    IN_ACTUAL_MAINTENANCE_MODE,
    COMMISSION_STATE,
    IN_EFFECTIVE_MAINTENANCE_MODE
  ));

  public static class Builder extends AbstractSubjectStatus.Builder<ServiceMonitorStatus> {
    public Builder(int usableBits) {
      super(ServiceMonitorStatus.layout, usableBits);
    }

    @Override
    public ServiceMonitorStatus build() {
      return new ServiceMonitorStatus(bits.build());
    }
  }

  /**
   * Passes -1 as the version together with the single layout, so no version lookup is done here.
   */
  public ServiceMonitorStatus(Bits bits) {
    super(bits, -1L, layout);
  }

  /**
   * The bit count needed by the single layout, as computed by computeLayout.
   */
  public static int getRequiredBits() {
    return layout.size;
  }

  /**
   * The shared fallback that create returns when no bits come out of the metrics: config not stale
   * and every health result unknown.
   */
  public static final ServiceMonitorStatus NO_STATUS = new Builder(USABLE_BITS)
      .setConfigStale(false)
      .setAllHealthResultsUnknown()
      .build();

  /**
   * Defaults the base status metric to SUBJECT_STATUS_1.
   */
  public static ServiceMonitorStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
    return create(usableBits, MetricEnum.SUBJECT_STATUS_1, metrics);
  }
  
  public static ServiceMonitorStatus create(int usableBits,
                                            MetricEnum baseStatusMetric,
                                            Map<MetricEnum, Double> metrics) {
    AbstractSubjectStatus.Bits bits = AbstractSubjectStatus.Bits.fromMetrics(
      layout.size, usableBits, baseStatusMetric, metrics);
    // When fromMetrics yields null, the shared NO_STATUS instance is returned rather than a new
    // object.
    if (bits == null) {
      return NO_STATUS;
    }
    return new ServiceMonitorStatus(bits);
  }

}
