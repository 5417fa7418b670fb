package com.wellerix.cmon.tstore;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.db.TsEntityManager;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Implementation of CachingTimeSeriesStore that keeps recent readings of long-lived time series in memory and
 * delegates everything else to an underlying store. Cached entries can expire after a configured time of no access.
 * Implements a metric stream sizer that returns a constant.
 */
public class CachingTimeSeriesStoreImpl implements CachingTimeSeriesStore {
  /** Time series store to which reads will be delegated. Not null. */
  private final TimeSeriesStore store;

  // Metrics names
  private final Histogram readOffsetHistogram =
      Metrics.newHistogram(getClass(), "read-offset-ms",
      true);
  private final Histogram readDurationHistogram =
      Metrics.newHistogram(getClass(), "read-duration-ms",
      true);
  private final Histogram readNumTSIDsHistogram =
      Metrics.newHistogram(getClass(), "read-num-tsids",
      true);
  private final Histogram readNumMetricsHistogram =
      Metrics.newHistogram(getClass(), "read-num-metrics",
      true);
  private final Histogram readFromCacheDurationHistogram = Metrics.newHistogram(
      getClass(), "read-from-cache-duration", true);
  private final Histogram partialReadFromCacheDurationHistogram = Metrics.newHistogram(
      getClass(), "partial-read-from-cache-duration", true);
  private final Histogram populateCacheHistogram = Metrics.newHistogram(
      getClass(), "populate-cache-duration", true);
  /** Maps a unique name for a time series to its metrics cache. Not null */
  private final ConcurrentMap<String, MetricsCache> cache;

  /** Summarization interval to apply to the cached data. */
  private final long summarizationIntervalMs;

  /** The size of a time series per summarization interval. */
  private final MetricsCache.MetricStreamSizer sizer;

  /** The time this store was created. */
  private final Instant startTime;

  // All of the counters
  private final AtomicLong hitCounter;
  private final AtomicLong missCounter;
  private final AtomicLong partialHitCounter;
  private final AtomicLong evictionCounter;

  /**
   * Remembers the key of the most recently removed element from the cache. null if nothing has been removed yet.
   */
  private volatile String recentlyEvictedElement;

  /** Used when cache is configured to expire after a configured duration. Null if no period was specified. */
  private final Duration evictionDuration;

  /** Denotes the start of the current summarization period. Protected by this. */
  private long currentSummaryStartMs;

  /**
   * Creates a new cache. Initially contains no readings or time series.
   *
   * @param store          time series store to delegate reads to if they cannot be met from this store's cache. Not
   *                       null
   * @param points         number of data points per metric to cache
   * @param summarizationIntervalMs summarization interval applied
   * @param cacheConcurrencyLevel level of concurrency the cache should handle
   * @param cacheEvictionTimeMinutes number of minutes before a cached entry expires (0 means never)
   */
  public CachingTimeSeriesStoreImpl(TimeSeriesStore store, int points, long summarizationIntervalMs, int cacheConcurrencyLevel,
      int cacheEvictionTimeMinutes) {
    this(store, points, summarizationIntervalMs, cacheConcurrencyLevel, cacheEvictionTimeMinutes,
        CacheBuilder.newBuilder());
  }

  /** Eviction listener that increments the eviction counter and remembers the removed key. */
  private class EvictionListener implements RemovalListener<String, MetricsCache> {

    private final CachingTimeSeriesStoreImpl store;

    public EvictionListener(CachingTimeSeriesStoreImpl store) {
      Preconditions.checkNotNull(store);
      this.store = store;
    }

    @Override
    public void onRemoval(RemovalNotification<String, MetricsCache> notification) {
      store.evictionCounter.incrementAndGet();
      store.recentlyEvictedElement = notification.getKey();
    }
  }

