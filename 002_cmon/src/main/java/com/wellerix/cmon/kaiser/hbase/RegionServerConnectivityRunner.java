/*
 * Supplies the region-server specifics to a shared connectivity runner. These are the display
 * names, the role type string "REGIONSERVER", the name of the start-tolerance config, and a check
 * of the enable flag. checkTestConfig returns null when the test should go ahead, and a final
 * result otherwise.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivityRunner;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;

/**
 * Connectivity monitor test runner for a region server. Checks the regionserver's ability to
 * connect to the HMaster process.
 */
public class RegionServerConnectivityRunner extends SlaveMasterConnectivityRunner {

  public RegionServerConnectivityRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_MASTER_CONNECTIVITY);
  }

  @Override
  protected String getSlaveTypeDisplayName() {
    return "RegionServer";
  }

  @Override
  protected String getConnectivityTargetDisplayName() {
    return "cluster";
  }

  @Override
  protected String getMasterTypeDisplayName() {
    return "Master";
  }

  @Override
  protected HealthTestResult checkTestConfig(ReadOnlyConfigDescriptor scmConfigDescriptor, HealthTestSubject subject) {
    final String enabledString = getConfig(subject, scmConfigDescriptor, "regionserver_master_connectivity_enabled");

    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Boolean.valueOf returns true only for "true", ignoring case, so any other value turns the
    // test off.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    } else {
      return null;
    }
  }

  @Override
  protected String getSlaveRoleType() {
    return "REGIONSERVER";
  }

  @Override
  protected String getRoleStartToleranceConfigName() {
    return HbaseThresholdConstants.REGIONSERVER_CONNECTIVITY_TOLERANCE_NAME;
  }
}
