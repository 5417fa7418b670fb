/*
 * Specializes the shared free-space test for HDFS. It names the thresholds setting, declares the
 * three capacity metrics the test needs, and adds pre-checks before the metrics are evaluated.
 * validateMetrics returns null when evaluation can go ahead, or a result that explains why it
 * cannot.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.NoRunningMasterRoleHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class HdfsFreeSpaceRunner extends FreeSpaceRunner {

  /**
   * These are total capacity, HDFS usage and non-HDFS usage. requiredMetricsPresent checks the
   * incoming data against this set.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet
      .of(MetricEnum.DFS_CAPACITY, MetricEnum.DFS_CAPACITY_USED, MetricEnum.DFS_CAPACITY_USED_NON_HDFS);

  public HdfsFreeSpaceRunner() {
    super(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject sub, ReadOnlyConfigDescriptor configDescriptor) {
    return getConfig(sub, configDescriptor, HdfsThresholdConstants.HDFS_FREE_SPACE_THRESHOLDS_NAME);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  /**
   * The checks run in order: service status, then a running NameNode, then metric presence.
   * Because of this order, a stopped NameNode is reported as a missing master role rather than as
   * unavailable data.
   */
  @Override
  protected HealthTestResult validateMetrics(
      HealthTestSubject subject,
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> data,
      HealthCheckSession session) {
    HealthTestResult validationFailure = validateServiceStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    ServiceStatus serviceStatus = getServiceStatus(subject, session);
    if (!serviceStatus.isRunningRoleOfType("NAMENODE")) {
      return NoRunningMasterRoleHealthTestResult.failure(descriptor,
          MgmtHumanize.humanizeRoleType("NAMENODE"));
    }

    if (!requiredMetricsPresent(data, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    return null;
  }
}
