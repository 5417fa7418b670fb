package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.service.Enums;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Comparator;

/**
 * This generic interface provides a health test result for a test and a subject
 * combination.
 */
public interface HealthTestResult extends HealthTestSummary {

  /**
   * Summary of the test result.
   */
  public static enum Summary {

    /**
     * Health test is disabled.
     */
    DISABLED(0),

    /**
     * The test result is no longer available. This was the last known result,
     * but it is too old.
     */
    HISTORY_NOT_AVAIL(5),

    /**
     * The health test result is not available
     */
    NOT_AVAIL(1),

    /**
     * Good health
     */
    GREEN(2),

    /**
     * Some concerning issues
     */
    YELLOW(3),

    /**
     * Extremely bad state
     */
    RED(4); // RED is summarized as BAD in scmHeartbeat structs!

    /**
     * Dimensionless integer for use in time series
     */
    public final int value;

    /**
     * These lookups cover every constant, so the static block throws if two constants ever share a
     * value.
     */
    private static final ImmutableMap<Integer, Summary> fromInt;
    private static final ImmutableMap<String, Summary> fromString;

    static {
       ImmutableMap.Builder<Integer, Summary> fromIntBuilder = ImmutableMap.builder();
       ImmutableMap.Builder<String, Summary> fromStringBuilder = ImmutableMap.builder();

      for (Summary s : Summary.values()) {
        fromIntBuilder.put(s.value, s);
        fromStringBuilder.put(s.name(), s);
      }

      fromInt = fromIntBuilder.build();
      fromString = fromStringBuilder.build();
    }

    /**
     * Constructor
     */
    private Summary(int value) {
      this.value = value;
    }

    /**
     * Converts the given value to a {@link Summary}.
     *
     * @param value value to convert to {@link Summary}
     * @return converted {@link Summary} or <code>null</code> if the integer
     *         cannot be mapped to a {@link Summary}.
     */
    public static Summary fromInt(int value) {
      return fromInt.get(value);
    }

    /**
     * Converts value to {@link Summary}. The methods converts the integer to a
     * {@link Summary} or returns {@link Summary#NOT_AVAIL} if the integer can't
     * be mapped to a {@link Summary}.
     *
     * @param value to convert to {@link Summary}
     * @return the converted {@link Summary} or {@link Summary#NOT_AVAIL}
     */
    public static Summary safeFromInt(int value) {
      Summary summary = fromInt(value);

      return (summary == null) ? NOT_AVAIL : summary;
    }

    /**
     * Converts value to {@link Summary}. The methods converts the integer to a
     * {@link Summary} or returns {@link Summary#NOT_AVAIL} if the integer can't
     * be mapped to a {@link Summary} or if the integer is <code>null</code>!
     * @param value to convert to {@link Summary}
     * @return the converted {@link Summary} or {@link Summary#NOT_AVAIL}
     */
    public static Summary safeFromDouble(Double value) {
      Summary summary;

      if (value == null) {
        summary = NOT_AVAIL;
      } else {
        // The fraction is cut off, so 2.9 maps to GREEN; unknown values give NOT_AVAIL.
        summary = safeFromInt(value.intValue());
      }

      return summary;
    }

    /**
     * Like {@link #fromString(String)} but returns {@link #NOT_AVAIL} in case
     * this enum can't be constructed from the given string.
     */
    public static Summary safeSummary(String value) {
      Summary summary = fromString(value);

      return (summary == null) ? NOT_AVAIL : summary;
    }

    /**
     * @return Converts a string to
     *         {@link com.wellerix.cmon.kaiser.HealthTestResult.Summary} enum
     */
    public static Summary fromString(String value) {
     return fromString.get(value);
    }

    private static final ImmutableMap<Enums.ScmHealth, Summary> fromScmHealth;

