/*
 * Treats the warning and critical levels as percentages. Values must lie between 0 and 100, except
 * that a CRITICAL_MORE threshold built without an upper bound accepts anything at or above 0.
 * Parsing reuses the inherited key decoding and then this constructor, and ranges are checked only
 * when the caller invokes the inherited valid(), which calls the overridden validValue. The
 * inherited test sends each comparison through the overridden testThreshold, which gives ANY a
 * percentage-specific meaning.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.JsonUtil;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@link DualThreshold} with 0-100 range validation.
 * <p/>
 * New methods:
 * <ul>
 *   <li>{@link #fromJsonString(String, DualThreshold.Relation, boolean)}
 *   <li>{@link #safeFromJsonString(String, DualThreshold.Relation, boolean)}
 *   <li>{@link #validPercentage(double)}
 * </ul>
 */
public class DualPercentThreshold extends DualThreshold {
  public static final Logger LOG = LoggerFactory.getLogger(
      DualPercentThreshold.class);

  /**
   * Also the edge that a CRITICAL_LESS ANY threshold tests against, so any percentage below 100
   * matches.
   */
  private static final double CRITICAL_LESS_UPPER_BOUND = 100.0;
  private static final double CRITICAL_MORE_LOWER_BOUND = 0.0;
  public static final boolean DEFAULT_HAS_UPPER_BOUND = true;

  /**
   * Read only for CRITICAL_MORE in validPercentage, and not compared by the inherited equals or
   * hashCode.
   */
  private final boolean hasUpperBound;

  public DualPercentThreshold(double warning, double critical, Relation relation,
                              boolean hasUpperBound) {
    super(warning, critical, relation);

    // A CRITICAL_LESS percentage is always capped at 100, so building one without the cap fails
    // with IllegalArgumentException.
    Preconditions.checkArgument(
        ((relation != Relation.CRITICAL_LESS) || hasUpperBound),
        "Upper bound is mandatory for " + Relation.CRITICAL_LESS);
    this.hasUpperBound = hasUpperBound;
  }

  public DualPercentThreshold(double warning, double critical,
      Relation relation) {
    this(warning, critical, relation, DEFAULT_HAS_UPPER_BOUND);
  }

  public static DualPercentThreshold fromJsonString(
      String json, Relation relation, boolean hasUpperBound) {
    Preconditions.checkNotNull(json);
    Map<String, String> m = JsonUtil.jsonStringToMap(json);
    return new DualPercentThreshold(
        fromWarningOrCriticalString(m.get("warning")),
        fromWarningOrCriticalString(m.get("critical")), relation,
        hasUpperBound);
  }

  public static DualPercentThreshold fromJsonString(
      String json, Relation relation) {
    return fromJsonString(json, relation, DEFAULT_HAS_UPPER_BOUND);
  }

  /**
   * A null input gives null. A missing key, a non-numeric value or the CRITICAL_LESS bound check
   * each end in an exception, which is logged at error level on every call and turned into null.
   */
  public static DualPercentThreshold safeFromJsonString(String  json,
      Relation relation, boolean hasUpperBound) {
    if (json == null) {
      return null;
    }
    try {
      return fromJsonString(json, relation, hasUpperBound);
    } catch (Exception e) {
      LOG.error("Error parsing JSON: " + json + ": " + e);
      return null;
    }
  }

  public static DualPercentThreshold safeFromJsonString(String  json,
      Relation relation) {
    return safeFromJsonString(json, relation, DEFAULT_HAS_UPPER_BOUND);
  }

  @Override
  public boolean validValue(double percentage) {
    // -1 == Any, -2 == Never
    return (percentage == -1 || percentage == -2 || validPercentage(percentage));
  }

  protected boolean validPercentage(double percentage) {
    switch(relation) {
      case CRITICAL_LESS:
        return (percentage >= LOWER_BOUND && percentage <= CRITICAL_LESS_UPPER_BOUND);
      case CRITICAL_MORE:
          // Example: CRITICAL_MORE without an upper bound accepts 250, but with the bound 250 is
          // invalid.
          return (hasUpperBound) ?
              (percentage >= CRITICAL_MORE_LOWER_BOUND && percentage <= 100) :
              (percentage >= CRITICAL_MORE_LOWER_BOUND);
      default:
        return (percentage >= LOWER_BOUND);
    }
  }

  @Override
  protected boolean testThreshold(double percentage, double threshold) {
    // ANY matches every percentage except the far edge. Under CRITICAL_LESS, 99.9 matches but 100
    // does not. Under CRITICAL_MORE, 0.1 matches but 0 does not.
    if (threshold == ANY) {
      if ((relation == Relation.CRITICAL_LESS)) {
        return percentage < CRITICAL_LESS_UPPER_BOUND;
      } else if ((relation == Relation.CRITICAL_MORE)) {
        return percentage > CRITICAL_MORE_LOWER_BOUND;
      } else {
        return false;
      }
    } else if (threshold == NEVER) {
      return false;
    } else {
      // CRITICAL_LESS with Upper Bound, or CRITICAL_MORE
      return ((relation == Relation.CRITICAL_LESS && percentage <= threshold) ||
             (relation == Relation.CRITICAL_MORE && percentage >= threshold));
    }
  }
}
