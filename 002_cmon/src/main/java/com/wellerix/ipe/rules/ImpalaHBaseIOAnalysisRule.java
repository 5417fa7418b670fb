/*
 * Sums HBase scan node counters into a bytes-read attribute and, when the read time is known, a
 * derived throughput.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;
import static com.wellerix.ipe.rules.ImpalaAttributes.sum;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * HBase reads of the query's scan nodes: bytes read and read throughput.
 */
public class ImpalaHBaseIOAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  private static final String SCAN_NODE = "HBASE_SCAN_NODE";

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> ret = Maps.newHashMap();
    Long bytesRead = sum(tree, SCAN_NODE, "BytesRead");
    // Without any BytesRead there is no attribute at all, and the throughput is not computed.
    if (bytesRead == null) {
      return ret;
    }
    ret.put("hbase_bytes_read", Long.toString(bytesRead));
    Long readTimeNs = sum(tree, SCAN_NODE, "TotalRawHBaseReadTime(*)");
    // A zero or missing read time would mean dividing by zero, so the rate is then left out. The
    // time is in nanoseconds: 2e9 bytes over 4e9 ns gives 2e9 / 4 = 5.0E8 bytes per second.
    if (readTimeNs != null && readTimeNs > 0) {
      ret.put("hbase_scanner_average_bytes_read_per_second",
          Double.toString(bytesRead / (readTimeNs / 1e9)));
    }
    return ret;
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("hbase_bytes_read", AttributeDataType.BYTES, true, null),
        metadata("hbase_scanner_average_bytes_read_per_second",
            AttributeDataType.BYTES_PER_SECOND, true, null));
  }
}
