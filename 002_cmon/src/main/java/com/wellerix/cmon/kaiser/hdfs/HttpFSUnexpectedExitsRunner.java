package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Health check for unexpected exits of HttpFS role instances.
 */
public class HttpFSUnexpectedExitsRunner extends UnexpectedExitsRunner {
  /**
   * All logic lives in the base runner, and only the descriptor is specific to HttpFS.
   */
  public HttpFSUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.HTTPFS_SUBJECT_TYPE));
  }

}
