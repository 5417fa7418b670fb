/*
 * Health test base that grades the change of one counter metric for a telemetry publisher stream,
 * over a configured window, against dual thresholds. Subclasses choose the metric, stream name,
 * message code, thresholds and window. The constructor captures the first three once, and
 * getResult reads the other two on every run. getResult stops early with an invalid-configuration,
 * disabled or unavailable result. Otherwise it takes the counter's change from the metric's series
 * and hands it to the private result class, which builds the summary and the translated
 * explanation.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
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
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check how many pieces of data this instance of the Telemetry Publisher got and sent
 * within the configured time window.
 */
public abstract class TelemetryPublisherDataCountRunner extends AbstractTestRunner {
  private static final Logger LOG = LoggerFactory.getLogger(TelemetryPublisherDataCountRunner.class);

  // We don't want to spam the log.
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The single metric this test needs; it is both the only required subject metric and the series
   * whose counter change is scored.
   */
  private MetricEnum requiredMetrics;
  MessageCode code;
  String streamName;

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return ImmutableSet.<MetricEnum>builder().add(requiredMetrics).build();
  }

  private static class TelemetryPublisherDataCountResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * The summary comes from comparing the count with the thresholds. The message fills the
     * translated text for code with the count, the stream name and the window rendered as a
     * duration, and appendThresholdsMessageIfNecessary may then add threshold details.
     */
    public TelemetryPublisherDataCountResult(HealthTestDescriptor descriptor, long fail_count,
        DualThreshold thresholds, String streamName, long timeWindowSeconds, MessageCode code) {
      super(descriptor);
      Preconditions.checkNotNull(descriptor);
      Preconditions.checkNotNull(thresholds);

      this.result = getValidatedTestSummary(fail_count, thresholds);
      StringBuilder m =
          new StringBuilder().append(MessageFormat.format(Translator.t(code.key), fail_count, streamName,
              MgmtHumanize.prettyDuration(timeWindowSeconds)));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      this.message = m.toString();
    }

    @Override
    public String getTestResultExplanation() {
      return this.message;
    }

    @Override
    public Summary getTestSummary() {
      return this.result;
    }

    @Override
    protected String humanizeThresholdValue(final double thresholdValue) {
      // Threshold values appear in explanations as message counts with zero decimal places.
      return humanizeNumberWithUnitAndPrecision(thresholdValue, "health.test.results.units.messages", 0);
    }
  }

  /**
   * The abstract getters run here, before any subclass constructor body, so their overrides must
   * not depend on subclass instance fields.
   */
  public TelemetryPublisherDataCountRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
    this.streamName = getStreamName(descriptor);
    this.requiredMetrics = getMetric(descriptor);
    this.code = getMessageCode();
  }

  protected abstract MetricEnum getMetric(HealthTestDescriptor descriptor);

  protected abstract String getStreamName(HealthTestDescriptor descriptor);

  protected abstract MessageCode getMessageCode();

  protected abstract DualThreshold getThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor);

  protected abstract Integer getTimeWindow(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor);

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    DualThreshold thresholds = getThresholds(subject, scmConfigDescriptor);
    // A null or invalid threshold set is treated as bad configuration. Validity and the disabled
    // flag are both checked before the window is read, so a disabled test never needs a valid
    // window.
    if (thresholds == null || !thresholds.valid()) {
      THROTTLED_LOG.error("Could not get thresholds for '{}' for test: {}.", subject, descriptor);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Integer timeWindowMinutes = getTimeWindow(subject, scmConfigDescriptor);
    if (timeWindowMinutes == null) {
      THROTTLED_LOG.error("Could not get window for '{}' for test: {}.", subject, descriptor);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // Check if role has been running
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Missing data for the required metric yields unavailable before any counter change is
    // computed.
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // The cast drops any fraction of the counter change; a negative change is reported as
    // unavailable instead of being graded.
    long failureCount = (long) getChangeInCounter(tsData.get(requiredMetrics));
    if (failureCount < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // The window is taken as minutes and converted to seconds for the message, e.g. 10 becomes
    // 600.
    return new TelemetryPublisherDataCountResult(descriptor, failureCount,
        thresholds, streamName, timeWindowMinutes * 60, code);
  }

}
