package com.wellerix.ipe.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suggests the cut points of a histogram over a set of values. Bins are linear, with a width of
 * 1, 2, 3 or 5 times a power of ten (at least 1 for whole numbers), unless the values span several orders of magnitude, in which
 * case the cut points are powers of ten. The width is the smallest one that splits the span from
 * zero to the values into at most {@code maxBins - 2} bins and whose cut points leave at most that
 * many bins between them, leaving room for the open bins at both ends. The cut points run from
 * the last bin boundary below the smallest value (the next one when the smallest value lies on a
 * boundary: it starts the open bin below the first cut point) to the first one above the largest
 * value.
 */
public class HistogramHelper {
  private static final Logger LOG = LoggerFactory.getLogger(HistogramHelper.class);

  /** Values spanning at least this ratio (largest over smallest) get exponential bins. */
  private static final double EXPONENTIAL_RATIO = 1000;
  private static final double[] NICE_STEPS = {1, 2, 3, 5};

  public enum BinScale {
    LINEAR,
    EXPONENTIAL,
    CUSTOM
  }

  /**
   * Cut points with the scale that produced them; the scale value is the bin width for linear
   * bins, the base for exponential ones and null for custom ones.
   */
  public static class CutPointsInfo {
    private final List<Double> cutPoints;
    private final BinScale binScale;
    private final Double scaleValue;

    public CutPointsInfo(List<Double> cutPoints, BinScale binScale, Double scaleValue) {
      Preconditions.checkNotNull(cutPoints);
      Preconditions.checkNotNull(binScale);
      this.cutPoints = cutPoints;
      this.binScale = binScale;
      this.scaleValue = scaleValue;
    }

    public List<Double> getCutPoints() {
      return cutPoints;
    }

    public BinScale getBinScale() {
      return binScale;
    }

    public Double getScaleValue() {
      return scaleValue;
    }
  }

  /**
   * Suggests cut points giving at most {@code maxBins} bins over the values. No cut points are
   * suggested when all values are equal.
   */
  public static CutPointsInfo getSuggestedCutPoints(Collection<Double> values, int maxBins,
      String attributeName) {
    Preconditions.checkNotNull(values);
    Preconditions.checkArgument(maxBins > 0);
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    boolean wholeNumbers = true;
    for (Double v : values) {
      if (v == null || v.isNaN() || v.isInfinite()) {
        continue;
      }
      min = Math.min(min, v);
      max = Math.max(max, v);
      wholeNumbers &= v == Math.rint(v);
    }
    // No finite values at all (empty input, or only null, NaN or infinite ones) leaves min above
    // max; equal values leave no span to cut.
    if (min > max || min == max) {
      return new CutPointsInfo(ImmutableList.<Double>of(), BinScale.LINEAR, null);
    }

    // Values below 1 are compared against 1, so min 0.5 and max 2000 give exponential bins, while
    // min 5 and max 4000 stay linear.
    if (min >= 0 && max >= EXPONENTIAL_RATIO * Math.max(min, 1)) {
      ImmutableList.Builder<Double> cuts = ImmutableList.builder();
      // First power of ten strictly above min: min 250 gives 1000, and so does min 100, since a
      // min on a boundary falls in the open bin below.
      double p = min < 1 ? 1 : Math.pow(10, Math.floor(Math.log10(min)) + 1);
      while (p <= max) {
        cuts.add(p);
        p *= 10;
      }
      // The loop leaves p at the first power above max, which closes the last bin.
      cuts.add(p);
      return new CutPointsInfo(cuts.build(), BinScale.EXPONENTIAL, 10d);
    }

    // The span always reaches zero: values 5 to 95 give an extent of 95.
    double extent = Math.max(max, 0) - Math.min(min, 0);
    // At least one inner bin, even for maxBins of 1 or 2.
    int innerBins = Math.max(1, maxBins - 2);
    // Extent 95 over 8 inner bins gives 11.875, so the search starts at magnitude 10.
    double magnitude = Math.pow(10, Math.floor(Math.log10(extent / innerBins)));
    if (wholeNumbers) {
      // Bins of whole numbers are at least 1 wide.
      magnitude = Math.max(magnitude, 1);
    }
    while (true) {
      for (double nice : NICE_STEPS) {
        double step = nice * magnitude;
        // The 1e-9 slack makes a min that is a multiple of step, up to rounding, count as lying on
        // a boundary. Min 5 and step 20 give first 0 and the cuts 0, 20, ..., 100; step 10 was
        // rejected first because 95 / 10 exceeds 8.
        double k = Math.floor(min / step + 1e-9);
        double first = (Math.abs(k * step - min) <= 1e-9 * step ? k + 1 : k) * step;
        // The multiples of step from first, up to the first one above the largest value.
        long numCuts = (long) Math.floor((max - first) / step) + 2;
        // A step wider than the extent always passes, so the loop ends.
        if (extent / step <= innerBins * (1 + 1e-9)
            && (numCuts - 1 <= innerBins || step > extent)) {
          ImmutableList.Builder<Double> cuts = ImmutableList.builder();
          for (long i = 0; i < numCuts; i++) {
            cuts.add(round(first + i * step, step));
          }
          LOG.debug("Linear cut points for {}: width {}", attributeName, step);
          return new CutPointsInfo(cuts.build(), BinScale.LINEAR, round(step, step));
        }
      }
      // No nice step at this magnitude fits; try ten times wider.
      magnitude *= 10;
    }
  }

  /** Removes the floating point noise of multiples of a decimal step. */
  private static double round(double value, double step) {
    // Keeps one decimal past the step's leading digit: step 0.02 rounds to 0.001, and step 20
    // rounds to whole numbers.
    double digits = Math.max(0, -Math.floor(Math.log10(step)) + 1);
    double scale = Math.pow(10, digits);
    return Math.round(value * scale) / scale;
  }
}
