/*
 * Gives the monitor CDH4 JobTracker access by fetching the shared factory from CDH4ClientTask,
 * casting it to CDH4ObjectFactory and delegating, so the class keeps no state. The cast throws
 * ClassCastException if the active factory is of another type.
 */
package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ObjectFactory;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.firehose.JobTrackerProxy;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;

public class JobTrackerProxyCdh4 implements JobTrackerProxy {

  /**
   * The address and configuration map are passed to the factory unchanged.
   */
  @Override
  public JobClient getJobClient(InetSocketAddress jobTrackerAddress,
      ImmutableMap<String, String> hadoopConfig)
          throws IOException {
    CDH4ObjectFactory factory = (CDH4ObjectFactory)CDH4ClientTask.getFactory();
    return factory.getJobClient(jobTrackerAddress, hadoopConfig);
  }


  /**
   * @return either a UserGroupInformation (proxy user) on secure deployments or a remote user.
   */
  @Override
  public UserGroupInformation impersonateUser(String userToImpersonate,
                                              boolean isSecurityEnabled)
          throws IOException {
    CDH4ObjectFactory factory = (CDH4ObjectFactory)CDH4ClientTask.getFactory();
    // On secure clusters the proxy user is layered on the current user, which must therefore be
    // the process's authenticated identity.
    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate, factory.getCurrentUser());
    } else {
      // No proxy user, just return a remote user
      return factory.createRemoteUser(userToImpersonate);
    }
  }

  /**
   * The RPC timeout is passed through unchanged in milliseconds.
   */
  @Override
  public HAJobTrackerClient getHAJobTrackerClient(final ImmutableMap<String, String> hadoopConfig,
                                                          final int rpcTimeoutMs)
          throws IOException {

    CDH4ObjectFactory factory = (CDH4ObjectFactory)CDH4ClientTask.getFactory();
    return factory.getHAJobTrackerClient(hadoopConfig, rpcTimeoutMs);
  }
}
