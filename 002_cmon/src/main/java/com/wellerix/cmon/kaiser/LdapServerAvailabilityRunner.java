/*
 * Configures the shared external-auth availability runner for an LDAP server. It supplies the LDAP
 * login-time metric, the name of the thresholds config, the threshold relation and the per-outcome
 * message codes.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.enterprise.MessageCode;

public class LdapServerAvailabilityRunner
    extends AbstractExternalAuthServerAvailabilityRunner {
  public LdapServerAvailabilityRunner() {
    super(MgmtTestDescriptors.LDAP_AVAILABILITY);
  }

  @Override
  protected MetricEnum getMetricEnum() {
    return MetricEnum.LDAP_SERVER_LOGIN_TIME;
  }

  @Override
  protected String getThresholdsName() {
    // The config name looked up for this check's warning and critical thresholds.
    return "ldap_availability_thresholds";
  }

  @Override
  protected MessageCode getSuccessMessageCode() {
    return MessageCode.HEALTH_TEST_LDAP_AVAILABILITY_SUCCESS;
  }

  @Override
  protected MessageCode getWarningMessageCode() {
    return MessageCode.HEALTH_TEST_LDAP_AVAILABILITY_WARNING;
  }

  @Override
  protected MessageCode getCriticalMessageCode() {
    return MessageCode.HEALTH_TEST_LDAP_AVAILABILITY_CRITICAL;
  }

  @Override
  protected MessageCode getFailureMessageCode() {
    return MessageCode.HEALTH_TEST_LDAP_AVAILABILITY_FAILURE;
  }

  @Override
  protected MessageCode getDisabledMessageCode() {
    // The disabled message code used when the login-time metric is not available, as its name
    // indicates.
    return MessageCode.HEALTH_TEST_LDAP_AVAILABILITY_DISABLED_NO_METRICS;
  }

  @Override
  protected DualThreshold.Relation getThresholdsRelation() {
    return MgmtThresholdConstants.LDAP_AVAILABILITY_RELATION;
  }
}
