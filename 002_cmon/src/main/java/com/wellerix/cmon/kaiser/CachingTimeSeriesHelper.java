package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Helper class to wrap the caching TStore.
 */
public class CachingTimeSeriesHelper extends TimeSeriesHelper {
  /**
   * Kept with its concrete type, beside the copy passed to the superclass, so readLastCachedValue
   * can be called.
   */
  final CachingTimeSeriesStore cachingStore;

  /**
   * Constructs a TimeSeriesHelper using a CachingTimeSeriesStore.
   */
  public CachingTimeSeriesHelper(CachingTimeSeriesStore cachingStore) {
    super(cachingStore);
    this.cachingStore = cachingStore;
  }

  /**
   * @see #addWriteEntryIfWorthInserting
   */
  public void addBulkEntryForClusterIfWorthInserting(
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      Long clusterId, String clusterDisplayName, Map<MetricEnum, Double> metrics,
      Instant time) {
    // The cluster entity is resolved, and created if needed, before the worth-inserting check, so
    // it exists even when nothing is added.
    addWriteEntryIfWorthInserting(bulkVals, getOrCreateCluster(clusterId,
        clusterDisplayName), time, metrics);
  }

  /**
   * @see #addWriteEntryIfWorthInserting
   */
  public void addBulkEntryForRoleIfWorthInserting(
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      String hostname, String hostId, String roleName, String roleType,
      Map<MetricEnum, Double> metrics, Instant time) {
    addWriteEntryIfWorthInserting(bulkVals, getOrCreateRole(hostname, hostId, roleName,
        roleType), time, metrics);
  }

  /**
   * @see #addWriteEntryIfWorthInserting
   */
  public void addBulkEntryForServiceIfWorthInserting(
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      String serviceName, String serviceType, Map<MetricEnum, Double> metrics,
      Instant time) {
    addWriteEntryIfWorthInserting(bulkVals, getOrCreateService(serviceName, serviceType),
        time, metrics);
  }

  /**
   * Helper method that adds a bulk write entry if the metrics are worth inserting
   * (see {@link #areMetricsWorthInserting}).
   *
   * @param id the TimeSeriesEntity to which the metric data points apply
   * @param timestamp the timestamp at which to insert the metrics
   * @param metrics the map of metrics to insert
   */
  public void addWriteEntryIfWorthInserting(
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id,
      Instant timestamp, Map<MetricEnum, Double> metrics) {

    Preconditions.checkNotNull(bulkVals);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(bulkVals);

    // If any one metric is worth inserting, the whole map goes in, including its unchanged
    // entries.
    if (areMetricsWorthInserting(id, timestamp, metrics)) {
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(
          id, timestamp, metrics));
    }
  }

  /**
   * Determines whether a bulk of metrics should be persisted based on the most recent
   * cached values. The default freshness period for each datapoint is used.
   *
   * @param id the TimeSeriesEntity to which the metric data points apply
   * @param timestamp the timestamp at which to insert the metrics
   * @param metrics the map of metrics to insert
   * @return a boolean determining whether these metrics should be inserted
   */
  public boolean areMetricsWorthInserting(
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id,
      Instant timestamp, Map<MetricEnum, Double> metrics) {
    // The freshness period is read from the configuration singleton on every call, so a changed
    // setting applies on the next check.
    return areMetricsWorthInserting(id, timestamp, metrics,
        CMONConfiguration.getSingleton().getMetricFreshnessPeriod());
  }

  /**
   * Determines whether a bulk of metrics should be persisted based on the most recent
   * cached values.
   *
   * @param id the TimeSeriesEntity to which the metric data points apply
   * @param timestamp the timestamp at which to insert the metrics
   * @param metrics the map of metrics to insert
   * @param metricFreshnessPeriod the minimum interval between pushes of the same value
   * @return a boolean determining whether these metrics should be inserted
   */
  public boolean areMetricsWorthInserting(
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id,
      Instant timestamp, Map<MetricEnum, Double> metrics,
      Duration metricFreshnessPeriod) {

    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(metricFreshnessPeriod);

    // Returns true on the first metric that needs writing. An empty map never enters the loop and
    // returns false.
    for (Iterator<Map.Entry<MetricEnum, Double>> it =
            metrics.entrySet().iterator();
         it.hasNext();) {
      Map.Entry<MetricEnum, Double> entry = it.next();
      TimeSeriesDataStore.DataPoint lastPoint =
          cachingStore.readLastCachedValue(id, timestamp, (MetricDescription) entry.getKey());

      // A metric is worth inserting if it has no cached point, its value differs, or its cached
      // point is stale. Example: cached at 100s with a 60s period gives 160s. A timestamp of 150s
      // is still fresh, so this clause is false. At 160s or later, isAfter fails and the metric is
      // rewritten.
      if (lastPoint == null || lastPoint.getValue() != entry.getValue() ||
          !lastPoint.getTimestamp().plus(metricFreshnessPeriod).isAfter(timestamp)) {
        return true;
      }
    }
    // Every metric has a cached point with the same value that is still within the freshness
    // period.
    return false;
  }

  /**
   * Modifies the metrics map to remove any datapoints that have not recently changed,
   * where recently is defined as the metric freshness period configured in the CMON
   * Configuration object.
   *
   * @param id the TimeSeriesEntity to which the metric data points apply
   * @param timestamp the timestamp at which to insert the metrics
   * @param metrics the map of metrics to insert. This must *not* be an
   *                ImmutableMap.
   */
  public void filterRecentUnchangedMetrics(
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id,
      Instant timestamp, Map<MetricEnum, Double> metrics) {
    filterRecentUnchangedMetrics(id, timestamp, metrics,
        CMONConfiguration.getSingleton().getMetricFreshnessPeriod());
  }

  /**
   * Modifies the metrics map to remove any datapoints that have not recently changed,
   * where recently is defined as the given duration.
   *
   * @param id the TimeSeriesEntity to which the metric data points apply
   * @param timestamp the timestamp at which to insert the metrics
   * @param metrics the map of metrics to insert. This must *not* be an
   *                ImmutableMap.
   * @param metricFreshnessPeriod a duration. any metrics that had identical values in
   *                              the cache within this duration will be removed
   */
  public void filterRecentUnchangedMetrics(
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id,
      Instant timestamp, Map<MetricEnum, Double> metrics,
      Duration metricFreshnessPeriod) {

    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(metricFreshnessPeriod);
    // Entries are removed in place, so the map must be mutable. Only ImmutableMap is rejected up
    // front.
    Preconditions.checkArgument(!(metrics instanceof ImmutableMap));

    for (Iterator<Map.Entry<MetricEnum, Double>> it =
            metrics.entrySet().iterator();
         it.hasNext();) {
      Map.Entry<MetricEnum, Double> entry = it.next();
      TimeSeriesDataStore.DataPoint lastPoint =
          cachingStore.readLastCachedValue(id, timestamp, (MetricDescription) entry.getKey());

      // This is the exact negation of the test in areMetricsWorthInserting. A metric is dropped
      // only if it has a cached point with an equal value whose timestamp plus the period is after
      // the given timestamp.
      if (lastPoint != null && lastPoint.getValue() == entry.getValue() &&
          lastPoint.getTimestamp().plus(metricFreshnessPeriod).isAfter
              (timestamp)) {
        // Removing through the iterator keeps the iteration over the entry set valid.
        it.remove();
      }
    }
  }
}
