package com.wellerix.cmon.kaiser.mgmt;

import static com.wellerix.cmon.MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Alert Publisher status.
 */
public class AlertPublisherStatus extends AbstractSubjectStatus {
  /**
   * Entry order fixes bit positions; reordering breaks decoding of previously stored status
   * metrics.
   */
  private static final Layout layout = computeLayout(ImmutableList.of(
      CONFIG_STALE,
      new HealthCheck(getFileDescriptorCheck(ALERTPUBLISHER_SUBJECT_TYPE)),
      new HealthCheck(getProcessHealthCheck(ALERTPUBLISHER_SUBJECT_TYPE)),
      new HealthCheck(getHostHealthCheck(ALERTPUBLISHER_SUBJECT_TYPE)),
      new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(ALERTPUBLISHER_SUBJECT_TYPE)),
      IN_ACTUAL_MAINTENANCE_MODE,
      COMMISSION_STATE,
      IN_EFFECTIVE_MAINTENANCE_MODE
  ));

  /**
   * Fallback when metrics cannot be decoded: config not stale, all health results unknown.
   */
  public static final AlertPublisherStatus NO_STATUS =
      new AlertPublisherStatus.Builder(USABLE_BITS)
      .setConfigStale(false)
      .setAllHealthResultsUnknown()
      .build();

  /**
   * Callers must provide at least this many usable bits.
   */
  public static int getRequiredBits() {
    return layout.size;
  }

  /**
   * A builder for alert publisher status objects.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<AlertPublisherStatus> {
    public Builder(int usableBits) {
      super(AlertPublisherStatus.layout, usableBits);
    }

    @Override
    public AlertPublisherStatus build() {
      return new AlertPublisherStatus(bits.build());
    }
  }

  /**
   * Create a status set to the specified bits.
   */
  public AlertPublisherStatus(Bits bits) {
    // Always passes -1, matching the -1 id set of the alert publisher descriptor.
    super(bits, -1, layout);
  }

  /**
   * Create a status using the metric values provided. The
   * metrics provided must span the usable bits.
   */
  public static AlertPublisherStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
    return create(usableBits, MetricEnum.SUBJECT_STATUS_1, metrics);
  }

  /**
   * Create a status using the metrics provided with a different status metric
   * base.
   * @param usableBits the number of usable bits
   * @param baseStatusMetric the base metric enum number
   * @param metrics the map of metric enums to double values
   * @return the created status
   */
  public static AlertPublisherStatus create(int usableBits,
      MetricEnum baseStatusMetric, Map<MetricEnum, Double> metrics) {
    // A null result means the metrics could not be decoded and leads to NO_STATUS.
    Bits bits = Bits.fromMetrics(layout.size, usableBits, baseStatusMetric, metrics);

    // Okay to get a null Bits. This means something is wrong with the status.
    if (bits == null) {
      return NO_STATUS;
    } else {
      return new AlertPublisherStatus(bits);
    }
  }
}
