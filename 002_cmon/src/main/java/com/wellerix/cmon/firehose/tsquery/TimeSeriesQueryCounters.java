package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.tstore.leveldb.LDBReadCounters;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableMap;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores counters and time metrics for serving a tsquery query. Supports JSON serialization.
 * Keeps its metrics in concurrent maps. Added counters and durations are also aggregated into
 * global histograms.
 */
public class TimeSeriesQueryCounters {
  private static final Logger LOG = LoggerFactory.getLogger(TimeSeriesQueryCounters.class);

  /**
   * Rate limiting logger for capping the rate of printed log messages.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Histograms aggregating all duration and counter metrics, keyed by metric name.
   */
  private static final ImmutableMap<String, Histogram> histograms;

  /**
   * Counters for various threads related statistics exposed by {@link ManagementFactory#getThreadMXBean()}.
   * <p/>
   * This class should be used in following way:
   * <p/>
   * <pre>
   *    // Record tracking is enabled for current thread.
   *    ThreadCounters threadCounters =
   *        new ThreadCounters(ManagementFactory.getThreadMXBean());
   *    // Execute tsquery and fill counters in {@link TimeSeriesQueryCounters}.
   *
   *    // After that in case we want to see what where resources really used at that moment.
   *    ThreadCounters finalCounters = threadCounters.subtract(ManagementFactory.getThreadMXBean());
   * </pre>
   */
  public static class ThreadCounters {
    /**
     * The total CPU time of this thread.
     */
    @JsonIgnore public final long totalCpuTimeNanos;

    /**
     * The time this thread has executed in user code.
     */
    @JsonIgnore public final long userCpuTimeNanos;

    /**
     * The cumulative time this thread has spent blocked entering a synchronization block waiting for a monitor lock.
     */
    @JsonIgnore public final long blockedTimeNanos;

    /**
     * The total number of times that this thread has been blocked to enter/reenter a monitor.
     */
    @JsonProperty public final long blockedCount;

    /**
     * The cumulative time this thread has spent blocked for an condition variable to be notified.
     */
    @JsonIgnore public final long waitedTimeNanos;

    /**
     * The number of times this thread has been blocked waiting for a condition variable to be notified.
     */
    @JsonProperty public final long waitedCount;

    /**
     * ID of the tracked thread.
     */
    @JsonProperty public final long threadId;


    /**
     * Constructs a new thread counters instance for current thread.
     *
     * @param threadMXBean     beans from where we get information about the thread.
     * @throws NullPointerException if threadMXBean is null
     */
    public ThreadCounters(ThreadMXBean threadMXBean) {
      this(threadMXBean, Thread.currentThread().getId());
    }


    /**
     * Constructs a new thread counters instance for given thread.
     *
     * @param threadMXBean     beans from where we get information about the thread.
     * @param threadId         ID of the thread for which we track information.
     * @throws NullPointerException if threadMXBean is null
     */
    public ThreadCounters(ThreadMXBean threadMXBean, long threadId) {
      Preconditions.checkNotNull(threadMXBean);

      ThreadInfo threadInfo = threadMXBean.getThreadInfo(threadId);
      // getThreadInfo returns null when the thread is not alive or the id is unknown, so
      // construction fails fast here rather than recording counters that could never be subtracted
      // later.
      Preconditions.checkNotNull(threadInfo);

      this.threadId = threadId;
      // CPU and user times come from the bean, not ThreadInfo, and may be -1 when thread CPU time
      // measurement is disabled; that value then flows into the subtraction unchanged.
      this.totalCpuTimeNanos = threadMXBean.getThreadCpuTime(threadId);
      this.userCpuTimeNanos = threadMXBean.getThreadUserTime(threadId);
      // Blocked and waited times are only meaningful when contention monitoring is enabled on the
      // bean; otherwise ThreadInfo reports -1 for them.
      this.blockedTimeNanos = threadInfo.getBlockedTime();
      this.blockedCount = threadInfo.getBlockedCount();
      this.waitedTimeNanos = threadInfo.getWaitedTime();
      this.waitedCount = threadInfo.getWaitedCount();
    }

