/*
 * Answers a named fact about the cluster an entity belongs to. The only supported fact is
 * numCores, matched case-insensitively, and its value is the sum of core counts over every host in
 * the SCM descriptor assigned to that cluster. The cluster is taken directly when the entity is
 * itself a cluster, or found by walking the entity's ancestors. Unknown facts and entities with no
 * cluster produce a response that carries a FACT_FUNCTION_USED_DEFAULT warning with the fact name
 * and has no fact value set.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesHierarchyEvaluator;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterFactFunction implements FactFunction {
  private static Logger LOG
      = LoggerFactory.getLogger(ClusterFactFunction.class);

  private static ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  @Override
  public FactResponse getFact(TimeSeriesMetadataStore.TimeSeriesEntity tsid, String factName,
      TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(factName);
    Preconditions.checkNotNull(context);

    FactResponse ret = new FactResponse();
    ReadOnlyScmDescriptorPlus descriptor = context.getScmDescriptor();

    if (!StringUtils.equalsIgnoreCase(factName, "numCores")) {
      THROTTLING_LOGGER.info("Could not find value for fact " + factName);
      ret.warning = new TimeSeriesWarning();
      ret.warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      ret.warning.setMessage(factName);
      return ret;
    }

    ReadOnlyClusterDescriptor cluster = getCluster(tsid, descriptor, context);

    if (null == cluster) {
      THROTTLING_LOGGER
          .warn("Could not find cluster for tsid: " + tsid.getName());
      ret.warning = new TimeSeriesWarning();
      ret.warning.setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT);
      ret.warning.setMessage(factName);
      return ret;
    }

    // Hosts without a cluster id are skipped. Example: hosts with 8 and 16 cores in the cluster
    // plus a 4-core host elsewhere give 24.0, and a cluster with no hosts gives 0.0.
    long totalCpuCores = 0;
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      if (host.getClusterId() != null && host.getClusterId().equals(cluster.getId())) {
        totalCpuCores += host.getNumCores();
      }
    }
    ret.factValue = (double) totalCpuCores;

    return ret;
  }

  public ReadOnlyClusterDescriptor getCluster(TimeSeriesMetadataStore.TimeSeriesEntity entity,
      ReadOnlyScmDescriptorPlus descriptor, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(context);

    // If the entity is a cluster, just return it.
    if (entity.getType().equals(MonitoringTypes.CLUSTER_ENTITY_TYPE)) {
      // The name of a cluster entity is parsed as the numeric cluster id, which is the key into
      // the descriptor's cluster map.
      return descriptor.getClusters().get(Long.parseLong(entity.getName()));
    }

    TimeSeriesHierarchyEvaluator evaluator =
        new TimeSeriesHierarchyEvaluator(context.getMetricStore(), descriptor);

    // Otherwise, find the cluster among the parents of the entity.
    ImmutableSet<TimeSeriesMetadataStore.TimeSeriesEntity> ancestors = evaluator.getAncestors(entity);

    // The first cluster-typed ancestor with a numeric name decides the result, even if its lookup
    // yields null. An ancestor whose name is not a number is logged, and the search moves on to
    // the next one.
    for (TimeSeriesMetadataStore.TimeSeriesEntity ancestor : ancestors) {
      if (ancestor.getType().equals(MonitoringTypes.CLUSTER_ENTITY_TYPE)){
        try {
          return descriptor.getClusters().get(Long.parseLong(ancestor.getName()));
        } catch (NumberFormatException e){
          THROTTLING_LOGGER.warn("Entity " + entity.getName() + " has invalid parent clusterId " + ancestor.getName());
        }
      }
    }
    // No cluster-typed ancestor led to a return, so getFact falls back to its default-warning
    // response.
    return null;
  }
}
