package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import java.util.Map;

/**
 * One group of a job's counters: the group name and each counter's total.
 */
public class HueJobCounterGroup {
  private final String name;
  private final Map<String, Long> counters;

  public HueJobCounterGroup(String name, Map<String, Long> counters) {
    this.name = name;
    // The map is stored as given, not copied, so the caller's later changes show through
    // getCounters.
    this.counters = counters;
  }

  public String getName() {
    return name;
  }

  public Map<String, Long> getCounters() {
    return counters;
  }
}
