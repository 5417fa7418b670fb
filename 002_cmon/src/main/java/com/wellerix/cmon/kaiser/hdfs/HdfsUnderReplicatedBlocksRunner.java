/*
 * A block-count health test for under-replicated blocks. It supplies the shared block-count runner
 * with the UNDER_REPLICATED_BLOCKS metric, a translated description and percentage thresholds
 * taken from the HDFS service configuration.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.Translator;

/**
 * Health test to check the number of under-replicated blocks.
 */
public class HdfsUnderReplicatedBlocksRunner extends HdfsBlockCountRunner {

    public HdfsUnderReplicatedBlocksRunner() {
        super(HdfsTestDescriptors.HDFS_UNDER_REPLICATED_BLOCKS);
    }

    @Override
    protected MetricEnum getBlockCountMetric() {
        return MetricEnum.UNDER_REPLICATED_BLOCKS;
    }

    @Override
    protected String getBlockDescription() {
        return Translator.t("health.blocks.under_replicated");
    }

    /**
     * The thresholds come from the HDFS service setting for this version, parsed with the
     * under-replicated relation. They use the same lookup pattern as the missing-blocks test, with
     * different constants.
     */
    @Override
    protected DualPercentThreshold getThresholds(HealthTestSubject sub,
            ReadOnlyConfigDescriptor configDescriptor) {
        final String thresholdsString = configDescriptor.getConfigForService(
                sub.getConfigKey(),
                "HDFS",
                sub.getVersion(),
                HdfsThresholdConstants.HDFS_UNDER_REPLICATED_BLOCKS_THRESHOLDS_NAME);
        return DualPercentThreshold.safeFromJsonString(thresholdsString,
                HdfsThresholdConstants.HDFS_UNDER_REPLICATED_BLOCKS_RELATION);
    }
}
