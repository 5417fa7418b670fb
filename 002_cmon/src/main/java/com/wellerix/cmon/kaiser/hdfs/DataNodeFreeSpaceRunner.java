/*
 * Adapts FreeSpaceRunner to DataNodes by overriding three of its hooks: the config name of the
 * free-space thresholds, the DataNode capacity metrics to fetch, and role-based metric validation.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Health test that checks the free space on a data node.
 */
public class DataNodeFreeSpaceRunner extends FreeSpaceRunner {
    /**
     * Total, used and non-HDFS-used capacity plus role state and start time; the same set is
     * returned for every subject.
     */
    private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
            MetricEnum.DFS_CAPACITY,
            MetricEnum.DFS_CAPACITY_USED,
            MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
            MetricEnum.SCM_ROLE_STATE,
            MetricEnum.ROLE_START_TIME);

    public DataNodeFreeSpaceRunner() {
        super(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING);
    }

    @Override protected String getThresholdsString(
            HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        // Returns the raw threshold string from config; parsing it is left to the caller.
        return getConfig(subject, scmConfigDescriptor, HdfsThresholdConstants.DATANODE_FREE_SPACE_THRESHOLDS_NAME);
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
        return requiredMetrics;
    }

    @Override
    protected HealthTestResult validateMetrics(
            HealthTestSubject subject,
            Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> data,
            HealthCheckSession session) {
        // Delegates to the inherited role check; note the parameter order differs, with subject
        // moved from first to last.
        return validateRoleMetrics(data, session, subject);
    }
}
