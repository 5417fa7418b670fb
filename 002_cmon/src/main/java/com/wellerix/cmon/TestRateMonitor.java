/*
 * Exercises RateMonitor through subclasses whose getEventCount returns a synthetic cumulative
 * count, growing by one per call or doubling per call. Each test compares getRate after a
 * two-second run with the expected rate.
 */
package com.wellerix.cmon;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class TestRateMonitor {

  static final double ERROR_MARGIN = 0.05;

  static class UniformRateMonitor extends RateMonitor {
    public int total = 0;

    UniformRateMonitor (String id, int updatePeriodMs, double decay) {
      super(id, updatePeriodMs, decay);
    }

    @Override
    protected long getEventCount() {
      // Each poll adds one event, so total ends up equal to the number of getEventCount calls.
      this.total++;
      return this.total;
    }
  }

  @Ignore
  public void testUniformRate() throws InterruptedException {

    final int PERIOD = 100;
    final long SECS = 2;
    double decay = 0.3;

    UniformRateMonitor rm = new UniformRateMonitor("Test", PERIOD, decay);

    rm.start();
    Thread.sleep(SECS * 1000);
    rm.stop();

    // Events per second over the run: about 20 polls in 2 s would give 10.0, checked within 5%,
    // which here is 0.5.
    double expectation = rm.total / (double) SECS;
    Assert.assertEquals(expectation, rm.getRate(), expectation * ERROR_MARGIN);
  }

  static class ExponentialRateMonitor extends RateMonitor {
    public long total = 1;
    public long last = 1;

    public static int GROWTH_RATE = 2;

    ExponentialRateMonitor (String id, int updatePeriodMs, double decay) {
      super(id, updatePeriodMs, decay);
    }

    @Override
    protected long getEventCount() {
      // With GROWTH_RATE 2 the increment equals the previous total, so total runs 1, 2, 4, 8 and
      // last holds the latest increment.
      this.last = this.total * (GROWTH_RATE - 1);
      this.total += this.last;
      return this.total;
    }
  }

  @Ignore
  public void testExponentialAvg() throws InterruptedException {

    final int PERIOD = 100;
    final long SECS = 2;
    double decay = 0.99999;

    ExponentialRateMonitor rm = new ExponentialRateMonitor("Test", PERIOD, decay);

    rm.start();
    Thread.sleep(SECS * 1000);
    rm.stop();

    // The latest increment times 10, matching 1000 ms divided by a PERIOD of 100 ms; the previous
    // increment was half of it, which gives the lower bound.
    double expectationMax = rm.last * 10.0;
    double expectationMin = expectationMax / ExponentialRateMonitor.GROWTH_RATE;
    Assert.assertTrue(expectationMin < rm.getRate());
    Assert.assertTrue(expectationMax > rm.getRate());


    decay = 0.0000000001;
    rm = new ExponentialRateMonitor("Test", PERIOD, decay);

    rm.start();
    Thread.sleep(SECS * 1000);
    rm.stop();

    Assert.assertEquals(0.0, rm.getRate(), 0.01);
  }

  @Test
  public void testDummy()
  {

  }
}
