/*
 * Stores time-series data points and series identities in a relational database through JPA.
 * Almost every operation opens its own TsEntityManager over the shared EntityManagerFactory and
 * the partition manager. It runs that manager in a normal or read-only transaction, rolls back on
 * a RuntimeException and closes the manager in a finally block. Changes to series identities
 * (create, rename, delete, attribute replacement) reach the long-lived id cache only after their
 * commit succeeds, and long-lived lookups check that cache before going to the database. Static
 * factories build the partition manager from the configured point classes plus the partitions
 * already in the database, and maintenance starts only when startPartitionManagement is called.
 */
package com.wellerix.cmon.tstore.db;

import static com.wellerix.cmon.MonitoringTypes.ACTIVITY_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ATTEMPT_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.DIRECTORY_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.DISK_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.FILESYSTEM_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE;
import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline.PipelineType;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.PartitioningTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadOptions;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.TsDataType;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TsidExpirationService;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.DbPartitionInfo;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbpartition.PartitionLookup;
import com.wellerix.enterprise.dbpartition.SqlDbPartitionManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a DB implementation of the time series store.
 */
public class DbTimeSeriesStore implements PartitioningTimeSeriesStore {

  private static Logger LOG = LoggerFactory
      .getLogger(DbTimeSeriesStore.class);

  /**
   * Wraps LOG with a 30-minute throttling period; it is used only for the zero-timestamp warning
   * in write.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Shared factory from which each operation creates its own entity manager; isOpen reports its
   * state.
   */
  private final EntityManagerFactory emf;

  /**
   * Handed, cast to PartitionLookup, to every TsEntityManager and to summarization services; the
   * start, stop and force methods delegate to it.
   */
  private final SqlDbPartitionManager partitionManager;

  /**
   * Cache of long-lived series entities. It is updated only after a database change commits, and
   * it is also exposed as this store's TimeSeriesEntityStore.
   */
  private final TimeSeriesEntityCache longLivedTsidCache;

  /**
   * Stays null until setTsidExpirationService is called; while null, writes skip expiration
   * marking.
   */
  private TsidExpirationService tsidExpirationService = null;

  /**
   * A null cache is replaced by one built from the descriptor and the configured concurrency. A
   * null partition manager is replaced by one with no partitioned classes and no known partitions.
   * The factories always pass a null cache, so in practice the cache is built here.
   */
  @VisibleForTesting
  protected DbTimeSeriesStore(EntityManagerFactory emf,
      @Nullable TimeSeriesEntityCache providedCache,
      @Nullable ReadOnlyScmDescriptorPlus descriptor,
      @Nullable SqlDbPartitionManager partitionManager) {
    this.emf = emf;
    if (providedCache != null) {
      this.longLivedTsidCache = providedCache;
    } else {
      this.longLivedTsidCache = new TimeSeriesEntityCache(descriptor,
          CMONConfiguration.getSingleton().getTsidCacheConcurrency());
    }
    if (partitionManager == null) {
      this.partitionManager = new SqlDbPartitionManager(emf,
          ImmutableMap.<Class<?>, SqlDbPartitionManager.SqlDbPartitionInfo> of(),
          ImmutableList.<DbPartitionInfo> of(),
          CMONConfiguration.getSingleton().getTsPartitionManagementPeriod());
    } else {
      this.partitionManager = partitionManager;
    }
  }

