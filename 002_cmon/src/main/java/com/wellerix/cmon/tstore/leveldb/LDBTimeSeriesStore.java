/*
 * Stores time series samples in leveldb-backed tables and hands entity metadata calls straight to
 * a metadata store. Each write is turned into per-metric raw points and goes to a stream table,
 * and also to a type table when configuration allows. Reports data has its own pair of tables,
 * which exist only when reports storage was enabled at creation. Reads pick a rollup resolution by
 * estimating the point count and checking partition coverage, then read from the matching stream
 * or type table. Close and partition management calls fan out to every rollup, raw and reports
 * table.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.PartitioningTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TsidExpirationService;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of PartitioningTimeSeriesStore that uses leveldb for
 * storage of time series samples.
 * <p>
 * It stores
 * time series samples at varying time resolutions.
 *
 */
public class LDBTimeSeriesStore implements PartitioningTimeSeriesStore, CachingTimeSeriesStore {
  /**
   * Used only to log which delegating partition policy gets registered.
   */
  private static Logger LOG = LoggerFactory.getLogger(LDBTimeSeriesStore.class);

  /**
   * Checked by the read methods: REPORTS reads are served only when this equals
   * "service-monitoring", ignoring case.
   */
  private final String application;
  private final LDBTimeSeriesMetadataStore mdStore;

  private final LDBTimeSeriesRawStreamTable rawStreamTable;
  private final LDBTimeSeriesRawTypeTable rawTypeTable;
  private final LDBTimeSeriesRawStreamTable reportsStreamTable;
  private final LDBTimeSeriesRawTypeTable reportsTypeTable;
  /**
   * Null until setTsidExpirationService is called, and the write paths skip tsid marking while it
   * is null.
   */
  private TsidExpirationService tsidExpirationService;

  private final LDBTimeSeriesRollupManager rollupManager;
  /**
   * Taken from the raw stream table at construction and never null afterwards; findIdealRollup
   * compares request start times against it for every rollup, not just RAW.
   */
  private final Instant ldbTsStartTime;
  /**
   * These four settings are read once from the configuration singleton when the class loads, so
   * later configuration changes do not reach an existing JVM's stores.
   */
  private static final boolean writeEntityTypeTable = CMONConfiguration.getSingleton().getWriteToTsEntityTypeTable();
  private static boolean readEntityTypeTable = CMONConfiguration.getSingleton().getReadFromTsEntityTypeTable();
  private static int maxEntitiesForIdIndexedTable = CMONConfiguration.getSingleton().getMaxEntitiesForIdTable();
  private static final int globalMaxPointsPerStream = CMONConfiguration.getSingleton().getMaxPointsPerStream();

  public static LDBTimeSeriesStore create(String application, LDBTimeSeriesMetadataStore mdStore, String baseLdbTsDataStoreDir,
      String baseReportsLdbDirectory, CMONConfiguration conf) throws IOException {
    // Only the "service-monitoring" application gets a positive reports budget; any other name
    // passes -1, which makes enableReports false and leaves both reports tables null.
    return create(application, mdStore, baseLdbTsDataStoreDir, baseReportsLdbDirectory,
        conf.getTsPartitionManagementPeriod(),
        conf.getTotalTsRollupPartitionSize(LDBTimeSeriesRollup.RAW),
        application.equals("service-monitoring") ? conf.getTotalReportsStorageSizeBytes() : -1,
        conf.getTimeBasedPartitionCreationBuffer());
  }

