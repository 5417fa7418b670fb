/*
 * Adds up two byte counters over the execution nodes into a single bytes_streamed attribute.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;
import static com.wellerix.ipe.rules.ImpalaAttributes.sum;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Bytes the query's fragments sent to each other, over the thrift ("DataStreamSender") or the
 * KRPC ("KrpcDataStreamSender") data streams.
 */
public class ImpalaDataStreamerAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Long thrift = sum(tree, "DataStreamSender", "BytesSent");
    Long krpc = sum(tree, "KrpcDataStreamSender", "TotalBytesSent");
    // The attribute is left out only when neither counter exists; a profile that has just one kind
    // reports that kind alone.
    if (thrift == null && krpc == null) {
      return ImmutableMap.of();
    }
    // A missing sum counts as 0: thrift 1000 with no KRPC counter gives 1000. The total is a long,
    // so it is written as a whole number.
    long total = (thrift == null ? 0 : thrift) + (krpc == null ? 0 : krpc);
    return ImmutableMap.of("bytes_streamed", Long.toString(total));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(metadata("bytes_streamed", AttributeDataType.BYTES, true, null));
  }
}
