/*
 * Role states, each with a numeric value and short and long label keys. Two lookup maps, one by
 * value and one by name, are built at class load; strict lookups return null on a miss and safe
 * ones return UNKNOWN. Membership in the running set decides whether a config staleness status
 * passes through or is reported as FRESH.
 */
package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * States for a role. These include transient states.
 */
public enum RoleState {
  HISTORY_NOT_AVAILABLE(0, "label.roleState.history_not_available", "label.roleState.history_not_available.long"),

  /**
   * The role is in an unknown state.
   */
  UNKNOWN(1, "label.roleState.unknown", "label.roleState.unknown.long"),

  /** The role is in the process of starting.
   */
  STARTING(2, "label.roleState.starting"),

  /**
   * The role is running.
   */
  RUNNING(3, "label.roleState.running"),

  /**
   * The role is busy.
   */
  BUSY(4, "label.roleState.busy"),

  /**
   * The role is in the process of stopping.
   */
  STOPPING(5, "label.roleState.stopping"),

  /**
   * The role is stopped.
   */
  STOPPED(6, "label.roleState.stopped"),

  /**
   * The role state is not applicable.
   */
  NA(7, "label.roleState.na");


  public final int value;
  public final String resourceId;
  public final String resourceIdLong;

  /**
   * Holds RUNNING, STARTING and BUSY; getConfigStalenessStatus tests membership, while
   * generatesMetrics uses a narrower test.
   */
  public static final Set<RoleState> RUNNING_ROLE_STATES = ImmutableSet.of(RoleState.RUNNING, RoleState.STARTING, RoleState.BUSY);


  /**
   * The long label key defaults to the short one.
   */
  RoleState(int val, String resourceId) {
    this(val, resourceId, resourceId);
  }
  
  RoleState(int val, String resourceId, String resourceIdLong) {
    this.value = val;
    this.resourceId = resourceId;
    this.resourceIdLong = resourceIdLong;
  }

  /**
   * BUSY with STALE returns STALE; STOPPED with STALE returns FRESH.
   */
  public ConfigStalenessStatus getConfigStalenessStatus(ConfigStalenessStatus stalenessStatus) {
    return RUNNING_ROLE_STATES.contains(this) ? stalenessStatus : ConfigStalenessStatus.FRESH;
  }

  private static final ImmutableMap<Integer, RoleState> fromInt;
  private static final ImmutableMap<String, RoleState> fromString;

  static {
    // ImmutableMap.Builder.build throws on duplicate keys, so two states sharing a value would
    // fail class initialization.
    ImmutableMap.Builder<Integer, RoleState> b = new ImmutableMap.Builder<Integer, RoleState>();
    ImmutableMap.Builder<String, RoleState> bb = new ImmutableMap.Builder<String, RoleState>();
    for (RoleState s : RoleState.values()) {
      b.put(s.value, s);
      bb.put(s.name(), s);
    }
    fromInt = b.build();
    fromString = bb.build();
  }

  public static RoleState fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * An unmapped value such as 8 yields UNKNOWN.
   */
  public static RoleState safeFromInt(int value) {
    RoleState state = fromInt(value);
    if (state == null) {
      return RoleState.UNKNOWN;
    } else {
      return state;
    }
  }

  public static RoleState fromString(String value) {
    return fromString.get(value);
  }

  /**
   * Matches the exact constant name, so "running" yields UNKNOWN.
   */
  public static RoleState safeFromString(String value) {
    RoleState state = fromString(value);
    if (state == null) {
      return RoleState.UNKNOWN;
    } else {
      return state;
    }
  }

  /**
   * STARTING is excluded here, unlike in RUNNING_ROLE_STATES.
   */
  public boolean generatesMetrics() {
    return this == RoleState.BUSY || this == RoleState.RUNNING;
  }
}
