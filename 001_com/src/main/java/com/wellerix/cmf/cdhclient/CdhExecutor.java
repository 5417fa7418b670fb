package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs CDH work on a pool of threads whose {@link CdhContext} is the one of the executor's CDH
 * version. When a principal and keytab are given, the login is renewed before each task.
 */
public class CdhExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(CdhExecutor.class);

  /**
   * A piece of work: preWork and postWork run around doWork on the executor's thread.
   */
  public interface Work<T> {
    T doWork() throws Exception;

    void preWork();

    void postWork();

    /**
     * Called when renewing the login before the work failed; the work still runs.
     */
    void reloginFailureNotification(Throwable t);
  }

  private final CdhContext context;
  private final String principal;
  private final String keytab;
  private final ExecutorService pool;

  /**
   * Package-private: executors come from CdhExecutorFactory. Threads are daemons, so an undisposed
   * executor does not keep the JVM alive; they are named name-0, name-1 and so on.
   */
  CdhExecutor(CdhContext context, String name, String principal, String keytab,
      int threads) {
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(threads > 0, "threads must be positive");
    this.context = context;
    this.principal = principal;
    this.keytab = keytab;
    this.pool = Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder()
        .setDaemon(true).setNameFormat(name + "-%d").build());
  }

  /**
   * @throws IOException when the executor was disposed
   */
  public <T> Future<T> runTask(final Work<T> work) throws IOException {
    Preconditions.checkNotNull(work);
    return submit(new Callable<T>() {
      @Override
      public T call() throws Exception {
        // Set on entry and removed in the finally below, so a pooled thread never carries one
        // task's context into the next, even when the work throws.
        CdhContext.setCurrentContext(context);
        try {
          // Relogin only with both principal and keytab; its failure is reported to the work and
          // does not stop it.
          if (principal != null && keytab != null) {
            try {
              SecurityUtil.reloginFromKeytab();
            } catch (Throwable t) {
              work.reloginFailureNotification(t);
            }
          }
          work.preWork();
          try {
            return work.doWork();
          } finally {
            // postWork runs whether doWork returns or throws, but not when preWork throws.
            work.postWork();
          }
        } finally {
          CdhContext.setCurrentContext(null);
        }
      }
    });
  }

  public <T> Future<T> runTask(final Callable<T> task) throws IOException {
    Preconditions.checkNotNull(task);
    return submit(new Callable<T>() {
      @Override
      public T call() throws Exception {
        CdhContext.setCurrentContext(context);
        try {
          return task.call();
        } finally {
          CdhContext.setCurrentContext(null);
        }
      }
    });
  }

  public Future<?> runTask(final Runnable task) throws IOException {
    Preconditions.checkNotNull(task);
    // Goes through the Callable form so the context is set for the runnable too; the future's
    // value is null.
    return runTask(new Callable<Object>() {
      @Override
      public Object call() {
        task.run();
        return null;
      }
    });
  }

  private <T> Future<T> submit(Callable<T> task) throws IOException {
    try {
      return pool.submit(task);
    } catch (RejectedExecutionException e) {
      throw new IOException("The CDH executor was disposed", e);
    }
  }

  /**
   * Stops the executor; queued tasks do not run.
   */
  public void dispose() {
    dispose(false);
  }

  /**
   * Stops the executor; with {@code waitForTermination} this waits (up to a minute) for the
   * running tasks to end.
   */
  public void dispose(boolean waitForTermination) {
    // shutdownNow interrupts running tasks and drops queued ones; the wait below only covers the
    // interrupted tasks ending.
    pool.shutdownNow();
    if (waitForTermination) {
      try {
        if (!pool.awaitTermination(1, TimeUnit.MINUTES)) {
          LOG.warn("CDH executor tasks did not end within a minute");
        }
      } catch (InterruptedException e) {
        // Keeps the interrupt visible to the caller.
        Thread.currentThread().interrupt();
      }
    }
  }
}
