/*
 * Describes a numeric grouping bin over start to stop. It is defined either by a step size or by a
 * bin count, and each is derived from the other when needed. The constructor computes numBins from
 * a given step, while getEdges computes a step from numBins when no step was given, then emits
 * long-valued edges. Equality and hashing extend the base Bin comparison with the four numeric
 * fields.
 */
package com.wellerix.nav.analytics.groupby;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Can be a bin of length one, in which case we have a scalar. That allows comparisons of specific timestamps, numbers,
 * etc.
 */
public class RegularBin extends Bin {

  private final Number start;
  private final Number stop;
  private final Number step;
  private final Number numBins;

  public RegularBin(@JsonProperty("field") String field,
                    @JsonProperty("displayName") String displayName,
                    @JsonProperty("start") Number start,
                    @JsonProperty("stop") Number stop,
                    @JsonProperty("step") Number step,
                    @JsonProperty("other") OtherBinOption other,
                    @JsonProperty("numBins") Number numBins) {
    super(field, displayName, other);

    this.start = start;
    this.stop = stop;
    if (step == null) {
      // On this path start and stop are not checked here, though getEdges later reads them.
      Preconditions.checkNotNull(numBins, "Must specify either numBins or step size");
      this.numBins = numBins;
    } else {
      Preconditions.checkNotNull(start);
      Preconditions.checkNotNull(stop);
      Preconditions.checkArgument(step.longValue() > 0, "Step size must be positive");
      // Integer division truncates, so start 0, stop 10, step 3 stores numBins 3.
      this.numBins = (stop.longValue() - start.longValue()) / step.longValue();
    }
    this.step = step;
  }

  public Number getStart() {
    return start;
  }

  public Number getStop() {
    return stop;
  }

  public Number getStep() {
    return step;
  }

  public Number getNumBins() {
    return numBins;
  }

  @JsonIgnore
  @Override
  public List<?> getEdges() {
    List<Number> edges = Lists.newArrayList();
    // Without a step, numBins bins of equal whole size (rounded up), the last one cut at stop.
    long stepSize = step != null ? step.longValue()
        : (stop.longValue() - start.longValue() + numBins.longValue() - 1) / numBins.longValue();
    // Example without a step: start 0, stop 10, numBins 3 gives stepSize (10+2)/3 = 4 and edges 0,
    // 4, 8, with 10 appended below.
    for (Long nextVal = start.longValue(); nextVal < stop.longValue(); nextVal = nextVal + stepSize) {
      edges.add(nextVal);
    }
    // The loop adds only values below stop, so this appends stop as the closing edge. When start
    // equals stop the result is just [stop], the length-one scalar case.
    if (!edges.contains(stop.longValue())) {
      edges.add(stop.longValue());
    }
    return edges;
  }

  @Override
  public String getType() {
    return "REGULAR_BIN";
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }

    RegularBin that = (RegularBin) o;

    // Both constructor paths set numBins, so built instances compare all four fields here,
    // treating two nulls as equal.
    if (numBins != null) {
      return numBins.equals(that.numBins)
          && !(step != null ? !step.equals(that.step) : that.step != null)
          && !(start != null ? !start.equals(that.start) : that.start != null)
          && !(stop != null ? !stop.equals(that.stop) : that.stop != null);
    }
    return step.equals(that.step) && !(start != null ? !start.equals(that.start) : that.start != null) && !(stop != null ? !stop.equals(that.stop) : that.stop != null);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Folds the same fields as equals with the usual 31 multiplier, counting null as 0.
    result = 31 * result + (start != null ? start.hashCode() : 0);
    result = 31 * result + (stop != null ? stop.hashCode() : 0);
    result = 31 * result + (step != null ? step.hashCode() : 0);
    result = 31 * result + (numBins != null ? numBins.hashCode() : 0);
    return result;
  }
}
