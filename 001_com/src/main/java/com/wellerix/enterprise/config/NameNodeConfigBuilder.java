package com.wellerix.enterprise.config;

import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The Hadoop client configuration that reaches the NameNodes of an HDFS service: the default file
 * system, and for a nameservice (high availability or federation) its NameNodes and failover
 * proxy; with security, Kerberos and the NameNode principal.
 */
public class NameNodeConfigBuilder {
  /**
   * Hadoop's proxy provider that fails over among the NameNodes listed for the nameservice.
   */
  static final String FAILOVER_PROXY_PROVIDER =
      "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider";

  private NameNodeConfigBuilder() {
  }

  public static ImmutableMap<String, String> getConfig(Release version, boolean secure,
      String principal, String nameService, List<NameNodeConfigs> nameNodes) {
    return getConfigBuilder(version, secure, principal, nameService, nameNodes).build();
  }

  /**
   * @param version the CDH release of the HDFS service
   * @param nameService the nameservice, or null for a single NameNode
   */
  public static ImmutableMap.Builder<String, String> getConfigBuilder(Release version,
      boolean secure, String principal, String nameService, List<NameNodeConfigs> nameNodes) {
    Preconditions.checkNotNull(version);
    // An empty list fails here, with a message, instead of failing on get(0) below.
    Preconditions.checkArgument(nameNodes != null && !nameNodes.isEmpty(), "No NameNodes");
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    if (nameService == null) {
      builder.put("fs.defaultFS", "hdfs://" + nameNodes.get(0).getRpcAddress());
    } else {
      // With a nameservice the URI names it rather than a host, so the client resolves it through
      // the keys below.
      builder.put("fs.defaultFS", "hdfs://" + nameService);
      builder.put("dfs.nameservices", nameService);
      List<String> ids = Lists.newArrayList();
      // Role names become the NameNode ids, so they must differ: the same id twice puts a
      // duplicate key, and build() fails on it.
      for (NameNodeConfigs nn : nameNodes) {
        ids.add(nn.getRoleName());
        builder.put("dfs.namenode.rpc-address." + nameService + "." + nn.getRoleName(),
            nn.getRpcAddress());
      }
      // E.g. ids nn1 and nn2 in nameservice ns1 give dfs.ha.namenodes.ns1 = nn1,nn2.
      builder.put("dfs.ha.namenodes." + nameService, Joiner.on(',').join(ids));
      builder.put("dfs.client.failover.proxy.provider." + nameService, FAILOVER_PROXY_PROVIDER);
    }
    if (secure) {
      // Checked only when secure; an insecure configuration ignores the principal, even a null
      // one.
      Preconditions.checkArgument(principal != null, "No NameNode principal");
      builder.put("hadoop.security.authentication", "kerberos");
      builder.put("dfs.namenode.kerberos.principal", principal);
    }
    return builder;
  }
}
