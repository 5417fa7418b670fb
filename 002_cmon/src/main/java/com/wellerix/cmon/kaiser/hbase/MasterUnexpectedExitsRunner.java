package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Unexpected exits test for HBase Master roles; all behaviour comes from the base runner.
 */
public class MasterUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public MasterUnexpectedExitsRunner() {
    super(HbaseTestDescriptors.MASTER_UNEXPECTED_EXITS);
  }
}
