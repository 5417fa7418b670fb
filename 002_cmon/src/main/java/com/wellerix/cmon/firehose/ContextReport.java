package com.wellerix.cmon.firehose;

import com.wellerix.cmon.DBQuery;
import com.wellerix.cmon.DatabaseManager;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.MetricContext;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a report for a context.
 * A context may be from any level in the hierarchy.
 * The primary purpose is to hold aggregated metrics for a context.
 *
 * For aggregated reports, the context is null. Any calls to getContext will return null.
 */
public class ContextReport<CtxType extends MetricContext, MetricType extends FhMetric> {
  static final Logger LOG = LoggerFactory.getLogger(ContextReport.class);
  /**
   * Default starting capacity of the per-metric map when no better hint is given.
   */
  static final int DEFAULT_NUM_METRICS_HINT = 16;

  /**
   * The MetricContext that this report belongs to, along with all of its metrics.
   * Used for serialization back to clients. If null, this is an aggregate context report over
   * multiple of MetricContexts (such as hostname or category)
   */
  protected volatile CtxType metricCtx;
  /**
   * To simplify maintenance, we store it here as well.
   * Needs to be the same as metricCtx.getContextKey()
   */
  protected final String contextKey;
  /**
   * Whether this is simply an aggregated report or an actual context.
   */
  private boolean isAggregate;
  /**
   * Counts how many updates have been performed.
   * When generation and savedGeneration are not the same, we are dirty.
   * {@link #dirty()}
   * {@link #isDirty()}
   */
  private final AtomicInteger generation;
  /**
   * Holds the generation seen at the start of the last save; updates made during a save leave the
   * report dirty.
   */
  private volatile int savedGeneration;

  /**
   * Key: metricId.
   * This is a cache, and may not necessarily be the same as
   * the content in the database.
   */
  private final ConcurrentHashMap<Integer, MetricType> statMap;

  ContextReport(String contextKey, int numMetricsHint) {
    this.contextKey = contextKey;
    statMap = new ConcurrentHashMap<Integer, MetricType>(
                                numMetricsHint, 0.7f, 2);
    generation = new AtomicInteger(0);
    savedGeneration = 0;
  }

  public String getContextKey() {
    return contextKey;
  }

  protected void dirty() {
    generation.incrementAndGet();
  }

  public boolean isDirty() {
    return generation.get() != savedGeneration;
  }

  @Override
  public String toString() {
    StringBuilder res = new StringBuilder("ContextReport for ")
        .append("{").append(this.metricCtx).append("}")
        .append(this.isAggregate ? " (aggregated) " : " (not aggregated) ")
        .append("with metrics [ ");
    for (int i: statMap.keySet()) {
      res.append(i).append(" ");
    }
    res.append("]");
    return res.toString();
  }

  /**
   * This should ONLY be called on non-aggregated contexts.
   */
  public void setContext(CtxType ctx) {
    if (this.isAggregate) {
      throw new RuntimeException("Aggregated report " + this + " may not contain context " + ctx);
    }
    LOG.debug("Adding context " + ctx + " for " + this);
    this.metricCtx = ctx;
  }

  public CtxType getContext() {
    return metricCtx;
  }

  public void setIsAggregate() {
    this.isAggregate = true;
    this.metricCtx = null;
  }

  /**
   * metricCtx is null if this is an aggregated context.
   */
  public boolean isAggregate() {
    return this.isAggregate;
  }

  /**
   * This method merges the new metric with the existing one
   * for its metric id. {@link #populateFromDB(List)}
   *
   * Older metrics than the one already stored are ignored.
   *
   * @return true if the metric is newly added/updated,
   *         false if it has been ignored (for some reason) or is a duplicate
   */
  public boolean mergeMetric(MetricType stat) {
    // The report is marked dirty even when the merge is rejected as outdated, so a save may run
    // with nothing new.
    boolean res = mergeMetricNoDirty(stat);
    dirty();
    return res;
  }

  /**
   * Implementation of {@link #mergeMetric(FhMetric)} which does not
   * call {@link #dirty()}
   */
  private boolean mergeMetricNoDirty(MetricType stat) {
    // Aggregate reports can have a null key and accept metrics from any context.
    if (contextKey != null) {
      Preconditions.checkArgument(stat.getContextKey().equals(this.contextKey));
    }
    boolean res = true;
    Preconditions.checkNotNull(stat);

    MetricType prev;
    // A clone is stored, so later changes to the caller's object do not reach the cache.
    prev = putIfAbsent(stat);

    if (prev != null) {
      // The stored copy is merged in place; equal timestamps count as newer and are merged.
      res = mergeOneMetric(prev, stat);
    }
    if (res && LOG.isDebugEnabled()) {
      LOG.debug("Added stat to " + this + " -- " + stat);
    }
    return res;
  }

  /**
   * Populate the context with metrics loaded from the database.
   * This is only appropriate when the cached version is empty.
   * @param stats the stats to merge into this report.
   */
  public void populateFromDB(List<MetricType> stats) {
    // Merging is skipped when data is loaded from the database, so the report stays clean after
    // loading.
    Preconditions.checkState(this.statMap.isEmpty());
    for (MetricType stat : stats) {
      mergeMetricNoDirty(stat);
    }
  }

