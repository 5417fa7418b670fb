/*
 * Turns a NameNode's latest HDFS_SAFE_MODE metric value into a health result, taking into account
 * whether the role started recently. getResult checks the on/off configuration, fetches and
 * validates the required metrics, and works out "recently started" from ROLE_START_TIME and a
 * startup tolerance setting. It then hands both facts to NameNodeSafeModeResult, which picks the
 * summary by a fixed priority.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * A test for the NameNode's safe mode status, based on the HDFS_SAFE_MODE metric.
 */
public class NameNodeSafeModeRunner extends AbstractTestRunner {
  /**
   * These metrics are fetched through getRequiredSubjectMetrics; ROLE_START_TIME feeds the
   * recently-started check and HDFS_SAFE_MODE feeds the status.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.HDFS_SAFE_MODE, MetricEnum.SCM_ROLE_STATE,
          MetricEnum.ROLE_START_TIME);

  public NameNodeSafeModeRunner() {
    super(HdfsTestDescriptors.NAME_NODE_SAFE_MODE);
  }

  static class NameNodeSafeModeResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    /**
     * A NameNode that was recently started and is in safe mode yields a disabled result.
     *
     * @param safeModeStatus
     * @param isRecentlyStarted
     */
    public NameNodeSafeModeResult(NameNodeSafeModeStatus safeModeStatus, boolean isRecentlyStarted) {
      super(HdfsTestDescriptors.NAME_NODE_SAFE_MODE);

      MessageCode code;
      // The checks run in priority order. UNKNOWN gives not available whatever the start time. In
      // safe mode within the startup tolerance gives disabled, since a freshly started NameNode is
      // expected to be in safe mode. In safe mode after that gives red. Only NOT_IN_SAFE_MODE
      // reaches green.
      if (safeModeStatus == NameNodeSafeModeStatus.UNKNOWN) {
        // UNKNOWN has highest priority
        result = Summary.NOT_AVAIL;
        code = MessageCode.HEALTH_TEST_SAFE_MODE_UNKNOWN_RESULT;
      } else if (isRecentlyStarted && safeModeStatus == NameNodeSafeModeStatus.IN_SAFE_MODE) {
        result = Summary.DISABLED;
        code = MessageCode.HEALTH_TEST_SAFE_MODE_RECENTLY_STARTED_RESULT;
      } else if (safeModeStatus == NameNodeSafeModeStatus.IN_SAFE_MODE) {
        // NOT recently started & IN_SAFE_MODE
        result = Summary.RED;
        code = MessageCode.HEALTH_TEST_SAFE_MODE_BAD_RESULT;
      } else {
        // NOT_IN_SAFE_MODE
        result = Summary.GREEN;
        code = MessageCode.HEALTH_TEST_SAFE_MODE_GOOD_RESULT;
      }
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
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String enabledString =
        getConfig(subject, scmConfigDescriptor,
            HdfsThresholdConstants.NAMENODE_SAFE_MODE_ENABLED_NAME);
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Boolean.valueOf accepts only "true" in any letter case; any other non-null value disables
    // the test.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Validate that given metric data was obtained on time
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    // A non-null value means the metric data is missing or late and is returned as the result as
    // is.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Evaluate the rule
    boolean recentlyStarted =
        getRecentStartMinutes((long) getMostRecentMetricValue(tsData, MetricEnum.ROLE_START_TIME),
            subject, session, scmConfigDescriptor, "NAMENODE",
            HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_NAME,
            HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_DEFAULT) != null;
    // The metric is truncated to int before the lookup, and safeFromInt maps any value without a
    // matching status to UNKNOWN. For example, 1 gives IN_SAFE_MODE while 5 gives UNKNOWN and so a
    // not-available result.
    NameNodeSafeModeStatus safeModeStatus =
        NameNodeSafeModeStatus.safeFromInt((int) getMostRecentMetricValue(tsData,
            MetricEnum.HDFS_SAFE_MODE));

    return new NameNodeSafeModeResult(safeModeStatus, recentlyStarted);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

}
