/*
 * Checks the windowed weighted average kept by AverageValueAggregator over a five-minute
 * tolerance. Each push carries a context key, a time, a value and a fourth number, and the
 * expected results treat that fourth number as a weight.
 */
package com.wellerix.cmon.firehose;

import static com.wellerix.cmon.firehose.TestGaugeValueAggregator.minute;
import static org.junit.Assert.assertEquals;

import org.joda.time.Duration;
import org.junit.Test;

public class TestAverageValueAggregator {

  private final static double EPSILON = 1e-10;
  
  @Test
  public void testAverageValueAggregator() {
    AverageValueAggregator<String> agg = 
        new AverageValueAggregator<String>(Duration.standardMinutes(5));
    assertEquals("Initially zero", 0.0, agg.getAggregate(minute(0)), EPSILON);
    
    agg.push("A", minute(1), 1.0, 2);
    agg.push("B", minute(4), 2.0, 4);
    agg.push("C", minute(4), 3.0, 2);
    // (1×2 + 2×4 + 3×2) / (2 + 4 + 2) = 16 / 8 = 2.0.
    assertEquals("Average updated", 2.0, agg.getAggregate(minute(4)), EPSILON);
    // At minute 8, A (pushed at minute 1) is more than five minutes old, leaving (2×4 + 3×2) / (4
    // + 2) = 14/6 = 28/12.
    assertEquals("Context A dropped off", 28.0/12.0, agg.getAggregate(minute(8)), EPSILON);
  }

}
