package com.wellerix.cmon.firehose;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class HitRateRecorder {

  /**
   * total number of hits during existence
   */
  private final AtomicInteger totalHits = new AtomicInteger(0);

  /**
   * total number of misses during existence
   */
  private final AtomicInteger totalMisses = new AtomicInteger(0);

  /**
   * Time of last sample. We record a sample every time interval specified by
   * the constructor
   */
  private Date lastSampleTime;

  /**
   * Sampling thread.
   */
  private Timer sampleTimer;

  /**
   * Most recently recorded number of hits
   */
  private int recentTotalHits;

  /**
   * Most recently recorded number of misses
   */
  private int recentTotalMisses;

  /*
   * Coordination object, used to tell waiters that a sample has been taken
   */
  private CountDownLatch latch;

  /**
   * With this constructor no timer is created, so stop() throws NullPointerException and the
   * recent counters stay 0. Recent values then cover all lookups since creation.
   */
  public HitRateRecorder() {
  }

  /**
   * Initialize a HitRateRecorder and start the sampling thread, which samples
   * the total hits and total misses every interval.
   * 
   * @param name
   *          name for Timer thread, which can be useful for debugging
   * @param interval
   *          how often to take a hit rate sample, in ms
   */
  public HitRateRecorder(String name, int interval) {
    // initialize the hit rate counts to 0
    this();

    // schedule the sampling thread
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // Locks the same monitor as the synchronized getters, so the sample time and both counts
        // change together as seen by readers.
        synchronized (HitRateRecorder.this) {
          lastSampleTime = new Date();
          // Hits and misses are read one after another while recordLookup keeps running without
          // the lock, so a sample can fall between two increments.
          recentTotalHits = totalHits.get();
          recentTotalMisses = totalMisses.get();

          // if there were waiters, notify them here for getting a synchronous
          // read.
          if (latch != null) {
            // The latch is never reset here, so later runs keep counting down a latch that may
            // already be at zero until setLatch replaces it.
            latch.countDown();
          }
        }
      }
    };
    // A daemon thread, so it does not keep the JVM alive. The first sample is taken immediately
    // (delay 0), then one every interval ms.
    sampleTimer = new Timer(getClass().getName() + "-" + name, true);
    sampleTimer.schedule(timerTask, 0, interval);
  }

  public void stop() {
    sampleTimer.cancel();
  }

  public void recordLookup(boolean hit) {
    if (hit) {
      totalHits.incrementAndGet();
    } else {
      totalMisses.incrementAndGet();
    }
  }

  /**
   * @return total number of hits since initialization.
   */
  public int getTotalHits() {
    return totalHits.get();
  }

  /**
   * @return ratio of hits to total lookups (i.e. lookups must be > 0); or
   *         {@link Double#NaN} if there have been no lookups.
   */
  public double getTotalHitRate() {
    // The sum is read again for the division, so a lookup made in between can change the
    // denominator.
    if (totalHits.get() + totalMisses.get() == 0) {
      return Double.NaN;
    } else {
      return ((double) totalHits.get() / (double) (totalHits.get() + totalMisses
          .get()));
    }
  }

  /**
   * @return total number of misses since initialization.
   */
  public int getTotalMisses() {
    return totalMisses.get();
  }

  /**
   * @return total number of lookups since initialization.
   */
  public int getTotal() {
    return totalHits.get() + totalMisses.get();
  }

  /**
   * @return ratio of hits to lookups since the most recent sample (i.e.
   *         lookups must be > 0); or {@link Double#NaN} if there have been no
   *         lookups.
   */
  public synchronized double getRecentHitRate() {
    if (getRecent() == 0) {
      return Double.NaN;
    } else {
      return (double) (totalHits.get() - recentTotalHits) / getRecent();
    }
  }

  /**
   * @return number of lookups since the most recent sample time; if no sample
   *         has been taken, then the count since initialization.
   */
  public synchronized int getRecent() {
    // The recent count covers lookups since the last timer sample, not since the last call to this
    // method.
    return (totalHits.get() + totalMisses.get())
        - (recentTotalHits + recentTotalMisses);
  }

  /**
   * @return sample time for most recent period; null if no samples taken
   */
  public synchronized Date getRecentSinceTime() {
    return lastSampleTime;
  }

  /*
   * Sets an internal count down latch. Whoever calls the method can wait on
   * the countdown latch. Once the code sweeps and takes a sample, it will
   * count down. This allows a caller to wait for a sweep if it so needs to.
   */
  protected void setLatch(CountDownLatch latch) {
    this.latch = latch;
  }
}
