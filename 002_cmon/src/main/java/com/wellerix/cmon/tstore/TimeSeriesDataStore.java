package com.wellerix.cmon.tstore;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * The interface to be implemented by instances of the time series data store.
 */
public interface TimeSeriesDataStore {

  /**
   * The data type for the entry that is being written to the ldb time series
   * store.
   */
  public enum TsDataType {
    /**
     * REPORTS data may only be read with the RAW rollup, as enforced in ReadOptions.
     */
    REGULAR, REPORTS
  }

  /**
   * A class to represent generic write entries. Data points are being inserted
   * as doubles by default and as rawDataPoints in the case of writing to the ldb
   * provider.
   *
   * @param <U> metric data type
   * @param <D> data point type (either double or raw data point)
   */
  public static interface GenericWriteEntry<U extends MetricDescription, D> {
    /** Get the entity that the data points correspond to. */
    public TimeSeriesEntity getId();

    /** Get the timestamp of the data points. */
    public Instant getTimestamp();

    /** Get the values of the data points. */
    public Map<U, D> getValues();
  }

  /**
   * Class for writing to ldb provider.
   *
   * @param <U> metric data type
   */
  public static class LDBWriteEntry<U extends MetricDescription>
      implements GenericWriteEntry<U, RawDataPoint> {
    public final TimeSeriesEntity id;
    public final Instant timestamp;
    /**
     * Unlike the other fields, this one is mutable and public, so it can be reassigned after
     * construction.
     */
    public Map<U, RawDataPoint> values = null;

    public LDBWriteEntry(final TimeSeriesEntity id, final Instant timestamp,
        final Map<U, RawDataPoint> values) {
      Preconditions.checkNotNull(id);
      Preconditions.checkNotNull(timestamp);
      Preconditions.checkNotNull(values);
      this.id = id;
      this.timestamp = timestamp;
      this.values = values;
    }

    @Override
    public TimeSeriesEntity getId() {
      return id;
    }

    @Override
    public Instant getTimestamp() {
      return timestamp;
    }

    @Override
    public Map<U, RawDataPoint> getValues() {
      return values;
    }
  }

  /**
   * Data entry written to the database.
   *
   * @param <U> metric data type
   */
  public static class WriteEntry<U extends MetricDescription>
      implements GenericWriteEntry<U, Double> {
    public final TimeSeriesEntity entity;
    public final Instant timestamp;
    public final Map<U, Double> values;

    public WriteEntry(final TimeSeriesEntity entity, final Instant timestamp,
        final Map<U, Double> values) {
      Preconditions.checkNotNull(entity);
      Preconditions.checkNotNull(timestamp);
      Preconditions.checkNotNull(values);

      this.entity = entity;
      this.timestamp = timestamp;
      this.values = values;
    }

    @Override
    public String toString() {
      // The values map is written as key,value pairs separated by "; ".
      return MoreObjects.toStringHelper(this)
          .add("entity", entity.toString())
          .add("timestamp", timestamp)
          .add("values", Joiner.on("; ").withKeyValueSeparator(",").join(values))
          .toString();
    }

    @Override
    public TimeSeriesEntity getId() {
      return entity;
    }

    @Override
    public Instant getTimestamp() {
      return timestamp;
    }

    @Override
    public Map<U, Double> getValues() {
      return values;
    }
  }

  /**
   * One summary for a single metric over one summary range. Start and end are the first and last
   * timestamps seen in that range, not the range boundaries.
   */
  public static class SummarizedWriteEntry {
    public final TimeSeriesEntity id;
    public final Instant start;
    public final Instant end;
    public final int metricID;
    public final double average;
    public final double minimum;
    public final double maximum;

    public SummarizedWriteEntry(final TimeSeriesEntity id,
        final Instant start,
        final Instant end, final int metricID,
        final double average,
        final double minimum,
        final double maximum) {
      Preconditions.checkNotNull(id);
      Preconditions.checkNotNull(start);
      Preconditions.checkNotNull(end);
      this.id = id;
      this.start = start;
      this.end = end;
      this.metricID = metricID;
      this.average = average;
      this.minimum = minimum;
      this.maximum = maximum;
    }

  }

  /** A full reading of all metrics associated with a object. */
  public static interface ReadResult<U> {

    /** Get the map between the metric and the data points associated
     * with the query.*/
    Map<U, List<DataPoint>> getResults();
  }

  /** A reading for a single timestamp for a map of metrics and their data
   * point values. */
  public static abstract class DataPoint {

    /** Get the timestamp associated with the data point. */
    public abstract Instant getTimestamp();

    /** Get the value of this data point. */
    public abstract double getValue();

    /**
     * If the value of this data point had been converted to a rate, then
     * this will return the current sample counter value.
     */
    public Double getSampleCounterValue() {
      // Null means the value was not converted from a counter.
      return null;
    }

    /**
     * The value as it was written to the underlying store. By default it is
     * the same as {@link #getValue()}; subclasses may return a different value.
     */
    public double getValueWritten() {
      return getValue();
    }
  }

