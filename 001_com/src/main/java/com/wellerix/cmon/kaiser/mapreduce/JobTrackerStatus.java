package com.wellerix.cmon.kaiser.mapreduce;

import static com.wellerix.cmon.MonitoringTypes.JOBTRACKER_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getJavaGCDurationHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Status for a Job Tracker.
 *
 */
public class JobTrackerStatus extends AbstractSubjectStatus {
  /** To support multiple CDH versions, each CDH version can have a different layout of status information. */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap.of(
      3L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new HealthCheck(getProcessHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getFileDescriptorCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getJavaGCDurationHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getHostHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getWebMetricCollectionHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          IN_ACTUAL_MAINTENANCE_MODE, COMMISSION_STATE, IN_EFFECTIVE_MAINTENANCE_MODE
      )),
      4L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new HealthCheck(getProcessHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getFileDescriptorCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getJavaGCDurationHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getHostHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getWebMetricCollectionHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(JOBTRACKER_SUBJECT_TYPE)),
          IN_ACTUAL_MAINTENANCE_MODE, COMMISSION_STATE, IN_EFFECTIVE_MAINTENANCE_MODE
      ))
  );

  /**
   * Obtain the number of required bits for the layouts of all CDH versions.
   *
   * @return the number of required bits
   */
  public static int getRequiredBits() {
    // Combines every version's layout so the reserved bit count fits the largest one; adding a
    // version layout can raise this value.
    return getRequiredBits(version2layout.values());
  }

  /**
   * A builder for JobTrackerStatuses.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<JobTrackerStatus> {
    /**
     * Kept so build() can pass the same version to the status constructor, which looks the layout
     * up again.
     */
    private final long version;

    /**
     * Constructs a new Builder.
     *
     * @param version the CDH version this status is for
     * @param usableBits the number of bits in the status metric that may be used
     */
    public Builder(long version, int usableBits) {
      // A version with no entry in version2layout passes null here; only versions 3 and 4 have
      // layouts.
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    /**
     * Builds a new JobTracker status object.
     *
     * @return an immutable JobTrackerStatus
     */
    @Override
    public JobTrackerStatus build() {
      // Uses the version given to this builder, so the built status decodes with the same layout
      // it was encoded with.
      return new JobTrackerStatus(bits.build(), version);
    }
  }

  public JobTrackerStatus(Bits bits, long version) {
    // The layout comes from the version, so the bits must have been produced under that same
    // version's layout or flags will be read from the wrong positions.
    super(bits, version, version2layout.get(version));
  }

  /**
   * A way to conveniently deserialize a status from a set of metrics. The desired CDH version must
   * have a layout.
   *
   * @param version the CDH version
   * @param usableBits the number of bits in the status metric that may be used
   * @param metrics a map of metrics-to-values. The metric enums must include the base
   *                metric for the status, MetricEnum.SUBJECT_STATUS_1, and all other
   *                metrics in the metric names collection.
   * @return a preferably more readable status object, or the default status if the status metric
   *                                                    could not be found in the metric map
   */
  public static JobTrackerStatus create(long version, int usableBits, Map<MetricEnum, Double> metrics) {
    // Defaults the base metric to SUBJECT_STATUS_1; chart callers that store status under another
    // SUBJECT_STATUS metric use the four-argument overload.
    return create(version, usableBits, MetricEnum.SUBJECT_STATUS_1, metrics);
  }

  /**
   * A way to conveniently deserialize a status from a set of timestamped metrics, for use in charts. The desired CDH version must
   * have a layout.
   *
   * @param version the CDH version
   * @param usableBits the number of bits in the status metric that may be used
   * @param baseStatusMetric the name of the base status metric, which is SUBJECT_STATUS_##
   * @param metrics a map of metrics-to-values. The metric enums must include the base
   *                status metric and all other metrics in the metric names collection.
   * @return a preferably more readable status object, or the default status if the status metric
   *                                                    could not be found in the metric map
   */
  public static JobTrackerStatus create(long version, int usableBits, MetricEnum baseStatusMetric, Map<MetricEnum, Double> metrics) {
    // Throws NullPointerException for a version without a layout, because size is read before any
    // check.
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usableBits, baseStatusMetric, metrics);
    // A null result means the status metric was absent from the map, so the shared unknown status
    // for this version is returned instead.
    if (bits == null) {
      // NO_STATUS is declared below but is built during class initialization before any call can
      // reach here, so it is never null at this point.
      return NO_STATUS.get(version);
    } else {
      return new JobTrackerStatus(bits, version);
    }
  }

  /**
   * Default JobTrackerStatus with all health results set to unknown.
   */
  public static final ImmutableMap<Long, JobTrackerStatus> NO_STATUS = ImmutableMap.of(
      3L, new Builder(3L, USABLE_BITS)
          .setConfigStale(false)
          .setAllHealthResultsUnknown()
          .build(),
      4L, new Builder(4L, USABLE_BITS)
          .setConfigStale(false)
          .setAllHealthResultsUnknown()
          .build()
    );
}
