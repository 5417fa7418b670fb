/*
 * Wraps a LevelDB-backed store so that each plain write also feeds in-memory aggregates for the
 * written entity's ancestor entities, then passes the values on unchanged. Ancestors come from a
 * TimeSeriesHierarchyEvaluator built from the SCM proxy's descriptor, and the schema decides which
 * metrics aggregate and into which target metrics. Writers fill the shared tsAggregations map, and
 * the periodic run reads it and writes every ancestor's aggregated values to the store as bulk raw
 * writes under one timestamp. Reads, entity management and cache statistics go straight to the
 * backing store, so aggregated values become readable only after a run has flushed them. Until
 * setScmProxy is called, writes are stored but no aggregates are built.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.csd.tools.codahale.CodahaleMetric;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TimeSeriesStore that aggregates the metrics writted to LDBTimeSeriesStore. The aggregation is
 * done in memory.
 *
 * This store keeps the in memory aggregates of "parent" time series built from the values written
 * for their "child" time series. The relation between "parent" time series and "child" time series
 * is determined by TimeSeriesHierarchyEvaluator. Every time we do a write to LDBTimeSeriesStore we
 * also update the aggregated values for time series in memory.
 *
 * The aggregated values are flushed to LDBTimeSeriesStore every "aggregationFrequency" given in the
 * constructor of this class.
 */
public class AggregatingTimeSeriesStore extends PeriodicEnterpriseService implements CachingTimeSeriesStore {
  private static Logger LOG = LoggerFactory.getLogger(AggregatingTimeSeriesStore.class);
  /**
   * Wraps LOG with a 30-minute duration; it is used for the missing-weighting-metric warning,
   * which can recur on every write.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // The backing LDBTimeSeriesStore
  private final LDBTimeSeriesStore store;

  // Aggregation tolerance
  private final Duration aggregationTolerance;

  // Number of aggregated metrics after which the pending writes are flushed to the store
  private final long metricFlushThreshold;

  /**
   * A run that lasts longer than this logs a summary of metric counts, write time and its five
   * longest writes.
   */
  private final Duration slowRunLoggingThreshold;

  // We use scmProxy's descriptor for fetching the hierarchy of TimeSeries
  private PollingScmProxy scmProxy = null;

  // In-memory aggregation data. The map is indexed by the ancestor tsid. The values in the map
  // are maps indexed by the two levels of keys: the TimeSeriesEntityType of the aggregated
  // time series and the MetricDescription.
  @VisibleForTesting
  final ConcurrentMap<
            TimeSeriesEntity,
            ConcurrentMap<TimeSeriesEntityType, ConcurrentMap<MetricDescription, MetricAggregation>>>
          tsAggregations =
      Maps.newConcurrentMap();

