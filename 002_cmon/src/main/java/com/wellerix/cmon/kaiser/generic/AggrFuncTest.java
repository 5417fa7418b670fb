/*
 * Checks that each aggregation function reduces a fixed five-value array to the expected number
 * and gives 0.0 for an empty array. It also checks that from() maps every descriptor aggregation
 * function to an AggrFunc with the same name.
 */
package com.wellerix.cmon.kaiser.generic;

import com.wellerix.csd.descriptors.health.CsdAggregationFunction;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

/**
 *  Test the aggregate functions.
 */
public class AggrFuncTest {
  /**
   * Values 1 to 5 give max 5, min 1, sum 15, last 5 and average 15 / 5 = 3.
   */
  private double[] values = new double[] { 1.0, 2.0, 3.0, 4.0, 5.0 };
  private double[] noValues = new double[0];

  @Test
  public void testMax() {
    assertEquals(5.0, AggrFunc.MAX.aggregate(values), 0.01);
    // An empty input is expected to yield 0.0, not an exception.
    assertEquals(0.0, AggrFunc.MAX.aggregate(noValues), 0.01);
  }

  @Test
  public void testMin() {
    assertEquals(1.0, AggrFunc.MIN.aggregate(values), 0.01);
    assertEquals(0.0, AggrFunc.MIN.aggregate(noValues), 0.01);
  }

  @Test
  public void testAvg() {
    assertEquals(3.0, AggrFunc.AVG.aggregate(values), 0.01);
    assertEquals(0.0, AggrFunc.AVG.aggregate(noValues), 0.01);
  }

  @Test
  public void testLast() {
    assertEquals(5.0, AggrFunc.LAST.aggregate(values), 0.01);
    assertEquals(0.0, AggrFunc.LAST.aggregate(noValues), 0.01);
  }

  @Test
  public void testSum() {
    assertEquals(15.0, AggrFunc.SUM.aggregate(values), 0.01);
    assertEquals(0.0, AggrFunc.SUM.aggregate(noValues), 0.01);
  }

  @Test
  public void testFrom() {
    // Loops over every descriptor constant, so a constant that from() cannot map to a same-named
    // AggrFunc fails the test.
    for (CsdAggregationFunction csdFunc : CsdAggregationFunction.values()) {
      final AggrFunc func = AggrFunc.from(csdFunc);
      assertEquals(csdFunc.name(), func.name());
    }
  }

}
