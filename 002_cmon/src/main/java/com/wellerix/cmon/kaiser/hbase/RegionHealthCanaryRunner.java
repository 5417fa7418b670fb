/*
 * Turns the canary health value handed to makeResult into a region health result, and gates the
 * test on the HBASE service setting hbase_region_health_canary_enabled. checkTestConfig decides
 * whether the test runs at all. getRequiredSubjectMetrics and validateMetrics choose and validate
 * the service-level canary and state series. makeResult wraps the value in a result whose summary,
 * message and codes are all fixed at construction.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.CanaryHealthRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Computes the HBase region health from the canary result: RED when the
 * canary failed, GREEN otherwise.
 */
public class RegionHealthCanaryRunner extends CanaryHealthRunner {

  public RegionHealthCanaryRunner() {
    super(HbaseTestDescriptors.HBASE_REGION_HEALTH_CANARY);
  }
  
  static class RegionHealthCanaryRunnerResult extends
      AbstractHealthTestResult {

    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public RegionHealthCanaryRunnerResult(
        int canaryResult) {
      super(HbaseTestDescriptors.HBASE_REGION_HEALTH_CANARY);
      MessageCode code;
      // Only zero counts as failure; any other value, such as 1 or -1, gives GREEN with the
      // success message.
      if (canaryResult == 0) {
        result = HealthTestResult.Summary.RED;
        code = MessageCode.HEALTH_TEST_HBASE_CANARY_FAILURE_RESULT;
      } else {
        result = HealthTestResult.Summary.GREEN;
        code = MessageCode.HEALTH_TEST_HBASE_CANARY_SUCCESS_RESULT;
      }
      // The message is translated once here, with no arguments, and the same string is returned by
      // getTestResultExplanation.
      message = Translator.t(code.key);
      messageCodes = ImmutableList.of(code);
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

  @Override
  protected HealthTestResult makeResult(int healthValue,
      ReadOnlyConfigDescriptorPlus configDescriptor,
      HealthTestSubject subject) {
    return new RegionHealthCanaryRunnerResult(healthValue);
  }

  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor config,
      HealthTestSubject subject) {
    final String enabledString = config.getConfigForService(subject.getConfigKey(), "HBASE",
        subject.getVersion(), "hbase_region_health_canary_enabled");
    // A missing setting gives an invalid-configuration result instead of treating the test as
    // switched off.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Boolean.valueOf is true only for "true" in any letter case, so values such as "yes" or "1"
    // disable the test.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // A null return means the configuration allows the test to run.
    return null;
  }
  
  /**
   * Both the canary value and the SCM service state are fetched for the service subject.
   */
  private final static ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet
      .of(MetricEnum.CANARY_HEALTH, MetricEnum.SCM_SERVICE_STATE);
  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  /**
   * Delegates to service-level validation, since this test's subject and its required series
   * belong to the HBASE service.
   */
  @Override
  protected HealthTestResult validateMetrics(
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> data, HealthCheckSession session) {
    return validateServiceMetrics(data, session);
  }
}
