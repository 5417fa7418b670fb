/*
 * Unit tests for GaugeValueAggregator2, which keeps the latest timestamped value for each key and
 * sums or averages those values at a query time. Entries older than the five-minute window given
 * to the constructor are dropped. Each test builds its own aggregator and drives it with push and
 * remove calls at times made by minute. It then checks totals, means and size, and calls
 * checkInvariant after mutations.
 */
package com.wellerix.cmon.firehose;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestGaugeValueAggregator2 {

  @Test
  public void testGaugeValueAggregator() {
    GaugeValueAggregator2<String> agg =
      new GaugeValueAggregator2<String>(Duration.standardMinutes(5));
    // With no entries, the aggregate is expected to be 0.
    Assert.assertEquals("Initial value is zero", 0, agg.getAggregate(minute(0)), 0.001);
    agg.push("A", minute(0), 1.0);
    agg.push("B", minute(0), 2.0);
    agg.push("C", minute(0), 3.0);
    Assert.assertEquals("Initial total", 6.0, agg.getAggregate(minute(1)), 0.001);
    // Push an older down value, that should not change anything
    agg.push("A", minute(-1), 55.0);
    Assert.assertEquals("Values in the past should not change anything",
                        6.0, agg.getAggregate(minute(1)), 0.001);
    // At minute 10 every entry is 10 minutes old, which is past the 5-minute window, so nothing is
    // counted.
    Assert.assertEquals("If all values are" +
                        "out of tolerance range, nothing to see", 0.0, agg.getAggregate(minute(10)), 0.001);
    // Push a new value for all three of them
    agg.push("A", minute(1), 3.0);
    agg.checkInvariant();
    agg.push("B", minute(1), 3.0);
    agg.checkInvariant();
    agg.push("C", minute(1), 3.0);
    agg.checkInvariant();
    Assert.assertEquals("Updated average", 9.0, agg.getAggregate(minute(2)), 0.001);
    Assert.assertEquals("Correct mean", 3.0, agg.getAverage(minute(2)), 0.001);
  }


  /**
   * Offsets are counted from one fixed base instant, so a negative n gives an earlier time, and
   * only differences between calls matter to the tests.
   */
  public static Instant minute(int n) {
    Instant start = new Instant(new DateTime(2010, 1, 1, 1, 0, 0, 0));
    return start.plus(Duration.standardMinutes(n));
  }

  @Test
  public void testExpirationAndRemoval() {
    GaugeValueAggregator2<String> agg =
      new GaugeValueAggregator2<String>(Duration.standardMinutes(5));
    agg.push("A", minute(0), 1.0);
    agg.checkInvariant();
    agg.push("B", minute(0), 1.0);
    agg.checkInvariant();
    Assert.assertEquals("Initial total", 2.0, agg.getAggregate(minute(1)), 0.001);

    // This call is made only for its side effect: the minute 0 entries are 7 minutes old, so they
    // are evicted. The later query at minute 1 therefore still sees 0 and size 0.
    agg.getAggregate(minute(7));
    agg.checkInvariant();
    Assert.assertEquals("Everyone expired", 0, agg.getAggregate(minute(1)), 0.001);
    Assert.assertEquals(0, agg.size());

    agg.push("A", minute(8), 1.0);
    agg.checkInvariant();
    Assert.assertEquals(1, agg.size());
    // An entry newer than the query time still counts. At minute 14 the minute 8 entry is 6
    // minutes old, so it is dropped and size falls to 0.
    Assert.assertEquals("Everyone expired, but this time earlier", 1.0, agg.getAggregate(minute(2)), 0.001);
    Assert.assertEquals("Everyone expired, but this time earlier", 0.0, agg.getAggregate(minute(14)), 0.001);
    Assert.assertEquals(0, agg.size());
    // Test remove too
    agg.push("A", minute(14), 1.0);
    agg.checkInvariant();
    Assert.assertEquals(1, agg.size());
    agg.remove("A");
    agg.checkInvariant();
    Assert.assertEquals(0, agg.size());

    agg.checkInvariant();
  }

  @Test
  public void testGaugeWithCounts() {
    GaugeValueAggregator2<String> agg =
      new GaugeValueAggregator2<String>(Duration.standardMinutes(5));
    // The fourth argument is a count that weights the value: the total is 1*1 + 4*2 = 9, and the
    // average is 9 / (1+2) = 3.
    agg.push("A", minute(0), 1.0, 1);
    agg.checkInvariant();
    agg.push("B", minute(0), 4.0, 2);
    agg.checkInvariant();
    Assert.assertEquals("Initial total", 9.0, agg.getAggregate(minute(1)), 0.001);
    Assert.assertEquals("Initial avg: 4*2, 1 -> 3", 3.0, agg.getAverage(minute(1)), 0.001);

    // Replace A with something with the same relative weight
    agg.push("A", minute(0), 4.0, 2);
    agg.checkInvariant();
    Assert.assertEquals("Updated total", 16.0, agg.getAggregate(minute(1)), 0.001);
    Assert.assertEquals("Updated avg", 4.0, agg.getAverage(minute(1)), 0.001);
    // Remove A...
    agg.remove("A");
    agg.checkInvariant();
    // Only B remains, so the total is 4*2 = 8.
    Assert.assertEquals("Updated total", 8.0, agg.getAggregate(minute(1)), 0.001);
    Assert.assertEquals("Everything expired", 0.0, agg.getAggregate(minute(100)), 0.001);
    // With nothing left, the average is 0/0, so NaN is expected and compared with zero tolerance.
    Assert.assertEquals(Double.NaN, agg.getAverage(minute(100)), 0.0);

  }


}
