/*
 * Represents a health test that could not reach a verdict. It carries a fixed summary, which is
 * NOT_AVAIL unless the caller passes another, and an explanation that is built once at
 * construction. Every constructor chains down to the three-argument one, which does all the work,
 * and the static factories only choose a message code for a common failure case.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.enterprise.Translator.t;

import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.enterprise.MessageCode;

public class UnavailableHealthTestResult extends AbstractHealthTestResult {

  private final String message;
  private final Summary summary;

  public UnavailableHealthTestResult(HealthTestDescriptor descriptor,
      MessageCode code) {
    // With no summary given, the result reports NOT_AVAIL.
    this(descriptor, code, HealthTestResult.Summary.NOT_AVAIL);

  }

  public UnavailableHealthTestResult(HealthTestDescriptor descriptor,
      MessageCode code, Summary summary) {
    super(descriptor);
    // The explanation is built once and never changes: the translated code text, a space, then
    // this test's translated description.
    message = t(code.key) + " " + t(descriptor.getDescriptionKey());
    this.summary = summary;
  }

  public UnavailableHealthTestResult(HealthTestDescriptor descriptor) {
    // With no code given, the insufficient-data message is used.
    this(descriptor, MessageCode.HEALTH_TEST_INSUFFICIENT_DATA);
  }

  public UnavailableHealthTestResult(HealthTestDescriptor descriptor,
      Summary summary) {
    this(descriptor, MessageCode.HEALTH_TEST_INSUFFICIENT_DATA, summary);
  }

  /**
   * We don't usually want to show the internal error message, so we generate a
   * simple one.
   */
  public static UnavailableHealthTestResult internalErrorResult(
      HealthTestDescriptor descriptor) {
    // Uses the generic internal-error code, so the underlying exception text never reaches the
    // explanation.
    return new UnavailableHealthTestResult(descriptor,
        MessageCode.HEALTH_TEST_INTERNAL_ERROR);
  }

  public static UnavailableHealthTestResult unknownHbaseMasterStatusResult(
      HealthTestDescriptor descriptor) {
    return new UnavailableHealthTestResult(descriptor,
        MessageCode.HEALTH_TEST_UNAVAILABLE_UNKNOWN_HBASE_MASTER_STATUS);
  }

  public static UnavailableHealthTestResult unknownJobTrackerStatusResult(
      HealthTestDescriptor descriptor) {
    return new UnavailableHealthTestResult(descriptor,
        MessageCode.HEALTH_TEST_UNAVAILABLE_UNKNOWN_JOBTRACKER_STATUS);
  }

  public static UnavailableHealthTestResult unknownNameNodeHAStateResult(
      HealthTestDescriptor descriptor) {
    return new UnavailableHealthTestResult(descriptor,
        MessageCode.HEALTH_TEST_UNAVAILABLE_UNKNOWN_NAMENODE_HA_STATE);
  }

  @Override
  public Summary getTestSummary() {
    return summary;
  }

  @Override
  public String getTestResultExplanation() {
    return message;
  }
}
