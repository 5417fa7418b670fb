package com.wellerix.cmf.cdhclient.mr2;

/**
 * Submits MapReduce (YARN) jobs.
 */
public interface MR2Client {
  /**
   * Runs the YARN usage aggregation job over the comma separated input directories and waits
   * for it to end.
   */
  void runAggregationJob(String inputDirs, String outputDir, long timeoutMs) throws Exception;
}
