/*
 * Builds checked exceptions for alarm trigger configuration errors, each created by a static
 * factory that looks up a message key through Translator.t and, for per-alarm errors, passes the
 * alarm name in as the message argument.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

/**
 * A class to represent an exception that occurs when an alarm trigger
 * configuration has errors. The exception messages are translated messages.
 */
public class AlarmConfigException extends Exception {
  private static final long serialVersionUID = -8893440278088325421L;

  /**
   * Private so that instances come only from the factories below, which always pass the already
   * translated text as the message.
   */
  private AlarmConfigException(String message) {
    super(message);
  }

  /**
   * Takes no alarm name because the error is that the name is absent, so the message key gets no
   * argument.
   */
  public static AlarmConfigException newMissingAlarmName() {
    return new AlarmConfigException(
        Translator.t("tsquery.alarms.config.error.missing_name"));
  }

  public static AlarmConfigException newMissingTriggerExpression(
      String alarmName) {
    // Rejects a null name with a NullPointerException before any translation, so no message is
    // ever built around a missing name.
    Preconditions.checkNotNull(alarmName);
    return new AlarmConfigException(Translator.t(
        "tsquery.alarms.config.error.missing_expression", alarmName));
  }

  public static AlarmConfigException newBadAlarmConfigThreshold(
      String alarmName) {
    Preconditions.checkNotNull(alarmName);
    return new AlarmConfigException(Translator.t(
        "tsquery.alarms.config.error.bad_threshold", alarmName));
  }

  public static AlarmConfigException newBadAlarmSyntax(String alarmName) {
    Preconditions.checkNotNull(alarmName);
    return new AlarmConfigException(Translator.t(
        "tsquery.alarms.config.error.bad_syntax", alarmName));
  }

  public static AlarmConfigException newConflictingAlarmExpression(
      String alarmName) {
    Preconditions.checkNotNull(alarmName);
    return new AlarmConfigException(Translator.t(
        "tsquery.alarms.config.error.conflicting_expression", alarmName));
  }

  public static AlarmConfigException newInvalidValidityWindow(String alarmName) {
    Preconditions.checkNotNull(alarmName);
    return new AlarmConfigException(Translator.t(
        "tsquery.alarms.config.error.invalid_validity_window", alarmName));
  }
}
