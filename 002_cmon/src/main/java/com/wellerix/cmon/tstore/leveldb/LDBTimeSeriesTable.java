package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResultImpl;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults.Warning;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.csd.tools.codahale.CodahaleMetric;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes.CodahaleMetricType;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract time series table represented as a collection of partitions. On disk,
 * leveldb timeseries tables may look like:
 * <pre>
 *   /var/lib/cloudera-host-monitor/ts
 *     ├──role
 *     │   ├──1325133010760
 *     │   └──1325133757193
 *     └──service
 *         ├──1325133009024
 *         └──1325133777506
 * </pre>
 *
 * This abstract leveldb timeseries class does not have knowledge about metadata,
 * consumers or data aggregation logic. Various table implementations should be
 * constructed using concrete instances of this class.
 *
 * This base table uses subclasses of LDBBasicPartition to perform actual
 * reads and writes to leveldb.
 *
 * @see LDBTimeSeriesMetadataStore
 * @see MetricSchema
 *
 * @param <D> Type of encoded value to be written in ts leveldb
 */
public abstract class LDBTimeSeriesTable<D> implements PartitioningStore, Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(LDBTimeSeriesTable.class);
  /**
   * Shared by all tables, so a burst of limit or timeout warnings logs at most once per 30 minutes
   * instead of once per read.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * A zero duration means "never time out"; getTimeoutAtInstant maps it to NO_TIMEOUT_INSTANT
   * instead of to now.
   */
  public static final Duration NO_TIMEOUT = Duration.ZERO;

  /*
   * An instant at 0 is used to represent no timeout in a compact format.
   */
  @VisibleForTesting
  static final Instant NO_TIMEOUT_INSTANT = new Instant(0);

  /**
   * Version of the raw data point schema being used by this table.
   */
  public static final long RAW_SCHEMA_VERSION_1 = 1;

  /**
   * Version of the rollup data point schema being used by this table.
   */
  public static final long ROLLUP_SCHEMA_VERSION_1 = 1;

  /*
   * Maximum # of data points the codebase will allow a user to request to avoid
   * overloading a timeseries DB component.
   */
  public static long MAX_DATAPOINTS_TO_READ =
      CMONConfiguration.getSingleton().getTimeSeriesMaxDatapointsToRead();

  /* These are component-level metrics. */
  private static final CodahaleMetric READ_LATENCY =
      new CodahaleMetric.Builder()
        .setName("read_latency")
        .setDescription("Time series table read request latency." +
            " This is not normalized by number of metrics" +
            " or duration of request.")
        .setLabel("Time Series Table Read Request Latency")
        .setCodahaleMetricType(CodahaleMetricType.HISTOGRAM)
        .setNumerator("ms")
        .setNumeratorForCounterMetric("reads")
        .build();
  private static final CodahaleMetric WRITE_LATENCY =
      new CodahaleMetric.Builder()
        .setName("write_latency")
        .setDescription("Time series table write request latency." +
            " This is not normalized by the number of metrics written" +
            " or the number of partitions being written to.")
        .setLabel("Time Series Table Write Request Latency")
        .setCodahaleMetricType(CodahaleMetricType.HISTOGRAM)
        .setNumerator("ms")
        .setNumeratorForCounterMetric("writes")
        .build();
  private static final CodahaleMetric METRIC_WRITE_THROUGHPUT =
      new CodahaleMetric.Builder()
        .setName("metrics_written")
        .setDescription("Time series table metric write throughput.")
        .setLabel("Time Series Table Metric Write Throughput")
        .setCodahaleMetricType(CodahaleMetricType.METER)
        .setNumerator("metrics")
        .setDenominator("minute")
        .setNumeratorForCounterMetric("writes")
        .build();
  private static final CodahaleMetric DATAPOINT_READ_THROUGHPUT =
      new CodahaleMetric.Builder()
        .setName("datapoints_read")
        .setDescription("Time series table data point read throughput.")
        .setLabel("Time Series Table Data Points Read Throughput")
        .setCodahaleMetricType(CodahaleMetricType.METER)
        .setNumerator("datapoints")
        .setDenominator("minute")
        .setNumeratorForCounterMetric("reads")
        .build();

  public static ImmutableList<CodahaleMetric> getMetricsToPublish() {
    return ImmutableList.of(READ_LATENCY, WRITE_LATENCY,
        METRIC_WRITE_THROUGHPUT, DATAPOINT_READ_THROUGHPUT);
  }

  /* These are table-level metrics. This differs from the above component-level
   * metrics. */
  protected final Histogram ldbWriteLatencyHistogram;
  protected final Histogram ldbReadLatencyHistogram;
  protected final Meter ldbWriteThroughputMeter;
  protected final Meter ldbPointsReadThroughputMeter;

  protected final LDBPartitionManager<LDBBasicPartition> partitionManager;

  protected final MetricValueEncoderDecoder<D> encoder;

  LDBTimeSeriesTable(LDBPartitionManager<LDBBasicPartition> partitionManager,
                     MetricValueEncoderDecoder<D> encoder) {
    checkNotNull(partitionManager);
    checkNotNull(encoder);

    this.partitionManager = partitionManager;
    this.encoder = encoder;

    String tableName = partitionManager.getTableName();
    // Each table registers its metrics under its own table name, so two tables sharing a name
    // would share the same histograms and meters.
    this.ldbWriteLatencyHistogram = Metrics.newHistogram(LDBTimeSeriesTable.class,
        tableName + ".write_latency", true);
    this.ldbReadLatencyHistogram = Metrics.newHistogram(LDBTimeSeriesTable.class,
        tableName + ".read_latency", true);
    this.ldbWriteThroughputMeter = Metrics.newMeter(LDBTimeSeriesTable.class,
        tableName + ".metrics_written", "metrics", TimeUnit.MINUTES);
    this.ldbPointsReadThroughputMeter = Metrics.newMeter(LDBTimeSeriesTable.class,
        tableName + ".datapoints_read", "datapoints", TimeUnit.MINUTES);
  }

  /**
   * Accessor method for purposes of allowing metrics collection to ensure metrics
   * are being properly collected.
   */
  @VisibleForTesting LDBPartitionManager<LDBBasicPartition> getPartitionManager() {
    return partitionManager;
  }

  /**
   * Closes all underlying leveldb partitions.
   *
   * @throws IOException
   */
  public void close() throws IOException {
    partitionManager.close();
  }

  /*
   * Start fixing up partitions according to the frequency with which we fix up
   * partitions.
   */
  public void startPartitionManagement() {
    partitionManager.start();
  }

  /**
   * Stops partition management. Note that once stopped, the table should no
   * longer be used.
   */
  public void stopPartitionManagement() {
    partitionManager.stop();
  }

  /**
   * Forces partition management to run based on the time provided.
   *
   * @param timestamp The time at which to base the partition management run
   */
  public void forcePartitionManagement(Instant timestamp) {
    partitionManager.runPartitionManagement(timestamp);
  }

  /**
   * Utility method to determine if a given timeout instant has passed.
   * One cannot use Instant.isAfterNow() when no timeout is set since a
   * default value must be set.
   */
  protected boolean timedOut(Instant timeoutAt) {
    // The epoch instant is reserved as the "no timeout" marker, so a request can never time out at
    // exactly the epoch.
    checkNotNull(timeoutAt);

    // A deadline equal to now does not count as passed; only an instant strictly after it does.
    if (timeoutAt.equals(NO_TIMEOUT_INSTANT) ||
        !Instant.now().isAfter(timeoutAt)) {
      return false;
    }
    return true;
  }

  /**
   * Utility method to get a Instant at which point this request should
   * consider itself timed out.
   */
  protected Instant getTimeoutAtInstant(Duration timeout) {
    checkNotNull(timeout);

    // A timeout of 5 seconds requested at 12:00:00 gives a deadline of 12:00:05, while
    // Duration.ZERO gives the marker that timedOut ignores.
    return timeout.equals(Duration.ZERO) ? NO_TIMEOUT_INSTANT : Instant.now().plus(timeout);
  }

  /**
   * Verifies capacity constraints for read requests.
   *
   * @return null if all constraints are met, or a warning signifying that
   *         a constraint has been met.
   */
  protected Warning verifyLimits(Instant timeoutAt, long pointsRead, long pointsCapacity) {
    checkNotNull(timeoutAt);

    // The read limit is checked before the timeout, so when both hold the caller sees
    // READ_LIMIT_REACHED. A capacity of 0 or below always fails this check.
    if (pointsRead >= pointsCapacity) {
      THROTTLED_LOG.info("ReadResults.Warning.READ_LIMIT_REACHED. pointsCapacity = " +
          pointsCapacity);
      return Warning.READ_LIMIT_REACHED;
    }
    if (timedOut(timeoutAt)) {
      THROTTLED_LOG.info("ReadResults.Warning.TIMED_OUT. timeoutAt: " + timeoutAt);
      return Warning.TIMED_OUT;
    }
    return null;
  }

  /**
   * Utility method for converting results from some specific aggregated
   * timeseries to raw data points which makes computing results transparent
   * for users.
   *
   * DisplayStats and UIStats are computed slightly differently than RollupStats.
   * A raw data point defines a single point in time by recording the current
   * counter value. In order to return a rate value for a data point, an
   * interval must exist versus a single data point in time.
   *
   * To compute a count or rate value to correspond to a specific time, it is
   * computed based upon the previous raw data point and the timestamp.
   * Consequently, counter metric results will include one less data point
   * from the original request.
   *
   * @param start Starting timestamp
   * @param readResults DataPoint stream results
   * @return Original readResults with rates converted to counts and unnecessary points removed
   */
  <U extends MetricDescription> ReadResults<U> convertResultsToRawDataPointResults(
      Instant start, ReadResults<U> readResults) {
    checkNotNull(start);
    checkNotNull(readResults);

    // The schema is fetched once per call so that every stream in this result is converted against
    // the same schema.
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    Map<TimeSeriesEntity, ReadResult<U>> results =
        Maps.newHashMapWithExpectedSize(readResults.getReadResults().size());
    for (Map.Entry<TimeSeriesEntity, ReadResult<U>> e : readResults.getReadResults().entrySet()) {
      TimeSeriesEntity id = e.getKey();
      Map<U, List<DataPoint>> entityResults = Maps.newHashMapWithExpectedSize(e.getValue().getResults().size());
      for (Map.Entry<U, List<DataPoint>> stream : e.getValue().getResults().entrySet()) {
        U metric = stream.getKey();
        // A metric id missing from the current schema yields null, and that stream is then treated
        // as a gauge.
        MetricInfo mi = metricSchema.getMetricInfo(metric.getUniqueMetricId());
        entityResults.put(metric, convertStreamToRawDataPointResults(mi, stream.getValue(), start));
      }
      results.put(id, new ReadResultImpl<U>(entityResults));
    }

    // Only the data points are rewritten; the warning, read count and rollup flag are passed
    // through unchanged.
    return new ReadResults<U>(results,
        readResults.getWarning(),
        readResults.getDataPointsRead(),
        readResults.getRollupUsed());
  }

  private List<DataPoint> convertStreamToRawDataPointResults(MetricInfo mi,
      List<DataPoint> rawPoints, Instant start) {

    // Cross entity aggregates have no changes made to them
    if (mi != null && mi.isCrossEntityAggregate()) {
      return rawPoints;
    }

    // Covert non-gauges to rates (counts). When schema has changed, all metrics
    // become gauges.
    if (mi != null && mi.isCounter()) {
      return convertCounterToRawDataPointResults(mi, rawPoints, start);
    } else {
      return convertCounterToGaugeDataPointResults(mi, rawPoints, start);
    }
  }

  /**
   * Takes points in timestamp order, normally with one point before start. Each point from start
   * onward becomes a counter result of its value minus the previous value over the elapsed time.
   * For example, values 100 at t=0 and 160 at t=60s give a delta of 60 over 60 seconds. The output
   * holds at most one fewer point than the input.
   */
  private List<DataPoint> convertCounterToRawDataPointResults(MetricInfo mi,
      List<DataPoint> rawPoints, Instant start) {

    List<DataPoint> results = Lists.newArrayListWithCapacity(rawPoints.size());
    DataPoint lastPoint = null;
    for (DataPoint dp : rawPoints) {
      // Ignore the first point. We do not know the time since last when we
      // encounter it.
      // Ignore the point if it is before the start time. This is probably the
      // point before this time window and we only included it to compute the
      // rate for the first point in this time window.
      if (lastPoint != null && !dp.getTimestamp().isBefore(start)) {
        // Timestamps must strictly increase; a duplicate or out-of-order timestamp throws
        // IllegalArgumentException instead of producing a zero or negative interval.
        Preconditions.checkArgument(lastPoint.getTimestamp().isBefore(dp.getTimestamp()));
        // The delta is not adjusted for counter resets, so a counter that restarts produces a
        // negative delta.
        results.add(RawDataPointResult.createCounter(dp.getTimestamp(), dp.getValue(),
            dp.getValue()-lastPoint.getValue(),
            new Duration(lastPoint.getTimestamp(), dp.getTimestamp())));
      }
      // This is updated for every point, including those before start, so the last point before
      // the window serves as the base.
      lastPoint = dp;
    }

    return results;
  }

  /**
   * Used for gauges and for metrics missing from the schema. Values are copied as they are, and
   * only points before start are dropped, so no base point is needed.
   */
  private List<DataPoint> convertCounterToGaugeDataPointResults(MetricInfo mi,
      List<DataPoint> rawPoints, Instant start) {

    List<DataPoint> results = Lists.newArrayListWithCapacity(rawPoints.size());
    for (DataPoint dp : rawPoints) {
      // Ignore the point if it is before the start time. This is probably the
      // point before this time window and we only included it to compute the
      // rate for the first point in this time window.
      if (!dp.getTimestamp().isBefore(start)) {
        results.add(RawDataPointResult.createGauge(dp.getTimestamp(), dp.getValue()));
      }
    }

    return results;
  }
}
