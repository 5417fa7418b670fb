package com.wellerix.ipe.rules;

import static org.junit.Assert.assertEquals;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.impala.thrift.TUnit;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Decodes a compressed profile the way an agent sends it and runs analysis rules over its tree.
 */
public class TestImpalaRuntimeProfileAnalysis {

  private static TRuntimeProfileNode node(String name, int children, Map<String, String> infos,
      TCounter... counters) {
    TRuntimeProfileNode n = new TRuntimeProfileNode();
    n.setName(name);
    n.setNum_children(children);
    n.setCounters(Lists.newArrayList(counters));
    n.setInfo_strings(Maps.newHashMap(infos));
    n.setInfo_strings_display_order(Lists.newArrayList(infos.keySet()));
    n.setChild_counters_map(Maps.<String, Set<String>>newHashMap(
        ImmutableMap.<String, Set<String>>of("", ImmutableSet.<String>of())));
    return n;
  }

  private static TCounter counter(String name, TUnit unit, long value) {
    return new TCounter(name, unit, value);
  }

  private static List<TRuntimeProfileNode> instance(String id, String host, long bytesRead,
      long cpuNs) {
    return ImmutableList.of(
        node("Instance " + id + " (host=" + host + ":22000)", 1,
            ImmutableMap.<String, String>of(),
            counter("TotalThreadsTotalWallClockTime", TUnit.TIME_NS, 4000000000L),
            counter("TotalThreadsUserTime", TUnit.TIME_NS, cpuNs)),
        node("HDFS_SCAN_NODE (id=0)", 0, ImmutableMap.of("File Formats", "TEXT/NONE:2 "),
            counter("BytesRead", TUnit.BYTES, bytesRead),
            counter("BytesReadLocal", TUnit.BYTES, bytesRead / 2)));
  }

  @Test
  public void testCompressedProfileThroughRules() throws Exception {
    List<TRuntimeProfileNode> nodes = Lists.newArrayList(
        node("Query (id=ab:cd)", 2, ImmutableMap.<String, String>of()),
        node("Summary", 0, ImmutableMap.of(
            "Start Time", "2020-01-02 03:04:05.000000000",
            "End Time", "2020-01-02 03:04:15.000000000",
            "Query Status", "Memory limit exceeded")),
        node("Execution Profile ab:cd", 2, ImmutableMap.<String, String>of()),
        node("Averaged Fragment F00", 0, ImmutableMap.<String, String>of()),
        node("Fragment F00", 2, ImmutableMap.<String, String>of()));
    nodes.addAll(instance("ab:1", "host1", 1000, 3000000000L));
    nodes.addAll(instance("ab:2", "host2", 3000, 1000000000L));
    TRuntimeProfileTree thrift = new TRuntimeProfileTree(nodes);
    byte[] compressed = ImpalaRuntimeProfileUtils.compressProfile(
        new TSerializer(new TCompactProtocol.Factory()).serialize(thrift));

    ImpalaRuntimeProfile profile = new ImpalaRuntimeProfile(compressed, "impala", "host1",
        new Instant(), null, ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS,
        ImpalaRuntimeProfileTree.MILLISECOND_TIME_FORMATTER);
    assertEquals("ab:cd", profile.getQueryId());
    assertEquals(true, profile.isWellFormed());
    ImpalaRuntimeProfileTree tree = profile.getImpalaRuntimeProfileTree();
    assertEquals(2, tree.getFragments().get(0).getInstances().size());
    assertEquals("host2", tree.getFragments().get(0).getInstances().get(1).getHostname());
    assertEquals(10000L, tree.getDuration(ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS).getMillis());

    Map<String, String> hdfs = new ImpalaHDFSIOAnalysisRule().process(tree);
    assertEquals("4000", hdfs.get("hdfs_bytes_read"));
    assertEquals("50", hdfs.get("hdfs_bytes_read_local_percentage"));
    assertEquals(ImmutableMap.of("file_formats", "TEXT/NONE"),
        new ImpalaFileFormatAnalysisRule().process(tree));
    assertEquals(ImmutableMap.of("query_status", "Memory limit exceeded", "oom", "true"),
        new ImpalaQueryStatusAnalysisRule().process(tree));
    Map<String, String> threads =
        new ImpalaThreadTimeAnalysisRule(ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS).process(tree);
    assertEquals("8000", threads.get("thread_total_time"));
    assertEquals("50", threads.get("thread_cpu_time_percentage"));
  }
}
