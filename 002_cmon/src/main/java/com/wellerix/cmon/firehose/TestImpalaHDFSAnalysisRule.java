/*
 * Checks the metrics that ImpalaHDFSIOAnalysisRule derives from Impala runtime profiles. Each test
 * loads a named profile through TestImpalaRuntimeProfile, turns it into a Thrift tree with
 * generateThriftProfile, and converts that to an ImpalaRuntimeProfileTree, since process takes
 * that tree. It then runs the rule and parses the string values of the returned map back into
 * numbers. The expected key counts show which metric groups each profile yields: local, remote,
 * short-circuit and cache keys appear only for some profiles. The last test covers a tree built
 * directly, with no loaded profile.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaHDFSIOAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class TestImpalaHDFSAnalysisRule {
  /**
   * Tolerance for the scan-range and cache assertions; the rate assertions pass their own literal
   * tolerance of 1e-7.
   */
  private static final double EPSILON = .000001;

  /* Encoded profile names */
  private static final String QUERY_WITH_LOCAL_READ_STATS
      = "QUERY_WITH_LOCAL_READ_STATS";
  private static final String QUERY_WITH_NON_TRIVIAL_SCAN_RANGES
      = "QUERY_WITH_NON_TRIVIAL_SCAN_RANGES";
  private static final String QUERY_THAT_READ_FROM_CACHE =
      "QUERY_THAT_READ_FROM_CACHE";
  private static final String QUERY_WITH_NO_END_TIME =
      "QUERY_WITH_NO_END_TIME";


  @Test
  public void testBasicDiskIOAnalysisRule() throws IOException {
    // The profile is loaded with no name, so this case covers the default profile.
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile();
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // Only three keys, so this profile gives no locality or short-circuit breakdown; two of the
    // three are checked below.
    assertEquals(3, results.size());

    long bytesRead = Long.parseLong(results.get("hdfs_bytes_read"));
    assertEquals(92124, bytesRead);

    double bytesPerSecond = Double.parseDouble(
        results.get("hdfs_scanner_average_bytes_read_per_second"));
    // A tolerance of 1e-7 against a value near 1.36e8 means the rule's string must parse to this
    // exact double.
    assertEquals(135817011.77216405, bytesPerSecond, .0000001);
  }

  @Test
  public void testQueryWithLocalReadStats() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        QUERY_WITH_LOCAL_READ_STATS);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // Nine keys: total bytes, rate, and the three byte groups below, each with a percentage; the
    // ninth key is not checked here.
    assertEquals(9, results.size());

    long bytesRead = Long.parseLong(results.get("hdfs_bytes_read"));
    assertEquals(46069, bytesRead);

    double bytesPerSecond = Double.parseDouble(
        results.get("hdfs_scanner_average_bytes_read_per_second"));
    assertEquals(102957839.33579914, bytesPerSecond, .0000001);

    long bytesReadLocal = Long.parseLong(results.get("hdfs_bytes_read_local"));
    assertEquals(46069, bytesReadLocal);

    // Parsed as a long, so the rule must write percentages with no fractional part: 46069 local of
    // 46069 read gives 100.
    long bytesReadLocalPercentage = Long.parseLong(
        results.get("hdfs_bytes_read_local_percentage"));
    assertEquals(100, bytesReadLocalPercentage);

    long bytesReadRemote = Long.parseLong(
        results.get("hdfs_bytes_read_remote"));
    assertEquals(0, bytesReadRemote);

    // 0 remote bytes of 46069 gives 0 percent.
    long bytesReadRemotePercentage = Long.parseLong(
        results.get("hdfs_bytes_read_remote_percentage"));
    assertEquals(0, bytesReadRemotePercentage);

    long bytesReadShortCircuit = Long.parseLong(results.get(
        "hdfs_bytes_read_short_circuit"));
    // In this profile every local byte was also a short-circuit read, so both counts equal the
    // total.
    assertEquals(46069, bytesReadShortCircuit);

    long bytesReadShortCircuitPercentage = Long.parseLong(
        results.get("hdfs_bytes_read_short_circuit_percentage"));
    assertEquals(100, bytesReadShortCircuitPercentage);
  }

  @Test
  public void testCooredinatorNodeFragmentProfile() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        "COORDINATOR_WITH_FRAGMENT_NODE");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // This profile gives eleven keys and the same 46069 bytes as the local-read profile, but a
    // different average rate.
    assertEquals(11, results.size());

    long bytesRead = Long.parseLong(results.get("hdfs_bytes_read"));
    assertEquals(46069, bytesRead);

    double bytesPerSecond = Double.parseDouble(
        results.get("hdfs_scanner_average_bytes_read_per_second"));
    assertEquals(232137098.39964524, bytesPerSecond, .0000001);

    long bytesReadLocal = Long.parseLong(results.get("hdfs_bytes_read_local"));
    assertEquals(46069, bytesReadLocal);

    long bytesReadLocalPercentage = Long.parseLong(
        results.get("hdfs_bytes_read_local_percentage"));
    assertEquals(100, bytesReadLocalPercentage);

    long bytesReadRemote = Long.parseLong(
        results.get("hdfs_bytes_read_remote"));
    assertEquals(0, bytesReadRemote);

    long bytesReadRemotePercentage = Long.parseLong(
        results.get("hdfs_bytes_read_remote_percentage"));
    assertEquals(0, bytesReadRemotePercentage);

    long bytesReadShortCircuit = Long.parseLong(results.get(
        "hdfs_bytes_read_short_circuit"));
    assertEquals(46069, bytesReadShortCircuit);

    long bytesReadShortCircuitPercentage = Long.parseLong(
        results.get("hdfs_bytes_read_short_circuit_percentage"));
    assertEquals(100, bytesReadShortCircuitPercentage);
  }

  @Test
  public void testQueryWithNonTrivialScanRanges() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.
        getRuntimeProfile(QUERY_WITH_NON_TRIVIAL_SCAN_RANGES);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // Only the average scan range is checked among the nine keys.
    assertEquals(9, results.size());

    double averageScanRange = Double.parseDouble(
        results.get("hdfs_average_scan_range"));
    assertEquals(136354264.39700946, averageScanRange, EPSILON);
  }

  @Test
  public void testQueryThatReadFromCache() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        QUERY_THAT_READ_FROM_CACHE);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();
    Map<String, String> results = rule.process(tree);

    assertEquals(11, results.size());

    // Unlike the other byte counts, the cache total is parsed as a double.
    double cacheRead = Double.parseDouble(
        results.get("hdfs_bytes_read_from_cache"));
    assertEquals(2199.0, cacheRead, EPSILON);

    double cacheReadPercentage = Double.parseDouble(results.get(
        "hdfs_bytes_read_from_cache_percentage"));
    // 2199 cached bytes out of 2199 read gives 100.0.
    assertEquals(100.0, cacheReadPercentage, EPSILON);
  }

  @Test
  public void testExecutingQuery() throws IOException{
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        QUERY_WITH_NO_END_TIME);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // A profile with no end time gives only four keys: the locality, cache and short-circuit
    // counts and their percentages are left out, not written as zero.
    assertEquals(4, results.size());
    assertTrue(results.containsKey("hdfs_bytes_read"));
    assertFalse(results.containsKey("hdfs_bytes_read_local"));
    assertFalse(results.containsKey("hdfs_bytes_read_local_percentage"));
    assertFalse(results.containsKey("hdfs_bytes_read_remote"));
    assertFalse(results.containsKey("hdfs_bytes_read_remote_percentage"));
    assertFalse(results.containsKey("hdfs_bytes_read_from_cache"));
    assertFalse(results.containsKey("hdfs_bytes_read_from_cache_percentage"));
    assertFalse(results.containsKey("hdfs_bytes_read_short_circuit"));
    assertFalse(results.containsKey("hdfs_bytes_read_short_circuit_percentage"));
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree =
        TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();
    // A tree from createOneNodeTree must give an empty map, not an exception.
    assertTrue(rule.process(tree).isEmpty());
  }
}
