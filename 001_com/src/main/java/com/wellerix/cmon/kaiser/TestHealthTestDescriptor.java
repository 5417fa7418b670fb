/*
 * Checks that isApplicableForSubjectTypeAndReleaseRange depends on both the subject type and the
 * release range. In the cases checked, the HDFS journal node sync status descriptor accepts
 * NameNode subjects only with the since-CDH4 range. The host monitor pipeline descriptor accepts
 * host monitor subjects but rejects NameNode ones.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;

import org.junit.Test;

public class TestHealthTestDescriptor {

  @Test
  public void testIsApplicableForSubjectTypeAndReleaseRange() {
    HealthTestDescriptor d = HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS;
    // For a NameNode subject, this descriptor rejects the enterprise and CDH3 ranges and accepts
    // SERVICE_VERSIONS_SINCE_CDH4.
    assertFalse(d.isApplicableForSubjectTypeAndReleaseRange(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
        Constants.SERVICE_VERSION_ENTERPRISE));
    assertFalse(d.isApplicableForSubjectTypeAndReleaseRange(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
        Constants.SERVICE_CDH3_VERSION_RANGE));
    assertTrue(d.isApplicableForSubjectTypeAndReleaseRange(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
        Constants.SERVICE_VERSIONS_SINCE_CDH4));
    // The same range is rejected for a DataNode subject, so a matching range alone is not enough.
    assertFalse(d.isApplicableForSubjectTypeAndReleaseRange(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        Constants.SERVICE_VERSIONS_SINCE_CDH4));

    d = MgmtTestDescriptors.HOST_MONITOR_HOST_PIPELINE;
    // The enterprise range is checked with both subject types for this descriptor. It is rejected
    // for a NameNode subject but accepted for a host monitor subject.
    assertFalse(d.isApplicableForSubjectTypeAndReleaseRange(
        MonitoringTypes.NAMENODE_SUBJECT_TYPE, Constants.SERVICE_VERSION_ENTERPRISE));
    assertTrue(d.isApplicableForSubjectTypeAndReleaseRange(
        MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE, Constants.SERVICE_VERSION_ENTERPRISE));
  }
}
