/*
 * Tests CounterValueAggregator, which sums the increases of per-key counters pushed with
 * timestamps. The expected totals show the default behaviour. The first value of a key only sets a
 * baseline, and later larger values add their difference. Values that go back in time, decrease,
 * or arrive more than the five-minute tolerance after the key's last update add nothing. Keys left
 * idle past the tolerance are dropped, which the size and checkInvariant calls verify.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestCounterValueAggregator {
  @Test
  public void testCounterValueAggregator() {
    CounterValueAggregator<String> agg =
        new CounterValueAggregator<String>(Duration.standardMinutes(5));
    assertEquals("Initial value is zero", 0.0, agg.getAggregate(), 0.001);

    // Verify we don't get anything the first time we see a counter
    agg.push("A", minute(0), 1.0);
    agg.push("B", minute(0), 2.0);
    agg.push("C", minute(0), 3.0);
    assertEquals("Initial pushes should have had no effect", 0.0, agg.getAggregate(), 0.001);

    // Now we should get the right value
    agg.push("A", minute(1), 2.0);
    agg.push("B", minute(1), 4.0);
    agg.push("C", minute(1), 6.0);
    // Each key rose by its first value: A by 1, B by 2 and C by 3, so the total is 6.
    assertEquals("First increment", 6.0, agg.getAggregate(), 0.001);

    // Push an old value for A, which shouldn't change the result
    agg.push("A", minute(0), 5.0);
    assertEquals("No effect from going back in time", 6.0, agg.getAggregate(), 0.001);

    // B's decreasing value shouldn't change anything
    agg.push("B", minute(2), 0.0);
    assertEquals("No effect from decreasing value", 6.0, agg.getAggregate(), 0.001);

    // C's value should be ignored because its last update was too long ago
    agg.push("C", minute(10), 10.0);
    assertEquals("No effect from new value that's past tolerance", 6.0, agg.getAggregate(), 0.001);

    // C's value should have been reset now
    agg.push("C", minute(11), 11.0);
    // C's baseline is now 10 from minute 10, so 11 adds 1 and the total becomes 7.
    assertEquals("Working after reset", 7.0, agg.getAggregate(), 0.001);
  }

  /**
   * A fixed start instant plus n minutes, so tests can work in whole minutes.
   */
  Instant minute(int n) {
    Instant start = new Instant(new DateTime(2010, 1, 1, 1, 0, 0, 0));
    return start.plus(Duration.standardMinutes(n));
  }
  
  @Test
  public void testExpiration() {
    CounterValueAggregator<String> agg =
        new CounterValueAggregator<String>(Duration.standardMinutes(5));

    agg.push("a", minute(0), 0);
    agg.checkInvariant();
    agg.push("a", minute(1), 1);
    agg.checkInvariant();
    assertEquals(1, agg.size());

    // By minute 10, a has been idle for nine minutes and is dropped, leaving only b. a's earlier
    // increase of 1 still stays in the total.
    agg.push("b", minute(10), 0);
    agg.checkInvariant();
    agg.push("b", minute(11), 1);
    assertEquals(1, agg.size());
    assertEquals("1 from a and 1 from b", 2.0, agg.getAggregate(), 0.001);

    // a returns as a new key, so its value 2 only sets a baseline.
    agg.push("a", minute(12), 2);
    assertEquals(2, agg.size());
    assertEquals("a was expired, so no change", 2.0, agg.getAggregate(), 0.001);
    agg.checkInvariant();

    // This is eight minutes after a's last update, beyond tolerance, so nothing is added.
    agg.push("a", minute(20), 3);
    assertEquals("a was expired, so no change", 2.0, agg.getAggregate(), 0.001);
  }

  @Test
  public void testFirstCount() {
    CounterValueAggregator<String> agg = new CounterValueAggregator<String>(
        Duration.standardMinutes(5),
        CounterValueAggregator.IncludeFirstCounter.YES);

    // With IncludeFirstCounter.YES the first value counts in full.
    agg.push("a", minute(0), 1);
    assertEquals(1.0, agg.getAggregate(), 0.001);
  }

  @Test
  public void testRemoval() {
    CounterValueAggregator<String> agg = new CounterValueAggregator<String>(
        Duration.standardMinutes(5),
        CounterValueAggregator.IncludeFirstCounter.YES);

    agg.push("a", minute(0), 1.0);
    agg.remove("a");
    assertEquals(0, agg.size());
    agg.checkInvariant();
  }

  @Test
  public void testSingleWarningForTimeTravel() {
    CounterValueAggregator<String> agg = new CounterValueAggregator<String>(
        Duration.standardMinutes(5),
        CounterValueAggregator.IncludeFirstCounter.YES);

    agg.push("a", minute(10), 1.0);
    assertFalse(agg.warningSent);
    // A push with an earlier time than the key's last one sets warningSent. The repeated push then
    // runs with the flag already set.
    agg.push("a", minute(0), 1.0);
    assertTrue(agg.warningSent);
    agg.push("a", minute(0), 1.0);
  }
}
