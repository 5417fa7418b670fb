/*
 * Binds the shared pipeline-stage drop check to the activity monitoring stage. It names the
 * stage's drop metric, its translated pipeline and stage labels, and the configuration keys for
 * its thresholds and time window.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

/**
 * Checks the drops of the Activity Monitor's activity monitoring pipeline
 * stage against the configured thresholds.
 */
public class ActivityMonitorActivityMonitorPipelineStageRunner extends PipelineStageRunner {
  public ActivityMonitorActivityMonitorPipelineStageRunner() {
    super(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE);
  }

  @Override
  protected MetricEnum getDroppedMetric() {
    return MetricEnum.AMON_ACTIVITY_MONITOR_DROPS;
  }

  @Override
  protected String getPipelineName() {
    return Translator.t("health.amon.pipeline");
  }

  @Override
  protected String getStageName() {
    return Translator.t("health.amon.pipeline.activity_monitor_stage");
  }

  @Override
  protected DualThreshold getThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_THRESHOLDS_NAME);
    // The threshold relation comes from a per-stage constant, not from configuration.
    return DualThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_RELATION);
  }

  @Override
  protected Integer getTimeWindow(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String timeWindowString = getConfig(subject, scmConfigDescriptor,
        MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_MONITOR_PIPELINE_WINDOW_NAME);
    // Integer.valueOf throws NumberFormatException for a missing setting, for a non-numeric value
    // such as "10m", and for a value past Integer range such as "3000000000"; each case returns
    // null instead of a window.
    try {
      return Integer.valueOf(timeWindowString);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
