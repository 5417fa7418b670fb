package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;

/**
 * A comparison of an attribute with a value, such as {@code roleType = DATANODE} or
 * {@code query_duration > 5s}.
 */
public class FilterEntityAttribute extends Filter {

  /**
   * Not final: setPredicate renames the attribute in place, and getFilterExpression then shows the
   * new name.
   */
  private String predicate;
  private final String value;
  private final Comparator op;
  private final boolean numberValue;
  private final boolean derivedFilter;

  /**
   * A user-written filter whose value is text and is printed quoted.
   */
  public FilterEntityAttribute(String predicate, String value, Comparator op) {
    this(predicate, value, op, false, false);
  }

  /**
   * @param numberValue whether the value was written as a number (it is shown unquoted)
   * @param derivedFilter whether the query engine made the filter
   */
  FilterEntityAttribute(String predicate, String value, Comparator op, boolean numberValue,
      boolean derivedFilter) {
    super(FilterType.ENTITY);
    this.predicate = Preconditions.checkNotNull(predicate);
    this.value = Preconditions.checkNotNull(value);
    this.op = Preconditions.checkNotNull(op);
    this.numberValue = numberValue;
    this.derivedFilter = derivedFilter;
  }

  /** A filter that the query engine adds itself, not one the user wrote. */
  public static FilterEntityAttribute createGeneratedStringFilter(String predicate, String value,
      Comparator op) {
    // Marked derived; the value is treated as text and printed quoted.
    return new FilterEntityAttribute(predicate, value, op, false, true);
  }

  public String getPredicate() {
    return predicate;
  }

  public void setPredicate(String predicate) {
    this.predicate = Preconditions.checkNotNull(predicate);
  }

  public Comparator getOp() {
    return op;
  }

  public String getValue() {
    return value;
  }

  public boolean isDerivedFilter() {
    return derivedFilter;
  }

  /** {@code predicate op "value"}; a value written as a number stays unquoted. */
  @Override
  public String getFilterExpression() {
    // With numberValue, x > 5 prints as x > 5. roleType = DATANODE given as text prints as
    // roleType = "DATANODE".
    return predicate + " " + op.getComparator() + " "
        + (numberValue ? value : "\"" + value + "\"");
  }
}
