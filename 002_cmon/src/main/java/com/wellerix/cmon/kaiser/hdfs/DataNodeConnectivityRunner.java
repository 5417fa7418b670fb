/*
 * Sets up the shared slave-to-master connectivity health test for DataNode roles, supplying
 * display names, the role type and the tolerance setting name. Its config check reads the DATANODE
 * enabled flag and yields a stopping result or null.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivityRunner;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;

public class DataNodeConnectivityRunner extends SlaveMasterConnectivityRunner {

  public DataNodeConnectivityRunner() {
    super(HdfsTestDescriptors.DATA_NODE_CONNECTIVITY);
  }

  @Override
  protected String getSlaveTypeDisplayName() {
    return "DataNode";
  }

  @Override
  protected String getMasterTypeDisplayName() {
    return "NameNode";
  }

  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor config,
      HealthTestSubject subject) {
    final String enabledString =
        config
            .getConfigForRole(subject.getConfigKey(), "DATANODE",
                subject.getVersion(),
                HdfsThresholdConstants.DATANODE_CONNECTIVITY_HEALTH_ENABLED_NAME);
    // A missing setting is reported as invalid configuration, not treated as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    // Null means the test is enabled.
    return null;
  }

  @Override
  protected String getSlaveRoleType() {
    return "DATANODE";
  }

  @Override
  protected String getRoleStartToleranceConfigName() {
    return HdfsThresholdConstants.DATANODE_CONNECTIVITY_TOLERANCE_NAME;
  }
}
