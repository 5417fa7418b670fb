package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Implementation of the unexpected exits health test for a Secondary NameNode.
 */
public class SecondaryNameNodeUnexpectedExitsRunner extends
    UnexpectedExitsRunner {

  public SecondaryNameNodeUnexpectedExitsRunner() {
    // All behaviour comes from the base runner; only the descriptor is specific to this role.
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE));
  }
}
