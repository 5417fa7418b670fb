/*
 * Grades a ZooKeeper server by comparing its most recent maximum request latency with
 * maxSessionTimeout, expressed as a percentage. getResult parses the thresholds config first and
 * returns early if it is invalid or disabled. It then fetches the required metrics, checks the
 * role metrics, reads the latest latency and parses the timeout. LatencyTimeoutRatioResult
 * computes the percentage, picks the summary and builds the message. A timeout value that cannot
 * be parsed is logged through the throttled logger and reported as invalid configuration.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run test to check whether the maximum request latency is close to the timeout.
 */
public class ZooKeeperServerMaximumLatencyRunner extends AbstractTestRunner {

  /**
   * Metrics this runner declares through getRequiredSubjectMetrics: the latency being graded plus
   * role state and start time.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.MAX_REQUEST_LATENCY,
      MetricEnum.SCM_ROLE_STATE,
      MetricEnum.ROLE_START_TIME
      );

  protected final static Logger LOG = LoggerFactory.getLogger(ZooKeeperServerMaximumLatencyRunner.class);
  /**
   * Wraps LOG with a 30-minute Duration; used for the timeout parse warning, which could otherwise
   * repeat on every run.
   */
  protected final static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  static class LatencyTimeoutRatioResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public LatencyTimeoutRatioResult(long latency, long timeout, DualPercentThreshold thresholds) {
        super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_MAX_LATENCY);
        MessageCode code = MessageCode.HEALTH_TEST_ZOOKEEPER_SERVER_MAX_LATENCY_RESULT;
        // Double arithmetic avoids integer truncation: a latency of 3000 with a timeout of 40000
        // gives 7.5. A zero timeout is treated as 100 percent, which avoids dividing by zero.
        double percentLatency = timeout == 0 ? 100.0 : ((100.0 * latency) / timeout);
        result = getValidatedTestSummary(percentLatency, thresholds);

        // The percentage is formatted to two decimal places for the message only; the summary uses
        // the unrounded value.
        String percentLatencyString = MgmtHumanize.humanizePercentage(percentLatency, 2);
        StringBuilder messageBuilder = new StringBuilder()
            .append(MessageFormat.format(Translator.t(code.key), latency, timeout, percentLatencyString));

        // Depending on the summary, threshold details may be appended after the latency, timeout
        // and percentage text.
        appendThresholdsMessageIfNecessary(result, thresholds, messageBuilder);
        this.message = messageBuilder.toString();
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

  public ZooKeeperServerMaximumLatencyRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_MAX_LATENCY);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString = getConfig(subject, scmConfigDescriptor,
        "zookeeper_server_max_latency_thresholds");

    DualPercentThreshold thresholds = DualPercentThreshold.safeFromJsonString(
                                          thresholdsString,
                                          ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_LATENCY_RELATION, false);
    // Thresholds are checked before any metrics are fetched, so a bad or disabled config returns
    // without reading time-series data.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject, session,
        scmConfigDescriptor);

    // Any role metric validation failure is returned directly as the test result.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast to long drops any fractional part of the latest latency value, so 12.9 becomes 12.
    long latencyValue = (long)getMostRecentMetricValue(tsData, MetricEnum.MAX_REQUEST_LATENCY);
    Long timeoutValue = getTimeoutConfig(subject, scmConfigDescriptor);
    // Null comes from getTimeoutConfig when the timeout does not parse as a long.
    if (timeoutValue == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    return new LatencyTimeoutRatioResult(latencyValue, timeoutValue, thresholds);
  }

  /**
   * Gets the session timeout configuration. Returns null if the configuration value is not
   * a valid number.
   */
  protected Long getTimeoutConfig(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String timeoutConfig = getConfig(subject, scmConfigDescriptor, "maxSessionTimeout");
    try {
      // Long.valueOf throws NumberFormatException for null as well as for non-numeric text, so a
      // missing setting also ends in the catch and returns null.
      return Long.valueOf(timeoutConfig);
    } catch (NumberFormatException ex) {
      // The warning records the raw config value and the subject's context key.
      THROTTLED_LOG.warn("Cannot convert value " + timeoutConfig +
          " for configuration " + "maxSessionTimeout" +
          " for subject {}. Exception: {}", subject.getContextKey(), ex.toString());
      return null;
    }
  }
}
