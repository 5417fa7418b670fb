/*
 * Configures the shared external-auth availability runner for a Kerberos KDC. It supplies the KDC
 * login-time metric, the name of the thresholds config, the threshold relation and the message
 * codes for each outcome.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.enterprise.MessageCode;

public class KdcServerAvailabilityRunner
    extends AbstractExternalAuthServerAvailabilityRunner {
  public KdcServerAvailabilityRunner() {
    super(MgmtTestDescriptors.KDC_AVAILABILITY);
  }

  @Override
  protected MetricEnum getMetricEnum() {
    return MetricEnum.KDC_SERVER_LOGIN_TIME;
  }

  @Override
  protected String getThresholdsName() {
    // The config name read for the warning and critical thresholds of this check.
    return "kdc_availability_thresholds";
  }

  @Override
  protected MessageCode getSuccessMessageCode() {
    return MessageCode.HEALTH_TEST_KDC_AVAILABILITY_SUCCESS;
  }

  @Override
  protected MessageCode getWarningMessageCode() {
    return MessageCode.HEALTH_TEST_KDC_AVAILABILITY_WARNING;
  }

  @Override
  protected MessageCode getCriticalMessageCode() {
    return MessageCode.HEALTH_TEST_KDC_AVAILABILITY_CRITICAL;
  }

  @Override
  protected MessageCode getFailureMessageCode() {
    return MessageCode.HEALTH_TEST_KDC_AVAILABILITY_FAILURE;
  }

  @Override
  protected MessageCode getDisabledMessageCode() {
    // Used for the disabled outcome that this message code's name ties to an absence of metrics.
    return MessageCode.HEALTH_TEST_KDC_AVAILABILITY_DISABLED_NO_METRICS;
  }

  @Override
  protected DualThreshold.Relation getThresholdsRelation() {
    return MgmtThresholdConstants.KDC_AVAILABILITY_RELATION;
  }
}
