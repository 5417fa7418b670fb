package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Whether the enabled erasure coding policies can be supported by the cluster topology.
 */
public class HdfsEcWithTopologyResult {
  private final boolean supported;
  private final String resultMessage;

  /**
   * resultMessage may be null; NameNodeMXBeanWrapper passes null when the NameNode sends no
   * message, and supported alone carries the outcome.
   */
  public HdfsEcWithTopologyResult(boolean supported, String resultMessage) {
    this.supported = supported;
    this.resultMessage = resultMessage;
  }

  public boolean isSupported() {
    return supported;
  }

  public String getResultMessage() {
    return resultMessage;
  }
}
