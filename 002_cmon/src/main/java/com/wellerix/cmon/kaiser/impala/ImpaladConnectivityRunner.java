/*
 * Connectivity health test that checks whether the Impala Daemon can see the StateStore, built by
 * overriding the hooks of SlaveMasterConnectivityRunner. It supplies display names, the role type
 * "IMPALAD" and the start-tolerance config key. Its config gate maps a missing enabled flag to an
 * invalid-configuration result and a false flag to a user-disabled result, and returns null when
 * the flag reads as true.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivityRunner;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;

/**
 * Determines if the Impala Daemon (impalad) can see the StateStore.
 */
public class ImpaladConnectivityRunner extends SlaveMasterConnectivityRunner {

  public ImpaladConnectivityRunner() {
    super(ImpalaTestDescriptors.IMPALAD_CONNECTIVITY);
  }

  @Override
  protected String getSlaveTypeDisplayName() {
    return "Impala Daemon";
  }

  @Override
  protected String getMasterTypeDisplayName() {
    return "StateStore";
  }

  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor scmConfigDescriptor, HealthTestSubject subject) {
    String enabledString = getConfig(subject, scmConfigDescriptor,
        ImpalaThresholdConstants.IMPALAD_CONNECTIVITY_HEALTH_ENABLED_NAME);
    // Absence of the setting is treated as invalid configuration, not as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Only a case-insensitive "true" keeps the test enabled; any other text disables it.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    return null;
  }

  @Override
  protected String getSlaveRoleType() {
    return "IMPALAD";
  }

  @Override
  protected String getRoleStartToleranceConfigName() {
    return ImpalaThresholdConstants.IMPALAD_CONNECTIVITY_TOLERANCE_NAME;
  }
}
