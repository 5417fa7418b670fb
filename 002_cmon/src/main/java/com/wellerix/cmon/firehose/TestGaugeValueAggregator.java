/*
 * Tests GaugeValueAggregator, which keeps the latest value per key and sums those updated within
 * five minutes of the query time. Entries older than that are removed when getAggregate runs, so
 * later reads and size reflect the removal.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestGaugeValueAggregator {

  @Test
  public void testGaugeValueAggregator() {
    GaugeValueAggregator<String> agg = new GaugeValueAggregator<String>(Duration.standardMinutes(5));
    assertEquals("Initial value is zero", 0.0, agg.getAggregate(minute(0)), 0.001);

    agg.push("A", minute(0), 1.0);
    agg.push("B", minute(0), 2.0);
    agg.push("C", minute(0), 3.0);

    // 1 + 2 + 3 = 6 at minute 1, which is within tolerance of minute 0.
    assertEquals("Initial total", 6.0, agg.getAggregate(minute(1)), 0.001);

    // Old value should be ignored
    agg.push("A", minute(-1), 55.0);
    assertEquals("Values in the past should not change anything", 6.0, agg.getAggregate(minute(1)), 0.001);

    // At minute 10 every entry is ten minutes old, so the total is 0 and the entries are removed.
    // The pushes below start afresh.
    assertEquals("If all values are out of tolerance range, nothing to see", 0.0, agg.getAggregate(minute(10)), 0.001);
    
    // An update
    agg.push("A", minute(1), 3.0);
    agg.push("B", minute(1), 3.0);
    agg.push("C", minute(1), 3.0);

    // The latest values give 3 + 3 + 3 = 9, and the mean is 9 / 3 = 3.
    assertEquals("Updated average", 9.0, agg.getAggregate(minute(2)), 0.001);
    assertEquals("Correct mean", 3.0, agg.getAverage(minute(2)), 0.001);
  }

  /**
   * Static so TestAverageValueAggregator can import it.
   */
  public static Instant minute(int n) {
    Instant start = new Instant(new DateTime(2010, 1, 1, 1, 0, 0, 0));
    return start.plus(Duration.standardMinutes(n));
  }

  @Test
  public void testExpirationAndRemoval() {
    GaugeValueAggregator<String> agg = new GaugeValueAggregator<String>(Duration.standardMinutes(5));

    agg.push("A", minute(0), 1.0);
    agg.push("B", minute(0), 1.0);
    assertEquals("Initial total", 2.0, agg.getAggregate(minute(1)), 0.001);
    
    // verify in the future we get no results and everything is removed.
    agg.getAggregate(minute(7));
    assertEquals("Everyone expired", 0.0, agg.getAggregate(minute(1)), 0.001);
    assertEquals(0, agg.size());
    
    // verify things are added and trimmed when they should be
    agg.push("A", minute(8), 1.0);
    assertEquals(1, agg.size());

    // At minute 12, A is four minutes old and counts. At minute 14 it is six minutes old and is
    // removed.
    assertEquals("Everyone expired, but this time earlier", 1.0, agg.getAggregate(minute(12)), 0.001);
    assertEquals("Everyone expired, but this time earlier", 0.0, agg.getAggregate(minute(14)), 0.001);
    assertEquals(0, agg.size());

    agg.push("A", minute(14), 1.0);
    assertEquals(1, agg.size());
    agg.remove("A");
    assertEquals(0, agg.size());
  }
}
