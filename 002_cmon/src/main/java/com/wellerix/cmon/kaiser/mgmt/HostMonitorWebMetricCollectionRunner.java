/*
 * Specializes the web metric collection check for the Host Monitor. Both overrides read Host
 * Monitor role configuration for the subject's config key and version: one reads the enable
 * setting and the other reads the duration thresholds.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

public class HostMonitorWebMetricCollectionRunner extends WebMetricCollectionRunner {
  public HostMonitorWebMetricCollectionRunner() {
    super(MgmtTestDescriptors.HOST_MONITOR_WEB_METRIC_COLLECTION);
  }

  /**
   * Returns the raw enable value from the role configuration. Interpreting it is left to the base
   * runner.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    return configDescriptor.getConfigForRole(subject.getConfigKey(), "HOSTMONITOR", subject.getVersion(),
        MgmtThresholdConstants.HOSTMONITOR_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  /**
   * Returns the duration thresholds as an unparsed string from the same role configuration.
   */
  @Override
  protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    return configDescriptor.getConfigForRole(subject.getConfigKey(), "HOSTMONITOR", subject.getVersion(),
        MgmtThresholdConstants.HOSTMONITOR_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
