/*
 * Decides whether the ZooKeeper canary test may run from a per-service config flag, checks the
 * session's service status with ZooKeeperStatus as the expected type, and reads the canary outcome
 * id from that status record. makeResult turns that id into a ZooKeeperCanaryRunnerResult, which
 * maps it to a GREEN, YELLOW or RED summary and a translated explanation when it is built. The
 * result object stores only those two values and never changes them.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.ZooKeeperStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.CanaryHealthRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

/**
 * Runs the ZooKeeper canary health test and builds its result.
 */
public class ZooKeeperCanaryHealthRunner extends CanaryHealthRunner {

  /**
   * Immutable result whose summary and explanation are both derived from the canary outcome id in
   * the constructor.
   */
  static class ZooKeeperCanaryRunnerResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public ZooKeeperCanaryRunnerResult(int canaryResult) {
      super(ZooKeeperTestDescriptors.ZOOKEEPER_CANARY_HEALTH);
      ResultAndMessage resultAndMessage = digestResult(canaryResult);
      this.result = resultAndMessage.result;
      this.message = resultAndMessage.message;
    }

    /**
     * ZooKeeperCanaryResult.fromInt decodes the id. OK maps to GREEN. FAIL_SERVER_CONNECTION and
     * FAIL_SLOW map to YELLOW. Every other listed failure maps to RED. For example, a FAIL_SLOW id
     * yields YELLOW with the slow-result message.
     */
    private ResultAndMessage digestResult(int resultId) {
      Summary summary;
      MessageCode code;
      String message;
      switch (ZooKeeperCanaryResult.fromInt(resultId)) {
        case OK:
          summary = Summary.GREEN;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_SUCCESS_RESULT;
          message = Translator.t(code.key);
          break;
        case FAIL_SERVICE_CONNECTION:
          summary = Summary.RED;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_FAIL_SERVICE_CONNECTION_RESULT;
          message = Translator.t(code.key);
          break;
        case FAIL_SERVER_CONNECTION:
          summary = Summary.YELLOW;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_FAIL_SERVER_CONNECTION_RESULT;
          message = Translator.t(code.key);
          break;
        case FAIL_DELETE_ZNODE:
          summary = Summary.RED;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_FAIL_DELETE_ZNODE_RESULT;
          message = Translator.t(code.key);
          break;
        case FAIL_CREATE_PERMANENT_ZNODE:
          summary = Summary.RED;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_FAIL_CREATE_PERMANENT_ZNODE_RESULT;
          message = Translator.t(code.key);
          break;
        case FAIL_CREATE_EPHEMERAL_ZNODE:
          summary = Summary.RED;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_FAIL_CREATE_EPHEMERAL_ZNODE_RESULT;
          message = Translator.t(code.key);
          break;
        case FAIL_GET_ZNODE_CHILDREN:
          summary = Summary.RED;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_FAIL_GET_ZNODE_CHILDREN_RESULT;
          message = Translator.t(code.key);
          break;
        case FAIL_SLOW:
          summary = Summary.YELLOW;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_FAIL_SLOW_RESULT;
          message = Translator.t(code.key);
          break;
        // Any enum value not listed above is reported as RED with the unknown-result message.
        default:
          summary = Summary.RED;
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_CANARY_UNKNOWN_RESULT;
          message = Translator.t(code.key);
          break;
      }
      // The message code is used only to look up the translation key, so only the summary and the
      // translated text are kept.
      return new ResultAndMessage(summary, message);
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

  public ZooKeeperCanaryHealthRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_CANARY_HEALTH);
  }

  @Override
  protected HealthTestResult makeResult(int healthValue,
    ReadOnlyConfigDescriptorPlus configDescriptor, HealthTestSubject subject) {
    // The config descriptor and subject are ignored; the summary depends on healthValue alone.
    return new ZooKeeperCanaryRunnerResult(healthValue);
  }

  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor config,
    HealthTestSubject subject) {
    // Looks up the flag for the subject's service config key and version under the ZOOKEEPER
    // service type.
    String enabledString = config.getConfigForService(subject.getConfigKey(),
      "ZOOKEEPER", subject.getVersion(), "zookeeper_canary_health_enabled");
    // A missing flag counts as invalid configuration. Boolean.valueOf is true only for "true" in
    // any letter case, so any other value, such as "yes", disables the test.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    // Null here means the config is neither missing nor disabled.
    return null;
  }

  @Override
  protected HealthTestResult validateData(HealthTestSubject subject,
    HealthCheckSession session) {

    // Null arguments fail fast with NullPointerException before any status lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(session);

    // Any failure from the service status check is returned as the test result in place of reading
    // the canary value.
    HealthTestResult validationFailure =
      validateServiceStatus(subject, session, ZooKeeperStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    return null;
  }

  @Override
  protected int getCanaryHealthResult(HealthTestSubject subject,
    HealthCheckSession session) {
    AbstractSubjectStatus status = session.getStatusRecord(subject);
    // This cast throws ClassCastException if the session's record for the subject is not a
    // ZooKeeperStatus.
    ZooKeeperStatus zkStatus = (ZooKeeperStatus) status;
    // Returns the enum's int id, the same form that fromInt decodes in digestResult.
    return zkStatus.getZooKeeperCanaryResult().id;
  }

}
