/*
 * Health test that reports whether an Impala Daemon is ready to accept queries. getResult first
 * checks the enabled flag. It then validates that the role status is an ImpalaDaemonStatus and
 * works out whether the daemon started within the start-up tolerance. ImpaladReadyStatusResult
 * combines the daemon's ready state with that recent-start flag to choose the summary and message.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.ImpalaDaemonStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import org.joda.time.Instant;

/**
 * Health test checks if impalad is ready to accept queries.
 */
public class ImpaladReadyStatusCheckRunner extends AbstractTestRunner {

  public ImpaladReadyStatusCheckRunner() {
    super(ImpalaTestDescriptors.IMPALAD_READY_STATUS);
  }

  static class ImpaladReadyStatusResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * READY gives GREEN; OFFLINE gives DISABLED when recently started and RED otherwise; any other
     * state gives YELLOW. A null status is rejected by checkNotNull before the switch.
     */
    public ImpaladReadyStatusResult(ImpalaDaemonReadyState status, boolean recentlyStarted) {
      super(ImpalaTestDescriptors.IMPALAD_READY_STATUS);
      Preconditions.checkNotNull(status);
      final MessageCode code;
      switch (status) {
      case READY:
        result = HealthTestResult.Summary.GREEN;
        code = MessageCode.HEALTH_TEST_IMPALAD_READY_STATUS_RESULT;
        break;
      case OFFLINE:
        if (recentlyStarted) {
          code = MessageCode.HEALTH_TEST_IMPALAD_READY_RECENTLY_STARTED_STATUS_RESULT;
          // When the daemon has recently started, this health test should
          // be disabled until the start tolerance times out.
          result = HealthTestResult.Summary.DISABLED;
        } else {
          code = MessageCode.HEALTH_TEST_IMPALAD_NOT_READY_STATUS_RESULT;
          // The daemon has been running past the start tolerance and is
          // still offline. This results in bad health.
          result = HealthTestResult.Summary.RED;
        }
        break;
      // Any ready state other than READY and OFFLINE lands here, so a new enum value yields YELLOW
      // with the unknown-status message instead of an error.
      default:
        result = HealthTestResult.Summary.YELLOW;
        code = MessageCode.HEALTH_TEST_IMPALAD_READY_STATUS_UNKNOWN_RESULT;
        break;
      }
      // The message key is chosen alongside the summary in each branch, so the text always matches
      // the chosen summary.
      message = Translator.t(code.key);
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String enabledString = getConfig(subject, scmConfigDescriptor,
        ImpalaThresholdConstants.IMPALAD_READY_STATUS_CHECK_ENABLED_NAME);
    // A missing flag is invalid configuration; only a case-insensitive "true" lets the test go on
    // to read status.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // validateRoleStatus is given ImpalaDaemonStatus.class, and only a null result lets execution
    // reach the cast below.
    HealthTestResult validationFailure = validateRoleStatus(subject, session, ImpalaDaemonStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    ImpalaDaemonStatus impalaDaemonStatus = (ImpalaDaemonStatus) getRoleStatus(subject, session);

    // The start time, role type and tolerance key with its default decide recentStart. Any
    // non-null instant is passed on as recently started, which turns an OFFLINE state into
    // DISABLED instead of RED.
    final Instant recentStart = getRecentStartSeconds(impalaDaemonStatus.getRoleStartTimeMillis(), subject, session,
        scmConfigDescriptor, "IMPALAD",
        ImpalaThresholdConstants.IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_NAME,
        ImpalaThresholdConstants.IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_DEFAULT);

    return new ImpaladReadyStatusResult(impalaDaemonStatus.getImpalaDaemonReadyState(), recentStart != null);
  }
}
