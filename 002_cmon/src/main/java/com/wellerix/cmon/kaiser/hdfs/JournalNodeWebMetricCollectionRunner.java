/*
 * Configures the JournalNode web metric collection test by binding its descriptor and reading two
 * role settings from the configuration descriptor: whether the test is enabled, and the duration
 * thresholds string. Both lookups use the JOURNALNODE role type with the subject's config key and
 * version, and the raw strings go back to the parent runner unparsed.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

/**
 * The web metric collection test for JournalNodes.
 */
public class JournalNodeWebMetricCollectionRunner extends WebMetricCollectionRunner {

  public JournalNodeWebMetricCollectionRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_WEB_METRIC_COLLECTION);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOURNALNODE",
        subject.getVersion(), HdfsThresholdConstants.JOURNALNODE_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOURNALNODE",
        subject.getVersion(), HdfsThresholdConstants.JOURNALNODE_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
