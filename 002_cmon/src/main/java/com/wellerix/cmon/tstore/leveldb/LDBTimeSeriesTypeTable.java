/*
 * Stores and reads leveldb time series points keyed by entity type ordinal, metric id, reversed
 * timestamp and series id, so a single seek per type and metric reaches every series of that type.
 * The static createRawTable overloads chain together to build the size-partitioned raw table with
 * the raw value codec. Writes encode each metric value into a key/value pair, group the pairs by
 * the partition covering their timestamp, and put each group with one call. Reads walk the
 * partitions from newest to oldest and read each one through the private overload. A timeout and a
 * point budget are shared across those partitions through verifyLimits, and the partitions are
 * released afterwards in a finally block.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.wellerix.cmon.tstore.leveldb.LDBTableInfo.TableConfigType.RAW_TS;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults.Warning;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.LDBCombinedReadResult.Builder;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for writing and reading time series data to/from leveldb keyed by
 * entity type (not entity id).
 *
 * @see LDBTimeSeriesTable
 */
public class LDBTimeSeriesTypeTable<D> extends LDBTimeSeriesTable<D> {

  private static final Logger LOG =
      LoggerFactory.getLogger(LDBTimeSeriesTypeTable.class);

  /**
   * Built from LOG and a 15-minute duration; it carries the warnings that can fire per entry or
   * per key: missing partitions on write, key encoding failures and unreadable keys during scans.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * The LDB table schema version.
   */
  static long SCHEMA_VERSION = 2;

  /**
   * Used both as the partition policy's table name and as the LDBTableInfo name when the raw table
   * is built.
   */
  @VisibleForTesting
  public static final String RAW_ENTITY_TYPE_TABLE_NAME = "type";
  public static final String REPORTS_ENTITY_TYPE_TABLE_NAME = "reports_type";
  /**
   * Joined onto the base leveldb directory, so the raw type table's partitions live under that
   * directory's type subdirectory.
   */
  @VisibleForTesting
  static final String RAW_ENTITY_TYPE_TABLE_SUBDIRECTORY = "type";

  /**
   * Supplies the entity type ordinal that leads every key, both when writing in encodeKey and when
   * grouping requested series by type during reads.
   */
  private final LDBTimeSeriesMetadataStore mdStore;
  /**
   * Stored without a null check and handed unchanged to each ReadResults built by the read
   * methods.
   */
  private final LDBTimeSeriesRollup rollup;

  /**
   * Only mdStore is required here; partitionManager and encoder go to the superclass.
   */
  LDBTimeSeriesTypeTable(
          LDBPartitionManager<LDBBasicPartition> partitionManager,
          MetricValueEncoderDecoder<D> encoder,
          LDBTimeSeriesMetadataStore mdStore,
          LDBTimeSeriesRollup rollup) {
    super(partitionManager, encoder);
    Preconditions.checkNotNull(mdStore);
    this.mdStore = mdStore;
    this.rollup = rollup;
  }

  /**
   * Builds the size-based partition policy and table description for the raw type table, then
   * delegates to the directory-based overload. The policy's first partition starts at
   * ldbTsStartTime, and the table records SCHEMA_VERSION, the RAW_TS config type and the
   * RawDataPoint Avro schema text.
   */
  public static LDBTimeSeriesRawTypeTable createRawTable(String application,
          String baseLdbDirectory, Duration managementPeriod,
          LDBTimeSeriesMetadataStore mdStore, long partitionSizeInBytes,
          long totalSizeInBytes, long partitionCreationBufferMs, Instant ldbTsStartTime)
          throws IOException {
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(managementPeriod);
    Preconditions.checkNotNull(mdStore);
    Preconditions.checkNotNull(ldbTsStartTime);
    Preconditions.checkNotNull(partitionCreationBufferMs > 0);

    LDBSizeBasedPartitionPolicy policy =
            new LDBSizeBasedPartitionPolicy(totalSizeInBytes,
                    partitionCreationBufferMs, RAW_ENTITY_TYPE_TABLE_NAME, RAW_TS);
      policy.setInitialPartitionStartTime(ldbTsStartTime);
    LDBTableInfo tsTable = new LDBTableInfo(application,
            RAW_ENTITY_TYPE_TABLE_NAME, policy, SCHEMA_VERSION, RAW_TS, RawDataPoint.SCHEMA$.toString());

    return createRawTable(
            baseLdbDirectory, tsTable, managementPeriod, mdStore);
  }

