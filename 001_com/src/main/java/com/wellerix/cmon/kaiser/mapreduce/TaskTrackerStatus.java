package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Status for a Task Tracker.
 *
 */
public class TaskTrackerStatus extends AbstractSubjectStatus {
  /** Status flags for the task tracker's blacklist state. */
  private static enum Status {
    /**
     * The enum names are the keys of the layout's status flags, so renaming a constant changes
     * which flag it addresses.
     */
    BLACKLISTED_FOR_ALL_JOBS, BLACKLISTED_FOR_SOME_JOBS
  }

  /** To support multiple CDH versions, each CDH version can have a different layout of status information. */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap.of(
      3L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new StatusFlag(Status.BLACKLISTED_FOR_ALL_JOBS.name()),
          new StatusFlag(Status.BLACKLISTED_FOR_SOME_JOBS.name()),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_SCM_HEALTH),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_CONNECTIVITY),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_FILE_DESCRIPTOR),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_GC_DURATION),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_HOST_HEALTH),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_WEB_METRIC_COLLECTION),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_LOG_DIRECTORY_FREE_SPACE),
          IN_ACTUAL_MAINTENANCE_MODE, COMMISSION_STATE, IN_EFFECTIVE_MAINTENANCE_MODE
      )),
      4L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new StatusFlag(Status.BLACKLISTED_FOR_ALL_JOBS.name()),
          new StatusFlag(Status.BLACKLISTED_FOR_SOME_JOBS.name()),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_SCM_HEALTH),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_CONNECTIVITY),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_FILE_DESCRIPTOR),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_GC_DURATION),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_HOST_HEALTH),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_WEB_METRIC_COLLECTION),
          new HealthCheck(MapReduceTestDescriptors.TASK_TRACKER_LOG_DIRECTORY_FREE_SPACE),
          IN_ACTUAL_MAINTENANCE_MODE, COMMISSION_STATE, IN_EFFECTIVE_MAINTENANCE_MODE
      ))
  );

  /**
   * Obtain the number of required bits for the layouts of all CDH versions.
   *
   * @return the number of required bits
   */
  public static int getRequiredBits() {
    // Reserves enough bits for the largest of the per-version layouts.
    return getRequiredBits(version2layout.values());
  }

  /**
   * A builder for TaskTrackerStatuses.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<TaskTrackerStatus> {
    /**
     * Remembered so build() decodes with the layout the bits were written under.
     */
    private final long version;

    /**
     * Constructs a new Builder.
     *
     * @param version the CDH version this status is for
     * @param usableBits the number of bits in the status metric that may be used
     */
    public Builder(long version, int usableBits) {
      // Only versions 3 and 4 have layouts; any other version gives a null layout.
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    /**
     * Sets the blacklisted status. Anything other than blacklisted for all or some jobs clears both flags.
     *
     * @param status the blacklisted status
     * @return this
     */
    public Builder setBlacklisted(TaskTrackerBlacklistedStatus status) {
      // BLACKLISTED_FOR_ALL_JOBS sets its flag and leaves BLACKLISTED_FOR_SOME_JOBS as it was;
      // BLACKLISTED_FOR_SOME_JOBS sets only its own flag, while every other status, including
      // UNKNOWN, clears both.
      switch(status) {
        case BLACKLISTED_FOR_ALL_JOBS:
          setStatusBit(Status.BLACKLISTED_FOR_ALL_JOBS.name(), true);
          break;
        case BLACKLISTED_FOR_SOME_JOBS:
          setStatusBit(Status.BLACKLISTED_FOR_ALL_JOBS.name(), false);
          setStatusBit(Status.BLACKLISTED_FOR_SOME_JOBS.name(), true);
          break;
        default:
          setStatusBit(Status.BLACKLISTED_FOR_ALL_JOBS.name(), false);
          setStatusBit(Status.BLACKLISTED_FOR_SOME_JOBS.name(), false);
      }

      // Returns this so calls chain, as in the NO_STATUS builders.
      return this;
    }

    /**
     * @return an immutable TaskTrackerStatus
     */
    @Override
    public TaskTrackerStatus build() {
      // Pairs the bits with the builder's version so the status reads the same layout.
      return new TaskTrackerStatus(bits.build(), version);
    }
  }

  public TaskTrackerStatus(Bits bits, long version) {
    // The bits must come from this version's layout for the status flags to be read from the right
    // positions.
    super(bits, version, version2layout.get(version));
  }

  /**
   * A way to conveniently deserialize a status from a set of metrics.
   * @param metrics a map of metrics-to-values
   * @return a preferably more readable status object, or the default status if the status metric
   *                                                    could not be found in the metric map
   */
  public static TaskTrackerStatus create(long version, int usableBits, Map<MetricEnum, Double> metrics) {
    // A version without a layout throws NullPointerException here before the null check.
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usableBits, metrics);
    // Null means the status metric was missing, so the version's default status is returned.
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new TaskTrackerStatus(bits, version);
    }
  }

  /**
   * @return the blacklisted status
   */
  public TaskTrackerBlacklistedStatus getBlacklistedStatus() {
    // The all-jobs flag is read first, then the some-jobs flag; with neither set the result is
    // NOT_BLACKLISTED, even when the status was set from UNKNOWN.
    if (hasStatus(Status.BLACKLISTED_FOR_ALL_JOBS.name())) {
      return TaskTrackerBlacklistedStatus.BLACKLISTED_FOR_ALL_JOBS;
    } else if (hasStatus(Status.BLACKLISTED_FOR_SOME_JOBS.name())) {
      return TaskTrackerBlacklistedStatus.BLACKLISTED_FOR_SOME_JOBS;
    } else {
      return TaskTrackerBlacklistedStatus.NOT_BLACKLISTED;
    }
  }

  /**
   * Default TaskTrackerStatus with all health results set to unknown.
   */
  public static final ImmutableMap<Long, TaskTrackerStatus> NO_STATUS = ImmutableMap.of(
      3L, new Builder(3L, USABLE_BITS)
          .setConfigStale(false)
          .setBlacklisted(TaskTrackerBlacklistedStatus.UNKNOWN)
          .setAllHealthResultsUnknown()
          .build(),
      4L, new Builder(4L, USABLE_BITS)
          .setConfigStale(false)
          .setBlacklisted(TaskTrackerBlacklistedStatus.UNKNOWN)
          .setAllHealthResultsUnknown()
          .build()
    );
}
