package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;

/**
 * A class to provide helper methods for 'alarm'/'trigger' entities. Alarms
 * are represented as Health Tests -- one for each alarm trigger. This class
 * centralizes the logic for mapping between the two. In interest of
 * readability, we mostly use 'alarm' in names instead of 'trigger'.
 */
public class AlarmHelper {
  public static final String ALARM_HEALTH_TEST_PREFIX = "alarm:";

  public static final String HEALTH_TEST_ALL_ALARMS_DESCRIPTION =
      "health.test.all_alarms.description";
  public static final String HEALTH_TEST_ALL_ALARMS_DESCRIPTION_SHORT =
      "health.test.all_alarms.description.short";

  /**
   * Returns whether the given descriptor is an alarm or not. This tells us if a
   * particular health test entity represents a user-defined alarm or whether it
   * is a pre-packaged, built-in Health Test.
   * 
   * @param healthTest the descriptor in question
   * @return {@code true} if {@code healthTest} is an alarm, {@code false}
   *         otherwise
   */
  public static boolean isAlarm(HealthTestDescriptor healthTest) {
    // Non-null alarm-name implies this descriptor is an alarm/trigger.
    return healthTest.getAlarmName() != null;
  }

  /**
   * Extracts and returns the alarm's real name from the given
   * {@code alarmHealthTestName} which is ('alarm:' + &lt;alarm-name&gt;). If
   * {@code alarmHealthTestName} is in an invalid format, then this method
   * returns {@code null}.
   * 
   * @param alarmHealthTestName an alarm health check name
   * @return the 'real' alarm name
   */
  public static String extractAlarmNameFromHealthTestName(
      String alarmHealthTestName) {
    Preconditions.checkNotNull(alarmHealthTestName);
    // Only a prefix at position 0 counts; "x-alarm:a" is rejected though it contains the prefix.
    int index = alarmHealthTestName.indexOf(ALARM_HEALTH_TEST_PREFIX);
    if (0 != index)
      return null;
    // The remainder may be empty: "alarm:" yields "", not null.
    return alarmHealthTestName.substring(ALARM_HEALTH_TEST_PREFIX.length(),
        alarmHealthTestName.length());
  }

  /**
   * Generates a unique identifier for the given alarm which can be used as an
   * entity-identifier within CMON instances.
   * 
   * @param alarmName an alarm name
   * @return a unique identifier for the alarm
   */
  public static String getAlarmUniqueHealthTestName(String alarmName) {
    // The result round-trips through extractAlarmNameFromHealthTestName, for example "cpu" becomes
    // "alarm:cpu" and back.
    Preconditions.checkNotNull(alarmName);
    // Key them off of the alarm name.
    return String.format("%s%s", ALARM_HEALTH_TEST_PREFIX, alarmName);
  }

  /**
   * Generates an alarm entity descriptor given the alarm's unique
   * health-test/entity name.
   * 
   * @param subjectType the subject for which this alarm applies
   * @param alarmUniqueHealthTestName a relatively-unique name identifying the
   *          alarm
   * @return a descriptor of this alarm health test
   * @throws NullPointerException if {@code alarmUniqueHealthTestName} is not
   *           well formed
   */
  public static HealthTestDescriptor generateDescriptorFromAlarmUniqueName(
      SubjectType subjectType, String alarmUniqueHealthTestName) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(alarmUniqueHealthTestName);

    String alarmName =
        extractAlarmNameFromHealthTestName(alarmUniqueHealthTestName);
    // Throws NullPointerException when the name lacks the "alarm:" prefix, as the javadoc states.
    Preconditions.checkNotNull(alarmName);

    return new HealthTestDescriptor.Builder()
        .setSubjectScope(subjectType)
        .setUniqueName(alarmUniqueHealthTestName)
        .setAlarmName(alarmName)
        .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
        .setDescriptionKey(HEALTH_TEST_ALL_ALARMS_DESCRIPTION)
        .setShortDescriptionKey(HEALTH_TEST_ALL_ALARMS_DESCRIPTION_SHORT)
        .build();
  }
}
