/*
 * Maps integer codes to whether a Kafka broker is the active controller, each with a label
 * resource id; a table built once at class load backs the reverse lookup.
 */
package com.wellerix.cmon.kaiser.kafka;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;

public enum KafkaBrokerControllerStatus {
  UNKNOWN(0, "label.kafkaBrokerControllerStatus.unknown"),
  ACTIVE(1, "label.kafkaBrokerControllerStatus.active"),
  NOT_ACTIVE(2, "label.kafkaBrokerControllerStatus.notActive");

  private static final ImmutableMap<Integer, KafkaBrokerControllerStatus> fromInt;

  static {
    Builder<Integer, KafkaBrokerControllerStatus> b = ImmutableMap.builder();
    for (KafkaBrokerControllerStatus c : KafkaBrokerControllerStatus.values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }

  public static KafkaBrokerControllerStatus fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * For example, code 5 has no entry, so fromInt gives null and this method gives UNKNOWN, whose
   * code is 0.
   */
  public static KafkaBrokerControllerStatus safeFromInt(int value) {
    KafkaBrokerControllerStatus status = fromInt(value);
    return status == null ? UNKNOWN : status;
  }

  public final int value;
  public final String resourceId;

  private KafkaBrokerControllerStatus(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }
}
