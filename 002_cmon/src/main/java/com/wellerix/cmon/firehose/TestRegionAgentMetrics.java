/*
 * Tests how the monitoring pipeline handles one agent message that carries updates for two regions
 * of the same table. A class-level setup builds a zero-valued metric list covering each REGION
 * metric in the current schema for CDH 5.0.0, and every region update reuses it. The test creates
 * an entity for the first region only. It then pushes a region server role update holding both
 * regions through the pipeline. Finally it checks that entities exist for both regions and that
 * the first region has a data point for every schema metric.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RegionUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A set of tests that ensure that nozzle/Kaiser handle multiple HRegion's
 * reported in a single AgentMsg.
 */
public class TestRegionAgentMetrics extends KaiserTestBase {

  /**
   * Namespace placed on every region update built by makeRegionUpdate.
   */
  private static final String NAMESPACE_NAME = "default";
  /**
   * REGION1 and REGION2 are built from this name, so both regions belong to this table.
   */
  private static final String TABLE_NAME = "TestTable";
  /**
   * Full name of a region on table <code>TABLE_NAME</code>.
   */
  final static String REGION1 = TABLE_NAME + ",000,4715";
  /**
   * A second, distinct region name on the same table, so the message carries two separate regions.
   */
  final static String REGION2 = TABLE_NAME + ",010,8991";

  /**
   * Filled once by setupMetrics before any test and shared by every region update; it is static so
   * the BeforeClass method can assign it.
   */
  static List<MetricValue> REGION_METRICS;

  @BeforeClass
  public static void setupMetrics() {
    // The contents of the metrics aren't important, but the ensuring that we
    // always pass a valid value is important to the test.
    ImmutableList<MetricInfo> metrics =
        MetricSchema.getCurrentSchema().getMetricInfoForSource("REGION",
            CdhReleases.CDH5_0_0);
    // Sized to the schema list because exactly one value is added per schema metric.
    List<MetricValue> regionMetrics = Lists.newArrayListWithExpectedSize(
        metrics.size());
    // Each metric id from the schema gets a value of 0, so every region update reports the full
    // REGION metric set.
    for (MetricInfo mi : metrics) {
      regionMetrics.add(MetricValue.newBuilder()
          .setId(mi.getId())
          .setValue(0)
          .build());
    }
    REGION_METRICS = regionMetrics;
  }

  @Test
  public void testHRegionsNotCreateInAgentMessages() throws ItemRejectedException {
    // Truncates the current time to whole seconds because the message carries only seconds; e.g.
    // 12345 ms becomes 12 s and then 12000 ms, so the stored point lines up with timestamp.
    long tsSec = Instant.now().getMillis() / 1000;
    Instant timestamp = new Instant(tsSec * 1000);

    final String roleName = "my_hbase-REGIONSERVER-7";

    // Create the entity for the first region up front
    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        tStore.createTimeSeriesEntity(MonitoringTypes.HREGION_ENTITY_TYPE,
            REGION1, Maps.<String, String>newHashMap());

    // send some HRegion metrics for both regions
    sendAgentMessage(timestamp, roleName,
        Lists.newArrayList(makeRegionUpdate(REGION1), makeRegionUpdate(REGION2)));

    // Both regions must have entities after the message, including REGION2, which the test never
    // created itself.
    TimeSeriesMetadataStore.TimeSeriesEntity result = tStore.lookupTimeSeriesEntity(MonitoringTypes.HREGION_ENTITY_TYPE, REGION1);
    Assert.assertNotNull(result);
    result = tStore.lookupTimeSeriesEntity(MonitoringTypes.HREGION_ENTITY_TYPE, REGION2);
    Assert.assertNotNull(result);

    // Reads back with the same schema list used to build REGION_METRICS, so every metric sent has
    // a matching query.
    ImmutableList<MetricInfo> metrics =
        MetricSchema.getCurrentSchema().getMetricInfoForSource("REGION",
            CdhReleases.CDH5_0_0);
    Set<? extends MetricDescription> metricSet =
        Sets.newHashSet(metrics);
    // The window of 1000 ms either side of the whole-second timestamp includes the point written
    // at tsSecs.
    TimeSeriesDataStore.ReadResult<?> regionMetricResults = tStore.read(entity,
        timestamp.minus(1000), timestamp.plus(1000), metricSet);

    // One result list per schema metric, and each list must hold at least one point, so none of
    // REGION1's metrics may be missing.
    Assert.assertEquals(metrics.size(), regionMetricResults.getResults().size());
    for (List<TimeSeriesDataStore.DataPoint> datapoint : regionMetricResults.getResults().values()) {
      Assert.assertFalse(datapoint.isEmpty());
    }
  }

  /**
   * Builds a region update for the test table that carries the shared zero-valued metric list.
   */
  private RegionUpdate makeRegionUpdate(String regionName) {
    return RegionUpdate.newBuilder()
        .setNamespaceName(NAMESPACE_NAME)
        .setTableName(TABLE_NAME)
        .setRegionName(regionName)
        .setMetrics(REGION_METRICS)
        .build();
  }

  /**
   * Send an agent message carrying the given region updates for the role.
   */
  private void sendAgentMessage(Instant timestamp, String roleName,
      List<RegionUpdate> regionUpdates) throws ItemRejectedException {
    // Collections not under test are empty lists and only the role update holds data; the host and
    // role timestamps use the truncated seconds, while FhMessage gets the millisecond form. The
    // test reads the store right after this returns, so it relies on the no-threading entry point
    // processing the message before returning.
    smonPipeline.receiveEventNoThreading(new FhMessage(AgentMsg.newBuilder()
        .setActivityUpdates(new ArrayList<>(0))
        .setAttemptMetrics(new ArrayList<>(0))
        .setRoleMetrics(Lists.newArrayList(
                RoleUpdate.newBuilder()
                    .setRolename(roleName)
                    .setRoletype(
                        MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.toString())
                    .setDirUpdates(new ArrayList<>(0))
                    .setServiceName("my_hbase")
                    .setFlumeUpdates(new ArrayList<>(0))
                    .setMetrics(new ArrayList<MetricValue>(0))
                    .setTsSecs(timestamp.getMillis() / 1000)
                    .setRegionUpdates(regionUpdates)
                    .build()))
        .setServiceUpdates(new ArrayList<>(0))
        .setHostname("localhost")
        .setHostId("localhost")
        .setTsSecs(timestamp.getMillis() / 1000)
        .setHostUpdate(null)
        .build(), timestamp.getMillis()));
  }
}
