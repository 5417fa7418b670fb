/*
 * Configures the generic moving-average test for the region server compaction queue. It passes the
 * descriptor, the message code, the metric name, the thresholds and window config names, and the
 * relation constant. It adds no logic of its own.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.MovingAverageRunner;
import com.wellerix.enterprise.MessageCode;

/**
 * Moving average runner for hbase region servers' compaction queue metric.
 */
public class RegionServerCompactionQueueRunner extends MovingAverageRunner {

  public RegionServerCompactionQueueRunner() {
    super(
        HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE,
        MessageCode.HEALTH_TEST_REGIONSERVER_COMPACTION_QUEUE_RESULT,
        "compaction_queue_size",
        "regionserver_compaction_queue_thresholds",
        HbaseThresholdConstants.REGIONSERVER_COMPACTION_QUEUE_RELATION,
        "regionserver_compaction_queue_window");
  }
}
