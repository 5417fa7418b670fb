package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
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
 * The catalog table that indexes by {@link LDBSubjectRecordStore.SubjectRecord}
 * subject and timestamp. See {@link LDBSubjectRecordTable} for more details.
 * Entries in the table have a key composed of string subjectId followed by the
 * long timestamp. Strings are encoded in UTF-8 format and the long timestamp is
 * encoded via (@link {@link LDBUtils#encodeLongInReverse(long)} so that
 * timestamps are ordered in a reverse manner as the LDB iterator reads keys
 * that are lexicographically greater than the seek key.
 */
public class LDBSubjectTSRecordTable extends LDBSubjectRecordTable {
  /**
   * Throttled so that repeated key decode failures during scans log at most every 30 minutes
   * instead of flooding the log.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LDBSubjectTSRecordTable.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Used both as the partition policy and table name and as the subdirectory under the store base
   * directory, so changing it moves where existing data is found.
   */
  public static final String SUBJECT_TS_RECORD_TABLE_NAME = "subject_ts";

  /**
   * Create a {@link LDBSubjectTSRecordTable} that stores records for subjects
   * at timestamps.
   */
  public static LDBSubjectTSRecordTable create(String application, String storeBaseDir,
      long totalPartitionSizeBytes, long partitionCreationBufferMs, Duration managementPeriod)
          throws IOException {
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(storeBaseDir);
    Preconditions.checkNotNull(managementPeriod);

    // The size-based policy gets the same table name and config type as the table info, so both
    // look up the same tuning settings.
    LDBSizeBasedPartitionPolicy policy =
        new LDBSizeBasedPartitionPolicy(totalPartitionSizeBytes,
            partitionCreationBufferMs, SUBJECT_TS_RECORD_TABLE_NAME,
            LDBTableInfo.TableConfigType.SUBJECT_STORE);

    // Schema version 9 is compared with each partition's stored version in
    // LDBTableInfo.schemaChanged; a partition whose version differs is treated as read-only.
    LDBTableInfo storeTable =
        new LDBTableInfo(application, SUBJECT_TS_RECORD_TABLE_NAME, policy, 9L,
            LDBTableInfo.TableConfigType.SUBJECT_STORE, RECORD_SCHEMAS);

    // Each table lives in its own subdirectory of storeBaseDir, e.g. "<base>/subject_ts".
    String tableSubdirectory = FilenameUtils.concat(storeBaseDir, SUBJECT_TS_RECORD_TABLE_NAME);
    LDBPartitionManager<LDBBasicPartition> partitionManager =
        LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory, new LDBBasicPartitionFactory(),
            new File(tableSubdirectory), storeTable, managementPeriod);

    return new LDBSubjectTSRecordTable(partitionManager, storeTable);
  }

  private LDBSubjectTSRecordTable(LDBPartitionManager<LDBBasicPartition> partitionManager,
      LDBTableInfo tableInfo) throws LDBPartitionManager.LDBPartitionException {
    super(partitionManager, tableInfo);
  }

  @Override
  byte[] encodeSubjectRecordKey(ByteArrayOutputStream baos, String subjectId, Instant timestamp) {
    Preconditions.checkNotNull(baos);
    // The stream must be empty on entry, because the returned bytes are the whole buffer contents;
    // callers reset it before each use.
    Preconditions.checkState(baos.size() == 0);
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkNotNull(timestamp);

    DataOutputStream dos = new DataOutputStream(baos);

    try {
      // Key layout is the UTF-8 subjectId followed by 8 timestamp bytes. For subject "ab" the key
      // is 2 + 8 = 10 bytes, so all keys of one subject are adjacent and ordered by timestamp
      // within it.
      dos.write(subjectId.getBytes("UTF-8"));
      // The reverse encoding makes later timestamps sort first, so a forward seek from the end
      // time walks toward older entries.
      dos.write(LDBUtils.encodeLongInReverse(timestamp.getMillis()));
    } catch (IOException ioe) {
      THROTTLED_LOG.warn("Error encoding key for subjectId={}, timestamp={}",
          new Object[]{subjectId, timestamp});
      // The failure is rethrown unchecked, so callers see an IllegalArgumentException rather than
      // an IOException.
      throw new IllegalArgumentException(ioe);
    }

    return baos.toByteArray();
  }

  @Override
  LDBSubjectRecordTable.SubjectRecordKey decodeSubjectRecordKey(byte[] key)
      throws UnsupportedEncodingException {
    Preconditions.checkNotNull(key);

    // A key of 8 bytes or fewer has no room for a non-empty subjectId plus the timestamp; callers
    // treat null as undecodable and skip the entry.
    if (key.length <= Longs.BYTES) {
      return null; // This should not be returned as a valid key
    }
    // See the number of bytes in the overall key and the determine the bytes for the subjectId.
    // The last 8 bytes of the key should be the encoded timestamp and everything preceding
    // is the subjectId.
    int timestampIndex = key.length - Longs.BYTES;

    // Everything before the last 8 bytes is the subject. For a 10-byte key, timestampIndex is 2,
    // bytes 0..1 are the subjectId and bytes 2..9 are the timestamp.
    return new SubjectRecordKey(new String(key, 0, timestampIndex, "UTF-8"), new Instant(
        LDBUtils.reverseLong(Longs.fromBytes(key[timestampIndex], key[timestampIndex + 1],
            key[timestampIndex + 2], key[timestampIndex + 3], key[timestampIndex + 4],
            key[timestampIndex + 5], key[timestampIndex + 6], key[timestampIndex + 7]))));
  }

  @Override
  Map<String, List<LDBSubjectRecordStore.SubjectRecord>> performReadSeries(final Set<String> subjectIds, final Instant start,
      final Instant end, final boolean onlyReturnMostRecentResult) {
    Preconditions.checkNotNull(subjectIds);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);

    // Track the bytes needed for the encoded key per iteration
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Filled across all partitions. A subject with no matching entries gets no map entry rather
    // than an empty list.
    final Map<String, List<LDBSubjectRecordStore.SubjectRecord>> ret = Maps.newHashMap();

    // The callback runs once per partition overlapping [start, end], and results from every
    // partition are merged into ret.
    LDBPartitionUtils.readForEachPartition(partitionManager, start, end,
        new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {
          @Override
          public void call(LDBBasicPartition partition) {
            Preconditions.checkNotNull(partition);
            LDBBasicPartition.LDBIterator iter = null;

            try {
              // One iterator per partition is reused for every subject by seeking again for each
              // one.
              iter = partition.iterator();

              for (String subjectId : subjectIds) {
                // Clear the byte stream for each request
                baos.reset();

                // Always seek using the passed in end time because the scan will be done backwards
                byte[] key = encodeSubjectRecordKey(baos, subjectId, end);
                // Seeking positions the iterator at the first key not less than the encoded
                // (subjectId, end). Because of the reverse encoding, this is the newest entry of
                // this subject at or before end.
                iter.seek(key);

                // Walk the list of entries from the seek key and stop when there are no more
                // records, the timestamp of the key is no longer in the passed in range or the
                // key does not match the passed in subject
                while (iter.hasNext()) {
                  // Entries arrive newest first for this subject until the subject changes or
                  // start is passed.
                  Map.Entry<byte[], byte[]> entry = iter.next();

                  // Tolerate problems decoding the key so the caller can be notified rather than
                  // failing the read altogether
                  SubjectRecordKey recordKey = null;
                  try {
                    recordKey = decodeSubjectRecordKey(entry.getKey());
                    if (null == recordKey) {
                      THROTTLED_LOG.warn("Could not decode subject-ts key "
                          + Base64.encodeBase64URLSafeString(entry.getKey()) + " for subject "
                          + subjectId);
                      // Undecodable entries are skipped, not treated as the end of the subject's
                      // range, so the scan continues past them.
                      continue;
                    }
                  } catch (Exception ex) {
                    THROTTLED_LOG.warn("Could not decode subject-ts key "
                        + Base64.encodeBase64URLSafeString(entry.getKey()) + " for subject "
                        + subjectId, ex);
                    continue;
                  }

                  // The scan for this subject is done because the timestamp has fallen out
                  // of the requested time range
                  if (recordKey.timestamp.isBefore(start)) {
                    // Older entries of this subject can only follow, so the rest are out of range
                    // too.
                    break;
                  }

                  // The scan for this subject is done once a key of another subject is reached
                  if (!subjectId.equals(recordKey.subjectId)) {
                    // Keys are grouped by subject, so once another subject appears, no more
                    // entries for this one exist in the partition.
                    break;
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

                  // The first entry reached is this partition's newest for the subject. It
                  // replaces the kept record only if it is newer than one found in an earlier
                  // partition, so exactly one record per subject remains.
                  if (onlyReturnMostRecentResult) {
                    // Because the query is in reverse-chronological order and this subject is
                    // supposed
                    // to be unique, this is correct
                    if (records.isEmpty() || recordKey.timestamp.isAfter(records.get(0).timestamp)) {
                      records.clear();
                      records.add(record);
                    }
                    // Only the first entry per subject per partition is needed in this mode.
                    break;
                  } else {
                    records.add(record);
                  }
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
      // Lists are built newest first and partition by partition, so sorting gives the ordering
      // defined by SubjectRecord's natural order.
      Collections.sort(records);
    }

    return ret;
  }

  @Override
  long calculateCost(Set<String> subjectIds, Duration period) {
    Preconditions.checkNotNull(subjectIds);
    Preconditions.checkNotNull(period);

    long cost = 0;
    // Cost of seeking for each subject
    cost = subjectIds.size() * SEEK_COST;
    // Time spent scanning through the records..
    cost += subjectIds.size() * numOfRecordsInPeriod(period) * SCAN_COST;

    return cost;
  }
}
