/*
 * Filter carrying min and max bounds of any JSON type for its field, either of which may be null;
 * equality and hashing extend the base field and exclude checks with null-safe comparisons of both
 * bounds.
 */
package com.wellerix.nav.analytics.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Filter on a range of values from a field.
 */
public class RangeFilter extends AbstractFilter {

  private Object min;
  private Object max;

  public RangeFilter(@JsonProperty("field") String field,
                     @JsonProperty("min") Object min,
                     @JsonProperty("max") Object max,
                     @JsonProperty("exclude") boolean exclude
  ) {
    super(field, exclude);
    this.min = min;
    this.max = max;
  }

  @Override
  public String getType() {
    return "RANGE";
  }

  public Object getMin() {
    return min;
  }

  public Object getMax() {
    return max;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }

    // The cast cannot fail because super.equals has already confirmed the same class.
    RangeFilter that = (RangeFilter) o;

    if (max != null ? !max.equals(that.max) : that.max != null) {
      return false;
    }
    if (min != null ? !min.equals(that.min) : that.min != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Null bounds are skipped rather than counted as zero, so a filter with only min 5 and one
    // with only max 5 on the same field hash alike; equals still tells them apart.
    if (min != null) result = 31 * result + min.hashCode();
    if (max != null) result = 31 * result + max.hashCode();
    return result;
  }
}
