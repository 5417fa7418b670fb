package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * A parsed trigger: {@code IF (condition) DO action[, action...]}.
 */
public class Alarm {

  private final AlarmCondition alarmCondition;
  private final List<String> actions;

  public Alarm(AlarmCondition alarmCondition, List<String> actions) {
    this.alarmCondition = Preconditions.checkNotNull(alarmCondition);
    // The actions are copied. ImmutableList.copyOf throws NullPointerException on a null list or a
    // null action.
    this.actions = ImmutableList.copyOf(actions);
  }

  public AlarmCondition getAlarmCondition() {
    return alarmCondition;
  }

  /** The actions as written, such as {@code health:red}. */
  public List<String> getActions() {
    return actions;
  }

  /** The distinct tsqueries of the condition, in the order they are written. */
  public Set<String> getTsqueryAlarmConditions() {
    // A tsquery written more than once in the condition appears once, at its first place.
    return ImmutableSet.copyOf(alarmCondition.getTsqueries());
  }
}
