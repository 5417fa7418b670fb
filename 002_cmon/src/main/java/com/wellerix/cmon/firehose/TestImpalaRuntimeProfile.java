/*
 * Tests loading encoded Impala runtime profiles from test resources, expanding them into a Thrift
 * profile tree and converting that into the model tree, then checking queries, fragments,
 * instances, counters, timelines, time series and fragment metrics. The usual path is
 * getRuntimeProfile, which resolves a resource under encoded-runtime-profiles and hands it to
 * ImpalaQueryUtils; then generateThriftProfile; then
 * ImpalaRuntimeProfileUtils.convertThriftProfileToTree. Some tests compare the tree's
 * pretty-printed text with saved files under test-download-profiles. The public static helpers
 * give other tests profiles, Avro-wrapped encoded bytes or a one-node tree. setUp runs before each
 * test and loads English Translator messages.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.ImpalaHumanize;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaFragmentMetric;
import com.wellerix.ipe.model.impala.ImpalaFragmentMetrics;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileCoordinatorNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileCounter;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileEventSequence;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileFragmentNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInstanceNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.HistogramHelper;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link ImpalaRuntimeProfileTree}.
 */
public class TestImpalaRuntimeProfile {

  /**
   * Name of the default profile resource, which is also the query id that
   * testRuntimeProfileConversionToTree expects the converted tree to report.
   */
  static final String DEFAULT_QUERY_ID = "1b1f6d11efb847d1:abf5399dc84e4d9d";
  /**
   * Each of these constants is the file name of a resource under the encoded-runtime-profiles
   * directory, passed unchanged to getRuntimeProfile or getProfileTreeFromProfile.
   */
  static final String OLD_INSERT_QUERY = "OLD_INSERT_QUERY";
  static final String EXECUTING_QUERY = "EXECUTING_QUERY";
  static final String CANCELLED_QUERY_OLD_FORMAT = "CANCELLED_QUERY_OLD_FORMAT";
  static final String CANCELLED_QUERY_NEW_FORMAT = "CANCELLED_QUERY_NEW_FORMAT";
  static final String CANCELLED_QUERY_OPSAPS_27153 = "CANCELLED_QUERY_OPSAPS_27153";
  static final String QUERY_WITH_TIMELINE = "QUERY_WITH_TIMELINE";
  static final String QUERY_WITH_LOCAL_READ_STATS = "QUERY_WITH_LOCAL_READ_STATS";
  static final String SHOW_TABLES_QUERY = "SHOW_TABLES_QUERY";
  /**
   * The only public constant here, so it is the one visible to code outside this package.
   */
  public static final String QUERY_WITH_TIME_SERIES = "QUERY_WITH_TIME_SERIES";
  static final String QUERY_WITH_PLANNER_TIMELINE = "QUERY_WITH_PLANNER_TIMELINE";
  static final String REJECTED_QUERY = "REJECTED_QUERY";
  static final String TIMED_OUT_QUERY = "TIMED_OUT_QUERY";
  static final String OOM_QUERY = "OOM_QUERY";
  static final String OOM_RESERVATION_QUERY = "OOM_RESERVATION_QUERY";
  static final String QUERY_WITH_BASIS_POINTS_COUNTER = "QUERY_WITH_BASIS_POINTS_COUNTER";


  @Before
  public void setUp() {
    // Runs before every test, so each test starts with Translator loaded for English whatever ran
    // before it.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
  }

  /**
   * Verifies that the runtime profile is not empty.
   */
  @Test
  public void testRuntimeProfileExtraction() throws IOException {
    ImpalaRuntimeProfile profile = getRuntimeProfile();
    TRuntimeProfileTree tree = profile.generateThriftProfile();

    // Only checks that at least one node came out, not the contents of the tree.
    assertTrue(tree.getNodesSize() > 0);

  }

  /**
   * Verifies that we can get a runtime profile with codegen included.
   */
  @Test
  public void testProfileWithCodeGen() throws IOException {
    // A literal query id is used directly as the resource name, with no matching constant.
    ImpalaRuntimeProfile profile = getRuntimeProfile("5a4083fb2fbcca58:f796b3b000000000");
    TRuntimeProfileTree tree = profile.generateThriftProfile();

    assertTrue(tree.getNodesSize() > 0);
  }