  // Metrics
  private static final Histogram runDurationMsHistogram =
      Metrics.newHistogram(AggregatingTimeSeriesStore.class, "runDurationMs", true);
  /**
   * Static, so it is shared by every instance; the runDuration gauge reports the last value set
   * here by run.
   */
  private static final AtomicLong lastRunDurationInMs = new AtomicLong(0);
  private static final Gauge<Long> runDuration =
      Metrics.newGauge(
          AggregatingTimeSeriesStore.class,
          "runDuration",
          new Gauge<Long>() {
            @Override
            public Long value() {
              return lastRunDurationInMs.get();
            }
          });
  /**
   * Describes the runDuration gauge by its MBean name so that it can be published through
   * getMetricsToPublish.
   */
  private static final CodahaleMetric RUN_DURATION =
    new CodahaleMetric.Builder()
      .setName("mgmt_aggregation_run_duration")
      .setDescription("Aggregation Run Duration In Milliseconds")
      .setLabel("Run Duration In Milliseconds")
      .setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType.GAUGE)
      .setNumerator("ms")
      .setContext(new MetricName(
        AggregatingTimeSeriesStore.class, "runDuration").getMBeanName()).build();

  public static ImmutableList<CodahaleMetric> getMetricsToPublish() {
    return ImmutableList.of(RUN_DURATION);
  }

  /**
   * aggregationFrequency becomes the period of the periodic service that calls run(). A
   * metricFlushThreshold of zero or less makes run write after every entity, because the count
   * check is always true.
   */
  public AggregatingTimeSeriesStore(
      LDBTimeSeriesStore store,
      Duration aggregationFrequency,
      Duration aggregationTolerance,
      long metricFlushThreshold,
      Duration slowRunLoggingThreshold) {
    super(aggregationFrequency, AggregatingTimeSeriesStore.class.getName());
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(aggregationFrequency);
    Preconditions.checkNotNull(aggregationTolerance);
    this.store = store;
    this.aggregationTolerance = aggregationTolerance;
    this.metricFlushThreshold = metricFlushThreshold;
    this.slowRunLoggingThreshold = slowRunLoggingThreshold;
  }

  /**
   * While this is null, updateAggregatesIfNecessary returns before building any aggregates,
   * although the values are still written to the store.
   */
  public void setScmProxy(PollingScmProxy scmProxy) {
    this.scmProxy = scmProxy;
  }

  /**
   * Flushes the aggregates using the current time as the timestamp of every write.
   */
  public void run() {
    run(Instant.now());
  }

  /**
   * Flush the aggregated values in memory to LDBTimeSeriesStore, written with the given
   * timestamp. Writes are done in batches of about metricFlushThreshold metrics, and a summary is
   * logged when the run takes longer than the slow run threshold.
   */
  @VisibleForTesting
  public void run(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);

    long metricsSinceFlush = 0;
    long totalMetrics = 0;
    long totalEntities = 0;
    long totalWrites = 0;
    long totalWriteTimeMs = 0;
    // A min-heap: whenever it grows past five, the shortest duration is removed, so it holds the
    // five longest writes.
    PriorityQueue<Duration> longestWrites = new PriorityQueue<>();
    Instant runStart = new Instant();

    List<TimeSeriesDataStore.GenericWriteEntry<MetricDescription, RawDataPoint>>
        writeEntries = Lists.newArrayList();
    // The key set of a concurrent map is weakly consistent, so entities added or removed during a
    // run may or may not be visited.
    for (TimeSeriesEntity entity : tsAggregations.keySet()) {
      Map<MetricDescription, RawDataPoint> bulkVals = getAggregatedBulkValuesForEntity(
          entity, timestamp);

      // Null only when the entity was removed between reading the key set and the lookup, for
      // example by deleteTimeSeriesEntity. An empty map is still written and counted as an entity.
      if (bulkVals == null) {
        continue; // nothing to write this time.
      }

      totalEntities++;
      writeEntries.add(new TimeSeriesDataStore.LDBWriteEntry(entity, timestamp, bulkVals));
      totalMetrics += bulkVals.size();
      metricsSinceFlush += bulkVals.size();

      // Batches are cut at entity boundaries, so they can exceed the threshold. With a threshold
      // of 100, entities with 60 and 50 metrics are written together as a single batch of 110.
      if (metricsSinceFlush >= metricFlushThreshold) {
        Instant writeStart = new Instant();
        store.writeRawBulk(writeEntries);
        Duration writeDuration = new Duration(writeStart, new Instant());
        totalWriteTimeMs += writeDuration.getMillis();
        totalWrites++;
        longestWrites.add(writeDuration);
        if (longestWrites.size() > 5) {
          longestWrites.remove();
        }
        writeEntries.clear();
        metricsSinceFlush = 0;
      }
    }

    // This final write runs even when writeEntries is empty, and it counts toward totalWrites and
    // the longest-write heap.
    Instant writeStart = new Instant();
    store.writeRawBulk(writeEntries);
    Duration writeDuration = new Duration(writeStart, new Instant());
    totalWriteTimeMs += writeDuration.getMillis();
    totalWrites++;
    longestWrites.add(writeDuration);
    if (longestWrites.size() > 5) {
      longestWrites.remove();
    }

    Duration runDuration = new Duration(runStart, new Instant());
    if (runDuration.isLongerThan(slowRunLoggingThreshold)) {
      List<Duration> writes = Lists.newLinkedList();
      // Draining the min-heap yields durations from shortest to longest. Inserting each one at the
      // front leaves the list ordered from longest to shortest.
      while (!longestWrites.isEmpty()) {
        writes.add(0, longestWrites.remove());
      }
      LOG.info(String.format("Run took %s which is over the slow run threshold of %s. %d metrics "
          + "written for %d entities. %s write time over %d writes. Longest writes: %s.",
          runDuration.toString(), 
          slowRunLoggingThreshold.toString(), 
          totalMetrics, 
          totalEntities, 
          (new Duration(totalWriteTimeMs)).toString(), 
          totalWrites, 
          Joiner.on(",").join(writes)));
    }
    // Both the gauge and the histogram record the duration of every run, slow or not.
    lastRunDurationInMs.set(runDuration.getMillis());
    runDurationMsHistogram.update(runDuration.getMillis());
  }

  /**
   * Assemble all metrics for a given TimeSeriesEntity into a map.
   */
  private Map<MetricDescription, RawDataPoint> getAggregatedBulkValuesForEntity(
      TimeSeriesEntity entity, Instant timestamp) {
    // The map starts empty, so an entity with aggregation maps but no aggregated values returns an
    // empty map rather than null.
    Map<MetricDescription, RawDataPoint> ret = Maps.newHashMap();
  
    // Get all tsid aggregates for entity
    ConcurrentMap<TimeSeriesEntityType, ConcurrentMap<MetricDescription,
            MetricAggregation>> aggregationsForEntity =
        tsAggregations.get(entity);

    if (aggregationsForEntity == null) {
      return null;
    }

    for (ConcurrentMap<MetricDescription, MetricAggregation> metricAgg :
      aggregationsForEntity.values()) {
      for (MetricAggregation aggregation : metricAgg.values()) {
        // All entity types and aggregations are merged into one map, so a later aggregation that
        // produces the same MetricDescription key overwrites an earlier one.
        ret.putAll(aggregation.getAggregatedValues(timestamp));
      }
    }

    return ret;
  }

  // TimeSeriesStore Implementation
  @Override
  public TimeSeriesEntity createTimeSeriesEntity(
      TimeSeriesEntityType type,
      String name,
      Map<String, String> attributes) {
    return store.createTimeSeriesEntity(type, name, attributes);
  }

  @Override
  public void replaceTimeSeriesEntityAttributes(
      TimeSeriesEntityType type,
      String name,
      Map<String, String> attributes) {
    store.replaceTimeSeriesEntityAttributes(type, name, attributes);
  }

  @Override
  public void deleteTimeSeriesEntity(TimeSeriesEntity tsId) {
    // tsAggregations is keyed by ancestor, so this drops only the aggregates held for tsId as a
    // parent. Values that tsId contributed to its own ancestors' aggregates stay in place.
    store.deleteTimeSeriesEntity(tsId);
    tsAggregations.remove(tsId);
  }

  @Override
  public TimeSeriesEntity lookupTimeSeriesEntity(TimeSeriesEntityType type, String name) {
    return store.lookupTimeSeriesEntity(type, name);
  }

  @Override
  public List<TimeSeriesEntity> lookupTimeSeriesEntity(String name) {
    return store.lookupTimeSeriesEntity(name);
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(
      final String category,
      final Map<String, String> attributes,
      final int limit) {
    return store.searchTimeSeriesEntities(category, attributes, limit);
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(final List<String> categories,
                                                         final Map<String, String> attributes,
                                                         final int limit) {
      return store.searchTimeSeriesEntities(categories, attributes, limit);
  }

  @Override
  public <U extends MetricDescription> void write(
      TimeSeriesEntity seriesId,
      Instant timestamp,
      Map<U, Double> values) {
        Preconditions.checkNotNull(seriesId);
        Preconditions.checkNotNull(values);
    // Aggregation runs before the store write, so an exception thrown while aggregating prevents
    // the write.
    updateAggregatesIfNecessary(seriesId, values, timestamp);
    store.write(seriesId, timestamp, values);
  }

  @Override
  public <U extends MetricDescription> void writeBulk(
      List<TimeSeriesDataStore.WriteEntry<U>> data) {
    Preconditions.checkNotNull(data);
    for (TimeSeriesDataStore.WriteEntry<U> entry : data) {
      // Every entry is aggregated first, and then the whole list goes to the store in one bulk
      // write.
      updateAggregatesIfNecessary(entry.entity, entry.values, entry.timestamp);
    }
    store.writeBulk(data);
  }

  /**
   * Update the in memory aggregates for all the managed ancestors of the the given TimeSeriesEntity
   * if the given values have metrics that are needed for aggregation.
   */
  private <U extends MetricDescription> void updateAggregatesIfNecessary(
      TimeSeriesEntity entity,
      Map<U, Double> values,
      Instant timestamp) {
    // Disks that are logical partitions are not aggregated.
    TimeSeriesEntityType entityType = entity.getType();
    // Boolean.parseBoolean returns false for a missing attribute, so a disk without the
    // logical-partition attribute is aggregated.
    if (entity.getType().equals(MonitoringTypes.DISK_ENTITY_TYPE) &&
        Boolean.parseBoolean(entity.getAttributes().get(
            MonitoringTypes.LOGICAL_PARTITION_ATTRIBUTE.toString()))) {
      return;
    }

    // One aggregatable metric is enough to pass every value on; createMetricAggregation later
    // skips metrics that have no target.
    if (needToAggregateAnyMetrics(entityType, values.keySet())) {
      if (null == scmProxy) {
        return;
      }
      // A new evaluator is built on every qualifying write, so each write uses the SCM proxy's
      // current descriptor.
      TimeSeriesHierarchyEvaluator evaluator =
              new TimeSeriesHierarchyEvaluator(store, scmProxy.getScmDescriptor());

      // Each ancestor keeps its own aggregates, so one write updates as many aggregations as the
      // entity has ancestors.
      for (TimeSeriesEntity ancestor : evaluator.getAncestors(entity)) {
        updateAggregateMetrics(entity, ancestor, entityType, values, timestamp);
      }
    }
  }

  /**
   * Returns at the first metric that the current schema aggregates for this entity type; an empty
   * collection yields false.
   */
  private <U extends MetricDescription> boolean needToAggregateAnyMetrics(
          TimeSeriesEntityType entityType,
          Collection<U> metrics) {
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    for (U metric : metrics) {
      if (metricSchema.shouldMetricBeAggregatedForEntity(metric, entityType)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Add the metrics in values with entity type as entityType to the in memory metric aggregation
   * tsAggregations with parentTsid as the ancestor TSID and entityType as the entity type of the
   * time series you are aggregating.
   *
   * @param entityType TimeSeriesEntityType of the entity to be aggregated
   */
  private <U extends MetricDescription> void updateAggregateMetrics(
      TimeSeriesEntity tsid,
      TimeSeriesEntity parentTsid,
      TimeSeriesEntityType entityType,
      Map<U, Double> values,
      Instant timestamp) {

    MetricSchema metricSchema = MetricSchema.getCurrentSchema();

    ConcurrentMap<TimeSeriesEntityType, ConcurrentMap<MetricDescription, MetricAggregation>>
        tsidAggregations = tsAggregations.get(parentTsid);

    // Concurrent writers may both find no map. putIfAbsent keeps exactly one, and the losing
    // thread adopts the stored map so that none of its updates are lost.
    if (null == tsidAggregations) {
      tsidAggregations = Maps.newConcurrentMap();
      ConcurrentMap<TimeSeriesEntityType, ConcurrentMap<MetricDescription, MetricAggregation>>
          oldAggregations = tsAggregations.putIfAbsent(parentTsid, tsidAggregations);
      if (null != oldAggregations) {
        tsidAggregations = oldAggregations;
      }
    }

    ConcurrentMap<MetricDescription, MetricAggregation> metricAggregation =
        tsidAggregations.get(entityType);

    if (null == metricAggregation) {
      metricAggregation = Maps.newConcurrentMap();
      ConcurrentMap<MetricDescription, MetricAggregation> oldMetricAggregation =
          tsidAggregations.putIfAbsent(entityType, metricAggregation);
      if (null != oldMetricAggregation) {
        metricAggregation = oldMetricAggregation;
      }
    }

    // Weighted gauges are deferred because their weight is the diff of another metric in the same
    // values map, and that metric may come later in the iteration.
    Map<MetricAggregation, WeightingInfo> weightedGaugeInfo = Maps.newHashMap();
    // Keyed by unique metric id. It holds the diff returned by update for each counter and each
    // unweighted gauge in this write.
    Map<Integer, Double> diffMap = Maps.newHashMap();

    for (Map.Entry<U, Double> entry : values.entrySet()) {
      MetricDescription metric = entry.getKey();
      MetricAggregation aggregation = metricAggregation.get(metric);

      if (null == aggregation) {
        aggregation = createMetricAggregation(
            metric,
            entityType,
            parentTsid.getType(),
            aggregationTolerance);

        // Null means the schema has no stats target and no total target for this metric. The
        // metric is skipped and never enters diffMap, so a gauge weighted by it gets the
        // missing-metric warning.
        if (aggregation == null) {
          continue;
        }

        MetricAggregation oldAggregation = metricAggregation.putIfAbsent(metric, aggregation);
        if (null != oldAggregation) {
          aggregation = oldAggregation;
        }
      }

      MetricDescription weightingMetric = metricSchema.getWeightingMetric(metric, entityType);
      if (weightingMetric != null) {
        // gauge metric needing weighting - schedule for update later
        weightedGaugeInfo.put(
            aggregation,
            new WeightingInfo(entry.getValue(), weightingMetric, metric));
      } else {
        Double diff;
        // if this is a counter or non-weighted gauge, update immediately
        diff = aggregation.update(tsid, timestamp, entry.getValue().doubleValue(), 1);
        diffMap.put(metric.getUniqueMetricId(), diff);
      }
    }

    // Apply a weight to any gauge metrics needing it.
    for (Map.Entry<MetricAggregation, WeightingInfo> entry : weightedGaugeInfo.entrySet()) {
      int metricId = entry.getValue().weightingMetric.getUniqueMetricId();
      
      // Reached when the weighting metric was not in this write or had no aggregation; the gauge
      // value is then dropped for this write.
      if (!diffMap.containsKey(metricId)) {
        THROTTLED_LOG.warn("Missing matching weighting metric for: " 
            + entry.getValue().metric.getUniqueMetricId());
        continue;
      }

      Double diff = diffMap.get(metricId);

      // A null diff skips the update. Otherwise the diff is rounded to a whole weight, so a diff
      // of 12.6 gives a weight of 13.
      if (diff != null) {
        entry.getKey().update(tsid, timestamp, entry.getValue().value, Math.round(diff));
      }
    }
  }

  /**
   * Holds a weighted gauge's value and its weighting metric until diffMap has every diff from the
   * first pass.
   */
  private static class WeightingInfo {
    public Double value;
    public MetricDescription weightingMetric;
    public MetricDescription metric;

    public WeightingInfo(Double value,
                         MetricDescription weightingMetric,
                         MetricDescription metric) {
      this.value = value;
      this.weightingMetric = weightingMetric;
      this.metric = metric;
    }
  }

  /**
   * Either target metric may be null, but not both. The schema's counter flag for the metric's
   * unique id selects a counter aggregation; otherwise a gauge aggregation is marked weighted when
   * the schema names a weighting metric for the source type.
   */
  private MetricAggregation createMetricAggregation(
      MetricDescription metric,
      TimeSeriesEntityType sourceType,
      TimeSeriesEntityType targetType,
      Duration aggregationTolerance) {

    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(sourceType);
    Preconditions.checkNotNull(targetType);
    Preconditions.checkNotNull(aggregationTolerance);

    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    MetricInfo statsMetric =
        metricSchema.getAggregationTargetMetric(metric, sourceType, targetType);
    MetricInfo totalMetric =
        metricSchema.getTotalAggregationTargetMetric(metric, sourceType, targetType);

    // Without any target metric there is nothing to aggregate into.
    if (statsMetric == null && totalMetric == null) {
      return null;
    }

    if (metricSchema.getMetricInfo(metric.getUniqueMetricId()).isCounter()) {
      return new CounterMetricAggregation(aggregationTolerance, statsMetric, totalMetric);
    } else {
      boolean weightedGauge = metricSchema.getWeightingMetric(metric, sourceType) != null;
      return new GaugeMetricAggregation(aggregationTolerance, statsMetric,
          totalMetric, weightedGauge);
    }
  }

  @Override
  public <U extends MetricDescription> ReadResult<U> read(
      TimeSeriesEntity seriesId,
      Instant start,
      Instant end,
      Set<U> metrics) {
    // Reads go straight to the store, so they see aggregated values only after a run has written
    // them.
    return store.read(seriesId, start, end, metrics);
  }

  @Override
  public <U extends MetricDescription> Map<TimeSeriesEntity, ReadResult<U>> read(
      List<TimeSeriesEntity> seriesIds,
      Instant start, Instant end,
      Set<U> metrics) {
    return store.read(seriesIds, start, end, metrics);
  }

  @Override
  public <U extends MetricDescription> ReadResults<U> read(
      List<TimeSeriesEntity> seriesIds,
      Instant start, Instant end,
      Set<U> metrics,
      ReadOptions options) {
    return store.read(seriesIds, start, end, metrics, options);
  }

  @Override
  public <U extends MetricDescription> ReadResults<U> read(
      TimeSeriesEntity seriesId,
      Instant start, Instant end,
      Set<U> metrics,
      ReadOptions options) {
    return store.read(seriesId, start, end, metrics, options);
  }

  @Override
  public List<TimeSeriesEntity> getEntities(long firstId, int batchSize) {
    return store.getEntities(firstId, batchSize);
  }

  @Override
  public long getHitCount() {
    return store.getHitCount();
  }

  @Override
  public long getMissCount() {
    return store.getMissCount();
  }

  @Override
  public long getPartialHitCount() {
    return store.getPartialHitCount();
  }

  @Override
  public long getEvictionCount() {
    return store.getEvictionCount();
  }

  @Override
  public String getRecentlyEvictedElement() {
    return store.getRecentlyEvictedElement();
  }

  /**
   * Cache statistics and summary periods belong to the backing store, so the methods from here on
   * simply pass through.
   */
  @Override
  public <U extends MetricDescription> List<SummarizedWriteEntry> getSummaries() {
    return store.getSummaries();
  }

  @Override
  public void advanceSummarizationPeriod() {
    store.advanceSummarizationPeriod();
  }

  @Override
  public Instant getCurrentSummaryStartMs() {
    return store.getCurrentSummaryStartMs();
  }

  @Override
  public TimeSeriesEntityStore getTimeSeriesEntityStore() {
    return store.getTimeSeriesEntityStore();
  }

  @Override
  public void setTsidExpirationService(TsidExpirationService tsidExpirationService) {
    // Checked here so that a null service fails before it reaches the backing store.
    Preconditions.checkNotNull(tsidExpirationService);
    store.setTsidExpirationService(tsidExpirationService);
  }

  @Override
  public void renameTimeSeriesEntity(TimeSeriesEntity tsId, String newName) {
    store.renameTimeSeriesEntity(tsId, newName);
  }

  @Override
  public <U extends MetricDescription> void write(TimeSeriesEntity entity,
      Instant timestamp,
      Map<U, Double> values,
      TsDataType tsDataType) {
    // This overload goes straight to the store with no null checks, so values written with a
    // TsDataType never update the in-memory aggregates.
    store.write(entity, timestamp, values, tsDataType);
  }
}
