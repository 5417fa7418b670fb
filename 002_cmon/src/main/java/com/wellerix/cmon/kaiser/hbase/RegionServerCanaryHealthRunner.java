/*
 * Turns the region server canary metric into a health test result and gates the test on a per-role
 * enable flag. checkTestConfig reads "regionserver_canary_health_enabled" and returns a
 * configuration or user-disabled result, or null when the test is on. makeResult maps an integer
 * health value to RED or GREEN with a translated message. The test needs the canary health, role
 * state and role start time metrics, and validateMetrics applies the inherited role-metric checks
 * to them.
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
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class RegionServerCanaryHealthRunner extends CanaryHealthRunner {

  /**
   * Immutable result whose summary, explanation and message codes are all fixed in the
   * constructor.
   */
  static class RegionServerCanaryRunnerResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public RegionServerCanaryRunnerResult(int canaryResult) {
      super(HbaseTestDescriptors.REGION_SERVER_CANARY_HEALTH);

      // Only 0 maps to RED; any other value, such as 1 for a probe that succeeded, maps to GREEN.
      // RegionServerCanary records CANARY_HEALTH as exactly 1.0 or 0.0.
      MessageCode code;
      // If can't get list of regions from region server, then the region server is probably dead.
      if (canaryResult == 0) {
        result = HealthTestResult.Summary.RED;
        code = MessageCode.HEALTH_TEST_HBASE_CANARY_FAILURE_RESULT;
      } else {
        result = HealthTestResult.Summary.GREEN;
        code = MessageCode.HEALTH_TEST_HBASE_CANARY_SUCCESS_RESULT;
      }

      // The explanation is the translated text of the same code that is exposed as the single
      // message code.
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

  public RegionServerCanaryHealthRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_CANARY_HEALTH);
  }

  @Override
  protected HealthTestResult makeResult(int healthValue, ReadOnlyConfigDescriptorPlus configDescriptor,
      HealthTestSubject subject) {
    // The config descriptor and subject are not used, so the result depends on healthValue alone.
    return new RegionServerCanaryRunnerResult(healthValue);
  }

  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor config, HealthTestSubject subject) {
    // The flag is read with the REGIONSERVER role type for the subject's config key and version.
    String enabledString = config.getConfigForRole(subject.getConfigKey(),
        "REGIONSERVER", subject.getVersion(),
        "regionserver_canary_health_enabled");
    // A missing flag is reported as invalid configuration rather than treated as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else {
      // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes" or
      // "1" disables the test.
      boolean enabled = Boolean.valueOf(enabledString);
      if (!enabled) {
        return new UserDisabledHealthTestResult(descriptor);
      }
    }
    // Null means the configuration allows the test to proceed.
    return null;
  }

  /**
   * Shared by every instance because the set does not depend on the runner's state.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.CANARY_HEALTH, MetricEnum.SCM_ROLE_STATE, MetricEnum.ROLE_START_TIME);

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  @Override
  protected HealthTestResult validateMetrics(
      Map<MetricEnum, Collection<TimeSeriesStore.DataPoint>> data, HealthCheckSession session) {
    // No canary-specific checks are added beyond the inherited role-metric validation.
    return validateRoleMetrics(data, session);
  }
}