  /**
   * Test that the conversion to a tree succeeds.
   */
  @Test
  public void testRuntimeProfileConversionToTree() throws IOException {
    ImpalaRuntimeProfile profile = getRuntimeProfile(DEFAULT_QUERY_ID);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    // The Thrift tree is the intermediate form, and the model tree asserted below is built from it
    // alone.
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    assertEquals(1, tree.getRowsProduced().longValue());
    assertEquals(DEFAULT_QUERY_ID, tree.getQueryId());
    // The header of this profile yields nine summary entries.
    assertEquals(9, tree.getSummaryMap().size());
    assertEquals(2, tree.getFragments().size());
    assertEquals("Fragment 1", tree.getFragments().get(0)
        .getThriftNode().getName());

    // Both the plan and the name of the runtime profile (unpartitioned) are props that are
    // correlated in this test.
    assertTrue(tree.getQueryPlan().contains("UNPARTITIONED"));
    // This query has no timeline
    assertNull(tree.getEventSequence("Query Timeline"));
    assertNull(tree.getQueryTimeline());
    assertNull(tree.getPlannerTimeline());

    // Checks the coordinator node.
    ImpalaRuntimeProfileNode coordinator = tree.getCoordinatorNode();
    assertNotNull(coordinator);
    // The coordinator node of this profile has three direct children.
    assertEquals(3, coordinator.getAllChildren().size());

    // Check the first fragment.
    ImpalaRuntimeProfileFragmentNode fragment1 =
        tree.getFragments().get(0);
    assertEquals(1, fragment1.getInstances().size());
    ImpalaRuntimeProfileInstanceNode instance1 =
        fragment1.getInstances().get(0);
    assertEquals("host-9.internal.example", instance1.getHostname());
    assertEquals(22000L, instance1.getPort());
    assertEquals("1b1f6d11efb847d1:abf5399dc84e4d9f", instance1.getInstanceGUID());

    // Check the last fragment.
    ImpalaRuntimeProfileFragmentNode fragment2 =
        tree.getFragments().get(1);
    assertEquals(1, fragment2.getInstances().size());
    ImpalaRuntimeProfileInstanceNode fragment2Instance =
        fragment2.getInstances().get(0);
    assertEquals(3, fragment2Instance.getChildren().size());
    ImpalaRuntimeProfileNode hdfsScanNode =
        fragment2Instance.getChildren().get(2);
    // This is the raw Thrift count: 24 counters held in one flat list on the scan node.
    assertEquals(24, hdfsScanNode.getThriftNode().getCounters().size());

    // With 24 flat counters but 18 root counters, six counters hang below a parent through
    // child_counters_map instead of sitting at the root, and two of them belong to the first root
    // counter.
    assertEquals(18, hdfsScanNode.getRootCounters().size());
    ImpalaRuntimeProfileCounter firstCounter = hdfsScanNode.getRootCounters().iterator().next();
    // Check the children to ensure they were correctly made.
    assertEquals(2, firstCounter.getChildren().size());

    // Check the time on nodes.
    assertEquals(24885465L, fragment2Instance.getTotalTime().longValue());
    // The fragment has a single instance, so the fragment's maximum equals that instance's total
    // time, 24885465.
    assertEquals(24885465L, fragment2.getMaxTotalTime().longValue());

    ImpalaQuery query = ImpalaQuery.fromProfile(profile);
    assertTrue(query.getStatement()
        .contains("join sample_08"));
    assertEquals("QUERY", query.getQueryType());
    assertEquals("FINISHED", query.getQueryState());
    assertEquals("root", query.getUser());
    assertEquals("default", query.getDefaultDatabase());
    // End minus start is 1366927238000 - 1366927236000 = 2000 ms, which the duration assertion
    // below matches.
    assertEquals(1366927238000L, query.getEndTime().getMillis());
    assertEquals(1366927236000L, query.getStartTime().getMillis());
    assertEquals(Duration.millis(2000L), query.getDuration());

    ImpalaRuntimeProfileNode node = tree.getRoot();
    assertNotNull(node);
    // The root is the top of the model tree, so it has no parent.
    assertNull(node.getParent());
    assertEquals(3, node.getChildren().size());
  }

