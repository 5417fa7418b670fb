package com.wellerix.cmf.cdhclient.plain;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * A user of the plain client factory. Without Kerberos, acting as a user only names the user to
 * the cluster; the plain clients make no calls that carry it, so actions run directly.
 */
final class PlainUser implements UserGroupInformation {
  private final String name;

  PlainUser(String name) {
    this.name = name;
  }

  @Override
  public String getUserName() {
    return name;
  }

  @Override
  public <T> T doAs(PrivilegedExceptionAction<T> action)
      throws IOException, InterruptedException {
    try {
      return action.run();
    } catch (IOException | InterruptedException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
