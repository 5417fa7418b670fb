package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.GenericWriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.LDBBasicPartition.LDBIterator;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.commons.codec.binary.Hex;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class provides the base functionality for time series streams.
 * When implementing or using this class, the client is responsible for ensuring the
 * correct mapping of query to table.
 *
 * @param <D> The type of data point for the table.
 */
public abstract class LDBTimeSeriesStreamTable<D> extends LDBTimeSeriesTable<D> {
  private static final Logger LOG =
    LoggerFactory.getLogger(LDBTimeSeriesStreamTable.class);
  private static final ThrottlingLogger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /** The version of the LDB data encoding and partition table schema. */
  public static final long SCHEMA_VERSION = 2l;

  private final LDBTableInfo tableInfo;
  private final LDBTimeSeriesRollup rollup;

  /**
   * Default constructor setting up datastore, encoder, etc.
   *
   * @param partitionManager the {@link LDBPartitionManager} instance that is managing the
   * partitions in which the data are to be stored
   * @param dataEncoder an encoder/decoder for values of type D
   * @param tableInfo the schema and type management information for this table
   * @param rollup the rollup associated with this stream table
   */
  public LDBTimeSeriesStreamTable(LDBPartitionManager<LDBBasicPartition> partitionManager,
    MetricValueEncoderDecoder<D> dataEncoder, LDBTableInfo tableInfo,
    LDBTimeSeriesRollup rollup) {
    super(partitionManager, dataEncoder);
    checkNotNull(tableInfo);
    checkNotNull(rollup);

    this.tableInfo = tableInfo;
    this.rollup = rollup;
  }

  /** For all timestamps, checks whether they are within the partition time frame. */
  <U extends MetricDescription> void checkTimestampsWithinPartition(
    LDBBasicPartition partition, List<GenericWriteEntry<U, D>> bulkVals) {
    // Fails on the first entry outside the partition, so the batch is rejected whole.
    for (final GenericWriteEntry<U, D> e : bulkVals) {
      checkArgument(partition.getPartitionMetadata().containsTimestamp(e.getTimestamp()));
    }
  }

  public <U extends MetricDescription> void write(final TimeSeriesEntity seriesId,
    final Instant timestamp, final Map<U, D> values) {
    write(seriesId, timestamp, values, null);
  }

  public <U extends MetricDescription> void write(final TimeSeriesEntity seriesId,
    final Instant timestamp, final Map<U, D> values, Object context) {
    checkNotNull(seriesId);
    checkNotNull(timestamp);
    checkNotNull(values);

    LDBPartitionUtils.writeForPartition(this.partitionManager, timestamp,
      new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {
        @Override
        public void call(LDBBasicPartition partition) {
          checkNotNull(partition);
          // Builds a single-entry batch for writeBulk, which groups it by partition and writes it.
          writeBulk(ImmutableList.<GenericWriteEntry<U, D>>of(new
            GenericWriteEntryImpl<U, D>(seriesId, timestamp, values)));
        }
      });
  }

