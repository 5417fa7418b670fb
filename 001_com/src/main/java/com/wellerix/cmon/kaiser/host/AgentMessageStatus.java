/*
 * Maps the integer codes 0 to 2 to status constants through a lookup table built once at class
 * load. fromInt gives null for any other code, and safeFromInt turns that null into UNKNOWN.
 */
package com.wellerix.cmon.kaiser.host;

import com.google.common.collect.ImmutableMap;

public enum AgentMessageStatus {
  UP_TO_DATE(0),
  OUTDATED(1),
  UNKNOWN(2);

  public final int value;
  private static final ImmutableMap<Integer, AgentMessageStatus> fromInt;
  static {
    ImmutableMap.Builder<Integer, AgentMessageStatus> builder = ImmutableMap.builder();
    for (AgentMessageStatus status : AgentMessageStatus.values()) {
      builder.put(status.value, status);
    }
    // ImmutableMap's build() throws on duplicate keys, so each constant needs a distinct value.
    fromInt = builder.build();
  }

  AgentMessageStatus(int value) {
    this.value = value;
  }

  /**
   * Returns the AgentMessageStatus corresponding to the given int value, or
   * null if no such message status exists.
   */
  public static AgentMessageStatus fromInt(int status) {
    return fromInt.get(status);
  }

  public static AgentMessageStatus safeFromInt(int status) {
    AgentMessageStatus result = fromInt(status);
    // For example, status 7 has no entry, so the result is UNKNOWN.
    return result == null ? UNKNOWN : result;
  }
}
