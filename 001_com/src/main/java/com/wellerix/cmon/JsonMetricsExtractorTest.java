/*
 * Exercises JsonMetricsExtractor, which reads a JSON resource and hands its nodes to a list of
 * visitors. RootNodeVisitor resolves each JsonMetricPath (a metric plus an ordered list of keys)
 * from the root and collects the numbers into a map keyed by MetricEnum. The tests read that map
 * with getExtracted after extractMetrics returns. The cases are a full extraction, a missing key
 * with and without a default, a non-numeric leaf with and without a default, and a custom visitor
 * that matches node names and extracts a path relative to each match. Each test opens the resource
 * itself and closes it in a finally block.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link JsonMetricsExtractor}.
 */
public class JsonMetricsExtractorTest {

  /**
   * Built once when the class loads, which calls MetricSchema.getCurrentSchema seven times before
   * any test runs. Each path pairs a schema metric with the keys to follow from the root, in the
   * order added; testExtraction expects all seven to resolve to a number.
   */
  private static final ImmutableList<JsonMetricsExtractor.JsonMetricPath> METRICS_TO_EXTRACT =
      ImmutableList.of(
          new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ACTIVE_APPLICATIONS))
              .addKey("callablequeue.executed")
              .addKey("count")
              .build(),
          new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ACTIVE_USERS))
              .addKey("jvm")
              .addKey("memory")
              .addKey("heap_usage")
              .build(),
          new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.AGGREGATE_CONTAINERS_ALLOCATED))
              .addKey("jvm")
              .addKey("memory")
              .addKey("totalUsed")
              .build(),
          new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.AGGREGATE_CONTAINERS_RELEASED))
              .addKey("jvm")
              .addKey("buffers")
              .addKey("direct")
              .addKey("count")
              .build(),
          new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ALLOCATED_MEMORY_MB))
              .addKey("kafka.controller.ControllerStats")
              .addKey("LeaderElectionRateAndTimeMs")
              .addKey("duration")
              .addKey("max")
              .build(),
          new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ALLOCATED_VCORES))
              .addKey("gauges")
              .addKey("jobstatus.KILLED")
              .addKey("value")
              .build(),
          new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ALLOCATED_VCORES_CUMULATIVE))
              .addKey("histograms")
              .addKey("callablequeue.threads.active.histogram")
              .addKey("min")
              .build());

  /**
   * Recreated before every test by setup, so any state it holds does not carry over between tests.
   */
  private JsonMetricsExtractor extractor;

  @Before
  public void setup() {
    extractor = new JsonMetricsExtractor();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testEmptyMetricsToExtract() throws Exception {
    // An empty path list is rejected in the constructor, before any JSON is read.
    new JsonMetricsExtractor.RootNodeVisitor(ImmutableList.of());
  }

  @Test
  public void testExtraction() throws Exception {
    // Declared outside the try so the finally block can close it; closeQuietly also copes with a
    // null stream if the resource is not found.
    InputStream in = null;
    try {
      in =  getClass().getResourceAsStream("/json_extractor_metrics.json");
      JsonMetricsExtractor.RootNodeVisitor rootNodeVisitor = new JsonMetricsExtractor.RootNodeVisitor(METRICS_TO_EXTRACT);
      // Extraction fills the map held inside rootNodeVisitor, which is read back once
      // extractMetrics returns.
      extractor.extractMetrics(in, ImmutableList.of(rootNodeVisitor));

      Map<MetricEnum, Double> extracted = rootNodeVisitor.getExtracted();
      assertNotNull(extracted);
      // Equal sizes mean every path resolved to a value; a single unmatched key would leave its
      // metric out and fail here.
      assertEquals(METRICS_TO_EXTRACT.size(), extracted.size());

      // verify extracted metrics
      verifyMetric(extracted, MetricEnum.ACTIVE_APPLICATIONS, 1d);
      verifyMetric(extracted, MetricEnum.ACTIVE_USERS, 0.1653907808606564d);
      verifyMetric(extracted, MetricEnum.AGGREGATE_CONTAINERS_ALLOCATED, 198027208d);
      verifyMetric(extracted, MetricEnum.AGGREGATE_CONTAINERS_RELEASED, 17d);
      verifyMetric(extracted, MetricEnum.ALLOCATED_MEMORY_MB, 201.755607d);
      verifyMetric(extracted, MetricEnum.ALLOCATED_VCORES, 7d);
      // Negative and fractional values come through as parsed, such as the histogram minimum of
      // -42.314.
      verifyMetric(extracted, MetricEnum.ALLOCATED_VCORES_CUMULATIVE, -42.314d);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  @Test
  public void testNonExistingPath() throws Exception {
    InputStream in = null;
    try {
      in =  getClass().getResourceAsStream("/json_extractor_metrics.json");
      JsonMetricsExtractor.RootNodeVisitor rootNodeVisitor = new JsonMetricsExtractor.RootNodeVisitor(
          ImmutableList.of(new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ALLOCATED_VCORES_CUMULATIVE))
              .addKey("histograms")
              .addKey("callablequeue.threads.active.histogram")
              .addKey("foobar")
              .build()));
      extractor.extractMetrics(in, ImmutableList.of(rootNodeVisitor));

      Map<MetricEnum, Double> extracted = rootNodeVisitor.getExtracted();
      assertNotNull(extracted);
      // The last key, foobar, has no match and no default is set, so the metric is just left out:
      // the map is empty, not null, and nothing is thrown.
      assertEquals(0, extracted.size());
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  @Test
  public void testDefaultValue() throws Exception {
    InputStream in = null;
    try {
      in =  getClass().getResourceAsStream("/json_extractor_metrics.json");
      JsonMetricsExtractor.RootNodeVisitor rootNodeVisitor = new JsonMetricsExtractor.RootNodeVisitor(
          ImmutableList.of(new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ALLOCATED_VCORES_CUMULATIVE))
              .addKey("histograms")
              .addKey("callablequeue.threads.active.histogram")
              .addKey("foobar")
              .setDefaultValue(-3.0d)
              .build()));
      extractor.extractMetrics(in, ImmutableList.of(rootNodeVisitor));

      Map<MetricEnum, Double> extracted = rootNodeVisitor.getExtracted();
      assertNotNull(extracted);
      // This is the same unresolvable path as testNonExistingPath, but the default of -3.0 is
      // stored in place of the missing value.
      assertEquals(1, extracted.size());
      verifyMetric(extracted, MetricEnum.ALLOCATED_VCORES_CUMULATIVE, -3.0d);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Ending the path on the unit key makes extraction throw JsonRuntimeException instead of
   * omitting the metric.
   */
  @Test(expected = JsonUtil2.JsonRuntimeException.class)
  public void testNonNumericNode() throws Exception {
    InputStream in = null;
    try {
      in =  getClass().getResourceAsStream("/json_extractor_metrics.json");
      JsonMetricsExtractor.RootNodeVisitor rootNodeVisitor = new JsonMetricsExtractor.RootNodeVisitor(
          ImmutableList.of(new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ALLOCATED_MEMORY_MB))
              .addKey("kafka.controller.ControllerStats")
              .addKey("LeaderElectionRateAndTimeMs")
              .addKey("duration")
              .addKey("unit")
              .build()));
      extractor.extractMetrics(in, ImmutableList.of(rootNodeVisitor));
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * A default value does not suppress the failure: it stands in only for a missing key, while a
   * node that is present but non-numeric still throws.
   */
  @Test(expected = JsonUtil2.JsonRuntimeException.class)
  public void testNonNumericNodeWithDefaultValue() throws Exception {
    InputStream in = null;
    try {
      in =  getClass().getResourceAsStream("/json_extractor_metrics.json");
      JsonMetricsExtractor.RootNodeVisitor rootNodeVisitor = new JsonMetricsExtractor.RootNodeVisitor(
          ImmutableList.of(new JsonMetricsExtractor.JsonMetricPath.Builder()
              .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(
                  MetricEnum.ALLOCATED_MEMORY_MB))
              .addKey("kafka.controller.ControllerStats")
              .addKey("LeaderElectionRateAndTimeMs")
              .addKey("duration")
              .addKey("unit")
              .setDefaultValue(-3.0d)
              .build()));
      extractor.extractMetrics(in, ImmutableList.of(rootNodeVisitor));
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  private void verifyMetric(Map<MetricEnum, Double> extracted, MetricEnum metric, double expected) {
    // containsKey is asserted first because get on a missing key returns null, and unboxing that
    // for the delta comparison would throw NullPointerException instead of a readable failure. The
    // failure message is the metric's unique id.
    assertTrue(Long.toString(metric.getUniqueMetricId()), extracted.containsKey(metric));
    assertEquals(expected, extracted.get(metric), 0.00001d);
  }

  @Test
  public void testVisitors() throws IOException {
    // The visitor fills this as it walks the file, one entry per topic name; a topic seen twice
    // keeps only its last map.
    final Map<String, Map<MetricEnum, Double>> topicMetrics = Maps.newHashMap();
    // Matches names such as kafka.cluster.Partition.partition.0.topic.TM and captures TM; the
    // partition number must be a single digit and the topic only letters and digits.
    final Pattern topicPattern = Pattern.compile("^kafka\\.cluster\\.Partition\\.partition\\.\\d" +
        ".topic\\.([a-zA-Z0-9]+)$");
    // Resolved relative to each matched partition node rather than from the root: first
    // UnderReplicated, then value.
    final JsonMetricsExtractor.JsonMetricPath underReplicatedPath =
        new JsonMetricsExtractor.JsonMetricPath.Builder()
        .setMetric(MetricSchema.getCurrentSchema().getMetricInfo(MetricEnum.APPS_COMPLETED))
        .addKey("UnderReplicated")
        .addKey("value")
        .build();

    // initialize the visitor to extract underreplicated partitions per topic
    JsonMetricsExtractor.JsonNodeVisitor visitor = new JsonMetricsExtractor.JsonNodeVisitor() {
      @Override
      public boolean visit(JsonMetricsExtractor.JsonNodeWrapper node, JsonMetricsExtractor extractor) {
        Preconditions.checkNotNull(node);
        Preconditions.checkNotNull(extractor);

        // The root node is passed over before the pattern is applied; every branch, including the
        // skipping ones, returns true.
        if (node.isRootNode()) {
          return true;
        }

        final Matcher matcher = topicPattern.matcher(node.getNodeName());
        if (!matcher.matches()) {
          return true;
        }

        String topicName = matcher.group(1);
        // extractMetricsFromNode follows underReplicatedPath below this node and returns the map
        // for this topic alone.
        topicMetrics.put(topicName, extractor.extractMetricsFromNode(node,
            ImmutableList.of(underReplicatedPath)));
        return true;
      }
    };

    InputStream in = null;
    try {
      in =  getClass().getResourceAsStream("/json_extractor_metrics.json");
      extractor.extractMetrics(in, ImmutableList.of(visitor));
    } finally {
      IOUtils.closeQuietly(in);
    }

    // Four topics are expected, with values 1, 2, 3 and 4; TM and tm are separate entries because
    // the map keys are case-sensitive.
    assertEquals(4, topicMetrics.size());
    assertEquals(1d, topicMetrics.get("TM").get(MetricEnum.APPS_COMPLETED), 0.01d);
    assertEquals(2d, topicMetrics.get("a2").get(MetricEnum.APPS_COMPLETED), 0.01d);
    assertEquals(3d, topicMetrics.get("meter1").get(MetricEnum.APPS_COMPLETED), 0.01d);
    assertEquals(4d, topicMetrics.get("tm").get(MetricEnum.APPS_COMPLETED), 0.01d);
  }
}
