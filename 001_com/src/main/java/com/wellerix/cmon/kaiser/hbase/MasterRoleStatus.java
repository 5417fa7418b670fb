/*
 * Lists master role states, each with an integer code and a resource id, and maps codes back to
 * constants through a map built once when the class loads.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

public enum MasterRoleStatus {
  BACKUP(0, "label.masterStatus.backup"),
  ACTIVE(1, "label.masterStatus.active"),
  UNKNOWN(2, "label.masterStatus.unknown"),
  NOT_RUNNING(6, "label.masterStatus.not_running");

  public final int value;
  public final String resourceId;

  MasterRoleStatus(int value, String resourceId) {
    Preconditions.checkState(value != 3); // Value 3 is reserved.
    this.value = value;
    this.resourceId = resourceId;
  }

  private static final ImmutableMap<Integer, MasterRoleStatus> fromInt;
  static {
    ImmutableMap.Builder<Integer, MasterRoleStatus> b = ImmutableMap.builder();
    // ImmutableMap.Builder.build throws on duplicate keys, so two constants sharing a value would
    // fail class initialization.
    for (MasterRoleStatus s : MasterRoleStatus.values()) b.put(s.value, s);
    fromInt = b.build();
  }

  public static MasterRoleStatus fromInt(int value) {
    return fromInt.get(value);
  }

  public static MasterRoleStatus safeFromInt(int value) {
    MasterRoleStatus status = fromInt(value);
    // Codes with no constant, such as 3, 4 or 5, give null from fromInt and UNKNOWN here.
    return status == null ? UNKNOWN : status;
  }
}
