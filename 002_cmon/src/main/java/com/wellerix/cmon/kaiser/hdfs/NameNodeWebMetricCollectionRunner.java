/*
 * Configures the NameNode web metric collection test by binding its descriptor and reading two
 * role settings: whether the test is enabled, and the duration thresholds string. Both lookups use
 * the NAMENODE role type with the subject's config key and version, and the raw strings go back to
 * the parent runner unparsed.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

/**
 * The web metric collection test for NameNodes.
 */
public class NameNodeWebMetricCollectionRunner extends WebMetricCollectionRunner {

  public NameNodeWebMetricCollectionRunner() {
    super(HdfsTestDescriptors.NAME_NODE_WEB_METRIC_COLLECTION);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "NAMENODE",
        subject.getVersion(), HdfsThresholdConstants.NAMENODE_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "NAMENODE",
        subject.getVersion(), HdfsThresholdConstants.NAMENODE_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
