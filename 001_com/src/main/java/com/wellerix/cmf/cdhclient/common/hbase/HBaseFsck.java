package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.IOException;

/**
 * An online hbck (consistency check) run against one HBase cluster.
 */
public interface HBaseFsck {
  /**
   * Call before onlineHbck, which runs on the connection opened here.
   */
  void connect() throws IOException, KeeperException;

  void onlineHbck() throws IOException, KeeperException, InterruptedException;

  /**
   * false leaves HDFS out of the check.
   */
  void setCheckHdfs(boolean checkHdfs);

  void setErrorReporter(ErrorReporterMirror errorReporter);

  /**
   * The per-table summary of the last run, as hbck prints it.
   */
  String generateTableSummary();
}
