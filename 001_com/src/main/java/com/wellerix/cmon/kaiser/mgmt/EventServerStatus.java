package com.wellerix.cmon.kaiser.mgmt;

import static com.wellerix.cmon.MonitoringTypes.EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.EVENTSERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Event server status.
 */
public class EventServerStatus extends AbstractSubjectStatus {
  /**
   * Entry order fixes bit positions; the index directory check sits after the maintenance entry,
   * so moving it would shift later bits.
   */
  private static final Layout layout = computeLayout(ImmutableList.of(
      CONFIG_STALE,
      new HealthCheck(MgmtTestDescriptors.EVENT_SERVER_EVENT_STORE_SIZE),
      new HealthCheck(getFileDescriptorCheck(EVENTSERVER_SUBJECT_TYPE)),
      new HealthCheck(getProcessHealthCheck(EVENTSERVER_SUBJECT_TYPE)),
      new HealthCheck(MgmtTestDescriptors.EVENT_SERVER_WRITE_PIPELINE),
      new HealthCheck(getHostHealthCheck(EVENTSERVER_SUBJECT_TYPE)),
      new HealthCheck(getWebMetricCollectionHealthCheck(EVENTSERVER_SUBJECT_TYPE)),
      new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(EVENTSERVER_SUBJECT_TYPE)),
      IN_ACTUAL_MAINTENANCE_MODE,
      new HealthCheck(getRoleDirectoryFreeSpaceCheck(EVENTSERVER_SUBJECT_TYPE,
          EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_PARAMS)),
      COMMISSION_STATE,
      IN_EFFECTIVE_MAINTENANCE_MODE
  ));

  /**
   * Fallback when metrics cannot be decoded: config not stale, all health results unknown.
   */
  public static final EventServerStatus NO_STATUS =
      new EventServerStatus.Builder(USABLE_BITS)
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
   * A builder for event server status objects.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<EventServerStatus> {
    public Builder(int usableBits) {
      super(EventServerStatus.layout, usableBits);
    }

    @Override
    public EventServerStatus build() {
      return new EventServerStatus(bits.build());
    }
  }

  /**
   * Create a status set to the specified bits.
   */
  public EventServerStatus(Bits bits) {
    // Always passes -1, matching the -1 id set of the event server descriptor.
    super(bits, -1, layout);
  }

  /**
   * Create a status using the metric values provided. The
   * metrics provided must span the usable bits.
   */
  public static EventServerStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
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
  public static EventServerStatus create(int usableBits,
      MetricEnum baseStatusMetric, Map<MetricEnum, Double> metrics) {
    // A null result means the metrics could not be decoded and leads to NO_STATUS.
    Bits bits = Bits.fromMetrics(layout.size, usableBits, baseStatusMetric, metrics);

    // Okay to get a null Bits. This means something is wrong with the status.
    if (bits == null) {
      return NO_STATUS;
    } else {
      return new EventServerStatus(bits);
    }
  }
}
