/*
 * Maps integer codes 0 to 3 to high-availability states of a Llama application master, each
 * carrying a label resource id; a table built at class load turns codes back into constants, and
 * safeFromInt turns unmatched codes into UNKNOWN.
 */
package com.wellerix.cmon.kaiser.impala;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;

public enum LlamaApplicationMasterHAState {
  UNKNOWN(0, "label.hastate.unknown"),
  ACTIVE(1, "label.hastate.active"),
  STANDBY(2, "label.hastate.standby"),
  NOT_RUNNING(3, "label.hastate.not_running");

  private static final ImmutableMap<Integer, LlamaApplicationMasterHAState> fromInt;

  static {
    Builder<Integer, LlamaApplicationMasterHAState> b = ImmutableMap.builder();
    for (LlamaApplicationMasterHAState haState : LlamaApplicationMasterHAState.values()) {
      b.put(haState.value, haState);
    }
    fromInt = b.build();
  }

  public static LlamaApplicationMasterHAState fromInt(int value) {
    return fromInt.get(value);
  }

  public static LlamaApplicationMasterHAState safeFromInt(int value) {
    LlamaApplicationMasterHAState status = fromInt(value);
    return status == null ? UNKNOWN : status;
  }

  public final int value;
  public final String resourceId;

  private LlamaApplicationMasterHAState(int value, String resourceId) {
    // A null resource id fails here while the enum class initialises, so every constant must
    // supply one.
    Preconditions.checkNotNull(resourceId);
    this.value = value;
    this.resourceId = resourceId;
  }
}
