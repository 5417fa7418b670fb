/*
 * Supplies the Host Monitor's details to the singleton-role health runner. Its status metrics
 * start at HMON_SUBJECT_STATUS_1 and are laid out by the usable bits per metric and the bits
 * HostMonitorStatus requires. getSubjectStatus reads them back with that same starting metric and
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

public class MgmtHostMonitorHealthRunner extends SingletonRoleHealthRunner {
  private static final ImmutableList<MetricEnum> subjectStatusMetrics;
  static {
    // Built once when the class loads. Keep its start metric and bit width identical to those in
    // getSubjectStatus.
    subjectStatusMetrics = SubjectStatusLayout.buildStatusMetricsList(MetricEnum.HMON_SUBJECT_STATUS_1,
        AbstractSubjectStatus.USABLE_BITS, HostMonitorStatus.getRequiredBits());
  }

  public MgmtHostMonitorHealthRunner() {
    super(MgmtTestDescriptors.MGMT_HOST_MONITOR_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // Reads the enable value from the MGMT service configuration rather than a role, for the
    // subject's config key and version.
    return configDescriptor.getConfigForService(subject.getConfigKey(), "MGMT", subject.getVersion(),
        MgmtThresholdConstants.MGMT_HOSTMONITOR_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    return "Host Monitor";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.HOST_MONITOR_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_HOST_MONITOR;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject, Map<MetricEnum, Double> allMetricValues) {
    // Only the metric map feeds the status. The subject is ignored.
    return HostMonitorStatus.create(AbstractSubjectStatus.USABLE_BITS, MetricEnum.HMON_SUBJECT_STATUS_1,
        allMetricValues);
  }
}
