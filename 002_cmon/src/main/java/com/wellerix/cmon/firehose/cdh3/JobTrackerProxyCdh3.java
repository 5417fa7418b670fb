/*
 * Hands out JobTracker clients and impersonated users for CDH3. Each method fetches the
 * CDH3ObjectFactory from CDH3ClientTask on every call and delegates to it, keeping no state of its
 * own. Both the single-address client and the HA client receive the Hadoop configuration map as
 * given.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ObjectFactory;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.firehose.JobTrackerProxy;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;

public class JobTrackerProxyCdh3 implements JobTrackerProxy {
  @Override
  public JobClient getJobClient(InetSocketAddress jobTrackerAddress,
                                ImmutableMap<String, String> hadoopConfig)
      throws IOException {

    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    return factory.getJobClient(jobTrackerAddress, hadoopConfig);
  }

  @Override
  public UserGroupInformation impersonateUser(String userToImpersonate,
                                              boolean isSecurityEnabled)
      throws IOException {
    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    // With security on, a proxy user is created on behalf of the factory's current user; with it
    // off, a plain remote user is created from the name alone.
    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate,
          factory.getCurrentUser());
    }
    return factory.createRemoteUser(userToImpersonate);
  }

  @Override
  public HAJobTrackerClient getHAJobTrackerClient(ImmutableMap<String, String> hadoopConfig,
                                                  int rpcTimeoutMs)
      throws IOException {
    CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
    // rpcTimeoutMs is passed to the factory unchanged and is not checked for range here.
    return factory.getHAJobTrackerClient(hadoopConfig, rpcTimeoutMs);
  }
}
