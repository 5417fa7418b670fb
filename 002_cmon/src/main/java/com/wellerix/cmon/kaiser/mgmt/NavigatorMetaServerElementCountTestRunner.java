/*
 * Configures the metadata server's Solr element-count check. It gives the shared navigator runner
 * one metric to require and evaluate, three message codes and one threshold config key. The parent
 * is expected to grade the metric's value against the DualThreshold returned here and to pick the
 * message for the resulting level.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.MessageCode;
import com.google.common.collect.ImmutableSet;

/**
 * A runner that checks the number of elements stored in Solr against
 * the configured thresholds.
 */
public class NavigatorMetaServerElementCountTestRunner
    extends AbstractNavigatorMetaServerTestRunner {

  public NavigatorMetaServerElementCountTestRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  /**
   * The required set holds only the metric that getMetricEnum returns, so the two must be changed
   * together.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.SOLR_COUNTERS_ELEMENTS);

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public MessageCode getWarningThresholdMessage() {
    return MessageCode.HEALTH_TEST_NMS_SOLR_ELEMENT_COUNT_WARNING;
  }

  @Override
  public MessageCode getFailureThresholdMessage() {
    return MessageCode.HEALTH_TEST_NMS_SOLR_ELEMENT_COUNT_FAILURE;
  }

  @Override
  public MessageCode getSuccessThresholdMessage() {
    return MessageCode.HEALTH_TEST_NMS_SOLR_ELEMENT_COUNT_SUCCESS;
  }

  @Override
  public MetricEnum getMetricEnum() {
    return MetricEnum.SOLR_COUNTERS_ELEMENTS;
  }

  @Override
  protected DualThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = getConfig(subject,
        scmConfigDescriptor,
        "navigatormetaserver_solr_element_count_threshold");
    // The config key is a literal rather than a MgmtThresholdConstants entry, so it must match the
    // configured parameter name exactly; CRITICAL_MORE is the relation used to read the
    // thresholds.
    return DualThreshold.safeFromJsonString(thresholdsString, DualThreshold.Relation.CRITICAL_MORE);
  }
}
