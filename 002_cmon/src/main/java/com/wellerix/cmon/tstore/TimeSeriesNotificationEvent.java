package com.wellerix.cmon.tstore;

import com.wellerix.cmon.kaiser.BaseTimeSeriesEvent;
import com.wellerix.cmon.kaiser.TimeSeriesDataEvent;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.joda.time.Instant;

/**
 * {@link com.wellerix.cmon.kaiser.BaseTimeSeriesEvent} used for internal notifications that data for a specific
 * {@link org.joda.time.Instant} for a specific entity of some type has been updated.
 */
// TODO: would be great if we can serialize this into protocol buffer.
public class TimeSeriesNotificationEvent<U extends MetricDescription>
  extends TimeSeriesDataEvent<TimeSeriesEntity, U> {
  /**
   * Carries any number of instants, each mapping entities to the metrics updated for them, plus
   * the events that caused it.
   */
  public TimeSeriesNotificationEvent(ImmutableMap<Instant, ImmutableMap<TimeSeriesEntity,
    ImmutableSet<U>>> entries, ImmutableSet<BaseTimeSeriesEvent> parentEvents) {
    super(entries, parentEvents);
  }

  /**
   * Single-entry form for one entity at one instant; no parent events are passed.
   */
  public TimeSeriesNotificationEvent(TimeSeriesEntity id, Instant when, ImmutableSet<U> metrics) {
    super(ImmutableMap.of(when, ImmutableMap.of(id, metrics)));
  }

  /**
   * Builder whose create hook makes the base builder return this event type rather than the
   * generic data event.
   */
  public static class Builder<U extends MetricDescription>
    extends TimeSeriesDataEvent.Builder<TimeSeriesEntity, U, TimeSeriesNotificationEvent<U>> {

    @Override
    protected TimeSeriesNotificationEvent<U> create(ImmutableMap<Instant, ImmutableMap<TimeSeriesEntity, ImmutableSet<U>>> entries,
                                                    ImmutableSet<BaseTimeSeriesEvent> parentEvents) {
      return new TimeSeriesNotificationEvent<U>(entries, parentEvents);
    }
  }
}
