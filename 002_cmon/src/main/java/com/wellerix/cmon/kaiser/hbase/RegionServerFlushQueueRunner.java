/*
 * Configures the generic moving-average test for the region server flush queue. It passes the
 * descriptor, message code, metric name, thresholds and window config names, and relation
 * constant. It adds no logic of its own.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.MovingAverageRunner;
import com.wellerix.enterprise.MessageCode;

/**
 * Moving average runner for hbase region servers' flush queue metric.
 */
public class RegionServerFlushQueueRunner extends MovingAverageRunner {

  public RegionServerFlushQueueRunner() {
    super(
        HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE,
        MessageCode.HEALTH_TEST_REGIONSERVER_FLUSH_QUEUE_RESULT,
        "flush_queue_size",
        "regionserver_flush_queue_thresholds",
        HbaseThresholdConstants.REGIONSERVER_FLUSH_QUEUE_RELATION,
        "regionserver_flush_queue_window");
  }
}
