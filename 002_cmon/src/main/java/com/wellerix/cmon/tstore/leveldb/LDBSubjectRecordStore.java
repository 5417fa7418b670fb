package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager.LDBPartitionException;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provides a storage engine for  subjects.
 * It is a combination of LDBTSSubjectRecordTable and LDBSubjectTSRecordTable,
 * and each read is served by whichever of the two tables reports the lower cost.
 */
public class LDBSubjectRecordStore implements PartitioningStore, Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(LDBSubjectRecordStore.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Records how many subject ids each read asks for, counted once per call to the private
   * readSeries, including reads made by write for deduplication.
   */
  private static final Histogram numSubjectsPerReadHistogram =
      Metrics.newHistogram(LDBSubjectRecordStore.class, "subjectsPerReadCount", true);
  private static final Histogram numSubjectsPerWriteHistogram =
      Metrics.newHistogram(LDBSubjectRecordStore.class, "subjectsPerWriteCount", true);

  private static final Meter recordsWrittenThroughputMeter =
      Metrics.newMeter(LDBSubjectRecordStore.class, "recordsWrittenThroughput", "records", TimeUnit.MINUTES);
  private static final Counter subjectRecordsWrittenCounter =
      Metrics.newCounter(LDBSubjectRecordStore.class, "subjectRecordsWritten");

  /**
   * Flag values passed as onlyReturnMostRecentResult, so call sites read as intent rather than a
   * bare boolean.
   */
  private static final boolean LAST_RECORD_ONLY = true;
  private static final boolean ALL_RECORDS = false;

  // the time duration for which a persisted record stays valid; identical records within it are not rewritten
  final Duration recordValidityDuration;

  @VisibleForTesting final LDBTSSubjectRecordTable tsSubjectTable;
  @VisibleForTesting final LDBSubjectTSRecordTable subjectTsTable;

  // internal class to represent the record and its timestamp
  public static class SubjectRecord implements Comparable<SubjectRecord> {
    public final Instant timestamp;
    public final long version;
    public final byte[] record;

    /**
     * @param timestamp    The timestamp of the current instance.
     * @param version      The version sequence number.
     * @param record       The message readings of a subject at the timestamp.
     */
    public SubjectRecord(Instant timestamp, long version, byte[] record) {
      Preconditions.checkNotNull(timestamp);
      Preconditions.checkNotNull(record);

      this.timestamp = timestamp;
      this.version = version;
      this.record = record;
    }

    /**
     * Compares with another instance in the sort order defined by the
     * Timestamp field.
     *
     * @param o The record to compare with
     * @return Comparator semantic return value
     */
    @Override
    public int compareTo(SubjectRecord o) {
      Preconditions.checkNotNull(o);
      return timestamp.compareTo(o.timestamp);
    }
  }

  /**
   * This interface gets called back when data is persisted to LDB from a call
   * to the write method, with the persisted records and their timestamp.
   *
   */
  public interface SubjectRecordsPersistedListener {
    /**
     * Callback for any subscribed listeners
     *
     * @param subjectRecords map of subjectId -> raw record where the record
     *                       has been written to LDB
     */
    void processRecords(Map<String, byte[]> subjectRecords, Instant timestamp);
  }

  /**
   * Copy-on-write lets write iterate listeners while another thread registers one, without locking
   * and without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<SubjectRecordsPersistedListener> persistedListeners =
      new CopyOnWriteArrayList<SubjectRecordsPersistedListener>();

  /**
   * Constructs the LDBSubjectRecordStore
   *
   * @param tsSubjectTable The timestamp --> subjectId table
   * @param subjectTsTable The subjectId --> timestamp table
   * @param recordValidityDuration A Duration representing how long records are valid if not altered
   *
   * @throws LDBPartitionException if there is an issue initializing the LDB tables
   */
  protected LDBSubjectRecordStore(LDBTSSubjectRecordTable tsSubjectTable,
                                  LDBSubjectTSRecordTable subjectTsTable,
                                  Duration recordValidityDuration)
      throws LDBPartitionException {
    Preconditions.checkNotNull(tsSubjectTable);
    Preconditions.checkNotNull(subjectTsTable);
    Preconditions.checkNotNull(recordValidityDuration);

    this.subjectTsTable = subjectTsTable;
    this.tsSubjectTable = tsSubjectTable;
    this.recordValidityDuration = recordValidityDuration;
  }

  /**
   * Opens the record store located in the configured subject record directory and configures
   * the partitions to behave according to the provided args
   *
   * @param application The owning application
   * @param conf Top level configuration
   *
   * @return reference to the RecordStore
   *
   * @throws java.io.IOException if there is an issue initializing the LDB tables
   */
  public static LDBSubjectRecordStore create(String application, CMONConfiguration conf) throws IOException {
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(conf);
    return create(
        application, conf.getSubjectRecordDirectory(), conf.getSubjectRecordTotalPartitionSizeBytes(),
        conf.getSubjectRecordPartitionCreationBufferMs(), conf.getSubjectRecordPartitionManagementPeriod(),
        conf.getMetricFreshnessPeriod());
  }

  /**
   * Opens the record store located in the {@code subjectStoreDir} and configures
   * the partitions to behave according to the provided args
   *
   * @param application The owning application
   * @param subjectStoreDir root directory where we will store LDBSubjectStoreTables
   * @param totalPartitionSizeBytes total partition size, split evenly between the two tables
   * @param managementPeriod the period for which minimum partition management checks are done
   * @param partitionCreationBufferMs the amount of time before the next partition to asynchronously create it for smooth transitions
   * @param recordValidityDuration A Duration representing how long records are valid if not altered
   *
   * @return reference to the RecordStore
   *
   * @throws java.io.IOException if there is an issue initializing the LDB tables
   */
  public static LDBSubjectRecordStore create(
      String application, String subjectStoreDir, long totalPartitionSizeBytes, long partitionCreationBufferMs,
      Duration managementPeriod, Duration recordValidityDuration) throws IOException {

    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(subjectStoreDir);
    Preconditions.checkNotNull(managementPeriod);
    Preconditions.checkNotNull(recordValidityDuration);

    // Each table gets half the total size budget; the cast truncates, so an odd total such as 101
    // bytes gives each table 50.
    LDBTSSubjectRecordTable tsSubjectTable =
        LDBTSSubjectRecordTable.create(application, subjectStoreDir,
        (long)(totalPartitionSizeBytes * 0.50), partitionCreationBufferMs, managementPeriod);

    LDBSubjectTSRecordTable subjectTsTable =
        LDBSubjectTSRecordTable.create(application, subjectStoreDir,
        (long)(totalPartitionSizeBytes * 0.50), partitionCreationBufferMs, managementPeriod);

    return new LDBSubjectRecordStore(tsSubjectTable, subjectTsTable, recordValidityDuration);
  }

  /**
   * Finds and returns the most recent record for a subjectId between
   * (end - {@code validityWindow}) and end.
   *
   * @param subjectId the id representing the subject we want know the last record of
   * @param end the ending timestamp to read records
   * @param validityWindow the time window for which this record must have been written, or it is not returned
   *
   * @return the last record received for the subject from end to (end - validity)
   */
  public SubjectRecord read(String subjectId, Instant end, Duration validityWindow) {
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkArgument(!subjectId.isEmpty());
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(validityWindow);
    return read(ImmutableSet.of(subjectId), end, validityWindow).get(subjectId);
  }

  /**
   * Finds and returns the most recent record for each of a set of subjectIds between
   * (end - {@code validityWindow}) and end.
   *
   * @param subjectIds the set of ids representing the subjects we want to read the records (the *last* record) of
   * @param end the ending timestamp to get records from
   * @param validityWindow the time window for which this record must have been written, or it is not returned
   *
   * @return a map of subjectId -> SubjectRecord where all last records are valid according to the validity param
   */
  public Map<String, SubjectRecord> read(
      Set<String> subjectIds, Instant end, Duration validityWindow) {
    Preconditions.checkNotNull(subjectIds);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(validityWindow);
    // Guards end minus the window from going before the epoch; for example, end at 10000 ms with a
    // 10000 ms window is rejected.
    Preconditions.checkArgument(end.getMillis() > validityWindow.getMillis());

    if (subjectIds.isEmpty()) {
      return ImmutableMap.of();
    }

    Map<String, SubjectRecord> ret = Maps.newHashMap();
    // In last-record-only mode each returned list is expected to hold exactly one element;
    // getOnlyElement throws if a table returns an empty or longer list for a subject. Subjects
    // with no record in the window are simply absent from the map.
    Map<String, List<SubjectRecord>> results = readSeries(subjectIds, end.minus(validityWindow), end, LAST_RECORD_ONLY);
    for (Map.Entry<String, List<SubjectRecord>> entry : results.entrySet()) {
      ret.put(entry.getKey(), Iterables.getOnlyElement(entry.getValue()));
    }
    return ret;
  }

  /**
   * Finds and returns the records for a subjectId between "start" and "end"
   *
   * @param subjectId the id representing the subject we want to read the records of
   * @param start the starting timestamp to read records
   * @param end the ending timestamp to read records
   *
   * @return a List of SubjectRecord
   */
  public List<SubjectRecord> readSeries(String subjectId, Instant start, Instant end) {
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkArgument(!subjectId.isEmpty());
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    // Returns whatever the chosen table maps for the subject, which may be null if the table
    // leaves out subjects with no records.
    return readSeries(ImmutableSet.of(subjectId), start, end, ALL_RECORDS).get(subjectId);
  }

  /**
   * Finds and returns a mapping of subjectId to List of every
   * record going from start to end
   *
   * @param subjectIds the ids representing the subjects we want to read the records of
   * @param start the starting timestamp to read records
   * @param end the ending timestamp to read records
   *
   * @return a mapping of subjectId -> List of SubjectRecords for each id in subjectIds
   */
  public Map<String, List<SubjectRecord>> readSeries(Set<String> subjectIds, Instant start, Instant end) {
    return readSeries(subjectIds, start, end, ALL_RECORDS);
  }

  private Map<String, List<SubjectRecord>> readSeries(
      Set<String> subjectIds, Instant start, Instant end, boolean onlyReturnMostRecentResult) {
    Preconditions.checkNotNull(subjectIds);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);

    if (subjectIds.isEmpty()) {
      return ImmutableMap.of();
    }

    numSubjectsPerReadHistogram.update(subjectIds.size());

    Duration period = new Duration(start, end);

    // Both tables hold the same data, so the read can go to either; the cheaper estimate wins.
    long tsSubjectCost = tsSubjectTable.calculateCost(subjectIds, period);
    long subjectTsCost = subjectTsTable.calculateCost(subjectIds, period);
    // On a tie the subject-timestamp table is used.
    if (tsSubjectCost < subjectTsCost) {
      return tsSubjectTable.readSeries(subjectIds, start, end, onlyReturnMostRecentResult);
    } else {
      return subjectTsTable.readSeries(subjectIds, start, end, onlyReturnMostRecentResult);
    }
  }

  /**
   * Writes the record to LDB, and calls back any subscribed listeners
   *
   * @param subjectId the id representing the subject we want to write the record of
   * @param timestamp the timestamp of the current instance.
   * @param record an object representing the record.
   *
   * @throws java.lang.IllegalArgumentException if {@code subjectId} is empty
   */
  public void write(String subjectId, Instant timestamp, byte[] record) {
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkArgument(!subjectId.isEmpty());
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(record);
    write(ImmutableMap.of(subjectId, record), timestamp);
  }

  /**
   * Writes an entire batch to LDB at once, by writing to both tables, and calls
   * back any subscribed listeners.
   * <p/>
   * When the record validity duration is positive, records identical to the
   * last persisted record within that duration are skipped.
   *
   * @param subjectRecords a map of subjectIds to raw objects to serialize
   * @param timestamp the time to start looking back from
   *
   * @throws java.lang.IllegalArgumentException if {@code subjectRecords} is empty
   */
  public void write(Map<String, byte[]> subjectRecords, Instant timestamp) {
    Preconditions.checkNotNull(subjectRecords);
    Preconditions.checkArgument(!subjectRecords.isEmpty());
    Preconditions.checkNotNull(timestamp);

    numSubjectsPerWriteHistogram.update(subjectRecords.size());

    // only write the records worth writing
    Map<String, byte[]> recordsWorthInserting;
    // A zero or negative validity duration turns deduplication off and every record is written.
    if (recordValidityDuration.getMillis() > 0) {
      recordsWorthInserting = Maps.newHashMap();
      // Looks back one validity duration from the write timestamp. For example, a 60 s duration
      // and a write at t=1000 s compare against the latest record in 940 s to 1000 s. This read
      // also enforces that the timestamp millis exceed the duration.
      Map<String, SubjectRecord> persisted = read(subjectRecords.keySet(), timestamp, recordValidityDuration);
      for (Map.Entry<String, byte[]> entry : subjectRecords.entrySet()) {
        SubjectRecord record = persisted.get(entry.getKey());
        // Byte contents are compared, not references; a missing or differing record is written
        // again.
        if (record == null || !Arrays.equals(entry.getValue(), record.record)) {
          recordsWorthInserting.put(entry.getKey(), entry.getValue());
        }
      }
    } else {
      recordsWorthInserting = subjectRecords;
    }

    // fast return
    if (recordsWorthInserting.isEmpty()) {
      return;
    }

    // Both tables must receive the same set so either can serve reads; table write failures are
    // logged inside the table, so listeners still run after a failed write.
    tsSubjectTable.write(recordsWorthInserting, timestamp);
    subjectTsTable.write(recordsWorthInserting, timestamp);

    // Call back all subscribers to check if they want to handle the persisted record
    for (SubjectRecordsPersistedListener listener: persistedListeners) {
      // Listeners run on the writing thread and receive only the records actually persisted, not
      // the full input map.
      listener.processRecords(recordsWorthInserting, timestamp);
    }

    recordsWrittenThroughputMeter.mark(recordsWorthInserting.size());
    subjectRecordsWrittenCounter.inc(recordsWorthInserting.size());
  }

  /**
   * Close the record store.
   */
  @Override
  public void close() throws IOException {
    tsSubjectTable.close();
    subjectTsTable.close();
  }

  /**
   * From interface {@link PartitioningStore}.
   */
  @Override
  public void startPartitionManagement() {
    tsSubjectTable.startPartitionManagement();
    subjectTsTable.startPartitionManagement();
  }

  /**
   * Stops partition management.
   */
  public void stopPartitionManagement() {
    tsSubjectTable.stopPartitionManagement();
    subjectTsTable.stopPartitionManagement();
  }

  /**
   * From interface {@link PartitioningStore}.
   */
  @Override
  public void forcePartitionManagement(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);
    tsSubjectTable.forcePartitionManagement(timestamp);
    subjectTsTable.forcePartitionManagement(timestamp);
  }

  /**
   * Listeners can only be added; they are never removed.
   */
  public void registerPersistedListener(SubjectRecordsPersistedListener listener) {
    Preconditions.checkNotNull(listener);
    persistedListeners.add(listener);
  }
}
