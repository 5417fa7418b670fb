package com.wellerix.cmon.kaiser.mgmt;

import static com.wellerix.cmon.MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Activity monitor status.
 */
public class ActivityMonitorStatus extends AbstractSubjectStatus {
  /**
   * Position in this list fixes each entry's bit position, so reordering or inserting entries
   * changes how stored status metrics decode; append new checks only before the trailing state
   * entries with care.
   */
  private static final Layout layout = computeLayout(ImmutableList.of(
      CONFIG_STALE,
      new HealthCheck(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE),
      new HealthCheck(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE),
      new HealthCheck(getFileDescriptorCheck(ACTIVITYMONITOR_SUBJECT_TYPE)),
      new HealthCheck(getProcessHealthCheck(ACTIVITYMONITOR_SUBJECT_TYPE)),
      new HealthCheck(getHostHealthCheck(ACTIVITYMONITOR_SUBJECT_TYPE)),
      new HealthCheck(getWebMetricCollectionHealthCheck(ACTIVITYMONITOR_SUBJECT_TYPE)),
      new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(ACTIVITYMONITOR_SUBJECT_TYPE)),
      IN_ACTUAL_MAINTENANCE_MODE,
      COMMISSION_STATE,
      IN_EFFECTIVE_MAINTENANCE_MODE
  ));

  /**
   * Fallback returned when metrics cannot be decoded: config not stale and every health result
   * unknown.
   */
  public static final ActivityMonitorStatus NO_STATUS =
      new ActivityMonitorStatus.Builder(USABLE_BITS)
      .setConfigStale(false)
      .setAllHealthResultsUnknown()
      .build();

  /**
   * Number of bits the layout needs; callers must supply at least this many usable bits.
   */
  public static int getRequiredBits() {
    return layout.size;
  }

  /**
   * A builder for activity monitor status objects.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<ActivityMonitorStatus> {
    public Builder(int usableBits) {
      super(ActivityMonitorStatus.layout, usableBits);
    }

    @Override
    public ActivityMonitorStatus build() {
      return new ActivityMonitorStatus(bits.build());
    }
  }

  /**
   * Create a status set to the specified bits.
   */
  public ActivityMonitorStatus(Bits bits) {
    // Always passes -1 as the second argument, matching the -1 id set used by the activity monitor
    // test descriptor.
    super(bits, -1, layout);
  }

  /**
   * Create a status using the metric values provided. The
   * metrics provided must span the usable bits.
   */
  public static ActivityMonitorStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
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
  public static ActivityMonitorStatus create(int usableBits,
      MetricEnum baseStatusMetric, Map<MetricEnum, Double> metrics) {
    // Returns null when the metrics cannot be turned into bits, which is mapped to NO_STATUS
    // below.
    Bits bits = Bits.fromMetrics(layout.size, usableBits, baseStatusMetric, metrics);

    // Okay to get a null Bits. This means something is wrong with the status.
    if (bits == null) {
      return NO_STATUS;
    } else {
      return new ActivityMonitorStatus(bits);
    }
  }
}
