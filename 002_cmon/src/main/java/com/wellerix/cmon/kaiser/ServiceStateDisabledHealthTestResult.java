/*
 * Health result for a test that does not apply while its service is in the given state. Its
 * summary is always DISABLED. The message names the service and its translated state, then appends
 * the test's translated description.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.ServiceState;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;

/**
 * HealthTestResult indicating that tests on objects in this state are not
 * relevant.
 */
public class ServiceStateDisabledHealthTestResult extends
    AbstractHealthTestResult {

  private final String message;

  public ServiceStateDisabledHealthTestResult(HealthTestDescriptor descriptor,
      ServiceState serviceState) {
    super(descriptor);
    String statusKey;
    // RUNNING uses the started key and any unlisted state falls to the unknown key. A null state
    // throws NullPointerException at the switch.
    switch (serviceState) {
    case STARTING:
      statusKey = "health.state.starting";
      break;
    case RUNNING:
      statusKey = "health.state.started";
      break;
    case STOPPING:
      statusKey = "health.state.stopping";
      break;
    case STOPPED:
      statusKey = "health.state.stopped";
      break;
    default:
      statusKey = "health.state.unknown";
    }
    String service = Translator.t("health.service");
    String status = Translator.t(statusKey);
    MessageCode code = MessageCode.HEALTH_TEST_DISABLED_STATUS;
    // The service word and the state word fill the disabled-status message, and a single space
    // separates it from the description.
    this.message = Translator.t(code.key, service, status) + " "
        + Translator.t(descriptor.getDescriptionKey());
  }

  @Override
  public HealthTestResult.Summary getTestSummary() {
    return HealthTestResult.Summary.DISABLED;
  }

  @Override
  public String getTestResultExplanation() {
    return message;
  }
}