    /**
     * Private constructor for constructing a copy/diff between another counters.
     */
    private ThreadCounters(long totalCpuTimeNanos,
                           long userCpuTimeNanos,
                           long blockedTimeNanos,
                           long blockedCount,
                           long waitedTimeNanos,
                           long waitedCount,
                           long threadId) {

      this.totalCpuTimeNanos = totalCpuTimeNanos;
      this.userCpuTimeNanos = userCpuTimeNanos;
      this.blockedTimeNanos = blockedTimeNanos;
      this.blockedCount = blockedCount;
      this.waitedTimeNanos = waitedTimeNanos;
      this.waitedCount = waitedCount;
      this.threadId = threadId;
    }

    /**
     * Calculates difference between counters in this class and current ones supplied as parameters.
     *
     * @param threadMXBean the current thread counters.
     * @return copy of difference between current and recorded thread counters.
     */
    public ThreadCounters subtract(ThreadMXBean threadMXBean) {
      Preconditions.checkNotNull(threadMXBean);

      // Only the thread id is kept, so the bean is queried again here; the thread may have ended
      // since the initial snapshot.
      ThreadInfo threadInfo = threadMXBean.getThreadInfo(threadId);

      if (null == threadInfo) {
        THROTTLED_LOG.warn("Could not find thread information for thread " + threadId);
        // When the thread is gone, the initial absolute snapshot is returned instead of a
        // difference, so callers then see totals since thread start, not usage during the query.
        return this;
      }

      // Each field is current minus recorded, e.g. CPU time 5_000_000 ns now and 2_000_000 ns at
      // start gives 3_000_000 ns, shown as 3 ms.
      return new ThreadCounters(
          threadMXBean.getThreadCpuTime(threadId) - totalCpuTimeNanos,
          threadMXBean.getThreadUserTime(threadId) - userCpuTimeNanos,
          threadInfo.getBlockedTime()- blockedTimeNanos,
          threadInfo.getBlockedCount()- blockedCount,
          threadInfo.getWaitedTime()-waitedTimeNanos,
          threadInfo.getWaitedCount()-waitedCount,
          threadId);
    }

    @JsonProperty("totalCpuTime")
    public String getTotalCpuTimeDisplayString() {
      // Conversion to milliseconds truncates, so anything below 1 ms is reported as zero.
      return MgmtHumanize.prettyDurationMillis(TimeUnit.MILLISECONDS.convert(totalCpuTimeNanos, TimeUnit.NANOSECONDS));
    }

    @JsonProperty("userCpuTime")
    public String getCpuTimeDisplayString() {
      return MgmtHumanize.prettyDurationMillis(TimeUnit.MILLISECONDS.convert(userCpuTimeNanos, TimeUnit.NANOSECONDS));
    }

    @JsonProperty("blockedTime")
    public String getBlockedTimeDisplayString() {
      return MgmtHumanize.prettyDurationMillis(TimeUnit.MILLISECONDS.convert(blockedTimeNanos, TimeUnit.NANOSECONDS));
    }

    @JsonProperty("waitedTime")
    public String getWaitedTimeDisplayString() {
      return MgmtHumanize.prettyDurationMillis(TimeUnit.MILLISECONDS.convert(waitedTimeNanos, TimeUnit.NANOSECONDS));
    }
  }

  /**
   * For statistics we often need many metrics exposed as time measurements. Those are collected for
   * tsquery queries and named in this enum. Note that this does not include metrics captured by LevelDB.
   */
  public enum DurationMetric {
    /**
     * The duration spent deriving/recording metric for TS query.
     */
    DERIVE_METRIC_DURATION,
    /**
     * The  duration spent on generating meaningful streams from selected metrics.
     */
    GENERATE_STREAMS_DURATION,
    /**
     * The total duration spent in executing TS query.
     */
    TOTAL_EXECUTION_DURATION,
    /**
     * The duration spent on deriving entities from selected metrics.
     */
    DERIVE_ENTITIES_FROM_METRICS_DURATION,
    /**
     * The duration spent in filtering state to generate query model.
     */
    TOTAL_FILTERING_DURATION,
    /**
     * The duration spent on reading data batches from LevelDB.
     */
    READ_DATA_DURATION
  }

