package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;

/**
 * The kind of source an event comes from, stored in its CATEGORY attribute.
 */
public enum EventCategory {
  /**
   * CATEGORY holds these names; EventUtil.getCategory gives null for any other text.
   */
  HEALTH_CHECK,
  ACTIVITY_EVENT,
  HBASE;

  /**
   * The names of all categories, in declaration order.
   */
  public static final ImmutableList<String> STRING_VALUES;

  static {
    ImmutableList.Builder<String> names = ImmutableList.builder();
    for (EventCategory category : values()) {
      names.add(category.name());
    }
    STRING_VALUES = names.build();
  }
}