  /**
   * Registers raw and hourly long-lived points with both indexes and the pipeline's rollups and
   * hour-based expiration. Activity points are added only for the activity monitoring tree
   * pipeline, and they expire after the activity purge duration instead.
   */
  public static DbTimeSeriesStore create(EntityManagerFactory emf,
      ReadOnlyScmDescriptorPlus descriptor, CMONConfiguration config,
      PipelineType pipelineType) {
    // Each string is one index's column list: a composite index on series, metric and timestamp,
    // and a separate index on timestamp alone.
    ImmutableList<String> indexCols = ImmutableList.of(
        "SERIES_ID, METRIC_ID, TS", "TS");

    ImmutableMap.Builder<Class<?>, SqlDbPartitionManager.SqlDbPartitionInfo> b = ImmutableMap.builder();

    b.put(DbLongLivedPoint.class, new SqlDbPartitionManager.SqlDbPartitionInfo(
        indexCols, config.getTsPartitionRollup(pipelineType),
        config.getTsExpirationHours()));
    b.put(DbLongLivedPointHourly.class,
        new SqlDbPartitionManager.SqlDbPartitionInfo(indexCols,
            config.getTsHourlyPartitionRollup(pipelineType),
            config.getTsExpirationHours()));
    if (pipelineType == PipelineType.ACTIVITY_MONITORING_TREE) {
      b.put(DbActivityPoint.class,
          new SqlDbPartitionManager.SqlDbPartitionInfo(indexCols,
              config.getTsPartitionRollup(pipelineType),
              config.getActivityPurgeDuration()));
    }

    return create(emf, descriptor, b.build(),
        config.getTsPartitionManagementPeriod());
  }

  /**
   * Registers all three point classes with the same rollup and no other settings. It has no
   * descriptor and takes the management period from the global configuration singleton.
   */
  @VisibleForTesting
  public static DbTimeSeriesStore create(EntityManagerFactory emf,
      PartitionRollup rollup) {
    ImmutableMap<Class<?>, SqlDbPartitionManager.SqlDbPartitionInfo> partitionsConfig = ImmutableMap.of(
        DbLongLivedPoint.class, new SqlDbPartitionManager.SqlDbPartitionInfo(
            rollup), DbLongLivedPointHourly.class,
        new SqlDbPartitionManager.SqlDbPartitionInfo(rollup),
        DbActivityPoint.class,
        new SqlDbPartitionManager.SqlDbPartitionInfo(rollup));
    Duration partitionManagementPeriod = CMONConfiguration.getSingleton()
                                             .getTsPartitionManagementPeriod();
    return create(emf, null, partitionsConfig, partitionManagementPeriod);
  }

  /**
   * Reads the partitions already present in the database before building the manager, so the
   * manager starts out knowing the existing tables. The cache argument is null, so the constructor
   * builds it.
   */
  private static
      DbTimeSeriesStore
      create(
          EntityManagerFactory emf,
          @Nullable ReadOnlyScmDescriptorPlus descriptor,
          ImmutableMap<Class<?>, SqlDbPartitionManager.SqlDbPartitionInfo> partitionsConfig,
          Duration partitionManagementPeriod) {
    SqlDbPartitionManager manager = new SqlDbPartitionManager(emf,
        partitionsConfig, ImmutableList.copyOf(lookupPartitionInfo(emf)),
        partitionManagementPeriod);
    return new DbTimeSeriesStore(emf, null, descriptor, manager);
  }

  /**
   * Runs in a read-only transaction that is closed in the finally block even when the lookup
   * throws; the exception then propagates and nothing is returned.
   */
  @VisibleForTesting
  public static List<DbPartitionInfo> lookupPartitionInfo(
      EntityManagerFactory emf) {
    List<DbPartitionInfo> initialPartitions = null;
    PartitionEntityManager pem = new PartitionEntityManager(emf);
    pem.beginForRollbackAndReadonly();
    try {
      initialPartitions = pem.lookupPartitionInfo();
    } finally {
      pem.close();
    }
    return initialPartitions;
  }

  /**
   * Same lookup, using this store's own factory.
   */
  public List<DbPartitionInfo> lookupPartitionInfo() {
    return lookupPartitionInfo(emf);
  }

  /**
   * Must be called separately, because the constructor does not fill the cache. The store passes
   * itself to the cache.
   */
  public void initializeCache() {
    longLivedTsidCache.initialize(this);
  }

