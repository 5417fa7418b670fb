/*
 * Checks whether enough Impala daemons are healthy by giving the generic role-type health runner
 * its threshold setting, the green, yellow and expected-count metrics, and a display name. The
 * comparison itself is left to RoleTypeHealthyRunner.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleTypeHealthyRunner;
import com.wellerix.cmon.kaiser.ThresholdConstants;

/**
 * Test that determines whether enough impalads are healthy.
 */
public class ImpalaImpaladsHealthyRunner extends RoleTypeHealthyRunner {

  public ImpalaImpaladsHealthyRunner() {
    super(ImpalaTestDescriptors.IMPALA_IMPALADS_HEALTHY);
  }

  @Override
  protected DualPercentThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Thresholds come from the service-level IMPALA configuration, looked up by the subject's
    // config key and version.
    final String thresholdsString = scmConfigDescriptor.getConfigForService(subject.getConfigKey(),
        "IMPALA", subject.getVersion(),
        ImpalaThresholdConstants.IMPALA_IMPALADS_HEALTHY_THRESHOLDS_NAME);
    // The JSON is parsed with the shared role-type-healthy relation. A null from
    // safeFromJsonString is returned to the caller as is.
    return DualPercentThreshold
        .safeFromJsonString(thresholdsString, ThresholdConstants.ROLE_TYPE_HEALTHY_RELATION);
  }

  @Override
  protected MetricEnum getGreenCountMetric() {
    // The green and yellow counts, together with the expected count below, are the inputs the base
    // class works from.
    return MetricEnum.IMPALA_GREEN_IMPALADS;
  }

  @Override
  protected MetricEnum getYellowCountMetric() {
    return MetricEnum.IMPALA_YELLOW_IMPALADS;
  }

  @Override
  protected MetricEnum getExpectedMetric() {
    return MetricEnum.IMPALA_NUM_IMPALADS;
  }

  @Override
  protected String getPrettyRoleType() {
    return "Impala Daemons";
  }
}
