package com.wellerix.cmon.alarms;

/**
 * Thrown when an alarm has an unsupported action.
 */
public class UnsupportedAlarmAction extends Exception {
  private static final long serialVersionUID = -6540329899689143521L;

  /**
   * A checked exception naming the alarm and the first action that is not a health action.
   */
  public UnsupportedAlarmAction(String alarmName, String action) {
    super("Unsupported action " + action + " for alarm " + alarmName);
  }
}
