/*
 * Runs the shared unexpected-exits test for DataNode roles, using a descriptor built from the
 * common descriptors for the DataNode subject type.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

public class DataNodeUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public DataNodeUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.DATANODE_SUBJECT_TYPE));
  }
}
