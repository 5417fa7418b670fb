package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RoleHealthResultHandler which gathers health checks from worker roles and writes
 * an aggregated view of the health for each role type (number of green and
 * yellow roles) out for the service. Thus, if there are 5 DATANODES as part of
 * HDFS1 and 3 of them are GREEN and 2 are YELLOW, we'll write the following
 * service metrics:
 *
 * DFS_GREEN_DATANODES = 3
 * DFS_YELLOW_DATANODES = 2
 */
public class RoleHealthToServiceAggregator extends BaseRoleHealthResultHandler {
  private static Logger LOG = LoggerFactory.getLogger(RoleHealthToServiceAggregator.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private final CachingTimeSeriesStore tstore;

  /**
   * Only the role types listed here are aggregated; any other role subject is skipped in
   * handleRoleHealthResults.
   */
  @VisibleForTesting
  protected static final ImmutableMap<HealthTestSubject.SubjectType,
      ImmutableMap<HealthTestResult.Summary, MetricEnum>> roleTypeToSummaryServiceMetrics;

  // TODO: add support for the rest of the role types.
  static {
    ImmutableMap.Builder<HealthTestSubject.SubjectType,
        ImmutableMap<HealthTestResult.Summary, MetricEnum>> b = ImmutableMap.builder();

    b.put(HealthTestSubject.SubjectType.DATANODE,
          ImmutableMap.<HealthTestResult.Summary,MetricEnum>of(
              HealthTestResult.Summary.GREEN,  MetricEnum.DFS_GREEN_DATANODES,
              HealthTestResult.Summary.YELLOW, MetricEnum.DFS_YELLOW_DATANODES
          )
    );

    b.put(HealthTestSubject.SubjectType.TASKTRACKER,
          ImmutableMap.<HealthTestResult.Summary,MetricEnum>of(
              HealthTestResult.Summary.GREEN,  MetricEnum.MR_GREEN_TTS,
              HealthTestResult.Summary.YELLOW, MetricEnum.MR_YELLOW_TTS
          )
    );

    b.put(HealthTestSubject.SubjectType.REGIONSERVER,
          ImmutableMap.<HealthTestResult.Summary,MetricEnum>of(
              HealthTestResult.Summary.GREEN,  MetricEnum.HBASE_GREEN_REGIONSERVERS,
              HealthTestResult.Summary.YELLOW, MetricEnum.HBASE_YELLOW_REGIONSERVERS
          )
    );

    b.put(HealthTestSubject.SubjectType.AGENT,
          ImmutableMap.<HealthTestResult.Summary,MetricEnum>of(
              HealthTestResult.Summary.GREEN,  MetricEnum.FLUME_GREEN_AGENTS,
              HealthTestResult.Summary.YELLOW, MetricEnum.FLUME_YELLOW_AGENTS
          )
    );

    b.put(HealthTestSubject.SubjectType.IMPALAD,
          ImmutableMap.<HealthTestResult.Summary,MetricEnum>of(
              HealthTestResult.Summary.GREEN,  MetricEnum.IMPALA_GREEN_IMPALADS,
              HealthTestResult.Summary.YELLOW, MetricEnum.IMPALA_YELLOW_IMPALADS
          )
    );

    b.put(HealthTestSubject.SubjectType.SERVER,
          ImmutableMap.<HealthTestResult.Summary,MetricEnum>of(
              HealthTestResult.Summary.GREEN,  MetricEnum.ZK_GREEN_SERVERS,
              HealthTestResult.Summary.YELLOW, MetricEnum.ZK_YELLOW_SERVERS
          )
    );

    roleTypeToSummaryServiceMetrics = b.build();
  }

  /**
   * Ctor.
   *
   * @param tstore tstore for persisting results
   */
  public RoleHealthToServiceAggregator(final CachingTimeSeriesStore tstore) {
    super(tstore);
    Preconditions.checkNotNull(tstore);
    this.tstore = tstore;
  }

  /**
   * For each service in the cluster being monitored, read back the most recent
   * health check scores for the roles, and aggregate the totals to write
   * service-level metrics.
   *
   * @param session current session
   * @param descriptor the descriptor of the cluster where the roles are running
   * @param bulkVals writes done during a health check run
   */
  @Override
  public void handleRoleHealthResults(
      final HealthCheckSession session,
      final ReadOnlyScmDescriptorPlus descriptor,
      final List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {

    final Instant timestamp = session.getTimestamp();

    // for each service w/ worker roles, aggregate their role type health counts.
    Set<ReadOnlyServiceDescriptor> handledServices = Sets.newHashSet();
    // One pass over stored subjects, but each service is aggregated once, on the first subject
    // that reaches it.
    for (HealthTestSubject subject: session.getStoredSubjects()) {
      // only process worker roles that have metrics we care about.
      if (! subject.getSubjectType().isRoleSubjectType()) {
        continue;
      }

      ImmutableMap<HealthTestResult.Summary, MetricEnum> summary2metrics =
          roleTypeToSummaryServiceMetrics.get(subject.getSubjectType());

      if (summary2metrics == null) {
        continue;
      }

      ReadOnlyServiceDescriptor service =
          descriptor.findServiceForRoleName(subject.getContextKey());
      // A role whose service can't be found is logged and skipped, rather than failing the whole
      // run.
      if (service == null) {
        LOG.warn("Cannot find service descriptor for subject " + subject.toString());
        continue;
      }

      // A service with many roles of a mapped type is still aggregated only once.
      if (handledServices.contains(service)) {
        continue;
      }

      // for each service, lookup all of the series ids for the roles of this type.
      Collection<ReadOnlyRoleDescriptor> roles =
          ReadOnlyScmDescriptorPlus.getRolesByType(service, subject.getSubjectType().name());

      // Series ids are built for every role of this type, not only the stored subjects, so roles
      // without a health result this run are still read back.
      List<TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories>> seriesIds =
          Lists.newArrayListWithCapacity(roles.size());
      for (ReadOnlyRoleDescriptor role : roles) {
        seriesIds.add(tsHelper.getOrCreateRole(descriptor.getHostnameForRole(role),
            role.getHostId(), role.getName(), role.getRoleType()));
      }

      // read latest KAISER_HEALTH for each role
      Map<TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories>, TimeSeriesDataStore.DataPoint> latestHealthMetrics =
          tstore.readLastCachedValues(seriesIds, timestamp, MetricEnum.KAISER_HEALTH);

      // Check that we got data for all roles.
      if (latestHealthMetrics.size() != seriesIds.size()) {
        // Fewer values than roles is logged, not fatal; the counts are made from what was found,
        // so missing roles count as neither green nor yellow.
        THROTTLED_LOG.info("{} of {} recent KAISER_HEALTH values were found for service " +
            service.getName() + ", " + subject.getSubjectType() + " roles.",
            latestHealthMetrics.size(), seriesIds.size());
      }

      // aggregate by look-up value in the map. To do that, we need to map the healthcheck
      // summary value back to a summary enum. We can then lookup the
      // proper service-level metric to aggregate to (e.g. GREEN => DFS_GREEN_DATANODES)
      Map<MetricEnum, Double> aggregateMetrics = Maps.newHashMap();
      // Both colors start at zero so a service with no green (or yellow) roles still writes an
      // explicit 0 instead of omitting the metric.
      for (MetricEnum metric : summary2metrics.values()) {
        aggregateMetrics.put(metric, 0d);
      }

      for (TimeSeriesDataStore.DataPoint dp : latestHealthMetrics.values()) {
        // The stored health value is a double holding an enum ordinal; it is cast to int and
        // mapped back, and summaries outside the map, such as RED, are not counted.
        HealthTestResult.Summary summary = HealthTestResult.Summary.safeFromInt((int)dp.getValue());
        MetricEnum aggregateMetric = summary2metrics.get(summary);
        if (aggregateMetric != null) {
          Double aggregateValue = aggregateMetrics.get(aggregateMetric);
          aggregateMetrics.put(aggregateMetric, aggregateValue + 1);
        }
      }

      // Feds handled specially
      if (service.getServiceType().equals("HDFS") &&
          CdhVersionUtils.supportsFederation(service.getServiceVersion())) {
        // With federation each nameservice gets its own series with the same counts, instead of
        // one entry for the HDFS service.
        for (String nameServiceName : descriptor.getNameServices(service)) {
          String nameServiceID =
              ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(
                  service.getName(), nameServiceName);
          addMetricsForService(
              nameServiceID, service.getServiceType(), timestamp, aggregateMetrics, bulkVals);
        }
      } else {
        addMetricsForService(
            service.getName(), service.getServiceType(), timestamp, aggregateMetrics, bulkVals);
      }
      // Marked handled only after writing, so a service skipped by an earlier continue can still
      // be processed by a later subject.
      handledServices.add(service);
    }
  }

  @VisibleForTesting
  protected void addMetricsForService(
      String serviceName,
      String serviceType,
      Instant timestamp,
      Map<MetricEnum, Double> metrics,
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {

    // Get time series ID for service.
    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
        tsHelper.getOrCreateService(serviceName, serviceType);

    // Entries are added only when the store helper judges the values changed or expired, which
    // keeps repeated identical counts out of the bulk write.
    if (tsHelper.areMetricsWorthInserting(id, timestamp, metrics)) {
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>
          (id, timestamp, metrics));
      if (LOG.isDebugEnabled()) {
        LOG.debug("Adding aggregate metrics for service=" + serviceName +
            ", metrics=" + Joiner.on(',').join(metrics.keySet()));
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Aggregate metrics have not changed or not expired for service " + serviceName);
      }
    }
  }
}