  /**
   * Simple implementation of ReadResult.
   */
  static class ReadResultImpl<U extends MetricDescription>
      implements ReadResult<U> {
    private Map<U, List<DataPoint>> results;

    public ReadResultImpl(final Map<U, List<DataPoint>> results) {
      Preconditions.checkNotNull(results);
      this.results = results;
    }

    @Override
    public Map<U, List<DataPoint>> getResults() {
      return results;
    }
  }

  /** Simple data point implementation. */
  static class DataPointImpl extends DataPoint {
    private final Instant timestamp;
    private final double value;

    public DataPointImpl(final Instant timestamp, final double value) {
      Preconditions.checkNotNull(timestamp);
      this.timestamp = timestamp;
      this.value = value;
    }

    @Override
    public Instant getTimestamp() {
      return timestamp;
    }

    @Override
    public double getValue() {
      return value;
    }
  }

  /** The read results for all of the time series retrieved. */
  public static class ReadResults<U extends MetricDescription> {

    public enum Warning {
      /** The read returned partial results as it timed out. */
      TIMED_OUT,
      /** The read returned partial results as the specified limit on the
       * data points to read was reached. */
      READ_LIMIT_REACHED
    }

    /** The data points returned by the provider for the different timeseries. */
    private final Map<TimeSeriesEntity, ReadResult<U>> streams;

    /** A warning field about the partial results returned by the provider. */
    private final Warning warning;

    /**
     * This field is package-visible, not private, so code in the same package can read it
     * directly.
     */
    final long dataPointsRead;

    private final LDBTimeSeriesRollup rollupUsed;

    public ReadResults(Map<TimeSeriesEntity, ReadResult<U>> streams, Warning warning, long dataPointsRead, LDBTimeSeriesRollup rollupUsed) {
      // The warning may be null, which means the results are complete. The rollup used may not be
      // null.
      Preconditions.checkNotNull(streams);
      Preconditions.checkNotNull(rollupUsed);
      this.streams = streams;
      this.warning = warning;
      this.dataPointsRead = dataPointsRead;
      this.rollupUsed = rollupUsed;
    }

    /**
     * Get the streams for the given entity ID.
     */
    public ReadResult<U> getStreams(final TimeSeriesEntity entity) {
      Preconditions.checkNotNull(entity);
      // Returns null for an entity that has no entry in the results.
      return streams.get(entity);
    }

    /**
     * Get all of the results for the time series request. Those are mappings
     * of timeseries entities to streams.
     */
    public Map<TimeSeriesEntity, ReadResult<U>> getReadResults() {
      // The view is read-only, but changes to the underlying map still show through it.
      return Collections.unmodifiableMap(streams);
    }


    /** Did the read timeout and this is a partial result. */
    public boolean timedOut() {
      return warning == Warning.TIMED_OUT;
    }

    /**
     * Has the read limit been reached. This means the result is partial
     * and that number of points been read has reached the max points allowed.
     */
    public boolean readLimitReached() {
      return warning == Warning.READ_LIMIT_REACHED;
    }

    /** Is this result partial? */
    public boolean isPartialResults() {
      // Any warning at all marks the result as partial, including kinds added later.
      return null != warning;
    }

    /** Get the warning for this request. Returns null if there aren't any. */
    public Warning getWarning() {
      return warning;
    }

    /** Get the sum of all data points that were read. */
    public long getDataPointsRead() {
      return dataPointsRead;
    }

    /** The rollup used for this results. */
    public LDBTimeSeriesRollup getRollupUsed() {
      return rollupUsed;
    }
  }

  /**
   * Options governing the retrieval of timeseries data. It is possible that the
   * timeseries provider does not support these.
   */
  public static class ReadOptions {
    /** Only get last value of the timeseries in the query interval. */
    public static final boolean ONLY_GET_LAST_VALUE = true;
    /** Whether a rollup hint must be used. */
    public static final boolean MUST_USE_ROLLUP_HINT = true;
    /** Do not have a limit on the number of points per stream to return. */
    public static final Integer NO_POINTS_PER_STREAM_LIMIT = Integer.MAX_VALUE;

    /** The timeout for the query. */
    public final Duration timeout;

    /**
     * The maximum size of data points in a timeseries. This is a hint
     * as the read could exceed this limit. It is possible the read might return
     * less to avoid reading all the points and still exceeding the limit.
     *
     * By setting this limit to NO_POINTS_PER_STREAM_LIMIT, there will be no
     * limit restrictions for points per stream.
     */
    public final int maxPointsPerStreamHint;

    /**
     * The rollup period to use when querying. This is a hint for the
     * provider.
     */
    public final LDBTimeSeriesRollup rollupHint;

    /**
     * Whether the rollup hint must be used. Note that this may result in an
     * error being returned if the input data does not have the required rollup
     * available.
     */
    public final boolean mustUseRollupHint;

    /**
     * Whether only the last value of the timeseries is requested. This is a hint
     * and the provider will try to gather only the last value, however it might
     * return more than one value.
     */
    public final boolean onlyGetLastValue;

