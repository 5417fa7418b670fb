package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.joda.time.Instant;

/**
 * An event telling that data was written: per instant, the entities and the metrics written for
 * each of them.
 */
public class TimeSeriesDataEvent<T, U extends MetricDescription> extends BaseTimeSeriesEvent {
  /**
   * Keyed by instant, then by entity. Each entity maps to the set of metrics written for it at
   * that instant.
   */
  private final ImmutableMap<Instant, ImmutableMap<T, ImmutableSet<U>>> entries;

  public TimeSeriesDataEvent(ImmutableMap<Instant, ImmutableMap<T, ImmutableSet<U>>> entries) {
    this.entries = entries;
  }

  public TimeSeriesDataEvent(ImmutableMap<Instant, ImmutableMap<T, ImmutableSet<U>>> entries,
                             ImmutableSet<BaseTimeSeriesEvent> parentEvents) {
    super(parentEvents);
    this.entries = entries;
  }

  /**
   * Builder of data events; subclasses make it create their own event type.
   */
  public abstract static class Builder<T, U extends MetricDescription,
      E extends TimeSeriesDataEvent<T, U>> {
    /**
     * Each subclass returns its own event type E, so code written against the builder gets the
     * concrete event back.
     */
    protected abstract E create(ImmutableMap<Instant, ImmutableMap<T, ImmutableSet<U>>> entries,
                                ImmutableSet<BaseTimeSeriesEvent> parentEvents);
  }
}
