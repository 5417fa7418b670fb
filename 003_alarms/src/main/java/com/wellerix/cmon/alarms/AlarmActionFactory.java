package com.wellerix.cmon.alarms;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Static methods for generating the correct alarm action for a
 * given alarm.
 */
public class AlarmActionFactory {
  /**
   * Returns all the alarm actions found in the given AlarmDescriptor. Will
   * throw an UnsupportedAlarmAction exception if an alarm action is
   * found that is not supported.
   *
   * @param alarmDescriptor The alarm descriptor for which to retrieve
   *                        all health actions.
   * @return List of all alarm actions found in AlarmDescriptor.
   * @throws MoreThanOneHealthAction If more than one health action
   *                                 is specified.
   * @throws UnsupportedAlarmAction If an unsupported alarm action is
   *                                specified.
   */
  public static List<Action> getActionsForAlarm(AlarmDescriptor alarmDescriptor)
  throws MoreThanOneHealthAction, UnsupportedAlarmAction {
    Preconditions.checkNotNull(alarmDescriptor);

    List<Action> actions = Lists.newArrayList();
    // Holds the first health action seen, so a second one can be named alongside it in the
    // MoreThanOneHealthAction message.
    String healthAlarmSeen = null;
    // Any action that is not a health action aborts the whole call, so a valid alarm yields at
    // most one action, and an alarm with no actions yields an empty list.
    for (String action : alarmDescriptor.getAlarm().getActions()) {
      if (HealthAction.isHealthAction(action)) {
        if (null != healthAlarmSeen) {
          throw new MoreThanOneHealthAction(alarmDescriptor.getAlarmName(), healthAlarmSeen, action);
        } else {
          healthAlarmSeen = action;
          actions.add(new HealthAction(action));
        }
      } else {
        throw new UnsupportedAlarmAction(alarmDescriptor.getAlarmName(), action);
      }
    }

    return actions;
  }

  /**
   * Return the health action (if present) in the given alarm descriptor. Must
   * be called only after checking all actions in the alarm with
   * getActionsForAlarm. Will return null if no health action was found.
   *
   * @param alarmDescriptor See above.
   * @return See above.
   */
  public static HealthAction getHealthAction(AlarmDescriptor alarmDescriptor) {
    Preconditions.checkNotNull(alarmDescriptor);

    // Returns the first health action in declaration order. Only getActionsForAlarm proves there
    // is exactly one, which is why it has to run first.
    for (String action : alarmDescriptor.getAlarm().getActions()) {
      if (HealthAction.isHealthAction(action)) {
        return new HealthAction(action);
      }
    }

    return null;
  }
}
