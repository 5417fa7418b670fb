/*
 * Configures the inherited web metric collection test for HBase master roles. Its enable flag and
 * duration thresholds come from MASTER role settings. It requests the master role status series
 * alongside the base metrics. Validation also checks role state and whether the master is active.
 */
package com.wellerix.cmon.kaiser.hbase;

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

/**
 * Web metric collection health test for the active HBase master.
 */
public class MasterWebMetricCollectionRunner extends
    WebMetricCollectionRunner {

  public MasterWebMetricCollectionRunner() {
    super(HbaseTestDescriptors.MASTER_WEB_METRIC_COLLECTION);
  }
  
  /**
   * A single immutable set, built once, is returned on every call to getAdditionalRequredMetrics.
   */
  private static final ImmutableSet<MetricEnum> additionalRequiredMetrics =
      ImmutableSet.of(MetricEnum.MASTER_ROLE_STATUS);

  @Override
  protected ImmutableSet<MetricEnum> getAdditionalRequredMetrics() {
    return additionalRequiredMetrics;
  }

  /**
   * Both this setting and the thresholds below are looked up on the MASTER role for the subject's
   * config key and version, and are returned unparsed.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "MASTER",
        subject.getVersion(), HbaseThresholdConstants.MASTER_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "MASTER",
        subject.getVersion(), HbaseThresholdConstants.MASTER_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }

  @Override
  protected HealthTestResult validateRoleMetrics(Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData,
      HealthCheckSession session) {
    // A fresh MetricValidations is made on each call, so setting its flags affects only this
    // validation.
    AbstractTestRunner.MetricValidations metricValidations = new AbstractTestRunner.MetricValidations();
    metricValidations.checkRoleState = true;
    metricValidations.checkHbaseMasterActive = true;
    return validateMetrics(tsData, session, metricValidations);
  }
}
