/*
 * Configures the inherited slave-to-master connectivity check for YARN NodeManagers connecting to
 * the ResourceManager. It supplies the display names, the role type, the startup tolerance config
 * name and the enable flag gate.
 */
package com.wellerix.cmon.kaiser.yarn;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivityRunner;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;

public class NodeManagerConnectivityRunner extends SlaveMasterConnectivityRunner {
  public NodeManagerConnectivityRunner() {
    super(YarnTestDescriptors.NODE_MANAGER_CONNECTIVITY);
  }

  @Override
  protected String getSlaveTypeDisplayName() {
    return "NodeManager";
  }

  @Override
  protected String getSlaveRoleType() {
    return "NODEMANAGER";
  }

  @Override
  protected String getMasterTypeDisplayName() {
    return "ResourceManager";
  }

  @Override
  protected String getRoleStartToleranceConfigName() {
    // NodeManagerHealthCheckerRunner reads the same key for its own recent-start check.
    return "nodemanager_connectivity_tolerance_seconds";
  }

  /**
   * Returning null lets the inherited test proceed. A missing flag gives invalid configuration,
   * and any value other than "true" (in any case) gives user-disabled. The lookup is fixed to the
   * YARN service, the NODEMANAGER role type and the subject's version.
   */
  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor config,
                                             HealthTestSubject subject) {
    final String enabledString = config.getConfigForRole(subject.getConfigKey(),
      "YARN", "NODEMANAGER", subject.getVersion(),
      "nodemanager_connectivity_health_enabled");

    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    return null;
  }
}
