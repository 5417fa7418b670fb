package com.wellerix.cmf.tsquery;

/**
 * The comparison operators of tsquery filters.
 */
public enum Comparator {
  EQUAL("="),
  NOT_EQUAL("!="),
  LESS("<"),
  LESS_EQUAL("<="),
  GREATER(">"),
  GREATER_EQUAL(">="),
  /**
   * RLIKE is neither an equality nor an ordering comparator; both tests are false for it.
   */
  RLIKE("rlike");

  private final String comparator;

  /**
   * The string is the operator as written, and FilterEntityAttribute prints it back.
   */
  Comparator(String comparator) {
    this.comparator = comparator;
  }

  /** = and !=. */
  public boolean isEqualityComparator() {
    return this == EQUAL || this == NOT_EQUAL;
  }

  /** <, <=, > and >=. */
  public boolean isOrderingComparator() {
    return this == LESS || this == LESS_EQUAL || this == GREATER || this == GREATER_EQUAL;
  }

  /** The operator as written in a tsquery. */
  public String getComparator() {
    return comparator;
  }
}
