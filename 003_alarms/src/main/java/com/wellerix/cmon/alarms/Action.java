package com.wellerix.cmon.alarms;

/**
 * Generic interface for all Cloudera Monitor alarm actions. There
 * are various kinds of actions that can be triggered when an alarm
 * condition is met. This interface provides a uniform way to interact
 * with these actions.
 */
public interface Action {

  /**
   * True if this action affects health, false otherwise.
   *
   * @return See above.
   */
  public boolean affectsHealth();

  /**
   * Get the action string.
   *
   * @return See above.
   */
  public String getAction();
}
