package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Utilities for testing existence of metrics needed as input for a specific
 * test.
 */
public class RequiredMetricsUtils {
  /**
   * Returns true if the HealthTestRunner class that it represents needs at
   * least one of the metrics specified to run. If runner does not require any
   * metrics, this should return false.
   *
   * @param runner object representing a HealthTestRunner to query for required
   *               metrics.
   * @param category the collection of metrics category to which the metrics
   *                 belong, type is TimeSeriesCategories
   * @param metrics a Set of MetricEnums to be checked.
   * @return true if the Set of MetricEnums intersects with the set of required
   * metrics for the EntityType to which this runner applies, false 
   * otherwise.
   */
  public static boolean testRequiresOneOrMoreMetrics(
          HealthTestRunner runner,
          TimeSeriesCategories category,
          Set<MetricEnum> metrics) {
    Preconditions.checkNotNull(runner);
    Preconditions.checkNotNull(category);
    Preconditions.checkNotNull(metrics);

    HealthTestRunner.MetricsType metricsType = null;

    // Only DIRECTORY maps to its own metrics type; every other category, present or future, is
    // checked against the subject metrics.
    switch (category) {
      case DIRECTORY:
        metricsType = HealthTestRunner.MetricsType.DIRECTORY;
        break;
      default:
        // TODO To support other cases.
        metricsType = HealthTestRunner.MetricsType.SUBJECT;
    }

    Set<MetricEnum> requiredMetrics = runner.getRequiredMetrics(metricsType);

    // Null and empty required sets are treated alike, so a runner that needs nothing is never
    // selected by this check.
    if (requiredMetrics == null || requiredMetrics.isEmpty()) {
      // If there are no required metrics, then the test doesn't apply.
      return false;
    }

    // One shared metric is enough; a runner needing MEM_RSS and ROLE_START_TIME matches a set
    // holding only ROLE_START_TIME.
    return !Sets.intersection(requiredMetrics, metrics).isEmpty();
  }
}