  @VisibleForTesting
  static LDBTimeSeriesStore create(String application, LDBTimeSeriesMetadataStore mdStore, String baseTsLdbDirectory,
      @Nullable String baseReportsLdbDirectory, Duration managementPeriod, long rawTotalSizeInBytes,
      long reportsTotalSizeInBytes, long partitionCreationBufferMs) throws IOException {
    // The reports directory is left unchecked on purpose: a null directory just turns reports off.
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(mdStore);
    Preconditions.checkNotNull(baseTsLdbDirectory);
    Preconditions.checkNotNull(managementPeriod);

    // The raw byte budget is split in half between the stream and type tables; for example,
    // 10,000,000 bytes gives each table 5,000,000.
    LDBTimeSeriesRawStreamTable rawStreamTable = LDBTimeSeriesRawStreamTable.create(
          application, baseTsLdbDirectory, managementPeriod, (long) (rawTotalSizeInBytes * 0.5),
          partitionCreationBufferMs, "stream");
    // The type table gets the stream table's start time, so both raw tables report the same
    // earliest time.
    LDBTimeSeriesRawTypeTable typeTable = LDBTimeSeriesRawTypeTable.create(
          application, baseTsLdbDirectory, managementPeriod, mdStore, (long) (rawTotalSizeInBytes * 0.5),
          partitionCreationBufferMs, rawStreamTable.getLdbTsStartTime(), "type");
    // Reports need both a positive byte budget and a directory; otherwise both reports tables stay
    // null and the constructor accepts that.
    boolean enableReports = reportsTotalSizeInBytes > 0 && baseReportsLdbDirectory != null;
    LDBTimeSeriesRawStreamTable reportsStreamTable = enableReports ? 
        LDBTimeSeriesRawStreamTable.create(
          application, baseReportsLdbDirectory, managementPeriod, (long) (reportsTotalSizeInBytes * 0.5),
          partitionCreationBufferMs, "reports_stream") : null;
    // Like the raw type table, the reports type table takes the raw stream table's start time, not
    // a reports-specific one.
    LDBTimeSeriesRawTypeTable reportsTypeTable = enableReports ? LDBTimeSeriesRawTypeTable.create(
          application, baseReportsLdbDirectory, managementPeriod, mdStore, (long) (reportsTotalSizeInBytes * 0.5),
          partitionCreationBufferMs, rawStreamTable.getLdbTsStartTime(), "reports_type") : null;

    // Rollup tables are built from the raw stream table and the metadata store and live under the
    // same base directory as raw data.
    LDBTimeSeriesRollupManager rollupManager = LDBTimeSeriesRollupManager.create(
        rawStreamTable, mdStore, baseTsLdbDirectory, managementPeriod, partitionCreationBufferMs);
    return new LDBTimeSeriesStore(application, rawStreamTable, typeTable, reportsStreamTable,
        reportsTypeTable, mdStore, rollupManager);
  }

  @VisibleForTesting
  public LDBTimeSeriesStore(
      String application,
      LDBTimeSeriesRawStreamTable rawTable,
      LDBTimeSeriesRawTypeTable typeTable,
      @Nullable LDBTimeSeriesRawStreamTable reportsStreamTable,
      @Nullable LDBTimeSeriesRawTypeTable reportsTypeTable,
      LDBTimeSeriesMetadataStore mdStore,
      LDBTimeSeriesRollupManager rollupManager) {
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(rawTable);
    Preconditions.checkNotNull(typeTable);
    Preconditions.checkNotNull(mdStore);
    Preconditions.checkNotNull(rollupManager);

    this.application = application;
    this.rawStreamTable = rawTable;
    this.rawTypeTable = typeTable;
    this.mdStore = mdStore;
    this.rollupManager = rollupManager;
    this.reportsStreamTable = reportsStreamTable;
    this.reportsTypeTable = reportsTypeTable;
    // The start time is read after the field is assigned, and must be non-null because
    // findIdealRollup relies on it.
    this.ldbTsStartTime = rawStreamTable.getLdbTsStartTime();
    Preconditions.checkNotNull(this.ldbTsStartTime);
  }

  @Override
  public void close() throws IOException {
    // Rollup tables are closed first, then the raw tables, the metadata store and, if present, the
    // reports tables.
    for (LDBTimeSeriesRollupManager.RollupTables tables : rollupManager.getAllRollupTables().values()) {
      tables.typeRollupTable.close();
      tables.streamRollupTable.close();
    }

    this.rawStreamTable.close();
    this.rawTypeTable.close();
    this.mdStore.close();

    if (reportsStreamTable != null) {
      reportsStreamTable.close();
    }
    if (reportsTypeTable != null) {
      reportsTypeTable.close();
    }

  }

  @Override
  public TimeSeriesEntity createTimeSeriesEntity(TimeSeriesEntityType type, String name, Map<String, String> attributes) {
    return mdStore.createTimeSeriesEntity(type, name, attributes);
  }

  @Override
  public void replaceTimeSeriesEntityAttributes(TimeSeriesEntityType type, String name, Map<String, String> newAttributes) {
    mdStore.replaceTimeSeriesEntityAttributes(type, name, newAttributes);
  }

  @Override
  public void deleteTimeSeriesEntity(TimeSeriesEntity tsId) {
    mdStore.deleteTimeSeriesEntity(tsId);
  }

