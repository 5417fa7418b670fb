package com.wellerix.cmf.tsquery;

import java.util.List;

/**
 * The condition of an alarm: a tsquery, or an AND or OR of conditions.
 */
public interface AlarmCondition {

  /** The tsqueries of the leaves, left to right. */
  List<String> getTsqueries();
}
