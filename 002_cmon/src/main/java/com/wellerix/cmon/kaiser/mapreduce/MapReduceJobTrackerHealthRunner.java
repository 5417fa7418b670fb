/*
 * Supplies the JobTracker-specific pieces that SingletonRoleHealthRunner asks for. These are the
 * config name that enables the check, the role name, the metrics for the master role's health and
 * running count, and how to decode its subject status. The status metric list and the status
 * decoding both start at MASTER_ROLE_SUBJECT_STATUS_1 and use AbstractSubjectStatus.USABLE_BITS,
 * so the two must change together.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SingletonRoleHealthRunner;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class MapReduceJobTrackerHealthRunner extends SingletonRoleHealthRunner {

    public MapReduceJobTrackerHealthRunner() {
        super(MapReduceTestDescriptors.MAPREDUCE_JOB_TRACKER_HEALTH);
    }

    @Override
    protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmDD) {
        // Returns the raw config string; turning it into enabled or disabled is left to the base
        // class.
        return scmDD.getConfigForService(subject.getConfigKey(),
                "MAPREDUCE", subject.getVersion(),
                MapReduceThresholdConstants.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME);
    }

    @Override
    protected String getRoleName() {
        return "JobTracker";
    }

    @Override
    protected MetricEnum getRoleHealthMetric() {
        return MetricEnum.MASTER_ROLE_KAISER_HEALTH;
    }

    @Override
    protected MetricEnum getRoleRunningMetric() {
        return MetricEnum.NUM_RUNNING_MASTER_ROLE;
    }

    /**
     * Built once when the class loads, from the first status metric, the usable bits per metric
     * and the bits that JobTrackerStatus requires.
     */
    private static final ImmutableList<MetricEnum> subjectStatusMetrics =
            SubjectStatusLayout.buildStatusMetricsList(MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1,
                    AbstractSubjectStatus.USABLE_BITS, JobTrackerStatus.getRequiredBits());

    @Override
    protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
        return subjectStatusMetrics;
    }

    @Override
    protected SubjectStatus getSubjectStatus(HealthTestSubject subject,
            Map<MetricEnum, Double> metrics) {
        // Uses the same start metric and bit width as subjectStatusMetrics, so the decoded bits
        // line up with the metrics that were fetched.
        return JobTrackerStatus.create(subject.getVersion(),
                AbstractSubjectStatus.USABLE_BITS, MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1, metrics);
    }
}