  public <U extends MetricDescription> void writeBulk(
    List<GenericWriteEntry<U, D>> data) {
    checkNotNull(data);
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final BinaryEncoder bencoder = EncoderFactory.get().binaryEncoder(baos, null);

    // Encode the data, and group it by target partition/table
    final Map<LDBPartitionMetadataWrapper, Map<byte[], byte[]>> partition2entries =
      Maps.newHashMap();
    for (GenericWriteEntry<U, D> e : data) {
      // Entries with no values are dropped before looking up a partition, so they never trigger
      // the missing-partition warning.
      if (e.getValues().isEmpty()) {
        continue;
      }
      final LDBPartitionMetadataWrapper metadata =
        partitionManager.getPartitionMetadata(e.getTimestamp());
      // If there is no partition which contains the timestamp, ignore it.
      if (metadata == null) {
        THROTTLED_LOG.warn("Could not find a partition for writeBulk at time {}",
                           e.getTimestamp());
        continue;
      }
      Map<byte[], byte[]> entries = partition2entries.get(metadata);
      if (entries == null) {
        entries = Maps.newHashMap();
        partition2entries.put(metadata, entries);
      }
      for (Entry<U, D> metric : e.getValues().entrySet()) {
        // The buffer is shared by the key and the value, so it is reset before each. toByteArray
        // copies, so earlier results are not overwritten.
        baos.reset();
        byte[] key = encodeMetricKey(baos, e.getId().getId(),
          metric.getKey().getUniqueMetricId(), e.getTimestamp());
        baos.reset();
        // Passing bencoder lets Avro reuse that encoder instance, pointed at baos, instead of
        // allocating one per value.
        byte[] value = encoder.encodeValue(metric.getValue(), baos,
          EncoderFactory.get().binaryEncoder(baos, bencoder));
        entries.put(key, value);
      }
    }

    int numMetricsWritten = 0;
    final Instant writeStart = Instant.now();

    // Do the writes for each partition / table.
    for (Entry<LDBPartitionMetadataWrapper, Map<byte[], byte[]>> e :
      partition2entries.entrySet()) {
      final LDBPartitionMetadataWrapper metadata = e.getKey();
      final Map<byte[], byte[]> records = e.getValue();
      // The partition is reopened by its start time, which lies inside its own range and so maps
      // back to the same partition.
      LDBPartitionUtils.writeForPartition(partitionManager, metadata.getStartTime(),
        new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {
          @Override
          public void call(LDBBasicPartition partition) {
            checkNotNull(partition);
            partition.put(records);
          }
        });
      // Counts encoded metrics that were handed to a partition, not input entries. Dropped and
      // empty entries are excluded.
      numMetricsWritten += e.getValue().size();
    }

    // Latency covers only the partition writes, not the encoding above, since writeStart is taken
    // after encoding.
    ldbWriteLatencyHistogram.update(new Duration(writeStart, null).getMillis());
    ldbWriteThroughputMeter.mark(numMetricsWritten);
  }

  @VisibleForTesting
  <U extends MetricDescription> ReadResults<U> read(TimeSeriesEntity seriesId,
    Instant start, Instant end, Set<U> metrics) {
    // No deadline and the default point cap; intended for tests.
    return read(seriesId, start, end, metrics, NO_TIMEOUT_INSTANT, MAX_DATAPOINTS_TO_READ);
  }

  public <U extends MetricDescription> ReadResults<U> read(TimeSeriesEntity seriesId,
    Instant start, Instant end, Set<U> metrics, Duration timeout) {
    return read(seriesId, start, end, metrics, getTimeoutAtInstant(timeout),
      MAX_DATAPOINTS_TO_READ);
  }

  /**
   * Reads all 'metrics' for a given entity from the given range [start, end] The caller is
   * responsible for validating entity and metric all belong to the same category.
   *
   * This method loops through all partitions in the range and merges in data in reverse
   * chronological order.
   *
   * @param seriesId the {@link TimeSeriesEntity} whose time series is to be read
   * @param start the start timestamp
   * @param end the end timestamp
   * @param metrics the set of metrics being read
   * @param timeoutAt the time at which the read must complete by
   * @param pointsCapacity the remaining available capacity of data points to be read
   * @return the {@link ReadResults} object
   */
  private <U extends MetricDescription> ReadResults<U> read(TimeSeriesEntity seriesId,
    Instant start, Instant end, Set<U> metrics, Instant timeoutAt, long pointsCapacity) {
    checkNotNull(seriesId);
    checkNotNull(start);
    checkNotNull(end);
    checkNotNull(metrics);
    checkNotNull(timeoutAt);

    long pointsRead = 0;
    ReadResults.Warning warning = null;

    List<LDBBasicPartition> partitions = partitionManager.getPartitionRange(start, end);
    try {
      LDBCombinedReadResult.Builder<U> b = new LDBCombinedReadResult.Builder<U>(metrics);
      // Partitions are visited newest first, matching the newest-first order inside each
      // partition. A limit hit therefore keeps the most recent data.
      for (LDBBasicPartition partition : Lists.reverse(partitions)) {
        ReadResults<U> results =
          readInternal(partition, seriesId, start, end, metrics, timeoutAt,
            pointsCapacity - pointsRead);
        b.addResults(results.getStreams(seriesId));

        // if a potential partial result was returned, we abort the execution right away
        if (results.isPartialResults()) {
          warning = results.getWarning();
          break;
        } else {
          pointsRead += results.getDataPointsRead();
        }

        // if the capacity or timeout limits have been reached, we abort the execution right
        // away
        warning = verifyLimits(timeoutAt, pointsRead, pointsCapacity);
        if (null != warning) {
          break;
        }
      }

      Map<TimeSeriesEntity, ReadResult<U>> ret = Maps.newHashMap();
      ret.put(seriesId, b.build());

      return new ReadResults<U>(ret, warning, pointsRead, rollup);
    } finally {
      partitionManager.releasePartitions(partitions);
    }
  }

