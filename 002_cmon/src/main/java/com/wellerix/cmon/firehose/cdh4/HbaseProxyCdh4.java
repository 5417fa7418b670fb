/*
 * Supplies HBase client settings for CDH4 by asking the CdhContext that is current at call time
 * for its HBase and Hadoop object factories, so these calls need a context in place when they run.
 * Impersonation yields a proxy user over the current user when security is on, or a remote user
 * otherwise. The timeout map copies seven values from CMONConfiguration as strings, and no
 * additional configuration is added.
 */
package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HbaseProxy;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public class HbaseProxyCdh4 extends HbaseProxy {
  @Override
  public CdhHbaseObjectFactory getHbaseObjectFactory() {
    // Looked up on every call, so the factory follows whichever context is current then rather
    // than one fixed at construction.
    return CdhContext.getCurrentContext().getHbaseFactory();
  }

  @Override
  public UserGroupInformation impersonateUser(String userToImpersonate,
      boolean isSecurityEnabled) throws IOException {
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    // With security on, the named user becomes a proxy of the factory's current user; otherwise a
    // remote user with just that name is created.
    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate,
          factory.getCurrentUser());
    } else {
      return factory.createRemoteUser(userToImpersonate);
    }
  }

  @Override
  public Map<String, String> getHbaseTimeoutConfigs(
      CMONConfiguration config) {
    // A new mutable map is built per call; e.g. an RPC timeout of 60000 ms is stored as the string
    // "60000" under hbase.rpc.timeout.
    Map<String, String> ret = Maps.newHashMap();

    ret.put("hbase.zookeeper.recoverable.waittime",
        Integer.toString(config.getHbaseClientZkRecoverWaittimeMs()));
    ret.put("zookeeper.session.timeout",
        Integer.toString(config.getHbaseClientZkSeesionTimeoutMs()));
    ret.put("hbase.rpc.timeout",
        Integer.toString(config.getHbaseRpcTimeoutMs()));
    ret.put("hbase.client.retries.number",
        Integer.toString(config.getHbaseClientRetriesNum()));
    ret.put("hbase.client.rpc.maxattempts",
        Integer.toString(config.getHbaseClientRpcMaxAttemts()));
    ret.put("zookeeper.recovery.retry",
        Integer.toString(config.getHbaseClientZkRecoveryRetryNum()));
    ret.put("zookeeper.recovery.retry.intervalmill",
        Integer.toString(config.getHbaseClientZkRecoveryIntervalMs()));
    return ret;
  }

  @Override
  public Map<String, String> getAdditionalConf() {
    // Empty and immutable, so only the timeout settings are contributed.
    return ImmutableMap.of();
  }
}
