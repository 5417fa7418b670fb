/*
 * Fills in the event server write stage for PipelineStageRunner. It supplies the writer drop
 * counter as the graded metric, translated pipeline and stage names, and thresholds and a window
 * length read from this subject's config. The parent's getResult and getValidStartInstant call
 * these hooks, and the descriptor passed to the parent selects the test.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

public class EventServerWritePipelineStageRunner extends PipelineStageRunner {

  public EventServerWritePipelineStageRunner() {
    super(MgmtTestDescriptors.EVENT_SERVER_WRITE_PIPELINE);
  }

  @Override
  protected MetricEnum getDroppedMetric() {
    return MetricEnum.EVENT_WRITER_DROPS;
  }

  @Override
  protected String getPipelineName() {
    return Translator.t("health.event_server.pipeline");
  }

  @Override
  protected String getStageName() {
    return Translator.t("health.event_server.pipeline.writer");
  }

  @Override
  protected DualThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = getConfig(subject,
        scmConfigDescriptor,
        MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_THRESHOLDS_NAME);

    // A string that cannot be parsed is handled by the parent, which treats a null or invalid
    // threshold as an invalid configuration.
    return DualThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_RELATION);
  }

  @Override
  protected Integer getTimeWindow(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String timeWindowString = getConfig(subject,
        scmConfigDescriptor,
        MgmtThresholdConstants.EVENTSERVER_WRITE_PIPELINE_WINDOW_NAME);
    try {
      // The window is read in minutes; a missing or non-integer string throws
      // NumberFormatException, which maps to null, and the parent then reports invalid
      // configuration and gives no valid start instant.
      return Integer.valueOf(timeWindowString);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