    static {
      ImmutableMap.Builder<Enums.ScmHealth, Summary> b = ImmutableMap.builder();
      b.put(Enums.ScmHealth.GOOD,                GREEN);
      // PENDING counts as healthy.
      b.put(Enums.ScmHealth.PENDING,             GREEN);
      b.put(Enums.ScmHealth.CONCERNING,          YELLOW);
      b.put(Enums.ScmHealth.BAD,                 RED);
      b.put(Enums.ScmHealth.UNKNOWN,             NOT_AVAIL);
      fromScmHealth = b.build();
    }

    /**
     * Convert a scm heath value to 
     * {@link com.wellerix.cmon.kaiser.HealthTestResult.Summary} enum
     * 
     * @param scmHealthValue the health value
     * @return the summary enum representing the health value
     */
    public static Summary fromScmHealth(Enums.ScmHealth scmHealthValue) {
      return fromScmHealth.get(scmHealthValue);
    }

    /**
     * Convert a scm heath value to
     * {@link com.wellerix.cmon.kaiser.HealthTestResult.Summary} enum
     * 
     * @param scmHealthValue the health value
     * @return the summary enum representing the health value
     */
    public static Summary safeFromScmHealth(Enums.ScmHealth scmHealthValue) {
      Summary summary = fromScmHealth(scmHealthValue);
      return (summary == null) ? NOT_AVAIL : summary;
    }

    /**
     * Returns a string tag for this enum.
     * 
     * @return the string tag.
     */
    public String tag() {
      switch(this) {
        case GREEN:
          return "good";
        case YELLOW:
          return "concerning";
        case RED:
          return "bad";
        case DISABLED:
          return "disabled";
        case HISTORY_NOT_AVAIL:
          return "nohistory";

        default:
          return "unknown";
      }
    }

    /**
     * @return the resource id for this {@link Summary}.
     */
    public String getResourceId() {
      switch(this) {
      case GREEN:
        return "common.good";
      case YELLOW:
        return "common.concerning";
      case RED:
        return "common.bad";
      case DISABLED:
        return "common.disabled";
      case HISTORY_NOT_AVAIL:
        return "common.nohistory";

      default:
        return "common.unknown";
      }
    }

    /**
     * @return the resource id for this {@link Summary} to be rendered in "...
     *         Status" context (e.g., "Health Status: Bad", "Shutdown Status: Not
     *         Started").
     */
    public String getResourceIdForStatus() {
      return getResourceId() + "Status";
    }

    /**
     * @return true if this summary is concerning or worse.
     */
    public boolean isUnhealthy() {
      // This compares declaration order, not value: HISTORY_NOT_AVAIL is declared second, so it is
      // not unhealthy despite value 5.
      return ordinal() >= YELLOW.ordinal();
    }

    /**
     * Summarize all the summaries and return the worst.
     *
     * @param summaries the summaries to summarize.
     * @return the summarized value, the worst of the provided summaries.
     */
    public static Summary summarize(Collection<Summary> summaries) {
      Preconditions.checkNotNull(summaries);

      // An empty collection gives DISABLED, the first constant declared.
      Summary summary = DISABLED;

      for(Summary s : summaries) {
        // "Worst" goes by declaration order, so RED beats YELLOW and HISTORY_NOT_AVAIL ranks
        // lowest but one.
        if (s.ordinal() > summary.ordinal()) {
          summary = s;
        }
      }

      return summary;
    }

    /**
     * Reverse summary comparator, i.e. a comparator that reverses the order from
     * most significant to least significant enum value.
     */
    public static final Comparator<Summary> REVERSE_SUMMARY_COMPARATOR = new Comparator<Summary>() {
      @Override
      public int compare(Summary summary1, Summary summary2) {
        // This orders by value, not declaration order, so HISTORY_NOT_AVAIL (5) sorts ahead of RED
        // (4), unlike summarize.
        return (summary2.value - summary1.value);
      }
    };
  }

  /**
   * @return An explanation of the test result. Cannot be <code>null</code>.
   */
  String getTestResultExplanation();
}
