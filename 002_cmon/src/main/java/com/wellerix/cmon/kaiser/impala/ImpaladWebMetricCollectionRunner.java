/*
 * Points the shared web-metric-collection test at two Impala daemon role settings: one for whether
 * the test runs and one for the collection-duration thresholds.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

/**
 * Health runner for web metric collection duration.
 */
public class ImpaladWebMetricCollectionRunner extends WebMetricCollectionRunner {
  public ImpaladWebMetricCollectionRunner() {
    super(ImpalaTestDescriptors.IMPALAD_WEB_METRIC_COLLECTION);
  }
  
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both settings are read from the role-level IMPALAD config with the same config key and
    // version and differ only in the setting name.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "IMPALAD", subject.getVersion(),
        ImpalaThresholdConstants.IMPALAD_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The duration thresholds are returned as the raw string; parsing them is left to
    // WebMetricCollectionRunner.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "IMPALAD", subject.getVersion(),
        ImpalaThresholdConstants.IMPALAD_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
