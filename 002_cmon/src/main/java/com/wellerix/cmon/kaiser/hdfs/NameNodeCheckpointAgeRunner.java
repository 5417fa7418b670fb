/*
 * Grades how stale the NameNode's last checkpoint is relative to the checkpoint period. getResult
 * first reads and validates the percentage thresholds, then fetches the subject metrics and
 * screens the period metric's special values. Only then does it build a
 * NamenodeCheckpointAgeResult, which turns the age into a percentage of the period, picks the
 * summary and composes the message. Any earlier failure returns at once with an
 * invalid-configuration, disabled, unavailable or no-checkpointing result.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.NoCheckpointingRoleConfiguredResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health check that computes the checkpoint age as a percentage of the checkpoint period.  If no
 * checkpointing role is configured, this health test yields YELLOW.
 */
public class NameNodeCheckpointAgeRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(NameNodeCheckpointAgeRunner.class);
  /**
   * Wraps LOG so the warning about a negative age or period is rate-limited to a 30 minute
   * interval instead of being logged on every health check.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Health status summary for checkpoint age that uses a dual percentage threshold.  This test
   * allows separate warning and critical thresholds to be specified for the checkpoint age.
   * During computation, the checkpoint age is expected to be provided as a percentage of the
   * checkpointing period.
   */
  static class NamenodeCheckpointAgeResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    /**
     * Everything is computed once here, and the getters only return the stored fields. Both
     * preconditions throw IllegalStateException on a negative age or a non-positive period, which
     * getResult screens out before it calls this.
     */
    public NamenodeCheckpointAgeResult(double age, double period, DualPercentThreshold thresholds) {
      super(HdfsTestDescriptors.NAME_NODE_CHECKPOINT_AGE);
      Preconditions.checkState(age >= 0.0);
      Preconditions.checkState(period > 0.0);

      // Example: an age of 5400 and a period of 3600 give 150.0, so an age past one full period
      // reads above 100 percent.
      double agePercentage = 100.0 * age / period;

      validateValueAndThreshold(agePercentage, thresholds);
      result = getTestSummary(agePercentage, thresholds);

      // The code list starts with the checkpoint age code. appendThresholdsMessageIfNecessary may
      // add further codes and text to these same builders, so it has to run before either one is
      // built.
      ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
      MessageCode code = MessageCode.HEALTH_TEST_NAMENODE_CHECKPOINT_AGE_RESULT;
      b.add(code);
      String agePercentageString = MgmtHumanize.humanizePercentage(agePercentage, 2);
      StringBuilder m = new StringBuilder(
          Translator.t(code.key, new Object[]{MgmtHumanize.prettyDuration((long) age), agePercentageString,
              MgmtHumanize.prettyDuration((long) period)}));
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
  }

  public NameNodeCheckpointAgeRunner() {
    super(HdfsTestDescriptors.NAME_NODE_CHECKPOINT_AGE);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "NAMENODE", subject.getVersion(),
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_THRESHOLDS_NAME);
    DualPercentThreshold thresholds = DualPercentThreshold.safeFromJsonString(thresholdsString,
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_RELATION, false);
    // Thresholds are checked before any metrics are fetched, so an unparseable or disabled setting
    // returns without a metric lookup.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject, session, scmConfigDescriptor);
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast to long drops any fraction. The sentinels are compared exactly: -1 yields YELLOW
    // for no checkpointing role, while -2 and 0 count as invalid configuration. 0 must also be
    // kept out because the result divides by the period.
    long period =
        (long) getMostRecentMetricValue(tsData, MetricEnum.HDFS_CHECKPOINT_PERIOD);
    if (period == -1L) {
      return new NoCheckpointingRoleConfiguredResult(descriptor, HealthTestResult.Summary.YELLOW);
    }
    if (period == -2L) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (period == 0L) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    double age = getMostRecentMetricValue(tsData, MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT);
    // Catches a negative age and any negative period other than the sentinels, such as -3. The
    // throttled warning is logged and the result is unavailable, so the result's preconditions
    // never throw.
    if (age < 0L || period < 0L) {
      THROTTLED_LOG.warn("Invalid values for checkpoint age (" + age + ") and period (" + period + ").");
      return new UnavailableHealthTestResult(descriptor);
    }

    return new NamenodeCheckpointAgeResult(age, period, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  /**
   * Declared after getRequiredSubjectMetrics, but as a static field it is initialized when the
   * class loads, before any call can read it.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT,
      MetricEnum.HDFS_CHECKPOINT_PERIOD,
      MetricEnum.SCM_ROLE_STATE,
      MetricEnum.ROLE_START_TIME);
}
