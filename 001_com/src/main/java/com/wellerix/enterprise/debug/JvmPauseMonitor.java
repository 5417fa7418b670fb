/*
 * Runs one daemon thread that keeps sleeping SLEEP_INTERVAL_MS and measures how late it woke,
 * logging the overrun together with the garbage-collection time gathered in the same interval.
 * start and stop guard the single thread field under the object's lock, and a start after stop
 * makes a fresh thread.
 */
package com.wellerix.enterprise.debug;

import com.google.common.base.Preconditions;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects pauses of the whole JVM (long garbage collections, swapping, a stopped host): a daemon
 * thread sleeps for a short interval and logs when it wakes up much later than asked.
 */
public class JvmPauseMonitor {
  private static final Logger LOG = LoggerFactory.getLogger(JvmPauseMonitor.class);

  static final long SLEEP_INTERVAL_MS = 500;

  private final long warnThresholdMs;
  private final long infoThresholdMs;
  private Thread thread;

  public JvmPauseMonitor(long warnThresholdMs, long infoThresholdMs) {
    this.warnThresholdMs = warnThresholdMs;
    this.infoThresholdMs = infoThresholdMs;
  }

  public synchronized void start() {
    // A second start without a stop in between fails with IllegalStateException.
    Preconditions.checkState(thread == null, "already started");
    thread = new Thread(new Monitor(), "JvmPauseMonitor");
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop() {
    if (thread != null) {
      // Interrupting wakes the sleep and makes run return; clearing the field allows a later
      // start.
      thread.interrupt();
      thread = null;
    }
  }

  private static long totalGcTimeMs() {
    long total = 0;
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      // getCollectionTime returns -1 when the time is undefined, so negatives are counted as 0.
      total += Math.max(0, gc.getCollectionTime());
    }
    return total;
  }

  private class Monitor implements Runnable {
    @Override
    public void run() {
      long gcBefore = totalGcTimeMs();
      while (!Thread.currentThread().isInterrupted()) {
        // nanoTime is monotonic, so changes to the wall clock do not show up as pauses.
        long start = System.nanoTime();
        try {
          Thread.sleep(SLEEP_INTERVAL_MS);
        } catch (InterruptedException e) {
          return;
        }
        // A sleep that took 3,200 ms gives extraMs 2,700, which with warn 2,000 and info 500 logs
        // a warning; an extraMs of 700 logs only an info.
        long extraMs = (System.nanoTime() - start) / 1000000 - SLEEP_INTERVAL_MS;
        long gcNow = totalGcTimeMs();
        String msg = String.format(
            "Detected pause in JVM or host machine of approximately %d ms; GC time in that"
            + " interval: %d ms", extraMs, gcNow - gcBefore);
        if (extraMs > warnThresholdMs) {
          LOG.warn(msg);
        } else if (extraMs > infoThresholdMs) {
          LOG.info(msg);
        }
        // Moving the baseline makes the GC figure cover only the last interval.
        gcBefore = gcNow;
      }
    }
  }
}
