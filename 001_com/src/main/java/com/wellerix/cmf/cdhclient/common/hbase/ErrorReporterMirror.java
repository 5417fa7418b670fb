package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * Receives what an hbck run reports: its errors, with the table and regions concerned, and the
 * lines it prints.
 */
public interface ErrorReporterMirror {
  /**
   * The kinds of inconsistency hbck reports.
   */
  enum ErrorCode {
    UNKNOWN,
    NOT_DEPLOYED,
    NOT_IN_META,
    NOT_IN_META_OR_DEPLOYED,
    NOT_IN_HDFS,
    NOT_IN_META_HDFS,
    NOT_IN_HDFS_OR_DEPLOYED
  }

  void reportError(ErrorCode errorCode, String message);

  void reportError(ErrorCode errorCode, String message, TableInfo table);

  /**
   * info names the region concerned; the form with info1 and info2 reports on two regions.
   */
  void reportError(ErrorCode errorCode, String message, TableInfo table, HbckInfo info);

  void reportError(ErrorCode errorCode, String message, TableInfo table, HbckInfo info1,
      HbckInfo info2);

  void reportError(String message);

  /**
   * Takes hbck's printed output, not an error.
   */
  void capturePrint(String content);

  void clear();

  boolean tableHasErrors(TableInfo table);

  void resetErrors();
}
