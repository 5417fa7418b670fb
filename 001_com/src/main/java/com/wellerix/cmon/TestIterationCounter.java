/*
 * Checks that IterationCounter counts start/stop pairs and sums their durations: ten pairs around
 * one-millisecond sleeps give a count of 10 and at least 10 ms.
 */
package com.wellerix.cmon;

import org.junit.Assert;
import org.junit.Test;

public class TestIterationCounter {

  @Test
  public void testIterationCounter() throws InterruptedException {

    IterationCounter counter = new IterationCounter();

    for (int ii = 0; ii < 10; ++ii) {
      counter.start();
      Thread.sleep(1);
      counter.stop();
    }

    Assert.assertTrue(counter.getTotalDurationMillis() >= 10);
    Assert.assertEquals(10, counter.getCount());

  }
}
