/*
 * Health test for a host's clock offset. getResult first parses and checks the thresholds, then
 * validates the host status, then looks at the NTP state the host reports. If NTP is not RUNNING,
 * it returns an NTPStatusResult, whose summary depends only on that state and ignores the
 * thresholds. If NTP is RUNNING, it reads the newest clock offset value, takes its absolute value
 * in milliseconds and builds a HostClockOffsetResult that compares it with the thresholds. Both
 * result types always use the clock offset descriptor, whatever descriptor the runner holds.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostNTPStatus;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Determines the clock offset on a host in a cluster and compares it to the provided thresholds.
 */
public class HostClockOffsetRunner extends AbstractTestRunner {

  /**
   * The only metric this test reads; returned for every subject.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
    ImmutableSet.of(MetricEnum.CLOCK_OFFSET);

  /**
   * Result for a host whose NTP service is not RUNNING. The summary and message come from the
   * state alone.
   */
  private static class NTPStatusResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public NTPStatusResult(HostNTPStatus status) {
      super(HostTestDescriptors.HOST_CLOCK_OFFSET);
      // A null status throws NullPointerException before any branch runs.
      Preconditions.checkNotNull(status);

      String messageKey;
      // UNREACHEABLE and NOT_SYNCHRONIZED give red, and UNKNOWN gives not available. Any other
      // value, RUNNING included, throws UnsupportedOperationException, so callers must pass only
      // the non-running states, as getResult does.
      if (status == HostNTPStatus.UNREACHEABLE) {
        result = HealthTestResult.Summary.RED;
        messageKey = "health.test.ntp_unreacheable.result";
      } else if (status == HostNTPStatus.NOT_SYNCHRONIZED) {
        result = HealthTestResult.Summary.RED;
        messageKey = "health.test.ntp_not_synchronized.result";
      } else if (status == HostNTPStatus.UNKNOWN) {
        result = HealthTestResult.Summary.NOT_AVAIL;
        messageKey = "health.test.ntp_unknown_status.result";
      } else {
        throw new UnsupportedOperationException("Invalid HostNTPStatus: "
             + status.name());
      }

      // The message is a fixed translated key with no arguments, chosen by the branch above.
      message = Translator.t(messageKey);
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  private static class HostClockOffsetResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * offsetMs is already non-negative, because getResult passes the absolute offset.
     */
    public HostClockOffsetResult(long offsetMs, DualThreshold thresholds) {
      super(HostTestDescriptors.HOST_CLOCK_OFFSET);
      // The summary comes from comparing the offset with the thresholds. It is computed before the
      // message, because the threshold text depends on it.
      result = getValidatedTestSummary(offsetMs, thresholds);
      StringBuilder m =
          new StringBuilder().append(Translator.t("health.test.host_clock_offset.result",
              MgmtHumanize.prettyDurationMillis(offsetMs)));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Thresholds are milliseconds and are formatted like the offset itself. The cast drops any
      // fraction, so 1500.7 is shown as 1500 ms.
      return MgmtHumanize.prettyDurationMillis((long) thresholdValue);
    }

  }

  public HostClockOffsetRunner() {
    super(HostTestDescriptors.HOST_CLOCK_OFFSET);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString = scmConfigDescriptor
      .getConfigForHost(subject.getConfigKey(), HostThresholdConstants.HOST_CLOCK_OFFSET_THRESHOLDS_NAME);
    DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
      HostThresholdConstants.HOST_CLOCK_OFFSET_RELATION);
    // A null or invalid setting gives an invalid-configuration result, and a disabled one gives a
    // user-disabled result. Both cases return before the host is checked.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    HealthTestResult validationFailure = validateHostStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }
    // Dereferenced without a null check, so this depends on validateHostStatus having accepted the
    // host.
    HostStatus hostStatus = getHostStatus(subject, session);

    // The NTP state is checked before any metrics are fetched, so a stopped or unsynchronized
    // clock service gives its own result even when offset data exists.
    if (hostStatus.getNTPStatus() != HostNTPStatus.RUNNING) {
      return new NTPStatusResult(hostStatus.getNTPStatus());
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
      getSubjectMetrics(subject, session, scmConfigDescriptor);

    // Missing offset data gives unavailable rather than a threshold result.
    if (!requiredMetricsPresent(tsData, subject)) {
      // It is possible we aren't in a completely expected state.
      return new UnavailableHealthTestResult(descriptor);
    }

    // No matter if the agent's clock is ahead or behind, we're interested in the absolute time difference.
    long offsetMs = Math.abs((long) getMostRecentMetricValue(tsData, MetricEnum.CLOCK_OFFSET));

    // The offset passed here is the absolute value, so a reading of -250 and one of 250 both
    // become 250 ms and are judged alike.
    return new HostClockOffsetResult(offsetMs, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

}
