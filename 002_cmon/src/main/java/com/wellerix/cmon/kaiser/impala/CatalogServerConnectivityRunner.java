/*
 * Connectivity health test that checks whether the Catalog Server role can see the StateStore. It
 * extends SlaveMasterConnectivityRunner and overrides its hooks: display names for both sides, the
 * role type "CATALOGSERVER" and the key of the start-tolerance setting. Its config gate returns an
 * invalid-configuration result when the enabled flag is absent, a user-disabled result when the
 * flag is not true, and null otherwise.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivityRunner;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;

/**
 * Determines if the Catalog Server can see the StateStore.
 */
public class CatalogServerConnectivityRunner extends SlaveMasterConnectivityRunner {

  public CatalogServerConnectivityRunner() {
    super(ImpalaTestDescriptors.CATALOGSERVER_CONNECTIVITY);
  }

  @Override
  protected String getSlaveTypeDisplayName() {
    return "Catalog Server";
  }

  @Override
  protected String getMasterTypeDisplayName() {
    return "StateStore";
  }

  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor scmConfigDescriptor, HealthTestSubject subject) {
    // A missing value counts as a configuration error rather than as disabled, so it is checked
    // before the flag is parsed.
    String enabledString = getConfig(subject, scmConfigDescriptor,
        ImpalaThresholdConstants.CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED_NAME);
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Boolean.valueOf returns true only for "true" in any letter case, so a value such as "yes" or
    // "1" disables the test.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    return null;
  }

  @Override
  protected String getSlaveRoleType() {
    return "CATALOGSERVER";
  }

  @Override
  protected String getRoleStartToleranceConfigName() {
    return ImpalaThresholdConstants.CATALOGSERVER_CONNECTIVITY_TOLERANCE_NAME;
  }
}
