package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.CommissionState;

import java.util.List;

/**
 * Represents the current status of an HealthTestSubject.
 *
 * It contains health check summaries for certain HealthTest objects, as well as other meta-information like
 * stale configuration, maintenance mode, etc. The set of HealthTest objects whose summaries are returned
 * is not specified, and the subject may include no summaries, or it may include them all. The caller should
 * make no assumptions.
 */
public interface SubjectStatus {

  /**
   * Whether the subject's configuration is stale.
   */
  boolean isConfigStale();

  /**
   * Actual and effective maintenance mode are kept as separate flags and can differ.
   */
  boolean inActualMaintenanceMode();

  boolean inEffectiveMaintenanceMode();

  /**
   * Commission state of the subject; the fallback status reports UNKNOWN.
   */
  CommissionState getCommissionState();

  /**
   * Queries for certain health summaries.
   *
   * If the given health test does not have a summary (or there is no summary for this entity at all), this
   * returns a health test summary with NOT_AVAIL.
   *
   * @param healthTest the healthtest to query for
   * @return the health summary associated with this healthtest
   */
  HealthTestSummary getHealthCheckSummary(HealthTestDescriptor healthTest);

  /**
   * Returns a list of health summaries included with this subject status.
   *
   * @return the list of health summaries
   */
  List<HealthTestSummary> getHealthCheckSummaries();

}
