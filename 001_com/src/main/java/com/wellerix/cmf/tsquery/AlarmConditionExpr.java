/*
 * An AND or OR node of the alarm condition tree. Its leaves' tsqueries are collected depth-first,
 * from left to right.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * An AND or an OR of conditions.
 */
public class AlarmConditionExpr implements AlarmCondition {

  private final List<AlarmCondition> conditions;
  private final boolean and;

  public AlarmConditionExpr(List<AlarmCondition> conditions, boolean and) {
    // An empty list is rejected, so every expression has at least one child.
    Preconditions.checkArgument(!conditions.isEmpty());
    this.conditions = ImmutableList.copyOf(conditions);
    this.and = and;
  }

  public List<AlarmCondition> getConditions() {
    return conditions;
  }

  public boolean and() {
    return and;
  }

  public boolean or() {
    return !and;
  }

  @Override
  public List<String> getTsqueries() {
    List<String> ret = Lists.newArrayList();
    for (AlarmCondition condition : conditions) {
      ret.addAll(condition.getTsqueries());
    }
    return ret;
  }
}
