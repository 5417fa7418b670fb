/*
 * Specialises the Java GC duration test for the JobTracker. The constructor passes the role type
 * and the config names for thresholds and window. The two overrides add the master role status
 * metric to the required metrics and ask validation to check role state and that the JobTracker is
 * active.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.JavaGCDurationRunner;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class JobTrackerGCDurationRunner extends JavaGCDurationRunner {
  public JobTrackerGCDurationRunner() {
    super(MapReduceTestDescriptors.JOB_TRACKER_GC_DURATION, "JOBTRACKER",
        MapReduceThresholdConstants.JOBTRACKER_GC_DURATION_THRESHOLDS_NAME,
        MapReduceThresholdConstants.JOBTRACKER_GC_DURATION_WINDOW_NAME);
  }

  /**
   * One shared immutable set is returned on every call, holding the single extra metric.
   */
  private static final ImmutableSet<MetricEnum> additionalRequiredMetrics = ImmutableSet
      .of(MetricEnum.MASTER_ROLE_STATUS);

  @Override
  protected ImmutableSet<MetricEnum> getAdditionalRequiredMetrics() {
    return additionalRequiredMetrics;
  }

  @Override
  protected HealthTestResult validateRoleMetrics(
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData, HealthCheckSession session) {
    // A new validations object is built per call, so the two flags set here never carry over to
    // another call.
    AbstractTestRunner.MetricValidations metricValidations = new AbstractTestRunner.MetricValidations();
    metricValidations.checkRoleState = true;
    metricValidations.checkJobTrackerActive = true;

    return validateMetrics(tsData, session, metricValidations);
  }

}
