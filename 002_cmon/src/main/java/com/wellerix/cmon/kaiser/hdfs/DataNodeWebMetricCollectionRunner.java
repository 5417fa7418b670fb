/*
 * Adapts the web metric collection test to DataNode roles by supplying two per-role settings read
 * the same way. These are an enabled flag and a duration thresholds string, each looked up for the
 * subject's config key and version under DATANODE.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

public class DataNodeWebMetricCollectionRunner extends WebMetricCollectionRunner {

  public DataNodeWebMetricCollectionRunner() {
    super(HdfsTestDescriptors.DATA_NODE_WEB_METRIC_COLLECTION);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "DATANODE", subject.getVersion(),
        HdfsThresholdConstants.DATANODE_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  /**
   * Unlike the enabled flag, this reads the duration thresholds setting and returns its text
   * unparsed.
   */
  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "DATANODE", subject.getVersion(),
        HdfsThresholdConstants.DATANODE_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
