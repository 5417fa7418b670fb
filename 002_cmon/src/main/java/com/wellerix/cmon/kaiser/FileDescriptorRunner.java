/*
 * Health test on a role's file descriptor usage. getResult parses dual percent thresholds from the
 * subject's config, then confirms the role is running and that the open and max descriptor metrics
 * were fetched. FileDescriptorResult turns the latest values into a percentage, a summary and a
 * translated explanation. Config problems are reported before role state, and role state before
 * missing metrics.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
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

public class FileDescriptorRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(FileDescriptorRunner.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * These are the only metrics getRequiredSubjectMetrics asks for; requiredMetricsPresent checks
   * the fetched data for them.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
    ImmutableSet.of(MetricEnum.FD_MAX, MetricEnum.FD_OPEN);

  static class FileDescriptorResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public FileDescriptorResult(HealthTestDescriptor descriptor, long openFDs, long maxFDs, DualPercentThreshold thresholds) {
      super(descriptor);
      // Percentage of the limit in use: 600 open of 1000 max gives 60.0. A max of zero counts as
      // fully used, although getResult already rejects that case.
      double percentUsedFDs = maxFDs == 0 ? 100.0 : 100.0 * openFDs / maxFDs;

      // The summary comes from comparing the percentage with the thresholds. The same summary
      // decides whether threshold text is appended to the message.
      result = getValidatedTestSummary(percentUsedFDs, thresholds);
      MessageCode code = MessageCode.HEALTH_TEST_FILE_DESCRIPTOR_RESULT;
      String percentUsedString = MgmtHumanize.humanizePercentage(percentUsedFDs, 2);
      StringBuilder m = new StringBuilder().append(MessageFormat.format(Translator.t(code.key), openFDs, maxFDs, percentUsedString));

      // fill in the extra fields for the concerning and bad thresholds!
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

  public FileDescriptorRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
      subject.getSubjectType().getFileDescriptorThresholdsName());

    DualPercentThreshold thresholds = DualPercentThreshold.safeFromJsonString(thresholdsString,
                                                          ThresholdConstants.FILE_DESCRIPTOR_RELATION);
    // Unparseable or invalid thresholds give an invalid-configuration result; valid thresholds
    // marked disabled mean the user turned the test off.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Don't run the health test if the role is missing or stopped.
    HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // grab the current data
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject, session, scmConfigDescriptor);

    // don't run the health test if we are missing the open, max files metrics.
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Grab the latest values and do the math
    long open = (long) getMostRecentMetricValue(tsData, MetricEnum.FD_OPEN);
    long max = (long) getMostRecentMetricValue(tsData, MetricEnum.FD_MAX);
    // A non-positive max, or more open descriptors than the max, is logged and reported as
    // unavailable. This guarantees the result always sees 0 < max and open <= max.
    if (max <= 0L || open > max) {
      // Sanity check the reported values.
      THROTTLED_LOG.warn("Invalid values for open (" + open + ") + and max ("
          + max + ") fds.");
      return new UnavailableHealthTestResult(descriptor);
    }
    return new FileDescriptorResult(descriptor, open, max, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }
}
