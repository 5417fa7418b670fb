/*
 * Runs the inherited Java GC duration check for HBase master roles with the MASTER role's GC
 * thresholds and window settings. It also requests the master role status series and turns on the
 * role-state and master-active checks before the metrics are validated.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.JavaGCDurationRunner;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class MasterGCDurationRunner extends JavaGCDurationRunner {

  public MasterGCDurationRunner() {
    super(HbaseTestDescriptors.MASTER_GC_DURATION, "MASTER",
        HbaseThresholdConstants.MASTER_GC_DURATION_THRESHOLDS_NAME,
        HbaseThresholdConstants.MASTER_GC_DURATION_WINDOW_NAME);
  }

  /**
   * The master role status is needed so that only the active HBase master
   * is checked.
   */
  private static final ImmutableSet<MetricEnum> additionalRequiredMetrics =
      ImmutableSet.of(MetricEnum.MASTER_ROLE_STATUS);

  @Override
  protected ImmutableSet<MetricEnum> getAdditionalRequiredMetrics() {
    return additionalRequiredMetrics;
  }
  
  @Override
  protected HealthTestResult validateRoleMetrics(Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData,
      HealthCheckSession session) {
    // A fresh MetricValidations is built on each call, so setting these two flags affects only
    // this validation. The master-active check relies on the MASTER_ROLE_STATUS series requested
    // through getAdditionalRequiredMetrics.
    AbstractTestRunner.MetricValidations metricValidations = new AbstractTestRunner.MetricValidations();
    metricValidations.checkRoleState = true;
    metricValidations.checkHbaseMasterActive = true;

    return validateMetrics(tsData, session, metricValidations);
  }
}