    public final TsDataType tsDataType;

    /** Create a read options given a timeout. This timeout must not be null. */
    public ReadOptions(Duration timeout, int maxPointsPerStreamHint, LDBTimeSeriesRollup rollupHint) {
      // The defaults are that the rollup hint is optional, all values are fetched rather than only
      // the last, and the data is REGULAR.
      this(timeout, maxPointsPerStreamHint, rollupHint, !MUST_USE_ROLLUP_HINT, !ONLY_GET_LAST_VALUE, TsDataType.REGULAR);
    }

    /**
     * Create a read options given a timeout. This timeout must not be null.
     * Reports data can only be read with the raw rollup.
     */
    public ReadOptions(Duration timeout, int maxPointsPerStreamHint, LDBTimeSeriesRollup rollupHint, boolean mustUseRollupHint, boolean onlyGetLastValue, TsDataType tsDataType) {
      Preconditions.checkNotNull(timeout);
      Preconditions.checkNotNull(rollupHint);
      Preconditions.checkNotNull(tsDataType);
      // REPORTS data is rejected unless the rollup hint is RAW. REGULAR data accepts any rollup.
      Preconditions.checkArgument(!tsDataType.equals(TsDataType.REPORTS) || rollupHint.equals(LDBTimeSeriesRollup.RAW));

      this.timeout = timeout;
      this.maxPointsPerStreamHint = maxPointsPerStreamHint;
      this.rollupHint = rollupHint;
      this.mustUseRollupHint = mustUseRollupHint;
      this.onlyGetLastValue = onlyGetLastValue;
      this.tsDataType = tsDataType;
    }
  }

  /**
   * Store the time series data.
   *
   * @param entity The entity that the data points correspond to.
   * @param timestamp The timestamp of the data points.
   * @param values The values of the data points.
   */
  <U extends MetricDescription> void write(final TimeSeriesEntity entity,
      final Instant timestamp, final Map<U, Double> values);

  /**
   * Store the time series data. This method takes the type of data to be
   * written.
   *
   * @param entity The entity that the data points correspond to.
   * @param timestamp The timestamp of the data points.
   * @param values The values of the data points.
   * @param dataType The data type of the data.
   */
  <U extends MetricDescription> void write(final TimeSeriesEntity entity,
      final Instant timestamp, final Map<U, Double> values,
      final TsDataType dataType);

  /**
   * Store the time series data.
   *
   * @param entries The data to store. This is a collection of entries, each
   * entry being a timestamped group of values from multiple metrics for an
   * entity.
   */
  <U extends MetricDescription> void writeBulk(
      final List<WriteEntry<U>> entries);

  /**
   * Read time series data.
   *
   * @param entity    The entity to fetch the metrics for.
   * @param start     The start timestamp.
   * @param end       The end timestamp. The range is inclusive of both
   *                  endpoints.
   * @param metrics   The metrics to fetch.
   *
   * @return A full reading of the data points for the metrics for the entity.
   */
  <U extends MetricDescription> ReadResult<U> read(final TimeSeriesEntity entity,
      final Instant start, final Instant end,
      final Set<U> metrics);

  /**
   * Read time series data for multiple entities.
   *
   * @param entities  The entities to fetch the metrics for.
   * @param start     The start timestamp.
   * @param end       The end timestamp. The range is inclusive of both
   *                  endpoints.
   * @param metrics   The metrics to fetch.
   *
   * @return A full reading of the data points for the metrics for the entities,
   *         keyed by entity.
   */
  <U extends MetricDescription> Map<TimeSeriesEntity, ReadResult<U>> read(
      final List<TimeSeriesEntity> entities,
      final Instant start, final Instant end,
      final Set<U> metrics);

  /**
   * Read time series data for the list of entities.
   *
   * @param entities  The entities to fetch the metrics for.
   * @param start     The start timestamp.
   * @param end       The end timestamp. The range is inclusive of both
   *                  endpoints.
   * @param metrics   The metrics to fetch.
   * @param options Options governing the fetch of the data. These options might
   *                not be honored by the implementation.
   *
   * @return A full reading of the data points for the metrics for the entities.
   */
  <U extends MetricDescription> ReadResults<U> read(
      final List<TimeSeriesEntity> entities,
      final Instant start, final Instant end,
      final Set<U> metrics, final ReadOptions options);

  /**
   * Read time series data.
   *
   * @param entity    The entity to fetch the metrics for.
   * @param start     The start timestamp.
   * @param end       The end timestamp. The range is inclusive of both
   *                  endpoints.
   * @param metrics   The metrics to fetch.
   * @param options Options governing the fetch of the data. These options might
   *                not be honored by the implementation.
   *
   * @return A full reading of the data points for the metrics for the entity.
   */
  <U extends MetricDescription> ReadResults<U> read(
      final TimeSeriesEntity entity,
      final Instant start, final Instant end,
      final Set<U> metrics, final ReadOptions options);

}
