package com.wellerix.cmon;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains logic to create cross-entity aggregate metrics given a
 * base metric. The aggregation relationship (parents, services, MGMT service,
 * role) is enumerated through TimeSeriesEntityType.
 */
public class CrossEntityAggregateMetricBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(CrossEntityAggregateMetricBuilder.class);

  /** Prefix used for the names of total aggregates.
   * 
   * @see #generateMetricName(MetricInfo, TimeSeriesEntityType, boolean).
   */
  public static final String TOTAL_AGGREGATE_PREFIX = "total_";
  
  private static final boolean TOTAL_METRIC = true;

  private final MetricIdGenerator idGenerator;
  private final CrossEntityAggregateMetricFilter blacklist;
  private final CrossEntityAggregateMetricFilter whitelist;
  
  public CrossEntityAggregateMetricBuilder(MetricIdGenerator idGenerator,
      CrossEntityAggregateMetricFilter blacklist,
      CrossEntityAggregateMetricFilter whitelist) {
    Preconditions.checkNotNull(idGenerator);
    Preconditions.checkNotNull(blacklist);
    Preconditions.checkNotNull(whitelist);
    
    this.idGenerator = idGenerator;
    this.blacklist = blacklist;
    this.whitelist = whitelist;
  }
  
  /**
   * Creates cross entity aggregate stream by aggregating the base metric
   * entity-wise across all ancestors of each of its sources.
   * The computation of the aggregates is at the respective derivative level of
   * the base metric. For example, given container_memory_rss as the base metric
   * (which has a derivative factor of 1) the aggregate metric
   * total_container_memory_rss_across_apps, 
   * would be generated (and have the same factor of 1).
   *
   * The aggregate metrics have the same metadata (attributes, type, testing
   * value, numerator and denominator) as the base metric, except that for
   * counters the denominator becomes seconds and the counter attribute is
   * dropped.
   *
   * @param baseMetric is the base metric to be aggregated. The metric must not
   * be an aggregate.
   * @param deprecatedCsdServices list of service names which are being skipped.
   * e.g. CSD spark.
   * @return cross entity aggregate streams, possibly empty if none are to
   * be generated.
   */
  public Set<MetricInfo> createMetrics(MetricInfo baseMetric,
      ImmutableSet<String> deprecatedCsdServices) {
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(deprecatedCsdServices);

    // Aggregates are never built from aggregates, so a cross-entity aggregate base metric yields
    // an empty set instead of metrics like x_across_a_across_b.
    if (baseMetric.isCrossEntityAggregate()) {
      LOG.debug("Skipping base metric " + baseMetric.getName() +
                " as it is already an aggregate");
      return ImmutableSet.of();
    }

    if (baseMetric.skipCrossEntityAggregationMetricsGeneration()) {
      LOG.debug("Skipping base metric " + baseMetric.getName() +
                " as it should not be aggregated");
      return ImmutableSet.of();
    }
    
    // Keyed by aggregate metric name, so different sources mapping to the same name share one
    // builder and gain extra metric sources and contexts instead of duplicate streams.
    Map<String, MetricInfo.Builder> aggregateBuilders = Maps.newHashMap();

    /*
     * Computes all the aggregates for a metric.  For instance, for function
     * metric test_metric, we iterate over parents of functions: MGMT, service,
     * and cluster, and generate three metric streams:
     * 
     * test_metric_across_mgmts, test_metric_across_services,
     * test_metric_across_clusters.
     */
    for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> entry :
             baseMetric.getVersionedMetricSources().entrySet()) {
      TimeSeriesEntityType source = entry.getKey();

      if (MonitoringTypes.SERVICE_ENTITY_TYPE.equals(source)) {
        // The generic service source is expanded into every service type;
        // aggregates will be generated for each of them.
        handleAllServicesAggregates(baseMetric, aggregateBuilders, 
                                    entry.getValue(), deprecatedCsdServices);
        continue;
      }

      if (MonitoringTypes.ROLE_ENTITY_TYPE.equals(source)) {
        // The generic role source is expanded into every role type;
        // aggregates will be generated for each of them.
        handleAllRolesAggregates(baseMetric, aggregateBuilders, 
                                 entry.getValue(), deprecatedCsdServices);
        continue;
      }

      // Sources that belong to a deprecated CSD service produce no aggregates; the generic service
      // and role sources above filter per expanded type instead.
      if (deprecatedCsdServices.contains(source.getCsdServiceName())) {
        continue;
      }

      handleSourceAggregates(baseMetric, aggregateBuilders, entry.getValue(), 
                             source);
    }

    // Since we started with a Map of builders, construct the required streams
    // from the builders.
    Set<MetricInfo> ret = Sets.newHashSet();
    for (MetricInfo.Builder minfoBuilder : aggregateBuilders.values()) {
      ret.add(minfoBuilder.build());
    }

    return ret;
  }

  private void handleAllServicesAggregates(MetricInfo baseMetric,
      Map<String, MetricInfo.Builder> aggregateBuilders,
      ReleaseRangeMap<String> versions,
      ImmutableSet<String> deprecatedCsdServices) {

    // Each concrete service type is handled as its own source with the generic service versions,
    // filtered down to the product that versions that service.
    for (TimeSeriesEntityType service : TimeSeriesEntityType.getServiceTypes()) {
      if (deprecatedCsdServices.contains(service.getCsdServiceName())) {
        continue;
      }

      ReleaseRangeMap<String> versionSources =
        getVersionsForService(service, versions);

      // A null filter result skips that service, so no aggregate is made for it.
      if (null != versionSources) {
        handleSourceAggregates(baseMetric, aggregateBuilders, versionSources,
                               service);
      }
    }
  }

  private void handleAllRolesAggregates(MetricInfo baseMetric,
      Map<String, MetricInfo.Builder> aggregateBuilders,
      ReleaseRangeMap<String> versions,
      ImmutableSet<String> deprecatedCsdServices) {
    for (TimeSeriesEntityType role :
           TimeSeriesEntityType.getRoleTypes()) {
      // Skip roles of deprecated CSD services.
      if (deprecatedCsdServices.contains(role.getCsdServiceName())) {
        continue;
      }

      // A role is versioned by its owning service, so the service type picks which product's
      // release ranges apply to the role.
      TimeSeriesEntityType service =
        TimeSeriesEntityType.fromServiceType(role.getAssociatedServiceType());

      ReleaseRangeMap<String> versionSources =
        getVersionsForService(service, versions);

      if (null != versionSources) {
        handleSourceAggregates(baseMetric, aggregateBuilders, versionSources,
                               role);
      }
    }
  }

  /**
   * Returns only the version ranges of the product that versions the service: CM for the
   * management and auth services, CDH for everything else.
   */
  public static ReleaseRangeMap<String> getVersionsForService(
      TimeSeriesEntityType service, ReleaseRangeMap<String> versions) {
    Preconditions.checkNotNull(service);

    if (MonitoringTypes.MGMT_ENTITY_TYPE.equals(service) ||
        MonitoringTypes.AUTH_ENTITY_TYPE.equals(service)) {
      // There's only one dimension of versioning for the management and auth
      // service: the management release.
      return versions.filterByProduct("CM");
    } else {
      return versions.filterByProduct("CDH");
    }
  }
  private void handleSourceAggregates(MetricInfo baseMetric,
      Map<String, MetricInfo.Builder> aggregateBuilders,
      ReleaseRangeMap<String> versions,
      TimeSeriesEntityType source) {
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(aggregateBuilders);
    Preconditions.checkNotNull(versions);
    Preconditions.checkNotNull(source);
    // The generic role and service sources must already be expanded into concrete types; passing
    // them here throws IllegalArgumentException.
    Preconditions.checkArgument(! MonitoringTypes.ROLE_ENTITY_TYPE.equals(source));
    Preconditions.checkArgument(! MonitoringTypes.SERVICE_ENTITY_TYPE.equals(source));

    // Create metrics if they don't already exist, and add one
    // MetricInfo.MetricSource for every applicable range in versions.
    for (TimeSeriesEntityType ancestor : source.getAncestors()) { 
      // One statistical and one total aggregate per ancestor, subject to the blacklist and
      // whitelist.
      createAggregatesForMetricAndParent(baseMetric, source, ancestor, versions, 
          aggregateBuilders);
    }
  }

  private void createAggregatesForMetricAndParent(MetricInfo baseMetric, 
      TimeSeriesEntityType source, TimeSeriesEntityType parent, 
      ReleaseRangeMap<String> releaseRange, 
      Map<String, MetricInfo.Builder> aggregatesBuilders) {

    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(source);
    Preconditions.checkNotNull(parent); 
    Preconditions.checkNotNull(releaseRange);
    Preconditions.checkNotNull(aggregatesBuilders);
    
    // Generate non-total aggregate streams.
    generateAggregate(aggregatesBuilders, baseMetric, source, parent,
        releaseRange, !TOTAL_METRIC);
    
    // Generate total aggregate streams.
    generateAggregate(aggregatesBuilders, baseMetric, source, parent,
        releaseRange, TOTAL_METRIC);

  }

  private void generateAggregate
    (Map<String, MetricInfo.Builder> aggregatesBuilders,
     MetricInfo baseMetric,
     TimeSeriesEntityType source, TimeSeriesEntityType parent,
     ReleaseRangeMap<String> releaseRange,
     boolean isTotalAggregate) {
    
    Preconditions.checkNotNull(aggregatesBuilders);
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(source);
    Preconditions.checkNotNull(parent);
    Preconditions.checkNotNull(releaseRange);
    
    CrossEntityAggregateMetricFilter.Type type =
      isTotalAggregate ? CrossEntityAggregateMetricFilter.Type.TOTAL :
      CrossEntityAggregateMetricFilter.Type.STATISTICAL;
    
    // Filter out blacklisted creation of aggregation.
    if (blacklist.matches(source, parent, baseMetric, type) &&
        ! whitelist.matches(source, parent, baseMetric, type)) {
      return;
    }

    // Create the aggregate metric.
    String aggregateMetricName =
        generateBaseAggregateMetricName(baseMetric, source,
            isTotalAggregate ? TOTAL_AGGREGATE_PREFIX : ""); 
    String aggregateSourceInfo =
        generateAggregateSourceInfo(baseMetric, source, isTotalAggregate);

    MetricInfo.Builder minfoBuilder =
      aggregatesBuilders.get(aggregateMetricName);

    // If the metric doesn't already exist, create a new builder from the base
    // metric.
    if (null == minfoBuilder) {
      // Attributes of the builder come from the first source that creates it; later sources only
      // add metric sources and contexts.
      minfoBuilder =
        makeMetricBuilder(aggregateMetricName, baseMetric, source, parent, 
                          isTotalAggregate);
      aggregatesBuilders.put(aggregateMetricName, minfoBuilder);
    }

    // Add MetricSources based on the versions of the metric source for which
    // the base metric is defined.
    for (Range<Release> entry : releaseRange.asMapOfRanges().keySet()) {
      minfoBuilder.addMetricSource(parent, entry, aggregateSourceInfo);
    }

    // Add context.
    String context = parent.toString().toLowerCase();
    if (parent.isRoleType()) {
      context = "role";
    } else if (parent.isServiceType()) {
      context = "service";
    }
    minfoBuilder.addContext(context);
  }
  
  // Creates a new MetricInfo.Builder by copying all the relevant attributes from
  // the base metric.
    private MetricInfo.Builder makeMetricBuilder(String aggregateMetricName,
        MetricInfo baseMetric, TimeSeriesEntityType source,
        TimeSeriesEntityType parent,
        boolean isTotalAggregate) {

    Preconditions.checkNotNull(aggregateMetricName);
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(source);
    Preconditions.checkNotNull(parent);

    MetricInfo.Builder ret =
      new MetricInfo.Builder(aggregateMetricName, idGenerator);

    Set<String> attributes = Sets.newHashSet(baseMetric.getAttributes());
    String denominator = baseMetric.getDenominator();
    // A counter aggregate is reported as a rate, so it is per second and no longer carries the
    // counter attribute.
    if (baseMetric.isCounter()) {
      denominator = "seconds";
      attributes.remove("counter");
    }

    ret
        .setAttributes(attributes)
        .setCollectionFrequency(baseMetric.getCollectionFrequency())
        .setNumerator(baseMetric.getNumerator())
        .setDenominator(denominator)
        .setTestValue(baseMetric.getTestValue())
        .setType(baseMetric.getType())
        .setWeightingMetric(baseMetric.getWeightingMetricName())
        .setBaseMetric(baseMetric.getName())
        .setSourceType(isTotalAggregate ?
            MetricInfo.SourceType.ENTITY_AGGREGATE_TOTAL :
            MetricInfo.SourceType.ENTITY_AGGREGATE_STATS)
        .setBaseSource(source);
    

    return ret;
  }
  
  // Generates the source/entry in MetricInfo.MetricSources for entity-wise
  // aggregated streams.
  private String generateAggregateSourceInfo(MetricInfo baseMetric,
      TimeSeriesEntityType source, boolean totalAggregate) {
    
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(source);
    
    String metricName = baseMetric.getName().toLowerCase();
    String sourceName = source.toString().toLowerCase();
    
    // For example a total prefix "p", source HDFS and metric Foo give "phdfs::foo".
    return String.format("%s%s::%s", (totalAggregate ?
                           MetricInfo.SourceType.ENTITY_AGGREGATE_TOTAL.sourcePrefix :
                              MetricInfo.SourceType.ENTITY_AGGREGATE_STATS.sourcePrefix),
        sourceName, metricName);
  }
  
  // Examples: if base is semi_empty_files_for_dirs under HDFS and source is
  // HDFS, then the aggregate generated would be
  // semi_empty_files_for_dirs_across_services.
  private  static String generateBaseAggregateMetricName(MetricInfo baseMetric,
      TimeSeriesEntityType source, String prefix) {

    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(source);

    String metricName = baseMetric.getNameForUserFacingReadPath().toLowerCase();
    // For example prefix "total_", metric mem_rss and a source aggregate name of "services" give
    // "total_mem_rss_across_services".
    return String.format("%s%s_across_%s",
                         prefix,
                         metricName,
                         source.getNameForAggregateMetrics());
  }
  
  public static String generateMetricName(MetricInfo baseMetric, TimeSeriesEntityType source,
      boolean forTotalAggregate) {
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(source);
    
    // Same value as TOTAL_AGGREGATE_PREFIX; changing one without the other would give names that
    // no longer match.
    String prefix = forTotalAggregate ? "total_" : "";
    return generateBaseAggregateMetricName(baseMetric, source, prefix);
  }
}
