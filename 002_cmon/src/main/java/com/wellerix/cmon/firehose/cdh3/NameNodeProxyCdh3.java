/*
 * Supplies CDH3 client objects for NameNode polling and HDFS canaries. File systems, DFS clients
 * and user identities come from the CDH3ClientTask factory, while canaries run in a farm backed by
 * a CDH3 executor that this proxy creates and stopExecutors shuts down. getTimeoutConfigs turns
 * CMON settings into the client timeout and retry keys that the poller merges into its Hadoop
 * configuration.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.NameNodeProxy;
import com.wellerix.cmon.kaiser.CanaryFarm;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.cdh3.CanaryFarmCdh3;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanary;
import com.wellerix.cmon.kaiser.hdfs.cdh3.HdfsCanaryCdh3;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class NameNodeProxyCdh3 implements NameNodeProxy {

  private final CdhContextExecutor<CDH3ClientTask> cdh3Executor;
  private final CanaryFarm<String> canaryFarm;

  public NameNodeProxyCdh3(int numCanaryThreads, int maxCanaries, boolean pollSecurely) {
    // The jar directory comes from the singleton configuration rather than a passed-in one; the
    // executor gets numCanaryThreads threads and the farm is capped at maxCanaries.
    this.cdh3Executor = new CdhContextExecutor<CDH3ClientTask>(
            CMONConfiguration.getSingleton().getCdh3JarDirectory(), numCanaryThreads, pollSecurely, new File[0]);
    this.canaryFarm = new CanaryFarmCdh3<String>("HDFS", this.cdh3Executor, maxCanaries);
  }

  @Override
  public CanaryFarm<String> getCanaryFarm() {
    return canaryFarm;
  }

  @Override
  public HdfsCanary newHdfsCanary(TimeSeriesHelper tsHelper, String serviceName,
      ImmutableMap<String, String> hadoopConfig, String fsDefaultName, String canaryTestPath,
      String canaryTestPathPermissions, boolean isSecurityEnabled, UserGroupInformation impersonatedUser) throws IOException{
    return new HdfsCanaryCdh3(tsHelper, serviceName, hadoopConfig, fsDefaultName, canaryTestPath,
        canaryTestPathPermissions, impersonatedUser);
  }

  @Override
  public DFSClient getDFSClient(ImmutableMap<String, String> hadoopConfig) throws IOException {
    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    return factory.getDFSClient(hadoopConfig);
  }

  @Override
  /*
   * This must be called from within CdhContextExecutor.execute
   */
  public DistributedFileSystem getDistributedFileSystem(ImmutableMap<String, String> hadoopConf) throws IOException {
    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    return factory.getDistributedFileSystem(hadoopConf);
  }

  @Override
  public void stopExecutors() {
      cdh3Executor.shutdown();
  }

  @Override
  public UserGroupInformation impersonateUser(String userToImpersonate, boolean isSecurityEnabled) throws IOException {
    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    // Secure mode wraps the factory's current login user in a proxy user acting as
    // userToImpersonate; otherwise a remote user is made with that name alone.
    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate, factory.getCurrentUser());
    } else {
      return factory.createRemoteUser(userToImpersonate);
    }
  }

  @Override
  public Map<String, String> getTimeoutConfigs(CMONConfiguration config) {
    // Settings are stored as decimal strings; for example, a socket timeout of 60000 ms becomes
    // "60000" under dfs.socket.timeout.
    Map<String, String> ret = Maps.newHashMap();

    ret.put("dfs.socket.timeout", Integer.toString(config.getHdfsClientSocketTimeoutMs()));
    ret.put("dfs.datanode.socket.write.timeout", Integer.toString(config.getHdfsClientSocketWriteTimeoutMs()));
    ret.put("ipc.client.connect.max.retries", Integer.toString(config.getHdfsClientMaxRetriesNum()));

    return ret;
  }

}
