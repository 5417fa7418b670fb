package com.wellerix.cmf.cdhclient.common.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * A user as whom client calls are made.
 */
public interface UserGroupInformation {
  /**
   * The name of the user that doAs runs actions as.
   */
  String getUserName();

  <T> T doAs(PrivilegedExceptionAction<T> action) throws IOException, InterruptedException;
}
