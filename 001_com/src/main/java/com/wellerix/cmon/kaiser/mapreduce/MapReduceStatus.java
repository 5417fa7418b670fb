package com.wellerix.cmon.kaiser.mapreduce;

import static com.wellerix.cmon.MonitoringTypes.MAPREDUCE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.TASKTRACKERS_HEALTHY_MONITOR_PARAMS;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleTypeHealthyCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Status for the MapReduce service.
 *
 */
public class MapReduceStatus extends AbstractSubjectStatus {
  /** To support multiple CDH versions, each CDH version can have a different layout of status information. */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap.of(
      3L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_JOB_FAILURE_RATIO),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_MAP_BACKLOG),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_REDUCE_BACKLOG),
          new HealthCheck(getRoleTypeHealthyCheck(MAPREDUCE_SUBJECT_TYPE,
              TASKTRACKERS_HEALTHY_MONITOR_PARAMS)),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_MAPS_LOCALITY),
          IN_ACTUAL_MAINTENANCE_MODE, IN_EFFECTIVE_MAINTENANCE_MODE
      )),
      4L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_JOB_FAILURE_RATIO),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_MAP_BACKLOG),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_REDUCE_BACKLOG),
          new HealthCheck(getRoleTypeHealthyCheck(MAPREDUCE_SUBJECT_TYPE,
              TASKTRACKERS_HEALTHY_MONITOR_PARAMS)),
          new HealthCheck(MapReduceTestDescriptors.MAPREDUCE_MAPS_LOCALITY),
          IN_ACTUAL_MAINTENANCE_MODE, IN_EFFECTIVE_MAINTENANCE_MODE
      ))
  );

  /**
   * Obtain the number of required bits for the layouts of all CDH versions.
   *
   * @return the number of required bits
   */
  public static int getRequiredBits() {
    // Takes the maximum need across all version layouts, so every version's status fits in the
    // reserved bits.
    return getRequiredBits(version2layout.values());
  }

  /**
   * A builder for MapReduceStatuses.
   */
  public static class Builder extends AbstractSubjectStatus.Builder<MapReduceStatus> {
    /**
     * Stored so build() constructs the status against the same version's layout.
     */
    private final long version;

    /**
     * Constructs a new Builder.
     *
     * @param version the CDH version this status is for
     * @param usableBits the number of bits in the status metric that may be used
     */
    public Builder(long version, int usableBits) {
      // An unknown version yields a null layout here; only versions 3 and 4 are mapped.
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    /**
     * Builds a new MapReduce status object.
     *
     * @return an immutable MapReduceStatus
     */
    @Override
    public MapReduceStatus build() {
      // The version recorded at construction keeps encoding and decoding on the same layout.
      return new MapReduceStatus(bits.build(), version);
    }
  }

  public MapReduceStatus(Bits bits, long version) {
    // Bits must match this version's layout, since bit positions differ between layouts.
    super(bits, version, version2layout.get(version));
  }

  /**
   * A way to conveniently deserialize a status from a set of metrics. The desired CDH version must
   * have a layout.
   *
   * @param version the CDH version
   * @param usableBits the number of bits in the status metric that may be used
   * @param metrics a map of metrics-to-values
   * @return a preferably more readable status object, or the default status if the status metric
   *                                                    could not be found in the metric map
   */
  public static MapReduceStatus create(long version, int usableBits, Map<MetricEnum, Double> metrics) {
    // This overload does not name a base metric, unlike the job tracker variant; a version without
    // a layout throws NullPointerException on size.
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usableBits, metrics);
    // Null means the status metric was missing, so the default unknown status for the version is
    // used.
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new MapReduceStatus(bits, version);
    }
  }

  /**
   * Default MapReduceStatus with all health results set to unknown.
   */
  public static final ImmutableMap<Long, MapReduceStatus> NO_STATUS = ImmutableMap.of(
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
