package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.flume.FlumeAgentStatus;
import com.wellerix.cmon.kaiser.flume.FlumeStatus;
import com.wellerix.cmon.kaiser.hbase.HbaseStatus;
import com.wellerix.cmon.kaiser.hbase.MasterStatus;
import com.wellerix.cmon.kaiser.hbase.RegionServerStatus;
import com.wellerix.cmon.kaiser.hdfs.DataNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.HdfsStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.SecondaryNameNodeStatus;
import com.wellerix.cmon.kaiser.host.HostStatus;
import com.wellerix.cmon.kaiser.impala.ImpalaStatus;
import com.wellerix.cmon.kaiser.impala.ImpaladStatus;
import com.wellerix.cmon.kaiser.impala.StateStoreStatus;
import com.wellerix.cmon.kaiser.mapreduce.JobTrackerStatus;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceStatus;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerStatus;
import com.wellerix.cmon.kaiser.mgmt.ActivityMonitorStatus;
import com.wellerix.cmon.kaiser.mgmt.AlertPublisherStatus;
import com.wellerix.cmon.kaiser.mgmt.EventServerStatus;
import com.wellerix.cmon.kaiser.mgmt.HostMonitorStatus;
import com.wellerix.cmon.kaiser.mgmt.MgmtStatus;
import com.wellerix.cmon.kaiser.mgmt.ReportsManagerStatus;
import com.wellerix.cmon.kaiser.mgmt.ServiceMonitorStatus;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerStatus;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperStatus;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ConcurrentMap;

/**
 * Centralized definition of the scheme that a given subject status uses to store its health information.
 *
 * Really the definition (the required bits) is spread across all the subject status classes, but the
 * parts of the class inside of SubjectStatus which uses this definitions is defined here.
 *
 */
public class SubjectStatusLayout {

  /**
   * This defines the number of metrics reserved to encode subject-status specific information such
   * as a health summary.
   */
  @VisibleForTesting
  public static final int STATUS_METRICS = 9;

  /**
   * The largest number of status bits required by any subject type.
   */
  @VisibleForTesting
  public static final int requiredBits;

  static {
    // requiredBits is the largest bit count of any status class, so a single metric layout fits
    // every subject type. ClusterStatus is counted here even though the factory never creates it.
    int bits = 0;
    bits = Math.max(bits, HdfsStatus.getRequiredBits());
    bits = Math.max(bits, NameNodeStatus.getRequiredBits());
    bits = Math.max(bits, SecondaryNameNodeStatus.getRequiredBits());
    bits = Math.max(bits, DataNodeStatus.getRequiredBits());
    bits = Math.max(bits, JournalNodeStatus.getRequiredBits());
    bits = Math.max(bits, MapReduceStatus.getRequiredBits());
    bits = Math.max(bits, JobTrackerStatus.getRequiredBits());
    bits = Math.max(bits, TaskTrackerStatus.getRequiredBits());
    bits = Math.max(bits, HbaseStatus.getRequiredBits());
    bits = Math.max(bits, MasterStatus.getRequiredBits());
    bits = Math.max(bits, RegionServerStatus.getRequiredBits());
    bits = Math.max(bits, MgmtStatus.getRequiredBits());
    bits = Math.max(bits, ActivityMonitorStatus.getRequiredBits());
    bits = Math.max(bits, ServiceMonitorStatus.getRequiredBits());
    bits = Math.max(bits, HostMonitorStatus.getRequiredBits());
    bits = Math.max(bits, EventServerStatus.getRequiredBits());
    bits = Math.max(bits, AlertPublisherStatus.getRequiredBits());
    bits = Math.max(bits, ReportsManagerStatus.getRequiredBits());
    bits = Math.max(bits, HostStatus.getRequiredBits());
    bits = Math.max(bits, ClusterStatus.getRequiredBits());
    bits = Math.max(bits, ZooKeeperStatus.getRequiredBits());
    bits = Math.max(bits, ZooKeeperServerStatus.getRequiredBits());
    bits = Math.max(bits, FlumeStatus.getRequiredBits());
    bits = Math.max(bits, FlumeAgentStatus.getRequiredBits());
    bits = Math.max(bits, ImpalaStatus.getRequiredBits());
    bits = Math.max(bits, ImpaladStatus.getRequiredBits());
    bits = Math.max(bits, StateStoreStatus.getRequiredBits());
    // Assigned once in this static block. A class left out of the maximum could need more bits
    // than the layout gives it.
    requiredBits = bits;
    // The maximum number of status bits available to use.
    int totalUsableBits = STATUS_METRICS * AbstractSubjectStatus.USABLE_BITS;
    // If you see pain here, you might need to add a new metric.
    Preconditions.checkState(requiredBits <= totalUsableBits);
  }