  /**
   * Creates a new cache. Initially contains no readings or time series. Caches 60 points of data per metric
   * stream, uses a summarization interval of 60 minutes, a cache concurrency level of 32 and expires entries
   * after 360 minutes without access.
   *
   * @param store             time series store to delegate reads to if they cannot be met from this store's cache,
   *                          not null
   */
  @VisibleForTesting
  public CachingTimeSeriesStoreImpl(TimeSeriesStore store) {
    this(store, 60, TimeUnit.MINUTES.toMillis(60), 32, 360);
  }

  /**
   * Creates a new cache. Initially contains no readings or time series.
   *
   * @param store          time series store to delegate reads to if they cannot be met from this store's cache. Not
   *                       null
   * @param points         number of data points per metric to cache
   * @param summarizationIntervalMs summarization interval applied
   * @param cacheConcurrencyLevel level of concurrency the cache should handle
   * @param cacheEvictionTimeMinutes number of minutes before a cached entry expires (0 means never)
   * @param cacheBuilder generic builder used to build guava caches
   */
  @VisibleForTesting
  public CachingTimeSeriesStoreImpl(TimeSeriesStore store, int points, long summarizationIntervalMs,
      int cacheConcurrencyLevel, int cacheEvictionTimeMinutes, CacheBuilder<Object, Object> cacheBuilder) {
    Preconditions.checkNotNull(store);
    Preconditions.checkArgument(points > 0);
    Preconditions.checkArgument(summarizationIntervalMs > 0);
    Preconditions.checkArgument(cacheConcurrencyLevel > 0);
    Preconditions.checkNotNull(cacheBuilder);

    this.store = store;
    this.summarizationIntervalMs = summarizationIntervalMs;
    this.startTime = new Instant();
    this.currentSummaryStartMs = startTime.getMillis();

    this.hitCounter = new AtomicLong();
    this.missCounter = new AtomicLong();
    this.partialHitCounter = new AtomicLong();
    this.evictionCounter = new AtomicLong();

    cacheBuilder.concurrencyLevel(cacheConcurrencyLevel);
    // A value of zero or less disables expiry, and evictionDuration stays null to match.
    if (cacheEvictionTimeMinutes > 0) {
      cacheBuilder.expireAfterAccess(cacheEvictionTimeMinutes, TimeUnit.MINUTES);
      evictionDuration = Duration.standardMinutes(cacheEvictionTimeMinutes);
    } else {
      evictionDuration = null;
    }
    // The listener runs for every removal, including explicit remove calls and expiry, not only
    // evictions caused by size.
    cache = cacheBuilder.removalListener(new EvictionListener(this)).build().asMap();

    // Every metric stream gets the same size, which is the points count given at construction.
    sizer = new MetricsCache.MetricStreamSizer() {

      @Override
      public <U extends MetricDescription> int getSizeForMetricStream(TimeSeriesMetadataStore.TimeSeriesEntity id,
          U metric) {
        return points;
      }};
  }

  @Override
  public TimeSeriesMetadataStore.TimeSeriesEntity createTimeSeriesEntity(TimeSeriesEntityType type, String name,
      Map<String, String> attributes) {
    return store.createTimeSeriesEntity(type, name, attributes);
  }

  @Override
  public void replaceTimeSeriesEntityAttributes(TimeSeriesEntityType type, String name,
      Map<String, String> attributes) {
    store.replaceTimeSeriesEntityAttributes(type, name, attributes);
  }

  @Override
  public void deleteTimeSeriesEntity(TimeSeriesMetadataStore.TimeSeriesEntity tsid) {
    store.deleteTimeSeriesEntity(tsid);
    // The cache entry is removed after the store delete. The removal listener still fires and
    // counts it as an eviction.
    cache.remove(makeCacheKey(tsid));
  }

  @Override
  public List<TimeSeriesMetadataStore.TimeSeriesEntity> getEntities(long firstId, int batchSize) {
    return store.getEntities(firstId, batchSize);
  }

  @Override
  public TimeSeriesMetadataStore.TimeSeriesEntity lookupTimeSeriesEntity(TimeSeriesEntityType type, String name) {
    return store.lookupTimeSeriesEntity(type, name);
  }

