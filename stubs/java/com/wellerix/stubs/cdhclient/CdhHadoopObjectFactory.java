package com.wellerix.stubs.cdhclient;

import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.cdhclient.plain.PlainHadoopObjectFactory;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;

/**
 * Stand-in for the Hadoop client factory of the per-version client jars (not part of the
 * product), found through META-INF/services in the client-jar folder: HDFS and users as the
 * plain factory gives them (WebHDFS), the MR1 JobTracker and its plug-in from
 * {@link JobTrackerStandIn}, ZooKeeper through the ZooKeeper client library
 * ({@link ZooKeeperStandInClient}), the Hive metastore from {@link MetastoreStandIn}. The secure
 * forms are the plain ones: the stand-ins have no Kerberos.
 */
public class CdhHadoopObjectFactory extends PlainHadoopObjectFactory {
  @Override
  public JobClient getJobClient(InetSocketAddress jobTracker, ImmutableMap<String, String> conf)
      throws IOException {
    return JobTrackerStandIn.get().jobClient(jobTracker);
  }

  @Override
  public HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> conf,
      int rpcTimeoutMs) throws IOException {
    return JobTrackerStandIn.get().haClient(conf);
  }

  @Override
  public HueJobClient getHueJobClient(HueJobClientConnectionInfo jobTracker) throws IOException {
    return JobTrackerStandIn.get().hueJobClient(jobTracker.getHost(), jobTracker.getPort());
  }

  @Override
  public HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo jobTracker)
      throws IOException {
    return getHueJobClient(jobTracker);
  }

  /** The client of the first of the JobTrackers that answers (the stand-in's is active). */
  @Override
  public HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> jobTrackers)
      throws IOException {
    IOException last = new IOException("No JobTracker given");
    for (HueJobClientConnectionInfo jobTracker : jobTrackers) {
      try {
        return getHueJobClient(jobTracker);
      } catch (IOException e) {
        last = e;
      }
    }
    throw last;
  }

  @Override
  public HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> jobTrackers)
      throws IOException {
    return getHueHAJobClient(jobTrackers);
  }

  @Override
  public ZooKeeperClient getZooKeeperServerClient(String serverAddr, long connectionTimeoutMs,
      long sessionTimeoutMs) throws ZooKeeperException {
    return new ZooKeeperStandInClient(serverAddr, connectionTimeoutMs, sessionTimeoutMs);
  }

  @Override
  public MetastoreClient getMetastoreClient(ImmutableMap<String, String> conf)
      throws MetaException {
    return MetastoreStandIn.client(conf);
  }
}
