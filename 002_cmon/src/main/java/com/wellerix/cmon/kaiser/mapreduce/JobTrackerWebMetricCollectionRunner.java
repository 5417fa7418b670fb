/*
 * Adapts the web metric collection test to the JobTracker. The enabled flag and duration
 * thresholds come from JOBTRACKER role config. The master role status metric is returned as an
 * additional required metric, and validation is asked to check role state and that the JobTracker
 * is active.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class JobTrackerWebMetricCollectionRunner extends WebMetricCollectionRunner {

  public JobTrackerWebMetricCollectionRunner() {
    super(MapReduceTestDescriptors.JOB_TRACKER_WEB_METRIC_COLLECTION);
  }

  /**
   * One shared immutable set, so every call returns the same instance.
   */
  private static final ImmutableSet<MetricEnum> additionalRequiredMetrics = ImmutableSet
      .of(MetricEnum.MASTER_ROLE_STATUS);

  @Override
  protected ImmutableSet<MetricEnum> getAdditionalRequredMetrics() {
    return additionalRequiredMetrics;
  }

  /**
   * Both lookups use the same role, config key and version and differ only in the setting name.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOBTRACKER",
        subject.getVersion(), MapReduceThresholdConstants.JOBTRACKER_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOBTRACKER",
        subject.getVersion(), MapReduceThresholdConstants.JOBTRACKER_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }

  /**
   * The validation flags are built new for each call and match those set in
   * JobTrackerGCDurationRunner, so both tests pass the same checks to validateMetrics.
   */
  @Override
  protected HealthTestResult validateRoleMetrics(Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData,
      HealthCheckSession session) {
    AbstractTestRunner.MetricValidations metricValidations = new AbstractTestRunner.MetricValidations();
    metricValidations.checkRoleState = true;
    metricValidations.checkJobTrackerActive = true;

    return validateMetrics(tsData, session, metricValidations);
  }

}
