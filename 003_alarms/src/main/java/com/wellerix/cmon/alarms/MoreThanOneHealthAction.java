/*
 * Checked exception naming the alarm and two health actions. AlarmActionFactory.getActionsForAlarm
 * throws it when a second health action appears.
 */
package com.wellerix.cmon.alarms;

public class MoreThanOneHealthAction extends Exception {
  private static final long serialVersionUID = 5369236243763761390L;
  public MoreThanOneHealthAction(String alarmName, String healthAction1, String healthAction2) {
    super("At least two health actions found for alarm " + alarmName +
        ": (1) " + healthAction1 + ", (2) " + healthAction2);
  }
}