  @Override
  public void setTsidExpirationService(TsidExpirationService tsidExpirationService) {
    // Null is rejected, so once a service is set it cannot be cleared through this setter.
    checkNotNull(tsidExpirationService);
    this.tsidExpirationService = tsidExpirationService;
  }

  // TODO: the caller should decide which TsSumarizationService implementation
  // to use. Factory makes deps injection very hard. This code leaks up/downcast
  // use.
  public <U extends AbstractDataPoint, V extends AbstractDataPointSummarized> TsSummarizationService<U, V> createSummarizationService(
      Class<U> source, Class<V> dest, boolean useMelody,
      long summarizationIntervalMs, CachingTimeSeriesStore cachingStore) {

    // The service shares this store's factory and partition lookup, so it sees the same partition
    // tables as reads and writes.
    return TsSummarizationService.create(emf, source, dest, useMelody,
        summarizationIntervalMs, (PartitionLookup) partitionManager,
        cachingStore);
  }

  @Override
  public void startPartitionManagement() {
    partitionManager.start();
  }

  public void stopPartitionManagement() {
    partitionManager.stop();
  }

  @Override
  public void forcePartitionManagement(Instant timestamp) {
    // Runs a maintenance pass for the given instant, which lets callers drive it at a chosen time.
    partitionManager.runPartitionManagement(timestamp);
  }

  @Override
  public void close() throws IOException {
  }