  /**
   * Test the area of the code that maintains compatibility with profiles from older versions
   * of Impala - e.g. that don't use the "Query ..." nodes.
   */
  @Test
  public void testOldInsertQuery() throws IOException {
    ImpalaRuntimeProfile profile = getRuntimeProfile(OLD_INSERT_QUERY);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    // Well-formedness is judged against the default time formats that ImpalaRuntimeProfile
    // supplies.
    assertTrue(tree.isWellFormed(ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS));
    assertEquals(9, tree.getSummaryMap().size());

    assertEquals(1, tree.getFragments().size());
    assertEquals("Fragment 0", tree.getFragments().get(0)
        .getThriftNode().getName());
    assertEquals(823L, tree.getRowsProduced().longValue());
    ImpalaRuntimeProfileFragmentNode fragment0 =
        tree.getFragments().get(0);
    assertEquals(1, fragment0.getInstances().size());
    // This older profile has one instance and no averaged fragment node, so the lookup yields
    // null, not an empty node.
    assertNull(fragment0.getAveragedFragmentNode());
    assertEquals(322770478L, fragment0.getMaxTotalTime().longValue());

    // Can we still build ImpalaQuery objects out of this?
    ImpalaQuery query = ImpalaQuery.fromProfile(profile);
    assertEquals("DML", query.getQueryType());
    assertEquals(823L, query.getRowsProduced().longValue());
    assertTrue(query.getStatement().contains("insert"));
    // The old profile still gives a duration of 1000 ms.
    assertEquals(1000L, query.getDuration().getMillis());
  }

  @Test
  public void testConvertShowTablesQuery() throws IOException {
    ImpalaRuntimeProfile profile = getRuntimeProfile(SHOW_TABLES_QUERY);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    assertTrue(tree.isWellFormed(ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS));

    // Can we still build ImpalaQuery objects out of this?
    ImpalaQuery query = ImpalaQuery.fromProfile(profile);
    assertEquals("DDL", query.getQueryType());
    // A DDL statement reports no rows produced as null, not 0.
    assertNull(query.getRowsProduced());
    assertTrue(query.getStatement().equals("show tables"));
    assertEquals(156L, query.getDuration().getMillis());
  }

  @Test
  public void testQueryWithTimeSeries() throws IOException {
    ImpalaRuntimeProfileTree tree = getProfileTreeFromProfile(QUERY_WITH_TIME_SERIES);
    ImpalaRuntimeProfileNode node = tree.getCoordinatorNode();
    // The coordinator's Thrift node carries two time series; the first is sampled every 500 ms and
    // holds 21 values.
    assertEquals(2, node.getThriftNode().getTime_series_countersSize());
    assertEquals(500, node.getThriftNode().getTime_series_counters().get(0).getPeriod_ms());
    assertEquals(21, node.getThriftNode().getTime_series_counters().get(0).getValuesSize());

    // getAllTimeSeries gathers every MemoryUsage series in the tree as host and counter pairs;
    // here there are three, and the third holds fewer samples (18) than the others (21).
    List<ImpalaRuntimeProfileTree.HostAndCounter> counters = tree.getAllTimeSeries("MemoryUsage");
    assertEquals(3, counters.size());
    assertEquals(21, counters.get(0).counter.getValuesSize());
    assertEquals(21, counters.get(1).counter.getValuesSize());
    assertEquals(18, counters.get(2).counter.getValuesSize());
  }

