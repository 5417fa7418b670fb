/*
 * Runs the health test that counts a role's unexpected exits within a window of minutes, which
 * defaults to 5 when unconfigured. getResult parses the thresholds config first and returns an
 * invalid-configuration or user-disabled result before any metric is fetched. It then fetches the
 * subject's metrics, returns early if validateRoleMetrics reports a failure, and turns the change
 * in the exit counters into an UnexpectedExitResult. getValidStartInstant uses the same window, so
 * the data read spans exactly the period being judged.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmon.MetricEnum.OOM_EXITS_COUNT;
import static com.wellerix.cmon.MetricEnum.ROLE_START_TIME;
import static com.wellerix.cmon.MetricEnum.SCM_ROLE_STATE;
import static com.wellerix.cmon.MetricEnum.UNEXPECTED_EXITS_COUNT;
import static com.wellerix.cmon.kaiser.ThresholdConstants.UNEXPECTED_EXITS_RELATION;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnexpectedExitsRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(UnexpectedExitsRunner.class);
  /**
   * Returned for every subject by getRequiredSubjectMetrics, but getResult itself reads only the
   * two exit counters.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      UNEXPECTED_EXITS_COUNT,
      OOM_EXITS_COUNT,
      SCM_ROLE_STATE,
      ROLE_START_TIME);

  static class UnexpectedExitResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    public UnexpectedExitResult(HealthTestDescriptor descriptor, long unexpectedExits, long oomExits,
        DualThreshold thresholds, long windowMinutes) {
      super(descriptor);

      // Only unexpected exits are compared with the thresholds; OOM exits change the message but
      // never the summary.
      result = getValidatedTestSummary(unexpectedExits, thresholds);

      MessageCode code = MessageCode.HEALTH_TEST_UNEXPECTED_EXITS_RESULT;
      String unexpectedExitsString = MgmtHumanize.humanizeNumber(unexpectedExits, 0);
      String oomExitsString = MgmtHumanize.humanizeNumber(oomExits, 0);
      StringBuilder m = new StringBuilder().append(MessageFormat.format(
          Translator.t(code.key), unexpectedExitsString, MgmtHumanize.prettyDuration(windowMinutes * 60)));
      // The OOM sentence is added only when at least one OOM exit happened in the window.
      if (oomExits > 0) {
        m.append(Translator.t("health.test.oom_exits.result", oomExitsString));
      }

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

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return humanizeNumberWithUnitAndPrecision(thresholdValue,
          "health.test.results.units.unexpected_exits", 0);
    }
  }

  public UnexpectedExitsRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    String thresholdsString = getConfig(subject, scmConfigDescriptor, "unexpected_exits_thresholds");
    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString, UNEXPECTED_EXITS_RELATION);
    // A thresholds string that fails to parse, or parses into an invalid pair, gives an
    // invalid-configuration result.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    Map<MetricEnum, Collection<DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    // A non-null value is a finished result, such as one for missing data, and is returned as is.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }
    // The counter's change over the fetched points is the exit count for the window; the cast to
    // long drops any fractional part.
    long unexpectedExits = (long) getChangeInCounter(tsData.get(UNEXPECTED_EXITS_COUNT));
    long oomExits = (long) getChangeInCounter(tsData.get(OOM_EXITS_COUNT));
    return new UnexpectedExitResult(descriptor, unexpectedExits, oomExits, thresholds,
        getWindowMinutes(subject, scmConfigDescriptor));
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    long windowMinutes = getWindowMinutes(subject, scmConfigDescriptor);
    // With the default 5-minute window and an end of 12:05, the start is 12:00.
    return end.minus(Duration.standardMinutes(windowMinutes));
  }

  private long getWindowMinutes (HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return getLongFromConfig(subject, scmConfigDescriptor, "unexpected_exits_window", 5);
  }
}
