package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;

/**
 * How much an event matters, from least to most: callers compare severities by ordinal.
 */
public enum EventSeverity {
  /**
   * Inserting or reordering constants changes how every stored severity ranks against the others.
   */
  INFORMATIONAL,
  IMPORTANT,
  CRITICAL;

  /**
   * The names of all severities, in declaration order.
   */
  public static final ImmutableList<String> STRING_VALUES;

  static {
    ImmutableList.Builder<String> names = ImmutableList.builder();
    for (EventSeverity severity : values()) {
      names.add(severity.name());
    }
    STRING_VALUES = names.build();
  }
}
