/*
 * Plugs the Activity Monitor into the singleton-role health check of the management service. A
 * static metric layout, built once at class load, lists the subject-status metrics starting at
 * AMON_SUBJECT_STATUS_1. getSubjectStatus decodes a status using that same start metric and bit
 * width. The remaining overrides name the role, its health and running-count metrics, and where
 * its enable setting lives.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SingletonRoleHealthRunner;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class MgmtActivityMonitorHealthRunner extends SingletonRoleHealthRunner {
  /**
   * Shared by every instance and never rebuilt, so each call to getRoleSubjectStatusMetrics
   * returns the same list.
   */
  private static final ImmutableList<MetricEnum> subjectStatusMetrics;
  static {
    subjectStatusMetrics = SubjectStatusLayout.buildStatusMetricsList(MetricEnum.AMON_SUBJECT_STATUS_1,
        AbstractSubjectStatus.USABLE_BITS, ActivityMonitorStatus.getRequiredBits());
  }

  public MgmtActivityMonitorHealthRunner() {
    super(MgmtTestDescriptors.MGMT_ACTIVITY_MONITOR_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // Read at service level under MGMT rather than from a role, keyed by the subject's config key
    // and version.
    return configDescriptor.getConfigForService(subject.getConfigKey(), "MGMT", subject.getVersion(),
        MgmtThresholdConstants.MGMT_ACTIVITYMONITOR_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    return "Activity Monitor";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.ACTIVITY_MONITOR_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_ACTIVITY_MONITOR;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject, Map<MetricEnum, Double> allMetricValues) {
    // The subject argument is not used. The status is decoded from the metric map alone.
    return ActivityMonitorStatus.create(AbstractSubjectStatus.USABLE_BITS, MetricEnum.AMON_SUBJECT_STATUS_1,
        allMetricValues);
  }
}
