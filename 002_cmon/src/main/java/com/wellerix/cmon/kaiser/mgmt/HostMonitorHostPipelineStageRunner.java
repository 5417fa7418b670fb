/*
 * Fills in the host monitor host stage for PipelineStageRunner. It supplies the host drop counter
 * as the graded metric, translated pipeline and stage names, and thresholds and a window length
 * read from this subject's config. The parent's getResult and getValidStartInstant call these
 * hooks, and the descriptor passed to the parent selects the test.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

public class HostMonitorHostPipelineStageRunner extends PipelineStageRunner {

  public HostMonitorHostPipelineStageRunner() {
    super(MgmtTestDescriptors.HOST_MONITOR_HOST_PIPELINE);
  }

  @Override
  protected MetricEnum getDroppedMetric() {
    return MetricEnum.HMON_HOST_DROPS;
  }

  @Override
  protected String getPipelineName() {
    return Translator.t("health.hmon.pipeline");
  }

  @Override
  protected String getStageName() {
    return Translator.t("health.hmon.pipeline.host");
  }

  @Override
  protected DualThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = getConfig(subject,
        scmConfigDescriptor,
        MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_THRESHOLDS_NAME);

    // A string that cannot be parsed is left to the parent, which treats a null or invalid
    // threshold as an invalid configuration.
    return DualThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_RELATION);
  }

  @Override
  protected Integer getTimeWindow(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String timeWindowString = getConfig(subject,
        scmConfigDescriptor,
        MgmtThresholdConstants.HOSTMONITOR_HOST_PIPELINE_WINDOW_NAME);
    try {
      // The window is read in minutes; a missing or non-integer string throws
      // NumberFormatException and yields null, which the parent turns into an
      // invalid-configuration result.
      return Integer.valueOf(timeWindowString);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
