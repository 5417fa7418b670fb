/*
 * Provides the service-level test of how many ZooKeeper servers are healthy. The base runner takes
 * thresholds from here, read from ZOOKEEPER service configuration, and takes the green, yellow and
 * expected server counts from three metrics.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleTypeHealthyRunner;
import com.wellerix.cmon.kaiser.ThresholdConstants;

public class ZooKeeperServersHealthyRunner
  extends RoleTypeHealthyRunner
{

  public ZooKeeperServersHealthyRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVERS_HEALTHY);
  }

  @Override
  protected DualPercentThreshold getThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor descriptor)
  {
    // The thresholds are read from service-level configuration, not role configuration, because
    // this test judges the service as a whole.
    String thresholdsString = descriptor.getConfigForService(subject.getConfigKey(),
                                                             "ZOOKEEPER",
                                                             subject.getVersion(),
                                                             ZooKeeperThresholdConstants.ZOOKEEPER_SERVERS_HEALTHY_THRESHOLDS_NAME);


    // The generic role-type-healthy relation is used here rather than a ZooKeeper-specific one.
    return DualPercentThreshold.safeFromJsonString(thresholdsString, ThresholdConstants.ROLE_TYPE_HEALTHY_RELATION);
  }

  @Override
  protected MetricEnum getGreenCountMetric()
  {
    return MetricEnum.ZK_GREEN_SERVERS;
  }

  @Override
  protected MetricEnum getYellowCountMetric()
  {
    return MetricEnum.ZK_YELLOW_SERVERS;
  }

  @Override
  protected MetricEnum getExpectedMetric()
  {
    return MetricEnum.ZK_NUM_SERVERS;
  }

  @Override
  protected String getPrettyRoleType()
  {
    // Display text for the role type being counted.
    return "ZooKeeper Servers";
  }
}