  /**
   * Difference from mergeMetric: no merging is performed; a clone of the
   * metric replaces any stored metric with the same id, unless the stored
   * one is newer.
   */
  public boolean storeMetric(MetricType stat) {
    if (contextKey != null) {
      Preconditions.checkArgument(stat.getContextKey().equals(this.contextKey));
    }

    MetricType prev = statMap.get(stat.getMetricId());
    // An equal timestamp replaces the stored metric; only strictly older ones are rejected.
    if (prev != null && stat.getTimestamp().before(prev.getTimestamp())) {
      // may be old data from the metricCache is trying to merge in
      if (stat.isObserved()) {
        LOG.debug(this.contextKey + " received outdated " + stat + " -- currently " + prev);
      }
      return false;
    }
    statMap.put(stat.getMetricId(), (MetricType) stat.clone());
    dirty();
    return true;
  }

  /**
   * @return null if the the putting was successful, otherwise the preexisting value.
   */
  private MetricType putIfAbsent(MetricType stat) {
    Integer key = stat.getMetricId();
    return statMap.putIfAbsent(key, (MetricType) stat.clone());
  }

  /**
   * @param curr already exists in this.statMap; other is the "candidate".
   * Merges these two metrics across time.
   * @return true if successfully merged, false if other is older data.
   */
  protected boolean mergeOneMetric(MetricType curr, MetricType other) {
    if (!other.getTimestamp().before(curr.getTimestamp())) {
      return curr.mergeAcrossTime(other);
    } else {
      if (other.isObserved()) {
        LOG.debug(this.contextKey + " received outdated " + other + " -- currently " + curr);
      }
      return false;
    }
  }
  /**
   * Used to combine multiple ContextReports -- merge them across same metric for different contexts.
   * This should only be called on an aggregated context.
   */
  public void addAcrossContext(Collection<MetricType> other) {
    for (MetricType stat : other) {
      addAcrossContext(stat);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Combined two reports:\n    " + this);
    }
  }
  public void addAcrossContext(MetricType stat) {
    // Metrics that do not support rollup are never added to an aggregate report.
    if (!stat.getMetricInfo().supportsRollup()) {
      return;
    }
    // The first contribution for an id is stored as a clone; later ones are summed into that
    // clone.
    MetricType prev = putIfAbsent(stat);

    if (prev != null) {
      prev.addAcrossContext(stat);
    }
    dirty();
  }

  public Collection<MetricType> getAllStats() {
    // This is a live view of the concurrent map, so callers may see updates made while they
    // iterate.
    return this.statMap.values();
  }

  public boolean isEmpty() {
    return statMap.isEmpty();
  }

  public MetricType getMetricId(int metricId) {
    return statMap.get(metricId);
  }

  public boolean hasMetricId(int metricId) {
    return statMap.containsKey(metricId);
  }

  /**
   * Writes all of the metrics in this context to the DB.
   * statMap can be modified concurrently, so just save everything at once.
   * This method is synchronized, so only one saver thread can operate at a time.
   */
  public synchronized void save() {
    EntityManager em = null;
    Class<? extends FhMetric> klass = null;
    Map<Integer, FhMetric> savedStats = null;
    // The generation is read before saving, so updates that arrive mid-save keep the report dirty
    // for the next save.
    int currGeneration = generation.get();
    try {
      for (MetricType stat : getAllStats()) {
        if (em == null) { // no instantiation overhead if there's nothing to save.
          // The class of the first metric is used to query all saved rows, so all metrics in one
          // report must share a class.
          klass = (Class<? extends FhMetric>) stat.getClass();

          em = DatabaseManager.getSingleton().createEntityManager();
          em.getTransaction().begin();
          savedStats = loadSavedStats(em, klass);
        }

        // May be null when this metric id has no saved row yet.
        FhMetric dbCurr = savedStats.get(stat.getMetricId());

        stat.saveAsLatestStat(em, dbCurr);
      }

      if (em != null) {
        // An exception before commit rolls back the transaction and closes the entity manager,
        // and savedGeneration is not advanced.
        em.getTransaction().commit();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Saved " + this);
        }
      }
    } finally {
      if (em != null) {
        if (em.getTransaction().isActive()) {
          em.getTransaction().rollback();
        }
        em.close();
      }
    }

    // after saving everything from an atomic context, mark it as clean
    savedGeneration = currGeneration;
  }

  private Map<Integer, FhMetric> loadSavedStats(EntityManager em,
      Class<?> klass) {
    // The latest saved rows are indexed by metric id so each cached metric can find its row in one
    // lookup.
    List<FhMetric> saved = DBQuery.getLatestStats(em, klass, contextKey);
    Map<Integer, FhMetric> res = new HashMap<Integer, FhMetric>(saved.size());
    for (FhMetric metric : saved) {
      res.put(metric.getMetricId(), metric);
    }
    return res;
  }

  /**
   * A factory for making typed versions of the above.
   */
  public static class Factory<CtxType extends MetricContext, MetricType extends FhMetric>
  implements ContextReportFactory<CtxType, MetricType> {

    private int statMapSizeHint;
    private final Class<CtxType> ctxClass;
    private final Class<MetricType> metricClass;
    public Factory(Class<CtxType> ctxClass, Class<MetricType> metricClass, int statMapSizeHint) {
      this.ctxClass = ctxClass;
      this.metricClass = metricClass;
      this.statMapSizeHint = statMapSizeHint;
    }

    @Override
    public ContextReport<CtxType, MetricType> makeReport(String contextKey) {
      return new ContextReport<CtxType, MetricType>(contextKey, statMapSizeHint);
    }

    @Override
    public Class<CtxType> getContextClass() {
      return ctxClass;
    }

    @Override
    public Class<MetricType> getMetricClass() {
      return metricClass;
    }

    @Override
    public void setStatMapSizeHint(int statMapSizeHint) {
      // Only reports made after this call use the new size hint.
      this.statMapSizeHint = statMapSizeHint;
    }

  }
}
