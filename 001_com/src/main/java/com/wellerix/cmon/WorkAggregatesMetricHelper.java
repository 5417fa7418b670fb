package com.wellerix.cmon;

import com.wellerix.cmf.model.Work.WorkType;
import com.wellerix.csd.validation.monitoring.MonitoringConventions;
import com.google.common.base.Preconditions;

/**
 * Helps with manipulating names of time series metrics for the work aggregates.
 */
public class WorkAggregatesMetricHelper {
  /**
   * Lower-cases only the work type; WorkType IMPALA_QUERY with "rows" gives "impala_query_rows".
   */
  public static String generateMetricName(WorkType workType, String attributeName) {
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(attributeName);
    return workType.toString().toLowerCase() + "_" + attributeName;
  }

  public static String generateMetricNameForRead(WorkType workType, String attributeName) {
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(attributeName);

    return MonitoringConventions.convertCounterNameToUserFacingReadName(
        false, generateMetricName(workType, attributeName));
  }

  /**
   * Determines the correct i18n key for the translation of a string.
   *
   * @param name      The name/metric we are looking up the translation for.
   * @param suffix    The suffix of the name (.name, .description, etc.)
   * @return The i18n key to use.
   */
  public static String getTranslationKey(String name, String suffix) {
    // Matches the lower-cased prefix from generateMetricName; names without either prefix throw.
    if (name.startsWith(WorkType.IMPALA_QUERY.toString().toLowerCase())) {
      // Handle Impala queries.
      String attributeName =
          name.substring(WorkType.IMPALA_QUERY.toString().length() + 1);
      return "impala.analysis." + attributeName + suffix;
    } else if (name.startsWith(WorkType.YARN_APPLICATION.toString().toLowerCase())) {
      // Handle Yarn applications.
      String attributeName =
          name.substring(WorkType.YARN_APPLICATION.toString().length() + 1);
      return "yarn.analysis." + attributeName + suffix;
    } else {
      throw new UnsupportedOperationException("Unknown type: " + name);
    }
  }
}
