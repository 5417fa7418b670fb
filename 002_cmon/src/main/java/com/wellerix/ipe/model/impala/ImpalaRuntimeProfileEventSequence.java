package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TEventSequence;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A named sequence of labelled events, such as the "Query Timeline". Timestamps are nanoseconds
 * since the sequence started.
 */
public class ImpalaRuntimeProfileEventSequence {
  private final String name;
  private final List<Event> events;

  public ImpalaRuntimeProfileEventSequence(TEventSequence sequence) {
    Preconditions.checkNotNull(sequence);
    this.name = sequence.getName();
    ImmutableList.Builder<Event> b = ImmutableList.builder();
    // Only pairs present in both lists become events; extra labels or timestamps are dropped.
    int n = Math.min(sequence.getTimestampsSize(), sequence.getLabelsSize());
    for (int i = 0; i < n; i++) {
      b.add(new Event(sequence.getLabels().get(i), sequence.getTimestamps().get(i)));
    }
    this.events = b.build();
  }

  public String getName() {
    return name;
  }

  public List<Event> getEvents() {
    return events;
  }

  /**
   * Returns the first event whose label starts with the given prefix, or null.
   */
  public Event findEvent(String labelPrefix) {
    for (Event e : events) {
      if (e.getLabel().startsWith(labelPrefix)) {
        return e;
      }
    }
    return null;
  }

  public static class Event {
    private final String label;
    private final long timestamp;

    public Event(String label, long timestamp) {
      this.label = label;
      this.timestamp = timestamp;
    }

    public String getLabel() {
      return label;
    }

    public long getTimestamp() {
      return timestamp;
    }
  }
}
