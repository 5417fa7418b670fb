/*
 * Points the shared pipeline-stage drop check at the activity tree stage: its drop metric, its
 * translated pipeline and stage labels, and the configuration keys holding its thresholds and time
 * window.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

/**
 * Checks the drops of the Activity Monitor's activity tree pipeline stage
 * against the configured thresholds.
 */
public class ActivityMonitorActivityTreePipelineStageRunner extends PipelineStageRunner {
  public ActivityMonitorActivityTreePipelineStageRunner() {
    super(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE);
  }

  @Override
  protected MetricEnum getDroppedMetric() {
    return MetricEnum.AMON_ACTIVITY_TREE_DROPS;
  }

  @Override
  protected String getPipelineName() {
    // Same pipeline label as the activity monitoring stage runner; only the stage label, the drop
    // metric and the setting keys tell the two apart.
    return Translator.t("health.amon.pipeline");
  }

  @Override
  protected String getStageName() {
    return Translator.t("health.amon.pipeline.activity_tree_stage");
  }

  @Override
  protected DualThreshold getThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_THRESHOLDS_NAME);
    return DualThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_RELATION);
  }

  @Override
  protected Integer getTimeWindow(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String timeWindowString = getConfig(subject, scmConfigDescriptor,
        MgmtThresholdConstants.ACTIVITYMONITOR_ACTIVITY_TREE_PIPELINE_WINDOW_NAME);
    // An unset, non-numeric ("5.5") or out-of-range window setting makes Integer.valueOf throw
    // NumberFormatException, which is turned into a null window.
    try {
      return Integer.valueOf(timeWindowString);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
