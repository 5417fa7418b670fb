package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.IOException;

/**
 * The HBase master cannot be reached.
 */
public class MasterNotRunningException extends IOException {
  /**
   * An IOException, so catch it before IOException to tell it apart.
   */
  private static final long serialVersionUID = 1L;

  public MasterNotRunningException(String message) {
    super(message);
  }
}
