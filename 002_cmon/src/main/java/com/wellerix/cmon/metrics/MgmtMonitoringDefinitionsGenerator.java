/*
 * Assembles the metric definitions for the management roles and writes them out as pretty-printed
 * JSON files. generateFixture collects definitions from several sources into one fixture, keyed by
 * role or entity type, and writes it to the path held in the inherited config.
 * generateAdditionalMetricsFixture builds a second map of descriptors and writes it into the
 * directory of that same path. main constructs the generator from the command-line arguments and
 * calls the two methods in that order.
 */
package com.wellerix.cmon.metrics;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.InstrumentedNozzle;
import com.wellerix.cmon.tstore.AggregatingTimeSeriesStore;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable;
import com.wellerix.csd.descriptors.MetricDescriptor;
import com.wellerix.csd.tools.MetricDescriptorImpl;
import com.wellerix.csd.tools.codahale.AbstractCodahaleFixtureGenerator;
import com.wellerix.csd.tools.codahale.CodahaleMetric;
import com.wellerix.csd.tools.codahale.CodahaleMetricDefinitionFixture;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.core.MetricName;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class MgmtMonitoringDefinitionsGenerator extends
    AbstractCodahaleFixtureGenerator {

  /**
   * Written into the directory of the main output path, so both files end up side by side.
   */
  private static final String ADDITIONAL_METRICS_FILE_NAME = "additional_metrics_fixture.json";

  public MgmtMonitoringDefinitionsGenerator(String[] args) throws Exception {
    super(args);
  }

  /**
   * Sets the output option to /dev/null, so on Unix-like systems the file written by
   * generateFixture is discarded and a test can inspect only the returned fixture.
   */
  @VisibleForTesting
  MgmtMonitoringDefinitionsGenerator() throws Exception {
    super(new String[0]);
    config.setProperty(OPT_GENERATED_OUPTUT.getLongOpt(),
        "/dev/null");
  }


  /**
   * Adds groups to a new fixture in a fixed order: service, host, activity, event server and
   * reports manager role metrics, then time-series table entity metrics. The whole fixture is then
   * serialized and written. If the output option is unset, the file goes to the default name
   * relative to the working directory. The fixture that was written is returned.
   */
  public CodahaleMetricDefinitionFixture generateFixture()
    throws Exception {
    CodahaleMetricDefinitionFixture fixture = new CodahaleMetricDefinitionFixture();
    fixture.setServiceName(MonitoringTypes.MGMT_ENTITY_TYPE.toString());

    addSmonMetrics(fixture);
    addHmonMetrics(fixture);
    addAmonMetrics(fixture);
    addEventServerMetrics(fixture);
    addHeadlampMetrics(fixture);
    addTimeSeriesTableMetrics(fixture);

    // write the fixture
    FileUtils.write(
        new File(config.getString(OPT_GENERATED_OUPTUT.getLongOpt(),
            "codahale_monitoring_defintions.json")),
        JsonUtil2.valueAsString(fixture, true));

    return fixture;
  }

  /**
   * The activity monitor role gets only the descriptor-age gauge.
   */
  private void addAmonMetrics(CodahaleMetricDefinitionFixture fixture) {
    Preconditions.checkNotNull(fixture);

    List<CodahaleMetric> amonMetrics = Lists.newArrayList();
    amonMetrics.addAll(getScmDescriptorMetrics());

    for (CodahaleMetric metric : amonMetrics) {
      fixture.addRoleMetric(MonitoringTypes.ACTIVITYMONITOR_ENTITY_TYPE.toString(),
          metric);
    }
  }

  /**
   * The event server role gets only the descriptor-age gauge.
   */
  private void addEventServerMetrics(CodahaleMetricDefinitionFixture fixture) {
    Preconditions.checkNotNull(fixture);

    List<CodahaleMetric> eventServerMetrics = Lists.newArrayList();
    eventServerMetrics.addAll(getScmDescriptorMetrics());

    for (CodahaleMetric metric : eventServerMetrics) {
      fixture.addRoleMetric(MonitoringTypes.EVENTSERVER_ENTITY_TYPE.toString(),
          metric);
    }
  }

  /**
   * Registered under the reports manager entity type and, like the two methods above, carries only
   * the descriptor-age gauge.
   */
  private void addHeadlampMetrics(CodahaleMetricDefinitionFixture fixture) {
    Preconditions.checkNotNull(fixture);

    List<CodahaleMetric> headlampMetrics = Lists.newArrayList();
    headlampMetrics.addAll(getScmDescriptorMetrics());

    for (CodahaleMetric metric : headlampMetrics) {
      fixture.addRoleMetric(MonitoringTypes.REPORTSMANAGER_ENTITY_TYPE.toString(),
          metric);
    }
  }

  /**
   * Registered with addEntityMetric rather than addRoleMetric, because these metrics describe
   * time-series table entities and not a role.
   */
  private void addTimeSeriesTableMetrics(
      CodahaleMetricDefinitionFixture fixture) {
    Preconditions.checkNotNull(fixture);

    List<CodahaleMetric> timeSeriesTableMetrics = Lists.newArrayList();
    timeSeriesTableMetrics.addAll(LDBTimeSeriesTable.getMetricsToPublish());

    for (CodahaleMetric metric : timeSeriesTableMetrics) {
      fixture.addEntityMetric(MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE.toString(),
          metric);
    }
  }

  /**
   * Uses the same five sources, in the same order, as addSmonMetrics. If a metric is added to one
   * method and not the other, the two roles no longer match.
   */
  private void addHmonMetrics(CodahaleMetricDefinitionFixture fixture) {
    Preconditions.checkNotNull(fixture);

    List<CodahaleMetric> hmonMetrics = Lists.newArrayList();
    hmonMetrics.addAll(InstrumentedNozzle.getMetricsToPublish());
    hmonMetrics.addAll(TimeSeriesEntityCache.getMetricsToPublish());
    hmonMetrics.addAll(AggregatingTimeSeriesStore.getMetricsToPublish());
    hmonMetrics.addAll(getScmDescriptorMetrics());
    hmonMetrics.addAll(getMetricSchemaFetchingMetrics());

    for (CodahaleMetric metric : hmonMetrics) {
      fixture.addRoleMetric(MonitoringTypes.HOSTMONITOR_ENTITY_TYPE.toString(),
          metric);
    }
  }

  /**
   * Concatenates the nozzle, entity cache, aggregating store, descriptor-age and schema-age
   * metrics, then registers each one under the service monitor role.
   */
  private void addSmonMetrics(CodahaleMetricDefinitionFixture fixture) {
    Preconditions.checkNotNull(fixture);

    List<CodahaleMetric> smonMetrics = Lists.newArrayList();
    smonMetrics.addAll(InstrumentedNozzle.getMetricsToPublish());
    smonMetrics.addAll(TimeSeriesEntityCache.getMetricsToPublish());
    smonMetrics.addAll(AggregatingTimeSeriesStore.getMetricsToPublish());
    smonMetrics.addAll(getScmDescriptorMetrics());
    smonMetrics.addAll(getMetricSchemaFetchingMetrics());

    for (CodahaleMetric metric : smonMetrics) {
      fixture.addRoleMetric(MonitoringTypes.SERVICEMONITOR_ENTITY_TYPE.toString(),
          metric);
    }
  }

  /**
   * Builds a new one-element list on each call. It holds a gauge measured in ms, whose context is
   * the MBean name of a MetricName made from PollingScmProxy and "descriptorAge". Four role
   * methods call it, so each role lists this gauge.
   */
  private List<CodahaleMetric> getScmDescriptorMetrics() {
    List<CodahaleMetric> ret = Lists.newArrayList();

    ret.add(new CodahaleMetric.Builder()
        .setName("mgmt_scm_descriptor_age")
        .setLabel("Cloudera Manager Descriptor Age")
        .setDescription(
            "Time elapsed since the Cloudera Manager descriptor was last refreshed")
        .setCodahaleMetricType(
            CodahaleMetricTypes.CodahaleMetricType.GAUGE)
        .setNumerator("ms")
        .setContext(
            new MetricName(PollingScmProxy.class,
                "descriptorAge").getMBeanName())
        .build());

    return ret;
  }

  /**
   * Same shape as getScmDescriptorMetrics, but the MBean context is built from
   * "metricSchemaGauge". Only the host and service monitor roles include it.
   */
  private List<CodahaleMetric> getMetricSchemaFetchingMetrics() {
    List<CodahaleMetric> ret = Lists.newArrayList();
    ret.add(new CodahaleMetric.Builder()
                    .setName("mgmt_metric_schema_age")
                    .setLabel("Cloudera Manager Metric Schema Age")
                    .setDescription(
                        "Time elapsed since the Cloudera Manager metric schema was last refreshed")
                    .setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType.GAUGE)
                    .setNumerator("ms")
                    .setContext(new MetricName(PollingScmProxy.class,
                                               "metricSchemaGauge").getMBeanName())
                    .build());
    return ret;
  }

  /**
   * Puts every additional descriptor under the "MGMT" first argument of setName.
   */
  private MetricDescriptorImpl.Builder newMetricBuilder(String name) {
      return new MetricDescriptorImpl.Builder().setName("MGMT", name);
  }
  /**
   * Adds setIsCounter(true). Every additional metric except the queue size is built this way.
   */
  private MetricDescriptorImpl.Builder newCounterMetricBuilder(String name) {
      return newMetricBuilder(name).setIsCounter(true);
  }

  /**
   * The TreeMap keeps its three keys in sorted order. For example, an output option of
   * "out/defs.json" gives getFullPath "out/", so this file is written to
   * "out/additional_metrics_fixture.json".
   */
  public void generateAdditionalMetricsFixture() throws Exception {
    Map<String, List<MetricDescriptor>> fixture = Maps.newTreeMap();
    fixture.put(MonitoringTypes.CMSERVER_ENTITY_TYPE.toString(), getAdditionalCMServerMetrics());
    // These two keys are literal strings, while the CM server key comes from the MonitoringTypes
    // enum.
    fixture.put("HOSTMONITOR", getAdditionalHostMonitorMetrics());
    fixture.put("SERVICEMONITOR", getAdditionalServiceMonitorMetrics());

    String path = FilenameUtils.getFullPath(
        config.getString(OPT_GENERATED_OUPTUT.getLongOpt(), "codahale_monitoring_defintions.json"));

    FileUtils.write(
        new File(path, ADDITIONAL_METRICS_FILE_NAME),
        JsonUtil2.valueAsString(fixture, true));
  }

  private List<MetricDescriptor> getAdditionalCMServerMetrics() {
      List<MetricDescriptor> metrics = Lists.newArrayList();

      metrics.add(newCounterMetricBuilder("cm_admin_console_requests")
              .setLabel("Cloudera Manager Admin Console Requests")
              .setDescription("Cloudera Manager admin console requests")
              .setNumeratorUnit("requests")
              .build());

      return metrics;
  }

  /**
   * The host and service monitor lists are built from the same event publisher descriptors, each
   * in a new list.
   */
  private List<MetricDescriptor> getAdditionalHostMonitorMetrics() {
    List<MetricDescriptor> metrics = Lists.newArrayList();
    metrics.addAll(getEventPublisherMetrics());
    return metrics;
  }

  private List<MetricDescriptor> getAdditionalServiceMonitorMetrics() {
    List<MetricDescriptor> metrics = Lists.newArrayList();
    metrics.addAll(getEventPublisherMetrics());
    return metrics;
  }

  /**
   * Five descriptors, all counted in events. The send queue size is built without the counter flag
   * because it is a current level, and the drop, exception, push-back and sent counts are
   * counters.
   */
  private List<MetricDescriptor> getEventPublisherMetrics() {
    List<MetricDescriptor> metrics = Lists.newArrayList();
    metrics.add(newMetricBuilder("event_publisher_send_queue_size")
            .setLabel("Event Publisher Queue Size")
            .setDescription("The number of events currently in the queue for delivery.")
            .setNumeratorUnit("events")
            .build());
    metrics.add(newCounterMetricBuilder("event_publisher_drop_count")
            .setLabel("Client-dropped Events")
            .setDescription("The number of events dropped by the client because the send queue was full.")
            .setNumeratorUnit("events")
            .build());
    metrics.add(newCounterMetricBuilder("event_publisher_exception_count")
            .setLabel("Server-dropped Events")
            .setDescription("The number of events not delivered due to a server exception.")
            .setNumeratorUnit("events")
            .build());
    metrics.add(newCounterMetricBuilder("event_publisher_push_back_count")
            .setLabel("Events Pushed Back")
            .setDescription("The number of events pushed back by the server.")
            .setNumeratorUnit("events")
            .build());
    metrics.add(newCounterMetricBuilder("event_publisher_sent_count")
            .setLabel("Events Sent")
            .setDescription("The total number of events sent.")
            .setNumeratorUnit("events")
            .build());
    return metrics;
  }

  /**
   * generateAdditionalMetricsFixture reads the same output option that generateFixture used, so
   * both files come from one set of arguments.
   */
  public static void main(String[] args) throws Exception {
    MgmtMonitoringDefinitionsGenerator generator = new MgmtMonitoringDefinitionsGenerator(args);
    generator.generateFixture();
    generator.generateAdditionalMetricsFixture();
  }
}
