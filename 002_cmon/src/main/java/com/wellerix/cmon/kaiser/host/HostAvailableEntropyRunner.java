/*
 * Compares a host's latest available-entropy reading with two thresholds from the host's
 * configuration. getResult works in a fixed order: it checks the arguments, parses the thresholds,
 * handles the disabled case, validates the host status, then fetches and validates the metrics.
 * Each step that fails returns its own result, and later steps do not run. Only after all checks
 * pass does it read the newest value and build an AvailableEntropyResult. That result turns the
 * value and thresholds into a summary and a translated message, and both are fixed at
 * construction.
 */
package com.wellerix.cmon.kaiser.host;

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
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

public class HostAvailableEntropyRunner extends AbstractTestRunner {

  /**
   * The single metric this test needs; getRequiredSubjectMetrics returns it for every subject.
   */
  private static final ImmutableSet<MetricEnum> REQUIRED_METRICS = ImmutableSet.of(
      MetricEnum.AVAILABLE_ENTROPY);

  public HostAvailableEntropyRunner() {
    super(HostTestDescriptors.HOST_AVAILABLE_ENTROPY);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // The thresholds are read under the literal host setting host_available_entropy_thresholds.
    String thresholdsString = scmConfigDescriptor
        .getConfigForHost(subject.getConfigKey(),
            "host_available_entropy_thresholds");
    DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
        HostThresholdConstants.HOST_AVAILABLE_ENTROPY_RELATION);
    // Configuration is checked before host status and metrics. A null or invalid setting therefore
    // gives an invalid-configuration result even for an unreachable host. A valid setting that is
    // disabled gives a user-disabled result.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    // A non-null result from a validation step is returned as is; null means carry on.
    HealthTestResult validationFailure = validateHostStatus(subject,
        session);
    if (validationFailure != null) {
      return validationFailure;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // Reuses validationFailure for the metric check, with the same rule: null lets the test
    // continue.
    validationFailure = validateMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast drops any fraction, so a reading of 3120.9 becomes 3120.
    long entropy = (long) getMostRecentMetricValue(tsData, MetricEnum.AVAILABLE_ENTROPY);

    return new AvailableEntropyResult(descriptor,
        entropy, thresholds);
  }

  private static class AvailableEntropyResult extends AbstractHealthTestResult {

    private final String message;
    /**
     * Computed once in the constructor and returned by every getTestSummary call.
     */
    private final HealthTestResult.Summary result;

    private AvailableEntropyResult(HealthTestDescriptor descriptor,
        long entropy,
        DualThreshold thresholds) {
      super(descriptor);

      // The summary must come first, because appendThresholdsMessageIfNecessary decides from it
      // whether to add threshold text.
      result = getValidatedTestSummary(entropy, thresholds);

      MessageCode code =
          MessageCode.HEALTH_TEST_AVAILABLE_ENTROPY_RESULT;
      // Formats the reading with zero decimal places for the message.
      String entropyString = MgmtHumanize.humanizeNumber(entropy, 0);
      StringBuilder m = new StringBuilder();
      m.append(MessageFormat.format(Translator.t(code.key), entropyString));
      // Threshold text is appended only when the shared helper judges the summary calls for it.
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();

    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Shows thresholds as whole numbers with no unit, matching how the reading is shown.
      return humanizeNumberWithUnitAndPrecision(thresholdValue, null, 0);
    }

  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
      HealthTestSubject subject) {
    return REQUIRED_METRICS;
  }
}
