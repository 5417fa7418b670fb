/*
 * Counts a JVM's threads by state once, at creation, and the getters return those stored counts.
 * The remote form builds a platform ThreadMXBean proxy on the connection, so the two bean calls in
 * the constructor are made remotely. Only threads whose info could be read are counted, so the
 * total equals the sum of the six state counts.
 */
package com.wellerix.cmf.cdhclient.common;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

/**
 * The thread counts of a (remote) JVM, by thread state.
 */
public class ThreadMXBeanWrapper {
  private long total;
  private long newThreads;
  private long runnable;
  private long blocked;
  private long waiting;
  private long timedWaiting;
  private long terminated;

  private ThreadMXBeanWrapper(ThreadMXBean bean) {
    // getThreadInfo gives null for threads that ended after the id list was taken; skipping them
    // keeps total consistent, e.g. 5 ids with one null entry gives total 4.
    ThreadInfo[] infos = bean.getThreadInfo(bean.getAllThreadIds());
    for (ThreadInfo info : infos) {
      if (info == null) {
        continue;
      }
      total++;
      // Thread.State has exactly these six values, so every counted thread lands in exactly one
      // state count.
      switch (info.getThreadState()) {
        case NEW:
          newThreads++;
          break;
        case RUNNABLE:
          runnable++;
          break;
        case BLOCKED:
          blocked++;
          break;
        case WAITING:
          waiting++;
          break;
        case TIMED_WAITING:
          timedWaiting++;
          break;
        case TERMINATED:
          terminated++;
          break;
        default:
          break;
      }
    }
  }

  public static ThreadMXBeanWrapper create(MBeanServerConnection conn)
      throws JMException, IOException {
    // The proxy forwards each ThreadMXBean call over the connection.
    return create(ManagementFactory.newPlatformMXBeanProxy(conn,
        ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class));
  }

  public static ThreadMXBeanWrapper create(ThreadMXBean bean) {
    return new ThreadMXBeanWrapper(bean);
  }

  /**
   * The counts are primitives that are boxed on return, so the getters never return null.
   */
  public Long getTotalThreadsCount() {
    return total;
  }

  public Long getNewThreadsCount() {
    return newThreads;
  }

  public Long getRunnableThreadsCount() {
    return runnable;
  }

  public Long getBlockedThreadsCount() {
    return blocked;
  }

  public Long getWaitingThreadsCount() {
    return waiting;
  }

  public Long getTimedWaitingThreadsCount() {
    return timedWaiting;
  }

  public Long getTerminatedThreadsCount() {
    return terminated;
  }
}
