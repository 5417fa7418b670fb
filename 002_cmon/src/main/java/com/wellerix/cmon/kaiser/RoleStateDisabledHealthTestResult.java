package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;

/**
 * Class for HealthTestResult when the health test is skipped because the role state is inappropriate
 * for health checks or because of a role-specific condition (Oozie Server in HA with Kerberos,
 * NodeManager without a running ResourceManager).
 */
public class RoleStateDisabledHealthTestResult extends AbstractHealthTestResult {
  private final String message;

  public RoleStateDisabledHealthTestResult(HealthTestDescriptor descriptor, String message) {
    super(descriptor);
    this.message = message;
  }

  public static RoleStateDisabledHealthTestResult roleStateDisabledResult(
      HealthTestDescriptor descriptor, RoleState roleState) {
    MessageCode code = MessageCode.HEALTH_TEST_DISABLED_STATUS;
    String role = Translator.t("health.role");
    String status = Translator.t(getStatusStringKey(roleState));
    String message = Translator.t(code.key, role, status) + " " +
        Translator.t(descriptor.getDescriptionKey());
    return new RoleStateDisabledHealthTestResult(descriptor, message);
  }

  /**
   * This covers the period after a role starts, when results would be unreliable; the message is
   * the reason followed by the test description.
   */
  public static RoleStateDisabledHealthTestResult roleRecentlyStartedResult(
      HealthTestDescriptor descriptor) {
    MessageCode code = MessageCode.HEALTH_TEST_DISABLED_ROLE_RECENTLY_STARTED;
    String message = Translator.t(code.key) + " " +
        Translator.t(descriptor.getDescriptionKey());
    return new RoleStateDisabledHealthTestResult(descriptor, message);
  }

  /**
   * Result for the case in which the health test is disabled for an Oozie Server
   * in an HA setting with Kerberos.
   */
  public static HealthTestResult oozieHaServerSkipped(HealthTestDescriptor descriptor) {
    MessageCode code = MessageCode.HEALTH_TEST_DISABLED_FOR_OOZIE_SERVER_IN_HA_KERBEROS;
    String message = Translator.t(code.key) + " " + Translator.t(descriptor.getDescriptionKey());
    return new RoleStateDisabledHealthTestResult(descriptor, message);
  }

  /**
   * Result for the case in which the health test is disabled for a NodeManager
   * when there is no running ResourceManager.
   */
  public static HealthTestResult nodeManagerHealthCheckerSkippedNoRunningRm(
      HealthTestDescriptor descriptor) {
    String message = Translator.t("health.test.yarn_node_manager_health_checker.no_rm_running") +
        " " + Translator.t(descriptor.getDescriptionKey());
    return new RoleStateDisabledHealthTestResult(descriptor, message);
  }

  /**
   * Every factory in this class produces a DISABLED summary; only the explanation text differs.
   */
  @Override
  public HealthTestResult.Summary getTestSummary() {
    return HealthTestResult.Summary.DISABLED;
  }

  @Override
  public String getTestResultExplanation() {
    return message;
  }

  /**
   * Both RUNNING and its key "started" map to the same wording. States not listed here, and any
   * added later, fall back to "unknown" instead of throwing. A null roleState throws
   * NullPointerException in the switch.
   */
  public static String getStatusStringKey(RoleState roleState) {
    switch (roleState) {
      case STARTING: return "health.state.starting";
      case RUNNING: return "health.state.started";
      case STOPPING: return "health.state.stopping";
      case STOPPED: return "health.state.stopped";
      case BUSY: return "health.state.busy";
      default: return "health.state.unknown";
    }
  }
}
