/*
 * For each role subject stored in a health-check session, finds the service that owns the role and
 * builds a map of service-level metrics from it: the role's health score plus its status bits,
 * re-based onto a service metric family chosen by RoleToServiceMetricPromotionMap. Each result is
 * appended as a WriteEntry to the caller's bulkVals list, so nothing is written to the store here.
 * HDFS services whose version supports federation get one entry per name service instead of one
 * for the service itself. getRoleStatusMetrics reads a role's status metrics back from the
 * time-series store at a single instant.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link BaseRoleHealthResultHandler} that promotes metrics from roles to
 * services (without rollup).
 */
public class RoleToServiceMetricPromoter extends BaseRoleHealthResultHandler {
  private static Logger LOG = LoggerFactory
      .getLogger(RoleToServiceMetricPromoter.class);
  /**
   * Wraps LOG with a 30-minute duration; it is used for the duplicate-status-result message in
   * getRoleStatusMetrics, which can come up on every read.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Holds the status metrics for every usable status bit, and serves as the metric filter when
   * reading role status back from the store.
   */
  private static final ImmutableSet<MetricEnum> STATUS_METRIC_SET = ImmutableSet
      .copyOf(SubjectStatusLayout
          .getStatusMetrics(AbstractSubjectStatus.USABLE_BITS));

  public RoleToServiceMetricPromoter(CachingTimeSeriesStore tstore) {
    super(tstore);
  }

  @Override
  public void handleRoleHealthResults(HealthCheckSession session,
      ReadOnlyScmDescriptorPlus descriptor,
      List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    final Instant timestamp = session.getTimestamp();

    for (HealthTestSubject subject : session.getStoredSubjects()) {
      // Only role subjects can be promoted; host, service and other subject types are skipped.
      if (!subject.getSubjectType().isRoleSubjectType()) {
        continue;
      }

      // The subject's context key is the role name. A role whose service cannot be found is logged
      // and skipped, so one bad role does not abort the rest of the session.
      ReadOnlyServiceDescriptor service = descriptor.findServiceForRoleName(subject.getContextKey());
      if (service == null) {
        LOG.warn("Cannot find service descriptor for subject " + subject.toString());
        continue;
      }

      final ReadOnlyRoleDescriptor role = service.getRoles().get(subject.getContextKey());
      // Resolves the role's time-series entity from its host name, host id, name and type before
      // the metrics are built.
      final TimeSeriesEntity<TimeSeriesCategories> id = tsHelper
          .getOrCreateRole(descriptor.getHostnameForRole(role), role.getHostId(),
              role.getName(), role.getRoleType());
      Map<MetricEnum, Double> serviceMetrics = getServiceMetrics(session, subject, id, role);
      // A null map means this role type and version has no health or status mapping, so the role
      // contributes nothing.
      if (serviceMetrics == null) {
        continue;
      }

      // HDFS does have metrics per name service, so add them.
      if (service.getServiceType().equals("HDFS") &&
              CdhVersionUtils.supportsFederation(service.getServiceVersion())) {
        // The same serviceMetrics map object is passed for each name service, so with two name
        // services two entries share it.
        for (String nameServiceName : descriptor.getNameServices(service)) {
          String nameServiceID = ReadOnlyScmDescriptorPlus.
                  constructNameServiceTSIDName(service.getName(), nameServiceName);
          addMetricsForService(nameServiceID, service.getServiceType(),
                  timestamp, serviceMetrics, bulkVals);
        }
      } else {
        addMetricsForService(service.getName(), service.getServiceType(),
                timestamp, serviceMetrics, bulkVals);
      }
    }
  }

  @VisibleForTesting
  protected Map<MetricEnum, Double> getServiceMetrics(
      HealthCheckSession session, HealthTestSubject subject,
      TimeSeriesEntity<TimeSeriesCategories> id,
      ReadOnlyRoleDescriptor roleDescriptor) {
    // 1) look up the role health of this role type. if this role part is not
    // promoted, we're done here.
    final MetricEnum serviceHealthMetric = RoleToServiceMetricPromotionMap
        .getServiceHealthMetricForRole(subject.getSubjectType().toString(),
            subject.getVersion());
    // A role type or version missing from the health table stops promotion here, before the
    // session summary or status is touched.
    if (serviceHealthMetric == null) {
      return null;
    }

    // 2) get the health score.
    double health = session.getSubjectSummary(subject).value;

    // 3) find the base metric for the status. if this role part is not
    // promoted, we're done here.
    final MetricEnum statusBaseMetric = RoleToServiceMetricPromotionMap
        .getServiceStatusBaseMetricForRole(subject.getSubjectType().toString(),
            subject.getVersion());
    // The tables are separate, so a pair can pass step 1 and still stop here if it has no status
    // base metric.
    if (statusBaseMetric == null) {
      return null;
    }

    // 4) get the status bits.
    AbstractSubjectStatus roleStatus = KaiserSubjectStatusFactory
        .createForRole(subject, roleDescriptor, session);
    // Re-expresses the role's status bits under the service family, e.g. the base metric
    // MASTER_ROLE_SUBJECT_STATUS_1 for a NAMENODE at version 3.
    Map<MetricEnum, Double> statusMetrics = roleStatus
        .getMetricsAtDifferentBaseMetric(statusBaseMetric);

    // 5) combine them and record.
    Map<MetricEnum, Double> serviceMetrics = Maps.newHashMap();
    serviceMetrics.put(serviceHealthMetric, health);
    // The health metric goes in first, so a status metric with the same key would replace it.
    serviceMetrics.putAll(statusMetrics);

    return serviceMetrics;
  }

  /**
   * Returns null if the read yields no result or every series is empty; otherwise returns a map
   * with one value per metric that has data.
   */
  @VisibleForTesting
  protected Map<MetricEnum, Double> getRoleStatusMetrics(
      TimeSeriesEntity<TimeSeriesCategories> id, Instant timestamp) {
    // read back status
    Map<MetricEnum, Double> metrics = null;
    final ReadResult<MetricEnum> readResult = tstore.read(id, timestamp,
        timestamp, STATUS_METRIC_SET);
    if (readResult == null) {
      return null;
    }
    for (Map.Entry<MetricEnum, List<DataPoint>> result : readResult.getResults()
        .entrySet()) {
      if (result.getValue().size() == 0) {
        // Empty series are skipped, and the map is created only once a value exists, which is why
        // callers see null rather than an empty map.
        continue;
      } else if (result.getValue().size() > 1) {
        THROTTLED_LOG.info("Have more than 1 status metric result for id="
            + id + " at time={}", timestamp);
      }

      // add to our set of metrics for this role.
      if (metrics == null) {
        metrics = Maps.newHashMap();
      }
      // When several points come back for the same instant, the last one in the list wins.
      metrics.put(result.getKey(), Iterables.getLast(result.getValue())
          .getValue());
    }

    return metrics;
  }

  private void addMetricsForService(String name, String serviceType, Instant timestamp,
          Map<MetricEnum, Double> serviceMetrics,
          List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    // The service entity is fetched or created by name and type; for federated HDFS the name is
    // the composed name-service id.
    bulkVals.add(new WriteEntry<TimeSeriesCategories, MetricEnum>(
            tsHelper.getOrCreateService(name, serviceType), timestamp, serviceMetrics));

    if (LOG.isDebugEnabled()) {
      LOG.debug("Promoting metrics, service=" + name + ", metrics="
              + Joiner.on(',').join(serviceMetrics.keySet()));
    }
  }
}
