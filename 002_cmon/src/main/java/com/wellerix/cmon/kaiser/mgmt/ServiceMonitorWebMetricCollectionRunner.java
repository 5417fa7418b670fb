/*
 * Points the inherited web metric collection check at the Service Monitor role configuration. One
 * override reads the setting that turns the check on or off, and the other reads the duration
 * thresholds. Both look the setting up under the "SERVICEMONITOR" role type, using the subject's
 * config key and version.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

/**
 * Runner class for Service Monitor Web Metric Collection check. Details are
 * in the WebMetricCollectionRunner class that this class extends.
 */
public class ServiceMonitorWebMetricCollectionRunner extends WebMetricCollectionRunner {

  public ServiceMonitorWebMetricCollectionRunner() {
    super(MgmtTestDescriptors.SERVICE_MONITOR_WEB_METRIC_COLLECTION);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Returns the raw configuration string without parsing it.
    return scmConfigDescriptor.getConfigForRole(
            subject.getConfigKey(),
            "SERVICEMONITOR",
            subject.getVersion(),
            MgmtThresholdConstants.SERVICEMONITOR_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }
  @Override
  protected String getThresholdsString(HealthTestSubject subject,
                                       ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Same lookup as getEnabledString, differing only in the setting name.
    return scmConfigDescriptor.getConfigForRole(
            subject.getConfigKey(),
            "SERVICEMONITOR",
            subject.getVersion(),
            MgmtThresholdConstants.SERVICEMONITOR_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
