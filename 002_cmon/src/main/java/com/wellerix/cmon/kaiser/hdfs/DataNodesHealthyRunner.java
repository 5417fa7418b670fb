/*
 * Sets up the service-level healthy-DataNodes test. Thresholds come from HDFS service
 * configuration rather than a role, and three metrics give the green, yellow and expected DataNode
 * counts that the base runner uses with them.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleTypeHealthyRunner;
import com.wellerix.cmon.kaiser.ThresholdConstants;

public class DataNodesHealthyRunner extends RoleTypeHealthyRunner {

  public DataNodesHealthyRunner() {
    super(HdfsTestDescriptors.HDFS_DATA_NODES_HEALTHY);
  }

  @Override
  protected DualPercentThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Read at service scope because the threshold applies to the whole HDFS service, not to one
    // DataNode.
    String thresholdsString = scmConfigDescriptor.getConfigForService(subject.getConfigKey(),
        "HDFS", subject.getVersion(),
        HdfsThresholdConstants.HDFS_DATANODES_HEALTHY_THRESHOLDS_NAME);
    // Parses the JSON thresholds using the relation shared by role-type healthy tests.
    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        ThresholdConstants.ROLE_TYPE_HEALTHY_RELATION);
  }

  @Override
  protected MetricEnum getGreenCountMetric() {
    return MetricEnum.DFS_GREEN_DATANODES;
  }

  @Override
  protected MetricEnum getYellowCountMetric() {
    return MetricEnum.DFS_YELLOW_DATANODES;
  }

  @Override
  protected MetricEnum getExpectedMetric() {
    return MetricEnum.DFS_NUM_DATANODES;
  }

  @Override
  protected String getPrettyRoleType() {
    return "DataNodes";
  }
}
