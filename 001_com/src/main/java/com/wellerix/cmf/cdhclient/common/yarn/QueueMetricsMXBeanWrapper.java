/*
 * Wraps one queue's metrics bean, parsed from JMX JSON, and looks each metric up by attribute name
 * when its getter is called. create accepts only a JSON object with a textual tag.Queue and
 * returns null otherwise, including for unparseable text. Every numeric getter goes through get,
 * which gives null for missing or non-numeric attributes and rounds fractional ones. Nothing is
 * kept but the parsed tree, and nothing changes it after creation.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * One queue's {@code Hadoop:service=ResourceManager,name=QueueMetrics,q0=...} bean of the
 * ResourceManager's {@code /jmx}. Metrics the bean does not have (those of another scheduler)
 * read null.
 */
public class QueueMetricsMXBeanWrapper {
  /**
   * An object node with a textual tag.Queue, as create checks before constructing.
   */
  private final JsonNode bean;

  private QueueMetricsMXBeanWrapper(JsonNode bean) {
    this.bean = bean;
  }

  /**
   * Null when the JSON is no queue metrics bean.
   */
  public static QueueMetricsMXBeanWrapper create(String json) {
    try {
      JsonNode bean = YarnJson.MAPPER.readTree(json);
      // The null check covers readTree yielding no tree. path gives a missing node, never null, so
      // the tag.Queue test needs no separate check.
      if (bean == null || !bean.isObject() || !bean.path("tag.Queue").isTextual()) {
        return null;
      }
      return new QueueMetricsMXBeanWrapper(bean);
    } catch (IOException e) {
      // Malformed JSON is handled like a bean that is not a queue bean: it returns null instead of
      // throwing.
      return null;
    }
  }

  /**
   * An absent attribute, a JSON null or a textual value gives null. Integral numbers come through
   * asLong, and fractional ones are rounded, so 12.5 becomes 13 and 12.4 becomes 12.
   */
  private Long get(String attribute) {
    JsonNode v = bean.get(attribute);
    if (v == null || !v.isNumber()) {
      return null;
    }
    return v.isIntegralNumber() ? v.asLong() : Math.round(v.asDouble());
  }

  public String getQueueName() {
    return bean.path("tag.Queue").asText();
  }

  public Long getAppsSubmitted() {
    return get("AppsSubmitted");
  }

  public Long getAppsRunning() {
    return get("AppsRunning");
  }

  public Long getAppsPending() {
    return get("AppsPending");
  }

  public Long getAppsCompleted() {
    return get("AppsCompleted");
  }

  public Long getAppsKilled() {
    return get("AppsKilled");
  }

  public Long getAppsFailed() {
    return get("AppsFailed");
  }

  public Long getAppsRunningWithin60Mins() {
    // The running_* attributes map onto the range getters by their lower bound: running_0,
    // running_60, running_300 and running_1440.
    return get("running_0");
  }

  public Long getAppsRunningBetween60To300Mins() {
    return get("running_60");
  }

  public Long getAppsRunningBetween300To1440Mins() {
    return get("running_300");
  }

  public Long getAppsRunningOver1440Mins() {
    return get("running_1440");
  }

  public Long getAllocatedMemoryMB() {
    return get("AllocatedMB");
  }

  public Long getAllocatedVCores() {
    return get("AllocatedVCores");
  }

  public Long getAllocatedContainers() {
    return get("AllocatedContainers");
  }

  public Long getAggregateContainersAllocated() {
    return get("AggregateContainersAllocated");
  }

  public Long getAggregateContainersReleased() {
    return get("AggregateContainersReleased");
  }

  public Long getAvailableMemoryMB() {
    return get("AvailableMB");
  }

  public Long getAvailableVCores() {
    return get("AvailableVCores");
  }

  public Long getPendingMemoryMB() {
    return get("PendingMB");
  }

  public Long getPendingVCores() {
    return get("PendingVCores");
  }

  public Long getPendingContainers() {
    return get("PendingContainers");
  }

  public Long getReservedMemoryMB() {
    return get("ReservedMB");
  }

  public Long getReservedVCores() {
    return get("ReservedVCores");
  }

  public Long getReservedContainers() {
    return get("ReservedContainers");
  }

  public Long getActiveUsers() {
    return get("ActiveUsers");
  }

  public Long getActiveApplications() {
    return get("ActiveApplications");
  }

  public Long getFairShareMB() {
    return get("FairShareMB");
  }

  public Long getFairShareVCores() {
    return get("FairShareVCores");
  }

  public Long getSteadyFairShareMB() {
    return get("SteadyFairShareMB");
  }

  public Long getSteadyFairShareVCores() {
    return get("SteadyFairShareVCores");
  }

  public Long getMinShareMB() {
    return get("MinShareMB");
  }

  public Long getMinShareVCores() {
    return get("MinShareVCores");
  }

  public Long getMaxShareMB() {
    return get("MaxShareMB");
  }

  public Long getMaxShareVCores() {
    return get("MaxShareVCores");
  }

  /**
   * Capacities go through get as well, so a fractional value such as 37.6 reads 38.
   */
  public Long getAbsoluteUsedCapacity() {
    return get("AbsoluteUsedCapacity");
  }

  public Long getUsedCapacity() {
    return get("UsedCapacity");
  }

  public Long getGuaranteedMB() {
    return get("GuaranteedMB");
  }

  public Long getGuaranteedVCores() {
    return get("GuaranteedVCores");
  }

  public Long getMaxCapacityMB() {
    return get("MaxCapacityMB");
  }

  public Long getMaxCapacityVCores() {
    return get("MaxCapacityVCores");
  }
}