  /**
   * A basic test that tries to verify the several parts of getting the metrics from an
   * ImpalaRuntimeProfileFragmentNode.
   */
  @Test
  public void testImpalaFragmentMetrics() throws Exception {
    ImpalaRuntimeProfileTree tree = getProfileTreeFromProfile("MULTI_INSTANCE_QUERY");
    ImpalaRuntimeProfileFragmentNode fragment =
        tree.getFragments().get(0);
    // The identity function returns every string it receives unchanged, so the label asserted
    // below is the raw key string.
    ImpalaFragmentMetrics metrics = fragment.getMetrics(new Function<String, String>() {
      public String apply(String input) {
        return input;
      }
    });

    assertEquals(3, metrics.getMetricsMetadata().size());
    ImpalaFragmentMetric fragmentMetricMetadata = metrics.getMetricsMetadata().get(0);
    assertEquals("label.impala.fragment.metrics.bytes_read", fragmentMetricMetadata.getLabel());
    // The delta of 1 allows a small rounding error in the average BytesRead across instances.
    assertEquals(2743.0d, fragmentMetricMetadata.getAverageValue(), 1);
    // With a linear scale of 100 from 1600 up to 3300, the cut points number (3300 - 1600) / 100 +
    // 1 = 18, which the next three assertions check at indexes 0, 1 and 17.
    assertEquals(18, fragmentMetricMetadata.getSuggestedCutPoints().size());
    assertEquals(1600.0d, fragmentMetricMetadata.getSuggestedCutPoints().get(0), 0.001);
    assertEquals(1700.0d, fragmentMetricMetadata.getSuggestedCutPoints().get(1), 0.001);
    assertEquals(3300.0d, fragmentMetricMetadata.getSuggestedCutPoints().get(17), 0.001);
    assertEquals(HistogramHelper.BinScale.LINEAR, fragmentMetricMetadata.getBinScale());
    assertEquals(100d, fragmentMetricMetadata.getScaleValue(), 0.001);

    // Check a few of the instances.
    assertEquals(3, metrics.getInstanceMetrics().size());
    // Linear search by instance id; the variable stays null when no id matches, which the
    // assertion after the loop catches.
    ImpalaFragmentMetrics.ImpalaInstanceMetrics instanceMetrics = null;
    for (ImpalaFragmentMetrics.ImpalaInstanceMetrics h : metrics.getInstanceMetrics()) {
      if (h.getInstanceId().equals("instance-1a496b95e03d6d77-1cc4ff97790ad9a4")) {
        instanceMetrics = h;
        break;
      }
    }
    assertNotNull(instanceMetrics);
    // The three metrics are total time, bytes read and bytes streamed, each keyed by the metric's
    // name.
    assertEquals(3, instanceMetrics.getMetricsToValues().size());
    assertEquals(954118141L, instanceMetrics.getMetricsToValues()
        .get(ImpalaFragmentMetric.TOTAL_TIME.getName()).longValue());
    assertEquals(1646L, instanceMetrics.getMetricsToValues()
        .get(ImpalaFragmentMetric.BYTES_READ.getName()).longValue());
    assertEquals(16L, instanceMetrics.getMetricsToValues()
        .get(ImpalaFragmentMetric.BYTES_STREAMED.getName()).longValue());
  }

