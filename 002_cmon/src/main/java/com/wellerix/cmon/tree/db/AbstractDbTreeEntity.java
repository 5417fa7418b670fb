package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MetricEnum;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;

/**
 * Base of the tree database's entities (activities and attempts): a named entity with a begin and
 * an end, and its last metric values keyed by unique metric id.
 */
public abstract class AbstractDbTreeEntity<L extends AbstractDbLastMetricValue> {
  private long id;
  private String name;
  private Instant begin;
  private Instant end;
  /**
   * Keyed by unique metric id, so each metric has at most one last value.
   */
  private Map<Integer, L> lastMetricValues = Maps.newHashMap();

  /** A new last-metric value, linked back to this entity. */
  public abstract L createLMV();

  /** Creates the last-metric value of the metric and keeps it among this entity's values. */
  public L addLastMetricValue(MetricEnum metric, Instant timestamp, double value) {
    L lmv = createLMV();
    lmv.setMetric(metric);
    lmv.setTimestamp(timestamp);
    lmv.setValue(value);
    lastMetricValues.put(metric.getUniqueMetricId(), lmv);
    return lmv;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Instant getBegin() {
    return begin;
  }

  public void setBegin(Instant begin) {
    this.begin = begin;
  }

  public Instant getEnd() {
    return end;
  }

  public void setEnd(Instant end) {
    this.end = end;
  }

  /**
   * Returns the live map, so changes made through it change this entity.
   */
  public Map<Integer, L> getLastMetricValues() {
    return lastMetricValues;
  }

  /**
   * Replaces the whole map, including any values added before.
   */
  public void setLastMetricValues(Map<Integer, L> lastMetricValues) {
    this.lastMetricValues = lastMetricValues;
  }
}
