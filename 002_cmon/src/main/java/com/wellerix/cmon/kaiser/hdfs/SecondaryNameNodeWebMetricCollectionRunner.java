/*
 * Specialises the web metric collection health test for the Secondary NameNode by supplying two
 * role settings: whether the test is enabled, and its duration thresholds. Both use the same
 * lookup, keyed by the subject's config key, its version and role type "SECONDARYNAMENODE", and
 * differ only in the setting name.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

/**
 * Implementation of the web metric collection health test for Secondary
 * NameNode.
 */
public class SecondaryNameNodeWebMetricCollectionRunner
    extends WebMetricCollectionRunner {

  public SecondaryNameNodeWebMetricCollectionRunner() {
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_WEB_METRIC_COLLECTION);
  }

  /**
   * Returns the raw enabled flag for this role, unparsed.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor
        .getConfigForRole(
            subject.getConfigKey(),
            "SECONDARYNAMENODE",
            subject.getVersion(),
            HdfsThresholdConstants.SECONDARYNAMENODE_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  /**
   * Returns the raw duration thresholds string for this role, unparsed.
   */
  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor
        .getConfigForRole(
            subject.getConfigKey(),
            "SECONDARYNAMENODE",
            subject.getVersion(),
            HdfsThresholdConstants.SECONDARYNAMENODE_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
