package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs aggregations on numerical values from a firehose message, and writes the result
 * to the TimeSeriesStore. The aggregations are counters, gauges, averages and medians, and
 * allow rolling up the values from a lower level entity to a higher level entity.
 * Data is rolled up for a specific {@link RollupCategory Rollup category}. First, the
 * aggregations that happen for this category are defined using
 * {@link #enableRollup(RollupCategory, MetricEnum, ValueAggregatorGroup.Type)}. Then
 * new values, pushed with the accompanying
 * {@link #push(Instant, RollupCategory, String, ContextType, String, Map) context},
 * go through the calculations, and once {@link #start(Duration) started}, the results
 * are stored periodically.
 *
 * LIFECYCLE
 * - Construct an instance of {@link ValueAggregationProcessor}
 * - Set the aggregations with {@link #enableRollup}
 * - Push the values with {@link #push}
 * - Start the timer that saves aggregated data with {@link #start}
 * - Stop it with {@link #stop} when it's no longer needed
 */
public class ValueAggregationProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(ValueAggregationProcessor.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static final TimeSeriesSourceEvent SOURCE_EVENT =
      new TimeSeriesSourceEvent(ValueAggregationProcessor.class.getSimpleName());

  // Parameters for the ConcurrentMap. See 'aggGroupMap' member
  private static final int MAP_INIT_SIZE = 16; // initial capacity
  private static final float MAP_LOAD_FACTOR = 0.75f; // Java default
  private static final int MAP_CONCURRENCY = 2; // 2 writes (creating a new rollup) simultaneously

  /**
   * Categories that rolled up values are grouped under. Each category maps to a
   * time series category, see {@link #toTimeSeriesCategories()}.
   */
  public enum RollupCategory {
    HBASE,
    HDFS,
    MAPREDUCE,
    MGMT,
    CLUSTER,
    HOST,
    INTERNAL,
    ZOOKEEPER,
    FLUME,
    IMPALA;

    /**
     * Maps a role type name to its rollup category.
     * @return the rollup category that corresponds to a roletype, or null if the
     *     role type is unknown
     */
    public static RollupCategory fromRoleType(String roletype) {
      // Throws NullPointerException on a null role type; names are matched exactly and are
      // case-sensitive.
      if (roletype.equals("REGIONSERVER") || roletype.equals("MASTER")) {
        return HBASE;
      }

      if (roletype.equals("DATANODE")
          || roletype.equals("NAMENODE")
          || roletype.equals("JOURNALNODE")
          || roletype.equals("SECONDARYNAMENODE")) {
        return HDFS;
      }

      if (roletype.equals("TASKTRACKER") || roletype.equals("JOBTRACKER")) {
        return MAPREDUCE;
      }

      if (roletype.equals("ACTIVITYMONITOR") ||
          roletype.equals("SERVICEMONITOR") ||
          roletype.equals("HOSTMONITOR") ||
          roletype.equals("EVENTSERVER") ||
          roletype.equals("ALERTPUBLISHER") ||
          roletype.equals("REPORTSMANAGER")) {
        return MGMT;
      }

      if (roletype.equals("NETWORK_INTERFACE")) {
        return HOST;
      }

      // A HOST role type rolls up into CLUSTER, while NETWORK_INTERFACE rolls up into HOST, so the
      // category is one level above the pushed entity.
      if (roletype.equals("HOST")) {
        return CLUSTER;
      }

      if (roletype.equals("INTERNAL")) {
        return INTERNAL;
      }

      // The bare name SERVER is taken to mean a ZooKeeper server; any other service using this
      // role type name would be filed under ZOOKEEPER as well.
      if (roletype.equals("SERVER")) {
        return ZOOKEEPER;
      }

      if (roletype.equals("AGENT")) {
        return FLUME;
      }

      if (roletype.equals("IMPALAD") ||
        roletype.equals("STATESTORE")) {
        return IMPALA;
      }

      // Throttled to one warning per 30 minutes, because unknown role types can arrive with every
      // message.
      THROTTLED_LOG.warn("Cannot convert unknown role type to category: " + roletype);
      return null;
    }

    /**
     * A mapping of rollup category to CDM categories.
     * Used to get the correct timeseries group given a rollup category.
     */
    TimeSeriesCategories toTimeSeriesCategories() {
      switch (this) {
        case HBASE:
        case HDFS:
        case MAPREDUCE:
        case MGMT:
        case CLUSTER:
        case ZOOKEEPER:
        case FLUME:
        case IMPALA:
          return TimeSeriesCategories.SERVICE;
        case HOST:
          return TimeSeriesCategories.HOST;
        case INTERNAL:
          return TimeSeriesCategories.ROLE;
        // Only reachable if a constant is added to RollupCategory without a case here; the caller
        // would then look up a group with a null category.
        default:
          return null;
      }
    }
  }

  /**
   * Defines how a metric is rolled up for a particular rollup category
   */
  public static class MetricRollupInfo {
    public RollupCategory rollupCategory;
    public MetricEnum metric; // This is the value metric
    public ValueAggregatorGroup.Type aggregationType;

    public MetricRollupInfo(RollupCategory rollupCategory,
                            MetricEnum metric,
                            ValueAggregatorGroup.Type aggregationType) {
      this.rollupCategory = rollupCategory;
      this.metric = metric;
      this.aggregationType = aggregationType;
    }
  }

  /**
   * An identifier for the context of rollup, that consists of a
   * {@link RollupCategory category} and the {@link RollupContext#contextKey key}
   * of the entity the values are rolled up into. The key is used to look up the
   * time series group the results are stored in.
  */
  private static class RollupContext {
    private final RollupCategory category;
    private final String contextKey;

    RollupContext(RollupCategory category, String contextKey) {
      this.category = category;
      this.contextKey = contextKey;
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this)
          .add("category", category)
          .add("contextKey", contextKey)
          .toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Comparing exact classes rather than using instanceof keeps equals symmetric if a subclass
      // is ever added.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      RollupContext that = (RollupContext) o;
      return (category == that.category) &&
          contextKey.equals(that.contextKey);
    }

    @Override
    public int hashCode() {
      // Neither field may be null; equals and hashCode would throw NullPointerException, and the
      // map lookups in push would fail with them.
      int result = category.hashCode();
      result = 31 * result + contextKey.hashCode();
      return result;
    }
  }

  /**
   * An aggregation key within a rollup group: identifies the context the
   * pushed values came from.
   */
  private static class AggregationKey {
    // The type of the context the values were pushed from. This is
    // NOT the same as the rollup category, e.g. this context might be a role,
    // while the rollup category is HDFS
    private final ContextType contextType;

   // The key of the context the values were pushed from
    private final String contextKey;

    AggregationKey(ContextType type, String key) {
      this.contextType = type;
      this.contextKey = key;
   }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      AggregationKey that = (AggregationKey) o;
      // A null contextKey throws NullPointerException here and in hashCode, so callers of push
      // must pass a non-null context key.
      return contextKey.equals(that.contextKey) && (contextType == that.contextType);
    }

    @Override
    public int hashCode() {
      int result = contextType.hashCode();
      result = 31 * result + contextKey.hashCode();
      return result;
    }
  }

  // the name of this processor, used for its timer thread and in reports
  private final String name;

  // Data holders used by the processor
  // * Rollup definitions per category
  private final Map<RollupCategory, ValueAggregatorGroup.Builder<AggregationKey>> builderMap;

  // * The actual computed aggregations
  private final ConcurrentHashMap<RollupContext, ValueAggregatorGroup<AggregationKey>> aggGroupMap;

  // Threading and runtime info objects
  private Timer timer;
  private Duration timerInterval;
  private Instant lastStoreTime;

  // tolerance used by the rollups enabled through the public methods
  private final Duration defaultTolerance;

  // a TimeSeriesStore is required for storing aggregated values
  private final TimeSeriesStore<TimeSeriesCategories> tstore;

  public ValueAggregationProcessor(String name, TimeSeriesStore<TimeSeriesCategories> tstore,
      Duration defaultTolerance) {
    this.name = name;
    this.tstore = tstore;
    this.defaultTolerance = defaultTolerance;
    builderMap = Maps.newHashMap();
    // Sized for few concurrent writers; the map is written only when a new rollup context appears,
    // and is read on every push and store.
    aggGroupMap = new ConcurrentHashMap<>(
        MAP_INIT_SIZE,
        MAP_LOAD_FACTOR,
        MAP_CONCURRENCY);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("name", name)
        .toString();
  }

  /**
   * Builds a group lazily on the first push for a context. Two threads may both build one, but
   * putIfAbsent keeps exactly one, and both then use the stored instance, so no pushed values are
   * split across groups.
   */
  private ValueAggregatorGroup<AggregationKey> getOrCreateAggregatorGroup(
      RollupContext rollupContext) {
    ValueAggregatorGroup<AggregationKey> group = aggGroupMap.get(rollupContext);
    if (group == null) {
      ValueAggregatorGroup.Builder<AggregationKey> builder = builderMap
          .get(rollupContext.category);
      // Returns null rather than failing, so pushes for categories without rollups are silently
      // dropped (push returns 0).
      if (builder == null) {
        LOG.debug("No rollups defined for " + rollupContext.category);
        return null;
      }
      group = builder.build();
      ValueAggregatorGroup<AggregationKey> existing = aggGroupMap.putIfAbsent(rollupContext, group);
      if (existing != null) {
        group = existing;
      }
    }
    return group;
  }

  /**
   * Adds the rollup of a metric to a rollup category.
   * This method can only be called before {@link #push(Instant, RollupCategory, String,
   * ContextType, String, Map)}.
   * @param rollupCategory - the category of rollup the result will go to
   * @param metric - the metric whose pushed values are aggregated, and under which the
   *     result is stored
   * @param countGenerator - generates the count for each pushed value, or null
   * @param aggregationType - the kind of aggregation to perform
   * @param tolerance - tolerance for missing values
   */
  private synchronized ValueAggregationProcessor enableRollup(
      RollupCategory rollupCategory,
      MetricEnum metric,
      ValueAggregatorGroup.CountGenerator<AggregationKey> countGenerator,
      ValueAggregatorGroup.Type aggregationType,
      Duration tolerance) {
    // Groups already built copy the builder's definitions, so a rollup added after the first push
    // would never reach them; this check forbids that.
    Preconditions.checkState(aggGroupMap.isEmpty(),
        "Too late. Metrics are already aggregating. Do this before you push()");
    ValueAggregatorGroup.Builder<AggregationKey> builder;
    // Locks builderMap itself as well as this instance, because the map is also read without the
    // instance lock in getOrCreateAggregatorGroup.
    synchronized (builderMap) {
      builder = builderMap.get(rollupCategory);
      if (builder == null) {
        builder = ValueAggregatorGroup.builder();
        builderMap.put(rollupCategory, builder);
      }
    }
    // Called outside the builderMap lock; the builder's underlying HashSet is not thread-safe, so
    // only the instance lock serializes concurrent additions.
    builder.add(metric, countGenerator, aggregationType, tolerance);
    return this;
  }

  public ValueAggregationProcessor enableRollup(RollupCategory rollupCategory,
                                                MetricEnum metric,
                                                ValueAggregatorGroup.Type aggregationType) {
    return enableRollup(rollupCategory, metric, null, aggregationType, defaultTolerance);
  }

  public ValueAggregationProcessor
      enableRollup(MetricRollupInfo rollupInfo) {
    return enableRollup(rollupInfo.rollupCategory,
        rollupInfo.metric,
        null,
        rollupInfo.aggregationType,
        defaultTolerance);
  }

  /**
   * variant of #enableRollup that performs average calculation using count
   * @param countMembers - the metrics the count is generated from; must not be empty
   */
  public ValueAggregationProcessor enableHadoopAverageRollup(RollupCategory rollupCategory,
                                                              MetricEnum metric,
                                                              Collection<MetricEnum> countMembers,
                                                              ValueAggregatorGroup.Type aggregationType) {
    // An empty member collection would leave the generator with nothing to count, so it is
    // rejected up front with IllegalArgumentException.
    Preconditions.checkArgument(!countMembers.isEmpty());
    HadoopAverageCountGenerator<AggregationKey> generator =
        new HadoopAverageCountGenerator<AggregationKey>("count generator " + metric, countMembers);
    return enableRollup(rollupCategory, metric, generator, aggregationType, defaultTolerance);
  }

  // starts saving aggregation results at each step
  public synchronized void start(Duration interval) {
    // Without any rollups no group can ever be created, so a timer would only write empty bulks.
    Preconditions.checkState(!builderMap.isEmpty(),
        "You should define the aggregations using enableRollup() first");
    // Restarting replaces the old timer; without this cancel, two timers would both write values
    // at their own intervals.
    stop(); // cancel a previously started timer
    timerInterval = interval;
    // Daemon thread, so a forgotten stop() does not keep the JVM alive. The first store happens
    // one full interval after start, not immediately.
    timer = new Timer(name, true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          // Uses the wall clock at fire time as the stored timestamp, so timestamps drift with
          // timer scheduling delays.
          storeAggregatedValues(new Instant());
        } catch (Throwable t) {
          // Keep the timer thread alive for the next scheduled interval
          LOG.warn("Exception in TimerTask.", t);
        }
      }
    }, interval.getMillis(), interval.getMillis());
  }

  public synchronized void stop() {
    // stop the timer that causes the aggregated values to be written
    if (timer != null) {
      // A cancelled Timer cannot be rescheduled; start() always creates a new one. The timer field
      // keeps the cancelled instance, so calling stop() again is harmless.
      timer.cancel();
      timerInterval = null;
    }
  }

  /**
   * Pushes values to the aggregators of the given rollup context, creating them on first use.
   * @return the number of values that were aggregated, 0 if no rollups are defined for the
   *     category
   */
  public int push(
      Instant timestamp,
      RollupCategory rollupCategory,
      String rollupCategoryKey,
      ContextType contextType,
      String contextKey,
      Map<MetricEnum, Double> values) {
    // This may create the group for the rollup context, after which enableRollup is no longer
    // allowed.
    ValueAggregatorGroup<AggregationKey> group = getOrCreateAggregatorGroup(
        new RollupContext(rollupCategory, rollupCategoryKey));
    if (group == null) { // no rollups defined for this category
      return 0;
    }

    AggregationKey context = new AggregationKey(contextType, contextKey);
    return group.push(timestamp, context, values);
  }

  /**
   * Stores the aggregated values in the persistent store, one entry per rollup context,
   * in the time series group of that context. Called periodically by the timer
   * set up in {@link #start}.
   *
   * @param timestamp The timestamp to use for the persistent store.
   */
  @VisibleForTesting
  public void storeAggregatedValues(Instant timestamp) {
    List<TimeSeriesStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals =
        Lists.newArrayList();
    // Iterating a ConcurrentHashMap is weakly consistent: contexts added during this loop may or
    // may not be written in this round, but no exception is thrown.
    for (Map.Entry<RollupContext, ValueAggregatorGroup<AggregationKey>> entry :
        aggGroupMap.entrySet()) {
      RollupContext rollupContext = entry.getKey();
      ValueAggregatorGroup<AggregationKey> group = entry.getValue();
      TimeSeriesStore.TimeSeriesGroupId<TimeSeriesCategories> id = tstore.lookupTimeSeriesGroup(
          rollupContext.category.toTimeSeriesCategories(), rollupContext.contextKey);
      // Skipped contexts keep their aggregators, so they are written on a later round, once the
      // time series group exists.
      if (id == null) {
        LOG.warn("Failed to save aggregated values for service " +
          rollupContext + "because the time series group is not created yet. " +
          "Your pipeline stage should intercept the service report and " +
          "create the time series group.");
        continue;
      }

      Map<MetricEnum, Double> values = group.getAggregateValues(timestamp);
      bulkVals.add(new TimeSeriesStore.WriteEntry<>(id, timestamp, values));
    }
    // All contexts go in one bulk write; this may be an empty list when no context has a group
    // yet.
    tstore.writeBulk(bulkVals, SOURCE_EVENT);
    // Records the wall-clock time of the write, not the given timestamp, so test calls with a
    // fixed instant still show a real save time.
    lastStoreTime = new Instant();
  }

  public int getNumRollupContexts() {
    return aggGroupMap.size();
  }

  public void reportState(PrintWriter writer) {
    writer.println("<strong>" + this + "</strong><hr>");
    // lastStoreTime is null until the first store; the output then depends on how the formatter
    // handles a null instant.
    writer.print("Last saved at " + JodaUtil.FORMATTER.print(lastStoreTime));
    // Copied to a local so the null check and its use see the same value while stop() may clear
    // the field concurrently.
    Duration interval = timerInterval;
    writer.println(" (with interval "
        + (interval == null ? "none" : interval.getStandardSeconds() + "s") + ")<br>");
    writer.println("<em>Configured categories:</em><ul>");
    // Read without the instance lock, so this could race with a concurrent enableRollup; in the
    // documented lifecycle, definitions are fixed before reporting.
    for (Map.Entry<RollupCategory, ValueAggregatorGroup.Builder<AggregationKey>> entry : builderMap
        .entrySet()) {
      writer.println("<li>" + entry.getKey() + "<br>");
      writer.println("<pre>" + entry.getValue() + "</pre></li>");
    }
    writer.println("</ul>");

    writer.println("<em>Rollup objects:</em><ul>");
    for (Map.Entry<RollupContext, ValueAggregatorGroup<AggregationKey>> entry : aggGroupMap.entrySet()) {
      writer.println("<li>" + entry.getKey() + "<br>");
      writer.println(entry.getValue() + "</li>");
    }
    writer.println("</ul>");
  }
}