  /**
   * Tags of TS query used to identify and measure TS query.
   */
  public enum Tag {
    /**
     * This is name of the table handler chosen to serve this tsquery query.
     */
    TABLE_HANDLER_NAME,
    /**
     * Did this query reach the limit of entities to query.
     */
    REACHED_ENTITY_LIMIT,
    /**
     * If a rollup was used to read data.
     */
    ROLLUP_USED,
    /**
     * Date and time in yyyy-MM-dd HH:mm:ss.SSS form when tsquery was started to be executed.
     */
    TSQUERY_START_DATE_TIME,
    /**
     * Date and time in yyyy-MM-dd HH:mm:ss.SSS form with time when tsquery request start was
     * set for this tsquery request.
     */
    TSQUERY_REQUEST_START_TIME,
    /**
     * Date and time in yyyy-MM-dd HH:mm:ss.SSS form with time when tsquery request end was
     * set for this tsquery request.
     */
    TSQUERY_REQUEST_END_TIME,
    /**
     * Data window duration from now for tsquery request.
     */
    DATA_WINDOW_DURATION,
  }

  /**
   * For statistics we often need many metrics exposed as different kind of counters. Those are
   * collected for tsquery queries and named in this enum. Note that this does not include metrics
   * captured by LevelDB.
   */
  public enum CounterMetric {
    /**
     * TS entities considered for running query against them.
     */
    TIME_SERIES_ENTITIES_CONSIDERED,
    /**
     * TS entities that passed the filtering stage and were selected for running query against them.
     */
    TIME_SERIES_ENTITIES_SELECTED,
    /**
     * Number of <timestamp, value> data points read from LevelDB query.
     */
    DATA_POINTS_READ
  }

  static {
    // Histograms are keyed by enum name, so DurationMetric and CounterMetric constants must never
    // share a name; the builder rejects duplicate keys and class initialization would fail.
    ImmutableMap.Builder<String, Histogram> histogramBuilder = ImmutableMap.builder();

    for (DurationMetric metric : DurationMetric.values()) {
      histogramBuilder.put(metric.name(),
          Metrics.newHistogram(TimeSeriesQueryCounters.class, metric.name().toLowerCase(), true));
    }
    for (CounterMetric metric : CounterMetric.values()) {
      histogramBuilder.put(metric.name(),
          Metrics.newHistogram(TimeSeriesQueryCounters.class, metric.name().toLowerCase(), true));
    }

    // The map is immutable and built once, so every metric an instance can record already has a
    // histogram and the lookups in addDurationMetric and addCounter never return null.
    histograms = histogramBuilder.build();
  }

  /**
   * Compares {@link TimeSeriesQueryCounters} by their total execution duration first
   * then memory used.
   */
  public static final Comparator<TimeSeriesQueryCounters> DURATION_COMPARATOR =
      new Comparator<TimeSeriesQueryCounters>() {
        @Override
        public int compare(TimeSeriesQueryCounters counters1,
                           TimeSeriesQueryCounters counters2) {
          Preconditions.checkNotNull(counters1);
          Preconditions.checkNotNull(counters2);

          // The tsquery comparison is reversed and acts only as a tie breaker; without it, two
          // different queries with equal duration and memory would compare as equal and a TreeSet
          // would keep only one of them.
          return ComparisonChain.start().
              compare(counters1.getTotalDuration(), counters2.getTotalDuration()).
              compare(counters1.getEstimatedMemoryCostBytes(), counters2.getEstimatedMemoryCostBytes()).
              compare(counters2.getTsquery(), counters1.getTsquery()).
              result();
        }
      };

