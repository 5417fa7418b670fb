/*
 * Turns the numeric outcome of the HDFS canary check into a health test result with a color and a
 * translated message. getCanaryHealthResult reads the outcome id from the service's HdfsStatus.
 * makeResult takes an int code of that kind, looks up the canary directory and its permission
 * string from the service configuration, and passes them to HdfsCanaryRunnerResult. That class
 * maps the code to a summary and a message. checkTestConfig and validateData each return null to
 * let the test go on, or a ready result that explains why it cannot.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.CanaryHealthRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.NoRunningMasterRoleHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import java.nio.file.Paths;

public class HdfsCanaryHealthRunner extends CanaryHealthRunner {

  /**
   * Immutable result whose summary and message are both fixed in the constructor. The getters only
   * return the stored values.
   */
  static class HdfsCanaryRunnerResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    public HdfsCanaryRunnerResult(int resultId, String canaryTestPath, String canaryTestPathPermissions) {
      super(HdfsTestDescriptors.HDFS_CANARY_HEALTH);
      // The summary and message come from a single switch, so the two fields always describe the
      // same outcome.
      ResultAndMessage resultAndMessage = digestResult(resultId, canaryTestPath, canaryTestPathPermissions);
      this.result = resultAndMessage.result;
      this.message = resultAndMessage.message;
    }

    /**
     * Failures to create, write, read, verify or make the directory, an invalid path and invalid
     * permissions give RED. A failed delete, a slow run and any code with no case of its own give
     * YELLOW. Only OK gives GREEN. Most messages embed the canary path. OK and FAIL_SLOW pass no
     * argument, and FAIL_INVALID_PERMISSIONS embeds the permissions string instead. For example, a
     * FAIL_DELETE code yields YELLOW with a message naming the path.
     */
    private ResultAndMessage digestResult(int resultId, String canaryTestPath, String canaryTestPathPermissions) {
      switch (HdfsCanaryResult.fromInt(resultId)) {
        case OK: {
          Summary summary = Summary.GREEN;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_SUCCESS_RESULT;
          String message = Translator.t(code.key);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_CREATE: {
          Summary summary = Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_CREATE_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_WRITE: {
          Summary summary = Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_WRITE_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_READ: {
          Summary summary = Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_READ_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_VERIFY: {
          Summary summary = Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_VERIFY_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_DELETE: {
          Summary summary = Summary.YELLOW;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_DELETE_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_SLOW: {
          Summary summary = Summary.YELLOW;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_SLOW_RESULT;
          String message = Translator.t(code.key);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_INVALID_PATH: {
          Summary summary = Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_INVALID_PATH_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
        // Only this case reports the permissions value rather than the path, since the permissions
        // setting is what was rejected.
        case FAIL_INVALID_PERMISSIONS: {
          Summary summary = Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_INVALID_PERMISSIONS_RESULT;
          String message = Translator.t(code.key, canaryTestPathPermissions);
          return new ResultAndMessage(summary, message);
        }
        case FAIL_MKDIR: {
          Summary summary = Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_FAIL_MKDIR_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
        // Enum constants not listed above land here as YELLOW "unknown", with the path in the
        // message.
        default: {
          Summary summary = Summary.YELLOW;
          MessageCode code = MessageCode.HEALTH_TEST_HDFS_CANARY_UNKNOWN_RESULT;
          String message = Translator.t(code.key, canaryTestPath);
          return new ResultAndMessage(summary, message);
        }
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

  public HdfsCanaryHealthRunner() {
    super(HdfsTestDescriptors.HDFS_CANARY_HEALTH);
  }

  /**
   * Each setting has a default when it is not configured: the canary directory, the permission
   * string "-rwxrwxrwx", and federation as false.
   */
  @Override
  protected HealthTestResult makeResult(int healthValue,
                                        ReadOnlyConfigDescriptorPlus configDescriptor,
                                        HealthTestSubject subject) {

    String canaryTestPath = configDescriptor.getConfigForService(subject.getConfigKey(), "HDFS",
        subject.getVersion(), "firehose_hdfs_canary_directory", "/tmp/.cloudera_health_monitoring_canary_files");

    String canaryTestPermissions = configDescriptor.getConfigForService(subject.getConfigKey(), "HDFS",
        subject.getVersion(), "firehose_hdfs_canary_directory_permissions", "-rwxrwxrwx");

    boolean isFederation = Boolean.parseBoolean(configDescriptor.getConfigForService(
        subject.getConfigKey(), "HDFS", subject.getVersion(),
        "dfs.is_federation",
        Boolean.FALSE.toString()));

    // In a federated cluster the directory is made specific to each nameservice by prefixing it.
    // For example, context key "hdfs:ns1" and directory "/tmp/x" give "/nameservices/ns1/tmp/x" on
    // a Unix-style path system.
    if (isFederation) {
      // The nameservice id is the second part of the context key.
      String[] contextKeyItems = subject.getContextKey().split(":");
      String nameservicesId = contextKeyItems[1];
      canaryTestPath = Paths.get("/nameservices", nameservicesId, canaryTestPath).toString();
    }

    return new HdfsCanaryRunnerResult(healthValue, canaryTestPath, canaryTestPermissions);
  }

  /**
   * Returns null when the test is enabled, so the run continues. A missing enable setting gives an
   * invalid-configuration result. Any value that Boolean.valueOf does not read as true counts as
   * disabled, for example "yes" or "1".
   */
  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor config, HealthTestSubject subject) {
    String enabledString = config.getConfigForService(
        subject.getConfigKey(), "HDFS",
        subject.getVersion(), HdfsThresholdConstants.HDFS_CANARY_HEALTH_ENABLED_NAME);
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    return null;
  }

  /**
   * The service status must first pass the check for an HdfsStatus. After that, a NameNode must be
   * running, or a no-running-master result is returned. A null return means the data can be used.
   */
  @Override
  protected HealthTestResult validateData(HealthTestSubject subject, HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(session);
    HealthTestResult validationFailure = validateServiceStatus(subject, session, HdfsStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    ServiceStatus serviceStatus = getServiceStatus(subject, session);
    if (!serviceStatus.isRunningRoleOfType("NAMENODE")) {
      return NoRunningMasterRoleHealthTestResult.failure(descriptor, MgmtHumanize.humanizeRoleType("NAMENODE"));
    }
    return null;
  }

  @Override
  protected int getCanaryHealthResult(HealthTestSubject subject, HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(session);
    // The cast assumes the service status is an HdfsStatus, which is the type validateData checks
    // for.
    return ((HdfsStatus) getServiceStatus(subject, session)).getHdfsCanaryResult().id;
  }
}
