/*
 * Counts x,y pairs into a grid whose two axes are bucketed independently. The constructor finds
 * each axis's min and max and asks proposeBounds for rounded bucket bounds, then increments
 * matrix[xBucket][yBucket] once per pair. The getters expose the counts as nested lists, one row
 * per x bucket, and the bucket edges for each axis.
 */
package com.wellerix.cmon.tree.db;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoDimensionalHistogram {

  // Minimum number of buckets (per-axis) in the histogram.
  private static final int MIN_BUCKETS = 4;
  private static Logger LOG = LoggerFactory.getLogger(TwoDimensionalHistogram.class);

  /**
   * Counts indexed [x bucket][y bucket]; every row has the same length.
   */
  private int[][] matrix;
  /**
   * Each list holds buckets + 1 edges.
   */
  private List<Double> xBoundsList;
  private List<Double> yBoundsList;

  /**
   * Pair of x and y values for the histogram.
   */
  public static class DoublePair {
    public double x;
    public double y;

    public DoublePair(Double x, Double y) {
      this.x = x;
      this.y = y;
    }

    public static DoublePair of(double x, double y) {
      return new DoublePair(x, y);
    }
  }

  /**
   * Creates a histogram from the input list of x,y values.
   */
  public TwoDimensionalHistogram(List<DoublePair> pairs) {

    // Empty input gives a single zero cell, with both axes' edges at [0.0, 0.0].
    if (pairs.size() == 0) {
      matrix = new int[1][1];
      matrix[0][0] = 0;
      xBoundsList = Lists.newArrayList(0.0, 0.0);
      yBoundsList = Lists.newArrayList(0.0, 0.0);
      return;
    }
    DoublePair first = pairs.get(0);

    double minX = first.x;
    double maxX = first.x;
    double minY = first.y;
    double maxY = first.y;
    for (DoublePair p : pairs) {
      minX = Math.min(minX, p.x);
      maxX = Math.max(maxX, p.x);
      minY = Math.min(minY, p.y);
      maxY = Math.max(maxY, p.y);
    }
    Bounds xBounds = proposeBounds(minX, maxX);
    Bounds yBounds = proposeBounds(minY, maxY);

    matrix = new int[xBounds.buckets][yBounds.buckets];
    // fill matrix
    for (DoublePair p : pairs) {
      int bucketX = xBounds.bucket(p.x);
      int bucketY = yBounds.bucket(p.y);
      matrix[bucketX][bucketY]++;
    }

    // Set public access, fixed boundaries.
    xBoundsList = xBounds.makeBoundsList();
    yBoundsList = yBounds.makeBoundsList();
  }

  static class Bounds {
    // [min, max)
    double min;
    double max;

    int buckets;

    static Bounds of(double min, double max, int buckets) {
      Bounds b = new Bounds();
      b.min = min;
      b.max = max;
      b.buckets = buckets;
      return b;
    }

    @Override public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof Bounds)) {
        return false;
      }
      Bounds o = (Bounds) obj;
      return (o.min == min && o.max == max && o.buckets == buckets);
    }

    int bucket(double value) {
      // Scales the value's offset into [0, buckets) and then clamps it, so value == max lands in
      // the last bucket and values outside the range fall into the edge buckets. Example with [0,
      // 50) and 5 buckets: 47 gives floor(5 * 47 / 50) = 4.
      int b = (int) Math.floor((buckets * (value - min)) / (max - min));
      b = Math.min(buckets - 1, b);
      b = Math.max(0, b);
      return b;
    }

    List<Double> makeBoundsList() {
      List<Double> ret = Lists.newArrayList();
      // With [0, 50) and 5 buckets, the step is 10 and the list is 0, 10, 20, 30, 40, 50.
      double xStep = (max - min) / buckets;
      for (int i = 0; i <= buckets; i++) {
        ret.add(min + i * xStep);
      }
      return ret;
    }

    @Override public String toString() {
      return MoreObjects.toStringHelper(this).add("min", min).add("max", max).add("buckets", buckets).toString();
    }
  }

  /**
   * Proposes bucket bounds covering [min, max], aligned to a power-of-ten step derived from the range.
   * The bounds may extend beyond the input values. If min equals max, a single bucket is returned;
   * otherwise the bucket count is doubled until it reaches at least MIN_BUCKETS.
   */
  static Bounds proposeBounds(double min, double max) {
    if (min == max) {
      // Equal values that are non-positive get one bucket of width 1, e.g. (0, 0) gives [0, 1).
      // Otherwise the right edge moves above the value by its power of ten, e.g. (7, 7) has step 1
      // and ceil(7) = 7, which is bumped to give [7, 8).
      if (min <= 0) {
        return Bounds.of(min, min + 1, 1);
      }
      double log = Math.log10(min);
      log = Math.floor(log);
      double step = Math.pow(10, log);
      double rightEdge = step * Math.ceil(max / step);
      if (rightEdge <= max) {
        rightEdge += step;
      }
      return Bounds.of(min, rightEdge, 1);
    }

    // Example (3, 47): range 44, step 10, left edge 0, right edge 50, so 5 buckets. For (0, 10),
    // the right edge 10 equals max and moves to 20, giving 2 buckets, which are doubled to 4.
    double range = max - min;
    double log = Math.log10(range);
    log = Math.floor(log);
    double step = Math.pow(10, log);
    double leftEdge = step * Math.floor(min / step);
    double rightEdge = step * Math.ceil(max / step);
    if (rightEdge == max) {
      rightEdge += step;
    }

    int buckets = (int) ((rightEdge - leftEdge) / step);
    // Bucket counts outside 1 to 20 are logged and replaced by ten buckets over [min - 1, max +
    // 1).
    if (buckets > 20 || buckets < 1) {
      LOG.error("Unexpected boundary calculation: {} {}", min, max);
      return Bounds.of(min - 1, max + 1, 10);
    }

    while (buckets < MIN_BUCKETS) {
      buckets *= 2;
    }
    return Bounds.of(leftEdge, rightEdge, buckets);
  }

  public List<Double> getXBounds() {
    return xBoundsList;
  }

  public List<Double> getYBounds() {
    return yBoundsList;
  }

  public List<List<Integer>> getAsList() {
    List<List<Integer>> ret = Lists.newArrayListWithExpectedSize(matrix.length);

    for (int i = 0; i < matrix.length; i++) {
      // Uses the first row's length for all rows, which holds because every row has the same
      // length and the matrix always has at least one row.
      List<Integer> vals = Lists.newArrayListWithExpectedSize(matrix[0].length);
      for (int j = 0; j < matrix[0].length; j++) {
        vals.add(matrix[i][j]);
      }
      ret.add(vals);
    }
    return ret;
  }

}
