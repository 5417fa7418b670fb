/*
 * Runs a health test that compares the latest value of the hive_llap_live_instances metric with
 * the configured daemon count and grades the percentage against dual thresholds. getResult is a
 * chain of early exits: unparseable, invalid or disabled thresholds, then a stopped role, then a
 * recent role start, then missing metrics, then a daemon warm-up or starting state. Only after all
 * of these does LLapdReadyStatusResult compute the percentage and message. The metric map is built
 * once per runner instance, and its values form the required-metric set returned for every
 * subject.
 */
package com.wellerix.cmon.kaiser.hive;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.RoleStateDisabledHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.kaiser.generic.GenericHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

public class LlapdReadyStatusCheckRunner extends AbstractTestRunner {

  // Metrics required for the test
  private final ImmutableSet<MetricEnum> requiredMetrics;

  // Map from required metric name, to metric
  private final ImmutableMap<String, MetricEnum> requiredMetricsMap =
      getMetricsEnumsByName(ImmutableSet.of("hive_llap_live_instances"));

  public LlapdReadyStatusCheckRunner() {
    super(HiveTestDescriptors.LLAPD_READY_STATUS);
    // If the name lookup yields null, the required set is empty and getResult later answers with
    // an unavailable result.
    this.requiredMetrics =
        null == this.requiredMetricsMap ?
            ImmutableSet.<MetricEnum>of() :
            ImmutableSet.<MetricEnum>builder().addAll(requiredMetricsMap.values()).build();
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  static class LLapdReadyStatusResult extends AbstractHealthTestResult {

    private final HealthTestResult.Summary result;
    private final String message;

    public LLapdReadyStatusResult(HealthTestDescriptor descriptor, long liveCount,
        long expectedCount, DualPercentThreshold thresholds) {
      super(descriptor);
      // expectedCount comes from hivellap_daemon_count; a configured value of zero or below fails
      // here with IllegalStateException.
      Preconditions.checkState(expectedCount > 0);
      // Multiplying by 100.0 first forces double arithmetic: with 2 live of 3 expected this gives
      // 66.67 percent, where long division would give 66.
      double percentLiveInstances = ((100.0 * liveCount) / expectedCount);
      this.result = getValidatedTestSummary(percentLiveInstances, thresholds);
      MessageCode messageCode = MessageCode.HEALTH_TEST_LLAPD_READY_STATUS_RESULT;
      // The message takes the live count, the expected count and the percentage humanised to two
      // decimal places, in that order.
      StringBuilder sb = new StringBuilder()
          .append(MessageFormat.format(
              Translator.t(messageCode.key), liveCount, expectedCount,
              MgmtHumanize.humanizePercentage(percentLiveInstances, 2)));
      // The threshold text is added or left out depending on the summary just computed.
      appendThresholdsMessageIfNecessary(result, thresholds, sb);
      this.message = sb.toString();
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }
  }

  /**
   * Always reports false, so the two start-time checks in getResult are what hold back a result
   * after a start.
   */
  @Override
  protected boolean isRoleWithinGenericSMONStartupTolerance(
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> data, HealthCheckSession session) {
    return false;
  }

  @Override
  public HealthTestResult getResult(
      HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString =
        this.getConfig(subject, scmConfigDescriptor, HiveThresholdConstants.LLAPD_READY_STATUS_THRESHOLDS_NAME);

    // Null apparently means that the thresholds string could not be parsed
    DualPercentThreshold thresholds = DualPercentThreshold.
        safeFromJsonString(thresholdsString, DualThreshold.Relation.CRITICAL_LESS);

    // Null means the JSON could not be parsed; either that or invalid bounds yields an
    // invalid-configuration result.
    if (null == thresholds || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    RoleStatus roleStatus = getRoleStatus(subject, session);
    // A stopped role is answered before any metrics are read.
    if (RoleState.STOPPED == roleStatus.getScmRoleState()) {
      return RoleStateDisabledHealthTestResult.roleStateDisabledResult(
          descriptor, roleStatus.getScmRoleState());
    }

    // A non-null return from getRecentStartSeconds is taken to mean the role started within the
    // role start-up tolerance, which ends the test here.
    boolean recentStart =
        null
            != this.getRecentStartSeconds(roleStatus.getRoleStartTimeMillis(), subject,
            session, scmConfigDescriptor,
            "LLAPPROXY", HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_NAME,
            HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_DEFAULT);

    if (recentStart) {
      return RoleStateDisabledHealthTestResult.roleRecentlyStartedResult(descriptor);
    }

    // This second window uses the daemon tolerance. Unlike the first, it does not end the test on
    // its own; it only matters below when no instances are live yet.
    boolean recentDaemonStart =
        null
            != this.getRecentStartSeconds(roleStatus.getRoleStartTimeMillis(), subject,
            session, scmConfigDescriptor,
            "LLAPPROXY", HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_NAME,
            HiveThresholdConstants.LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_DEFAULT);

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        this.getSubjectMetrics(subject, session, scmConfigDescriptor);

    // This is checked after the metric fetch, so the fetch still runs even when the answer is
    // unavailable.
    if (null == requiredMetricsMap) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Missing metric data gives YELLOW with an unknown-status message, not an unavailable result.
    if (!requiredMetricsPresent(tsData, subject)) {
      return getHealthTestResult(HealthTestResult.Summary.YELLOW,
          MessageCode.HEALTH_TEST_UNAVAILABLE_UNKNOWN_LLAP_STATUS);
    }

    // The metric value is cast to long, so any fractional part is dropped.
    long liveInstances =
        (long) this.getMostRecentMetricValue(tsData, requiredMetricsMap.get("hive_llap_live_instances"));

    // Example: inside the daemon window with 0 live instances gives YELLOW pending; a STARTING
    // role gives the same result whatever the count.
    if ((recentDaemonStart && liveInstances == 0) || RoleState.STARTING == roleStatus.getScmRoleState()) {
      return getHealthTestResult(HealthTestResult.Summary.YELLOW,
          MessageCode.HEALTH_TEST_SCM_HEALTH_PENDING_CHANGE_RESULT);
    }

    // When the daemon count is unset, 1 is used, so a single live instance then counts as 100
    // percent.
    long total = this.getLongFromConfig(subject, scmConfigDescriptor, "hivellap_daemon_count", 1L);

    return new LLapdReadyStatusResult(descriptor, liveInstances, total, thresholds);
  }

  /**
   * Builds the message from the translated code, a space, and the translated description of this
   * test.
   */
  private GenericHealthTestResult getHealthTestResult(
      HealthTestResult.Summary summary, MessageCode messageCode) {
    return new GenericHealthTestResult(descriptor, summary,
        Translator.t(messageCode.key) + " " + Translator.t(descriptor.getDescriptionKey()));
  }
}
