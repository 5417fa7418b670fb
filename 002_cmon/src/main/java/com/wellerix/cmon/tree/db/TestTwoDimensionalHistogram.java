/*
 * Unit tests for TwoDimensionalHistogram. The first two tests build it from x,y pairs and check
 * the bounds chosen for each axis and the per-cell counts from getAsList, which is indexed first
 * by x bucket and then by y bucket. The third test checks proposeBounds directly on pairs of
 * minimum and maximum values.
 */
package com.wellerix.cmon.tree.db;

import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

public class TestTwoDimensionalHistogram {
  @Test
  public void testSquareHistogram() {

    TwoDimensionalHistogram h = new TwoDimensionalHistogram(
      Lists.newArrayList(
        TwoDimensionalHistogram.DoublePair.of(1.0, 1.0),
        TwoDimensionalHistogram.DoublePair.of(1.0, 2.0),
        TwoDimensionalHistogram.DoublePair.of(2.0, 1.0),
        TwoDimensionalHistogram.DoublePair.of(2.0, 2.0)
      )
    );

    // Bounds from 1.0 to 3.0 in steps of 0.5 give four buckets per axis. 1.0 falls in bucket 0 and
    // 2.0 in bucket 2, so the four points fill cells (0,0), (0,2), (2,0) and (2,2) once each;
    // other cells are not checked.
    Assert.assertEquals(Lists.newArrayList(1.0, 1.5, 2.0, 2.5, 3.0), h.getXBounds());
    Assert.assertEquals(Lists.newArrayList(1.0, 1.5, 2.0, 2.5, 3.0), h.getYBounds());
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        if ((i == 0 || i == 2) && (j == 0 || j == 2)) {
          Assert.assertEquals(1, h.getAsList().get(i).get(j).intValue());
        }
      }
    }
  }

  @Test
  public void testNoXVariation() {

    TwoDimensionalHistogram h = new TwoDimensionalHistogram(
      Lists.newArrayList(
        TwoDimensionalHistogram.DoublePair.of(1.0, 1.0),
        TwoDimensionalHistogram.DoublePair.of(1.0, 2.0),
        TwoDimensionalHistogram.DoublePair.of(1.0, 1.0),
        TwoDimensionalHistogram.DoublePair.of(1.0, 2.0)
      )
    );

    // With every x equal to 1.0, the x axis gets the single span 1.0 to 2.0, so getAsList has one
    // row; the duplicated points put 2 in y buckets 0 and 2.
    Assert.assertEquals(Lists.newArrayList(1.0, 2.0), h.getXBounds());
    Assert.assertEquals(Lists.newArrayList(1.0, 1.5, 2.0, 2.5, 3.0), h.getYBounds());
    Assert.assertEquals(1, h.getAsList().size());
    for (int i = 0; i < 1; i++) {
      for (int j = 0; j < 4; j++) {
        if (j == 0 || j == 2) {
          Assert.assertEquals(2, h.getAsList().get(i).get(j).intValue());
        }
      }
    }
  }

  @Test
  public void testProposeBounds() {
    // Each expected result encloses both of its inputs. The -1.1 to 9.2 case is expected to jump
    // to the coarse span -10 to 10 with 4 buckets.
    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(-1, 2, 6), TwoDimensionalHistogram.proposeBounds(-0.1, 1.2));
    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(-1, 3, 4), TwoDimensionalHistogram.proposeBounds(-0.1, 2.0));
    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(-1, 9, 10), TwoDimensionalHistogram.proposeBounds(-0.1, 8.0));
    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(-2, 9, 11), TwoDimensionalHistogram.proposeBounds(-1.1, 8.89999));

    Assert.assertEquals("minimum of 4 buckets", TwoDimensionalHistogram.Bounds.of(-10, 10, 4), TwoDimensionalHistogram.proposeBounds(-1.1, 9.2));

    // Equal endpoints give one bucket. The zero case is checked with both integer and double
    // literals, and for 1.1 the lower end stays 1.1 while the upper end is 2.
    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(0, 1, 1), TwoDimensionalHistogram.proposeBounds(0, 0));

    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(0, 1, 1), TwoDimensionalHistogram.proposeBounds(0.0, 0.0));

    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(-1, 0, 1), TwoDimensionalHistogram.proposeBounds(-1.0, -1.0));
    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(1, 2, 1), TwoDimensionalHistogram.proposeBounds(1.0, 1.0));
    Assert.assertEquals(TwoDimensionalHistogram.Bounds.of(1.1, 2, 1), TwoDimensionalHistogram.proposeBounds(1.1, 1.1));
  }
}
