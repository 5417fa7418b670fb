/*
 * Declares what a NameNode proxy offers beyond SecureProxy: stopping its executors, exposing a
 * canary farm and creating HDFS canaries, and obtaining a DistributedFileSystem or DFSClient for a
 * given nameservice map. It also exposes timeout settings as a string map built from the monitor
 * configuration.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.kaiser.CanaryFarm;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanary;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

/**
 * Proxy to communicate with a NameNode.
 */
public interface NameNodeProxy extends SecureProxy {
  public void stopExecutors();

  public CanaryFarm<String> getCanaryFarm();

  /**
   * Creates a canary for one NameNode from its address, RPC port, HTTP host, wire-encryption flag
   * and the given user identity; may throw IOException.
   */
  HdfsCanary newHdfsCanary(TimeSeriesHelper tsHelper, String token,
      ImmutableMap<String, String> nameservices, String ipAddress, String rpcPort,
      String httpHost, boolean wireEncryption, UserGroupInformation ugi)
      throws IOException;

  public DistributedFileSystem getDistributedFileSystem(
      ImmutableMap<String, String> nameservices)
      throws IOException;

  public DFSClient getDFSClient(ImmutableMap<String, String> nameservices)
      throws IOException;

  public Map<String, String> getTimeoutConfigs(CMONConfiguration cmonConfig);
}