  @Override
  public List<TimeSeriesMetadataStore.TimeSeriesEntity> lookupTimeSeriesEntity(String name) {
    return store.lookupTimeSeriesEntity(name);
  }

  @Override
  public <U extends MetricDescription> TimeSeriesDataStore.ReadResult<U> read(TimeSeriesMetadataStore.TimeSeriesEntity seriesId,
      Instant start, Instant end, Set<U> metrics) {

    // The single-entity read wraps the entity in a one-element list and picks its entry from the
    // batch result. The result is null if the batch result has no entry for it.
    return read(Arrays.asList(seriesId), start, end, metrics).get(seriesId);
  }

  @Override
  public <U extends MetricDescription> Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> read(
      List<TimeSeriesMetadataStore.TimeSeriesEntity> entities, Instant start, Instant end, Set<U> metrics) {
    // The offset is measured from the end of the range up to now. A range whose end lies in the
    // future records a negative value.
    readOffsetHistogram.update(new Duration(end, null).getMillis());
    readDurationHistogram.update(new Duration(start, end).getMillis());
    readNumTSIDsHistogram.update(entities.size());
    readNumMetricsHistogram.update(metrics.size());

    // Only the first entity's type is checked, so a batch is assumed to be all long-lived or all
    // short-lived. A non-long-lived batch bypasses the cache and all hit, miss and partial
    // counters. An empty list falls through to the cache path and counts as a hit.
    if (!entities.isEmpty() && !entities.get(0).getType().isLongLived()) {
      return store.read(entities, start, end, metrics);
    }

    Instant cacheReadStart = new Instant();
    Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> cacheResults =
        this.readFromCache(entities, start, end, metrics);
    Duration cacheReadDuration = new Duration(cacheReadStart, null);
    MissingTsidsAndMetrics<U> missing = calculateMissingMetricsAndTsids(cacheResults, entities, metrics);

    if (missing.missingTsids.isEmpty()) {
      readFromCacheDurationHistogram.update(cacheReadDuration.getMillis());
      hitCounter.incrementAndGet();
      return cacheResults;
    } else {
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> dbResults;
      // A full miss needs every entity and every requested metric missing. Otherwise only the
      // missing entities are re-read for the union of missing metrics. For example, with 3
      // entities where one lacks metric A, one entity is read for {A} and merged over the cached
      // results.
      if (missing.missingTsids.size() == entities.size() &&
          missing.missingMetrics.size() == metrics.size()) {
        dbResults = store.read(entities, start, end, metrics);
        missCounter.incrementAndGet();
        populateCacheIfNeeded(dbResults);
        return dbResults;
      } else {
        dbResults = store.read(missing.missingTsids, start, end, missing.missingMetrics);
        partialReadFromCacheDurationHistogram.update(cacheReadDuration.getMillis());
        partialHitCounter.incrementAndGet();
        populateCacheIfNeeded(dbResults);
        // The database results are passed second, so for the re-read entities they override the
        // cached values for the same metric.
        return mergeResults(entities, cacheResults, dbResults);
      }
    }
  }

  @Override
  public <U extends MetricDescription> TimeSeriesDataStore.ReadResults<U> read(
      List<TimeSeriesMetadataStore.TimeSeriesEntity> seriesIds, Instant start, Instant end, Set<U> metrics,
      TimeSeriesDataStore.ReadOptions options) {
    return store.read(seriesIds, start, end, metrics, options);
  }

  @Override
  public <U extends MetricDescription> TimeSeriesDataStore.ReadResults<U> read(TimeSeriesMetadataStore.TimeSeriesEntity seriesId,
      Instant start, Instant end, Set<U> metrics, TimeSeriesDataStore.ReadOptions options) {
    return store.read(seriesId, start, end, metrics, options);
  }

  /**
   * Basic implementation of a read result that just contains underlying data map.
   */
  static class CacheResultImpl<U> implements TimeSeriesDataStore.ReadResult<U> {
    final Map<U, List<TimeSeriesDataStore.DataPoint>> data;

    private CacheResultImpl(Map<U, List<TimeSeriesDataStore.DataPoint>> data) {
      this.data = data;
    }