  /**
   * Reads all 'metrics' for a given entity from the given range [start, end] in a
   * <b>single partition</b>.
   *
   * @param partition the LDBBasicPartition instance
   * @param seriesId the {@link TimeSeriesEntity} whose time series is to be read
   * @param start the start timestamp
   * @param end the end timestamp
   * @param metrics the set of metrics being read
   * @param timeoutAt the time at which the read must complete by
   * @param pointsCapacity the remaining available capacity of data points to be read
   * @return the {@link ReadResults} object
   */
  @VisibleForTesting
  <U extends MetricDescription> ReadResults<U> readInternal(LDBBasicPartition partition,
    TimeSeriesEntity seriesId, Instant start, Instant end, Set<U> metrics,
    Instant timeoutAt, long pointsCapacity) {
    checkNotNull(partition);
    // Reading needs an open partition. The caller's range lookup is expected to supply one.
    checkState(partition.isOpen());
    checkNotNull(seriesId);
    checkNotNull(start);
    checkNotNull(end);
    checkNotNull(metrics);
    checkNotNull(timeoutAt);

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Map<U, List<DataPoint>> pointsByMetric = Maps.newLinkedHashMap();

    final Instant readStart = Instant.now();

    long pointsRead = 0;
    ReadResults.Warning warning = null;

    // initialize to empty lists
    for (U metric : metrics) {
      pointsByMetric.put(metric, ImmutableList.<DataPoint>of());
    }
    // One iterator is reused for all metrics by seeking. It is closed in finally so it is not
    // leaked on an exception or an early break.
    final LDBIterator iter = partition.iterator();
    try {
      for (U metric : metrics) {
        List<DataPoint> points = Lists.newArrayList();
        // TODO: allocate metricKey and pass in, to avoid allocating key in loop/
        baos.reset();
        // the traversal starts at the end timestamp since the series encoding schedules
        // the timestamps in reverse
        byte[] startKey = encodeMetricKey(baos, seriesId.getId(),
          metric.getUniqueMetricId(), end);
        iter.seek(startKey);
        while (iter.hasNext()) {
          Map.Entry<byte[], byte[]> kv = iter.next();
          // The subset here is as follows:
          // The start key is a byte[] which encodes (in this order):
          // 1) a long for a timeseries entity's uniqueId,
          // 2) an int for a MetricDescription's metricId,
          // 3) a long for a timestamp
          // Every iterated key has the same format.
          //
          // As such,
          // 1) for the timeseries dimension we use the delta of 0..8 bytes,
          // 2) for the metricId we use the delta of 8..12 bytes.
          // 3) for the timestamps we need to decode the timestamp. Then we use the delta
          // of 12..20 bytes.
          //
          // There is also a subtlety to note with the lower bound: since we seek to find
          // the first key matching the pair (timeseries, metricId), we start traversing
          // the table from the end and stop when the decoded timestamp is before the
          // lower bound of the timerange we need to be reading from (i.e. the start
          // timestamp passed in the read method). Thus, to make sure we do not bleed into
          // previous timeseries/metrics, we need to verify a match on both (1) and (2)
          // above.

          // decode the datapoint only if there is a match
          DataPoint dataPoint =
            decodeDataPointIfMatching(kv.getKey(), kv.getValue(), seriesId.getId(),
              metric.getUniqueMetricId(), start, partition.getPartitionMetadata());
          if (dataPoint == null) {
            break;
          }

          points.add(dataPoint);
          pointsRead += 1;
        }
        pointsByMetric.put(metric, points);

        // if the capacity or timeout limits have been reached, we abort the execution
        // right away
        warning = verifyLimits(timeoutAt, pointsRead, pointsCapacity);
        if (warning != null) {
          break;
        }
      }
    } finally {
      iter.close();
    }

    // Latency and throughput are recorded even when the loop stopped on a limit.
    ldbReadLatencyHistogram.update(new Duration(readStart, null).getMillis());
    ldbPointsReadThroughputMeter.mark(pointsRead);
    Map<TimeSeriesEntity, ReadResult<U>> ret = Maps.newHashMap();
    ret.put(seriesId, new LDBReadResult<U>(pointsByMetric));
    return new ReadResults<U>(ret, warning, pointsRead, rollup);
  }

