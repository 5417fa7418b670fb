/*
 * Base type for time series events. Each event gets a numeric ID at construction from a counter
 * shared by all instances, and may carry a set of parent events. toString prints the class name,
 * the ID and the IDs of any parents.
 */
package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseTimeSeriesEvent {

  /**
   * Static, so every subclass draws from one sequence; the atomic increment keeps IDs from
   * repeating when events are built on several threads.
   */
  private static final AtomicLong globalEventCounter = new AtomicLong();
  /**
   * The first event gets 0, the next 1, and so on, in construction order.
   */
  private final long eventId = globalEventCounter.getAndIncrement();
  /**
   * Null means no parents; callers of getParentEvents must handle null.
   */
  private final ImmutableSet<BaseTimeSeriesEvent> parentEvents;

  public BaseTimeSeriesEvent() {
    this.parentEvents = null;
  }

  public BaseTimeSeriesEvent(BaseTimeSeriesEvent parentEvent) {
    // A null parent is stored as null rather than as an empty set.
    this.parentEvents = parentEvent == null ? null : ImmutableSet.of(parentEvent);
  }

  public BaseTimeSeriesEvent(ImmutableSet<BaseTimeSeriesEvent> parentEvents) {
    this.parentEvents = parentEvents;
  }

  public String getEventType() {
    return getClass().getSimpleName();
  }

  public ImmutableSet<BaseTimeSeriesEvent> getParentEvents() {
    return parentEvents;
  }

  public long getEventId() {
    return eventId;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(this.getClass().getName());
    sb.append(", id=");
    sb.append(eventId);
    // With parents, the output looks like "Name, id=5, parents=2,3"; with no parents, the parents
    // section is left out.
    if (parentEvents != null) {
      sb.append(", parents=");
      Iterator<BaseTimeSeriesEvent> it = parentEvents.iterator();
      while (it.hasNext()) {
        sb.append(it.next().getEventId());
        if (it.hasNext()) {
          sb.append(",");
        }
      }
    }

    return sb.toString();
  }

}
