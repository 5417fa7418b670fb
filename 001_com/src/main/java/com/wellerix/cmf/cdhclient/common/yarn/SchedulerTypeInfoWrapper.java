/*
 * Reads the scheduler type string by walking a path through the answer and maps it to a
 * SchedulerType, or to null for any unknown or non-text value.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the scheduler type from the ResourceManager's {@code /ws/v1/cluster/scheduler} answer:
 * {@code {"scheduler":{"schedulerInfo":{"type":"capacityScheduler", ...}}}}.
 */
public class SchedulerTypeInfoWrapper {
  private final SchedulerType schedulerType;

  private SchedulerTypeInfoWrapper(SchedulerType schedulerType) {
    this.schedulerType = schedulerType;
  }

  /**
   * Null when the answer names no known scheduler.
   */
  public static SchedulerTypeInfoWrapper create(InputStream is) throws IOException {
    // path never returns null, so a missing level leaves a missing node that fails the isTextual
    // test below instead of throwing.
    JsonNode type = YarnJson.MAPPER.readTree(is).path("scheduler").path("schedulerInfo")
        .path("type");
    if (!type.isTextual()) {
      return null;
    }
    // Matching is exact and case-sensitive, so "CapacityScheduler" or "fifo" falls to default and
    // returns null.
    switch (type.asText()) {
      case "capacityScheduler":
        return new SchedulerTypeInfoWrapper(SchedulerType.CAPACITY);
      case "fairScheduler":
        return new SchedulerTypeInfoWrapper(SchedulerType.FAIR);
      case "fifoScheduler":
        return new SchedulerTypeInfoWrapper(SchedulerType.FIFO);
      default:
        return null;
    }
  }

  public SchedulerType getSchedulerType() {
    return schedulerType;
  }
}
