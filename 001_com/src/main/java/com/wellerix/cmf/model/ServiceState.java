/*
 * Service states, each with a numeric value and short and long label keys. The values do not
 * follow declaration order, so every lookup goes through maps keyed by value or by name, built at
 * class load. Strict lookups return null on a miss and safe ones return UNKNOWN. Only RUNNING and
 * STARTING pass a config staleness status through.
 */
package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableMap;

/**
 * States for a service. These include transient states.
 */
public enum ServiceState {
  /**
   * Declared first but given value 5, so its ordinal (0) and its value differ; UNKNOWN holds value
   * 0.
   */
  HISTORY_NOT_AVAILABLE(5, "label.serviceState.history_not_available", "label.serviceState.history_not_available.long"),

  /**
   * The status of the service is unknown.
   */
  UNKNOWN(0, "label.serviceState.unknown", "label.serviceState.unknown.long"),

  /**
   * The service is starting.
   */
  STARTING(1, "label.serviceState.starting"),

  /**
   * The service is running.
   */
  RUNNING(2, "label.serviceState.running"),

  /**
   * The service is stopping.
   */
  STOPPING(3, "label.serviceState.stopping"),

  /**
   * The service is stopped.
   */
  STOPPED(4, "label.serviceState.stopped"),

  /**
   * The service state is not applicable.
   */
  NA(6, "label.serviceState.na");

  public final int value;
  public final String resourceId;
  public final String resourceIdLong;


  /**
   * The long label key defaults to the short one.
   */
  ServiceState(int val, String resourceId) {
    this(val, resourceId, resourceId);
  }
  
  ServiceState(int val, String resourceId, String resourceIdLong) {
    this.value = val;
    this.resourceId = resourceId;
    this.resourceIdLong = resourceIdLong;
  }

  /**
   * STOPPING with STALE_REFRESHABLE returns FRESH; STARTING with it returns STALE_REFRESHABLE.
   */
  public ConfigStalenessStatus getConfigStalenessStatus(ConfigStalenessStatus stalenessStatus) {
    if (this == RUNNING || this == STARTING) {
      return stalenessStatus;
    } else {
      return ConfigStalenessStatus.FRESH;
    }
  }

  private static final ImmutableMap<Integer, ServiceState> fromInt;
  private static final ImmutableMap<String, ServiceState> fromString;

  static {
    // build throws on a duplicate key, so each value and name must be unique or class
    // initialization fails.
    ImmutableMap.Builder<Integer, ServiceState> b = new ImmutableMap.Builder<Integer, ServiceState>();
    ImmutableMap.Builder<String, ServiceState> bb = new ImmutableMap.Builder<String, ServiceState>();
    for (ServiceState s : ServiceState.values()) {
      b.put(s.value, s);
      bb.put(s.name(), s);
    }
    fromInt = b.build();
    fromString = bb.build();
  }

  public static ServiceState fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * Value 7 has no state and yields UNKNOWN, the same result as value 0.
   */
  public static ServiceState safeFromInt(int value) {
    ServiceState state = fromInt(value);
    if (state == null) {
      return ServiceState.UNKNOWN;
    } else {
      return state;
    }
  }

  /**
   * Only RUNNING qualifies; STARTING does not.
   */
  public boolean generatesMetrics() {
    return this == ServiceState.RUNNING;
  }

  public static ServiceState fromString(String value) {
    return fromString.get(value);
  }

  /**
   * Matches the exact constant name; any other text yields UNKNOWN.
   */
  public static ServiceState safeFromString(String value) {
    ServiceState state = fromString(value);
    if (state == null) {
      return ServiceState.UNKNOWN;
    } else {
      return state;
    }
  }
}
