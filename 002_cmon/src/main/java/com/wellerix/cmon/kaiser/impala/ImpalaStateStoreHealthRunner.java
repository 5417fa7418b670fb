/*
 * Fills in the generic singleton-role health runner for the Impala StateStore. It supplies the
 * service setting that enables the test, the master-role health and running-count metrics, and the
 * subject-status metrics along with the decoder that reads them.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SingletonRoleHealthRunner;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Health runner for the Impala StateStore.
 */
public class ImpalaStateStoreHealthRunner extends SingletonRoleHealthRunner {
  /**
   * Built once from the first master-role subject status metric, the usable bits and the bits
   * StateStoreStatus requires. getSubjectStatus decodes with the same start metric and usable
   * bits, so a change to one must be matched in the other.
   */
  private static final ImmutableList<MetricEnum> subjectStatusMetrics = SubjectStatusLayout
      .buildStatusMetricsList(MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1, AbstractSubjectStatus.USABLE_BITS,
          StateStoreStatus.getRequiredBits());

  public ImpalaStateStoreHealthRunner() {
    super(ImpalaTestDescriptors.IMPALA_STATESTORE_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The enable flag is a service-level IMPALA setting, read by the subject's config key and
    // version.
    return scmConfigDescriptor.getConfigForService(subject.getConfigKey(),
        "IMPALA", subject.getVersion(),
        ImpalaThresholdConstants.IMPALA_STATESTORE_HEALTH_ENABLED_NAME);
  }

  @Override
  protected String getRoleName() {
    return "StateStore";
  }

  @Override
  protected MetricEnum getRoleHealthMetric() {
    return MetricEnum.MASTER_ROLE_KAISER_HEALTH;
  }

  @Override
  protected MetricEnum getRoleRunningMetric() {
    return MetricEnum.NUM_RUNNING_MASTER_ROLE;
  }

  @Override
  protected ImmutableList<MetricEnum> getRoleSubjectStatusMetrics() {
    return subjectStatusMetrics;
  }

  @Override
  protected SubjectStatus getSubjectStatus(HealthTestSubject subject,
                                           Map<MetricEnum, Double> metrics) {
    // The status is built for the subject's version from the metric values, starting at
    // MASTER_ROLE_SUBJECT_STATUS_1 with the same usable bits as the list above.
    return StateStoreStatus.create(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS,
        MetricEnum.MASTER_ROLE_SUBJECT_STATUS_1, metrics);
  }
}
