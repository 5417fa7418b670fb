package com.wellerix.cmon.firehose;

import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;

import java.util.List;
import java.util.Map;

/**
 * Rules that encapsulate logic for analyzing an Impala runtime profile tree.
 *
 */
public interface ImpalaAnalysisRule {
  /**
   * Analyzes a runtime profile tree and derives metrics that are returned as a map
   *
   * @param profileTree the runtime profile tree
   * @return metrics derived from the query
   */
  Map<String, String> process(ImpalaRuntimeProfileTree profileTree);

  /**
   * Returns metric's filter metadata
   */
  List<AvroFilterMetadata> getFilterMetadata(String queryId);
}
