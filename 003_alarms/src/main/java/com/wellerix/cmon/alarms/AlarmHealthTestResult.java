package com.wellerix.cmon.alarms;

import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

/**
 * An implementation of a health test result for alarms.
 */
public class AlarmHealthTestResult implements HealthTestResult {
  private final Summary summary;
  private final HealthTestDescriptor descriptor;
  private final String message;
  private final boolean suppressed;

  /**
   * Returns a health test result for an alarm.
   *
   * @param subject         The subject to base the result on.
   * @param alarmDescriptor The descriptor associated with the result.
   * @param healthAction    The health action specified by the alarm.
   * @param result          The result to base the health data on.
   * @param suppressed      Whether the health result is suppressed.
   */
  public AlarmHealthTestResult(SubjectType subject, AlarmDescriptor alarmDescriptor, HealthAction healthAction,
      AlarmConditionEvaluator.AlarmEvaluationResult result, boolean suppressed) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(healthAction);
    Preconditions.checkNotNull(result);

    // MET maps to the action's configured health, NOT_MET maps to GREEN, and UNKNOWN maps to
    // NOT_AVAIL.
    summary = healthAction.getHealthForResult(result.result);

    switch (summary) {
      case GREEN:
        message = Translator.t(MessageCode.HEALTH_TEST_ALL_ALARMS_NOT_MET_RESULT.key,
            new Object[] { alarmDescriptor.getAlarmName() });
        break;

      case YELLOW:
      case RED:
        message = Translator.t(MessageCode.HEALTH_TEST_ALL_ALARMS_MET_RESULT.key,
            new Object[] { alarmDescriptor.getAlarmName(), result.getFiringConditionsString() });
        break;

      // For an UNKNOWN result the firing conditions hold the tsquery errors or the missing query,
      // so this message shows the reason evaluation failed.
      case HISTORY_NOT_AVAIL:
      case NOT_AVAIL:
        message = Translator.t(MessageCode.HEALTH_TEST_ALL_ALARMS_MET_RESULT.key,
            new Object[] { alarmDescriptor.getAlarmName(), result.getFiringConditionsString() });
        break;

      // Any summary value not listed above fails construction instead of leaving the message
      // unset.
      default:
        throw new UnsupportedOperationException("Unsupported health test summary: " + summary);
    }

    // The descriptor comes from the alarm name, and it doubles as the notification producer.
    descriptor = AlarmHelper.generateDescriptorFromAlarmUniqueName(subject,
        AlarmHelper.getAlarmUniqueHealthTestName(alarmDescriptor.getAlarmName()));
    this.suppressed = suppressed;
  }

  public HealthTestDescriptor getTestDescriptor() {
    return descriptor;
  }

  public HealthTestResult.Summary getTestSummary() {
    return summary;
  }

  public String getTestResultExplanation() {
    return message;
  }

  public NotificationProducer getNotificationProducer() {
    return descriptor;
  }

  public boolean isSuppressible() {
    return true;
  }

  public boolean isSuppressed() {
    return suppressed;
  }
}
