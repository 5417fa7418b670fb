/*
 * Supplies the Alert Publisher's specifics to the singleton-role health runner: its descriptor, a
 * service-level enable setting, a display name, health and running-count metrics, and a
 * status-metric list. A static block computes that list from ALERT_PUBLISHER_SUBJECT_STATUS_1, the
 * usable bits per metric and the bits AlertPublisherStatus requires.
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

public class MgmtAlertPublisherHealthRunner extends SingletonRoleHealthRunner {
  private static final ImmutableList<MetricEnum> subjectStatusMetrics;
  static {
    // The starting metric and bit width here match those that getSubjectStatus passes to
    // AlertPublisherStatus.create, so change both together.
    subjectStatusMetrics = SubjectStatusLayout.buildStatusMetricsList(MetricEnum.ALERT_PUBLISHER_SUBJECT_STATUS_1,
        AbstractSubjectStatus.USABLE_BITS, AlertPublisherStatus.getRequiredBits());
  }

  public MgmtAlertPublisherHealthRunner() {
    super(MgmtTestDescriptors.MGMT_ALERT_PUBLISHER_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // The enable value comes from MGMT service configuration for the subject's config key and
    // version, not from a role.
    return configDescriptor.getConfigForService(subject.getConfigKey(), "MGMT", subject.getVersion(),
        MgmtThresholdConstants.MGMT_ALERTPUBLISHER_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    return "Alert Publisher";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.ALERT_PUBLISHER_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_ALERT_PUBLISHER;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject, Map<MetricEnum, Double> allMetricValues) {
    // Decodes only from the metric map. The subject is not consulted.
    return AlertPublisherStatus.create(AbstractSubjectStatus.USABLE_BITS, MetricEnum.ALERT_PUBLISHER_SUBJECT_STATUS_1,
        allMetricValues);
  }
}
