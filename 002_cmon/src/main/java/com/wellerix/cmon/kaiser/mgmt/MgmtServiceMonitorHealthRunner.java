/*
 * Supplies the Service Monitor's details to the singleton-role health runner. Its status metrics
 * start at SMON_SUBJECT_STATUS_1 and are sized by the usable bits per metric and the bits
 * ServiceMonitorStatus requires. getSubjectStatus decodes them using the same starting metric and
 * width.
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

public class MgmtServiceMonitorHealthRunner extends SingletonRoleHealthRunner {
  private static final ImmutableList<MetricEnum> subjectStatusMetrics;
  static {
    // Computed once at class load and shared by all instances. Keep its arguments aligned with
    // getSubjectStatus.
    subjectStatusMetrics = SubjectStatusLayout.buildStatusMetricsList(MetricEnum.SMON_SUBJECT_STATUS_1,
        AbstractSubjectStatus.USABLE_BITS, ServiceMonitorStatus.getRequiredBits());
  }

  public MgmtServiceMonitorHealthRunner() {
    super(MgmtTestDescriptors.MGMT_SERVICE_MONITOR_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // Reads the enable value at MGMT service level, not from a role, for the subject's config key
    // and version.
    return configDescriptor.getConfigForService(subject.getConfigKey(), "MGMT", subject.getVersion(),
        MgmtThresholdConstants.MGMT_SERVICEMONITOR_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    return "Service Monitor";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.SERVICE_MONITOR_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_SERVICE_MONITOR;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject, Map<MetricEnum, Double> allMetricValues) {
    // The status is built from the metric map only. The subject goes unused.
    return ServiceMonitorStatus.create(AbstractSubjectStatus.USABLE_BITS, MetricEnum.SMON_SUBJECT_STATUS_1,
        allMetricValues);
  }
}
