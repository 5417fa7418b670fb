/*
 * Reports whether a NodeManager considers itself healthy, reading its role status rather than
 * time-series metrics. getResult checks the enable flag and validates the role status against
 * NodeManagerStatus. It skips the test while the active ResourceManager is in its startup
 * tolerance or the NodeManager itself started recently. Otherwise it wraps the NodeManager's state
 * and health report in a NodeManagerHealthCheckerResult, whose summary and translated message are
 * fixed at construction.
 */
package com.wellerix.cmon.kaiser.yarn;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.NodeManagerStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.RoleStateDisabledHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.joda.time.Instant;

public class NodeManagerHealthCheckerRunner extends AbstractTestRunner {
  static class NodeManagerHealthCheckerResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public NodeManagerHealthCheckerResult(NodeManagerState state,
                                          @Nullable String healthReport) {
      super(YarnTestDescriptors.NODE_MANAGER_HEALTH_CHECKER);

      // A null state throws NullPointerException before any summary is chosen.
      Preconditions.checkNotNull(state);

      final String key;
      // Only UNHEALTHY is RED; every other state, whatever it is, counts as GREEN.
      if (NodeManagerState.UNHEALTHY.equals(state)) {
        result = Summary.RED;
        key = "health.test.yarn_node_manager_unhealthy.result";
      } else {
        result = Summary.GREEN;
        key = "health.test.yarn_node_manager_good_state.result";
      }

      String msg = Translator.t(key);
      // A null or empty report adds nothing; otherwise it is passed with a leading space into the
      // translated report template and appended.
      if (null != healthReport && !"".equals(healthReport)) {
        msg += Translator.t("health.test.yarn_node_manager_health_report",
          " " + healthReport);
      }

      message = msg;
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


  public NodeManagerHealthCheckerRunner() {
    super(YarnTestDescriptors.NODE_MANAGER_HEALTH_CHECKER);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // A missing flag is a configuration error; any value other than "true" (in any case) disables
    // the test.
    final String enabledString = getConfig(subject, scmConfigDescriptor,
      "nodemanager_health_checker_health_enabled");

    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    final HealthTestResult validationFailure =
      validateRoleStatus(subject, session, NodeManagerStatus.class);

    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast assumes the status is a NodeManagerStatus, the same class passed to
    // validateRoleStatus above.
    NodeManagerStatus status = (NodeManagerStatus) getRoleStatus(subject, session);

    // Boolean.TRUE.equals treats a null flag as false, so a missing flag does not skip the test.
    if (Boolean.TRUE.equals(status.getIsActiveRmInStartupTolerance())) {
      return RoleStateDisabledHealthTestResult.
        nodeManagerHealthCheckerSkippedNoRunningRm(descriptor);
    }

    // Reuses the connectivity tolerance config, with 180 seconds passed as the fallback; a
    // non-null instant means the role started within that tolerance.
    final Instant recentStart = getRecentStartSeconds(status.getRoleStartTimeMillis(),
      subject, session, scmConfigDescriptor, "NODEMANAGER",
      "nodemanager_connectivity_tolerance_seconds", 180L);

    if (null != recentStart) {
      return RoleStateDisabledHealthTestResult.roleRecentlyStartedResult(descriptor);
    }

    return new NodeManagerHealthCheckerResult(status.getNodeManagerState(),
      status.getNodeManagerHealthReport());
  }
}
