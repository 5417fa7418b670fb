package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSClient;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.NameNodeProxy;
import com.wellerix.cmon.kaiser.CanaryFarm;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.cdh4.CanaryFarmCdh4;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanary;
import com.wellerix.cmon.kaiser.hdfs.cdh4.HdfsCanaryCdh4;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * CDH4 implementation of NameNodeProxy. Owns one executor and the canary farm that runs on it;
 * stopExecutors must be called to release the executor threads.
 */
public class NameNodeProxyCdh4 implements NameNodeProxy {
  private final CdhContextExecutor<CDH4ClientTask> cdh4Executor;
  private final CanaryFarm<String> canaryFarm;

  /**
   * Constructor which instantiates and captures references to the CDH4 executors and instantiates
   * the CanaryFarm.
   *
   * @param numCanaryThreads the number of threads to assign to the executor.
   * @param maxCanaries the max number of canaries, passed to the CanaryFarm.
   * @param pollSecurely whether the executor polls securely.
   */
  public NameNodeProxyCdh4(int numCanaryThreads, int maxCanaries, boolean pollSecurely) {
    // Loads CDH4 classes from the configured jar directory with no extra jar files; pollSecurely
    // is passed straight to the executor.
    cdh4Executor =
        new CdhContextExecutor<CDH4ClientTask>(CMONConfiguration.getSingleton()
            .getCdh4JarDirectory(), numCanaryThreads, pollSecurely, new File[] {});
    // The farm shares this executor, so canary work is limited to numCanaryThreads threads and
    // maxCanaries canaries.
    canaryFarm = new CanaryFarmCdh4<String>("HDFS", cdh4Executor, maxCanaries);
  }

  @Override
  public CanaryFarm<String> getCanaryFarm() {
    return this.canaryFarm;
  }

  @Override
  public DFSClient getDFSClient(ImmutableMap<String, String> hadoopConf) throws IOException {
    CDH4ObjectFactory factory = (CDH4ObjectFactory) CDH4ClientTask.getFactory();
    return factory.getDFSClient(hadoopConf);
  }

  /**
   * Returns an appropriate DFS based on the cluster configuration.
   *
   * @param hadoopConf a map of configuration passed in as a parameter
   */
  @Override
  public DistributedFileSystem getDistributedFileSystem(ImmutableMap<String, String> hadoopConf)
      throws IOException {
    CDH4ObjectFactory factory = (CDH4ObjectFactory) CDH4ClientTask.getFactory();
    return factory.getDistributedFileSystem(hadoopConf);
  }

  @Override
  public HdfsCanary newHdfsCanary(TimeSeriesHelper tsHelper, String serviceName,
      ImmutableMap<String, String> hadoopConfig, String fsDefaultName, String canaryTestPath,
      String canaryTestPathPermissions, boolean isSecurityEnabled,
      UserGroupInformation impersonatedUser) throws IOException {
    // isSecurityEnabled is not forwarded; the canary relies on impersonatedUser alone, which
    // should come from impersonateUser with the same security flag.
    return new HdfsCanaryCdh4(tsHelper, serviceName, hadoopConfig, fsDefaultName,
        canaryTestPath, canaryTestPathPermissions, impersonatedUser);
  }

  @Override
  public void stopExecutors() {
    // Shuts down the executor shared with the canary farm, so the farm cannot run canaries
    // afterwards.
    this.cdh4Executor.shutdown();
  }

  /**
   * @return either a UserGroupInformation (proxy user) on secure deployments or a remote user.
   */
  @Override
  public UserGroupInformation impersonateUser(String userToImpersonate, boolean isSecurityEnabled)
      throws IOException {
    // Same rule as the job tracker proxy: proxy user over the current user when secure, otherwise
    // a remote user.
    CDH4ObjectFactory factory = (CDH4ObjectFactory) CDH4ClientTask.getFactory();
    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate, factory.getCurrentUser());
    } else {
      // No proxy user, just return a remote user
      return factory.createRemoteUser(userToImpersonate);
    }
  }

  /**
   * Returns a new mutable map of HDFS client timeout and retry keys as decimal strings, for
   * callers to merge into a Hadoop configuration.
   */
  @Override
  public Map<String, String> getTimeoutConfigs(CMONConfiguration config) {
    Map<String, String> ret = Maps.newHashMap();
    ret.put("dfs.socket.timeout", Integer.toString(config.getHdfsClientSocketTimeoutMs()));
    ret.put("dfs.datanode.socket.write.timeout",
        Integer.toString(config.getHdfsClientSocketWriteTimeoutMs()));
    ret.put("ipc.client.connect.max.retries",
        Integer.toString(config.getHdfsClientMaxRetriesNum()));
    return ret;
  }
}
