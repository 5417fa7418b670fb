/*
 * Checks the aggregate metrics that CrossEntityAggregateMetricBuilder derives from one base metric
 * taken from the live current schema. Each test builds the builder with an id generator backed by
 * a mocked empty schema and two NEVER_MATCHES filters. It then asks createMetrics for the
 * aggregates of one metric, with an empty set of CSD services to ignore, and checks how many come
 * back. verifyAggregate then checks that each aggregate carries over the base metric's properties
 * and names its source entity type.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateMetricBuilderTest {

  private MetricSchema schema;
  private MetricIdGenerator idGenerator;
  private ImmutableSet<String> csdServicesToIgnore;

  private final static Logger LOG = LoggerFactory.getLogger(
      AggregateMetricBuilderTest.class);

  @BeforeClass
  public static void beforeClass() {
    MonitoringTypes.touch();
  }

  @Before
  public void initializeSchema() {
    // The mock only feeds the id generator and reports no metrics and no deprecated metrics; the
    // metrics being aggregated come from the real schema assigned just below.
    MetricSchema mockSchema = mock(MetricSchema.class);
    doReturn(ImmutableSet.of()).when(mockSchema).getAllMetricInfo();
    doReturn(ImmutableSet.of()).when(mockSchema).getDeprecatedMetrics();
    schema = MetricSchema.getCurrentSchema();
    idGenerator = new MetricIdGenerator(ImmutableSet.of(), mockSchema);
    csdServicesToIgnore = ImmutableSet.of();
  }

  @Test
  public void testGeneratedCounterAggregates() {
    MetricInfo minfo = schema.getMetricInfo(MetricEnum.READ_IOS);

    assertTrue(minfo.isCounter());

    CrossEntityAggregateMetricBuilder aggregatesBuilder = new CrossEntityAggregateMetricBuilder(
        idGenerator,
        CrossEntityAggregateMetricFilter.NEVER_MATCHES,
        CrossEntityAggregateMetricFilter.NEVER_MATCHES);

    Set<MetricInfo> aggregates = aggregatesBuilder.createMetrics(minfo, csdServicesToIgnore);

    assertEquals(2, aggregates.size());

    for (MetricInfo metric : aggregates) {
      // Both aggregates, whichever is which, must be sourced from the disk entity type and pass
      // the full property check.
      verifyAggregate(minfo, metric, MonitoringTypes.DISK_ENTITY_TYPE);
    }
  }

  @Test
  public void testGeneratedAggregateWithWeightedMetric() {
    MetricInfo minfo = schema.getMetricInfoByName("delete_avg_time");

    assertFalse(minfo.isCounter());

    CrossEntityAggregateMetricBuilder aggregatesBuilder = new CrossEntityAggregateMetricBuilder(
        idGenerator,
        CrossEntityAggregateMetricFilter.NEVER_MATCHES,
        CrossEntityAggregateMetricFilter.NEVER_MATCHES);

    Set<MetricInfo> aggregates = aggregatesBuilder.createMetrics(minfo, csdServicesToIgnore);

    assertEquals(2, aggregates.size());

    for (MetricInfo aggregate : aggregates) {
      // Any aggregate whose name does not end in namenodes fails the test, so both results must be
      // namenode aggregates; verifyAggregate then checks the full _across_ suffix.
      if (aggregate.getName().endsWith("namenodes")) {
        verifyAggregate(minfo, aggregate, MonitoringTypes.NAMENODE_ENTITY_TYPE);
      } else {
        fail();
      }
    }
  }

  @Test
  public void testGenericCounterAggregates() {
    MetricInfo minfo = schema.getMetricInfo(MetricEnum.ALERTS);

    assertTrue(minfo.isCounter());

    CrossEntityAggregateMetricBuilder aggregatesBuilder = new CrossEntityAggregateMetricBuilder(
        idGenerator,
        CrossEntityAggregateMetricFilter.NEVER_MATCHES,
        CrossEntityAggregateMetricFilter.NEVER_MATCHES);

    Set<MetricInfo> aggregates = aggregatesBuilder.createMetrics(minfo, csdServicesToIgnore);

    // The expected size is two aggregates per group, with one generic group, one group per role
    // type, and one per service type minus two. For example, with 10 role types and 8 service
    // types, the groups are 1 + 10 + (8 - 2) = 17, and the assertion below expects 34.
    int totalAggregateGroupCount = 1; // 1x generic aggregates per metric
    totalAggregateGroupCount += TimeSeriesEntityType.getRoleTypes().size(); // role level aggregate
    // takes into account that one group is generic aggregate and roles.
    totalAggregateGroupCount += TimeSeriesEntityType.getServiceTypes().size() - 2;

    // generic counter aggregate, counter rate aggregate on source level
    assertEquals(2 * totalAggregateGroupCount, aggregates.size());
  }

  /**
   * The aggregate must apply to every ancestor of the source type, point back to the base metric
   * by name, and keep the base metric's numerator, test value, type, collection frequency and
   * weighting metric.
   */
  private void verifyAggregate(MetricInfo baseMetric, MetricInfo aggregate, TimeSeriesEntityType sourceType) {
    for (TimeSeriesEntityType ancestor : sourceType.getAncestors()) {
      assertTrue(aggregate.isApplicableToAnyVersionOfEntity(ancestor));
    }

    assertEquals(baseMetric.getName(), aggregate.getBaseMetric());
    assertEquals(sourceType, TimeSeriesEntityType.fromString(aggregate.getBaseSource().toUpperCase()));
    // A source type whose toString is DISK needs a name ending in _across_disks.
    assertTrue(aggregate.getName().endsWith("_across_" + sourceType.toString().toLowerCase() + "s"));

    assertEquals(baseMetric.getNumerator(), aggregate.getNumerator());
    assertEquals(baseMetric.getTestValue(), aggregate.getTestValue());
    assertEquals(baseMetric.getType(), aggregate.getType());
    assertEquals(baseMetric.getCollectionFrequency(), aggregate.getCollectionFrequency());
    assertEquals(baseMetric.getWeightingMetricName(), aggregate.getWeightingMetricName());
  }

}
