/*
 * Turns client configuration maps into Hadoop client objects. getFileSystem(conf) reads
 * fs.defaultFS and passes it to getFileSystem(uri, conf), which accepts only hdfs URIs and builds
 * a WebHdfsFileSystem from the same map. Users are PlainUser objects, so getCurrentUser follows
 * the innermost doAs on the calling thread. Every other client getter throws the checked exception
 * its interface method declares. The factory keeps no state between calls beyond the message
 * constant.
 */
package com.wellerix.cmf.cdhclient.plain;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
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
 * Stand-in for the Hadoop client factory of the per-version CDH client jars, which this build
 * does not carry. It gives users, permissions and HDFS through WebHDFS (no cache directives);
 * the RPC clients (MR1 JobTracker, Hive metastore, ZooKeeper, MR2 job submission) need those
 * jars, so asking for one fails with the exception the caller handles as an unreachable
 * service.
 */
public class PlainHadoopObjectFactory implements CdhHadoopObjectFactory {
  /**
   * Format for the failure message, where %s names the client kind, giving for example "No
   * ZooKeeper client: no CDH client jars were configured for this CDH version".
   */
  private static final String NO_CLIENT =
      "No %s client: no CDH client jars were configured for this CDH version";

  /**
   * The configuration's {@code fs.defaultFS}, through WebHDFS.
   */
  @Override
  public FileSystem getFileSystem(ImmutableMap<String, String> conf) throws IOException {
    // A missing key is turned into an IOException here, before URI.create would be handed a null.
    String fsName = conf.get("fs.defaultFS");
    if (fsName == null) {
      throw new IOException("No fs.defaultFS in the client configuration");
    }
    return getFileSystem(URI.create(fsName), conf);
  }

  /**
   * An HDFS file system through WebHDFS.
   */
  @Override
  public FileSystem getFileSystem(URI uri, ImmutableMap<String, String> conf)
      throws IOException {
    if (!"hdfs".equals(uri.getScheme())) {
      throw new IOException("Not an HDFS file system: " + uri);
    }
    return WebHdfsFileSystem.create(uri, conf);
  }

  @Override
  public FsPermission getFsPermission(String permission) {
    return new PlainFsPermission(permission);
  }

  /**
   * Callers see the IOException they already handle for an unreachable JobTracker.
   */
  @Override
  public JobClient getJobClient(InetSocketAddress jobTracker,
      ImmutableMap<String, String> conf) throws IOException {
    throw new IOException(String.format(NO_CLIENT, "JobTracker"));
  }

  @Override
  public HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> conf,
      int rpcTimeoutMs) throws IOException {
    throw new IOException(String.format(NO_CLIENT, "JobTracker HA"));
  }

  @Override
  public HueJobClient getHueJobClient(HueJobClientConnectionInfo jobTracker) throws IOException {
    throw new IOException(String.format(NO_CLIENT, "JobTracker plug-in"));
  }

  @Override
  public HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo jobTracker)
      throws IOException {
    throw new IOException(String.format(NO_CLIENT, "JobTracker plug-in"));
  }

  @Override
  public HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> jobTrackers)
      throws IOException {
    throw new IOException(String.format(NO_CLIENT, "JobTracker plug-in"));
  }

  @Override
  public HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> jobTrackers)
      throws IOException {
    throw new IOException(String.format(NO_CLIENT, "JobTracker plug-in"));
  }

  @Override
  public ZooKeeperClient getZooKeeperServerClient(String serverAddr, long connectionTimeoutMs,
      long sessionTimeoutMs) throws ZooKeeperException {
    // ZooKeeper callers catch ZooKeeperException rather than IOException, so this getter throws
    // that type.
    throw new ZooKeeperException(String.format(NO_CLIENT, "ZooKeeper"));
  }

  @Override
  public MetastoreClient getMetastoreClient(ImmutableMap<String, String> conf)
      throws MetaException {
    // Metastore callers expect MetaException, so that is the type thrown here.
    throw new MetaException(String.format(NO_CLIENT, "Hive metastore"));
  }

  @Override
  public MR2Client createMR2Client(ImmutableMap<String, String> jobConf) throws IOException {
    throw new IOException(String.format(NO_CLIENT, "MapReduce job"));
  }

  @Override
  public UserGroupInformation getCurrentUser() {
    // Returns the user of the innermost doAs on this thread, or else a user named by the user.name
    // system property.
    return PlainUser.current();
  }

  @Override
  public UserGroupInformation createRemoteUser(String user) {
    return new PlainUser(user);
  }

  @Override
  public UserGroupInformation createProxyUser(String user, UserGroupInformation realUser) {
    // The result carries only the name in user; realUser is not stored in it, and WebHDFS calls
    // send only that name as user.name.
    return new PlainUser(user);
  }
}
