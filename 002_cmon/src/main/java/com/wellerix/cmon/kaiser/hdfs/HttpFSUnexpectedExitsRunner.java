package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Health check for unexpected exits of HttpFS role instances.
 */
public class HttpFSUnexpectedExitsRunner extends UnexpectedExitsRunner {
  /**
   * All logic lives in the base runner, and only the descriptor is specific to HttpFS.
   */
  public HttpFSUnexpectedExitsRunner() {
    super(HdfsTestDescriptors.HTTPFS_UNEXPECTED_EXITS);
  }

}
