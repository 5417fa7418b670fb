/*
 * Sums RowsInserted and BytesWritten over the HdfsTableSink execution nodes, producing one
 * attribute for each counter found.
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
 * Rows and bytes an INSERT wrote through its HDFS table sinks.
 */
public class ImpalaInsertAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  private static final String SINK = "HdfsTableSink";

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> ret = Maps.newHashMap();
    Long rows = sum(tree, SINK, "RowsInserted");
    // Each counter is added on its own, so a profile may report rows without bytes or the reverse;
    // with neither, the map is empty.
    if (rows != null) {
      ret.put("rows_inserted", Long.toString(rows));
    }
    Long bytes = sum(tree, SINK, "BytesWritten");
    if (bytes != null) {
      ret.put("hdfs_bytes_written", Long.toString(bytes));
    }
    return ret;
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    // rows_inserted gets the unit hint "rows"; hdfs_bytes_written passes none and has the BYTES
    // type.
    return ImmutableList.of(
        metadata("rows_inserted", AttributeDataType.NUMBER, true, "rows"),
        metadata("hdfs_bytes_written", AttributeDataType.BYTES, true, null));
  }
}
