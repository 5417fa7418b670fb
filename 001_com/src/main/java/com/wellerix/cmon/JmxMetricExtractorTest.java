/*
 * Checks that JmxMetricExtractor.loadMatchingMetricsFromSchema groups a schema's JMX metrics for
 * one entity type into a map, keyed by JMX object-name pattern, with a list of metrics for each
 * key. The tests use the current schema for the server entity and for a datanode role entity, and
 * a separate schema file that also holds a JMX metric from another entity type.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class JmxMetricExtractorTest {

  @BeforeClass
  public static void beforeClass() {
    MonitoringTypes.touch();
  }

  @Test
  public void testParseJmxMetrics() {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    Map<String, List<JmxMetricExtractor.JmxMetric>> map = JmxMetricExtractor
        .loadMatchingMetricsFromSchema(schema, MonitoringTypes.CMSERVER_ENTITY_TYPE);
    assertNotNull(map);
    // Exactly three patterns are expected, holding six, three and four metrics; keys are compared
    // as literal strings, wildcards included.
    assertEquals(3, map.size());

    assertTrue(map.containsKey("com.mchange.v2.c3p0:type=PooledDataSource*"));
    assertEquals(6, map.get("com.mchange.v2.c3p0:type=PooledDataSource*").size());

    assertTrue(map.containsKey("org.mortbay.jetty.nio:type=selectchannelconnector,*"));
    assertEquals(3, map.get("org.mortbay.jetty.nio:type=selectchannelconnector,*").size());

    assertTrue(map.containsKey("java.lang:type=Threading"));
    assertEquals(4, map.get("java.lang:type=Threading").size());
  }

  @Test
  public void testInvalidJmxSource() throws NoSuchAlgorithmException, IOException {
    MetricSchema schema = new MetricSchema();
    schema.initialize("MetricSchema_SourcesTest.json");
    assertTrue(schema.isInitialized());

    // should ignore the metric that is using a JMX path and that is not from the CMSERVER_ENTITY_TYPE
    Map<String, List<JmxMetricExtractor.JmxMetric>> map = JmxMetricExtractor.loadMatchingMetricsFromSchema(
        schema, MonitoringTypes.CMSERVER_ENTITY_TYPE);
    assertEquals(2, map.size());
  }

  @Test
  public void testLoadMatchingMetricsRoleEntity() {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    Map<String, List<JmxMetricExtractor.JmxMetric>> map = JmxMetricExtractor
        .loadMatchingMetricsFromSchema(schema, MonitoringTypes.DATANODE_ENTITY_TYPE);
    // The datanode role type yields an empty map rather than null.
    assertEquals(0, map.size());
  }
}
