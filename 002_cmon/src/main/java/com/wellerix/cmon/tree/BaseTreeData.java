package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.CounterValueAggregator;
import com.wellerix.cmon.firehose.GaugeValueAggregator;
import com.wellerix.cmon.firehose.GaugeValueAggregator2;
import com.wellerix.cmon.firehose.ValueAggregator;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.enterprise.IndentableStringBuilder;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Abstract class for tree data. Contains methods for classes that contain
* shared protected tree data.
*/
abstract class BaseTreeData {

  /**
   * Possible states for the node in the activity monitoring tree.
   */
  static enum TreeState {
    /**
     * Only RUNNING accepts new metrics. Both FINISHED states count as completed for final values
     * and time fallbacks.
     */
    RUNNING,
    FINISHED,
    FINISHED_AND_CLOSED;

    public boolean isCompletedState() {
      return this == FINISHED || this == FINISHED_AND_CLOSED;
    }
  }

  private static final Logger LOG =
  LoggerFactory.getLogger(BaseTreeData.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  /**
   * The default is false, which selects GaugeValueAggregator2. It is read once at class load from
   * a JVM system property, so changing it needs a restart.
   */
  final private static boolean USE_GAUGE_AGGREGATOR_1 =
      Boolean.getBoolean(BaseTreeData.class.getName() + ".USE_GAUGE_AGGREGATOR_1");
  /**
   * Create gauge and counter aggregators, that are single instances for
   * the metrics provided.
   */
  protected static <T> ImmutableMap<MetricEnum, ValueAggregator<T>> createAggregators(
      ImmutableSet<MetricEnum> gaugeAggregatedMetrics,
      ImmutableSet<MetricEnum> counterAggregatedMetrics) {
    ImmutableMap.Builder<MetricEnum, ValueAggregator<T>> b = ImmutableMap.builder();
    for (MetricEnum m : gaugeAggregatedMetrics) {
      ValueAggregator<T> agg;
      if (USE_GAUGE_AGGREGATOR_1) {
        agg = new GaugeValueAggregator<>(ActivityMonitoringTree.DEFAULT_AGGREGATOR_TOLERANCE);
      } else {
        agg = new GaugeValueAggregator2<>(ActivityMonitoringTree.DEFAULT_AGGREGATOR_TOLERANCE);
      }
      b.put(m, agg);
    }
    for (MetricEnum m : counterAggregatedMetrics) {
      b.put(m, new CounterValueAggregator<T>(ActivityMonitoringTree.DEFAULT_AGGREGATOR_TOLERANCE,
              CounterValueAggregator.IncludeFirstCounter.YES));
    }
    return b.build();
  }

  /**  Aggregated and cached attribute values */
  protected final Map<MetricEnum, DirtyMarker<String>> attrMap = Maps.newHashMap();
  /**  Aggregated and cached metric values */
  protected final Map<MetricEnum, DirtyMarker<Double>> metricMap = Maps.newHashMap();
  /** The database id, may be null */
  protected Long databaseId;
  /**
   * Represents whether the tree is finished and flushed or not. If the
   * tree is still running, then updates should still be accepted for example.
   */
  protected TreeState state = TreeState.RUNNING;
  /** The time at which this object is expired from memory */
  private Instant expirationDate;
  /** Reentrant lock used for persisting of this object. */
  private final Lock persistenceLock = new ReentrantLock();
  /** The tree that this object ultimately belongs to */
  protected final ActivityMonitoringTree tree;

  /** The timestamp for the most recent update */
  private Instant lastUpdate = new Instant();
  /**
   * Flag to indicate to the persistence queue thread that new updates have be
   * seen since the last persistence round. This is used to decide if
   * we should attempt to persist it again.
   */
  private boolean isUpdatedSinceLastSave;
  /**
   * The most recent time at which a time series record was written for this
   * object. This is used to throttle the number of time series records for
   * jobs and attemps.
   */
  private Instant lastWroteTimeSeries;

  /**
   * Constructor
   * @param tree
   */
  public BaseTreeData(ActivityMonitoringTree tree) {
    this.tree = tree;
  }

  /**
   * Apply the metric to the internal tree state.
   *
   * NOTE: The lock must be held on this object.
   *
   * @param mv a single metric
   */
  protected void receiveMetric(MetricValue mv) {
    Preconditions.checkState(Thread.holdsLock(this));

    MetricEnum metric =
        MetricSchema.getCurrentSchema().getMetricInfo(mv.getId()).getMetricEnum();
    // A metric id the current schema does not map to an enum is dropped, not stored under a null
    // key.
    if (metric == null) {
      LOG.debug("Skipping value with unknown metric: {}", mv);
      return;
    }
    // Update the relevant cache values.
    Double val = ActivityMonitoringTree.coerceToDouble(mv.getValue());
    if (val != null) {
      DirtyMarker<Double> dm = getMetricMap().get(metric);
      if (dm == null) {
        getMetricMap().put(metric, DoubleDirtyMarker.of(val));
      } else {
        // Reusing the existing marker keeps its database id, so later persistence updates the same
        // row instead of inserting a new one.
        dm.setValue(val);
      }
    } else if (mv.getValue() instanceof String) {
      DirtyMarker<String> dm = getAttrMap().get(metric);
      String v = mv.getValue().toString();
      if (dm == null) {
        getAttrMap().put(metric, GenericDirtyMarker.of(v));
      } else {
        dm.setValue(v);
      }
    }
  }

  /**
   * Write a map of entries into sb, indenting the output. The goal is to
   * provide a dump of the data contained in the tree for debug purposes.
   *
   * NOTE: The lock must be held before calling this method.
   *
   * @param sb
   * @param data
   */
  protected void toBigStringMap(IndentableStringBuilder sb, Map<MetricEnum, ?> data) {
    Preconditions.checkState(Thread.holdsLock(this));
    sb.indent();
    for (Map.Entry<MetricEnum, ?> e : data.entrySet()) {
      sb.append(e.getKey().toString());
      sb.appendNoIndent(" -> ");
      // A null map value would throw NullPointerException here.
      sb.appendNoIndent(e.getValue().toString());
      sb.appendNoIndent("\n");
    }
    sb.dedent();
  }

  /** @return the map backing the attribute aggregations */
  Map<MetricEnum, DirtyMarker<String>> getAttrMap() {
    Preconditions.checkState(Thread.holdsLock(this));
    return attrMap;
  }

  /** @return the map backing the metric aggregations */
  Map<MetricEnum, DirtyMarker<Double>> getMetricMap() {
    Preconditions.checkState(Thread.holdsLock(this));
    return metricMap;
  }

  /**
   * @return The database ID for this object, or null if it has yet to be
   *         persisted.
   */
  Long getDatabaseId() {
    Preconditions.checkState(Thread.holdsLock(this));
    return databaseId;
  }

  /**
   * Set the database ID for this object.
   * @param databaseId the database ID
   */
  void setDatabaseId(Long databaseId) {
    Preconditions.checkState(Thread.holdsLock(this));
    this.databaseId = databaseId;
  }

  /** @return the lock that should be held while the object is persisted */
  Lock getPersistenceLock() {
    return persistenceLock;
  }

  TreeState getState() {
    Preconditions.checkState(Thread.holdsLock(this));
    return state;
  }

  Instant getExpirationDate() {
    Preconditions.checkState(Thread.holdsLock(this));
    return expirationDate;
  }

  void setExpirationDate(Instant expirationDate) {
    Preconditions.checkState(Thread.holdsLock(this));
    this.expirationDate = expirationDate;
  }

  void setState(TreeState state) {
    Preconditions.checkState(Thread.holdsLock(this));
    this.state = state;
  }

  Instant getLastUpdate() {
    Preconditions.checkState(Thread.holdsLock(this));
    return lastUpdate;
  }

  void setLastUpdate(Instant lastUpdate) {
    Preconditions.checkState(Thread.holdsLock(this));
    // The comparison is by reference, not by equals. A new Instant with the same millis still
    // marks the object dirty.
    if (lastUpdate != this.lastUpdate) {
      setUpdatedSinceLastSave(true);
      this.lastUpdate = lastUpdate;
    }
  }

  /**
   * true if dirty
   */
  boolean isUpdatedSinceLastSave() {
    Preconditions.checkState(Thread.holdsLock(this));
    return isUpdatedSinceLastSave;
  }

  /**
   * Clear/set dirty bit.
   * @param updatedSinceLastSave
   */
  void setUpdatedSinceLastSave(boolean updatedSinceLastSave) {
    Preconditions.checkState(Thread.holdsLock(this));
    isUpdatedSinceLastSave = updatedSinceLastSave;
  }

  /**
   * Utility method to convert a list of FhMetric objects into our local
   * metric value objects.
   *
   * @param metrics the encoded metrics
   * @return the decoded metrics
   */
  List<MetricValue> convertFhMetrics(List<FhMetric> metrics) {
    List<MetricValue> metricValues = Lists.newArrayListWithExpectedSize(metrics.size());
    for (FhMetric fhm : metrics) {
      MetricValue mv = fhm.toMetricValue();
      metricValues.add(mv);
    }
    return metricValues;
  }

  /**
   * Should a time series record be written at the given time? If true,
   * lastWroteTimeseries is updated to now.
   */
  public boolean shouldWriteTimeSeries(Instant now, Duration interval) {
    // The first call always writes. After that, a write happens once now reaches last write plus
    // interval. For example, with a 60s interval and last write at t=100s, the next write happens
    // at t>=160s.
    if (lastWroteTimeSeries == null ||
        now.compareTo(lastWroteTimeSeries.plus(interval)) >= 0) {
      // This method mutates state without any lock check, unlike the other accessors here.
      lastWroteTimeSeries = now;
      return true;
    }
    return false;
  }

  /**
   * Get a string-valued attribute value
   * @param metric metric name
   * @return value for the metric
   */
  protected String getAttributeValue(MetricEnum metric) {
    DirtyMarker<String> dm = attrMap.get(metric);
    if (dm == null) {
      return null;
    } else {
      return dm.getValue();
    }
  }

  /**
   * Gets any object-specific metrics that should be recorded when this object
   * is expired. Each subclass of BaseTreeData should implement this method to
   * add the metrics specific to that type of object (job, attempt, task, etc).
   *
   * @return The MetricEnums and values for this BaseTreeData object.
   */
  public Map<MetricEnum, DirtyMarker<Double>> getFinalMetricValues() {
    Preconditions.checkState(Thread.holdsLock(this));
    // Completed objects return fresh maps, so subclasses can add entries to the result without
    // touching shared state.
    if (getState().isCompletedState()) {
        // Completed objects report zero CPU usage.
        Map<MetricEnum, DirtyMarker<Double>> finalMetrics = Maps.newHashMap();
        finalMetrics.put(MetricEnum.CPU_USER, DoubleDirtyMarker.of(0d));
        finalMetrics.put(MetricEnum.CPU_SYSTEM, DoubleDirtyMarker.of(0d));
        return finalMetrics;
      }
    return Maps.newHashMap();
  }

  /**
   * Gets an {@link org.joda.time.Instant} object equivalent to the value of
   * the {@link MetricEnum} that is provided, looked up in the metricMap.
   * If it has no positive value and this object is completed, the value of
   * defaultTimeMetric is used, or the current time if that is missing too.
   *
   * Note: This is called by {@link JobTreeData} (through {@link JobTreeData#getStartTime()}
   * and {@link JobTreeData#getEndTime()}) and {@link AttemptTreeData} (through
   * {@link AttemptTreeData#getStartTime()} and {@link AttemptTreeData#getEndTime()}).
   *
   * When falling back, this method sets {@code this} {@link BaseTreeData}
   * object as if it has been updated since the last save, so that it can be
   * dirty.
   *
   * @param metricEnum The metric to look up in the metricMap.
   * @param defaultTimeMetric The metric used if metricEnum has no valid
   * value and the object is completed. May be null.
   * @param id Identifier of this object used in log messages.
   * @return The Instant equivalent or null if it doesn't have it and the
   * object is not completed.
   */
  protected Instant getMetricValueInstant(MetricEnum metricEnum,
      MetricEnum defaultTimeMetric, String id) {
    Preconditions.checkState(Thread.holdsLock(this));

    DirtyMarker<Double> val = metricMap.get(metricEnum);
    if (val != null) {
      // Stored values are epoch millis held as doubles and truncated to long. Zero or negative
      // values count as absent.
      long instant = val.getValue().longValue();
      if (instant > 0) {
        return new Instant(instant);
      }
    }

    if (getState().isCompletedState()) {
      StringBuilder sb = new StringBuilder();
      sb.append(id);
      if (null == val) {
        sb.append(" is done without having metric id ");
      } else {
        sb.append(" is done with an invalid metric value ")
            .append(val.getValue().longValue())
            .append(" for metric id ");
      }
      sb.append(metricEnum.getUniqueMetricId());
      THROTTLED_LOG.debug(sb.toString());

      Instant ret = null;
      // A null defaultTimeMetric looks up the null key. The HashMap allows this, returns null and
      // falls back to now.
      DirtyMarker<Double> endTimeMs = metricMap.get(defaultTimeMetric);
      if ((null != endTimeMs) && (endTimeMs.getValue().longValue() > 0)) {
        ret = new Instant(endTimeMs.getValue().longValue());
      } else {
        // Fall back to now.
        ret = new Instant();
      }
      // The fallback value is computed, not stored, so the object is marked dirty to make the next
      // save record the derived time.
      setUpdatedSinceLastSave(true);
      return ret;
    }
    return null;
  }

  /** @return the start time for this object */
  public abstract Instant getStartTime();

  /** @return the end time for this object */
  public abstract Instant getEndTime();

  /**
   * Remove the given object from the aggregators of the given metrics.
   * @param attemptData
   * @param aggregators
   * @param metrics
   */
  static <T> void removeFromAggregators(T attemptData,
      Map<MetricEnum, ValueAggregator<T>> aggregators, Iterable<MetricEnum> metrics) {
    for (MetricEnum metric : metrics) {
      // Every metric listed must have an aggregator in the map, or get returns null and this
      // throws NullPointerException.
      aggregators.get(metric).remove(attemptData);
    }
  }
}
