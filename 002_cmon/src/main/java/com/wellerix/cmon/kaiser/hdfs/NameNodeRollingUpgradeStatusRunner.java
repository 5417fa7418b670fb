/*
 * Reports whether a NameNode rolling upgrade is finalized. It maps the rolling-upgrade status that
 * the NameNode's role status carries to a summary and message: finalized is green, not finalized
 * is yellow, and unknown is not available. getResult first gates on an on/off configuration value,
 * then validates the role status before reading it.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

/**
 * Health test that reports whether a NameNode rolling upgrade has been finalized. An unfinalized
 * rolling upgrade is reported as a warning.
 */
public class NameNodeRollingUpgradeStatusRunner extends AbstractTestRunner {
  static class HdfsRollingUpgradeStatusResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public HdfsRollingUpgradeStatusResult(HdfsRollingUpgradeStatus status) {
      super(HdfsTestDescriptors.NAME_NODE_ROLLING_UPGRADE_STATUS);

      Preconditions.checkNotNull(status);

      // UNKNOWN and any status not listed share one branch, so a new enum value reports as not
      // available instead of failing the constructor.
      switch (status) {
        case FINALIZED:
          result = Summary.GREEN;
          message = Translator.t("health.test.namenode_rolling_upgrade_status_finalized.result");
          break;
        case NOT_FINALIZED:
          result = Summary.YELLOW;
          message = Translator.t("health.test.namenode_rolling_upgrade_status_unfinalized.result");
          break;
        case UNKNOWN:
        default:
          result = Summary.NOT_AVAIL;
          message = Translator.t("health.test.namenode_rolling_upgrade_status_unknown.result");
          break;
      }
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

  public NameNodeRollingUpgradeStatusRunner() {
    super(HdfsTestDescriptors.NAME_NODE_ROLLING_UPGRADE_STATUS);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    String enabledString =
        getConfig(subject, scmConfigDescriptor,
            HdfsThresholdConstants.NAMENODE_ROLLING_UPGRADE_STATUS_ENABLED_NAME);

    // A missing configuration value is treated as invalid configuration, not as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Boolean.valueOf is true only for "true" in any letter case, so any other value, such as
    // "yes", turns the test off.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // The following may return a result, depending on the test case, or null indicating that the
    // test computation should continue.
    HealthTestResult validationFailure = validateRoleStatus(subject, session, NameNodeStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast holds because validateRoleStatus was given NameNodeStatus.class and returned null.
    NameNodeStatus nameNodeStatus = (NameNodeStatus)getRoleStatus(subject, session);
    return new HdfsRollingUpgradeStatusResult(nameNodeStatus.getRollingUpgradeStatus());
  }
}
