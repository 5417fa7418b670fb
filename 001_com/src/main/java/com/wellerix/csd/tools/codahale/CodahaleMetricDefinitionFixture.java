/*
 * Collects the Codahale metric definitions of one service in two tree maps, one keyed by role type
 * and one by entity type; both add methods go through one helper that appends to the list under
 * the key and creates that list on first use.
 */
package com.wellerix.csd.tools.codahale;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.SortedMap;

/**
 * The Codahale metrics a service's components publish: per role type and per entity type, keyed
 * in sorted order so the written JSON is stable.
 */
public class CodahaleMetricDefinitionFixture {
  private String serviceName;
  /**
   * TreeMap keeps the keys in natural string order.
   */
  private final SortedMap<String, List<CodahaleMetric>> roleMetrics = Maps.newTreeMap();
  private final SortedMap<String, List<CodahaleMetric>> entityMetrics = Maps.newTreeMap();

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  /**
   * Returns the map itself, so changes made by callers go straight into this fixture.
   */
  public SortedMap<String, List<CodahaleMetric>> getRoleMetrics() {
    return roleMetrics;
  }

  public SortedMap<String, List<CodahaleMetric>> getEntityMetrics() {
    return entityMetrics;
  }

  public void addRoleMetric(String roleType, CodahaleMetric metric) {
    add(roleMetrics, roleType, metric);
  }

  public void addEntityMetric(String entityType, CodahaleMetric metric) {
    add(entityMetrics, entityType, metric);
  }

  /**
   * Rejects a null key or metric with NullPointerException; adding the same metric twice keeps
   * both entries, since the list is appended to without checks.
   */
  private static void add(SortedMap<String, List<CodahaleMetric>> map, String key,
      CodahaleMetric metric) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(metric);
    List<CodahaleMetric> metrics = map.get(key);
    if (metrics == null) {
      metrics = Lists.newArrayList();
      map.put(key, metrics);
    }
    metrics.add(metric);
  }
}