  /**
   * Compares {@link TimeSeriesQueryCounters} by their estimated memory cost first then their
   * total execution duration.
   */
  public static final Comparator<TimeSeriesQueryCounters> MEMORY_USED_COMPARATOR =
      new Comparator<TimeSeriesQueryCounters>() {
        @Override
        public int compare(TimeSeriesQueryCounters counters1,
                           TimeSeriesQueryCounters counters2) {
          Preconditions.checkNotNull(counters1);
          Preconditions.checkNotNull(counters2);

          // Same ordering key as DURATION_COMPARATOR but with memory first; the tsquery tie
          // breaker keeps distinct queries distinct inside a TreeSet.
          return ComparisonChain.start().
              compare(counters1.getEstimatedMemoryCostBytes(), counters2.getEstimatedMemoryCostBytes()).
              compare(counters1.getTotalDuration(), counters2.getTotalDuration()).
              compare(counters2.getTsquery(), counters1.getTsquery()).
              result();
        }
      };

  @JsonProperty private final ConcurrentMap<DurationMetric, Duration> durationMetrics;

  @JsonProperty private final ConcurrentMap<CounterMetric, Long> counterMetrics;

  @JsonProperty private final ConcurrentMap<Tag, String> tags;

  @JsonProperty private final String tsquery;

  @JsonProperty private LDBReadCounters ldbReadCounters;


  /**
   * Initial state of threads counters.
   */
  @JsonIgnore private final ThreadCounters initialThreadCounters;

  /**
   * Final state of threads counters.
   */
  @JsonIgnore private ThreadCounters finalThreadCounters;

  /**
   * The sum of all added durations.
   */
  @JsonIgnore private Duration estimatedTotalDuration;

  /**
   * Estimated memory cost of the query in bytes.
   */
  @JsonIgnore private long estimatedMemoryCostBytes;

  /**
   * Start time of query execution.
   */
  @JsonIgnore private final Instant queryExecutionStartTime;

  /**
   * Constructs tsquery counters for tracking execution metrics for the query.
   *
   * @param tsquery the tsquery string.
   * @param dataWindowDuration the data window duration for tsquery based on current time.
   * @param startTime the start time for querying TS data.
   * @param endTime the end time for querying TS data.
   */
  public TimeSeriesQueryCounters(
      String tsquery,
      Duration dataWindowDuration,
      Instant startTime,
      Instant endTime) {

    Preconditions.checkNotNull(tsquery);

    this.durationMetrics = new ConcurrentHashMap<DurationMetric, Duration>();
    this.counterMetrics = new ConcurrentHashMap<CounterMetric, Long>();
    this.tags = new ConcurrentHashMap<Tag, String>();
    this.tsquery = tsquery;

    this.estimatedTotalDuration = new Duration(0);
    this.estimatedMemoryCostBytes = 0;

    // Taken before the tags below and the thread snapshot, so the start tag and the tracker's
    // time-to-live checks both refer to construction time.
    this.queryExecutionStartTime = Instant.now();

    // Setup some useful tags.
    DateTimeFormatter dateTimeFormatter =
        DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(JodaUtil.TZ_DEFAULT);
    // These use addTag, so each tag is set here once; a later addTag for any of these four tags
    // fails with IllegalStateException.
    addTag(Tag.TSQUERY_START_DATE_TIME, queryExecutionStartTime.toString(dateTimeFormatter));
    addTag(Tag.TSQUERY_REQUEST_START_TIME, startTime.toString(dateTimeFormatter));
    addTag(Tag.TSQUERY_REQUEST_END_TIME, endTime.toString(dateTimeFormatter));
    addTag(Tag.DATA_WINDOW_DURATION, dataWindowDuration.toString());

    // The snapshot is of the constructing thread, so thread counters describe only work done on
    // that thread, not work handed to other threads.
    this.initialThreadCounters = new ThreadCounters(ManagementFactory.getThreadMXBean());
  }

