/*
 * Supplies the Reports Manager's details to the singleton-role health runner: its descriptor,
 * service-level enable setting, name, health and running-count metrics, and a status-metric layout
 * starting at REPORTS_MANAGER_SUBJECT_STATUS_1. It also overrides shouldSkip, which drops the
 * check unless the management service has a REPORTSMANAGER role and the product has operational
 * reports enabled.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SingletonRoleHealthRunner;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class MgmtReportsManagerHealthRunner extends SingletonRoleHealthRunner {
  private static final ImmutableList<MetricEnum> subjectStatusMetrics;
  static {
    // Built once at class load. Its start metric and usable-bit width must agree with those that
    // getSubjectStatus passes to ReportsManagerStatus.create.
    subjectStatusMetrics = SubjectStatusLayout.buildStatusMetricsList(MetricEnum.REPORTS_MANAGER_SUBJECT_STATUS_1,
        AbstractSubjectStatus.USABLE_BITS, ReportsManagerStatus.getRequiredBits());
  }
  public MgmtReportsManagerHealthRunner() {
    super(MgmtTestDescriptors.MGMT_REPORTS_MANAGER_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // Service-level lookup under MGMT, keyed by the subject's config key and version.
    return configDescriptor.getConfigForService(subject.getConfigKey(), "MGMT", subject.getVersion(),
        MgmtThresholdConstants.MGMT_REPORTSMANAGER_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    return "Reports Manager";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.REPORTS_MANAGER_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_REPORTS_MANAGER;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject, Map<MetricEnum, Double> allMetricValues) {
    // Only the metric map is read. The subject argument is ignored.
    return ReportsManagerStatus.create(AbstractSubjectStatus.USABLE_BITS, MetricEnum.REPORTS_MANAGER_SUBJECT_STATUS_1,
        allMetricValues);
  }

  @Override
  public boolean shouldSkip(ReadOnlyScmDescriptorPlus sdp) {
    // Short-circuit order matters only for cost: the role lookup runs first, and hasFeature is
    // consulted only when a REPORTSMANAGER role exists. For example, a missing role gives true
    // regardless of the feature, and a present role with OPERATIONAL_REPORTS on gives false.
    return sdp.findMgmtServiceSingletonRole("REPORTSMANAGER") == null ||
      !sdp.hasFeature(ProductState.Feature.OPERATIONAL_REPORTS);
  }
}
