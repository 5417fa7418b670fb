/*
 * Reports the outcome of YARN container usage aggregation as recorded in the YARN service status.
 * getResult checks the enable flag, and when aggregation is off it returns a DISABLED result
 * without reading any status. When aggregation is on, it validates the service status and treats
 * an UNKNOWN outcome as unavailable. Any other outcome goes to the result's second constructor,
 * which maps each outcome to a severity and a translated message.
 */
package com.wellerix.cmon.kaiser.yarn;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.YarnStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

public class YarnUsageAggregationHealthRunner extends AbstractTestRunner {

  /**
   * A non-static inner class, so each instance needs an enclosing runner; getResult creates it
   * implicitly through this.
   */
  public class YarnUsageAggregationHealthRunnerResult
      extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    /**
     * Used only when aggregation is turned off; it always reports DISABLED with its own message.
     */
    public YarnUsageAggregationHealthRunnerResult() {
      super(YarnTestDescriptors.YARN_USAGE_AGGREGATION_HEALTH);

      result = Summary.DISABLED;
      message = Translator.t(MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_DISABLED.key);
    }

    public YarnUsageAggregationHealthRunnerResult(
        YarnUsageAggregationResult result) {
      super(YarnTestDescriptors.YARN_USAGE_AGGREGATION_HEALTH);

      // The parameter shadows the field named result; the switch reads the parameter, and
      // assignments go through this.result.
      Preconditions.checkNotNull(result);
      // UNKNOWN is rejected with IllegalArgumentException; getResult returns an unavailable result
      // for it first, so the check only fires for other callers.
      Preconditions.checkArgument(!result.equals(YarnUsageAggregationResult.UNKNOWN));

      final MessageCode code;

      // Severity mapping: OK and NO_INPUT_TO_PROCESS are GREEN; FAIL_DELETE_RAW_METRICS_DIR,
      // FAIL_UNKNOWN and FAIL_NO_ACTIVE_RM are YELLOW; every other listed failure is RED.
      switch (result) {
        case OK:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_SUCCESS;
          this.result = Summary.GREEN;
          break;
        case FAIL_GET_JOB_USER:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_GET_JOB_USER;
          this.result = Summary.RED;
          break;
        case FAIL_GET_INPUT_DIR:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_GET_INPUT_DIR;
          this.result = Summary.RED;
          break;
        case FAIL_GET_OUTPUT_DIR:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_GET_OUTPUT_DIR;
          this.result = Summary.RED;
          break;
        case FAIL_CREATE_OUTPUT_DIR:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_CREATE_OUTPUT_DIR;
          this.result = Summary.RED;
          break;
        case FAIL_CREATE_HOME_DIR:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_CREATE_HOME_DIR;
          this.result = Summary.RED;
          break;
        case FAIL_READ_CHECKPOINT_FILE:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_READ_CHECKPOINT_FILE;
          this.result = Summary.RED;
          break;
        case FAIL_GET_GO_BACK_WINDOW:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_GET_GO_BACK_WINDOW;
          this.result = Summary.RED;
          break;
        case FAIL_FIND_EXISTING_INPUT_DIRS:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_FIND_EXISTING_INPUT_DIRS;
          this.result = Summary.RED;
          break;
        case FAIL_DELETE_JOB_OUTPUT_DIR:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_DELETE_JOB_OUTPUT_DIR;
          this.result = Summary.RED;
          break;
        case FAIL_MAPREDUCE_JOB:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_MAPREDUCE_JOB;
          this.result = Summary.RED;
          break;
        case FAIL_WRITE_CHECKPOINT_FILE:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_WRITE_CHECKPOINT_FILE;
          this.result = Summary.RED;
          break;
        case FAIL_DELETE_RAW_METRICS_DIR:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_DELETE_RAW_METRICS_DIR;
          this.result = Summary.YELLOW;
          break;
        // Having no input to aggregate counts as healthy, not as a failure.
        case NO_INPUT_TO_PROCESS:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_NO_INPUT_TO_PROCESS;
          this.result = Summary.GREEN;
          break;
        case FAIL_READ_JOB_OUTPUT:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_READ_JOB_OUTPUT;
          this.result = Summary.RED;
          break;
        case FAIL_UNKNOWN:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_UNKNOWN;
          this.result = Summary.YELLOW;
          break;
        case FAIL_JOB_ALREADY_RUNNING:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_JOB_ALREADY_RUNNING;
          this.result = Summary.RED;
          break;
        case FAIL_NO_ACTIVE_RM:
          code = MessageCode.HEALTH_TEST_YARN_USAGE_AGGREGATION_FAIL_NO_ACTIVE_RM;
          this.result = Summary.YELLOW;
          break;
        // Any constant without a case here throws at construction, so adding a value to
        // YarnUsageAggregationResult needs a matching case.
        default:
          throw new UnsupportedOperationException(
              "Unknown YARN usage aggregation result: " + result);
      }

      // Every case assigns code before the break, so code is always set here; the default throws
      // instead.
      this.message = Translator.t(code.key);
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

  }

  public YarnUsageAggregationHealthRunner() {
    super(YarnTestDescriptors.YARN_USAGE_AGGREGATION_HEALTH);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);
    final String enabledString = getConfig(subject, scmConfigDescriptor,
        "cm_yarn_enable_container_usage_aggregation");

    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // If YARN container usage aggregation is disabled, return a disabled
    // result without consulting the YARN service status.
    if (!Boolean.valueOf(enabledString)) {
      // No summary is computed and the service status is not read, so a stale failure recorded in
      // the status cannot show up while aggregation is off.
      return new YarnUsageAggregationHealthRunnerResult();
    }

    // YARN container usage aggregation is enabled, so continue test...
    final HealthTestResult validationFailure = validateServiceStatus(subject,
        session, YarnStatus.class);

    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast assumes the status is a YarnStatus, the same class passed to validateServiceStatus
    // above.
    final YarnStatus status =
        (YarnStatus) getServiceStatus(subject, session);

    // equals is called on the returned outcome, so it must be non-null here or a
    // NullPointerException follows.
    if (status.getYarnUsageAggregationResult().equals(YarnUsageAggregationResult.UNKNOWN)) {
      return new UnavailableHealthTestResult(YarnTestDescriptors.YARN_USAGE_AGGREGATION_HEALTH);
    }

    // Every outcome other than UNKNOWN reaches the mapping constructor, which either builds a
    // result or throws for an unlisted value.
    return new YarnUsageAggregationHealthRunnerResult(status.getYarnUsageAggregationResult());
  }
}
