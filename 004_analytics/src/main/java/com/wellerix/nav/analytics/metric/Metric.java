package com.wellerix.nav.analytics.metric;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.validation.constraints.Pattern;

/**
 * A metric made of an operation applied to a field, reported under a display name.
 */
public class Metric {

  /** The name to use for the metric in the results. */
  @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "{analytics.query.metric.displayName.invalid}")
  private final String displayName;

  /** The field name of what to count. */
  @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "{analytics.query.metric.field.invalid}")
  private final String field;

  /** The operation to use. */
  private final MetricOperation op;

  public Metric(@JsonProperty("displayName") @JsonAlias("displayname") String displayName,
      @JsonProperty("operation") MetricOperation op,
      @JsonProperty("field") String field) {
    // Only the operation is required; hashCode calls op.hashCode() without a null check, so a null
    // op would fail there.
    Preconditions.checkNotNull(op);

    this.displayName = displayName;
    this.op = op;
    this.field = field;
  }

  public MetricOperation getOperation() {
    return op;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getField() {
    return field;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Metric metric = (Metric) o;

    // Null-tolerant comparison: two null display names or fields count as equal.
    return !(displayName != null ? !displayName.equals(metric.displayName) : metric.displayName != null)
        && !(field != null ? !field.equals(metric.field) : metric.field != null)
        && op == metric.op;

  }

  @Override
  public int hashCode() {
    // A null field is skipped rather than folded in, so equal metrics still share a hash.
    int result = op.hashCode();
    if (displayName != null) {
      result = 31 * result + displayName.hashCode();
    }
    if (field != null) {
      result = 31 * result + field.hashCode();
    }
    return result;
  }
}
