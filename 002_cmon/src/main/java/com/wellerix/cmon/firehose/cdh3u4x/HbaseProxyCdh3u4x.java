/*
 * Supplies HBase client settings for the CDH3u4x client. The HBase object factory comes from
 * CDH3U4xClientTask. A fresh map carries seven client and ZooKeeper timeout and retry settings,
 * each copied from CMONConfiguration as a decimal string. Impersonation yields a proxy user over
 * the current user when security is on, or a plain remote user otherwise. No further configuration
 * is added.
 */
package com.wellerix.cmon.firehose.cdh3u4x;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xClientTask;
import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xObjectFactory;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HbaseProxy;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public class HbaseProxyCdh3u4x implements HbaseProxy {
  @Override
  public CdhHbaseObjectFactory getHbaseObjectFactory() {
    return CDH3U4xClientTask.getHbaseFactory();
  }

  @Override
  public Map<String, String> getHbaseTimeoutConfigs(CMONConfiguration config) {
    // A new mutable HashMap is built on each call, so callers may change the result; each int
    // becomes its decimal string, e.g. 30000 is stored as "30000".
    Map<String, String> ret = Maps.newHashMap();

    ret.put("hbase.zookeeper.recoverable.waittime", Integer.toString(
        config.getHbaseClientZkRecoverWaittimeMs()));
    ret.put("zookeeper.session.timeout", Integer.toString(
        config.getHbaseClientZkSeesionTimeoutMs()));
    ret.put("hbase.rpc.timeout", Integer.toString(
        config.getHbaseRpcTimeoutMs()));
    ret.put("hbase.client.retries.number", Integer.toString(
        config.getHbaseClientRetriesNum()));
    ret.put("hbase.client.rpc.maxattempts", Integer.toString(
        config.getHbaseClientRpcMaxAttemts()));
    ret.put("zookeeper.recovery.retry", Integer.toString(
        config.getHbaseClientZkRecoveryRetryNum()));
    ret.put("zookeeper.recovery.retry.intervalmill",
        Integer.toString(config.getHbaseClientZkRecoveryIntervalMs()));
    return ret;
  }

  @Override
  public UserGroupInformation impersonateUser(String userToImpersonate,
      boolean isSecurityEnabled) throws IOException {
    CDH3U4xObjectFactory factory = CDH3U4xClientTask.getFactory();
    // With security on, the named user is wrapped as a proxy of the factory's current user;
    // without it, a remote user carrying only that name is created.
    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate,
          factory.getCurrentUser());
    } else {
      return factory.createRemoteUser(userToImpersonate);
    }
  }

  @Override
  public Map<String, String> getAdditionalConf() {
    // Empty and immutable, so this client contributes nothing beyond the timeout settings.
    return ImmutableMap.of();
  }

}
