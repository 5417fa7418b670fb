/*
 * Holds a fixed table that maps fragments of health test names to alternative words, for searching
 * the configs that might affect a given test.
 */
package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Mapping of health check names to search terms to help find configs that might influence the health check.
 */
public class HealthTestSearchTerms {
  /**
   * The map is built once when the class loads, and Guava's builder throws on a duplicate key, so
   * adding a key that already exists fails at class load. Iteration follows insertion order. Keys
   * can be whole names ("namenode") or underscore-bounded fragments ("_ha_", "_gc_").
   * Near-variants are separate entries: "name_node" maps to "namenode", while "namenode" maps to
   * "name", "node" and "nodes". Likewise "task_tracker" and "task_trackers" each have their own
   * entry.
   */
  public static final ImmutableMap<String, ImmutableList<String>> SEARCH_TERMS
          = new ImmutableMap.Builder<String, ImmutableList<String>>()
          .put("task_trackers", ImmutableList.<String>of("tasktrackers"))
          .put("httpfs", ImmutableList.<String>of("http", "fs"))
          .put("alert_publisher", ImmutableList.<String>of("alertpublisher"))
          .put("impalad", ImmutableList.<String>of("impala"))
          .put("statestore", ImmutableList.<String>of("state", "store"))
          .put("activity_monitor", ImmutableList.<String>of("activitymonitor"))
          .put("namenode", ImmutableList.<String>of("name", "node", "nodes"))
          .put("data_node", ImmutableList.<String>of("datanode"))
          .put("region_server", ImmutableList.<String>of("regionserver"))
          .put("memstore", ImmutableList.<String>of("mem", "store"))
          .put("name_node", ImmutableList.<String>of("namenode"))
          .put("event_server", ImmutableList.<String>of("eventserver"))
          .put("reports_manager", ImmutableList.<String>of("reportsmanager"))
          .put("failovercontroller", ImmutableList.<String>of("failover", "controller", "fail", "over"))
          .put("host_monitor", ImmutableList.<String>of("hostmonitor"))
          .put("job_tracker", ImmutableList.<String>of("jobtracker"))
          .put("thrift_server", ImmutableList.<String>of("thriftserver"))
          .put("journal_node", ImmutableList.<String>of("journalnode"))
          .put("safe_mode", ImmutableList.<String>of("safemode"))
          .put("rest_server", ImmutableList.<String>of("restserver"))
          .put("_ha_", ImmutableList.<String>of("high", "availability"))
          .put("blacklisted", ImmutableList.<String>of("black", "listed"))
          .put("task_tracker", ImmutableList.<String>of("tasktracker"))
          .put("mapreduce", ImmutableList.<String>of("map", "reduce"))
          .put("secondary_name_node", ImmutableList.<String>of("secondarynamenode"))
          .put("service_monitor", ImmutableList.<String>of("servicemonitor"))
          .put("_gc_", ImmutableList.<String>of("garbage", "collection"))
          .build();
}
