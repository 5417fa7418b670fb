/*
 * Configures MapReduceTaskBacklogRunner for map tasks. It passes the map backlog descriptor,
 * message code and threshold config name, followed by the MAP_SLOTS and WAITING_MAPS metrics.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.enterprise.MessageCode;

/**
 * A runner that checks for backed up MapReduce map tasks.
 */
public class MapReduceMapBacklogRunner extends MapReduceTaskBacklogRunner {

    public MapReduceMapBacklogRunner() {
        super(MapReduceTestDescriptors.MAPREDUCE_MAP_BACKLOG,
                MessageCode.HEALTH_TEST_MAP_BACKLOG_RESULT,
                MapReduceThresholdConstants.MAPREDUCE_MAP_BACKLOG_THRESHOLDS_NAME,
                MetricEnum.MAP_SLOTS,
                MetricEnum.WAITING_MAPS);
    }

}