    @Override
    public Map<U, List<TimeSeriesDataStore.DataPoint>> getResults() {
      return data;
    }
  }

  /**
   * Encapsulates which entities and metrics are not in the cache and need to be read from the db.
   */
  private static class MissingTsidsAndMetrics<U extends MetricDescription> {
    List<TimeSeriesMetadataStore.TimeSeriesEntity> missingTsids = Lists.newArrayList();
    Set<U> missingMetrics = Sets.newHashSet();
  }

  /**
   * Calculate the set of missing entities and metrics. Missing Entities denotes any entities that
   * are not present in the cache or are missing at least one metric from the cached response.
   * Missing metrics denotes any metrics that are absent from the cached response of at least one entity.
   */
  private <U extends MetricDescription> MissingTsidsAndMetrics<U> calculateMissingMetricsAndTsids(
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> cacheResults,
      List<TimeSeriesMetadataStore.TimeSeriesEntity> requiredTsids,
      Set<U> requiredMetrics) {
    MissingTsidsAndMetrics<U> ret = new MissingTsidsAndMetrics<U>();
    for (TimeSeriesMetadataStore.TimeSeriesEntity tsid : requiredTsids) {
      if (!cacheResults.containsKey(tsid)) {
        // entity missing from cache, add to missing tsids and all required metrics
        ret.missingTsids.add(tsid);
        ret.missingMetrics.addAll(requiredMetrics);
      } else {
        // see if the entity is missing any metrics
        boolean tsidMissingMetrics = false;
        TimeSeriesDataStore.ReadResult<U> result = cacheResults.get(tsid);

        for (U metric : requiredMetrics) {
          if (!result.getResults().containsKey(metric)) {
            tsidMissingMetrics = true;
            ret.missingMetrics.add(metric);
          }
        }

        if (tsidMissingMetrics) {
          ret.missingTsids.add(tsid);
        }
      }
    }
    return ret;
  }

  /**
   * Merges DB and cache results into one read result per required tsid. Values from results2 override those
   * from results1 for the same metric.
   *
   * @param requiredTsids tsids required
   * @param results1      typically the cache results
   * @param results2      typically the db results
   * @return map of each required tsid to its merged read result
   */
  private <U extends MetricDescription> Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> mergeResults(
      List<TimeSeriesMetadataStore.TimeSeriesEntity> requiredTsids,
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> results1,
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> results2) {

    Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> ret = Maps.newHashMap();
    for (TimeSeriesMetadataStore.TimeSeriesEntity tsid : requiredTsids) {
      CacheResultImpl<U> mergedMetrics =
          new CacheResultImpl<U>(Maps.<U, List<TimeSeriesDataStore.DataPoint>>newHashMap());

      TimeSeriesDataStore.ReadResult<U> result1 = results1.get(tsid);
      if (result1 != null) {
        mergedMetrics.data.putAll(result1.getResults());
      }

      TimeSeriesDataStore.ReadResult<U> result2 = results2.get(tsid);
      if (result2 != null) {
        mergedMetrics.data.putAll(result2.getResults());
      }
      ret.put(tsid, mergedMetrics);
    }

    return ret;
  }

  /**
   * Iterates through a Map of read results and creates the initial cache entry if needed.
   */
  private <U extends MetricDescription> void populateCacheIfNeeded(Map<
      TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> results) {
    Instant start = new Instant();
    boolean updatedAnyCache = false;

    for (Map.Entry<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> entry : results.entrySet()) {
      boolean updatedCache =
          getOrCreateCache(entry.getKey()).populateIfNeeded(entry.getValue().getResults(),
              summarizationIntervalMs, sizer);
      if (updatedCache) {
        updatedAnyCache = true;
      }
    }

    if (updatedAnyCache) {
      populateCacheHistogram.update(new Duration(start, null).getMillis());
    }
  }

