/*
 * Export-failure variant of the telemetry publisher data count test. It derives the stream name
 * from the descriptor plus an export-failure suffix and looks up that stream's export metric. It
 * also names its own message code and its own threshold and window settings.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.TelemetryPublisherStreams;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.MessageCode;

public class DataExportCountRunner extends TelemetryPublisherDataCountRunner {
  public DataExportCountRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  protected String getStreamName(HealthTestDescriptor descriptor) {
    return TelemetryPublisherStreams.getStreamNameFromDescriptor(descriptor, "_DATA_EXPORT_FAILURE");
  }

  @Override
  protected MetricEnum getMetric(HealthTestDescriptor descriptor) {
    // Recomputes the stream name from the same descriptor, so the metric belongs to the stream
    // that getStreamName reports.
    return TelemetryPublisherStreams.get(getStreamName(descriptor)).getExportMetric();
  }

  @Override
  protected MessageCode getMessageCode() {
    return MessageCode.HEALTH_TEST_TELEMETRYPUBLISHER_DATA_EXPORT_RESULT;
  }

  @Override
  protected DualThreshold getThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        "telemetrypublisher_data_export_failure_thresholds");
    return DualThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_RELATION);
  }

  @Override
  protected Integer getTimeWindow(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String timeWindowString = getConfig(subject, scmConfigDescriptor,
        "telemetrypublisher_data_export_failure_window");
    // A missing or non-numeric window value, such as "abc", raises NumberFormatException and is
    // returned as null.
    try {
      return Integer.valueOf(timeWindowString);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
