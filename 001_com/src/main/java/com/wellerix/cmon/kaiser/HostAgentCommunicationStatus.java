/*
 * Agent-communication states for a host, each tied to an integer code, with lookups from a code
 * back to its constant.
 */
package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableMap;

/**
 * Enumeration of possible statuses of host-monitor agent communication for a host.
 *
 */
public enum HostAgentCommunicationStatus {
  UNKNOWN(0),
  CONNECTED(1),
  NOT_CONNECTED(2),
  NOT_CONNECTED_HMON_STARTING(3),
  NOT_CONNECTED_MESSAGES_OUTSIDE_ACCEPTANCE_WINDOW(4);

  public final int value;
  private static final ImmutableMap<Integer, HostAgentCommunicationStatus> fromInt;

  static {
    // Built once at class initialisation from values(). The builder throws on a repeated code, so
    // each constant's value must be unique.
    ImmutableMap.Builder<Integer, HostAgentCommunicationStatus> b = ImmutableMap.builder();
    for (HostAgentCommunicationStatus c : HostAgentCommunicationStatus.values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }

  HostAgentCommunicationStatus(int value) {
    this.value = value;
  }

  public static HostAgentCommunicationStatus fromInt(int value) {
    // Returns null for an unmapped code such as 7.
    return fromInt.get(value);
  }

  public static HostAgentCommunicationStatus safeFromInt(int value) {
    HostAgentCommunicationStatus status = fromInt(value);
    // safeFromInt(7) gives UNKNOWN instead of null, and safeFromInt(0) also maps to UNKNOWN.
    return (status == null ? HostAgentCommunicationStatus.UNKNOWN : status);
  }
}
