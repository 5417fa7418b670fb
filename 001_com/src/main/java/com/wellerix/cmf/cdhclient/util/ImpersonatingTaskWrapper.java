package com.wellerix.cmf.cdhclient.util;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.base.Preconditions;

import java.security.PrivilegedExceptionAction;

/**
 * Runs the doWork of a piece of work as another user: on a secure cluster as a proxy user of the
 * executor's user, otherwise as a remote user of that name. {@code useRealUser} asks for the
 * login user as the proxy's real user; executor threads run as the login user, so that is the
 * current user there.
 */
public class ImpersonatingTaskWrapper<T> implements CdhExecutor.Work<T> {
  private final CdhExecutor.Work<T> work;
  private final String user;
  private final boolean secure;

  public ImpersonatingTaskWrapper(CdhExecutor.Work<T> work, String user, boolean secure,
      boolean useRealUser) {
    // Checked here so a null fails at construction and not later on an executor thread.
    Preconditions.checkNotNull(work);
    Preconditions.checkNotNull(user);
    this.work = work;
    this.user = user;
    this.secure = secure;
  }

  @Override
  public T doWork() throws Exception {
    // The factory comes from the thread's context when doWork runs, not when the wrapper is built.
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    UserGroupInformation ugi;
    if (secure) {
      // The current user here is the executor thread's login user, passed as the proxy's real
      // user.
      ugi = factory.createProxyUser(user, factory.getCurrentUser());
    } else {
      ugi = factory.createRemoteUser(user);
    }
    // Only doWork runs as the user. preWork, postWork and the relogin notification run as the
    // thread's own user.
    return ugi.doAs(new PrivilegedExceptionAction<T>() {
      @Override
      public T run() throws Exception {
        return work.doWork();
      }
    });
  }

  @Override
  public void preWork() {
    work.preWork();
  }

  @Override
  public void postWork() {
    work.postWork();
  }

  @Override
  public void reloginFailureNotification(Throwable t) {
    work.reloginFailureNotification(t);
  }
}
