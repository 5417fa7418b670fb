package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw stream time series table for LevelDB based time series store.
 */
public class LDBTimeSeriesRawStreamTable extends LDBTimeSeriesStreamTable<RawDataPoint> {

  /**
   * Used only for the info line written when the table is constructed.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(LDBTimeSeriesRawStreamTable.class);

  /**
   * Name of the raw LDB table implementing the stream raw series.
   */
  @VisibleForTesting
  public static final String RAW_STREAM_TS_TABLE_NAME = "stream";

  /**
   * Declared here but not referenced anywhere in this class.
   */
  public static final String REPORTS_STREAM_TS_TABLE_NAME = "reports_stream";

  /*
   * Subdirectory for the raw stream table inside ldb subdirectory.
   */
  final static String RAW_STREAM_TABLE_SUBDIRECTORY = "stream";

  /**
   * The key under which the time series database migration state is stored.
   */
  final static byte[] TS_DB_MIGRATION_STATE_KEY =
      "__FH_TS_DB_MIGRATION_STATE__".getBytes(Charsets.UTF_8);

  /**
   * The key under which the time series global start time is stored.
   */
  final static byte[] TS_GLOBAL_START_TIME_KEY =
      "__FH_TS_GLOBAL_START_TIME__".getBytes(Charsets.UTF_8);

  /*
   * List of properties stored for the TS table in the specific LDB table being used as part of the
   * partition set.
   */
  final static byte[] LDB_START_TIME_KEY = "__LDB_TS_START_TIME__".getBytes(Charsets.UTF_8);

  /**
   * Create a new LevelDB Time Series raw stream table.
   *
   * @param application Application name.
   * @param baseLdbDirectory Base directory where LevelDB collection tables are stored.
   * @param managementPeriod Expected duration between two successive calls to manage().
   * @param totalSizeInBytes The total size limit, in bytes, for this table.
   * @param partitionCreationBufferMs In milliseconds, the time buffer before the end of the current
   *          partition after which the partition manager can start creating the new partition.
   * @param tablename TSDB table name
   *
   * @return new instance of the stream raw TS table.
   *
   * @throws IOException when failing to create new stream raw time series table in LevelDB
   */
  public static LDBTimeSeriesRawStreamTable create(String application,
      String baseLdbDirectory, Duration managementPeriod, long totalSizeInBytes,
      long partitionCreationBufferMs, String tablename)
      throws IOException {
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(managementPeriod);
    // Only the other arguments are null-checked here.
    Preconditions.checkNotNull(partitionCreationBufferMs > 0);

    // The policy is created before the partition manager so its initial start time can be set once
    // the stored LDB start time has been read.
    LDBSizeBasedPartitionPolicy policy = new LDBSizeBasedPartitionPolicy(totalSizeInBytes,
        partitionCreationBufferMs, tablename, LDBTableInfo.TableConfigType.RAW_TS);
    LDBTableInfo tsTable = new LDBTableInfo(application,
        tablename, policy,
        2L, LDBTableInfo.TableConfigType.RAW_TS, RawDataPoint.SCHEMA$.toString());

    // This opens the LevelDB partitions under the "stream" subdirectory, which is where the table
    // properties read next are stored.
    LDBPartitionManager<LDBBasicPartition> partitionManager = createPartitionManager(
        baseLdbDirectory, tsTable, managementPeriod);

    // Set the initial partition start time from the stored LDB start time.
    policy.setInitialPartitionStartTime(getLdbTsStartTime(partitionManager));

    // The constructor reads the LDB start time again for logging, so by now it has already been
    // stored.
    return new LDBTimeSeriesRawStreamTable(partitionManager, tsTable);
  }

  /**
   * Create a new LevelDB Time Series raw stream table.
   *
   * @param baseLdbDirectory Base directory where LevelDB collection tables are stored.
   * @param tsTable Time series table information.
   * @param managementPeriod Expected duration between two successive calls to manage().
   *
   * @return new instance of the stream raw TS table.
   *
   * @throws IOException when failing to create new stream raw time series table in LevelDB
   */
  @VisibleForTesting
  static LDBTimeSeriesRawStreamTable create(String baseLdbDirectory,
      LDBTableInfo tsTable, Duration managementPeriod) throws IOException {
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(tsTable);
    Preconditions.checkNotNull(managementPeriod);

    // Unlike the public factory, this one does not set an initial partition start time on the
    // table's policy.
    LDBPartitionManager<LDBBasicPartition> partitionManager = createPartitionManager(baseLdbDirectory, tsTable,
        managementPeriod);

    return new LDBTimeSeriesRawStreamTable(partitionManager, tsTable);
  }

  private static LDBPartitionManager<LDBBasicPartition> createPartitionManager(
      String baseLdbDirectory, LDBTableInfo tsTable,
      Duration managementPeriod) throws IOException {

    // The table lives under the "stream" subdirectory of the base LDB directory.
    String rawTableSubdirectory = FilenameUtils.concat(baseLdbDirectory,
        RAW_STREAM_TABLE_SUBDIRECTORY);
    LDBPartitionManager<LDBBasicPartition> partitionManager = LDBPartitionManager
        .createLDBPartitionManager(JniDBFactory.factory,
        new LDBBasicPartitionFactory(), new File(rawTableSubdirectory),
        tsTable, managementPeriod);

    return partitionManager;
  }