  @Override
  public <U extends MetricDescription> void write(TimeSeriesEntity id,
      Instant timestamp, Map<U, Double> values) {
    // A timestamp of zero milliseconds is dropped with only a throttled warning. Nothing is
    // written and the entity is not marked as written.
    if (timestamp.getMillis() == 0) {
      THROTTLED_LOG.warn(
          "Attempt to insert zero timestamp into entity {} ({})", id.getName(),
          id.getType().toString());
      return;
    }

    // Only DbLongLivedTimeSeriesId entities are marked. Marking happens before the transaction, so
    // an entity is marked even if the write that follows fails.
    if (tsidExpirationService != null && id instanceof DbLongLivedTimeSeriesId) {
      tsidExpirationService.markTsidAsWritten(id);
    }

    // TODO: measure whether creating and commiting a transaction is more
    // expensive than doing stable writes to an i7 sqlite (I suspect the sqlite
    // option might actually perform poorly)
    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    // One transaction per call. On a RuntimeException the error is logged, the transaction rolled
    // back and the exception rethrown, and the finally block always closes the manager.
    try {
      tsem.begin();
      tsem.persistWithJdbc(id, timestamp, values);
      tsem.commit();
    } catch (RuntimeException e) {
      LOG.error("Exception writing timeseries", e);
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  @Override
  public <U extends MetricDescription> void writeBulk(List<WriteEntry<U>> bulkVals) {
    // An empty batch returns before any entity manager is created. Unlike write, this path does
    // not filter zero timestamps.
    if (bulkVals.isEmpty()) {
      return;
    }

    if (tsidExpirationService != null) {
      // Only the first entry's type decides whether every entry gets marked, so the batch is
      // expected to hold one kind of entity. For example, if the first entry is long-lived, all
      // entries are marked.
      WriteEntry<U> entry = bulkVals.get(0);
      if (entry.entity instanceof DbLongLivedTimeSeriesId) {
        for (WriteEntry<U> bulkValue : bulkVals) {
          tsidExpirationService.markTsidAsWritten(bulkValue.entity);
        }
      }
    }

    // TODO: measure whether creating and commiting a transaction is more
    // expensive than doing stable writes to an i7 sqlite (I suspect the sqlite
    // option might actually perform poorly)
    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    // The whole batch goes through one transaction, so a failure rolls back every entry in it.
    try {
      tsem.begin();
      tsem.persistWithJdbc(bulkVals);
      tsem.commit();
    } catch (RuntimeException e) {
      LOG.error("Exception writing timeseries", e);
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  @Override
  public <U extends MetricDescription> ReadResult<U> read(TimeSeriesEntity seriesId,
      Instant start, Instant end,
      Set<U> metrics) {
    // The null checks apply only to this single-series form. It wraps the id in a one-element
    // list, calls the batch read and picks that id's result from the map.
    checkNotNull(seriesId);
    checkNotNull(start);
    checkNotNull(end);
    checkNotNull(metrics);

    Map<TimeSeriesEntity, ReadResult<U>> result =
        read(Arrays.asList(seriesId), start, end, metrics);
    return result.get(seriesId);
  }

  @Override
  public <U extends MetricDescription> Map<TimeSeriesEntity, ReadResult<U>> read(
      List<TimeSeriesEntity> seriesIds, Instant start, Instant end,
      Set<U> metrics) {
    // Keyed by unique metric id, so two descriptions sharing an id collapse to the last one seen.
    // The linked map keeps the set's iteration order for the id list built below.
    Map<Integer, U> metricIds = Maps.newLinkedHashMap();
    for (U d : metrics) {
      metricIds.put(d.getUniqueMetricId(), d);
    }

    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    try {
      tsem.beginForRollbackAndReadonly();

      // Fixed at true and passed only to the long-lived fetch; the activity fetch takes no such
      // flag.
      boolean summarizeIfPossible = true;

      Map<TimeSeriesEntity, ReadResult<U>> ret = Maps.newHashMap();
      List<Integer> metricIdsList = Lists
          .newArrayListWithCapacity(metricIds.size());
      metricIdsList.addAll(metricIds.keySet());

      // The class of the first id picks the query path for the whole list through a raw cast, so
      // the list must be homogeneous. An empty list, or ids of any other kind, ends in
      // UnsupportedOperationException.
      if (!seriesIds.isEmpty() && seriesIds.get(0) instanceof DbLongLivedTimeSeriesId) {

        List<DbLongLivedTimeSeriesId> longLivedIds = (List) seriesIds;
        Map<DbLongLivedTimeSeriesId, Collection<DbLongLivedPoint>> points =
            tsem.fetchLongLivedTimeSeries(longLivedIds, metricIdsList, start, end,
                summarizeIfPossible);

        // Every requested id gets an entry, even without data. For example, if ids a and b are
        // requested and only a has points, b maps to a result built from an empty collection.
        for (TimeSeriesEntity id : seriesIds) {
          Collection<DbLongLivedPoint> seriesPoints = points.get(id);
          if (seriesPoints == null) {
            seriesPoints = Lists.newArrayList();
          }
          ret.put(id, SqlReadResult.from(metricIds, seriesPoints));
        }
      } else if (!seriesIds.isEmpty() && seriesIds.get(0) instanceof DbActivity) {
        List<DbActivity> activityIds = (List) seriesIds;
        Map<DbActivity, Collection<DbActivityPoint>> points =
            tsem.fetchActivityTimeSeries(activityIds, metricIdsList, start, end);

        for (TimeSeriesEntity id : seriesIds) {
          Collection<DbActivityPoint> seriesPoints = points.get(id);
          if (seriesPoints == null) {
            seriesPoints = Lists.newArrayList();
          }
          ret.put(id, SqlReadResult.from(metricIds, seriesPoints));
        }
      } else {
        throw new UnsupportedOperationException("Not implemented.");
      }

      return ret;

    } finally {
      tsem.close();
    }
  }

  /**
   * Both option-taking read overloads always throw, so callers must use the overloads without
   * ReadOptions.
   */
  @Override
  public <U extends MetricDescription> ReadResults<U> read(
      List<TimeSeriesEntity> seriesIds, Instant start, Instant end,
      Set<U> metrics, ReadOptions options) {
    throw new UnsupportedOperationException("Unimplemented.");
  }

  @Override
  public <U extends MetricDescription> ReadResults<U> read(
      TimeSeriesEntity seriesId, Instant start, Instant end,
      Set<U> metrics, ReadOptions options) {
    throw new UnsupportedOperationException("Unimplemented.");
  }

  public boolean isOpen() {
    return emf.isOpen();
  }

  /**
   * Returns a batch of long-lived time series entities read from the database.
   *
   * @param firstId id to start the batch from
   * @param batchSize maximum number of entities to return
   */
  @Override
  public List<TimeSeriesEntity> getEntities(long firstId, int batchSize) {
    // Read-only transaction. The long-lived ids it returns are handed back as entities through a
    // raw cast.
    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    try {
      tsem.beginForRollbackAndReadonly();
      List<DbLongLivedTimeSeriesId> ret = tsem.getTsIds(firstId, batchSize);
      return (List) ret;
    } finally {
      tsem.close();
    }
  }

  public SqlDbRawDataPointIterator getRawDataPointIterator(String partitionName,
      int fetchSize) {
    Preconditions.checkNotNull(partitionName);
    // The fetch size must be positive, or IllegalArgumentException is thrown before any entity
    // manager is created.
    Preconditions.checkArgument(fetchSize > 0);

    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    try {
      tsem.beginForRollbackAndReadonly();
      // On success the entity manager stays open and is handed to the iterator, so it outlives
      // this call. It is closed here only when building the query or the iterator fails.
      return new SqlDbRawDataPointIterator(tsem, tsem.getReadRawDataQuery(
          partitionName, fetchSize));
    } catch (RuntimeException ex) {
      // Don't leak the entity manager on error
      LOG.error("Error getting raw time series data iterator", ex);
      tsem.close();
      throw ex;
    }
  }

  @Override
  public TimeSeriesEntity createTimeSeriesEntity(TimeSeriesEntityType type,
      String name,
      Map<String, String> attributes) {
    return createOrGetTimeSeriesId(type, name, attributes);
  }

  /**
   * Tries an insert first. On any RuntimeException it falls back to a lookup, cache first for
   * long-lived types, and rethrows the original exception only if that lookup finds nothing. For
   * example, creating an entity that already exists fails the insert and then returns the stored
   * entity.
   */
  private TimeSeriesEntity createOrGetTimeSeriesId(TimeSeriesEntityType type, String name,
      Map<String, String> attributes) {
    TimeSeriesEntity ret;

    try {
      ret = createTimeSeriesId(type, name, attributes,
          new TsEntityManager(emf, (PartitionLookup) partitionManager));
    } catch (RuntimeException e) {
      // try look up in DB and cache if we happened to get an exception, in
      // particular if we tried to insert a dupe that was already cached and
      // flushed.
      // Attributes are only fetched for the entity types enumerated here.
      boolean fetchAttributes = DISK_ENTITY_TYPE.equals(type) ||
          FILESYSTEM_ENTITY_TYPE.equals(type) ||
          NETWORK_INTERFACE_ENTITY_TYPE.equals(type) ||
          DIRECTORY_ENTITY_TYPE.equals(type);
      // fetchAttributes reaches only the activity and attempt lookups; the long-lived database
      // lookup always asks for attributes.
      ret = lookupTimeSeriesGroupInternal(type, name, fetchAttributes);
      if (ret == null) {
        throw e;
      }
    }

    return ret;
  }

  @Override
  public void replaceTimeSeriesEntityAttributes(TimeSeriesEntityType type, String name,
      Map<String, String> attributes) {
    checkNotNull(type);
    checkNotNull(name);
    checkNotNull(attributes);

    // Only long-lived types are supported; any other type throws before a transaction starts.
    if (!type.isLongLived()) {
      throw new UnsupportedOperationException("Unimplemented.");
    }

    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    try {
      tsem.begin();
      TimeSeriesEntity id = tsem.updateTimeSeriesGroupAttributes(type, name, attributes);
      tsem.commit();
      // Runs only after the commit succeeds, so an update that is rolled back never reaches the
      // cache.
      longLivedTsidCache.updateAttributeCache(id);

    } catch (RuntimeException e) {
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  @Override
  public void deleteTimeSeriesEntity(TimeSeriesEntity tsId) {
    checkNotNull(tsId);
    if (!tsId.getType().isLongLived()) {
      throw new UnsupportedOperationException("Unimplemented.");
    }

    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    try {
      tsem.begin();
      tsem.deleteTimeSeriesId(tsId);
      tsem.commit();
      // The cache entry is removed only after the delete commits; a failed delete leaves the cache
      // unchanged.
      longLivedTsidCache.removeFromCache(tsId);
    } catch (RuntimeException e) {
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }

  }

  /**
   * Takes ownership of the passed manager and closes it in the finally block whatever the outcome.
   * It shares its monitor with renameTimeSeriesEntity, so creations and renames do not interleave.
   */
  @VisibleForTesting
  public synchronized TimeSeriesEntity createTimeSeriesId(
      TimeSeriesEntityType type, String name,
      Map<String, String> attributes, TsEntityManager tsem) {

    // Synchronized so that concurrent creations are serialized.
    checkNotNull(type);
    checkNotNull(name);
    checkNotNull(attributes);
    checkNotNull(tsem);

    if (!type.isLongLived()) {
      throw new UnsupportedOperationException("Unimplemented.");
    }

    try {
      tsem.begin();
      // The entity manager is keyed by the type's legacy category ordinal, not by the type object.
      TimeSeriesEntity ret = tsem.createTimeSeriesId(
          type.getLegacyCategoryOrdinal(), name, attributes);
      tsem.commit();
      // Cached only after a successful commit, so later lookups by type and name hit the cache.
      longLivedTsidCache.updateTsidCache(ret);
      return ret;
    } catch (RuntimeException e) {
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  /**
   * Returns null when nothing matches. Long-lived types try the cache first; on a miss, and for
   * activity and attempt types, the database is read in a normal transaction. Any other
   * short-lived type throws.
   */
  private TimeSeriesEntity lookupTimeSeriesGroupInternal(
      TimeSeriesEntityType type,
      String name, boolean fetchAttributes) {
    checkNotNull(type);
    checkNotNull(name);

    if (type.isLongLived()) {
      TimeSeriesEntity tsid = longLivedTsidCache.getTimeSeriesEntity(type, name);
      if (tsid != null) {
        return tsid;
      }

      // The guard avoids building the concatenated message when debug logging is off.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cache miss for key=" + type.getCategory() + "." + name);
      }
    }

    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    TimeSeriesEntity ret;
    try {
      tsem.begin();
      if (type.isLongLived()) {
        ret = tsem.lookupLongLivedTimeSeriesId(
            type.getLegacyCategoryOrdinal(), name, true);
      } else if (ACTIVITY_ENTITY_TYPE.equals(type)) {
        ret = tsem.lookupActivityTimeSeriesId(name, fetchAttributes);
      } else if (ATTEMPT_ENTITY_TYPE.equals(type)) {
        ret = tsem.lookupAttemptTimeSeriesId(name, fetchAttributes);
      } else {
        throw new UnsupportedOperationException("Unimplemented.");
      }
      tsem.commit();
    } catch (RuntimeException e) {
      LOG.error("Exception looking up timeseries", e);
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }

    // Only non-null long-lived results are cached; activity and attempt lookups always go to the
    // database.
    if (ret != null && type.isLongLived()) {
      longLivedTsidCache.updateTsidCache(ret);
    }

    return ret;
  }

  @Override
  public List<TimeSeriesEntity> lookupTimeSeriesEntity(String name) {
    checkNotNull(name);
    List<TimeSeriesEntity> ret = Lists.newArrayList();

    // Perform a long-lived cache lookup if applicable
    for (TimeSeriesEntityType type : TimeSeriesEntityType.getCategoryTypes()) {
      if (type.isLongLived()) {
        TimeSeriesEntity tsid = longLivedTsidCache.getTimeSeriesEntity(type, name);
        if (null != tsid) {
          ret.add(tsid);
        }
      }
    }
    return ret;
  }

  @Override
  public TimeSeriesEntity lookupTimeSeriesEntity(
      TimeSeriesEntityType type, String name) {
      // Attributes are always fetched for lookups by type.
      return lookupTimeSeriesGroupInternal(type, name, true);
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(String category,
      Map<String, String> attributes, int limit) {
    return searchTimeSeriesGroupsInternal(category, attributes, limit, true);
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(List<String> categories,
      Map<String, String> attributes, int limit) {
    return searchTimeSeriesGroupsInternal(categories, attributes, limit, true);
  }

  private List<TimeSeriesEntity> searchTimeSeriesGroupsInternal(String category,
      Map<String, String> attributes, int limit, boolean fetchAttributes) {
    return searchTimeSeriesGroupsInternal(ImmutableList.of(category),
        attributes, limit, fetchAttributes);
  }

  private List<TimeSeriesEntity> searchTimeSeriesGroupsInternal(List<String> categories,
      Map<String, String> attributes, int limit, boolean fetchAttributes) {
    checkNotNull(categories);
    checkNotNull(attributes);

    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    try {
      tsem.begin();
      List<Integer> categoryOrdinals = Lists.newArrayList();
      // Each category string becomes a type. An unknown name or a missing legacy ordinal throws
      // NullPointerException inside the transaction, which is then rolled back and the exception
      // rethrown.
      for (String category : categories) {
        TimeSeriesEntityType type = TimeSeriesEntityType.fromString(category);
        checkNotNull(type);
        checkNotNull(type.getLegacyCategoryOrdinal());
        categoryOrdinals.add(type.getLegacyCategoryOrdinal());
      }
      // All ordinals go to a single search of the long-lived ids, limited to limit results.
      List<DbLongLivedTimeSeriesId> ret = tsem.searchLongLivedTimeSeriesId(
          categoryOrdinals, attributes, limit, fetchAttributes);
      tsem.commit();
      return (List) ret;
    } catch (RuntimeException e) {
      LOG.error("Exception looking up timeseries", e);
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  @Override
  public TimeSeriesEntityStore getTimeSeriesEntityStore() {
    // The id cache itself serves as the entity store, so its contents depend on initializeCache
    // and on this store's updates.
    return longLivedTsidCache;
  }

  public PartitionLookup<Class<?>, String> getPartitionLookup() {
    // Raw cast of the partition manager, the same view given to every TsEntityManager.
    return (PartitionLookup) partitionManager;
  }

  @Override
  public synchronized void renameTimeSeriesEntity(TimeSeriesEntity tsId,
      String newName) {
    checkNotNull(tsId);
    checkNotNull(newName);

    checkNotNull(tsId.getType().isLongLived());

    TsEntityManager tsem = new TsEntityManager(emf, (PartitionLookup) partitionManager);
    try {
      tsem.begin();
      TimeSeriesEntity id = tsem.renameTimeSeriesId(tsId, newName);
      tsem.commit();

      // Evict this time series from the cache
      longLivedTsidCache.removeFromCache(tsId);
      // And refresh the cache
      longLivedTsidCache.updateTsidCache(id);
    } catch (RuntimeException e) {
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  @VisibleForTesting
  public TsEntityManager createTsEntityManager() {
    // The caller owns the returned manager and must close it.
    return new TsEntityManager(emf, (PartitionLookup) partitionManager);
  }

  @Override
  public <U extends MetricDescription> void write(TimeSeriesEntity entity, Instant timestamp, Map<U, Double> values, TsDataType tsDataType) {
    // Only REGULAR data is accepted; any other type throws IllegalArgumentException before the
    // regular write runs.
    Preconditions.checkArgument(tsDataType == TsDataType.REGULAR);
    write(entity, timestamp, values);
  }
}
