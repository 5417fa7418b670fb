/*
 * Lets subclasses impersonate a named user through the current CDH context's Hadoop factory: a
 * proxy user on behalf of the current user when security is enabled, otherwise a plain remote
 * user.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;

import java.io.IOException;

public abstract class SecureProxy {
  public UserGroupInformation impersonateUser(String userToImpersonate, boolean isSecurityEnabled) throws IOException {
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    if (isSecurityEnabled) {
      return factory.createProxyUser(userToImpersonate, factory.getCurrentUser());
    } else {
      return factory.createRemoteUser(userToImpersonate);
    }
  }
}
