/*
 * Base for health test results: it holds the descriptor and grades a value against a DualThreshold
 * into GREEN, YELLOW or RED. It also builds explanation text. For YELLOW and RED it appends the
 * crossed threshold, formatted as a percentage or through the overridable humanizeThresholdValue.
 * It can also append a list of other tests with a given color. HEALTH_TESTS_COMPARATOR orders
 * results by summary, then by registered list position, then by unique name.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectWithHealthStatus;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import java.util.Comparator;

public abstract class AbstractHealthTestResult implements HealthTestResult {

  protected final HealthTestDescriptor descriptor;

  public AbstractHealthTestResult(HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    this.descriptor = descriptor;
  }

  @Override
  public HealthTestDescriptor getTestDescriptor() {
    return descriptor;
  }

  /**
   * Preconditions.checkState throws IllegalStateException on an invalid pair or a value the
   * thresholds reject.
   */
  protected static void validateValueAndThreshold(double value,
      DualThreshold thresholds) {
    Preconditions.checkNotNull(thresholds);
    Preconditions.checkState(thresholds.valid());
    Preconditions.checkState(thresholds.validValue(value));
  }

  /* Only intended for values that are valid for the given thresholds,
   * otherwise the validation throws.
   */
  public static Summary getValidatedTestSummary(double value, DualThreshold thresholds) {
    validateValueAndThreshold(value, thresholds);
    // NORMAL maps to GREEN and WARNING to YELLOW; every other threshold outcome is RED.
    switch (thresholds.test(value)) {
      case NORMAL:
        return HealthTestResult.Summary.GREEN;
      case WARNING:
        return HealthTestResult.Summary.YELLOW;
      default:
        return HealthTestResult.Summary.RED;
    }
  }

  /**
   * Percentage thresholds are humanized to two decimal places.
   */
  protected String getPercentThresholdString(double thresholdValue) {
    // The threshold values -1.0 and -2.0 print as the translated any and never texts; all others
    // print as percentages with two decimals.
    if (thresholdValue == -1.0) {
      return Translator.t("health.thresholds.any");
    } else if (thresholdValue == -2.0) {
      return Translator.t("health.thresholds.never");
    }

    return MgmtHumanize.humanizePercentage(thresholdValue, 2);
  }

  /**
   * Same special values as the percent form, then delegates to humanizeThresholdValue so
   * subclasses can change the unit, as the authentication runner does with millisecond durations.
   */
  private String getNonPercentThresholdString(double thresholdValue) {
    if (thresholdValue == -1.0) {
      return Translator.t("health.thresholds.any");
    } else if (thresholdValue == -2.0) {
      return Translator.t("health.thresholds.never");
    }

    return humanizeThresholdValue(thresholdValue);
  }

  /**
   * Default: a plain number with zero decimal places.
   */
  protected String humanizeThresholdValue(double thresholdValue) {
    return MgmtHumanize.humanizeNumber(thresholdValue, 0);
  }

  /**
   * Humanize threshold value with the unit denoted by {@code unitKey} to the precision
   * of {@code precision}.
   */
  protected String humanizeNumberWithUnitAndPrecision(double thresholdValue,
      String unitKey, int precision) {
    // With a null unitKey only the number is returned; otherwise a space and the translated unit
    // follow it.
    StringBuilder sb = new StringBuilder(
        MgmtHumanize.humanizeNumber(Double.valueOf(thresholdValue), precision));
    if (unitKey != null) {
      sb.append(' ');
      sb.append(Translator.t(unitKey));
    }
    return sb.toString();
  }

  /**
   * Appends " " plus the translated warning or critical text only for YELLOW or RED.
   * DualPercentThreshold values use percent formatting; all other thresholds go through the
   * overridable humanizer.
   */
  protected void appendThresholdsMessageIfNecessary(Summary result,
      DualThreshold thresholds, StringBuilder message) {
    String messageKey = null;
    double thresholdValue = 0;
    switch (result) {
      case YELLOW:
        messageKey = "health.warning.threshold";
        thresholdValue = thresholds.getWarning();
        break;
      case RED:
        messageKey = "health.critical.threshold";
        thresholdValue = thresholds.getCritical();
        break;
      default:
        break;
    }

    if (messageKey != null) {
      String thresholdString;
      if (thresholds instanceof DualPercentThreshold) {
        thresholdString = getPercentThresholdString(thresholdValue);
      } else {
        thresholdString = getNonPercentThresholdString(thresholdValue);
      }
      message.append(" ").append(Translator.t(messageKey,
          new Object[] { thresholdString })); // if using as vararg, it needs to
                                              // be an array!
    }
  }

  /**
   * Return potentially deviant health status and explanatory message
   */
  protected class ResultAndMessage {
    public final Summary result;
    public final String message;
    public ResultAndMessage(Summary result, String message) {
      Preconditions.checkNotNull(result);
      Preconditions.checkNotNull(message);
      this.result = result;
      this.message = message;
    }
  }

  /**
   * Builds " prefix a, b." from the subject's summaries of the given color and appends it to m
   * only if at least one matched. Alarms use their alarm name; other tests use their translated
   * short description, lowercased in the thread's locale.
   */
  protected static void appendHealthCheckResults(SubjectType subjectType,
      AbstractSubjectWithHealthStatus subjectStatus, String prefixKey, Summary color,
      StringBuilder m) {
    boolean foundResults = false;
    StringBuilder s = new StringBuilder();
    s.append(" ").append(Translator.t(prefixKey));
    String delimeter = " ";
    for (HealthTestSummary summary : subjectStatus.getHealthCheckSummaries(subjectType)) {
      if (summary.getTestSummary() == color) {
        foundResults = true;
        s.append(delimeter);
        String description = summary.getTestDescriptor().isAlarm()
            ? summary.getTestDescriptor().getAlarmName()
            : Translator.t(summary.getTestDescriptor().getShortDescriptionKey());
        s.append(description.toLowerCase(Translator.getThreadLocale().getLocale()));
        delimeter = ", ";
      }
    }
    s.append(".");
    if (foundResults) {
      m.append(s.toString());
    }
  }

  public NotificationProducer getNotificationProducer() {
    return descriptor;
  }

  public boolean isSuppressible() {
    return true;
  }

  /**
   * This base throws UnsupportedOperationException, so only subclasses that override isSuppressed
   * can answer it.
   */
  @Override
  public boolean isSuppressed() {
    throw new UnsupportedOperationException();
  }

  /**
   * Sorts by larger summary ordinal first, then by ascending list position. When both tests lack a
   * position it compares unique names; when only one lacks a position, that one sorts first.
   */
  public static final Comparator<HealthTestResult> HEALTH_TESTS_COMPARATOR =
      new Comparator<HealthTestResult>() {

        @Override
        public int compare(HealthTestResult o1, HealthTestResult o2) {
          // order by status first, higher ordinal first
          int ordinalComparison = o2.getTestSummary().ordinal()
              - o1.getTestSummary().ordinal();
          if (0 != ordinalComparison) {
            return ordinalComparison;
          }
          // if status is the same, pull "listPosition" from
          // the test descriptor. This will be the "ordinality"
          // of the test.
          final Integer o1Ordinal =
              AllTestDescriptors.getTest2listPosition().get(o1.getTestDescriptor());
          final Integer o2Ordinal =
              AllTestDescriptors.getTest2listPosition().get(o2.getTestDescriptor());
          if (null != o1Ordinal && null != o2Ordinal) {
            // Ascending list position: positions 3 and 7 give -4, so position 3 comes first.
            return o1Ordinal - o2Ordinal;
          } else if (null == o1Ordinal && null == o2Ordinal) {
            // both are null
            return o1.getTestDescriptor().getUniqueName()
                .compareTo(o2.getTestDescriptor().getUniqueName());
          } else {
            // exclusive OR - o1 XOR o2 is null. The one without a list
            // position sorts first.
            return (null != o1Ordinal) ? 1 : -1;
          }
        }
      };

}
