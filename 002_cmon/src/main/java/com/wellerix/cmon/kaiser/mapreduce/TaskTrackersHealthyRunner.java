/*
 * Adapts the shared role-type health check to MapReduce TaskTrackers. It reads percent thresholds
 * from the MapReduce service configuration and names the metrics for green, yellow and expected
 * TaskTracker counts, all supplied to the superclass through overrides.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleTypeHealthyRunner;
import com.wellerix.cmon.kaiser.ThresholdConstants;

public class TaskTrackersHealthyRunner extends RoleTypeHealthyRunner {
    public TaskTrackersHealthyRunner() {
        super(MapReduceTestDescriptors.MAPREDUCE_TASK_TRACKERS_HEALTHY);
    }

    @Override
    protected DualPercentThreshold getThresholds(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        // Thresholds are read at service level with getConfigForService rather than per role, for
        // the subject's config key and version, then parsed with the shared role-type-healthy
        // relation.
        final String thresholdsString = scmConfigDescriptor.getConfigForService(subject.getConfigKey(),
                "MAPREDUCE", subject.getVersion(),
                MapReduceThresholdConstants.MAPREDUCE_TASKTRACKERS_HEALTHY_THRESHOLDS_NAME);
        return DualPercentThreshold.safeFromJsonString(thresholdsString, ThresholdConstants.ROLE_TYPE_HEALTHY_RELATION);
    }

    @Override
    protected MetricEnum getGreenCountMetric() {
        return MetricEnum.MR_GREEN_TTS;
    }

    @Override
    protected MetricEnum getYellowCountMetric() {
        return MetricEnum.MR_YELLOW_TTS;
    }

    @Override
    protected MetricEnum getExpectedMetric() {
        return MetricEnum.MR_NUM_TTS;
    }

    /**
     * Readable role name handed to the superclass alongside the three count metrics.
     */
    @Override
    protected String getPrettyRoleType() {
        return "TaskTrackers";
    }
}
