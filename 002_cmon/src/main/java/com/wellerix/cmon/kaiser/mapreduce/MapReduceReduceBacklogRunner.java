/*
 * Configures MapReduceTaskBacklogRunner for reduce tasks. It passes the reduce backlog descriptor,
 * message code and threshold config name, followed by the REDUCE_SLOTS and WAITING_REDUCES
 * metrics.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.enterprise.MessageCode;

/**
 * A runner that checks for backed up MapReduce reduce tasks.
 */
public class MapReduceReduceBacklogRunner extends MapReduceTaskBacklogRunner {

    public MapReduceReduceBacklogRunner() {
        super(MapReduceTestDescriptors.MAPREDUCE_REDUCE_BACKLOG,
                MessageCode.HEALTH_TEST_REDUCE_BACKLOG_RESULT,
                MapReduceThresholdConstants.MAPREDUCE_REDUCE_BACKLOG_THRESHOLDS_NAME,
                MetricEnum.REDUCE_SLOTS,
                MetricEnum.WAITING_REDUCES);
    }

}