  /**
   * Adds new duration metric to internal state if does not exist.
   *
   * @param metric the metric to add.
   * @param duration the duration execution time of given metric in given unit time.
   * @throws NullPointerException if metric or duration are null.
   * @throws IllegalStateException if metric already exists.
   */
  public void addDurationMetric(DurationMetric metric, Duration duration) {

    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(duration);

    // Each duration may be recorded once; a second add would double count it in
    // estimatedTotalDuration and the global histogram.
    Preconditions.checkState(!durationMetrics.containsKey(metric));

    this.durationMetrics.put(metric, duration);
    // This sum includes TOTAL_EXECUTION_DURATION if added, but getTotalDuration prefers that
    // metric directly, so the sum is only the fallback.
    this.estimatedTotalDuration = this.estimatedTotalDuration.plus(duration);

    // Aggregate all counters session across all TS query query executions.
    histograms.get(metric.name()).update(duration.getMillis());
  }

  /**
   * Fetch metric if recorded.
   *
   * @param metric the metric for which to fetch the duration.
   * @return the duration for given metric if recorded or <code>null</code> otherwise.
   * @throws NullPointerException if metric is <code>null</code>.
   */
  public Duration getDurationMetric(DurationMetric metric) {
    Preconditions.checkNotNull(metric);

    return this.durationMetrics.get(metric);
  }

  /**
   * Adds new counter metric to internal state.
   *
   * @param metric the metric to add.
   * @param counterVal the counter value.
   * @throws NullPointerException if metric is null.
   * @throws IllegalStateException if metric already exists.
   */
  public void addCounter(CounterMetric metric, long counterVal) {

    Preconditions.checkNotNull(metric);
    // Check and put are separate steps, so two threads adding the same metric at once can both
    // pass the check.
    Preconditions.checkState(!counterMetrics.containsKey(metric));

    this.counterMetrics.put(metric, counterVal);

    // Memory cost is a rough estimate: 100 bytes per selected entity plus 16 bytes per data point,
    // e.g. 10 entities and 1000 points give 1000 + 16000 = 17000 bytes. Other counters add
    // nothing.
    switch (metric) {
      case TIME_SERIES_ENTITIES_SELECTED:
        // This field is updated without synchronization even though the maps are concurrent.
        estimatedMemoryCostBytes += counterVal * 100;
        break;
      case DATA_POINTS_READ:
        this.estimatedMemoryCostBytes += counterVal * 16;
        break;
    }

    // Aggregate all counters session across all TS query query executions.
    histograms.get(metric.name()).update(counterVal);
  }

  /**
   * Get estimated memory cost of the query in bytes.
   *
   * @return estimated memory cost of and TS query query in bytes.
   */
  public long getEstimatedMemoryCostBytes() {
    return estimatedMemoryCostBytes;
  }

  /**
   * Get query execution start time.
   *
   * @return queryExecutionStartTime query execution start time.
   */
  public Instant getQueryExecutionStartTime() {
    return queryExecutionStartTime;
  }

  /**
   * Fetch metric if recorded.
   *
   * @param metric the metric for which to fetch the counter value.
   * @return the counter value for given metric if recorded or <code>null</code> otherwise.
   * @throws NullPointerException if metric is <code>null</code>.
   */
  public Long getCounterMetric(CounterMetric metric) {
    Preconditions.checkNotNull(metric);

    return this.counterMetrics.get(metric);
  }

  /**
   * Adds tag with given string value for current TS query. Tags represent static text information
   * about the query itself.
   *
   * @param tag the name of the tag.
   * @param value the value for the tag.
   * @throws NullPointerException if either tag or value are null.
   * @throws IllegalStateException if the tag name is already added.
   */
  public void addTag(Tag tag, String value) {

    Preconditions.checkNotNull(tag);
    Preconditions.checkNotNull(value);
    Preconditions.checkState(!tags.containsKey(tag));

    this.tags.put(tag, value);
  }

  /**
   * Fetch tag if recorded.
   *
   * @param tag the tag for which to fetch the value.
   * @return the value for given tag if recorded or <code>null</code> otherwise.
   * @throws NullPointerException if tag is <code>null</code>.
   */
  public String getTag(Tag tag) {
    Preconditions.checkNotNull(tag);

    return this.tags.get(tag);
  }

