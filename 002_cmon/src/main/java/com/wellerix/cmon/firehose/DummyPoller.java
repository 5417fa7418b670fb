/*
 * Writes zero-valued metrics so that time series entities exist for running services of one type
 * and version, and for each of their roles. getDummyPollers builds one poller per fixed type and
 * version pair, each with the metric lists that the matching real poller declares per subject
 * type. On each periodic run, run() fetches the cluster descriptor and walks the matching running
 * services and their roles. For each one, addSubjectMetrics resolves or creates the entity and
 * queues one entry of zeros from makeDummyMetrics. All entries go out in one bulk write stamped
 * with a single instant.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.cdh3.NameNodePolledStatusCDH3;
import com.wellerix.cmon.firehose.cdh4.HdfsPolledStatusCDH4;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically writes zero-valued metrics for every running service of the given type and version and for each
 * of its roles, so that the service- and role-level time series entities exist.
 */
public class DummyPoller extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(DummyPoller.class);

  /**
   * Warnings about unknown subject types recur on every run, so they go through a logger built
   * with a 30-minute window.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Tags every bulk write from this class with the simple class name as its source.
   */
  private static final TimeSeriesSourceEvent SOURCE_EVENT =
      new TimeSeriesSourceEvent(DummyPoller.class.getSimpleName());

  /**
   * Maps each subject type to the metrics to zero-fill; a subject type absent from the map gets no
   * entry at all.
   */
  private final ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> pollerMetricMap;
  private final TimeSeriesHelper tsHelper;
  private final PollingScmProxy scmProxy;
  private final String serviceType;
  private final long serviceVersion;

  /**
   * Builds a fixed set of four pollers: HDFS with versions 3 and 4, and HBASE and MAPREDUCE with
   * version 0. Each version is matched as given against running services in run().
   */
  public static ImmutableList<EnterpriseService> getDummyPollers(CMONConfiguration config,
      TimeSeriesStore<TimeSeriesCategories> tstore, PollingScmProxy scmProxy) {
    ImmutableList.Builder<EnterpriseService> b = ImmutableList.builder();

    b.add(new DummyPoller(config, tstore, scmProxy, "HDFS",
        3, NameNodePolledStatusCDH3.generatedMetrics));

    b.add(new DummyPoller(config, tstore, scmProxy, "HDFS",
        4, HdfsPolledStatusCDH4.generatedMetrics));

    b.add(new DummyPoller(config, tstore, scmProxy, "HBASE",
        0, HbaseServicePolledStatus.generatedMetrics));

    b.add(new DummyPoller(config, tstore, scmProxy, "MAPREDUCE",
        0, MapReducePolledStatus.generatedMetrics));

    return b.build();
  }

  public DummyPoller(CMONConfiguration config, TimeSeriesStore<TimeSeriesCategories> tstore, PollingScmProxy scmProxy,
      String serviceType, long serviceVersion,
      ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> pollerMetricMap) {

    // Runs at the health-check interval; the service name joins type and version, so HDFS and 3
    // give "HDFS-v3-DummyPoller".
    super(config.getHealthCheckInterval(), String.format("%s-v%d-DummyPoller", serviceType, serviceVersion));

    this.scmProxy = scmProxy;
    this.pollerMetricMap = pollerMetricMap;
    this.tsHelper = new TimeSeriesHelper(tstore);
    this.serviceType = serviceType;
    this.serviceVersion = serviceVersion;
  }

  @Override
  public void run() {

    ReadOnlyScmDescriptorPlus cluster = scmProxy.getScmDescriptor();
    // With no descriptor available, the run returns before building anything, so not even an empty
    // bulk is written.
    if (cluster == null) {
      return;
    }

    List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulk = Lists.newArrayList();

    // One instant is shared by every entry of this run, so service and role points carry the same
    // timestamp.
    Instant instant = new Instant();

    for (ReadOnlyServiceDescriptor service : cluster.getRunningServicesByTypeAndVersion(serviceType, serviceVersion)) {

      // service-level entity
      addSubjectMetrics(bulk, instant, null, null, service.getName(), service.getServiceType());

      // Roles pass their host name and host id so their entities are tied to a host; the
      // service-level call above passes null for both.
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {

        // role-level entity
        addSubjectMetrics(bulk, instant, cluster.getHostnameForRole(role), role.getHostId(), role.getName(),
            role.getRoleType());
      }
    }

    // Writes the whole batch in one call; if no service matches, the list is empty but the call is
    // still made.
    tsHelper.getTimeSeriesStore().writeBulk(bulk, SOURCE_EVENT);
  }

  private void addSubjectMetrics(List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulk,
      Instant instant, String hostName, String hostId, String subjectName, String subjectType) {

    // valueOf throws for a name that is not a SubjectType constant, and also for null; the catch
    // leaves st null, so the subject is skipped after a warning.
    HealthTestSubject.SubjectType st = null;

    try {
      st = HealthTestSubject.SubjectType.valueOf(subjectType);
    } catch (Exception e) {
      THROTTLING_LOGGER.warn("Invalid SubjectType " + subjectType);
    }

    if (st == null) {
      return;
    }

    ImmutableList<MetricEnum> subjectMetricEnums = pollerMetricMap.get(st);

    // A subject type without a metric list is skipped without any log.
    if (subjectMetricEnums != null) {

      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = null;

      // Role types and service types use different entity lookups; a type that is neither logs a
      // warning and adds nothing.
      if (st.isRoleSubjectType()) {
        id = tsHelper.getOrCreateRole(hostName, hostId, subjectName, subjectType);
      } else if (st.isServiceSubjectType()) {
        id = tsHelper.getOrCreateService(subjectName, subjectType);
      } else {
        THROTTLING_LOGGER.warn("Cannot add subject metric enums for " + subjectName);
        return;
      }

      bulk.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id, instant,
          makeDummyMetrics(subjectMetricEnums)));
    }
  }

  /**
   * Returns a new map with each listed metric set to 0.0; duplicates in the list collapse to one
   * key, and an empty list gives an empty map.
   */
  private static Map<MetricEnum, Double> makeDummyMetrics(ImmutableList<MetricEnum> metricEnums) {

    Map<MetricEnum, Double> metrics = Maps.newHashMapWithExpectedSize(metricEnums.size());

    for (MetricEnum metric : metricEnums) {
      metrics.put(metric, 0.0);
    }

    return metrics;
  }
}
