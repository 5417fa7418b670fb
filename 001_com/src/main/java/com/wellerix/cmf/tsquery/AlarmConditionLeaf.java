/*
 * A leaf of the alarm condition tree that holds a single tsquery.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A condition that holds when its tsquery returns streams.
 */
public class AlarmConditionLeaf implements AlarmCondition {

  private final String tsquery;

  public AlarmConditionLeaf(String tsquery) {
    // A null tsquery is rejected, so getTsqueries never holds null.
    this.tsquery = Preconditions.checkNotNull(tsquery);
  }

  public String getTsquery() {
    return tsquery;
  }

  @Override
  public List<String> getTsqueries() {
    return ImmutableList.of(tsquery);
  }
}
