package com.wellerix.cmon;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to compute the approximate rate of events.
 */
public abstract class RateMonitor {

  static final int DEFAULT_PERIOD = 2000;
  static final double DEFAULT_DECAY = 0.5;

  static final Logger LOG = LoggerFactory.getLogger(RateMonitor.class);

  private Timer timer;
  private int periodMs;
  private double rate = 0.0;
  // weight of the newest sample in the exponential moving average
  private double decay;
  private double maxRate = 0.0;
  private String name;

  /**
   * Construct a RateMonitor.
   *
   * @param name give the monitor a name.
   */
  public RateMonitor(String name) {
    this(name, DEFAULT_PERIOD, DEFAULT_DECAY);
  }

  /**
   * Construct a RateMonitor with the specified parameter.
   *
   * @param name give the monitor a name.
   * @param periodMs specifies how often to sample the count.
   * @param decay the decay rate for computing the exponential moving average.
   */
  public RateMonitor(String name, int periodMs, double decay) {
    final boolean IS_DAEMON = true;
    this.name = name;
    this.periodMs = periodMs;
    this.decay = decay;
    // daemonize
    timer = new Timer(name, IS_DAEMON);
  }

  /**
   * Return the cumulative event count.
   *
   * @return the cumulative event count.
   */
  protected abstract long getEventCount();

  /**
   * Return the current rate.
   *
   * @return the current rate.
   */
  public double getRate() {
    return rate;
  }

  /**
   * Return the max rate.
   *
   * @return the max rate.
   */
  public double getMaxRate() {
    return maxRate;
  }

  /**
   * Start the timer for computing the rate.
   */
  public void start() {
    TimerTask task = new TimerTask() {
      private long lastTs = 0L;
      private long lastCnt = 0L;

      public void run() {
        long currTs = System.currentTimeMillis();
        long currCnt = getEventCount();
        // The first run only records a baseline, and a run in the same millisecond is skipped so
        // the divisor is never zero.
        if (lastTs != 0L && currTs != lastTs) {
          // Events per second over the last interval; 50 events in 2000 ms gives 50 * 1000.0 /
          // 2000 = 25.0.
          double rate = (currCnt - lastCnt) * 1000.0 / (currTs - lastTs);
          // With decay 0.5, an old average of 10 and a new sample of 30 give 10 * 0.5 + 30 * 0.5 =
          // 20.
          double expAvg = RateMonitor.this.rate * (1.0-decay) + rate * decay;
          RateMonitor.this.rate = expAvg;
          if (expAvg > maxRate) maxRate = expAvg;
        }
        lastTs = currTs;
        lastCnt = currCnt;
      }
    };
    final int DELAY = 0;
    // Runs on the daemon timer thread, so rate and maxRate are written from that thread and read
    // here without locking.
    timer.schedule(task, DELAY, periodMs);
  }

  /**
   * Stop the timer.
   */
  public void stop() {
    // A cancelled Timer cannot be scheduled again, so start() after stop() fails.
    timer.cancel();
  }

  public String toString() {
    return String.format(
        "RateMonitor(%s): rate: %f  maxRate: %f",
        name,
        rate,
        maxRate);
  }
}