  /**
   * Decodes a raw datapoint if its key matches the given tsid and metricId and its
   * timestamp is not before the given start.
   * @param key the key of a raw datapoint
   * @param value the value of a raw datapoint
   * @param expectedSeriesId the expected tsid
   * @param expectedMetricId the expected metricId
   * @param expectedTimeRangeStart the start timestamp of the time range
   *        we need to be reading from
   * @param partitionMetadata the metadata of the partition the datapoint was read from
   * @return the decoded datapoint, or null if the key does not match
   */
  @VisibleForTesting
  <U extends MetricDescription> DataPoint decodeDataPointIfMatching(
    byte[] key, byte[] value, long expectedSeriesId, int expectedMetricId,
    Instant expectedTimeRangeStart, LDBPartitionMetadataWrapper partitionMetadata) {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(key));
    try {
      long keySeriesId = dis.readLong();
      int keyMetricId = dis.readInt();
      // Timestamps are stored reversed so that newer points sort first within a series and metric.
      // Reversing again recovers the real millis before comparing against the range start.
      long keyTimestampMs = LDBUtils.reverseLong(dis.readLong());
      Instant keyTimestamp = new Instant(keyTimestampMs);

      // verify a series id and metric id match from the beginning of the key
      // else, stop the iteration and build the datapoints
      if (keySeriesId != expectedSeriesId ||
          keyMetricId != expectedMetricId ||
          keyTimestamp.isBefore(expectedTimeRangeStart)) {
        return null;
      }

      return encoder.decodeDataPoint(keyTimestamp, value,
        partitionMetadata.getSchemaVersion(), partitionMetadata.getRecordSchema());
    } catch (IOException ex) {
      THROTTLED_LOG.warn(
          "Error decoding key={}, value={}, checking read with parameters: id={}, " +
          "metric={}, start={}", new Object[] {Hex.encodeHexString(key), Hex.encodeHexString(value),
          expectedSeriesId, expectedMetricId, expectedTimeRangeStart});
      // Decode failures become unchecked, so a malformed key aborts the whole read instead of
      // being skipped.
      throw new IllegalArgumentException(ex);
    }
  }

  @VisibleForTesting
  <U extends MetricDescription> ReadResults<U> read(
    List<TimeSeriesEntity> seriesIds, Instant start, Instant end, Set<U> metrics) {
    // No timeout; intended for tests.
    return read(seriesIds, start, end, metrics, NO_TIMEOUT);
  }

  public <U extends MetricDescription> ReadResults<U> read(
    List<TimeSeriesEntity> seriesIds, Instant start, Instant end, Set<U> metrics,
    Duration timeout) {
    checkNotNull(seriesIds);
    checkNotNull(start);
    checkNotNull(end);
    checkNotNull(metrics);
    checkNotNull(timeout);

    ReadResults.Warning warning = null;
    // One capacity and one deadline are shared across all series, so the whole call is bounded,
    // not each series separately.
    long pointsCapacity = MAX_DATAPOINTS_TO_READ;
    Instant timeoutAt = getTimeoutAtInstant(timeout);

    ImmutableMap.Builder<TimeSeriesEntity, ReadResult<U>> b = ImmutableMap.builder();
    for (TimeSeriesEntity seriesId : seriesIds) {
      ReadResults<U> results =
        read(seriesId, start, end, metrics, timeoutAt, pointsCapacity);
      b.putAll(results.getReadResults());

      // if a potential partial result was returned, we abort the execution right away
      if (results.isPartialResults()) {
        warning = results.getWarning();
        break;
      } else {
        // The capacity shrinks by what each series consumed. MAX_DATAPOINTS_TO_READ minus
        // pointsCapacity is the running total read.
        pointsCapacity -= results.getDataPointsRead();
      }

      // if the capacity or timeout limits have been reached, we abort the execution
      // right away
      warning =
        verifyLimits(timeoutAt, MAX_DATAPOINTS_TO_READ - pointsCapacity, MAX_DATAPOINTS_TO_READ);
      if (null != warning) {
        break;
      }
    }

    // Series not reached before a break are absent from the result map rather than empty.
    return new ReadResults<U>(b.build(), warning,
      MAX_DATAPOINTS_TO_READ - pointsCapacity, rollup);
  }

  /**
   * Encodes a metric key, so the datapoints in a time range can be obtained through
   * a straight up prefix scan on the LDB table.
   *
   * The byte[] contains (in this order):
   * - an 8 byte long for the timeseries unique ID,
   * - an int for the internal metric ID,
   * - an 8 byte long for the timestamp, encoded in reverse.
   *
   * @param baos the empty ByteArrayOutputStream used for writing bytes
   * @param tsid the unique ID long for the time series
   * @param metricId the internal metric ID
   * @param timestamp the timestamp of the datapoint
   * @return the encoded key
   */
  protected static byte[] encodeMetricKey(ByteArrayOutputStream baos, long tsid,
    int metricId, Instant timestamp) {
    checkNotNull(baos);
    // The returned array is the whole buffer, so the stream must be empty on entry or earlier
    // bytes would prefix the key.
    checkArgument(baos.size() == 0);
    // Ids are negative-checked so that their big-endian bytes order keys the same way as the
    // numbers do.
    checkArgument(metricId >= 0);
    checkArgument(tsid >= 0);
    checkNotNull(timestamp);
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      dos.writeLong(tsid);
      dos.writeInt(metricId);
      // The timestamp goes last and in reverse, so keys of one series and metric sort newest
      // first. That lets a read seek to the end of a range and walk towards its start. The key is
      // always 8 + 4 + 8 = 20 bytes.
      dos.write(LDBUtils.encodeLongInReverse(timestamp.getMillis()));
      return baos.toByteArray();
    } catch (IOException ioe) {
      THROTTLED_LOG.warn("Error encoding key for tsid={}, metridId={}, timestamp={}",
        new Object[] {tsid, metricId, timestamp});
      throw new IllegalArgumentException(ioe);
    }
  }

  /**
   * Decodes the timestamp from an encoded metric key.
   * @param key the encoded metric key
   * @return the timestamp
   */
  static Instant decodeKeyTimestamp(byte[] key) {
    // Reads past the series and metric ids to the timestamp field. A key shorter than 20 bytes
    // throws IllegalArgumentException.
    checkNotNull(key);
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(key));
    try {
      dis.readLong(); // tsid
      dis.readInt();
      long timestamp = LDBUtils.reverseLong(dis.readLong());
      return new Instant(timestamp);
    } catch (IOException ioe) {
      THROTTLED_LOG.warn("Error decoding key={}", Hex.encodeHexString(key));
      throw new IllegalArgumentException(ioe);
    }
  }

  /**
   * Returns the partition manager instance used by this table.
   *
   * @return the {@link LDBPartitionManager} instance
   */
  @Override
  public LDBPartitionManager<LDBBasicPartition> getPartitionManager() {
    return partitionManager;
  }

  public LDBTableInfo getTableInfo() {
    return tableInfo;
  }
}
