/*
 * Health test for the HBase master that turns the most recent CANARY_HEALTH value into a red or
 * green result. getResult runs its guards in a fixed order: argument validation, the enable flag,
 * the role status, whether the master is active, and whether the metric is present. The first
 * guard that fails returns its own result. The nested result class then maps the metric to a
 * summary and a translated message. It does this once at construction, so both getters only return
 * stored fields.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class MasterCanaryHealthRunner extends AbstractTestRunner {

  /**
   * The only metric this runner reads. The same set is returned for every subject.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.CANARY_HEALTH);

  public MasterCanaryHealthRunner() {
    super(HbaseTestDescriptors.MASTER_CANARY_HEALTH);
  }

  static class MasterCanaryRunnerResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    /**
     * Only a value of exactly 0 counts as a failed canary. Any other value, such as 1, 2 or -1,
     * yields GREEN.
     */
    public MasterCanaryRunnerResult(final int canaryResult) {
      super(HbaseTestDescriptors.MASTER_CANARY_HEALTH);

      MessageCode code;
      if (canaryResult == 0) {
        result = Summary.RED;
        code = MessageCode.HEALTH_TEST_HBASE_CANARY_FAILURE_RESULT;
      } else {
        result = Summary.GREEN;
        code = MessageCode.HEALTH_TEST_HBASE_CANARY_SUCCESS_RESULT;
      }


      // The message is translated here, once, so the explanation stays fixed for the life of the
      // result.
      message = Translator.t(code.key);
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

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    final String enabledString = getConfig(subject, scmConfigDescriptor,
        "master_canary_health_enabled");
    // A missing flag is reported as invalid configuration, not as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Boolean.valueOf is true only for "true", ignoring case. Any other text, such as "yes" or
    // "1", disables the test.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    // This validation, given MasterStatus.class, runs before the cast below, which treats the role
    // status as a MasterStatus.
    HealthTestResult validationFailure = validateRoleStatus(subject, session, MasterStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    // A non-null result here stops the test before any metric is fetched.
    validationFailure =
        checkHbaseMasterActive((MasterStatus) getRoleStatus(subject,
            session));
    if (validationFailure != null) {
      return validationFailure;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject,
        session, scmConfigDescriptor);
    // Missing canary data is reported as unavailable rather than as a failure.
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // The cast truncates toward zero: 0.9 becomes 0 and reports a canary failure, while 1.7
    // becomes 1 and reports success.
    int healthValue = (int)getMostRecentMetricValue(tsData, MetricEnum.CANARY_HEALTH);
    return new MasterCanaryRunnerResult(healthValue);
  }
}
