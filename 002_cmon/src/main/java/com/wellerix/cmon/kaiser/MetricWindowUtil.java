package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.JodaUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;

/**
 * Window helpers shared by health checks, all measured back from an end instant by the configured
 * health check validity period.
 */
public class MetricWindowUtil {

  /**
   * Earliest instant a value can have and still count as current; with a validity of 60 s and end
   * at 12:05:00 this is 12:04:00.
   */
  public static Instant getValidStartInstant(Instant end) {
    return end.minus(CMONConfiguration.getSingleton().getHealthCheckValidity());
  }

  /**
   * The metrics argument is not read; the window is always twice the validity, so 60 s and end
   * 12:05:00 give 12:03:00.
   */
  public static Instant getValidStartInstantForRate(Instant end, ImmutableSet<MetricEnum> metrics) {
    // Rates need two data points, so look back twice the validity period.
    return end.withDurationAdded(
        CMONConfiguration.getSingleton().getHealthCheckValidity(), -2);
  }

  /**
   * Inspects two instants and returns true if a health check or metric collection was not performed
   * within the configured validity period.
   *
   * @param t1
   *          the time instant
   * @param t2
   *          the time instant to compare against
   * @return true iff there is a gap in the inspection or metric collection between the two
   *         instants, i.e., t1 is more than the health check validity period before t2.
   */

  public static boolean isMetricGapBetween(Instant t1, Instant t2) {

    Preconditions.checkNotNull(t1);
    Preconditions.checkNotNull(t2);

    // Strictly before: a t1 exactly one validity period before t2 is not a gap.
    return t1.isBefore(getValidStartInstant(t2));
  }

  /**
   * A helper class to track and report metric gaps.
   */
  public static class GapMonitor {
    /**
     * Counts every gap seen over the monitor's life; never reset here.
     */
    public final AtomicInteger count;
    /**
     * Null until the first non-null instant, so the first update can never report a gap.
     */
    private Instant previousInstant;

    public GapMonitor() {
      count = new AtomicInteger();
    }

    /**
     * Checks to see if this instant marks the beginning of a new narrow window, from which the
     * health check query should run. If a gap with the previous instant is observed, this new
     * instant becomes the new start of a window. Otherwise it is just a plain monitor.
     *
     * @param instant
     *          the instant of the current metric insertion
     * @param LOG
     *          logger to use when reporting gap to make sure the messages are in the right scope.
     * @return true if new instant is a gap based on previously set values
     */
    public boolean update(final Instant instant, final Logger LOG) {

      boolean gap = false;

      // A null instant reports no gap but still replaces the previous instant, so the next update
      // also cannot report a gap.
      if (null != instant) {
        if (null != previousInstant) {
          if (isMetricGapBetween(previousInstant, instant)) {
            gap = true;
            count.incrementAndGet();

            // A null logger only suppresses the warning; the gap is still counted and returned.
            if (null != LOG) {
              final String warnMsg = String.format("Metric gap observed. "
                  + "Current metric insertion: %s. Previous metric insertion: %s. "
                  + "Gap duration: %d ms. Gap count: %d.", //
                  JodaUtil.FORMATTER.print(instant),
                  JodaUtil.FORMATTER.print(previousInstant), //
                  new Duration(previousInstant, instant).getMillis(), //
                  count.get()
                  );

              LOG.warn(warnMsg);
            }
          }
        }
      }

      // reset evaluation window start
      previousInstant = instant;

      return gap;
    }
  }
}
