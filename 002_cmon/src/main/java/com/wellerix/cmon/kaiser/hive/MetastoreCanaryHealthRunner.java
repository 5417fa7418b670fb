/*
 * Runs a health test on a Hive metastore role's canary outcome. getResult checks the enabled flag
 * and the role's MetastoreStatus, and answers unavailable when the outcome is UNKNOWN. Any other
 * outcome goes to MetastoreCanaryRunnerResult, whose constructor maps it once to a summary and a
 * translated message. OK is GREEN, with wording chosen by the subject's release. FAIL_UNKNOWN is
 * YELLOW, and each other listed failure is RED with its own message.
 */
package com.wellerix.cmon.kaiser.hive;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.MetastoreStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

public class MetastoreCanaryHealthRunner extends AbstractTestRunner {

  public MetastoreCanaryHealthRunner() {
    super(HiveTestDescriptors.HIVEMETASTORE_CANARY_HEALTH);
  }

  @Override
  public HealthTestResult getResult(
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Read as a raw string so a missing setting can be told apart from false.
    String enabledString =
        this.getConfig(subject, scmConfigDescriptor, "metastore_canary_health_enabled");

    if (null == enabledString) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Only "true", in any letter case, enables the test; every other value disables it.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // A non-null value is returned as the test result; the cast to MetastoreStatus below follows
    // only when it is null.
    HealthTestResult validationFailure =
        validateRoleStatus(subject, session, MetastoreStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    MetastoreStatus status = (MetastoreStatus) getRoleStatus(subject, session);

    // UNKNOWN is filtered out here because the result constructor rejects it with
    // IllegalArgumentException.
    if (status.getMetastoreCanaryResult().equals(MetastoreCanaryResult.UNKNOWN)) {
      return new UnavailableHealthTestResult(HiveTestDescriptors.HIVEMETASTORE_CANARY_HEALTH);
    }

    // The subject's version is passed along only to pick the success wording.
    return new MetastoreCanaryRunnerResult(status.getMetastoreCanaryResult(), subject.getVersion());
  }

  /**
   * Metastore Canary health test result object
   */
  private class MetastoreCanaryRunnerResult extends AbstractHealthTestResult {

    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * Parses a {@link MetastoreCanaryResult} value and creates a health test result.
     *
     * @param canaryResult canary result, must not be UNKNOWN
     * @param release release of the subject, used to pick the success message
     */
    public MetastoreCanaryRunnerResult(MetastoreCanaryResult canaryResult, Release release) {
      super(HiveTestDescriptors.HIVEMETASTORE_CANARY_HEALTH);
      // Null fails with NullPointerException and UNKNOWN with IllegalArgumentException, before the
      // switch runs.
      Preconditions.checkNotNull(canaryResult);
      Preconditions.checkArgument(! canaryResult.equals(MetastoreCanaryResult.UNKNOWN));

      MessageCode messageCode;
      switch (canaryResult) {
        case OK:
          this.result = HealthTestResult.Summary.GREEN;
          // Releases at or after CdhReleases.CDH7_0_0 get the CDH7 success message; earlier
          // releases get the plain one.
          if(release.atLeast(CdhReleases.CDH7_0_0)) {
            messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_SUCCESS_RESULT_CDH7;
          } else {
            messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_SUCCESS_RESULT;
          }
          break;
        case FAIL_UNKNOWN:
          // This is the only failure outcome graded YELLOW rather than RED.
          this.result = HealthTestResult.Summary.YELLOW;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_UNKNOWN_RESULT;
          break;
        case FAIL_CREATE_DB:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_CREATE_DB_RESULT;
          break;
        case FAIL_CREATE_TABLE:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_CREATE_TABLE_RESULT;
          break;
        case FAIL_DROP_DB:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_DROP_DB_RESULT;
          break;
        case FAIL_DROP_TABLE:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_DROP_TABLE_RESULT;
          break;
        case FAIL_GET_DB:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_GET_DB_RESULT;
          break;
        case FAIL_GET_TABLE:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_GET_TABLE_RESULT;
          break;
        case FAIL_CREATE_PARTITION:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_CREATE_PARTITION_RESULT;
          break;
        case FAIL_CREATE_DIRECTORY_DEPENDENCY:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_CREATE_DIRECTORY_DEPENDENCY;
          break;
        case FAIL_CREATE_CAT:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_CREATE_CAT_RESULT;
          break;
        case FAIL_GET_CAT:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_GET_CAT_RESULT;
          break;
        case FAIL_DROP_CAT:
          this.result = HealthTestResult.Summary.RED;
          messageCode = MessageCode.HEALTH_TEST_HIVEMETASTORE_CANARY_FAIL_DROP_CAT_RESULT;
          break;

        // Any enum constant without a case above lands here, so a new outcome value needs its own
        // case or construction throws UnsupportedOperationException.
        default:
          throw new UnsupportedOperationException("Unknown canary result: " + canaryResult);
      }
      // The message is translated once here, so later calls to getTestResultExplanation return
      // this stored text.
      this.message = Translator.t(messageCode.key);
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
}
