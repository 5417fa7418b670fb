/*
 * Plugs the service monitor's role pipeline stage into the generic PipelineStageRunner: it picks
 * the dropped-items metric, gives translated pipeline and stage names, and reads the stage's
 * thresholds and time window from per-subject configuration.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

public class ServiceMonitorRolePipelineStageRunner extends PipelineStageRunner {
  public ServiceMonitorRolePipelineStageRunner() {
    super(MgmtTestDescriptors.SERVICE_MONITOR_ROLE_PIPELINE);
  }

  @Override
  protected MetricEnum getDroppedMetric() {
    return MetricEnum.SMON_ROLE_DROPS;
  }

  @Override
  protected String getPipelineName() {
    return Translator.t("health.smon.pipeline");
  }

  @Override
  protected String getStageName() {
    return Translator.t("health.smon.pipeline.role");
  }

  @Override
  protected DualThreshold getThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString =
        getConfig(subject, scmConfigDescriptor, MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_THRESHOLDS_NAME);
    // Parses the configured JSON thresholds together with the fixed relation constant for this
    // stage.
    return DualThreshold.safeFromJsonString(thresholdsString, MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_RELATION);
  }

  @Override
  protected Integer getTimeWindow(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String timeWindowString =
        getConfig(subject, scmConfigDescriptor, MgmtThresholdConstants.SERVICEMONITOR_ROLE_PIPELINE_WINDOW_NAME);
    try {
      // Integer.valueOf throws NumberFormatException on null as well as on text like "5m", so a
      // missing window and a non-numeric window both come back as null.
      return Integer.valueOf(timeWindowString);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
