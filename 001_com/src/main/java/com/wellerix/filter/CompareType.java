/*
 * Enumerates filter comparison operators, each paired with the symbol or word shown for it, and
 * offers fixed subsets suited to string, number and boolean values.
 */
package com.wellerix.filter;

import com.google.common.collect.ImmutableList;

import java.util.List;

public enum CompareType {

  LT("<"),
  LTE("<="),
  GT(">"),
  GTE(">="),
  EQ("="),
  /**
   * Shares the "=" display name with EQ, so only name() or ordinal tells the two apart once
   * serialized.
   */
  EQ_WITH_OR("="),
  NE("!="),
  LIKE("like"),
  NOTLIKE("not like"),
  CONTAINS("contains");

  /**
   * Immutable Guava lists, so callers of the accessors below cannot change the shared subsets.
   */
  private static final List<CompareType> FOR_STRING = ImmutableList.of(
      EQ, NE, LIKE, NOTLIKE);

  private static final List<CompareType> FOR_NUMBER = ImmutableList.of(
      LT, LTE, GT, GTE, EQ, NE);

  private static final List<CompareType> FOR_BOOLEAN = ImmutableList.of(
      EQ, NE);

  private final String displayName;

  public String getDisplayName() {
    return displayName;
  }

  private CompareType(String displayName) {
    this.displayName = displayName;
  }

  public static List<CompareType> forString() {
    return FOR_STRING;
  }

  public static List<CompareType> forNumber() {
    return FOR_NUMBER;
  }

  public static List<CompareType> forBoolean() {
    return FOR_BOOLEAN;
  }

}
