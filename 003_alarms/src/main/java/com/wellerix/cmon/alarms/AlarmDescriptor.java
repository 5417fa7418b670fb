/*
 * Wraps an AlarmConfig and parses its trigger expression once, at construction, into an Alarm. The
 * getters then return that parsed Alarm or read values from the config, with no further parsing.
 * doesAffectHealth checks the parsed actions against HealthAction.isHealthAction.
 */
package com.wellerix.cmon.alarms;

import com.wellerix.cmf.tsquery.Alarm;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmon.AlarmConfig;
import com.google.common.base.Preconditions;

/**
 * Describes an immutable alarm: its parsed expression and its configuration.
 */
public class AlarmDescriptor {
  private final Alarm alarm;
  private final AlarmConfig alarmConfig;

  public AlarmDescriptor(AlarmConfig alarmConfig) {
    Preconditions.checkNotNull(alarmConfig);
    Preconditions.checkNotNull(alarmConfig.getTriggerExpression());
    Preconditions.checkNotNull(alarmConfig.getTriggerName());
    // Parsing runs only after the null checks, so a missing expression or name fails with a
    // NullPointerException first.
    alarm = TsqueryUtils.getParsedAlarm(alarmConfig.getTriggerExpression());
    this.alarmConfig = alarmConfig;
  }

  public AlarmDescriptor(String alarmExpression, String alarmName, int streamThreshold, long validityWindow) {
    this(new AlarmConfig(alarmName, alarmExpression, streamThreshold, validityWindow));
  }

  public Alarm getAlarm() {
    return alarm;
  }

  public String getAlarmName() {
    return alarmConfig.getTriggerName();
  }

  public int getStreamThreshold() {
    return alarmConfig.getStreamThreshold();
  }

  public long getValidityWindowInMs() {
    return alarmConfig.getValidityWindowInMs();
  }

  /**
   * Returns true at the first action that matches the health pattern; an alarm with no actions
   * returns false.
   */
  public boolean doesAffectHealth() {
    boolean ret = false;
    for (String action : alarm.getActions()) {
      if (HealthAction.isHealthAction(action)) {
        return true;
      }
    }
    return ret;
  }
}
