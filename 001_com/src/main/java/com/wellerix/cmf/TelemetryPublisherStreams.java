package com.wellerix.cmf;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.base.Preconditions;

/**
 * The data streams the telemetry publisher sends, each with the metrics that count its export and
 * ingest failures. MgmtTestDescriptors makes two health tests for each stream deployed everywhere.
 * No stream is known to this build, so there are none.
 */
public enum TelemetryPublisherStreams {
  /**
   * There are no constants, so values() is empty, get always returns null, and the constructor is
   * never called.
   */
  ;

  private final String streamName;
  private final DeploymentType deploymentType;
  private final MetricEnum exportMetric;
  private final MetricEnum ingestMetric;

  TelemetryPublisherStreams(String streamName, DeploymentType deploymentType,
      MetricEnum exportMetric, MetricEnum ingestMetric) {
    this.streamName = streamName;
    this.deploymentType = deploymentType;
    this.exportMetric = exportMetric;
    this.ingestMetric = ingestMetric;
  }

  public String getStreamName() {
    return streamName;
  }

  public DeploymentType getDeploymentType() {
    return deploymentType;
  }

  public MetricEnum getExportMetric() {
    return exportMetric;
  }

  public MetricEnum getIngestMetric() {
    return ingestMetric;
  }

  /**
   * The stream of the given name, or null.
   */
  public static TelemetryPublisherStreams get(String streamName) {
    for (TelemetryPublisherStreams stream : values()) {
      // The comparison is called on the stream's own name, so a null argument matches nothing and
      // does not throw.
      if (stream.streamName.equals(streamName)) {
        return stream;
      }
    }
    return null;
  }

  /**
   * The stream name of a test that MgmtTestDescriptors made: its unique name less the suffix, with
   * each "__" back to "-".
   */
  public static String getStreamNameFromDescriptor(HealthTestDescriptor descriptor,
      String suffix) {
    String uniqueName = descriptor.getUniqueName();
    // A unique name that does not end in the suffix gives IllegalArgumentException.
    Preconditions.checkArgument(uniqueName.endsWith(suffix), "%s does not end in %s",
        uniqueName, suffix);
    // For example, the unique name "a__b_X" with suffix "_X" gives "a-b".
    return uniqueName.substring(0, uniqueName.length() - suffix.length()).replace("__", "-");
  }
}
