package com.wellerix.cmon.domain;

/**
 * The phases of a task attempt.
 */
public enum AttemptPhase {
  /**
   * values() and compareTo follow this declaration order.
   */
  MAP, SHUFFLE, SORT, REDUCE
}
