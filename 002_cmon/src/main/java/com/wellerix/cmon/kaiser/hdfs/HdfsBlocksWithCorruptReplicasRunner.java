/*
 * Specialises the block count test to blocks with corrupt replicas: the base runner divides this
 * metric by the total block count and grades the percentage against thresholds read from the HDFS
 * service config.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

/**
 * A runner for checking the corruption percentage on HDFS blocks.
 */
public class HdfsBlocksWithCorruptReplicasRunner extends HdfsBlockCountRunner {

  public HdfsBlocksWithCorruptReplicasRunner() {
    super(HdfsTestDescriptors.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS);
  }

  @Override
  protected MetricEnum getBlockCountMetric() {
    // Called from the base class field initializer while the object is still being built, so it
    // must return a constant and not depend on this class's state.
    return MetricEnum.BLOCKS_WITH_CORRUPT_REPLICAS;
  }

  @Override
  protected String getBlockDescription() {
    return Translator.t("health.blocks.corrupt");
  }

  @Override
  protected DualPercentThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = scmConfigDescriptor.getConfigForService(
        subject.getConfigKey(), "HDFS", subject.getVersion(),
        HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        HdfsThresholdConstants.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_RELATION);
  }
}