  /**
   * Verifies that the correct values are generated, or that averages reflect missing
   * values correctly.
   */
  @Test
  public void testImpalaFragmentMetricsMissingAndEmpty() throws Exception {
    ImpalaRuntimeProfile profile = getRuntimeProfile("MULTI_INSTANCE_QUERY");
    // The Thrift tree is edited in place before conversion, so the model tree built from it never
    // sees the removed counters.
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    // The order of the nodes in the thrift tree is important (and makes it hard to replace
    // this with a JSON file), in case you come here for debugging. For example, the entire
    // fragment moves down by 10 nodes if the plan information changes (i.e. more plan
    // nodes).

    // Remove the BytesRead from the first HDFS scan node, which starts at index 18.
    TRuntimeProfileNode node = thriftTree.nodes.get(18);
    // Index 4 is the position of BytesRead in this node's counter list; the name is also removed
    // from the root ("") entry of child_counters_map so that no counter data for it remains.
    node.counters.remove(4);
    node.child_counters_map.get("").remove("BytesRead");

    // Remove the BytesSent that belongs to the DataStreamSender on the second instance,
    // which starts at index 16. A bit hacky but it works.
    TRuntimeProfileNode node2 = thriftTree.nodes.get(16);
    // In these sender nodes BytesSent is the first counter, so index 0 removes it, and the root
    // child entry is cleared to match.
    node2.counters.remove(0);
    node2.child_counters_map.get("").remove("BytesSent");
    // Remove it from the third instance also (at index 21).
    TRuntimeProfileNode node3 = thriftTree.nodes.get(21);
    node3.counters.remove(0);
    node3.child_counters_map.get("").remove("BytesSent");
    // Remove it from the fourth instance also (at index 26).
    TRuntimeProfileNode node4 = thriftTree.nodes.get(26);
    node4.counters.remove(0);
    node4.child_counters_map.get("").remove("BytesSent");

    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaRuntimeProfileFragmentNode fragment =
        tree.getFragments().get(0);
    // Remove the first counter from the fragment's thrift node.
    fragment.getThriftNode().counters.remove(0);

    ImpalaFragmentMetrics metrics = fragment.getMetrics(new Function<String, String>() {
      public String apply(String input) {
        return input;
      }
    });

    // Expect only two metrics, because counters were dropped from the profile above.
    assertEquals(2, metrics.getMetricsMetadata().size());
    ImpalaFragmentMetric fragmentMetricMetadata = metrics.getMetricsMetadata().get(0);
    assertEquals("label.impala.fragment.metrics.bytes_read",fragmentMetricMetadata.getLabel());
    // The average drops from about 2743 to about 2469 because the instance whose BytesRead was
    // removed is left out of the average: (1646 + 3292) / 2.
    assertEquals(2469.0d, fragmentMetricMetadata.getAverageValue(), 1);

    // A few sanity checks to make sure the fragment metrics are ok.
    assertEquals(3, metrics.getInstanceMetrics().size());
    ImpalaFragmentMetrics.ImpalaInstanceMetrics instanceMetrics = null;
    for (ImpalaFragmentMetrics.ImpalaInstanceMetrics h : metrics.getInstanceMetrics()) {
      // This is the instance whose BytesRead counter was removed at node 18.
      if (h.getInstanceId().equals("instance-1a496b95e03d6d77-1cc4ff97790ad9a3")) {
        instanceMetrics = h;
        break;
      }
    }
    Map<String, Double> metricMap = instanceMetrics.getMetricsToValues();
    assertEquals(2, metricMap.size());
    // The removed counter still appears in this instance's map, as 0, even though it is left out
    // of the fragment average above.
    assertEquals(0d, metricMap.get("HDFS_SCAN_NODE.BytesRead"), 0.001);
  }

  @Test
  public void testExecutingQuery() throws IOException {
    ImpalaRuntimeProfileTree tree = getProfileTreeFromProfile(EXECUTING_QUERY);

    // An executing query's profile still converts, and it yields three fragments.
    assertEquals(3, tree.getFragments().size());

    // Profiles from executing queries have no stop time, so the duration is expected
    // to be very long.
    assertTrue(tree.getDuration(ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS).getMillis() >
        Duration.standardDays(1).getMillis());
  }

  @Test
  public void testQueryWithTimeline() throws IOException {
    ImpalaRuntimeProfileTree tree = getProfileTreeFromProfile(QUERY_WITH_TIMELINE);
    assertEquals(4, tree.getFragments().size());
    assertNull(tree.getEventSequence("ThisDoesNotExist"));
    // getEventSequence looks up a sequence by its name and returns null for an unknown name, as
    // the line above shows.
    assertNotNull(tree.getEventSequence("Query Timeline"));

    ImpalaRuntimeProfileEventSequence seq = tree.getEventSequence("Query Timeline");
    assertEquals("Query Timeline", seq.getName());
    assertEquals(5, seq.getEvents().size());
    assertEquals("Start execution", seq.getEvents().get(0).getLabel());
    // The timestamp is compared as the raw value stored in the profile, with no unit conversion in
    // the test.
    assertEquals(4004315L, seq.getEvents().get(0).getTimestamp());

    // Test pretty profile
    verifyPrettyProfile(tree, QUERY_WITH_TIMELINE);
  }

