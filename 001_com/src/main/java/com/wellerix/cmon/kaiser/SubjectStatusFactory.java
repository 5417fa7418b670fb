/*
 * Builds SubjectStatus objects for a named subject type from stored status metric values.
 * createFromMetricList turns a positional list of raw values into a map keyed by consecutive
 * metric enums and passes it to createFromMetricMap. createFromMetricMap picks the per-type status
 * class by string match on the subject type. createNoStatus and rebaseFromMetricMap reuse that
 * same dispatch. Unrecognized types fall back to the shared TrivialSubjectStatus.NO_STATUS. The
 * class holds no state beyond its loggers and a constant empty map.
 */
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
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectStatusFactory {
  private static Logger LOG = LoggerFactory.getLogger(SubjectStatusFactory.class);
  /**
   * Wraps LOG with a 30-minute duration; the id-lookup error in createFromMetricList, which can
   * recur for every list decoded, is sent through this wrapper.
   */
  private static Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Element i of the list belongs to the metric whose id is SUBJECT_STATUS_1.id + i, so a
   * 3-element list fills SUBJECT_STATUS_1 and the next two ids. A null list, or any index with no
   * matching enum, leaves the map null, which reaches createFromMetricMap just as createNoStatus
   * does.
   */
  public static SubjectStatus createFromMetricList(String subjectType, long subjectVersion,
      int usableBits, List<Long> metricValues) {
    Map<MetricEnum, Double> metrics = null;
    if (metricValues != null) {
      ImmutableMap.Builder<MetricEnum, Double> b = ImmutableMap.builder();
      for (int i = 0; i < metricValues.size(); i++) {
        // A list that runs past the last defined id ends in the null branch below.
        int id = MetricEnum.SUBJECT_STATUS_1.id + i;
        MetricEnum m = MetricEnum.fromId(id);
        if (m == null) {
          THROTTLED_LOG.error("Could not find metrics for metric value for id " + id);
          // Nulling the builder drops the values already added, so a partial map is never passed
          // on.
          b = null;
          break;
        } else {
          // The cast here is needed
          b.put(m, (double) metricValues.get(i));
        }
      }
      // An empty list reaches here with a non-null builder and produces an empty map, not null.
      if (b != null) {
        metrics = b.build();
      }
    }
    return createFromMetricMap(subjectType, subjectVersion, usableBits, metrics);
  }

  /**
   * Returned by rebaseFromMetricMap for types without an encoded status; being immutable, it
   * throws UnsupportedOperationException if a caller tries to modify it.
   */
  private static ImmutableMap<MetricEnum, Double> EMPTY_STATUS_MAP = ImmutableMap.of();

  /**
   * This function uses a given SubjectStatus implementation to translate its encoded bits into metric
   * values (just as they would be stored in the db), rebased at a different base metric.
   *
   * @param subjectType the type whose subjectstatus to use
   * @param subjectVersion the subject version
   * @param usableBits the usable bits
   * @param baseStatusMetric the base metric to rebase the values at
   * @param metrics the encoded status metric values
   * @return the metric values rebased at the given base metric, or an empty map if the subject type
   *         has no encoded status
   */
  public static Map<MetricEnum, Double> rebaseFromMetricMap(String subjectType, long subjectVersion,
      int usableBits, MetricEnum baseStatusMetric, Map<MetricEnum, Double> metrics) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(baseStatusMetric);
    // metrics must be non-null here, although createFromMetricMap itself accepts the null that
    // createNoStatus passes.
    Preconditions.checkNotNull(metrics);
    SubjectStatus status = createFromMetricMap(subjectType, subjectVersion, usableBits, metrics);
    // Only AbstractSubjectStatus can re-encode its bits. TrivialSubjectStatus, returned for
    // unrecognized types, implements SubjectStatus directly and so yields the empty map.
    if (status instanceof AbstractSubjectStatus) {
      return ((AbstractSubjectStatus) status).getMetricsAtDifferentBaseMetric(baseStatusMetric);
    } else {
      return EMPTY_STATUS_MAP;
    }
  }

  /**
   * Compares subjectType by exact, case-sensitive equality against each SubjectType constant's
   * toString in turn. A null subjectType throws NullPointerException at the first comparison.
   * metrics is handed on unchanged, including null.
   */
  public static SubjectStatus createFromMetricMap(String subjectType, long subjectVersion,
      int usableBits, Map<MetricEnum, Double> metrics) {
    if (subjectType.equals(HealthTestSubject.SubjectType.HDFS.toString())) {
      return HdfsStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.NAMENODE.toString())){
      return NameNodeStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.SECONDARYNAMENODE.toString())) {
      return SecondaryNameNodeStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.DATANODE.toString())) {
       return DataNodeStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.JOURNALNODE.toString())) {
      return JournalNodeStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.HBASE.toString())) {
      return HbaseStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.REGIONSERVER.toString())) {
      return RegionServerStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.MASTER.toString())) {
      return MasterStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.MAPREDUCE.toString())) {
      return MapReduceStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.JOBTRACKER.toString())) {
      return JobTrackerStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.TASKTRACKER.toString())) {
      return TaskTrackerStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.MGMT.toString())) {
      // The management and host status types take no subjectVersion, so it is ignored in these
      // branches.
      return MgmtStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.ACTIVITYMONITOR.toString())) {
      return ActivityMonitorStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.SERVICEMONITOR.toString())) {
      return ServiceMonitorStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.EVENTSERVER.toString())) {
      return EventServerStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.ALERTPUBLISHER.toString())) {
      return AlertPublisherStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.REPORTSMANAGER.toString())) {
      return ReportsManagerStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.HOSTMONITOR.toString())) {
      return HostMonitorStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.HOST.toString())) {
      return HostStatus.create(usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.ZOOKEEPER.toString())) {
      return ZooKeeperStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.SERVER.toString())) {
      return ZooKeeperServerStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.FLUME.toString())) {
      return FlumeStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.AGENT.toString())) {
      return FlumeAgentStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.IMPALA.toString())) {
      return ImpalaStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.IMPALAD.toString())) {
      return ImpaladStatus.create(subjectVersion, usableBits, metrics);
    } else if (subjectType.equals(HealthTestSubject.SubjectType.STATESTORE.toString())) {
      return StateStoreStatus.create(subjectVersion, usableBits, metrics);
    } else {
      // Any other string, including one that differs only in letter case, gets the shared
      // NO_STATUS instance. That instance reports NOT_AVAIL for every test and an UNKNOWN
      // commission state.
      return TrivialSubjectStatus.NO_STATUS;
    }
  }

  /**
   * Create a subjectstatus with no test results.
   */
  public static SubjectStatus createNoStatus(String subjectType, long subjectVersion,
      int usableBits) {
    // The null metrics map goes through the same dispatch, so the status class chosen matches
    // createFromMetricMap for the same type.
    return createFromMetricMap(subjectType, subjectVersion, usableBits, null);
  }

}
