/*
 * Holds an event's text, time and attributes exactly as passed, for callers that build events
 * directly or through subclasses such as LogEvent.
 */
package com.wellerix.cmf.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An event that holds what it is given; the attribute map is kept as passed.
 */
public class SimpleEvent implements Event {
  private final String content;
  private final Date timestamp;
  private final Map<String, List<String>> attributes;

  public SimpleEvent(String content, Date timestamp, Map<String, List<String>> attributes) {
    // All three must be non-null; the map and the Date are kept by reference, so later changes to
    // them show through the getters.
    Preconditions.checkNotNull(content);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(attributes);
    this.content = content;
    this.timestamp = timestamp;
    this.attributes = attributes;
  }

  @Override
  public String getContent() {
    return content;
  }

  @Override
  public Date getTimestamp() {
    return timestamp;
  }

  @Override
  public Map<String, List<String>> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    // Prints all three fields, with the attributes in the map's own order.
    return MoreObjects.toStringHelper(this)
        .add("content", content)
        .add("timestamp", timestamp)
        .add("attributes", attributes)
        .toString();
  }
}
