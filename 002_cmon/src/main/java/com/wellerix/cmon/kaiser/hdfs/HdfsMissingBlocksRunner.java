/*
 * A block-count health test for missing blocks. It plugs the MISSING_BLOCKS metric, a translated
 * description and HDFS service-configured percentage thresholds into the shared block-count
 * runner.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

/**
 * Health test to check for missing HDFS blocks.
 */
public class HdfsMissingBlocksRunner extends HdfsBlockCountRunner {

    public HdfsMissingBlocksRunner() {
        super(HdfsTestDescriptors.HDFS_MISSING_BLOCKS);
    }

    @Override
    protected MetricEnum getBlockCountMetric() {
        return MetricEnum.MISSING_BLOCKS;
    }

    @Override
    protected String getBlockDescription() {
        return Translator.t("health.blocks.missing");
    }

    /**
     * Reads the thresholds JSON from the HDFS service configuration for this subject's version. It
     * parses the JSON with the missing-blocks relation, which tells the threshold how to compare
     * values.
     */
    @Override
    protected DualPercentThreshold getThresholds(HealthTestSubject sub,
            ReadOnlyConfigDescriptor configDescriptor) {
        final String thresholdsString = configDescriptor.getConfigForService(
                sub.getConfigKey(),
                "HDFS",
                sub.getVersion(),
                HdfsThresholdConstants.HDFS_MISSING_BLOCKS_THRESHOLDS_NAME);
        return DualPercentThreshold.safeFromJsonString(thresholdsString,
                HdfsThresholdConstants.HDFS_MISSING_BLOCKS_RELATION);
    }
}
