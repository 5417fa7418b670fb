package com.wellerix.cmon;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the rate of some event by sampling a counter at regular intervals
 * on a timer. To implement this, the derived class just needs to supply
 * the current value of a cumulative event counter. By design, this timestamps
 * the value being fetched by the timer (not the getEventCnt). Therefore, the
 * derived class needs to ensure that the underlying counter is efficient, and
 * will not block or slow down.
 * 
 * Has a single scaling parameter, decay, which decides how quickly the rate
 * exponentially decays.
 * 
 */
public abstract class RateMonitor {
  static final int DEFAULT_PERIOD = 2000;
  static final double DEFAULT_DECAY = 0.5;

  static final Logger LOG = LoggerFactory.getLogger(RateMonitor.class);

  private int periodMs;
  private Timer timer;
  private double rate = 0;
  private double decay;
  private double maxRate = 0;

  /**
   * @param name a name to be associated with the background timer thread
   */
  public RateMonitor(String name) {
    this(name, DEFAULT_PERIOD, DEFAULT_DECAY);
  }

  /**
   * @param name a name to be associated with the background timer thread
   */
  public RateMonitor(String name, int periodMs, double decay) {
    final boolean IS_DAEMON = true;

    this.periodMs = periodMs;
    this.decay = decay;
    // A daemon thread does not keep the JVM alive. After stop() cancels the timer, start() cannot
    // be called again on it.
    timer = new Timer(name, IS_DAEMON);
  }

  /**
   * Get the current value of the event counter. Needs to be a thread safe
   * operation that will retrieve the value of a constantly updated counter
   * 
   * @return current counter
   */
  protected abstract long getEventCnt();

  /**
   * @return the current exponentially decayed rate.
   */
  public double getRate() {
    // Written only by the timer thread and not synchronized, so callers may see a slightly stale
    // value.
    return rate;
  }

  /**
   * @return the maximum rate observed so far.
   */
  public double getMaxRate() {
    return maxRate;
  }

  /**
   * Start the rate monitor.
   */
  public void start() {
    final int DELAY = 0;

    TimerTask task = new TimerTask() {
      private long lastTs = 0;
      private long lastCnt = 0;

      @Override
      public void run() {
        long currTs = System.currentTimeMillis();
        long currCnt = getEventCnt();

        // A zero interval would divide by zero, so that sample only updates the baseline.
        if ((lastTs != 0) && (currTs != lastTs)) {
          // Events per second. For example, 100 more events over 2000 ms gives 50.0.
          double rate = (currCnt - lastCnt) * 1000.0 / (currTs - lastTs);
          // The new sample gets weight decay and the old rate 1 - decay. With decay 0.5, an old
          // rate of 10 and a sample of 50 give 30.
          double expAvg = RateMonitor.this.rate * (1.0 - decay) + rate * decay;
          RateMonitor.this.rate = expAvg;
          // maxRate tracks the smoothed rate, not the raw samples, and is never reset.
          if (expAvg > maxRate) {
            maxRate = expAvg;
          }
        }
        lastTs = currTs;
        lastCnt = currCnt;
      }
    };

    // Runs at a fixed delay of periodMs after each run starts; the first run only records a
    // baseline, because lastTs is still 0.
    timer.schedule(task, DELAY, periodMs);
  }

  /**
   * Stop the rate monitor.
   */
  public void stop() {
    timer.cancel();
  }
}
