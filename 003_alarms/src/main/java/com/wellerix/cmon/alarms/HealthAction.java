package com.wellerix.cmon.alarms;

import com.wellerix.cmf.service.Enums;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a function to be called when an alarm is fired given that the
 * action is not null and is of the form health:state, where state is one of
 * "red", "yellow", "bad", or "concerning".
 */
public class HealthAction implements Action {
  private static final Logger LOG = LoggerFactory.getLogger(HealthAction.class);
  private static final ThrottlingLogger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  public static final String HEALTH_RED_ACTION = "health:red";
  public static final String HEALTH_YELLOW_ACTION = "health:yellow";
  public static final String HEALTH_BAD_ACTION = "health:bad";
  public static final String HEALTH_CONCERNING_ACTION = "health:concerning";
  /**
   * Anchored and case-insensitive, so "HEALTH:Red" matches but "health:red " with a trailing space
   * does not.
   */
  private static final Pattern HEALTH_PATTERN = Pattern.compile("^health:(red|yellow|bad|concerning)$",
      Pattern.CASE_INSENSITIVE);

  /**
   * Returns true if the given action affects health, returns false otherwise
   * @param action The action string to check.
   * @return Whether the action is a health action.
   */
  public static boolean isHealthAction(String action) {
    Preconditions.checkNotNull(action);

    Matcher matcher = HEALTH_PATTERN.matcher(action);
    return matcher.matches();
  }

  private final String action;
  private final HealthTestResult.Summary summary;

  /**
   * Creates a new health action. An Alarm action must be a health action so
   * a check must be made before constructing an object of this class.
   *
   * @param action See class documentation.
   */
  public HealthAction(String action) {
    Preconditions.checkNotNull(action);
    this.action = action;
    Matcher matcher = HEALTH_PATTERN.matcher(action);
    // Throws IllegalStateException on a non-health action, which is why callers must check with
    // isHealthAction first.
    Preconditions.checkState(matcher.matches());
    // Upper-cased before lookup. Colour names like RED resolve directly. Names like BAD fall back
    // to the ScmHealth mapping when the direct lookup gives NOT_AVAIL.
    String health = matcher.group(1).toUpperCase();
    HealthTestResult.Summary tmpSummary = HealthTestResult.Summary.safeSummary(health);
    if (HealthTestResult.Summary.NOT_AVAIL.equals(tmpSummary)) {
      tmpSummary = HealthTestResult.Summary.safeFromScmHealth(Enums.ScmHealth.safeFrom(health));
    }
    summary = tmpSummary;
  }

  /**
   * Always returns true; all health actions affect health.
   *
   * @return Always true
   */
  @Override
  public boolean affectsHealth() {
    return true;
  }

  /**
   * Returns the action string for this health action.
   *
   * @return See above.
   */
  @Override
  public String getAction() {
    return action;
  }

  /**
   * Returns the health summary for a given condition result. If the
   * condition result was met then the health result is this classes
   * health state. If it was not met 'good' health is returned, and
   * if the result is unknown then not available is returned.
   *
   * @param alarmResult See above.
   * @return Alarm health.
   */
  public HealthTestResult.Summary getHealthForResult(AlarmConditionEvaluator.ConditionResult alarmResult) {
    Preconditions.checkNotNull(alarmResult);
    switch (alarmResult) {
      case MET:
        return summary;
      case NOT_MET:
        return HealthTestResult.Summary.GREEN;
      case UNKNOWN:
        return HealthTestResult.Summary.NOT_AVAIL;
      // This is only reached if a new ConditionResult constant is added. It logs a warning and
      // degrades to NOT_AVAIL rather than throwing.
      default:
        THROTTLED_LOG.warn("Unknown condition result " + alarmResult);
        return HealthTestResult.Summary.NOT_AVAIL;
    }
  }
}