  /**
   * Displays itself as JSON string.
   */
  @Override
  public String toString() {
    return JsonUtil2.valueAsString(this, true);
  }

  /**
   * Gets the total duration for query execution. This is either how much time did
   * we spent to execute query or the sum of added durations in case the actual
   * total execution duration was not set yet.
   *
   * @return the total time spent for query execution.
   */
  public Duration getTotalDuration() {

    Duration ret;
    // An explicitly recorded total execution duration takes precedence over the sum of the
    // individual durations.
    ret = this.durationMetrics.get(DurationMetric.TOTAL_EXECUTION_DURATION);

    if (null == ret) {
      ret = this.estimatedTotalDuration;
    }

    return ret;
  }

  /**
   * Returns tsquery to which this counters belong.
   * @return tsquery to which this counters belong.
   */
  public String getTsquery() {
      return this.tsquery;
  }

  /**
   * Returns hash code based on internal state.
   *
   * @return the hash code of internal state.
   */
  @Override
  public int hashCode() {
    // Duration and memory cost change as metrics are added, so the hash changes too; an instance
    // must not be mutated while held in a hash-based collection or sorted set.
    return Objects.hashCode(
        getTotalDuration(),
        estimatedMemoryCostBytes,
        tsquery);
  }

  /**
   * Compares this query counters with another one for equality.
   *
   * @param obj the object to compare with.
   * @return <code>true</code> if and only if compared object is instance of {@link TimeSeriesQueryCounters}
   * and have same total duration, memory cost and tsquery.
   * Otherwise it returns <code>false</code>.
   */
  @Override
  public boolean equals(Object obj) {
    return (obj != null &&
        obj instanceof TimeSeriesQueryCounters &&
        Objects.equal(this.tsquery, ((TimeSeriesQueryCounters) obj).tsquery) &&
        Objects.equal(this.getTotalDuration(), ((TimeSeriesQueryCounters) obj).getTotalDuration()) &&
        Objects.equal(this.estimatedMemoryCostBytes, ((TimeSeriesQueryCounters) obj).estimatedMemoryCostBytes));
  }

  @VisibleForTesting
  public void reset() {
    this.counterMetrics.clear();
    this.durationMetrics.clear();
    this.tags.clear();
    // estimatedMemoryCostBytes, the LevelDB counters and the thread counters are left unchanged
    // here, and the global histograms keep the values already recorded.
    this.estimatedTotalDuration = new Duration(0);
  }

  /**
   * Set the counters of LevelDB reads for serving a query.
   *
   * @param ldbReadCounters the various statistics related to LevelDB read operations.
   */
  public void setLdbReadCounters(LDBReadCounters ldbReadCounters) {
    Preconditions.checkNotNull(ldbReadCounters);

    this.ldbReadCounters = ldbReadCounters;
  }

  /**
   * Get the counters of LevelDB reads for serving a query.
   *
   * @return the {@link LDBReadCounters} if set, <code>null</code> otherwise.
   */
  public LDBReadCounters getLdbReadCounters() {
    return this.ldbReadCounters;
  }

  /**
   * Finalize counters by recording the final thread counters after the execution of
   * current query.
   */
  @JsonIgnore
  public void finalizeCounters() {
    // Freezes the thread counters; after this getThreadCounters stops taking new snapshots.
    this.finalThreadCounters =
        this.initialThreadCounters.subtract(ManagementFactory.getThreadMXBean());
  }

  @JsonProperty
  public ThreadCounters getThreadCounters() {

    // Not finalized yet, so report the counters accumulated so far.
    if (null == this.finalThreadCounters) {
      // Each call takes a fresh snapshot, so repeated serialization before finalizing gives
      // growing values.
      return this.initialThreadCounters.subtract(ManagementFactory.getThreadMXBean());
    } else {
      return this.finalThreadCounters;
    }
  }
}