  @VisibleForTesting
  public LDBTimeSeriesRawStreamTable(LDBPartitionManager<LDBBasicPartition> partitionManager,
      LDBTableInfo tableInfo) {
    super(partitionManager, new RawMetricEncoderDecoder(), tableInfo, LDBTimeSeriesRollup.RAW);

    // On a fresh database this call stores the current time as the LDB start time.
    LOG.info("Starting with ldbTsStartTime=" + getLdbTsStartTime());
  }

  /**
   * Values are persisted by ordinal, so reordering or inserting constants changes the meaning of
   * states already stored on disk.
   */
  public enum DbMigrationState {
    IN_PROGRESS,
    FINISHED;
  }

  public DbMigrationState getDbMigrationState() {
    byte[] migrationStateVal = partitionManager.getTableProperty(TS_DB_MIGRATION_STATE_KEY);
    // Null means no migration state was ever recorded.
    if (migrationStateVal == null) {
      return null;
    } else {
      // The stored value is a 4-byte big-endian ordinal; an ordinal outside the enum's range
      // throws instead of mapping to a state.
      return DbMigrationState.values()[Ints.fromByteArray(migrationStateVal)];
    }
  }

  public void setDbMigrationState(DbMigrationState state) {
    Preconditions.checkNotNull(state);
    LOG.info("Setting DB_MIGRATION_STATE to " + state.name());
    // Written with persistence ensured, so the state survives a restart right after it is set.
    partitionManager.setTableProperty(
        TS_DB_MIGRATION_STATE_KEY, Ints.toByteArray(state.ordinal()), true /* ensure persist */);
  }

  public void setGlobalStartTime(Instant startTime) {
    Preconditions.checkNotNull(startTime);
    LOG.info("Setting global start time to " + startTime);
    // Stored as 8 big-endian bytes of epoch milliseconds.
    partitionManager.setTableProperty(TS_GLOBAL_START_TIME_KEY,
        Longs.toByteArray(startTime.getMillis()),
        true /* ensure persist */);
  }

  public Instant getGlobalStartTime() {
    // If no global start time is stored yet, the current time is stored and returned.
    byte[] value = partitionManager.getTableProperty(TS_GLOBAL_START_TIME_KEY);
    if (value != null) {
      return new Instant(Longs.fromByteArray(value));
    } else {
      // The first read fixes the value, so later calls return this same instant until it is
      // overwritten.
      Instant globalStartTime = new Instant();
      setGlobalStartTime(globalStartTime);
      return globalStartTime;
    }

  }

  /**
   * Returns the current timestamp set during the LevelDB TS Table first initialization.
   */
  public Instant getLdbTsStartTime() {
    return getLdbTsStartTime(partitionManager);
  }

  /**
   * Same as above except that here it is passed partitionManager instead of calling
   * method. If LDB_START_TIME_KEY does not exist, it is initialized with the current
   * time before getting returned. The function will not get a TS instance as it gets
   * called before the TS gets created.
   */
  static Instant getLdbTsStartTime(LDBPartitionManager<LDBBasicPartition> partitionManager) {
    // This is static so it can run from create() before any table instance exists.
    Preconditions.checkNotNull(partitionManager);
    byte[] ldbStartTimeBytes = partitionManager.getTableProperty(LDB_START_TIME_KEY);

    // Missing only on first initialization; after that the first stored time is always returned.
    if (ldbStartTimeBytes == null) {
      final Instant ldbStartTime = Instant.now();
      LOG.info("Initializing TS LDB: setting startTime={}", ldbStartTime);
      initializeLdbStartTime(partitionManager, ldbStartTime);
      return ldbStartTime;
    }
    return new Instant(Longs.fromByteArray(ldbStartTimeBytes));
  }

  private static void initializeLdbStartTime(
      LDBPartitionManager<LDBBasicPartition> partitionManager, Instant ldbStartTime) {
    Preconditions.checkNotNull(ldbStartTime);
    // Written without a forced sync, unlike the migration state and global start time.
    partitionManager.setTableProperty(LDB_START_TIME_KEY,
            Longs.toByteArray(ldbStartTime.getMillis()),
            false /* no need to sync changes */);
  }

  @Override
  public <U extends MetricDescription> TimeSeriesDataStore.ReadResults<U> read(
      List<TimeSeriesMetadataStore.TimeSeriesEntity> seriesIds, Instant start, Instant end,
      Set<U> metrics, Duration timeout) {
    Preconditions.checkNotNull(seriesIds);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(timeout);

    // some counters are published each X minutes. That means that the counters with less frequencies
    // can happen after the start+timeframe
    final Instant adjustedStart = start.minus(TimeSeriesHelper.getLongestCounterCollectionFrequency(metrics));

    // The original start, not the widened one, goes to the conversion step, which receives the
    // points read from the widened window.
    return convertResultsToRawDataPointResults(start,
        super.read(seriesIds, adjustedStart, end, metrics, timeout));
  }

  @Override
  public <U extends MetricDescription> TimeSeriesDataStore.ReadResults<U> read(
      TimeSeriesMetadataStore.TimeSeriesEntity seriesId, Instant start, Instant end, Set<U> metrics,
      Duration timeout) {
    Preconditions.checkNotNull(seriesId);

    // This delegates to the list form so that the start-window widening applies in both cases.
    return read(ImmutableList.of(seriesId), start, end, metrics, timeout);
  }
}
