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
 * The bytes the query spilled to disk: written by the block managers ("BlockMgr": BytesWritten,
 * or ScratchBytesWritten) or by the buffer pools ("Buffer pool": WriteIoBytes). 0 for a query that
 * spilled nothing.
 */
public class ImpalaMemorySpilledAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    // When ScratchBytesWritten is present, BytesWritten is not read, so the two block manager
    // counters are never added together.
    Long scratch = sum(tree, "BlockMgr", "ScratchBytesWritten");
    Long blockMgr = scratch != null ? scratch : sum(tree, "BlockMgr", "BytesWritten");
    Long bufferPool = sum(tree, "Buffer pool", "WriteIoBytes");
    // Missing counters count as 0, so the attribute is always present. For example, 1000 from the
    // block managers and 500 from the buffer pools give 1500.
    long spilled = (blockMgr == null ? 0 : blockMgr) + (bufferPool == null ? 0 : bufferPool);
    return ImmutableMap.of("memory_spilled", Long.toString(spilled));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(metadata("memory_spilled", AttributeDataType.BYTES, true, null));
  }
}
