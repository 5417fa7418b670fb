package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.NozzleHealthIPC;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager.LDBPartitionException;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionUtils.PartitionCallable;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore.SubjectRecord;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class for organizing a LevelDB partition manager.
 */
public abstract class LDBSubjectRecordTable implements PartitioningStore, Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(LDBSubjectRecordTable.class);
  /**
   * Limits repeated write-failure warnings to one burst per 30 minutes so a failing disk does not
   * flood the log.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The version of the schemas used by this Store
   */
  public static final long SCHEMA_VERSION = 9;

  /**
   * Name of the encoded record schemas
   */
  static String RECORD_SCHEMAS = "__CUSTOM_SCHEMA__" + NozzleHealthIPC.PROTOCOL.toString();

  /**
   * The cost of a single seek, overridable through a system property.
   */
  static final long SEEK_COST = Integer.getInteger("com.wellerix.cmon.tstore.leveldb.SEEK_COST", 5000);

  /**
   * The cost of scanning a single record, overridable through a system property.
   */
  static final long SCAN_COST = Integer.getInteger("com.wellerix.cmon.tstore.leveldb.SCAN_COST", 1);

  /**
   * The maximum number of expected subjects
   */
  public static final long MAX_SUBJECT_NUM_MAGNITUDE =
      CMONConfiguration.getSingleton().getMaxExpectedSubjects();

  /**
   * Metric Counters
   */
  private final Counter readSeriesCallCounter = Metrics.newCounter(getClass(), "readSeriesCallCount");
  private final Counter writeCallCounter = Metrics.newCounter(getClass(), "writeCallCount");

  /**
   * Metrics are named by the runtime subclass, so each concrete table reports separately.
   */
  private final Histogram readSeriesDurationMsHistogram
      = Metrics.newHistogram(getClass(), "readSeriesDurationMs", true);
  private final Meter bytesWrittenThroughputMeter
      = Metrics.newMeter(getClass(), "bytesWrittenThroughput", "bytes", TimeUnit.MINUTES);
  private final Histogram writeDurationMsHistogram
      = Metrics.newHistogram(getClass(), "writeDurationMs", true);
  private final Counter keyBytesWrittenCounter
      = Metrics.newCounter(getClass(), "keyBytesWritten");
  private final Counter valueBytesWrittenCounter
      = Metrics.newCounter(getClass(), "valueBytesWritten");
  private final Histogram keySizeHistogram
      = Metrics.newHistogram(getClass(), "keySizeBytes", false);
  private final Histogram valueSizeHistogram
      = Metrics.newHistogram(getClass(), "valueSizeBytes", false);

  /**
   * Manages the LevelDB partitions backing this table.
   */
  protected final LDBPartitionManager<LDBBasicPartition> partitionManager;

  /**
   * Encapsulates the information about the table being read or written to.
   */
  protected final LDBTableInfo tableInfo;

  /**
   * SubjectRecordKey is a helper class that represents a particular subject record key.
   */
  @VisibleForTesting
  static class SubjectRecordKey {
    public final String subjectId;
    public final Instant timestamp;

    public SubjectRecordKey(String subjectId, Instant timestamp) {
      Preconditions.checkNotNull(subjectId);
      Preconditions.checkArgument(!subjectId.isEmpty());
      Preconditions.checkNotNull(timestamp);
      
      this.subjectId = subjectId;
      this.timestamp = timestamp;
    }
  }

  /**
   * Constructor
   *
   * @param partitionManager Used for reading from / writing to the partition directory
   * @param tableInfo Used for basic housekeeping information about an leveldb table
   * 
   * @throws LDBPartitionException if a partition has an unexpected schema version
   */
  public LDBSubjectRecordTable(
      LDBPartitionManager<LDBBasicPartition> partitionManager, LDBTableInfo tableInfo)
      throws LDBPartitionException {
    Preconditions.checkNotNull(partitionManager);
    Preconditions.checkNotNull(tableInfo);

    this.partitionManager = partitionManager;
    this.tableInfo = tableInfo;

    verifySchemaVersion(partitionManager);
  }

  /**
   * Verifies that all partitions have a compatible schema version.
   * This method makes no attempt to convert old data to the new schema version. 
   */
  private void verifySchemaVersion(LDBPartitionManager<LDBBasicPartition> partitionManager)
      throws LDBPartitionException {
    List<LDBPartitionMetadataWrapper> partitions = partitionManager.getAllPartitionMetadata();
    for (LDBPartitionMetadataWrapper partition : partitions) {
      // Partitions written with any schema version from 1 up to SCHEMA_VERSION are accepted; a
      // newer partition or one with version 0 stops construction.
      if (partition.getSchemaVersion() < 1
          || partition.getSchemaVersion() > SCHEMA_VERSION) {
        throw new LDBPartitionException(
            "Unexpected partition schema version: " + partition.getSchemaVersion());
      }
    }
  }

  /**
   * return a mapping of subjectId -> List of SubjectRecords for each id. 
   * The order is based on the implementation(tsSubjectTable, subjectTsTable).
   *
   * @param subjectIds A set of subject ids for which to pull in data for.
   * @param start The starting timestamp to read records.
   * @param end The ending timestamp to read records.
   * @param onlyReturnMostRecentResult A flag decides whether this read mode is to keep reading or stop after the
   *                                   most recent result is returned.
   * @return map subjectId -> List of SubjectRecords read between start and end.
   */
  public Map<String, List<SubjectRecord>> readSeries(
      Set<String> subjectIds, Instant start, Instant end, boolean onlyReturnMostRecentResult) {
    Preconditions.checkNotNull(subjectIds);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);

    if (subjectIds.isEmpty()) {
      return ImmutableMap.of();
    }

    Instant readStart = Instant.now();
    Map<String, List<SubjectRecord>> ret =
        performReadSeries(subjectIds, start, end, onlyReturnMostRecentResult);
    // A null end instant in Duration means now, so this measures elapsed wall time of the read.
    readSeriesDurationMsHistogram.update(new Duration(readStart, null).getMillis());
    readSeriesCallCounter.inc();

    return ret;
  }
  /**
   * Encodes the keys of the records and writes them to the partition for the
   * given timestamp. Write failures are logged rather than thrown.
   *
   * @param subjectRecords The map consisting of subjectId --> SubjectRecord mappings written at an instant.
   * @param timestamp  The timestamp which indicates a specific instant.
   * 
   */
  public void write(Map<String, byte[]> subjectRecords, Instant timestamp) {
    Preconditions.checkNotNull(subjectRecords);
    Preconditions.checkArgument(!subjectRecords.isEmpty());
    Preconditions.checkNotNull(timestamp);

    long valueBytesWritten = 0;
    long keyBytesWritten = 0;

    // The map is keyed by byte arrays, which use identity equality, so equal keys are not merged;
    // keys for distinct subjects at one timestamp should differ anyway.
    Map<byte[], byte[]> encodedRecords =
        Maps.newHashMapWithExpectedSize(subjectRecords.size());
    // One buffer is reused for every key; reset clears it before each encode, so each key must
    // come out as its own array.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    for (Map.Entry<String, byte[]> subjectRecord : subjectRecords.entrySet()) {
      baos.reset();
      byte[] key = encodeSubjectRecordKey(baos, subjectRecord.getKey(), timestamp);
      keyBytesWritten += key.length;

      byte[] record = subjectRecord.getValue();
      valueBytesWritten += record.length;
      encodedRecords.put(key, record);
    }

    // Write exceptions are swallowed here so a failure on one table does not stop the caller from
    // writing the other table.
    try {
      Instant start = Instant.now();
      writeRecords(encodedRecords, timestamp);
      writeDurationMsHistogram.update(new Duration(start, null).getMillis());
      writeCallCounter.inc();
    } catch (Exception ex) {
      // write failures are logged, not propagated to the caller
      THROTTLED_LOG.warn(
          String.format("Could not write %d records to subject record store %s",
              encodedRecords.size(), this.getClass().getSimpleName()),
          ex);
    }

    // Byte metrics are updated even when the write failed, so they count attempted bytes, not
    // stored bytes.
    keyBytesWrittenCounter.inc(keyBytesWritten);
    // Integer division gives the mean size per record; for example, 250 key bytes over 3 subjects
    // records 83.
    keySizeHistogram.update(keyBytesWritten / subjectRecords.size());
    valueBytesWrittenCounter.inc(valueBytesWritten);
    valueSizeHistogram.update(valueBytesWritten / subjectRecords.size());
    bytesWrittenThroughputMeter.mark(keyBytesWritten + valueBytesWritten);
  }

  /**
   * Writes a map of already encoded records at a timestamp to the current partition. Will
   * throw any encountered exceptions upward. No logging occurs in this method.
   * @param records map of encoded key/value pairs to write
   * @param timestamp the timestamp of the encoded record batch
   *
   */
  void writeRecords(
      final Map<byte[], byte[]> records, Instant timestamp) {
    Preconditions.checkNotNull(records);
    Preconditions.checkNotNull(timestamp);

    // The partition is chosen by the batch timestamp, so a whole batch lands in one partition.
    LDBPartitionUtils.writeForPartition(partitionManager, timestamp, new PartitionCallable<LDBBasicPartition>() {
      @Override
      public void call(LDBBasicPartition partition) {
        Preconditions.checkNotNull(partition);
        partition.put(records);
      }
    });
  }

  /**
   * Returns the approximate number of 1 Hz records given {@code period}
   *
   * @param period the corresponding period to determine the number of records
   *
   * @return the approximate number of records for a specific, dense time series
   */
  static long numOfRecordsInPeriod(Duration period) {
    Preconditions.checkNotNull(period);
    // Assumes one record per second; for example, a 90500 ms period gives 90, and anything under
    // one second gives 0.
    return period.getMillis() / 1000;
  }

  abstract byte[] encodeSubjectRecordKey(ByteArrayOutputStream baos, String subjectId, Instant timestamp);

  abstract SubjectRecordKey decodeSubjectRecordKey(byte[] key) throws UnsupportedEncodingException;

  /**
   * Reads the records of the given subjects between start and end.
   *
   * @param subjectIds A set of subjectId for which to return records for
   * @param start The starting timestamp to read records
   * @param end The ending timestamp to read records
   * @param onlyReturnMostRecentResult A flag indicates whether one need only the last read from the LDB.
   *                                   If so, even when it's a read series call, ONLY the most recent result is returned 
   *
   * @return a map of subjectId keyed SubjectRecords 
   */
  abstract Map<String, List<SubjectRecord>> performReadSeries(
      Set<String> subjectIds, Instant start, Instant end, boolean onlyReturnMostRecentResult);

  /**
   * Calculates the relative cost of a read operation.
   *
   * @param subjectIds A Set of subjectIds to calculate cost for.
   * @param period The Duration to calculate cost for.
   *
   * @return The approximate cost of the given operation against this table.
   */
  abstract long calculateCost(Set<String> subjectIds, Duration period);

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException {
    partitionManager.close();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startPartitionManagement() {
    partitionManager.start();
  }

  /**
   * Stops partition management.
   */
  public void stopPartitionManagement() {
    partitionManager.stop();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void forcePartitionManagement(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);
    partitionManager.runPartitionManagement(timestamp);
  }
}