  /**
   * Bounded cache of layouts keyed by usableBits. Since the maximum size is 10, layouts for other
   * values can be evicted and then rebuilt on demand.
   */
  private static final ConcurrentMap<Integer, ImmutableList<MetricEnum> > usableBits2Metrics =
    CacheBuilder.newBuilder()
      .maximumSize(10)
      .<Integer, ImmutableList<MetricEnum> >build()
      .asMap();

  /**
   * Return a list of MetricEnums, starting from SUBJECT_STATUS_1 and continuing until
   * we're sure we can pack an entity's encoded status into the given usable bits.
   *
   * @param usableBits the usable bits to use
   * @return a list of metricenums that can hold the given number of usablebits
   */
  public static ImmutableList<MetricEnum> getStatusMetrics(int usableBits) {
    // Guards the division below against zero and negative values.
    Preconditions.checkState(usableBits > 0);
    // The check and the later put are not atomic. Two threads may both build the list, but they
    // produce equal lists, so the last put wins harmlessly.
    ImmutableList<MetricEnum> metrics = usableBits2Metrics.get(usableBits);
    if (metrics != null) {
      return metrics;
    } else {
      // Ceiling division. For example, 20 required bits at 8 usable bits per metric gives 2 with a
      // remainder of 4, so 3 metrics.
      int count = requiredBits / usableBits;
      if (requiredBits % usableBits != 0) {
        count++;
      }
      // Every layout starts at SUBJECT_STATUS_1, matching createFromMetricList, which also starts
      // there.
      metrics = buildStatusMetricsListWithSize(MetricEnum.SUBJECT_STATUS_1, count);
      usableBits2Metrics.put(usableBits, metrics);
      return metrics;
    }
  }

  /**
   * Helper function to compute how many MetricEnums are required to hold the required number of status
   * bits using the given number of usable bits. If there are any remainder bits, then the function
   * rounds up to ensure that we have enough to hold the specified requiredBits.
   *
   * @param base the metricenum to start appending to, so the list will work like
   *                [base] [base + 1] ...
   * @param usableBits the number of bits usable in each metricenum
   * @param requiredBits the total needed usable bits for the entity
   * @return a list of metricenums suitable for encoding the required bits
   */
  public static ImmutableList<MetricEnum> buildStatusMetricsList(MetricEnum base, int usableBits, int requiredBits) {
    // Same rounding up as in getStatusMetrics. The caller must pass usableBits greater than zero,
    // since this method does not check it.
    int count = requiredBits / usableBits;
    if (requiredBits % usableBits != 0) {
      count++;
    }
    return buildStatusMetricsListWithSize(base, count);
  }

  /**
   * Metrics must have consecutive ids starting at base. A gap in the ids fails the not-null check
   * with NullPointerException.
   */
  private static ImmutableList<MetricEnum> buildStatusMetricsListWithSize(MetricEnum base, int size) {
    ImmutableList.Builder<MetricEnum> b = ImmutableList.builder();
    for (int i = 0; i < size; i++) {
      MetricEnum m = MetricEnum.fromId(base.id + i);
      Preconditions.checkNotNull(m);
      b.add(m);
    }
    return b.build();
  }
}
