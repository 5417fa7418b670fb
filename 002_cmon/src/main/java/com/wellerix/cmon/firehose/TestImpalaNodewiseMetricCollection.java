/*
 * Checks the per-node metric aggregates built from stored query runtime profiles. Each test loads
 * a named profile, renders it to its Thrift tree, converts that into an ImpalaRuntimeProfileTree,
 * and calls collectNodewiseMetrics to get a map from node label to ImpalaNodewiseMetric. One test
 * sweeps many profiles and checks that min, average, max and sum agree with each other for every
 * metric. Another pins the exact node and metric key sets of one profile, and the last pins exact
 * aggregate numbers for two nodes.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertTrue;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaNodewiseMetric;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class TestImpalaNodewiseMetricCollection {

  // EPSILON for comparisons
  private double EPSILON = 1.0e-16;

  // test resources
  private static final String QUERY_WITH_JOIN_GROUPBY = "QUERY_WITH_JOIN_GROUPBY";

  /**
   * Tests if the collected nodewise metrics satisfy these properties:
   * minValue <= avgValue <= maxValue
   * sumValue >= avgValue
   */
  @Test
  public void testNodewiseMetricsCollection() throws IOException {
    // Adding a name here runs the same consistency checks over that profile with no other change
    // to the test.
    String[] profileNames = { 
        "QUERY_MEMORY_SPILLED",
        "QUERY_MEMORY_SPILLED_BUFFER_POOL",
        "QUERY_MEMORY_SPILLED_SCRATCH_BYTES_WRITTEN",
        "QUERY_THAT_READ_FROM_CACHE",
        "QUERY_WITH_5_10_THREAD_CPU_TIME",
        "QUERY_WITH_ADDITIONAL_USER_INFO",
        "QUERY_WITH_ADMISSION_WAIT",
        "QUERY_WITH_BYTES_WRITTEN",
        "QUERY_WITH_CPU_USAGE",
        "QUERY_WITH_INSERT_BYTES_WRITTEN",
        "QUERY_WITH_JOIN_GROUPBY",
        "QUERY_WITH_LOCAL_READ_STATS",
        "QUERY_WITH_NON_TRIVIAL_SCAN_RANGES",
        "QUERY_WITH_NO_END_TIME",
        "QUERY_WITH_PLANNER_TIMELINE",
        "QUERY_WITH_POOL",
        "QUERY_WITH_RESOURCE_RESERVATION_WAIT_TIME",
        "QUERY_WITH_SESSION_DATA",
        "QUERY_WITH_STATS_CORRUPT_WARNING",
        "QUERY_WITH_STATS_WARNING",
        "QUERY_WITH_TIMELINE",
        "QUERY_WITH_TIME_SERIES"};
    
    // Check if the nodewise metrics collected from all different versions of the runtime
    // profiles satisfy the aggregate properties
    for (String profileName : profileNames) {
      ImpalaRuntimeProfile profile = 
          TestImpalaRuntimeProfile.getRuntimeProfile(profileName);
      TRuntimeProfileTree thriftTree =
          profile.generateThriftProfile();
      ImpalaRuntimeProfileTree tree =
          ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

      Map<String, ImpalaNodewiseMetric> nodewiseMetrics = 
          tree.collectNodewiseMetrics();

      Set<String> nodeNames = nodewiseMetrics.keySet();
      for (String node : nodeNames) {
        ImpalaNodewiseMetric nodeMetric = nodewiseMetrics.get(node);

        for (String metricName : nodeMetric.getAllMetrics()) {
          // Unboxing in the comparisons below means a null from any getter throws
          // NullPointerException instead of producing an assertion failure.
          Double maxValue = nodeMetric.getMaxValue(metricName);
          Double minValue = nodeMetric.getMinValue(metricName);
          Double avgValue = nodeMetric.getAvgValue(metricName);
          Double sumValue = nodeMetric.getSumValue(metricName);

          // passes in our test profiles
          assertTrue(avgValue >= minValue);
          assertTrue(maxValue >= avgValue);
          // With n values, sum = n * avg, so for n > 1 this holds only when the average is not
          // negative; a metric whose average is negative would fail it.
          assertTrue(sumValue >= avgValue);
        }
      }
    }
  }
  
  /**
   * Pins the exact key sets for QUERY_WITH_JOIN_GROUPBY: the size check plus the 13 contains
   * checks together mean no other node label may appear, and likewise the 31 metric names for
   * HDFS_SCAN_NODE (id=0).
   */
  @Test
  public void testNodewiseMetrics() throws IOException {
    ImpalaRuntimeProfile profile = 
        TestImpalaRuntimeProfile.getRuntimeProfile(QUERY_WITH_JOIN_GROUPBY);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    Map<String, ImpalaNodewiseMetric> nodewiseMetrics = 
        tree.collectNodewiseMetrics();
    
    Set<String> nodeNames = nodewiseMetrics.keySet();    
    
    // check that there are 13 nodes in this profile
    assertTrue(nodeNames.size() == 13);
    // Labels are matched verbatim, including the id suffixes and the filter size text, so any
    // change to how node labels are formed breaks these lookups.
    assertTrue(nodeNames.contains("HDFS_SCAN_NODE (id=1)"));
    assertTrue(nodeNames.contains("HDFS_SCAN_NODE (id=0)"));
    assertTrue(nodeNames.contains("Hash Join Builder (join_node_id=2)"));
    assertTrue(nodeNames.contains("Filter 0 (1.00 MB)"));
    assertTrue(nodeNames.contains("DataStreamSender (dst_id=4)"));
    assertTrue(nodeNames.contains("EXCHANGE_NODE (id=3)"));
    assertTrue(nodeNames.contains("DataStreamSender (dst_id=3)"));
    assertTrue(nodeNames.contains("EXCHANGE_NODE (id=4)"));
    assertTrue(nodeNames.contains("HASH_JOIN_NODE (id=2)"));
    assertTrue(nodeNames.contains("PLAN_ROOT_SINK"));
    assertTrue(nodeNames.contains("BlockMgr"));
    assertTrue(nodeNames.contains("Fragment Instance Lifecycle Timings"));
    assertTrue(nodeNames.contains("CodeGen"));

    // Only the key set of this map is checked here; the value lists are not inspected.
    Map<String, List<Double>> metricValues = 
        nodewiseMetrics.get("HDFS_SCAN_NODE (id=0)").getMetricValues();
    
    // Metric keys are compared verbatim, including the (*) suffix on some names.
    assertTrue(metricValues.size() == 31);
    assertTrue(metricValues.containsKey("NumScannerThreadsStarted"));
    assertTrue(metricValues.containsKey("PeakMemoryUsage"));
    assertTrue(metricValues.containsKey("ScanRangesComplete"));
    assertTrue(metricValues.containsKey("MaxCompressedTextFileLength"));
    assertTrue(metricValues.containsKey("InactiveTotalTime"));
    assertTrue(metricValues.containsKey("ScannerThreadsUserTime"));
    assertTrue(metricValues.containsKey("BytesReadShortCircuit"));
    assertTrue(metricValues.containsKey("ScannerThreadsVoluntaryContextSwitches"));
    assertTrue(metricValues.containsKey("MaterializeTupleTime(*)"));
    assertTrue(metricValues.containsKey("TotalTime"));
    assertTrue(metricValues.containsKey("BytesReadDataNodeCache"));
    assertTrue(metricValues.containsKey("ScannerThreadsTotalWallClockTime"));
    assertTrue(metricValues.containsKey("ScannerThreadsSysTime"));
    assertTrue(metricValues.containsKey("RowsReturnedRate"));
    assertTrue(metricValues.containsKey("AverageScannerThreadConcurrency"));
    assertTrue(metricValues.containsKey("RowBatchQueueGetWaitTime"));
    assertTrue(metricValues.containsKey("DecompressionTime"));
    assertTrue(metricValues.containsKey("BytesReadRemoteUnexpected"));
    assertTrue(metricValues.containsKey("RowsReturned"));
    assertTrue(metricValues.containsKey("ScannerThreadsInvoluntaryContextSwitches"));
    assertTrue(metricValues.containsKey("DelimiterParseTime"));
    assertTrue(metricValues.containsKey("RowsRead"));
    assertTrue(metricValues.containsKey("AverageHdfsReadThreadConcurrency"));
    assertTrue(metricValues.containsKey("BytesReadLocal"));
    assertTrue(metricValues.containsKey("PerReadThreadRawHdfsThroughput"));
    assertTrue(metricValues.containsKey("TotalReadThroughput"));
    assertTrue(metricValues.containsKey("RemoteScanRanges"));
    assertTrue(metricValues.containsKey("RowBatchQueuePutWaitTime"));
    assertTrue(metricValues.containsKey("NumDisksAccessed"));
    assertTrue(metricValues.containsKey("BytesRead"));
    assertTrue(metricValues.containsKey("TotalRawHdfsReadTime(*)"));
  }
  
  /**
   * Pins exact aggregates for two nodes of QUERY_WITH_NON_TRIVIAL_SCAN_RANGES. Both expected
   * averages equal the expected sum divided by 19: 10632039159 / 19 = 559581008.368..., and 655360
   * / 19 = 34492.63..., which matches a count of 19 values per metric.
   */
  @Test
  public void testAggregates() throws IOException {
    ImpalaRuntimeProfile profile = 
        TestImpalaRuntimeProfile.getRuntimeProfile("QUERY_WITH_NON_TRIVIAL_SCAN_RANGES");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    Map<String, ImpalaNodewiseMetric> nodewiseMetrics = 
        tree.collectNodewiseMetrics();
    
    ImpalaNodewiseMetric nmHdfs = nodewiseMetrics.get("HDFS_SCAN_NODE (id=0)");
    // A label absent from the map yields null here, and the getter calls below would then throw
    // NullPointerException.
    ImpalaNodewiseMetric nmAgg = nodewiseMetrics.get("AGGREGATION_NODE (id=7)");

    Assert.assertEquals(837653278.0, nmHdfs.getMaxValue("RowsReturned"), EPSILON);
    Assert.assertEquals(397664687.0, nmHdfs.getMinValue("RowsReturned"), EPSILON);
    Assert.assertEquals(10632039159.0, nmHdfs.getSumValue("RowsReturned"), EPSILON);
    Assert.assertEquals(559581008.3684211, nmHdfs.getAvgValue("RowsReturned"), EPSILON);

    // For PeakMemoryUsage the average sits close to the minimum: with min 32768, max 65536 and sum
    // 655360 over 19 values, the total exceeds 19 * 32768 = 622592 by just 32768.
    Assert.assertEquals(65536.0, nmAgg.getMaxValue("PeakMemoryUsage"), EPSILON);
    Assert.assertEquals(32768.0, nmAgg.getMinValue("PeakMemoryUsage"), EPSILON);
    Assert.assertEquals(655360.0, nmAgg.getSumValue("PeakMemoryUsage"), EPSILON);
    Assert.assertEquals(34492.63157894737, nmAgg.getAvgValue("PeakMemoryUsage"), EPSILON);
  }
}
