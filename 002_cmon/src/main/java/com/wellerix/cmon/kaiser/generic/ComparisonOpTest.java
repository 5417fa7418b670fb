/*
 * Checks each comparison operator on one true case and one false case, with the left operand
 * passed first. It also checks that from() maps every descriptor operator to a ComparisonOp of the
 * same name.
 */
package com.wellerix.cmon.kaiser.generic;

import com.wellerix.csd.descriptors.health.CsdComparisonOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 *  Test the comparison operators.
 */
public class ComparisonOpTest {
  @Test
  public void testGt() {
    assertTrue(ComparisonOp.GT.compare(1.2, 1.1));
    // Equal operands make GT false, so GT is strict.
    assertFalse(ComparisonOp.GT.compare(1.1, 1.1));
  }

  @Test
  public void testGte() {
    // Equal operands make GTE true, which is where it differs from GT.
    assertTrue(ComparisonOp.GTE.compare(1.1, 1.1));
    assertFalse(ComparisonOp.GTE.compare(1.0, 1.1));
  }

  @Test
  public void testLt() {
    assertTrue(ComparisonOp.LT.compare(1.1, 1.2));
    assertFalse(ComparisonOp.LT.compare(1.1, 1.1));
  }

  @Test
  public void testLte() {
    assertTrue(ComparisonOp.LTE.compare(1.1, 1.1));
    assertFalse(ComparisonOp.LTE.compare(1.2, 1.1));
  }

  @Test
  public void testEq() {
    assertTrue(ComparisonOp.EQ.compare(1.1, 1.1));
    assertFalse(ComparisonOp.EQ.compare(1.1, 1.0));
  }

  @Test
  public void testFrom() {
    // Covering every descriptor constant means that adding one without a same-named ComparisonOp
    // fails this test.
    for (CsdComparisonOperator csdOp : CsdComparisonOperator.values()) {
      final ComparisonOp op = ComparisonOp.from(csdOp);
      assertEquals(op.name(), csdOp.name());
    }
  }
}
