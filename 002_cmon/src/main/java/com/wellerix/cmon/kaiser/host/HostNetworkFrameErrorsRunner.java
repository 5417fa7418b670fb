/*
 * Grades a host's network frame errors as the percentage of frame errors among frame errors plus
 * received packets. It uses the most recent values of two metrics looked up by name.
 * getRequiredSubjectMetrics lazily fills requiredMetricsMap, and getResult indexes that map, so
 * the former must have run first. A red grade is softened to yellow when the total packet count
 * over the window is below a configured floor. The window (host_network_frame_errors_window,
 * default 15 minutes) sets the data start in getValidStartInstant and is repeated in the message.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Tests for high percentages of errors in the NIC frames.
 */
public class HostNetworkFrameErrorsRunner extends AbstractTestRunner {
  private static class HostNetworkFrameErrorsResult extends AbstractHealthTestResult {
    private final Summary result;

    private final String message;

    public HostNetworkFrameErrorsResult(
        HealthTestDescriptor descriptor,
        double frameErrorPercentage,
        DualPercentThreshold thresholds,
        long windowMinutes,
        long totalNumPackets,
        long criticalFloor) {
      super(descriptor);
      Summary testResult = getValidatedTestSummary(frameErrorPercentage, thresholds);
      // Too few packets makes a red percentage unreliable, so it is downgraded. For example, with
      // a floor of 1000 and 200 packets, red becomes yellow. With the default floor of 0, a
      // non-negative total is never downgraded.
      if (totalNumPackets < criticalFloor && testResult == Summary.RED) {
        result = Summary.YELLOW;
      } else {
        result = testResult;
      }

      MessageCode code = MessageCode.HEALTH_TEST_HOST_NETWORK_FRAME_ERRORS_RESULT;

      // The percentage is shown with two decimals, and the window is converted from minutes to
      // seconds for prettyDuration.
      String percentageString = MgmtHumanize.humanizeNumber(frameErrorPercentage, 2);
      StringBuilder m = new StringBuilder(Translator.t(
          code.key, percentageString,
          MgmtHumanize.prettyDuration(windowMinutes * 60L)));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  /**
   * Built lazily in getRequiredSubjectMetrics. The map is written before the set, so a thread that
   * sees a non-null set through the volatile read also sees the map. Two threads may both build
   * them, each storing the same contents.
   */
  private volatile ImmutableSet<MetricEnum> requiredMetrics;
  private volatile ImmutableMap<String, MetricEnum> requiredMetricsMap;

  public HostNetworkFrameErrorsRunner() {
    super(HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS);
  }

  @Override
  public HealthTestResult getResult(
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString =
        scmConfigDescriptor.getConfigForHost(
            subject.getConfigKey(), HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_THRESHOLDS_NAME);
    DualPercentThreshold thresholds =
        DualPercentThreshold.safeFromJsonString(thresholdsString,
            HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_RELATION);
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Retrieve metrics from the TSB
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    HealthTestResult validationFailure = validateMetrics(tsData, session, subject);
    if (validationFailure != null) return validationFailure;

    // Requires requiredMetricsMap to be filled already; otherwise this get throws a
    // NullPointerException.
    Double frameErrorRate = getMostRecentMetricValue(
        tsData, requiredMetricsMap.get("frame_receive_rate_across_network_interfaces"));
    Double recvPacketRate = getMostRecentMetricValue(
        tsData, requiredMetricsMap.get("packets_receive_rate_across_network_interfaces"));
    // A missing or negative rate makes the percentage meaningless, so the test is reported
    // unavailable.
    if (frameErrorRate == null || frameErrorRate < 0 || recvPacketRate == null || recvPacketRate < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Frame Error rate computation
    double frameErrorPercentage;
    // Both rates below Double.MIN_NORMAL count as zero, which would otherwise give 0/0 (NaN).
    if (frameErrorRate <= Double.MIN_NORMAL && recvPacketRate <= Double.MIN_NORMAL) {
      // Both rates are effectively zero; avoid dividing by zero.
      frameErrorPercentage = 0;
    } else {
      // For example, an error rate of 2 and a packet rate of 198 give 100 * 2 / 200 = 1 percent.
      frameErrorPercentage = 100 * frameErrorRate / (frameErrorRate + recvPacketRate);
    }

    // Number of packets (sum of frame errors + valid packets) over the window
    long frameErrorCount = (long) getChangeInCounter(
        tsData.get(requiredMetricsMap.get("frame_receive_rate_across_network_interfaces")));
    // Counter changes are truncated to whole counts before summing into the total that is compared
    // with the floor.
    long recvPacketCount = (long) getChangeInCounter(
        tsData.get(requiredMetricsMap.get("packets_receive_rate_across_network_interfaces")));
    long totalPackets = frameErrorCount + recvPacketCount;

    // A default of 0 when unset effectively turns off the red-to-yellow downgrade.
    long totalPacketsfloor = getLongFromConfig(
        subject, scmConfigDescriptor, HostThresholdConstants.HOST_NETWORK_FRAME_ERRORS_FLOOR_NAME, 0L);

    // get the window to use in the message
    long windowMinutes = getLongFromConfig(
        subject, scmConfigDescriptor, "host_network_frame_errors_window", 15L);

    return new HostNetworkFrameErrorsResult(descriptor, frameErrorPercentage, thresholds, windowMinutes,
        totalPackets, totalPacketsfloor);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    // The check and the build are not synchronized; concurrent first calls may each build, which
    // is harmless because the contents are equal.
    if (requiredMetrics == null) {
      // initialize requiredMetrics and map.
      requiredMetricsMap = getMetricsEnumsByName(ImmutableSet.of(
          "frame_receive_rate_across_network_interfaces",
          "packets_receive_rate_across_network_interfaces"
          ));

      // Fails fast if the name lookup returns null instead of letting getResult fail later.
      Preconditions.checkNotNull(requiredMetricsMap);
      requiredMetrics = ImmutableSet.<MetricEnum>builder().addAll(requiredMetricsMap.values()).build();
    }
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(Instant end,
                                      HealthTestSubject subject,
                                      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Get the time window over which we'll check for frame errors
    long windowMinutes = getLongFromConfig(
        subject, scmConfigDescriptor, "host_network_frame_errors_window", 15L);
    // For example, an end of 12:00 with the default 15 minutes gives a start of 11:45; getResult
    // reads the same window for its message.
    return end.minus(Duration.standardMinutes(windowMinutes));
  }

}