  /**
   * Opens a partition manager over the type subdirectory of baseLdbDirectory, using the leveldbjni
   * factory, basic partitions and the given managementPeriod, then wraps it in a raw type table.
   */
  static LDBTimeSeriesRawTypeTable createRawTable(String baseLdbDirectory,
      LDBTableInfo tsTable, Duration managementPeriod,
      LDBTimeSeriesMetadataStore mdStore) throws IOException {
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(tsTable);
    Preconditions.checkNotNull(managementPeriod);
    Preconditions.checkNotNull(mdStore);
    String rawTableSubdirectory = FilenameUtils.concat(baseLdbDirectory,
        RAW_ENTITY_TYPE_TABLE_SUBDIRECTORY);
    LDBPartitionManager<LDBBasicPartition> partitionManager =
        LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
            new LDBBasicPartitionFactory(), new File(rawTableSubdirectory),
            tsTable, managementPeriod);
    return createRawTable(partitionManager, mdStore);
  }

  /**
   * Last step of every factory path; it fixes the value codec to RawMetricEncoderDecoder.
   */
  @VisibleForTesting
  public static LDBTimeSeriesRawTypeTable createRawTable(
      LDBPartitionManager<LDBBasicPartition> partitionManager,
      LDBTimeSeriesMetadataStore mdStore) {
    Preconditions.checkNotNull(partitionManager);
    Preconditions.checkNotNull(mdStore);
    return new LDBTimeSeriesRawTypeTable(partitionManager,
        new RawMetricEncoderDecoder(), mdStore);
  }

  @Override
  @VisibleForTesting
  LDBPartitionManager<LDBBasicPartition> getPartitionManager() {
    return this.partitionManager;
  }

  /**
   * Write a data point.
   *
   * @param seriesId {@link TimeSeriesEntity}
   * @param timestamp the timestamp of the data points
   * @param values the points to write
   */
  public <U extends MetricDescription> void write(
      TimeSeriesEntity seriesId, Instant timestamp, Map<U, D> values) {
    write(seriesId, timestamp, values, null /* no context */);
  }

  /**
   * Wraps the single timestamped map in a one-element list so it takes the same partition-grouping
   * path as bulk writes; an empty map is accepted and later skipped.
   */
  public <U extends MetricDescription> void write(
        TimeSeriesMetadataStore.TimeSeriesEntity seriesId,
        Instant timestamp, Map<U, D> values, Object context) {
    Preconditions.checkNotNull(seriesId);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(values);
    writeBulk(ImmutableList.<TimeSeriesDataStore.GenericWriteEntry<U, D>>of(
        new GenericWriteEntryImpl<U, D>(seriesId, timestamp, values)));
  }

  /**
   * Write a list of data points.
   *
   * @param data the series of data to write
   */
  public <U extends MetricDescription> void writeBulk(
      List<TimeSeriesDataStore.GenericWriteEntry<U, D>> data) {
    writeBulk(data, null /* no context */);
  }


  /**
   * Write a list of data points.
   *
   * @param data the series of data to write
   */
  public <U extends MetricDescription> void writeBulk(
      List<TimeSeriesDataStore.GenericWriteEntry<U, D>> data,
      Object context) {
    Preconditions.checkNotNull(data);
    // Start instant for the write latency histogram updated at the end.
    Instant start = new Instant();
    // One buffer and one Avro binary encoder serve every key and value; each encode returns
    // toByteArray, which copies, so the bytes stored in the map survive the buffer's reuse.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BinaryEncoder bencoder = EncoderFactory.get().binaryEncoder(baos, null);
    // Groups encoded records by the partition that owns their timestamp, so each partition gets
    // one put per call; for example, three entries landing in two partitions produce two puts.
    Map<LDBPartitionMetadataWrapper, Map<byte[], byte[]>> partitionToEntries =
          Maps.newHashMap();
    for (TimeSeriesDataStore.GenericWriteEntry<U, D> e : data) {
      // Entries with no metric values add nothing and are skipped before any partition lookup.
      if (e.getValues().isEmpty())
        continue;
      LDBPartitionMetadataWrapper metadata =
          partitionManager.getPartitionMetadata(e.getTimestamp());
      // A timestamp with no covering partition drops only that entry's values; the rest of the
      // batch is still written.
      if (metadata == null) {
        THROTTLED_LOG.warn("Could not find a partition " +
            "for writeBulk at time {}", e.getTimestamp());
        continue;
      }

      Map<byte[], byte[]> entries = partitionToEntries.get(metadata);
      if (entries == null) {
        entries = Maps.newHashMap();
        partitionToEntries.put(metadata, entries);
      }

      for (Entry<U, D> entry : e.getValues().entrySet()) {
        // The reset is required before each encode: encodeKey checks that the buffer is empty, and
        // the value must not carry the key bytes.
        baos.reset();
        byte[] key = encodeKey(baos, e.getId(), entry.getKey().getUniqueMetricId(), e.getTimestamp());
        baos.reset();
        // Passing bencoder as the reuse argument lets the Avro factory recycle that encoder
        // instead of allocating one per value.
        byte[] value = encoder.encodeValue(entry.getValue(), baos,
            EncoderFactory.get().binaryEncoder(baos, bencoder));
        entries.put(key, value);
      }
    }
    // Now do a write for each partition.
    int numMetricsWritten = 0;
    for (Entry<LDBPartitionMetadataWrapper, Map<byte[], byte[]>> e :
      partitionToEntries.entrySet()) {
      LDBPartitionMetadataWrapper partition = e.getKey();
      final Map<byte[], byte[]> records = e.getValue();
      // Writes the partition's records with a single put through LDBPartitionUtils, addressing the
      // partition by its start time; records is final so the anonymous callback can capture it.
      LDBPartitionUtils.writeForPartition(partitionManager,
          partition.getStartTime(),
          new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {
            @Override
            public void call(LDBBasicPartition partition) {
              Preconditions.checkNotNull(partition);
              partition.put(records);
            }
          });
      // Counts key/value pairs, one per metric value per entry, for the throughput meter.
      numMetricsWritten += records.size();

    }
    // In Joda a null end instant means now, so this is the elapsed milliseconds since the call
    // began.
    ldbWriteLatencyHistogram.update(new Duration(start, null).getMillis());
    ldbWriteThroughputMeter.mark(numMetricsWritten);
  }

  @VisibleForTesting
  <U extends MetricDescription> ReadResults<U> read(List<TimeSeriesEntity> seriesIds, Instant start,
      Instant end, Set<U> metrics) {
    return read(seriesIds, start, end, metrics, NO_TIMEOUT, false /* no lastValueOnly */);
  }

  /**
   * Reads data points from LDB.
   *
   * @param seriesIds the {@link TimeSeriesMetadataStore.TimeSeriesEntity}
   * @param start the start time to used to filter the data points
   * @param end the end time to used to filter the data points
   * @param metrics the set of metrics to fetch
   * @param timeout time out the read after this duration
   * @param onlyNeedLastValue true if the caller only consumes the last value read
   * @return the results
   */
  public <U extends MetricDescription> ReadResults<U> read(List<TimeSeriesEntity> seriesIds, Instant start,
      Instant end, Set<U> metrics, Duration timeout, boolean onlyNeedLastValue) {
    Preconditions.checkNotNull(timeout);
    // An absolute deadline shared by every partition read below.
    Instant timeoutAt = getTimeoutAtInstant(timeout);
    Warning warning = null, initializationWarning;
    // pointsCapacity is the remaining point budget; it shrinks by what each partition returns, so
    // MAX_DATAPOINTS_TO_READ - pointsCapacity is the total read so far.
    long pointsCapacity = MAX_DATAPOINTS_TO_READ, pointsInitialized = 0;
    Map<TimeSeriesEntity, Builder<U>> builders = Maps.newHashMap();
    // One builder per requested series, each seeded with the full metric set; pointsInitialized
    // grows by metrics.size() per series, and building stops once verifyLimits reports a limit.
    for (TimeSeriesEntity entity : seriesIds) {
      builders.put(entity, new Builder<>(metrics));
      pointsInitialized += metrics.size();
      initializationWarning = verifyLimits(timeoutAt, pointsInitialized, pointsCapacity);
      if (null != initializationWarning) break;
    }

    // Acquired partitions must be released, which the finally below does even when a partition
    // read throws.
    List<LDBBasicPartition> partitions =
        partitionManager.getPartitionRange(start, end);
    try {
      // Read in the partitions last to first to allow it to stop when results
      // have been truncated.
      for (LDBBasicPartition partition : Lists.reverse(partitions)) {
        // Each partition read gets the current remaining capacity, so an older partition can only
        // use what the newer ones left.
        ReadResults<U> readResults = read(seriesIds, start, end, metrics, partition,
            timeoutAt, pointsCapacity, onlyNeedLastValue);
        // Add the read results
        for (Entry<TimeSeriesEntity, ReadResult<U>> result : readResults.getReadResults().entrySet()) {
          Builder<U> builder = builders.get(result.getKey());
          builder.addResults(result.getValue());
        }
        // A partial partition read already hit a limit, so its warning is kept and older
        // partitions are not visited.
        if (readResults.isPartialResults()) {
          warning = readResults.getWarning();
          break;
        } else {
          // Otherwise the budget shrinks and the total is rechecked; with a budget of 1000 and 300
          // points read, capacity becomes 700 and verifyLimits sees 300 of 1000.
          pointsCapacity -= readResults.getDataPointsRead();
          warning = verifyLimits(timeoutAt, MAX_DATAPOINTS_TO_READ - pointsCapacity, MAX_DATAPOINTS_TO_READ);
          if (null != warning) break;
        }
      }
    } finally {
      partitionManager.releasePartitions(partitions);
    }


    Map<TimeSeriesEntity, ReadResult<U>> ret = Maps.newHashMap();
    for (Entry<TimeSeriesEntity, Builder<U>> entry : builders.entrySet()) {
      ret.put(entry.getKey(), entry.getValue().build());
    }

    // The reported count is the sum of the points read across the visited partitions.
    return new ReadResults<>(ret, warning, MAX_DATAPOINTS_TO_READ - pointsCapacity, rollup);
  }

  /**
   * Reads one partition. Requested series are grouped by entity type; then, for each type and
   * metric, one seek and a scan run from end back toward start, keeping only points whose series
   * id was requested. pointsCapacity is the remaining budget passed down from the public read.
   */
  private <U extends MetricDescription> ReadResults<U> read(
      List<TimeSeriesEntity> seriesIds, Instant start, Instant end,
      Set<U> metrics, LDBBasicPartition partition, Instant timeoutAt,
      long pointsCapacity, boolean onlyNeedLastValue) {
    Preconditions.checkNotNull(seriesIds);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(partition);
    Preconditions.checkNotNull(timeoutAt);

    Instant startRead = new Instant();
    Warning initializationWarning = null, warning = null;
    // pointsInitialized counts the empty per-series metric lists created; pointsRead counts the
    // decoded points added.
    long pointsInitialized = 0, pointsRead = 0;

    // Build up the return map and type set
    Map<TimeSeriesEntity, Map<U, List<DataPoint>>> points =
        Maps.newHashMap();
    // A set, so series sharing a type cause one scan per metric rather than one per series.
    Set<Integer> entityTypes = Sets.newHashSet();
    // Maps the series id stored in each key back to the requested entity; keys for other series of
    // the same type find no entry here.
    Map<Long, TimeSeriesEntity> entityIdToEntity = Maps.newHashMap();
    for (TimeSeriesEntity entity : seriesIds) {
      int entityTypeOrdinal = mdStore.getEntityTypeOrdinal(entity);
      // The check runs before the series is added, so hitting a limit leaves only the earlier
      // series registered.
      initializationWarning = verifyLimits(timeoutAt, pointsInitialized, pointsCapacity);
      if (null != initializationWarning) break;
      entityTypes.add(entityTypeOrdinal);
      entityIdToEntity.put(entity.getId(), entity);
      Map<U, List<DataPoint>> pointsForMetric =
          Maps.newHashMap();
      for (U metric : metrics) {
        pointsForMetric.put(metric, Lists.<DataPoint>newArrayList());
        pointsInitialized += 1;
      }
      points.put(entity, pointsForMetric);
    }

    // Schema and version are passed to the decoder for every value in this partition.
    Schema schema = partition.getPartitionMetadata().getRecordSchema();
    long schemaVersion = partition.getPartitionMetadata().getSchemaVersion();

    // Increment the number of partitions read.
    LDBReadCounters counters = LDBReadCounters.getReadCounters();
    counters.addPartitionRead(partition.getPartitionMetadata().getPartitionName());

    // Consulted per metric to learn whether it is a counter, which sets how many points last-value
    // mode waits for.
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();

    LDBBasicPartition.LDBIterator it = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // A single iterator serves every seek in this partition and is closed in the finally block.
      it = partition.iterator();
      for (Integer entityType : entityTypes) {
        warning = verifyLimits(timeoutAt, pointsRead, pointsCapacity);
        if (null != warning) break;
        for (U metric : metrics) {
          MetricInfo mInfo = metricSchema.getMetricInfo(metric.getUniqueMetricId());
          int entitiesForMetric = 0;
          baos.reset();
          // The seek key is the 16-byte prefix of type, metric and reversed end; full keys at
          // exactly end extend this prefix, sort after it, and so are included.
          byte[] key = getKeyForRead(baos, entityType,
                  metric.getUniqueMetricId(), end);
          // Seek to the entry closest to end time
          counters.getSeekCounter().start();
          it.seek(key);
          counters.getSeekCounter().stop();
          while (it.hasNext()) {
            // Limits are rechecked only every 100000 points to keep the loop cheap; the check also
            // runs while pointsRead is 0, which is at the start of each scan before any point is
            // read.
            if (pointsRead % 100000L == 0) {
              warning = verifyLimits(timeoutAt, pointsRead, pointsCapacity);
              if (null != warning) break;
            }
            counters.getNextCounter().start();
            Entry<byte[], byte[]> entry = it.next();
            counters.getNextCounter().stop();

            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(entry.getKey()));
            try {
              // The leading int is the type ordinal. It is compared below, since the scan can run
              // past the seeked type.
              int keyType = dis.readInt();
              // The key layout matches encodeKey: int type, int metric, 8-byte reversed time, long
              // series id.
              int keyMetricId = dis.readInt();
              // The reversed storage is what lets a forward scan starting at end walk back toward
              // start.
              long keyTimestampMs = LDBUtils.reverseLong(dis.readLong());
              long keySeriesId = dis.readLong();
              Instant keyTimestamp = new Instant(keyTimestampMs);
              // A key older than start, or one belonging to a different type or metric, means the
              // scan has left this type/metric range, so the loop stops instead of skipping.
              if (keyTimestamp.isBefore(start) || keyType != entityType
                  || keyMetricId != metric.getUniqueMetricId()) {
                break;
              }
              TimeSeriesEntity entity = entityIdToEntity.get(keySeriesId);
              // Points from unrequested series of the same type are skipped without being decoded
              // or counted.
              if (entity == null) {
                continue;
              }
              counters.getDecodeCounter().start();
              DataPoint dataPoint = encoder.decodeDataPoint(keyTimestamp, entry.getValue(),
              schemaVersion, schema);
              counters.getDecodeCounter().stop();
              Map<U, List<DataPoint>> pointsForEntity = points.get(entity);
              Preconditions.checkNotNull(pointsForEntity);
              List<DataPoint> pointsForMetric = pointsForEntity.get(metric);
              Preconditions.checkNotNull(pointsForMetric);
              pointsForMetric.add(dataPoint);
              pointsRead += 1;
              // break if only need the last value read
              int pointsNeeded = mInfo.isCounter() ? 2 : 1;
              // Size is compared with ==, so each series is counted once, when it first reaches
              // pointsNeeded.
              if (onlyNeedLastValue && pointsForMetric.size() == pointsNeeded) {
                entitiesForMetric++;
                // With lastValueOnly set, the scan for this metric ends once the number of series
                // that reached pointsNeeded equals the number of requested series.
                if (entitiesForMetric == seriesIds.size()) {
                  break;
                }
              }
            } catch (IOException e) {
              // A key too short to parse is logged and skipped, and the scan continues with the
              // next entry.
              THROTTLED_LOG.warn("Error read metric, " + metric.getUniqueMetricId() +
                      "for entityType, " + entityType, e);
                THROTTLED_LOG.warn("Exception", e);
                continue;
              }
          }
          // Also checked after each metric, so both the type loop and the metric loop stop once a
          // limit is hit.
          warning = verifyLimits(timeoutAt, pointsRead, pointsCapacity);
          if (null != warning) break;
        }
      }
    } finally {
      if (it != null) {
        it.close();
      }
    }

    // numMetricsRead counts per-series metric lists, not points.
    int numMetricsRead = 0;
    Map<TimeSeriesEntity, ReadResult<U>> ret = Maps.newHashMap();
    for (Entry<TimeSeriesEntity, Map<U, List<DataPoint>>> entry : points.entrySet()) {
      // Every series registered above gets a result, even when it has no points.
      ret.put(entry.getKey(), new LDBReadResult<>(entry.getValue()));
      numMetricsRead += entry.getValue().size();
    }
    ldbReadLatencyHistogram.update(new Duration(startRead, null).getMillis());
    ldbPointsReadThroughputMeter.mark(numMetricsRead);

    // pointsRead lets the caller subtract this partition's usage from its budget.
    return new ReadResults<>(ret, warning, pointsRead, rollup);
  }

  /**
   * Builds the seek prefix for one type and metric; the caller must pass a freshly reset buffer.
   * Unlike encodeKey it omits the series id, so the seek lands before every series at that
   * timestamp.
   */
  private static byte[] getKeyForRead(ByteArrayOutputStream baos, int entityType,
      int metricId, Instant timestamp) {
    Preconditions.checkNotNull(baos);
    Preconditions.checkArgument(baos.size() == 0);
    // The ordinal is written as a full int but must fit in 0 to Short.MAX_VALUE.
    Preconditions.checkArgument(entityType >= 0 && entityType <= Short.MAX_VALUE);
    Preconditions.checkArgument(metricId >= 0);
    Preconditions.checkNotNull(timestamp);
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(entityType);
      dos.writeInt(metricId);
      dos.write(LDBUtils.encodeLongInReverse(timestamp.getMillis()));
      return baos.toByteArray();
    } catch (IOException ioe) {
      THROTTLED_LOG.warn("Error encoding key for entityType={}, metridId={}, timestamp={}",
          new Object[] {entityType, metricId, timestamp});
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Produces the full write key: type ordinal, metric id, reversed timestamp, series id. The type
   * comes first so all series of one type sit together and reads need one seek per type and
   * metric; the trailing series id keeps keys apart for series sharing a type, metric and
   * timestamp.
   */
  private byte[] encodeKey(ByteArrayOutputStream baos,
      TimeSeriesEntity entity, int metricId,
      Instant timestamp) {
    Preconditions.checkNotNull(baos);
    Preconditions.checkArgument(baos.size() == 0);
    Preconditions.checkNotNull(entity);
    Preconditions.checkArgument(metricId >= 0);
    Preconditions.checkNotNull(timestamp);
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(mdStore.getEntityTypeOrdinal(entity));
      dos.writeInt(metricId);
      dos.write(LDBUtils.encodeLongInReverse(timestamp.getMillis()));
      dos.writeLong(entity.getId());
      return baos.toByteArray();
    } catch (IOException ioe) {
      THROTTLED_LOG.warn("Error encoding key for tsid={}, metridId={}, timestamp={}",
              new Object[] {entity.getId(), metricId, timestamp});
      THROTTLED_LOG.warn("Exception", ioe);
      // The unchecked exception propagates out of writeBulk, which stops the whole call before any
      // partition is written.
      throw new IllegalArgumentException(ioe);
    }
  }
}
