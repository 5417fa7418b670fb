/*
 * Supplies the HBase-side hooks that HbaseProxy needs for a CDH3 cluster. User impersonation and
 * the HBase object factory are both looked up from CdhContext.getCurrentContext() on every call,
 * so whichever context is current at that moment decides which factory is used. The timeout
 * settings are copied out of CMONConfiguration under HBase and ZooKeeper property names, and no
 * further configuration is added.
 */
package com.wellerix.cmon.firehose.cdh3;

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

/**
 * CDH3 binding of HbaseProxy; every call goes through the factories of the current CdhContext.
 */
public class HbaseProxyCdh3 extends HbaseProxy {
  @Override
  public UserGroupInformation impersonateUser(String userToImpersonate,
                                              boolean isSecurityEnabled)
      throws IOException {
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    // With security on, the returned identity is a proxy user acting on behalf of the factory's
    // current user; with it off, a remote user is created from the name alone.
    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate,
          factory.getCurrentUser());
    }
    return factory.createRemoteUser(userToImpersonate);
  }

  @Override
  public CdhHbaseObjectFactory getHbaseObjectFactory() {
    return CdhContext.getCurrentContext().getHbaseFactory();
  }

  @Override
  public Map<String, String>
  getHbaseTimeoutConfigs(CMONConfiguration config) {
    // Returns a new mutable map with five HBase client and ZooKeeper keys, each int setting
    // written as a decimal string, e.g. an RPC timeout of 60000 ms becomes "60000".
    Map<String, String> ret = Maps.newHashMap();
    ret.put("hbase.zookeeper.recoverable.waittime",
        Integer.toString(config.getHbaseClientZkRecoverWaittimeMs()));
    ret.put("zookeeper.session.timeout",
        Integer.toString(config.getHbaseClientZkSeesionTimeoutMs()));
    ret.put("hbase.rpc.timeout", Integer.toString(config.getHbaseRpcTimeoutMs()));
    ret.put("hbase.client.retries.number",
        Integer.toString(config.getHbaseClientRetriesNum()));
    ret.put("hbase.client.rpc.maxattempts",
        Integer.toString(config.getHbaseClientRpcMaxAttemts()));
    return ret;
  }

  @Override
  public Map<String, String> getAdditionalConf() {
    // An empty immutable map, so no settings beyond the timeouts are added for CDH3.
    return ImmutableMap.of();
  }
}
