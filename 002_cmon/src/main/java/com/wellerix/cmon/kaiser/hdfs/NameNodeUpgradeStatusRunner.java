/*
 * Turns a NameNode's latest HDFS_UPGRADE_STATUS metric value into a health result. Finalized is
 * green, not finalized is yellow, and unknown or any other status is not available. getResult
 * gates on an on/off configuration value, fetches the required metrics and returns early if they
 * fail validation. It then converts the newest upgrade-status value and hands it to
 * HdfsUpgradeStatusResult, which sets its summary and translated message once.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * This is a health test that checks for the upgrade status being finalized or unfinalized,
 * based on the HDFS_UPGRADE_STATUS metric.
 *
 * An unfinalized upgrade is reported as a warning.
 */
public class NameNodeUpgradeStatusRunner extends AbstractTestRunner {

  /**
   * Returned by getRequiredSubjectMetrics so the metric fetch in getResult includes the upgrade
   * status along with the role state and start time.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.HDFS_UPGRADE_STATUS, MetricEnum.SCM_ROLE_STATE,
          MetricEnum.ROLE_START_TIME);

  static class HdfsUpgradeStatusResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public HdfsUpgradeStatusResult(HdfsUpgradeStatus status) {
      super(HdfsTestDescriptors.NAME_NODE_UPGRADE_STATUS);

      // A null status fails fast with NullPointerException instead of being treated as unknown.
      Preconditions.checkNotNull(status);

      MessageCode code;
      // UNKNOWN shares the default branch, so any status not listed still yields not available and
      // a translated message.
      switch (status) {
        case FINALIZED:
          result = Summary.GREEN;
          code = MessageCode.HEALTH_TEST_UPGRADE_STATUS_FINALIZED_RESULT;
          break;
        case NOT_FINALIZED:
          result = Summary.YELLOW;
          code = MessageCode.HEALTH_TEST_UPGRADE_STATUS_UNFINALIZED_RESULT;
          break;
        case UNKNOWN:
        default:
          result = Summary.NOT_AVAIL;
          code = MessageCode.HEALTH_TEST_UPGRADE_STATUS_UNKNOWN_RESULT;
          break;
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

  public NameNodeUpgradeStatusRunner() {
    super(HdfsTestDescriptors.NAME_NODE_UPGRADE_STATUS);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    String enabledString =
        getConfig(subject, scmConfigDescriptor,
            HdfsThresholdConstants.NAMENODE_UPGRADE_STATUS_ENABLED_NAME);

    // A missing configuration value is reported as invalid configuration, not as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Only "true", in any letter case, keeps the test on; every other non-null value disables it.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Validate that given metric data was obtained on time
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    // A non-null value means the required metrics are missing or stale, and that result is
    // returned unchanged.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The newest metric value is truncated to int before being converted to an upgrade status.
    HdfsUpgradeStatus status =
        HdfsUpgradeStatus.safeFromInt((int) getMostRecentMetricValue(tsData,
            MetricEnum.HDFS_UPGRADE_STATUS));

    return new HdfsUpgradeStatusResult(status);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }
}