  /**
   * Obtains a list of data points for each metric in a time range for a set of time series, if available in the cache.
   *
   * @param seriesIds identifiers for the time series in which data is requested, not null
   * @param start     start time for which to obtain data, inclusive
   * @param end       end time for which to obtain data, inclusive
   * @param metrics   the metrics to return data for
   * @param <U>       the MetricDescription
   * @return Map of each TimeSeriesEntity found in the cache to its cached values. A TimeSeriesEntity that does not
   * appear as key in the return map indicates a cache miss for all metrics and should be read from the store.
   */
  private <U extends MetricDescription> Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> readFromCache(
      List<TimeSeriesMetadataStore.TimeSeriesEntity> seriesIds, Instant start, Instant end, Set<U> metrics) {
    Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<U>> results = Maps.newHashMap();

    // Ranges long enough to use summarized data are never served from the cache, so these reads
    // always count as a full miss.
    if (TsEntityManager.useSummarizedData(new Duration(start, end))) {
      // The cache only holds raw data. We can't use it to provide summarized results.
      return results;
    }

    // A LinkedHashMap keyed by unique metric id keeps the iteration order of the requested
    // metrics. A later metric with the same id replaces an earlier one.
    Map<Integer, U> metricIds = Maps.newLinkedHashMap();
    for (U d : metrics) {
      metricIds.put(d.getUniqueMetricId(), d);
    }

    for (TimeSeriesMetadataStore.TimeSeriesEntity id : seriesIds) {
      MetricsCache metricsCache = cache.get(makeCacheKey(id));
      if (metricsCache != null) {
        TimeSeriesDataStore.ReadResult<U> metricResults = metricsCache.read(startTime, start, end, metrics);
        if (metricResults == null) {
          // Cache miss, e.g. due to the time range. Clients should detect and read from the store.
          continue;
        }
        results.put(id, metricResults);
      } else {
        // This entity stream is not in the cache. If the store has been running for the whole requested range and
        // the entry could not have been evicted since then, there is no data for it.
        if (!start.isBefore(getStartTime())) {
          Duration duration = getEvictionDuration();
          // A null duration means entries never expire, so absence alone proves there is no data.
          if (null == duration || start.isAfter(new Instant().minus(duration))) {
            results.put(id, MetricsCache.<U>emptyReadResult(metrics));
          }
        }
      }
    }

    return results;
  }

  @Override
  public List<TimeSeriesMetadataStore.TimeSeriesEntity> searchTimeSeriesEntities(String category,
      Map<String, String> attributes, int limit) {
    return store.searchTimeSeriesEntities(category, attributes, limit);
  }

  @Override
  public List<TimeSeriesMetadataStore.TimeSeriesEntity> searchTimeSeriesEntities(List<String> categories,
      Map<String, String> attributes, int limit) {
    return store.searchTimeSeriesEntities(categories, attributes, limit);
  }

  /**
   * Obtains the metrics cache for the time series with the given id. If it does not exist, then a new one is created
   * and added to the cache.
   *
   * @param id id of the time series, not null
   */
  private MetricsCache getOrCreateCache(TimeSeriesMetadataStore.TimeSeriesEntity id) {
    String key = makeCacheKey(id);

    MetricsCache metricsCache = cache.get(key);
    if (metricsCache == null) {
      // Need to create a new metric cache. We might have simultaneous requests for the same time series, so
      // use putIfAbsent and keep whichever cache got there first.
      synchronized (this) {
        metricsCache = new MetricsCache(id, currentSummaryStartMs);
        MetricsCache temp = cache.putIfAbsent(key, metricsCache);
        if (temp != null) {
          metricsCache = temp;
        }
      }
    }
    return metricsCache;
  }

  @Override
  public <U extends MetricDescription> void write(TimeSeriesMetadataStore.TimeSeriesEntity entity, Instant timestamp,
      Map<U, Double> values) {
    // Only long-lived entities are cached. The cache is updated before the store write, so a
    // failed store write can leave cached points that were never persisted.
    if (entity.getType().isLongLived()) {
      getOrCreateCache(entity).insert(timestamp, values, sizer, summarizationIntervalMs);
    }
    store.write(entity, timestamp, values);
  }