  @Override
  public List<TimeSeriesEntity> lookupTimeSeriesEntity(String name) {
    return mdStore.lookupTimeSeriesEntity(name);
  }

  @Override
  public TimeSeriesEntity lookupTimeSeriesEntity(TimeSeriesEntityType type, String name) {
    return mdStore.lookupTimeSeriesEntity(type, name);
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(String category, Map<String, String> terms, int maxResults) {
    return mdStore.searchTimeSeriesEntities(category, terms, maxResults);
  }

  @Override
  public List<TimeSeriesEntity> searchTimeSeriesEntities(List<String> categories, Map<String, String> terms,
      int maxResults) {
    return mdStore.searchTimeSeriesEntities(categories, terms, maxResults);
  }

  @Override
  public List<TimeSeriesEntity> getEntities(long firstId, int maxResults) {
    return mdStore.getEntities(firstId, maxResults);
  }

  /**
   * Retrieve the time series entity store.
   * @return TimeSeriesEntityStore.
   */
  @Override
  public TimeSeriesEntityStore getTimeSeriesEntityStore() {
    return mdStore.getTimeSeriesEntityStore();
  }

  @Override
  public <U extends MetricDescription> void write(TimeSeriesEntity seriesId,
                                                  Instant timestamp,
                                                  Map<U, Double> values) {
    write(seriesId, timestamp, values, TimeSeriesDataStore.TsDataType.REGULAR);
  }

  @Override
  public <U extends MetricDescription> void write(TimeSeriesEntity seriesId,
                                                  Instant timestamp,
                                                  Map<U, Double> values,
                                                  TimeSeriesDataStore.TsDataType tsDataType) {
    Preconditions.checkNotNull(seriesId);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(values);
    // The tsid is marked as written before any data is stored, so it stays marked even if a table
    // write below throws.
    if (tsidExpirationService != null) {
      tsidExpirationService.markTsidAsWritten(seriesId);
    }

    // Metrics missing from the current schema are dropped here, so a map whose metrics are all
    // unknown still produces a write with an empty point map.
    Map<MetricInfo, RawDataPoint> rawPoints = createRawDataPoints(
        seriesId, timestamp, values);
    switch (tsDataType) {
      case REGULAR:
        // The stream table always receives the points; the type table gets the same map only when
        // writeEntityTypeTable was set at class load.
        rawStreamTable.write(seriesId, timestamp, rawPoints);

        if (writeEntityTypeTable) {
          rawTypeTable.write(seriesId, timestamp, rawPoints);
        }
        break;

      case REPORTS:
        // REPORTS writes go only to the reports tables, which are set only when reports storage
        // was enabled at creation.
        reportsStreamTable.write(seriesId, timestamp, rawPoints);

        if (writeEntityTypeTable) {
          reportsTypeTable.write(seriesId, timestamp, rawPoints);
        }
        break;

      default:
        throw new UnsupportedOperationException("Not supported");
    }
  }

  /**
   * Shared by single and bulk writes. Each key's unique metric id is resolved against the current
   * schema. A value that is already a RawDataPoint is stored as is, a Double is wrapped in a new
   * RawDataPoint, and any other value type fails the state check.
   */
  private <U extends MetricDescription, D> Map<MetricInfo, RawDataPoint> createRawDataPoints(
      TimeSeriesEntity seriesId, Instant timestamp, Map<U, D> values) {
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(values);

    // Sized for the input map, though skipped metrics can leave it smaller.
    Map<MetricInfo, RawDataPoint> rawPoints = Maps.newHashMapWithExpectedSize(values.size());
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    for (Map.Entry<U, D> e : values.entrySet()) {
      MetricInfo mi = metricSchema.getMetricInfo(e.getKey().getUniqueMetricId());
      if (mi == null) {
        continue;
      }
      D value = e.getValue();
      if (value instanceof RawDataPoint) {
        rawPoints.put(mi, (RawDataPoint) value);
      } else {
        Preconditions.checkState(value instanceof Double);
        rawPoints.put(mi, RawDataPoint.newBuilder().setValue(
            (Double) e.getValue()).build());
      }
    }

    return rawPoints;
  }
  
  @Override
  public <U extends MetricDescription> void writeBulk(List<WriteEntry<U>> data) {
    writeRawBulk(data);
  }

  /**
   * Bulk write of data across time series/timestamps. The data will not be stored
   * atomically.
   *
   * @param data
   *          The data to store.
   */
  public <U extends MetricDescription, D> void writeRawBulk(List<? extends GenericWriteEntry<U, D>> data) {
    Preconditions.checkNotNull(data);
    // An empty list returns before any table or expiration service call.
    if (data.isEmpty()) {
      return;
    }

    if (tsidExpirationService != null) {
      for (GenericWriteEntry<U, D> e : data) {
        tsidExpirationService.markTsidAsWritten(e.getId());
      }
    }

    List<GenericWriteEntry<MetricInfo, RawDataPoint>> bulkEntries = Lists.newArrayListWithCapacity(data.size());
    for (GenericWriteEntry<U, D> e : data) {
      Map<MetricInfo, RawDataPoint> rawPoints = createRawDataPoints(
          e.getId(), e.getTimestamp(), e.getValues());
      bulkEntries.add(new GenericWriteEntryImpl<>(e.getId(), e.getTimestamp(), rawPoints));
    }

    rawStreamTable.writeBulk(bulkEntries);
    if (writeEntityTypeTable) {
      rawTypeTable.writeBulk(bulkEntries);
    }
  }

  @Override
  public <U extends MetricDescription> ReadResult<U> read(TimeSeriesEntity seriesId, Instant start, Instant end,
                                                          Set<U> interestedMetrics) {
    // The defaults ask for no timeout, an unbounded point hint and a RAW rollup hint, but
    // findIdealRollup still caps points at the global limit and may choose a coarser rollup.
    ReadOptions options = new ReadOptions(
        LDBTimeSeriesTable.NO_TIMEOUT, Integer.MAX_VALUE, LDBTimeSeriesRollup.RAW);
    ReadResults<U> results = read(seriesId, start, end, interestedMetrics, options);
    return results.getStreams(seriesId);
  }

  @Override
  public <U extends MetricDescription> Map<TimeSeriesEntity, ReadResult<U>> read(List<TimeSeriesEntity> seriesIds,
                                                                                 Instant start, Instant end,
                                                                                 Set<U> interestedMetrics) {
    // Uses the same defaults as the single-series read, then unwraps the per-entity results map.
    ReadOptions options = new ReadOptions(
        LDBTimeSeriesTable.NO_TIMEOUT, Integer.MAX_VALUE, LDBTimeSeriesRollup.RAW);
    ReadResults<U> results = read(seriesIds, start, end, interestedMetrics, options);
    return results.getReadResults();
  }

  /**
   * Chooses whether findIdealRollup checks the partitions of stream tables or of type tables.
   */
  @VisibleForTesting
  static enum ReadType {
    STREAM,
    TYPE,
  }

  /**
   * Returns RAW for REPORTS, the hint itself when the options force it, and otherwise the first
   * rollup at or after the hint, in enum order, that both fits the point limit and covers the
   * start of the range. If none qualifies, it returns the last non-raw rollup.
   */
  @VisibleForTesting LDBTimeSeriesRollup findIdealRollup(ReadOptions options, Instant startTime, Instant endTime,
          ReadType readType) {
    Preconditions.checkNotNull(options);
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    Preconditions.checkNotNull(readType);

    if (options.tsDataType.equals(TsDataType.REPORTS)) {
      return LDBTimeSeriesRollup.RAW;
    }

    if (options.mustUseRollupHint) {
      return options.rollupHint;
    }

    boolean foundShortestAcceptableRollup = false;
    // A hint of Integer.MAX_VALUE, as the default reads pass, leaves the global limit as the
    // effective cap.
    int maxPointsPerStream = Math.min(options.maxPointsPerStreamHint, globalMaxPointsPerStream);
    // Find the most precise version of data, starting at the rollup hint,
    // while limited by the max number of points. We can't have missing data,
    // so if some portion of the desired time range is not present in a
    // database, then don't return results from that database
    Duration timeRangeDuration = new Duration(startTime, endTime);

    // Rollups declared before the hint are skipped; once the hint is reached, every later rollup
    // is a candidate.
    for (LDBTimeSeriesRollup rollup : LDBTimeSeriesRollup.values()) {
      if (!foundShortestAcceptableRollup && !rollup.equals(options.rollupHint)) {
        continue;
      }

      if (!foundShortestAcceptableRollup) {
        foundShortestAcceptableRollup = true;
      }

      Duration writeRateDuration = rollup.getRollupDuration();

      // Partition coverage is looked up in the table that the chosen read type will actually use,
      // so stream and type reads can settle on different rollups.
      LDBPartitionManager<LDBBasicPartition> currentPartitionManager = null;
      if (rollup.equals(LDBTimeSeriesRollup.RAW)) {
        if (readType.equals(ReadType.STREAM)) {
          currentPartitionManager = rawStreamTable.getPartitionManager();
        } else {
          currentPartitionManager = rawTypeTable.getPartitionManager();
        }
      } else {
        if (readType.equals(ReadType.STREAM)) {
          currentPartitionManager = rollupManager.getStreamRollupTable(rollup).getPartitionManager();
        } else {
          currentPartitionManager = rollupManager.getTypeRollupTable(rollup).getPartitionManager();
        }
      }

      // Integer division of range by rollup duration. For example, a 24-hour range (86,400,000 ms)
      // over a one-minute rollup (60,000 ms) estimates 1,440 points; with a limit of 1,000 this
      // rollup is rejected and the next one is tried.
      long estimatedNumPoints = timeRangeDuration.getMillis() / writeRateDuration.getMillis();
      if (estimatedNumPoints < maxPointsPerStream) {
        // Case 1: The LDB store started after the requested start time
        if (this.getLdbTsStartTime().isAfter(startTime)) {
          return rollup;
        } else {
          // Case 2: The oldest partition in range starts no later than the
          // requested start time.
          LDBPartitionMetadataWrapper partitionMetadata =
              currentPartitionManager.getOldestPartitionInRange(startTime, endTime);
          // A rollup whose oldest in-range partition starts after the requested start, or that has
          // no partition in range, is passed over for a later rollup.
          if (partitionMetadata != null) {
            if (!partitionMetadata.getStartTime().isAfter(startTime)) {
              return rollup;
            }
          }
        }
      }
    }

    // Reached only when no candidate qualifies, so the coarsest non-raw rollup is returned
    // whatever its coverage.
    return Iterables.getLast(LDBTimeSeriesRollup.nonRawRollups);
  }

  @Override
  public <U extends MetricDescription> ReadResults<U> read(TimeSeriesEntity seriesId, Instant start, Instant end,
                                                           Set<U> interestedMetrics, ReadOptions options) {
    Preconditions.checkNotNull(seriesId);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(interestedMetrics);
    Preconditions.checkNotNull(options);


    // REPORTS reads for any other application return an empty result tagged with the hint, without
    // touching any table.
    if (options.tsDataType.equals(TsDataType.REPORTS) && !"service-monitoring".equalsIgnoreCase(application)) {
      return newEmptyReadResults(options.rollupHint);
    }

    // Stream-table partitions are always used to pick the rollup for a single-series read.
    LDBTimeSeriesStreamTable<?> table = getStreamTable(
        findIdealRollup(options, start, end, ReadType.STREAM), options.tsDataType);

    ReadResults<U> results = table.read(seriesId, start, end, interestedMetrics, options.timeout);

    return results;
  }

  @Override
  public <U extends MetricDescription> ReadResults<U> read(List<TimeSeriesEntity> seriesIds, Instant start,
                                                           Instant end, Set<U> interestedMetrics, ReadOptions options) {
    Preconditions.checkNotNull(seriesIds);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(interestedMetrics);
    Preconditions.checkNotNull(options);

    if (options.tsDataType.equals(TsDataType.REPORTS) && !"service-monitoring".equalsIgnoreCase(application)) {
      return newEmptyReadResults(options.rollupHint);
    }

    // The type table is used only when the id count exceeds the configured limit and type-table
    // reads are enabled. For example, with a limit of 100, 150 ids go to the type table and 100
    // ids go to the stream table.
    if (seriesIds.size() > maxEntitiesForIdIndexedTable && readEntityTypeTable) {
      return readFromTypeTable(seriesIds, start, end, interestedMetrics, options);
    } else {
      return readFromStreamTable(seriesIds, start, end, interestedMetrics, options);
    }
  }

  /**
   * Holds an empty result map, a null second argument, a zero count and the given rollup.
   */
  private <U extends MetricDescription> ReadResults<U> newEmptyReadResults(LDBTimeSeriesRollup rollup) {
    Map<TimeSeriesEntity, ReadResult<U>> ret = Maps.newHashMap();
    return new ReadResults<>(ret, null, 0L, rollup);
  }

  private <U extends MetricDescription> ReadResults<U> readFromTypeTable(List<TimeSeriesEntity> seriesIds,
                                                                         Instant start, Instant end,
                                                                         Set<U> interestedMetrics,
                                                                         ReadOptions options) {
    // The rollup is chosen from the full requested range before any last-value narrowing below.
    LDBTimeSeriesRollup rollup = findIdealRollup(options, start, end, ReadType.TYPE);

    // If we only care about getting the last sample, set the start time to reduce read load.
    Instant adjustedStartTime = start;
    // With last-value reads the start becomes end minus two periods, even when that is earlier
    // than the requested start. For example, a 5-minute rollup and an end of 12:00 read from
    // 11:50; RAW reads instead use the longest collection frequency among the requested metrics.
    if (options.onlyGetLastValue) {
      if (rollup.equals(LDBTimeSeriesRollup.RAW)) {
        Duration freq = TimeSeriesHelper.getLongestCollectionFrequency(interestedMetrics);
        adjustedStartTime = end.minus(2 * freq.getMillis());
      } else {
        adjustedStartTime = end.minus(2 * rollup.getRollupDuration().getMillis());
      }
    }

    LDBTimeSeriesTypeTable<?> table = getTypeTable(rollup, options.tsDataType);
    ReadResults<U> results = table.read(seriesIds, adjustedStartTime, end, interestedMetrics,
        options.timeout, options.onlyGetLastValue);

    return results;
  }

  private <U extends MetricDescription> ReadResults<U> readFromStreamTable(List<TimeSeriesEntity> seriesIds,
                                                                           Instant start, Instant end,
                                                                           Set<U> interestedMetrics,
                                                                           ReadOptions options) {
    // onlyGetLastValue is ignored on this path, so the full range is always read.
    LDBTimeSeriesRollup rollup = findIdealRollup(options, start, end, ReadType.STREAM);
    LDBTimeSeriesStreamTable<?> table = getStreamTable(rollup, options.tsDataType);

    // TODO: support last value
    ReadResults<U> results = table.read(seriesIds, start, end, interestedMetrics, options.timeout);

    return results;
  }

  @VisibleForTesting
  LDBTimeSeriesStreamTable<?> getStreamTable(LDBTimeSeriesRollup rollup, TsDataType tsDataType) {
    Preconditions.checkNotNull(rollup);
    Preconditions.checkNotNull(tsDataType);
    // REPORTS can be paired only with RAW; findIdealRollup always returns RAW for REPORTS, so the
    // read paths pass this check.
    Preconditions.checkArgument(tsDataType.equals(TsDataType.REGULAR) || rollup.equals(LDBTimeSeriesRollup.RAW));

    if (tsDataType.equals(TsDataType.REPORTS)) {
      // Returns the reports stream table even when it is null because reports storage was not
      // enabled.
      return this.reportsStreamTable;
    }

    if (rollup == LDBTimeSeriesRollup.RAW) {
      return this.rawStreamTable;
    }

    return this.rollupManager.getStreamRollupTable(rollup);
  }

  @VisibleForTesting
  LDBTimeSeriesTypeTable<?> getTypeTable(LDBTimeSeriesRollup rollup, TsDataType tsDataType) {
    Preconditions.checkNotNull(rollup);
    Preconditions.checkNotNull(tsDataType);
    // Same rule as for stream tables: REPORTS is allowed only with RAW.
    Preconditions.checkArgument(tsDataType.equals(TsDataType.REGULAR) || rollup.equals(LDBTimeSeriesRollup.RAW));

    if (tsDataType.equals(TsDataType.REPORTS)) {
      // Returns the reports type table even when it is null because reports storage was not
      // enabled.
      return this.reportsTypeTable;
    }

    if (rollup == LDBTimeSeriesRollup.RAW) {
      return this.rawTypeTable;
    } else {
      return this.rollupManager.getTypeRollupTable(rollup);
    }
  }

  /**
   * Registers every rollup table and both raw tables with the policy; the reports tables are not
   * registered.
   */
  public void registerDelegatingPolicy(LDBDelegatingPartitionPolicy delegatingPolicy) {
    LOG.info("Using delegating partition policy: {}", delegatingPolicy);

    for (LDBTimeSeriesRollupManager.RollupTables tables : rollupManager.getAllRollupTables().values()) {
      delegatingPolicy.registerTable(tables.typeRollupTable);
      delegatingPolicy.registerTable(tables.streamRollupTable);
    }

    delegatingPolicy.registerTable(this.rawStreamTable);
    delegatingPolicy.registerTable(this.rawTypeTable);
  }

  @Override
  @VisibleForTesting
  public void startPartitionManagement() {
    // Starts management on every rollup, raw and reports table that exists; reports tables are
    // skipped when null.
    for (LDBTimeSeriesRollupManager.RollupTables tables : rollupManager.getAllRollupTables().values()) {
      tables.typeRollupTable.startPartitionManagement();
      tables.streamRollupTable.startPartitionManagement();
    }

    rawStreamTable.startPartitionManagement();
    rawTypeTable.startPartitionManagement();

    if (reportsStreamTable != null) {
      reportsStreamTable.startPartitionManagement();
    }
    if (reportsTypeTable != null) {
      reportsTypeTable.startPartitionManagement();
    }
  }

  @VisibleForTesting
  public void stopPartitionManagement() {
    // Stops management on the same set of tables, in the same order, as startPartitionManagement.
    for (LDBTimeSeriesRollupManager.RollupTables tables : rollupManager.getAllRollupTables().values()) {
      tables.typeRollupTable.stopPartitionManagement();
      tables.streamRollupTable.stopPartitionManagement();
    }

    rawStreamTable.stopPartitionManagement();
    rawTypeTable.stopPartitionManagement();

    if (reportsStreamTable != null) {
      reportsStreamTable.stopPartitionManagement();
    }
    if (reportsTypeTable != null) {
      reportsTypeTable.stopPartitionManagement();
    }
  }

  @Override
  public void forcePartitionManagement(Instant timestamp) {
    // The same timestamp goes to every rollup, raw and existing reports table.
    Preconditions.checkNotNull(timestamp);

    for (LDBTimeSeriesRollupManager.RollupTables tables : rollupManager.getAllRollupTables().values()) {
      tables.typeRollupTable.forcePartitionManagement(timestamp);
      tables.streamRollupTable.forcePartitionManagement(timestamp);
    }

    rawStreamTable.forcePartitionManagement(timestamp);
    rawTypeTable.forcePartitionManagement(timestamp);

    if (reportsStreamTable != null) {
      reportsStreamTable.forcePartitionManagement(timestamp);
    }
    if (reportsTypeTable != null) {
      reportsTypeTable.forcePartitionManagement(timestamp);
    }
  }

  @Override
  public void setTsidExpirationService(TsidExpirationService tsidExpirationService) {
    // Null is rejected, so once a service is set it cannot be cleared through this method.
    Preconditions.checkNotNull(tsidExpirationService);
    this.tsidExpirationService = tsidExpirationService;
  }

  public LDBTimeSeriesRollupManager getRollupManager() {
    return this.rollupManager;
  }

  public LDBTimeSeriesRawStreamTable getRawStreamTable() {
    return rawStreamTable;
  }

  public LDBTimeSeriesRawTypeTable getRawTypeTable() {
    return rawTypeTable;
  }

  public LDBTimeSeriesRawStreamTable getReportsStreamTable() {
    return reportsStreamTable;
  }

  public LDBTimeSeriesRawTypeTable getReportsTypeTable() {
    return reportsTypeTable;
  }

  public LDBTimeSeriesMetadataStore getMetadataStore() {
    return this.mdStore;
  }

  @Override
  public void renameTimeSeriesEntity(TimeSeriesEntity entity, String name) {
    this.mdStore.renameTimeSeriesEntity(entity, name);
  }

  /**
   * Read by findIdealRollup to decide whether a range begins before the store held any data.
   */
  @VisibleForTesting Instant getLdbTsStartTime() {
    return this.ldbTsStartTime;
  }

  @Override
  public Instant getCurrentSummaryStartMs() {
    // This store keeps no summaries or cache, so this method and the remaining caching and
    // summarization methods below throw UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public long getHitCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getMissCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getPartialHitCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getEvictionCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getRecentlyEvictedElement() {
    throw new UnsupportedOperationException();
  }

  @Override
  public <U extends MetricDescription> List<SummarizedWriteEntry> getSummaries() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void advanceSummarizationPeriod() {
    throw new UnsupportedOperationException();
  }
}
