/*
 * getResult runs a chain of guards that each return early: argument validation, the enable flag,
 * the role status (expected to be a MasterStatus), and the presence of the metric. Only when all
 * of them pass does it read the latest value of REGIONS_IN_TRANSITION_OVER_THRESHOLD. It hands
 * that value to the nested result class, which picks the summary and translates the message once,
 * in its constructor.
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

/**
 * Monitor test which checks the number of regions that
 * have been in transition for more than
 * a threshold.
 * The health status depends on the value of the metric
 * REGIONS_IN_TRANSITION_OVER_THRESHOLD.
 * The runner indicates a failed test result if the metric value is greater than 0.
 */
public class MasterRITOverThresholdRunner extends AbstractTestRunner {

  /**
   * The single metric this test depends on. getRequiredSubjectMetrics returns it for every
   * subject.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.REGIONS_IN_TRANSITION_OVER_THRESHOLD);

  public MasterRITOverThresholdRunner() {
    super(HbaseTestDescriptors.MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // The test is switched on and off by this one config value.
    final String enabledStr = getConfig(subject, scmConfigDescriptor,
        "master_regions_in_transition_health_enabled");
    // A null value means the config is missing. That is reported as invalid configuration, which
    // is different from a user turning the test off.
    if (enabledStr == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Boolean.valueOf accepts only "true", in any case. Every other string disables the test.
    if (!Boolean.valueOf(enabledStr)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Role status is checked before metrics are fetched, so an invalid role never reaches the
    // time-series lookup.
    HealthTestResult validationFailure =
        validateRoleStatus(subject, session, MasterStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(
        subject, session, scmConfigDescriptor);
    // Absent data gives an unavailable result instead of a green one.
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // The double is truncated to int: 0.5 becomes 0 and reports success, while 1.2 becomes 1 and
    // reports failure.
    int count = (int) getMostRecentMetricValue(tsData, MetricEnum.REGIONS_IN_TRANSITION_OVER_THRESHOLD);
    return new MasterRITOverThresholdResult(count);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  static class MasterRITOverThresholdResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    /**
     * Any count above zero is RED. Zero, and any negative value, is GREEN; for example, 3 regions
     * gives RED.
     */
    public MasterRITOverThresholdResult(int regionsCount) {
      super(HbaseTestDescriptors.MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD);

      MessageCode code;
      if (regionsCount > 0) {
        result = Summary.RED;
        code = MessageCode.HEALTH_TEST_HBASE_REGIONS_IN_TRANSITION_OVER_THRESHOLD_FAILURE_RESULT;
      } else {
        result = Summary.GREEN;
        code = MessageCode.HEALTH_TEST_HBASE_REGIONS_IN_TRANSITION_OVER_THRESHOLD_SUCCESS_RESULT;
      }

      // The explanation is resolved once here, and the getters only return the stored fields.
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
}
