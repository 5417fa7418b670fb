package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;
import static com.wellerix.ipe.rules.ImpalaAttributes.percentage;
import static com.wellerix.ipe.rules.ImpalaAttributes.sum;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * HDFS reads of the query's scan nodes: bytes read, read throughput, average scan range, bytes
 * skipped, and how the bytes split into local, remote, short-circuit and cached reads.
 */
public class ImpalaHDFSIOAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  private static final String SCAN_NODE = "HDFS_SCAN_NODE";

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> ret = Maps.newHashMap();
    Long bytesRead = sum(tree, SCAN_NODE, "BytesRead");
    // Without BytesRead no HDFS attribute is set, even if other counters exist.
    if (bytesRead == null) {
      return ret;
    }
    ret.put("hdfs_bytes_read", Long.toString(bytesRead));

    Long readTimeNs = sum(tree, SCAN_NODE, "TotalRawHdfsReadTime(*)");
    if (readTimeNs != null && readTimeNs > 0) {
      // Needs a positive read time. 1e9 bytes over 2e9 ns gives "5.0E8" bytes per second.
      ret.put("hdfs_scanner_average_bytes_read_per_second",
          Double.toString(bytesRead / (readTimeNs / 1e9)));
    }
    Long scanRanges = sum(tree, SCAN_NODE, "ScanRangesComplete");
    if (scanRanges != null && scanRanges > 0) {
      // Average bytes per completed scan range: 1000 bytes over 4 ranges gives "250.0".
      ret.put("hdfs_average_scan_range", Double.toString((double) bytesRead / scanRanges));
    }
    Long skipped = sum(tree, SCAN_NODE, "BytesSkipped");
    if (skipped != null) {
      // Reported as raw bytes only, with no percentage.
      ret.put("hdfs_bytes_skipped", Long.toString(skipped));
    }

    Long local = sum(tree, SCAN_NODE, "BytesReadLocal");
    if (local != null) {
      putWithPercentage(ret, "hdfs_bytes_read_local", local, bytesRead);
      // Remote is the bytes read minus the local bytes, floored at zero. It is set only when the
      // local counter exists.
      putWithPercentage(ret, "hdfs_bytes_read_remote", Math.max(0, bytesRead - local), bytesRead);
    }
    Long shortCircuit = sum(tree, SCAN_NODE, "BytesReadShortCircuit");
    if (shortCircuit != null) {
      // Short-circuit and cached bytes are each a share of all bytes read, so they can overlap
      // local and each other.
      putWithPercentage(ret, "hdfs_bytes_read_short_circuit", shortCircuit, bytesRead);
    }
    Long cached = sum(tree, SCAN_NODE, "BytesReadDataNodeCache");
    if (cached != null) {
      putWithPercentage(ret, "hdfs_bytes_read_from_cache", cached, bytesRead);
    }
    return ret;
  }

  private static void putWithPercentage(Map<String, String> ret, String name, long value,
      long total) {
    ret.put(name, Long.toString(value));
    Long pct = percentage(value, total);
    // The share is rounded to a whole percent, 300 of 1200 gives 25. A zero total is written as 0
    // rather than left out.
    ret.put(name + "_percentage", Long.toString(pct == null ? 0 : pct));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("hdfs_bytes_read", AttributeDataType.BYTES, true, null, "totalHDFSBytesRead"),
        metadata("hdfs_scanner_average_bytes_read_per_second",
            AttributeDataType.BYTES_PER_SECOND, true, null, "totalHDFSBytesReadPerSecond"),
        metadata("hdfs_average_scan_range", AttributeDataType.BYTES, true, null),
        metadata("hdfs_bytes_skipped", AttributeDataType.BYTES, true, null),
        metadata("hdfs_bytes_read_local", AttributeDataType.BYTES, true, null),
        metadata("hdfs_bytes_read_local_percentage", AttributeDataType.NUMBER, true, "percent"),
        metadata("hdfs_bytes_read_remote", AttributeDataType.BYTES, true, null),
        metadata("hdfs_bytes_read_remote_percentage", AttributeDataType.NUMBER, true, "percent"),
        metadata("hdfs_bytes_read_short_circuit", AttributeDataType.BYTES, true, null),
        metadata("hdfs_bytes_read_short_circuit_percentage", AttributeDataType.NUMBER, true,
            "percent"),
        metadata("hdfs_bytes_read_from_cache", AttributeDataType.BYTES, true, null),
        metadata("hdfs_bytes_read_from_cache_percentage", AttributeDataType.NUMBER, true,
            "percent"));
  }
}