  @Override
  public <U extends MetricDescription> void writeBulk(List<TimeSeriesDataStore.WriteEntry<U>> data) {
    for (TimeSeriesDataStore.WriteEntry<U> e : data) {
      // Entries with no values are skipped for the cache but are still passed to the store in the
      // bulk write.
      if (e.values.isEmpty() || !e.entity.getType().isLongLived()) {
        continue;
      }

      getOrCreateCache(e.entity).insert(e.timestamp, e.values, sizer, summarizationIntervalMs);
    }
    store.writeBulk(data);
  }

  @Override
  public long getHitCount() {
    return hitCounter.get();
  }

  @Override
  public long getMissCount() {
    return missCounter.get();
  }

  @Override
  public long getPartialHitCount() {
    return partialHitCounter.get();
  }

  @Override
  public long getEvictionCount() {
    return evictionCounter.get();
  }

  @Override
  public String getRecentlyEvictedElement() {
    return recentlyEvictedElement;
  }

  @Override
  public synchronized <U extends MetricDescription> List<TimeSeriesDataStore.SummarizedWriteEntry> getSummaries() {
    List<TimeSeriesDataStore.SummarizedWriteEntry> allSummaries = Lists.newArrayList();

    for (MetricsCache metricsCache : cache.values()) {
      List<TimeSeriesDataStore.SummarizedWriteEntry> summaries = metricsCache.getSummaries();
      allSummaries.addAll(summaries);
    }

    return allSummaries;
  }

  @Override
  public synchronized void advanceSummarizationPeriod() {
    // The period moves by exactly one interval per call, no matter the real time elapsed. It stays
    // aligned to creation time plus a multiple of the interval.
    currentSummaryStartMs += summarizationIntervalMs;

    for (MetricsCache metricsCache : cache.values()) {
      metricsCache.advanceSummarizationPeriod(summarizationIntervalMs);
    }
  }

  @Override
  public synchronized Instant getCurrentSummaryStartMs() {
    return new Instant(currentSummaryStartMs);
  }

  /** Returns the instant this store was created. */
  @VisibleForTesting
  public Instant getStartTime() {
    return startTime;
  }

  /** Returns the time after which unaccessed cache entries expire, or null if entries never expire. */
  @VisibleForTesting
  public Duration getEvictionDuration() {
    return evictionDuration;
  }

  /**
   * Returns key of form "category.name" for a given time series entity, used to locate the time series' cache entry.
   *
   * @param entity entity of interest, not null
   */
  @VisibleForTesting
  public String makeCacheKey(TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    // Entities with the same category and name share one cache entry. A name containing dots could
    // collide with another category's key.
    return entity.getType().getCategory() + "." + entity.getName();
  }

  @Override
  public TimeSeriesEntityStore getTimeSeriesEntityStore() {
    return this.store.getTimeSeriesEntityStore();
  }

  @Override
  public void setTsidExpirationService(TsidExpirationService tsidExpirationService) {
    Preconditions.checkNotNull(tsidExpirationService);
    this.store.setTsidExpirationService(tsidExpirationService);
  }

  @Override
  public void renameTimeSeriesEntity(TimeSeriesMetadataStore.TimeSeriesEntity tsId, String newName) {
    this.store.renameTimeSeriesEntity(tsId, newName);
    MetricsCache renamed = cache.remove(makeCacheKey(tsId));
    if (renamed != null) {
      cache.put(tsId.getType().getCategory() + "." + newName, renamed);
    }
  }


  // Note: Only TsDataType.REGULAR is supported.
  @Override
  public <U extends MetricDescription> void write(TimeSeriesMetadataStore.TimeSeriesEntity entity, Instant timestamp,
                                                   Map<U, Double> values, TimeSeriesDataStore.TsDataType tsDataType) {
    // Any data type other than REGULAR throws IllegalArgumentException before anything is cached
    // or written.
    Preconditions.checkArgument(tsDataType == TimeSeriesDataStore.TsDataType.REGULAR);
    write(entity, timestamp, values);
  }
}
