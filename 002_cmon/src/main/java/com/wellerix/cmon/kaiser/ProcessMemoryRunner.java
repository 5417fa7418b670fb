package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class and shared implementation of role runners that test if
 * the resident memory size is in proper bounds. The implementation of the
 * getResult() method is shared.
 */
abstract public class ProcessMemoryRunner extends AbstractTestRunner {

  private final static Logger LOG =
          LoggerFactory.getLogger(ProcessMemoryRunner.class);
  /**
   * Warnings go through this logger so a role that keeps reporting a bad memory value logs at most
   * once per 30 minutes instead of on every run.
   */
  private static final Logger THROTTLED_LOG =
          new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Constructs the result with the proper thresholds.
   */
  static class ProcessMemoryResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public ProcessMemoryResult(final HealthTestDescriptor desc,
            final long memUsed, DualThreshold thresholds) {
      super(desc);
      // Validation runs before any field is set, so a bad value or threshold fails construction
      // before a summary or message exists.
      validateValueAndThreshold(memUsed, thresholds);

      result = getTestSummary(memUsed, thresholds);

      // Fill in message code and string for i18n
      final MessageCode code =
              MessageCode.HEALTH_TEST_RESIDENT_SET_SIZE_RESULT;
      ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
      b.add(code);

      StringBuilder m = new StringBuilder();
      m.append(Translator.t(code.key,
              MgmtHumanize.humanizeBytes(memUsed)));
      // Threshold text and its message code are appended only when the summary calls for it; the
      // code list and message stay in step because both builders are passed together.
      appendThresholdsMessageIfNecessary(result, thresholds, m, b);
      message = m.toString();
      messageCodes = b.build();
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
    public ImmutableList<MessageCode> getTestResultMessageCodes() {
      return messageCodes;
    }

    @Override
    protected String humanizeThresholdValue(final double thresholdValue) {
      // Thresholds are held as doubles but mean bytes, so the value is truncated to a long before
      // humanizing; 1536.9 becomes 1536 bytes.
      return MgmtHumanize.humanizeBytes((long) thresholdValue);
    }
  }

  public ProcessMemoryRunner(final HealthTestDescriptor desc) {
    super(desc);
  }

  /**
   * @param subject Subject for which we have to get the result
   * @param session current session
   * @return {@link HealthTestResult} Health test result
   */
  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
          HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmCDP) {
    validateGetResultArguments(subject, session, scmCDP);

    // Role type specific behavior for getting the threshold configurations
    String thresholdsString = getThresholdsString(subject, scmCDP);

    // A null result is expected for thresholds that can't be parsed, which the next check reports
    // as a configuration problem rather than failing the test.
    DualThreshold thresholds = DualThreshold.safeFromJsonString(
            thresholdsString, ThresholdConstants.MEM_RSS_RELATION);

    // Config checks come before any metric read, so a bad or disabled threshold never touches the
    // store.
    if ((thresholds == null) || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
            getSubjectMetrics(subject, session, scmCDP);

    // A non-null failure here ends the test with that result, before MEM_RSS is read.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session);
    if (null != validationFailure) {
      return validationFailure;
    }

    // The metric value is cast to long, so any fraction of a byte is dropped.
    long memUsed = (long) getMostRecentMetricValue(tsData, MetricEnum.MEM_RSS);
    // Zero counts as invalid too: a role with 0 bytes resident is reported unavailable, not green.
    if (memUsed <= 0) {
      // A non-positive memory value can't be evaluated against the thresholds.
      THROTTLED_LOG.warn(String.format(
              "Invalid value %d for memory metric %s",
              memUsed, MetricEnum.MEM_RSS.toString()));
      return new UnavailableHealthTestResult(descriptor);
    }

    return new ProcessMemoryResult(descriptor, memUsed, thresholds);
  }

  /**
   * The metrics common to all sub-classes: the resident memory size, the
   * role state and the role start time.
   *
   * @return known metric enums relevant for this health test
   */
  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    // Subclasses share this one immutable set, so all of them need these three metrics.
    return requiredMetrics;
  }

  /**
   * Each subtype of this runner knows how to get the relevant thresholds
   * string for its role.
   *
   * @param subject health subject
   * @param scmConfigDescriptor scm descriptor
   * @return key-based thresholds string
   */
  abstract protected String getThresholdsString(HealthTestSubject subject,
          ReadOnlyConfigDescriptor scmConfigDescriptor);

  /**
   * The resident memory usage, the role state and the role start time.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
          MetricEnum.MEM_RSS,
          MetricEnum.SCM_ROLE_STATE,
          MetricEnum.ROLE_START_TIME
  );
}
