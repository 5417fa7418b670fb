package com.wellerix.cmf.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Builds the attribute map of an event. A later put under the same key replaces the earlier
 * values.
 */
public class EventAttributeMapBuilder {
  private final Map<String, List<String>> attributes;

  public EventAttributeMapBuilder() {
    this.attributes = Maps.newHashMap();
  }

  /**
   * Starts from a copy of the given attributes; the given map is not changed.
   */
  public EventAttributeMapBuilder(Map<String, List<String>> attributes) {
    // This is a shallow copy: the value lists are shared with the given map.
    this.attributes = Maps.newHashMap(attributes);
  }

  public EventAttributeMapBuilder put(EventAttribute attribute, String value) {
    return put(attribute.name(), value);
  }

  public EventAttributeMapBuilder put(EventAttribute attribute, List<String> values) {
    // The list is stored as given, not copied, so later changes to it show in every built map.
    attributes.put(attribute.name(), values);
    return this;
  }

  public EventAttributeMapBuilder put(String attribute, List<String> values) {
    attributes.put(attribute, values);
    return this;
  }

  public EventAttributeMapBuilder put(String attribute, String value) {
    // A null value gives a one-element list holding null, which EventUtil reads as absent.
    attributes.put(attribute, Lists.newArrayList(value));
    return this;
  }

  /**
   * Returns a new map on each call.
   */
  public Map<String, List<String>> build() {
    // The outer map is new, but its value lists are the ones held here.
    return Maps.newHashMap(attributes);
  }
}
