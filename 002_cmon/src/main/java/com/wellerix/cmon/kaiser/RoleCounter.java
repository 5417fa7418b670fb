/*
 * Counts a service's roles by role type and reports each count under a per-role-type metric. A
 * caller gets a counter from one of the two factories for a service type, passes each role through
 * the static countRole, then reads the totals with getCountMetrics. The factories return null for
 * service types they do not handle, and countRole then does nothing. Counters made by the
 * "running" factory skip roles whose configured status does not generate metrics.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Utility for counting total and active (running and started) roles per
 * service.
 */
class RoleCounter {
  /**
   * Holds one entry per counted role type, seeded to zero, so only those role types are ever
   * counted and getCountMetrics always finds a value.
   */
  private final Map<String,Integer> counts;
  private final Map<String,MetricEnum> metrics;
  /**
   * When true, countRole ignores roles whose configured status does not generate metrics.
   */
  private final boolean requireRunning;

  private RoleCounter(Map<String,MetricEnum> toCount,
                      boolean requireRunning) {
    Preconditions.checkNotNull(toCount);
    counts = Maps.newHashMap();
    for (String k : toCount.keySet()) {
      counts.put(k, 0);
    }
    this.metrics = Maps.newHashMap(toCount);
    this.requireRunning = requireRunning;
  }

  public static RoleCounter totalRolesForServiceType(String serviceType) {
    if ("HBASE".equals(serviceType)) {
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "REGIONSERVER", MetricEnum.HBASE_NUM_REGIONSERVERS,
              "MASTER", MetricEnum.HBASE_NUM_MASTERS),
              false);
    } else if ("MAPREDUCE".equals(serviceType)) {
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "TASKTRACKER", MetricEnum.MR_NUM_TTS,
              "JOBTRACKER", MetricEnum.MR_NUM_JTS),
              false);
    } else if ("ZOOKEEPER".equals(serviceType)) {
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "SERVER", MetricEnum.ZK_NUM_SERVERS),
              false);
    } else if ("FLUME".equals(serviceType)) {
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "AGENT", MetricEnum.FLUME_NUM_AGENTS),
              false);
    } else if ("IMPALA".equals(serviceType)) {
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "IMPALAD", MetricEnum.IMPALA_NUM_IMPALADS),
              false);
    } else {
      // A null counter is allowed: the static countRole returns at once for it.
      return null;
    }
  }

  /**
   * Each branch except MGMT counts a single role type into NUM_RUNNING_MASTER_ROLE, while MGMT
   * gives every role type its own metric.
   */
  public static RoleCounter totalRunningRolesForServiceType(String serviceType) {
    if ("MAPREDUCE".equals(serviceType)) {
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "JOBTRACKER", MetricEnum.NUM_RUNNING_MASTER_ROLE),
              true);
    } else if ("HBASE".equals(serviceType)) {
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "MASTER", MetricEnum.NUM_RUNNING_MASTER_ROLE),
              true);
    } else if ("IMPALA".equals(serviceType)) {
      // TODO: Also track catalog server?
      return new RoleCounter(ImmutableMap.<String,MetricEnum>of(
              "STATESTORE", MetricEnum.NUM_RUNNING_MASTER_ROLE),
              true);
    } else if ("MGMT".equals(serviceType)) {
      ImmutableMap.Builder<String,MetricEnum> b = ImmutableMap.<String,MetricEnum>builder();
      b.put("ACTIVITYMONITOR", MetricEnum.NUM_RUNNING_ACTIVITY_MONITOR);
      b.put("SERVICEMONITOR", MetricEnum.NUM_RUNNING_SERVICE_MONITOR);
      b.put("HOSTMONITOR", MetricEnum.NUM_RUNNING_HOST_MONITOR);
      b.put("EVENTSERVER", MetricEnum.NUM_RUNNING_EVENT_SERVER);
      b.put("ALERTPUBLISHER", MetricEnum.NUM_RUNNING_ALERT_PUBLISHER);
      b.put("REPORTSMANAGER", MetricEnum.NUM_RUNNING_REPORTS_MANAGER);
      b.put("NAVIGATOR", MetricEnum.NUM_RUNNING_NAVIGATOR);
      return new RoleCounter(b.build(), true);
    } else {
      return null;
    }
  }

  private void countRole(String roleType) {
    // A role type with no seeded entry gets null here and is ignored; for example, a GATEWAY role
    // leaves an HBASE counter unchanged.
    Integer count = counts.get(roleType);
    if (count != null) {
      counts.put(roleType, count + 1);
    }
  }

  public static void countRole(RoleCounter counter,
                               ReadOnlyRoleDescriptor role) {
    if (counter == null) {
      return;
    }
    // The check applies only to counters built with requireRunning set, so total counters include
    // every role whatever its status.
    if (counter.requireRunning && !role.getConfiguredStatus().generatesMetrics()) {
      return;
    }
    counter.countRole(role.getRoleType());
  }

  public Map<MetricEnum,Double> getCountMetrics(String serviceName,
                                                String serviceType) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(serviceType);
    Map<MetricEnum,Double> map = Maps.newHashMap();

    // With three REGIONSERVER roles and one MASTER counted for HBASE, this yields
    // HBASE_NUM_REGIONSERVERS=3.0 and HBASE_NUM_MASTERS=1.0; role types with no roles report 0.0.
    for (Map.Entry<String,MetricEnum> e : metrics.entrySet()) {
      map.put(e.getValue(), counts.get(e.getKey()).doubleValue());
    }
    return map;
  }
}
