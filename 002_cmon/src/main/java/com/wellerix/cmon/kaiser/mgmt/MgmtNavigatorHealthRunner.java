/*
 * Supplies the Navigator's details to the singleton-role health runner: its descriptor,
 * service-level enable setting, name, health and running-count metrics, and a status-metric layout
 * starting at NAVIGATOR_SUBJECT_STATUS_1. Unlike most runners here, it also overrides shouldSkip
 * so the check is dropped when the management service has no Navigator role or the product lacks
 * the Navigator feature.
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

public class MgmtNavigatorHealthRunner extends SingletonRoleHealthRunner {
  private static final ImmutableList<MetricEnum> subjectStatusMetrics;
  static {
    // Computed once at class load. The start metric and usable-bit width must match the arguments
    // used in getSubjectStatus.
    subjectStatusMetrics = SubjectStatusLayout.buildStatusMetricsList(MetricEnum.NAVIGATOR_SUBJECT_STATUS_1,
        AbstractSubjectStatus.USABLE_BITS, NavigatorStatus.getRequiredBits());
  }

  public MgmtNavigatorHealthRunner() {
    super(MgmtTestDescriptors.MGMT_NAVIGATOR_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // Service-level lookup under MGMT for the subject's config key and version.
    return configDescriptor.getConfigForService(subject.getConfigKey(), "MGMT",
        subject.getVersion(), MgmtThresholdConstants.MGMT_NAVIGATOR_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    // This is the same token that shouldSkip passes to findMgmtServiceSingletonRole.
    return "NAVIGATOR";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.NAVIGATOR_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_NAVIGATOR;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject, Map<MetricEnum, Double> allMetricValues) {
    // Decodes from the metric map alone. The subject is not used.
    return NavigatorStatus.create(AbstractSubjectStatus.USABLE_BITS, MetricEnum.NAVIGATOR_SUBJECT_STATUS_1,
        allMetricValues);
  }

  @Override
  public boolean shouldSkip(ReadOnlyScmDescriptorPlus sdp) {
    // Returns true when no NAVIGATOR singleton role exists or the NAVIGATOR feature is off.
    // Because || short-circuits, hasFeature is only asked when the role exists. For example, a
    // role that is present with the feature off gives true, and a role that is present with the
    // feature on gives false.
    return sdp.findMgmtServiceSingletonRole("NAVIGATOR") == null ||
      !sdp.hasFeature(ProductState.Feature.NAVIGATOR);
  }
}