  @Test
  public void testQueryWithPlannerTimeline() throws IOException {
    ImpalaRuntimeProfileTree tree = getProfileTreeFromProfile(QUERY_WITH_PLANNER_TIMELINE);
    // getPlannerTimeline and getEventSequence("Planner Timeline") both lead to a sequence with
    // that name, as the lines below check.
    assertNotNull(tree.getPlannerTimeline());

    ImpalaRuntimeProfileEventSequence seq = tree.getPlannerTimeline();
    assertEquals("Planner Timeline", seq.getName());

    seq = tree.getEventSequence("Planner Timeline");
    assertEquals("Planner Timeline", seq.getName());
    assertEquals(6, seq.getEvents().size());
    assertEquals("Analysis finished", seq.getEvents().get(0).getLabel());
    assertEquals(172532043L, seq.getEvents().get(0).getTimestamp());
  }

  @Test
  public void testImpalaRuntimeProfilePrettyPrinting() throws IOException {
    ImpalaRuntimeProfile profile = getRuntimeProfile();
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    // "DEFAULT_QUERY" names the saved pretty-print text file, which is a different resource from
    // the encoded profile that getRuntimeProfile loaded.
    verifyPrettyProfile(tree, "DEFAULT_QUERY");

    assertNotNull(tree.getCoordinatorNode());
  }

  @Test
  public void testBadQuery() throws IOException {
    ImpalaRuntimeProfileTree tree = getProfileTreeFromProfile("BAD_QUERY");
    // This profile yields 16 Thrift nodes, and a coordinator is still found in it.
    assertEquals(16, tree.getThriftTree().getNodesSize());

    assertNotNull(tree.getCoordinatorNode());
  }

  @Test
  public void testParseCoordinatorNode() throws IOException {
    // Each of the three profiles must give a coordinator reporting exactly one row produced.
    verifyCoordinator("c58-profile", 1L);
    verifyCoordinator("c511-profile", 1L);
    verifyCoordinator("c6-profile", 1L);
  }

  @Test
  public void testParseProfileWithBasisPointsCounter() throws IOException {
    // All we need to do here is make sure the profile gets parsed
    getProfileTreeFromProfile(QUERY_WITH_BASIS_POINTS_COUNTER);
  }

  /**
   * Runs the full chain from resource name to model tree; a missing resource fails inside
   * getRuntimeProfile's null check.
   */
  private static ImpalaRuntimeProfileTree getProfileTreeFromProfile(String fileName)
      throws IOException {
    ImpalaRuntimeProfile profile = getRuntimeProfile(fileName);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    return ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
  }

  /**
   * Verify that two different ways to pretty-print profiles are the same.
   */
  private void verifyPrettyProfile(ImpalaRuntimeProfileTree tree, String query)
      throws IOException {
    String prettyPrintedProfile = getPrettyPrintedProfile(query);
    // Both sides are trimmed, so leading and trailing whitespace and the final newline do not
    // affect the comparison.
    assertEquals(prettyPrintedProfile.trim(), tree.getPrettyProfile(new ImpalaHumanize()).trim());
  }

