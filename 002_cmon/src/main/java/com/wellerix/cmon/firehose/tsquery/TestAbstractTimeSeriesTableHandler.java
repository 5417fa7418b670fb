/*
 * Checks that deriveMetricsFromTsIds, given search results holding a single DATANODE entity whose
 * attributes say "CDH 5.0.0", returns exactly the metrics the current schema lists for that entity
 * type at that release. The abstract handler is run through a Mockito mock so its concrete method
 * executes without a subclass. The entity lives in the rawTStore inherited from the test base.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestAbstractTimeSeriesTableHandler extends
    TimeSeriesStoreTestBase {

  @Test
  public void testMetricsFromTsIds () {
    // CALLS_REAL_METHODS makes every concrete method run its real code, so the derivation under
    // test runs without a concrete subclass.
    AbstractTimeSeriesTableHandler underTest = Mockito.mock(
        AbstractTimeSeriesTableHandler.class,
        Mockito.CALLS_REAL_METHODS
        );
    TimeSeriesEntityType entityType =
        TimeSeriesEntityType.fromString("DATANODE");

    // The version attribute is what ties the entity to a release, so it must match the CDH5_0_0
    // used for the expected list.
    rawTStore.createTimeSeriesEntity(entityType, "my-mock-datanode",
        ImmutableMap.of(MonitoringTypes.VERSION_ATTRIBUTE.toString(), "CDH 5.0.0",
        MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
        MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), "DATANODE"
    ));
    TimeSeriesMetadataStore.TimeSeriesEntity ts =
        rawTStore.lookupTimeSeriesEntity(entityType, "my-mock-datanode");
    // The set of strings is empty and the flag is false, so the only input the method sees is this
    // one entity.
    TsIdsSearchResults stubTsSearchResults = new TsIdsSearchResults(ImmutableSet.of(ts),
        ImmutableSet.<String>of(), false);
    Metric.TsquerySchemaMetrics actualMetrics =
        underTest.deriveMetricsFromTsIds(rawTStore, stubTsSearchResults);
    ImmutableList<MetricInfo> expectedMetrics = MetricSchema.getCurrentSchema()
        .getMetricInfoForSource(entityType, CdhReleases.CDH5_0_0);
    // Both sides go into sets, so the comparison ignores order and duplicates in the schema list.
    Assert.assertEquals(Sets.newHashSet(expectedMetrics), actualMetrics.metrics);
  }
}
