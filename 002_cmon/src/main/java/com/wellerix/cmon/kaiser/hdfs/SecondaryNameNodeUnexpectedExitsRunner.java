package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Implementation of the unexpected exits health test for a Secondary NameNode.
 */
public class SecondaryNameNodeUnexpectedExitsRunner extends
    UnexpectedExitsRunner {

  public SecondaryNameNodeUnexpectedExitsRunner() {
    // All behaviour comes from the base runner; only the descriptor is specific to this role.
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_UNEXPECTED_EXITS);
  }
}
