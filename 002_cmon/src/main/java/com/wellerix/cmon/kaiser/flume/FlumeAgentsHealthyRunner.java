/*
 * Health check on how many Flume agents are healthy, built on the shared role-type runner. This
 * class supplies the FLUME service thresholds, the metrics that hold the green, yellow and
 * expected agent counts, and the name shown for the role type.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleTypeHealthyRunner;
import com.wellerix.cmon.kaiser.ThresholdConstants;

/**
 * Checks to see how many Flume Agents are healthy.
 */
public class FlumeAgentsHealthyRunner extends RoleTypeHealthyRunner {

  public FlumeAgentsHealthyRunner() {
    super(FlumeTestDescriptors.FLUME_AGENTS_HEALTHY);
  }

  @Override
  protected DualPercentThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Unlike the per-agent checks, these thresholds are read at the service level under FLUME,
    // then parsed as a two-level percentage threshold with the shared role-type healthy relation.
    String thresholds = scmConfigDescriptor.getConfigForService(
        subject.getConfigKey(), "FLUME", 
        subject.getVersion(),
        FlumeThresholdConstants.FLUME_AGENTS_HEALTHY_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholds, 
                                                   ThresholdConstants.ROLE_TYPE_HEALTHY_RELATION);
  }

  /**
   * This and the two metric getters below only name which Flume agent counts the base runner works
   * with.
   */
  @Override
  protected MetricEnum getGreenCountMetric() {
    return MetricEnum.FLUME_GREEN_AGENTS;
  }

  @Override
  protected MetricEnum getYellowCountMetric() {
    return MetricEnum.FLUME_YELLOW_AGENTS;
  }

  @Override
  protected MetricEnum getExpectedMetric() {
    return MetricEnum.FLUME_NUM_AGENTS;
  }
  
  @Override
  protected String getPrettyRoleType() {
    return "Flume Agents";
  }
}
