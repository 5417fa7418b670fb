package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The catalog table that indexes by (@link {@link LDBSubjectRecordStore.SubjectRecord}
 * timestamp and subject. This limits the number of rows that need to be scanned
 * when a timeseries query is made and the number of subject entries is much
 * larger than the number of timestamps. See {@link LDBSubjectRecordTable} for more details.
 * Entries in the table have a key composed of long timestamp followed by the
 * string subjectId. The long timestamp is encoded via
 * (@link {@link LDBUtils#encodeLongInReverse(long)} so that timestamps are
 * ordered in a reverse manner as the LDB iterator reads keys that are
 * lexicographically greater than the seek key. Strings are encoded in UTF-8
 * format
 */
public class LDBTSSubjectRecordTable extends LDBSubjectRecordTable {
  /**
   * Throttled so that repeated decode failures during scans log at most every 30 minutes.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LDBTSSubjectRecordTable.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Used as both the table name and the subdirectory under the store base directory, so changing
   * it moves where existing data is found.
   */
  public static final String TS_SUBJECT_RECORD_TABLE_NAME = "ts_subject";

  /**
   * Create a {@link LDBTSSubjectRecordTable} that stores records for subjects
   * at timestamps.
   */
  public static LDBTSSubjectRecordTable create(String application, String storeBaseDir,
      long totalPartitionSizeBytes, long partitionCreationBufferMs, Duration managementPeriod)
      throws IOException {
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(storeBaseDir);
    Preconditions.checkNotNull(managementPeriod);

    // The policy and the table info share the table name and config type so that both read the
    // same tuning settings.
    LDBSizeBasedPartitionPolicy policy =
        new LDBSizeBasedPartitionPolicy(totalPartitionSizeBytes,
            partitionCreationBufferMs, TS_SUBJECT_RECORD_TABLE_NAME,
            LDBTableInfo.TableConfigType.SUBJECT_STORE);

    // Schema version 9 is checked against each partition's stored version; a mismatch makes the
    // partition read-only.
    LDBTableInfo storeTable =
        new LDBTableInfo(application, TS_SUBJECT_RECORD_TABLE_NAME, policy, 9L,
            LDBTableInfo.TableConfigType.SUBJECT_STORE, RECORD_SCHEMAS);

    String tableSubdirectory = FilenameUtils.concat(storeBaseDir, TS_SUBJECT_RECORD_TABLE_NAME);
    LDBPartitionManager<LDBBasicPartition> partitionManager =
        LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory, new LDBBasicPartitionFactory(),
            new File(tableSubdirectory), storeTable, managementPeriod);

    return new LDBTSSubjectRecordTable(partitionManager, storeTable);
  }

  private LDBTSSubjectRecordTable(LDBPartitionManager<LDBBasicPartition> partitionManager,
      LDBTableInfo tableInfo) throws LDBPartitionManager.LDBPartitionException {
    super(partitionManager, tableInfo);
  }

  @Override
  byte[] encodeSubjectRecordKey(ByteArrayOutputStream baos, String subjectId, Instant timestamp) {
    Preconditions.checkNotNull(baos);
    // The stream must be empty on entry because the returned bytes are the entire buffer.
    Preconditions.checkState(baos.size() == 0);
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkNotNull(timestamp);

    DataOutputStream dos = new DataOutputStream(baos);

    try {
      // The timestamp comes first, so keys are grouped by time and then ordered by subject within
      // one instant. Later timestamps sort first because of the reverse encoding.
      dos.write(LDBUtils.encodeLongInReverse(timestamp.getMillis()));
      dos.write(subjectId.getBytes("UTF-8"));
    } catch (IOException ioe) {
      THROTTLED_LOG.warn("Error encoding key for subjectId={}, timestamp={}",
          new Object[]{subjectId, timestamp});
      throw new IllegalArgumentException(ioe);
    }

    return baos.toByteArray();
  }

  @Override
  LDBSubjectRecordTable.SubjectRecordKey decodeSubjectRecordKey(byte[] key)
      throws UnsupportedEncodingException {
    Preconditions.checkNotNull(key);

    // A key of 8 bytes or fewer cannot hold both the timestamp and a non-empty subject. Null tells
    // the caller to skip the entry.
    if (key.length <= Longs.BYTES) {
      return null; // This should not be returned as a valid key
    }

    // See the number of bytes in the overall key and the determine the bytes for the subjectId.
    // The first 8 bytes of the key should be the encoded timestamp and do not include the
    // string. The rest of the bytes are the UTF-8 encoding of the subjectId
    return new SubjectRecordKey(new String(key, Longs.BYTES, key.length - Longs.BYTES, "UTF-8"),
        new Instant(LDBUtils.reverseLong(Longs.fromBytes(key[0], key[1], key[2], key[3], key[4],
            key[5], key[6], key[7]))));
  }

  @Override
  Map<String, List<LDBSubjectRecordStore.SubjectRecord>> performReadSeries(final Set<String> subjectIds, final Instant start,
      final Instant end, final boolean onlyReturnMostRecentResult) {
    Preconditions.checkNotNull(subjectIds);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(end);

    // Track the bytes needed for the encoded key per iteration
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final Map<String, List<LDBSubjectRecordStore.SubjectRecord>> ret = Maps.newHashMap();

    LDBPartitionUtils.readForEachPartition(partitionManager, start, end,
        new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {
          @Override
          public void call(LDBBasicPartition partition) {
            Preconditions.checkNotNull(partition);
            // Tracks which requested subjects have already produced a record in this partition,
            // for the most-recent-only early exit.
            Set<String> recordsFoundInPartition = Sets.newHashSet();
            LDBBasicPartition.LDBIterator iter = null;
            try {
              iter = partition.iterator();

              // Clear the byte stream for the request
              baos.reset();

              // Always seek using the passed in end time because the scan will be done backwards
              // The subjectId is not part of the key so use the empty-string to ensure the seek
              // starts at
              // the correct key, so the subjectId does not effect lexicographic ordering of the
              // timestamp
              // of the key being sought.
              byte[] key = encodeSubjectRecordKey(baos, "", end);
              // With no subject bytes, the key is just the encoded end time. It sorts before every
              // key at that instant, so the scan includes all subjects at end and then moves to
              // older times.
              iter.seek(key);

              // Walk the list of entries from the seek key and stop when there are no more
              // records or the timestamp of the key is no longer in the passed in range.
              // Entries of subjects that were not requested are skipped
              while (iter.hasNext()) {
                // A single scan covers all subjects, newest time first, interleaving subjects at
                // each instant.
                Map.Entry<byte[], byte[]> entry = iter.next();

                // Tolerate problems decoding the key so the caller can be notified rather than
                // failing the read altogether
                SubjectRecordKey recordKey = null;
                try {
                  recordKey = decodeSubjectRecordKey(entry.getKey());
                  if (null == recordKey) {
                    THROTTLED_LOG.warn("Could not decode ts-subject key: "
                        + Base64.encodeBase64URLSafeString(entry.getKey()));
                    // Undecodable entries are skipped and the scan continues.
                    continue;
                  }
                } catch (Exception ex) {
                  THROTTLED_LOG.warn("Could not decode ts-subject key: "
                      + Base64.encodeBase64URLSafeString(entry.getKey()), ex);
                  continue;
                }

                // The scan done because the timestamp has fallen out
                // of the requested time range
                if (recordKey.timestamp.isBefore(start)) {
                  // Every later entry in the partition is older, so nothing further can be in
                  // range.
                  break;
                }

                // Unrequested subjects are skipped rather than ending the scan, because subjects
                // interleave at every timestamp.
                if (!subjectIds.contains(recordKey.subjectId)) {
                  continue;
                }

                // The entry should be a valid subject record for this subject
                List<LDBSubjectRecordStore.SubjectRecord> records = ret.get(recordKey.subjectId);
                if (null == records) {
                  records = Lists.newArrayList();
                  ret.put(recordKey.subjectId, records);
                }

                // Deserialize and add to the end of the records' list. Because the iterator walks
                // backwards and timestamps are encoded backwards, the records will be returned
                // in descending timestamp but all rows will be sorted at the end
                LDBSubjectRecordStore.SubjectRecord record =
                    new LDBSubjectRecordStore.SubjectRecord(recordKey.timestamp, partition.getPartitionMetadata()
                        .getSchemaVersion(), entry.getValue());

                if (onlyReturnMostRecentResult) {
                  // Because the query is in reverse-chronological order and this subject is
                  // supposed
                  // to be unique, this is correct
                  recordsFoundInPartition.add(recordKey.subjectId);
                  // The first entry of a subject in this partition is its newest here. It replaces
                  // the kept record only if it is newer than a record from an earlier partition.
                  if (records.isEmpty() || recordKey.timestamp.isAfter(records.get(0).timestamp)) {
                    records.clear();
                    records.add(record);
                  }
                  // If all records have been found in this partition then the remaining records
                  // in this partition can be skipped because they are guaranteed to be older
                  if (recordsFoundInPartition.size() == subjectIds.size()) {
                    break;
                  }
                } else {
                  // Without the most-recent-only flag, every in-range entry of a requested subject
                  // is collected.
                  records.add(record);
                }
              }
            } finally {
              // The iterator needs to be closed so native resources are cleaned-up and the cache
              // does not have to wait for finalizers to kick-in
              LDBBasicPartition.safeClose(iter);
            }
          }
        });

    // At this point the list of records is sorted in reverse time order get the expected ordering,
    // sort all lists
    // by timestamp supporting the behavior for the other implementations where the records are
    // ordered by
    // subject and timestamp
    for (List<LDBSubjectRecordStore.SubjectRecord> records : ret.values()) {
      // Records are gathered newest first and across partitions, so sorting gives SubjectRecord's
      // natural order.
      Collections.sort(records);
    }

    return ret;
  }

  @Override
  long calculateCost(Set<String> subjectIds, Duration period) {
    Preconditions.checkNotNull(subjectIds);
    Preconditions.checkNotNull(period);

    long cost = 0;
    // Cost of seeking to the first record in the partition
    cost = 1 * SEEK_COST;
    // Time spent scanning through the records..this could be improved if the counts of objects
    // per time instance was available. This is a naive calculation based on the max amount of
    // subjects per instance
    cost += MAX_SUBJECT_NUM_MAGNITUDE * numOfRecordsInPeriod(period) * SCAN_COST;

    return cost;
  }
}
