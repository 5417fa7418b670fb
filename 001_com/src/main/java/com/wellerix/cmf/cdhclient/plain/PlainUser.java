package com.wellerix.cmf.cdhclient.plain;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * A user of the plain client factory. Without Kerberos, acting as a user only names the user to
 * the cluster: {@link #doAs} makes the user the current user of the thread while the action
 * runs, and the clients send the current user's name.
 */
final class PlainUser implements UserGroupInformation {
  /**
   * Per thread, so a doAs on one executor thread does not change the user that other threads see.
   */
  private static final ThreadLocal<PlainUser> CURRENT = new ThreadLocal<PlainUser>();

  private final String name;

  PlainUser(String name) {
    this.name = name;
  }

  /**
   * The user the thread acts as: that of the innermost doAs, else the process's user.
   */
  static PlainUser current() {
    PlainUser user = CURRENT.get();
    // A new object on each call when no doAs is active.
    return user != null ? user : new PlainUser(System.getProperty("user.name"));
  }

  @Override
  public String getUserName() {
    return name;
  }

  @Override
  public <T> T doAs(PrivilegedExceptionAction<T> action)
      throws IOException, InterruptedException {
    // The previous user is put back afterwards, so nested doAs calls unwind to the outer user.
    // When there was none, the entry is removed, so a pooled thread keeps no user.
    PlainUser previous = CURRENT.get();
    CURRENT.set(this);
    try {
      return action.run();
    } catch (IOException | InterruptedException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      if (previous == null) {
        CURRENT.remove();
      } else {
        CURRENT.set(previous);
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
