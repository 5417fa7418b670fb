/*
 * Rates the share of Impala assignments that were local over a configurable time window. getResult
 * reads and checks the percent thresholds from the service configuration, fetches the subject's
 * metrics and takes the change in the total and local assignment counters. It then reads the
 * minimum-assignments setting and the window length and passes everything to
 * ImpalaAssignmentLocalityResult, whose constructor computes the percentage, summary, message and
 * message codes once. The same window setting feeds both the message text and
 * getValidStartInstant, so the period queried and the period reported come from one config value.
 */
package com.wellerix.cmon.kaiser.impala;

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
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test for Impala LocalityAssignment
 */
public class ImpalaAssignmentLocalityRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(ImpalaAssignmentLocalityRunner.class);

  /**
   * Metrics getSubjectMetrics must supply for each subject: the two assignment counters read in
   * getResult, plus the service state.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet
      .of(MetricEnum.ASSIGNMENTS_TOTAL_IMPALAD_SUM, MetricEnum.LOCAL_ASSIGNMENTS_TOTAL_IMPALAD_SUM,
          MetricEnum.SCM_SERVICE_STATE);

  public ImpalaAssignmentLocalityRunner() {
    super(ImpalaTestDescriptors.IMPALA_ASSIGNMENT_LOCALITY);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  /**
   * Immutable outcome of one evaluation: every field is fixed in the constructor, and the getters
   * only return them.
   */
  static class ImpalaAssignmentLocalityResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    /**
     * totalAssignments and localAssignments are counter changes over the window, and minimum is
     * the configured floor on totalAssignments. testWindowMinutes is used only to describe the
     * window in the message.
     */
    public ImpalaAssignmentLocalityResult(long totalAssignments, long localAssignments,
                                          DualPercentThreshold thresholds, long minimum, long testWindowMinutes) {
      super(ImpalaTestDescriptors.IMPALA_ASSIGNMENT_LOCALITY);

      // With no assignments the ratio has no meaning, so the share is taken as 100 percent instead
      // of dividing by zero. Otherwise 150 local out of 200 gives 150 / 200.0 * 100 = 75.0, and
      // the cast to double keeps the long division from truncating to 0.
      double percentage =
          totalAssignments == 0 ? 100.0 : localAssignments/(double)totalAssignments * 100;

      // The base sentence always opens the message, whatever the outcome; b collects only the
      // codes added by the branch below.
      ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
      MessageCode code = MessageCode.HEALTH_TEST_ASSIGNMENTS_RESULT;
      // The window is multiplied by 60 before formatting, so a 15-minute window passes 900.
      StringBuilder m = new StringBuilder().append(Translator.t(
          code.key,
          MgmtHumanize.humanizePercentage(percentage, 2),
          MgmtHumanize.prettyDuration(testWindowMinutes * 60), localAssignments,
          totalAssignments));

      // With too few assignments the summary is DISABLED and the message names the minimum,
      // whatever the ratio: with minimum 100 and 40 total, this branch is taken even at 100
      // percent locality. With a minimum of 0 this branch is never taken, and zero assignments
      // then rate as 100 percent.
      if (totalAssignments < minimum) {
        result = HealthTestResult.Summary.DISABLED;
        code = MessageCode.HEALTH_TEST_ASSIGNMENTS_BELOW_MINIMUM;
        b.add(code);
        m.append(" ").append(Translator.t(code.key, minimum));
      } else {
        // The thresholds are applied only here. appendThresholdsMessageIfNecessary receives the
        // summary, thresholds and both builders, so it can extend the message and codes before
        // they are frozen below.
        result = getTestSummary(percentage, thresholds);
        appendThresholdsMessageIfNecessary(result, thresholds, m, b);
      }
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

  }

  /**
   * Each early return skips the later steps, so the order matters: config is checked before any
   * metric is fetched, and counters are read only after the metrics pass validation.
   */
  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString =
        scmConfigDescriptor.getConfigForService(subject.getConfigKey(), "IMPALA",
            subject.getVersion(), ImpalaThresholdConstants.IMPALA_ASSIGNMENT_LOCALITY_THRESHOLDS_NAME);

    // safeFromJsonString can yield null, which is why the next check tests for null before calling
    // valid().
    DualPercentThreshold thresholds =
        DualPercentThreshold.safeFromJsonString(thresholdsString,
            ImpalaThresholdConstants.IMPALA_ASSIGNMENT_LOCALITY_RELATION);
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // A disabled threshold setting ends the test here, before any metrics are fetched.
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // A non-null return is passed back unchanged as the test result; null lets evaluation
    // continue.
    HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }
    // The counter change is truncated to a whole count. A negative change gives an unavailable
    // result rather than a ratio.
    long totalAssignments =
        (long) getChangeInCounter(tsData.get(MetricEnum.ASSIGNMENTS_TOTAL_IMPALAD_SUM));
    if (totalAssignments < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }
    // The same check for the local counter keeps a negative numerator from producing a negative
    // percentage.
    long localAssignments =
        (long) getChangeInCounter(tsData.get(MetricEnum.LOCAL_ASSIGNMENTS_TOTAL_IMPALAD_SUM));
    if (localAssignments < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }
    // The setting name and its default are handed to getLongFromConfig. The value is compared only
    // against totalAssignments inside the result.
    long minimum =
        getLongFromConfig(subject, scmConfigDescriptor, "IMPALA",
            ImpalaThresholdConstants.IMPALA_ASSIGNMENT_LOCALITY_MINIMUM_NAME,
            ImpalaThresholdConstants.IMPALA_ASSIGNMENT_LOCALITY_MINIMUM_DEFAULT);

    long testWindowMinutes = getTestWindowMinutes(subject, scmConfigDescriptor);

    return new ImpalaAssignmentLocalityResult(totalAssignments, localAssignments, thresholds,
        minimum, testWindowMinutes);
  }

  /**
   * Shared by getResult and getValidStartInstant, so the message and the queried window both come
   * from the same service setting.
   */
  private long getTestWindowMinutes(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return getLongFromConfig(subject, scmConfigDescriptor, "IMPALA",
        ImpalaThresholdConstants.IMPALA_ASSIGNMENT_LOCALITY_WINDOW_NAME,
        ImpalaThresholdConstants.IMPALA_ASSIGNMENT_LOCALITY_WINDOW_DEFAULT);
  }

  /**
   * Marks the test as one evaluated over a span of data, the span that getValidStartInstant
   * bounds.
   */
  @Override
  public boolean isWindowTest() {
    return true;
  }

  /**
   * A 30-minute setting starts the window 30 minutes before end.
   */
  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
                                      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return end.minus(Duration.standardMinutes(getTestWindowMinutes(subject, scmConfigDescriptor)));
  }
}
