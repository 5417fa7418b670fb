package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.cdhclient.mr2.MR2Client;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;

/**
 * Makes the Hadoop-side clients of one CDH version; configurations are Hadoop client
 * configurations as string maps.
 */
public interface CdhHadoopObjectFactory {
  /**
   * The file system of the configuration's {@code fs.defaultFS}.
   */
  FileSystem getFileSystem(ImmutableMap<String, String> conf) throws IOException;

  /**
   * As getFileSystem(conf), for the file system of the given URI instead of fs.defaultFS.
   */
  FileSystem getFileSystem(URI uri, ImmutableMap<String, String> conf) throws IOException;

  /**
   * Parses a permission, symbolic or octal; IllegalArgumentException when it is invalid.
   */
  FsPermission getFsPermission(String permission);

  /**
   * A client of the JobTracker at the given address.
   */
  JobClient getJobClient(InetSocketAddress jobTracker, ImmutableMap<String, String> conf)
      throws IOException;

  /**
   * A client over the HA JobTrackers of the configuration; rpcTimeoutMs is in milliseconds.
   */
  HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> conf, int rpcTimeoutMs)
      throws IOException;

  /**
   * A client of the JobTracker's job-tracker plug-in (Thrift); the secure forms use SASL.
   */
  HueJobClient getHueJobClient(HueJobClientConnectionInfo jobTracker) throws IOException;

  /**
   * As getHueJobClient, over SASL.
   */
  HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo jobTracker) throws IOException;

  /**
   * A plug-in client over several JobTrackers (HA): it talks to the one that answers as active.
   */
  HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> jobTrackers)
      throws IOException;

  HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> jobTrackers)
      throws IOException;

  ZooKeeperClient getZooKeeperServerClient(String serverAddr, long connectionTimeoutMs,
      long sessionTimeoutMs) throws ZooKeeperException;

  MetastoreClient getMetastoreClient(ImmutableMap<String, String> conf) throws MetaException;

  MR2Client createMR2Client(ImmutableMap<String, String> jobConf) throws IOException;

  /**
   * The user the calling code runs as; the users below are for running work as another user.
   */
  UserGroupInformation getCurrentUser() throws IOException;

  UserGroupInformation createRemoteUser(String user);

  /**
   * A user that acts through the credentials of realUser.
   */
  UserGroupInformation createProxyUser(String user, UserGroupInformation realUser);
}
