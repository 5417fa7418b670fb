package com.wellerix.enterprise.config;

import com.wellerix.cmf.cdhclient.CdhExecutorFactory;

/**
 * The settings every enterprise service reads: whether it runs secured, where its Kerberos
 * principal and keytab are configured, and the factory of its cluster-client executors.
 */
public interface EnterpriseServiceConfig {
  boolean getSecurityEnabled();

  /** The classpath configuration that holds the principal and keytab settings. */
  String getSecurityResourceName();

  /** The key of the principal in the security configuration. */
  String getEnterpriseServicePrincipalKey();

  /** The key of the keytab file in the security configuration. */
  String getEnterpriseServiceKeytabFileKey();

  /**
   * The factory that makes the executors the service's cluster clients use.
   */
  CdhExecutorFactory getExecutorFactory();
}
