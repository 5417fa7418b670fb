/*
 * Supplies the Event Server's details to the singleton-role health runner. A static layout,
 * starting at EVENT_SERVER_SUBJECT_STATUS_1 and sized by the usable bits per metric and the bits
 * EventServerStatus requires, tells the runner which status metrics to collect. getSubjectStatus
 * later decodes those values from the same start metric.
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

public class MgmtEventServerHealthRunner extends SingletonRoleHealthRunner {
  private static final ImmutableList<MetricEnum> subjectStatusMetrics;
  static {
    // Computed once at class load and shared by all instances. Its start metric and bit width must
    // stay in step with the arguments in getSubjectStatus.
    subjectStatusMetrics = SubjectStatusLayout.buildStatusMetricsList(MetricEnum.EVENT_SERVER_SUBJECT_STATUS_1,
        AbstractSubjectStatus.USABLE_BITS, EventServerStatus.getRequiredBits());
  }

  public MgmtEventServerHealthRunner() {
    super(MgmtTestDescriptors.MGMT_EVENT_SERVER_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // Service-level lookup under MGMT, keyed by the subject's config key and version.
    return configDescriptor.getConfigForService(subject.getConfigKey(), "MGMT", subject.getVersion(),
        MgmtThresholdConstants.MGMT_EVENTSERVER_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    return "Event Server";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.EVENT_SERVER_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_EVENT_SERVER;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject, Map<MetricEnum, Double> allMetricValues) {
    // Builds the status from the metric map only. The subject parameter goes unused.
    return EventServerStatus.create(AbstractSubjectStatus.USABLE_BITS, MetricEnum.EVENT_SERVER_SUBJECT_STATUS_1,
        allMetricValues);
  }
}
