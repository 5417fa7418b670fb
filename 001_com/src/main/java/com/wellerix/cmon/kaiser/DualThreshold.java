/*
 * Holds a warning level, a critical level and a direction, and classifies a measured value as
 * NORMAL, WARNING or CRITICAL. Levels are doubles in which -1 and -2 are the sentinels for any and
 * never. The JSON form stores them as the words any and never under the keys warning and critical,
 * and leaves out the relation, so parse calls must supply it. The constructor checks nothing:
 * valid() combines per-value checks with an ordering check, and test() asserts its preconditions
 * before running testThreshold on critical and then on warning.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains a warning and critical threshold as well as a relation that
 * allows to check a given value against the state machine described by the
 * thresholds and relation.
 * JSON based serialization (class methods {@link #fromJsonString(String, Relation)},
 * {@link #safeFromJsonString(String, Relation)}, and
 * {@link #toString()}) is mainly used for embedded thresholds
 * like health tests.
 */
public class DualThreshold {
  private static final Logger LOG = LoggerFactory.getLogger(DualThreshold.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  public static final double LOWER_BOUND = 0;
  /**
   * Both sentinels lie below LOWER_BOUND, so no valid real level can collide with them.
   */
  public static final double ANY = -1;
  public static final double NEVER = -2;

  public static final String ANY_AS_STRING = "any";
  public static final String NEVER_AS_STRING = "never";

  public enum Relation {
    /**
     * Critical less than threshold
     */
    CRITICAL_LESS,
    /**
     * Critical greater than threshold
     */
    CRITICAL_MORE
  }

  public enum Level {
    NORMAL, WARNING, CRITICAL
  }

  protected final double warning;
  protected final double critical;
  protected final Relation relation;

  public DualThreshold(double warning, double critical, Relation relation) {
    this.warning = warning;
    this.critical = critical;
    this.relation = relation;
  }

  public static DualThreshold fromJsonString(String json, Relation relation) {
    Preconditions.checkNotNull(json);

    // A missing warning or critical key reaches fromWarningOrCriticalString as null and fails with
    // NullPointerException. A value that is neither a sentinel word nor a number fails with
    // NumberFormatException.
    Map<String, String> m = JsonUtil.jsonStringToMap(json);
    return new DualThreshold(
        fromWarningOrCriticalString(m.get("warning")),
        fromWarningOrCriticalString(m.get("critical")), relation);
  }

  public static DualThreshold safeFromJsonString(String json, Relation relation) {
    if (json == null) {
      return null;
    }

    try {
      return fromJsonString(json, relation);
    } catch (Exception e) {
      THROTTLED_LOG.warn("Error parsing JSON: " + json, e);
      return null;
    }
  }

  protected static double fromWarningOrCriticalString(String s) {
    // Sentinel words match case-sensitively, so "ANY" falls through to parseDouble and throws.
    if (s.equals(ANY_AS_STRING)) {
      return ANY;
    } else if (s.equals(NEVER_AS_STRING)) {
      return NEVER;
    } else {
      return Double.parseDouble(s);
    }
  }

  /* -----------------------------------------------------------------------
   * Getters
   * ----------------------------------------------------------------------- */
  public double getWarning() {
    return warning;
  }

  public double getCritical() {
    return critical;
  }

  public Relation getRelation() {
    return relation;
  }

  /* -----------------------------------------------------------------------
   * Misc
   * ----------------------------------------------------------------------- */
  @Override
  public String toString() {
    // Round trip example: warning ANY with critical 90 produces warning=any and critical=90.0,
    // which fromWarningOrCriticalString reads back as -1 and 90.
    Map<String, String> m = Maps.newHashMap();
    m.put("warning", toWarningOrCriticalString(warning));
    m.put("critical", toWarningOrCriticalString(critical));
    return JsonUtil.mapToJsonString(m);
  }

  protected static String toWarningOrCriticalString(double d) {
    if (d == ANY) {
      return ANY_AS_STRING;
    } else if (d == NEVER) {
      return NEVER_AS_STRING;
    } else {
      return Double.toString(d);
    }
  }

  /* -----------------------------------------------------------------------
   * Validation
   * ----------------------------------------------------------------------- */
  public boolean valid() {
    return (validValue(warning) && validValue(critical) && validRelation());
  }

  public boolean validValue(double value) {
    // -1 == Any, -2 == Never
    return (value == ANY || value == NEVER || value >= LOWER_BOUND);
  }

  protected boolean validRelation() {
    // An ANY or NEVER critical level imposes no ordering on warning.
    if (critical == NEVER) { // critical == NEVER => valid
      return true;
    } else if (critical == ANY) { // critical == ANY => valid
      return true;
    }

    // critical is a legitimate value, so check warning against that
    switch (relation) {
      // Example: critical 10 with warning 20 is valid because lower values are worse here, while
      // warning 5 would be invalid.
      case CRITICAL_LESS:
        // warning needs to be >= critical
        return (warning == NEVER || warning == ANY || warning >= critical);
      default:
        // warning needs to be <= critical
        return (warning == NEVER || warning == ANY || warning <= critical);
    }
  }

  public boolean disabled() {
    return (warning == NEVER && critical == NEVER);
  }

  /* -----------------------------------------------------------------------
   * Threshold Tests
   * ----------------------------------------------------------------------- */
  public Level test(double value) {
    // Throws IllegalStateException when both levels are NEVER or when the value fails validValue,
    // so callers check disabled() and the range first.
    Preconditions.checkState(! disabled());
    Preconditions.checkState(validValue(value));

    // Critical is tested first, so a value past both levels reports CRITICAL. Example with
    // CRITICAL_LESS, warning 20 and critical 10: 5 gives CRITICAL, 15 gives WARNING and 25 gives
    // NORMAL.
    if (testThreshold(value, critical)) {
      return Level.CRITICAL;
    } else if (testThreshold(value, warning)) {
      return Level.WARNING;
    } else {
      return Level.NORMAL;
    }
  }

  protected boolean testThreshold(double value, double threshold) {
    if (threshold == NEVER) {
      return false;
    }
    switch(relation) {
      case CRITICAL_LESS:
        // ANY under CRITICAL_LESS matches every value.
        return (threshold == ANY) || (value <= threshold);
      case CRITICAL_MORE:
        // If threshold is ANY, check for non-zero value
        return (threshold == ANY) ? (value != 0) : (value >= threshold);
      default:
        return false;
    }
  }

  /* -----------------------------------------------------------------------
   * Equality
   * ----------------------------------------------------------------------- */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a DualPercentThreshold never equals a DualThreshold that has
    // the same levels and relation.
    if (o == null
        || getClass() != o.getClass()) {
      return false;
    }

    DualThreshold that = (DualThreshold) o;

    // Double.compare treats two NaN levels as equal and tells 0.0 from -0.0, which matches the
    // boxed Double hashing behind hashCode.
    return (Double.compare(that.warning, warning) == 0
        && Double.compare(that.critical, critical) == 0
        && relation == that.relation);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(warning, critical, relation);
  }
}
