/*
 * Maps a descriptor's aggregation choice onto a function that reduces an array of sampled doubles
 * to one number, with a short label from toString. Each constant overrides aggregate, and from
 * translates the CSD enum value into the matching constant, which callers then apply to a series.
 */
package com.wellerix.cmon.kaiser.generic;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.csd.descriptors.health.CsdAggregationFunction;

import org.apache.commons.math.stat.StatUtils;

public enum AggrFunc {

  AVG("avg") {
    public double aggregate(double[] values) {
      checkNotNull(values);
      // Every constant returns 0 for an empty array instead of calling StatUtils, so callers
      // cannot tell an empty series from a genuine zero aggregate.
      return values.length == 0 ? 0 : StatUtils.mean(values);
    }
  },

  SUM("sum") {
    public double aggregate(double[] values) {
      checkNotNull(values);
      return values.length == 0 ? 0 : StatUtils.sum(values);
    }
  },

  MAX("max") {
    public double aggregate(double[] values) {
      checkNotNull(values);
      return values.length == 0 ? 0 : StatUtils.max(values);
    }
  },

  MIN("min") {
    public double aggregate(double[] values) {
      checkNotNull(values);
      return values.length == 0 ? 0 : StatUtils.min(values);
    }
  },

  LAST("last") {
    public double aggregate(double[] values) {
      checkNotNull(values);
      return values.length == 0 ? 0 : values[values.length - 1];
    }
  };

  private final String label;

  AggrFunc(String label) {
    this.label = checkNotNull(label);
  }

  public abstract double aggregate(double[] values);

  @Override
  public String toString() {
    return label;
  }

  public static AggrFunc from(CsdAggregationFunction csdAggrFunc) {
    checkNotNull(csdAggrFunc);
    switch (csdAggrFunc) {
      case AVG: return AVG;
      case SUM: return SUM;
      case MAX: return MAX;
      case MIN: return MIN;
      case LAST: return LAST;
      // Reached only by a CSD value that has no case above.
      default: throw new IllegalArgumentException("Unknown value " + csdAggrFunc);
    }
  }
}