  private String getPrettyPrintedProfile(String query) throws IOException {
    // getResource returns null for a missing file, and url.getFile() then throws
    // NullPointerException.
    URL url = TestImpalaRuntimeProfile.class.getResource(
        "/impala-test-data/test-download-profiles/" + query);
    StringBuffer testDownloadFile = new StringBuffer();
    FileReader reader = new FileReader(url.getFile());
    BufferedReader bufferedReader = null;
    try {
      bufferedReader = new BufferedReader(reader);
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        // Each line is ended with "\n" whatever separator the file used, so the text compares the
        // same on any platform.
        testDownloadFile.append(line);
        testDownloadFile.append("\n");
      }
    } finally {
      reader.close();
    }
    return testDownloadFile.toString();
  }

  @Test
  public void testNanosecondTimeFormat() throws IOException {
    ImpalaRuntimeProfile profile = getRuntimeProfile(QUERY_WITH_LOCAL_READ_STATS);
    ImpalaQuery query = ImpalaQuery.fromProfile(profile);

    // Start and end differ by 1372123362080 - 1372123361239 = 841 ms, so sub-second precision
    // survives parsing.
    assertEquals(1372123361239L, query.getStartTime().getMillis());
    assertEquals(1372123362080L, query.getEndTime().getMillis());
  }
  /**
   * Returns a runtime profile for a default query. Used by tests.
   */
  public static ImpalaRuntimeProfile getRuntimeProfile()
      throws IOException {
    // Delegates with the default query id, so callers need no resource name.
    return getRuntimeProfile(DEFAULT_QUERY_ID);
  }

  public static ImpalaRuntimeProfile getRuntimeProfile(String queryId)
      throws IOException {
    URL url = getEncodedRuntimeProfileURL(queryId);
    // Fails at once with NullPointerException when no resource matches the query id, before the
    // parser is reached.
    Preconditions.checkNotNull(url);
    // Fixed service and host identifiers are passed along with the URL.
    return ImpalaQueryUtils.getRuntimeProfile(url, "IMPALA-SERVICE", "FRONTEND-HOSTID");
  }

  /**
   * Gets the Impala runtime profile and returns it wrapped in the Avro message
   * AgentAvroImpalaRuntimeProfile.
   */
  public static AgentAvroImpalaRuntimeProfile getRuntimeProfileUpdate()
      throws IOException {
    return getRuntimeProfileUpdate(DEFAULT_QUERY_ID);
  }

  public static AgentAvroImpalaRuntimeProfile getRuntimeProfileUpdate(String queryId)
      throws IOException {
    Preconditions.checkNotNull(queryId);
    URL url = getEncodedRuntimeProfileURL(queryId);
    // The encoded bytes are not parsed here; they are wrapped as they are and set as the
    // compressed runtime profile of the Avro message.
    byte[] encodedProfile = ImpalaQueryUtils.getEncodedRuntimeProfile(url);
    return AgentAvroImpalaRuntimeProfile.newBuilder()
        .setCompressedRuntimeProfile(ByteBuffer.wrap(encodedProfile)).build();
  }

  /**
   * Returns the URL of the encoded runtime profile for the given query.
   */
  public static URL getEncodedRuntimeProfileURL(String queryId) throws IOException {
    Preconditions.checkNotNull(queryId);
    // Resolves against the classpath root, so the query id is the file name inside that directory;
    // a missing file gives null.
    return TestImpalaRuntimeProfile.class.getResource(
        "/impala-test-data/encoded-runtime-profiles/" + queryId);
  }

  /**
   * Returns an ImpalaRuntimeProfileTree with only one ImpalaRuntimeProfileNode.
   */
  public static ImpalaRuntimeProfileTree createOneNodeTree(String queryId) {
    // Creates a basic node.
    TRuntimeProfileNode root = new TRuntimeProfileNode();
    // The root is named in the same "Query (id=...)" form as a real profile's top node, using the
    // query id that was passed in.
    root.setName("Query (id=" + queryId + ")");
    // The counters, child-counter map, info strings and display order are set to empty values
    // instead of being left unset, which in Thrift-generated classes means null.
    root.setCounters(Lists.<TCounter>newArrayList());
    root.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    root.setInfo_strings(Maps.<String, String>newHashMap());
    // Zero children makes this single node the whole tree.
    root.setNum_children(0);
    root.setInfo_strings_display_order(Collections.<String>emptyList());

    TRuntimeProfileTree tree = new TRuntimeProfileTree();
    // An immutable one-element list, so the tree's node list cannot grow afterwards.
    tree.setNodes(ImmutableList.of(root));

    return ImpalaRuntimeProfileUtils.convertThriftProfileToTree(tree);
  }

  private void verifyCoordinator(String profileName, long expectedRowsProduced)
      throws IOException {
    ImpalaRuntimeProfileTree tree = getProfileTreeFromProfile(profileName);
    ImpalaRuntimeProfileCoordinatorNode coordinator = tree.getCoordinatorNode();
    assertNotNull(coordinator);
    // The message names the profile, so a failure shows which of the three profiles lacked the
    // expected RowsProduced value.
    assertEquals("Profile " + profileName +
        " does not have expected RowsProduced counter",
        expectedRowsProduced, coordinator.getRowsProduced().longValue());
  }
}
