/*
 * Checks that TimeSeriesQueryCounters freezes its per-thread counters once finalizeCounters runs:
 * values read afterwards are non-negative, carry the calling thread's id and do not change later.
 */
package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters.ThreadCounters;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

public class TestTimeSeriesQueryCounters {
  private TimeSeriesQueryCounters counters;

  @Before
  public void setUp() {
    Instant now = Instant.now();
    Duration duration = Duration.standardMinutes(5);
    // Counters for a five-minute window ending at the current instant.
    counters = new TimeSeriesQueryCounters("default_query", duration,
        now.minus(duration), now);
  }

  @Test
  public void testThreadCounters() throws InterruptedException {
    // finalizeCounters has to run before getThreadCounters, so both reads below see the frozen
    // snapshot taken on this thread.
    counters.finalizeCounters();
    ThreadCounters diffResult = counters.getThreadCounters();
    assertTrue(diffResult.blockedCount >= 0);
    assertTrue(diffResult.blockedTimeNanos >= 0);
    assertTrue(diffResult.waitedCount >= 0);
    assertTrue(diffResult.waitedTimeNanos >= 0);
    assertEquals(Thread.currentThread().getId(), diffResult.threadId);
    assertTrue(diffResult.totalCpuTimeNanos >= 0);
    assertTrue(diffResult.userCpuTimeNanos >= 0);
    // Once finalized, the counters must not change any more.
    Thread.sleep(1);
    // This read comes at least 1 ms after the first, and every field must equal the first read.
    ThreadCounters diffResult2 = counters.getThreadCounters();

    assertEquals(diffResult.blockedCount, diffResult2.blockedCount);
    assertEquals(diffResult.blockedTimeNanos,
        diffResult2.blockedTimeNanos);
    assertEquals(diffResult.waitedCount, diffResult2.waitedCount);
    assertEquals(diffResult.waitedTimeNanos,
        diffResult2.waitedTimeNanos);
    assertEquals(diffResult.totalCpuTimeNanos,
        diffResult2.totalCpuTimeNanos);
    assertEquals(diffResult.userCpuTimeNanos,
        diffResult2.userCpuTimeNanos);
    assertEquals(diffResult.threadId, diffResult2.threadId);
  }
}
