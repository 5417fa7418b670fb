/*
 * Builds health-status snapshots for roles, services, hosts and clusters. Each public method for a
 * role, service or host checks its arguments, calls the private create to pick the builder
 * subclass matching the subject's type and fill in that subject's test results from the session,
 * then copies flags from the descriptor and builds the status. Clusters skip create and get a
 * ClusterStatus that carries only the maintenance flag. For the NameNode, Master, JobTracker,
 * TaskTracker and ZooKeeper server types, create also reads the latest value of one metric at the
 * session's timestamp and decodes it into a state enum.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.flume.FlumeAgentStatus;
import com.wellerix.cmon.kaiser.flume.FlumeStatus;
import com.wellerix.cmon.kaiser.hbase.HbaseRestServerStatus;
import com.wellerix.cmon.kaiser.hbase.HbaseStatus;
import com.wellerix.cmon.kaiser.hbase.HbaseThriftServerStatus;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hbase.MasterStatus;
import com.wellerix.cmon.kaiser.hbase.RegionServerStatus;
import com.wellerix.cmon.kaiser.hdfs.DataNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.FailoverControllerStatus;
import com.wellerix.cmon.kaiser.hdfs.HdfsStatus;
import com.wellerix.cmon.kaiser.hdfs.HttpFSStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.hdfs.NameNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.SecondaryNameNodeStatus;
import com.wellerix.cmon.kaiser.host.HostStatus;
import com.wellerix.cmon.kaiser.impala.ImpalaStatus;
import com.wellerix.cmon.kaiser.impala.ImpaladStatus;
import com.wellerix.cmon.kaiser.impala.StateStoreStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.mapreduce.JobTrackerStatus;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceStatus;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerStatus;
import com.wellerix.cmon.kaiser.mgmt.ActivityMonitorStatus;
import com.wellerix.cmon.kaiser.mgmt.AlertPublisherStatus;
import com.wellerix.cmon.kaiser.mgmt.EventServerStatus;
import com.wellerix.cmon.kaiser.mgmt.HostMonitorStatus;
import com.wellerix.cmon.kaiser.mgmt.MgmtStatus;
import com.wellerix.cmon.kaiser.mgmt.NavigatorStatus;
import com.wellerix.cmon.kaiser.mgmt.ReportsManagerStatus;
import com.wellerix.cmon.kaiser.mgmt.ServiceMonitorStatus;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerStatus;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create the appropriate AbstractSubjectStatus object from attributes
 * associated with a HealthCheckSession, HealthTestSubject and a
 * ReadOnly*Descriptor
 */
public class KaiserSubjectStatusFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(KaiserSubjectStatusFactory.class);

  /**
   * The error for an unknown subject type goes through this ThrottlingLogger, which wraps LOG with
   * a 30-minute duration, rather than through LOG directly.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * The subject must describe the same role as the descriptor, since the builder type and test
   * results come from the subject and the flags come from the descriptor. A role carries all four
   * flags: config staleness, actual and effective maintenance mode, and commission state.
   */
  public static AbstractSubjectStatus createForRole(HealthTestSubject subject,
      ReadOnlyRoleDescriptor role,
      HealthCheckSession session) {

    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(session);

    // create runs first because the setters below need the builder it returns, and it has already
    // loaded the session's results for this subject.
    AbstractSubjectStatus.Builder<?> b = create(subject,
        session);

    b.setConfigStale(role.isConfigStale());
    b.setInActualMaintenanceMode(role.isInActualMaintenanceMode());
    b.setInEffectiveMaintenanceMode(role.isInEffectiveMaintenanceMode());
    b.setCommissionState(role.getCommissionState());

    return b.build();
  }

  /**
   * A service gets the same staleness and maintenance flags as a role, but no commission state is
   * set on its builder.
   */
  public static AbstractSubjectStatus createForService(
      HealthTestSubject subject,
      ReadOnlyServiceDescriptor service,
      HealthCheckSession session) {

    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus.Builder<?> b = create(subject,
        session);

    b.setConfigStale(service.isConfigStale());
    b.setInActualMaintenanceMode(service.isInActualMaintenanceMode());
    b.setInEffectiveMaintenanceMode(service.isInEffectiveMaintenanceMode());

    return b.build();
  }

  /**
   * The host descriptor offers a single maintenance flag, which is mapped to actual maintenance
   * mode. Config staleness and effective maintenance mode are not set here.
   */
  public static AbstractSubjectStatus createForHost(HealthTestSubject subject,
      ReadOnlyHostDescriptor host,
      HealthCheckSession session) {

    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus.Builder<?> b = create(subject,
        session);

    b.setInActualMaintenanceMode(host.isInMaintenanceMode());
    b.setCommissionState(host.getCommissionState());

    return b.build();
  }

  /**
   * No subject or session is involved, so a cluster status has no version and no health test
   * results, only the usable bits and the maintenance flag.
   */
  public static AbstractSubjectStatus createForCluster(ReadOnlyClusterDescriptor cluster) {
    Preconditions.checkNotNull(cluster);

    return new ClusterStatus.Builder(AbstractSubjectStatus.USABLE_BITS)
        .setInActualMaintenanceMode(cluster.isInMaintenanceMode())
        .build();
  }

  /**
   * This method creates the concrete subclass of AbstractSubjectStatus.Builder
   * according to the parameters passed in. Then all the applicable health test
   * results are added to the builder, and the builder is returned.
   */
  private static AbstractSubjectStatus.Builder<?> create(HealthTestSubject subject,
      HealthCheckSession session) {

    // Each case below either assigns this or, in the default case, throws. The result loop at the
    // end therefore never runs on null.
    AbstractSubjectStatus.Builder<?> result = null;

    switch(subject.getSubjectType()) {
    case HDFS:
      result = new HdfsStatus.Builder(subject.getVersion(),
        AbstractSubjectStatus.USABLE_BITS);
      break;

    case NAMENODE:
      NameNodeStatus.Builder builder =
          new NameNodeStatus.Builder(subject.getVersion(),
              AbstractSubjectStatus.USABLE_BITS);
      // The HA state is only set for versions that support high availability. For older versions
      // the builder never gets setHAState called.
      if (CdhVersionUtils.supportsHighAvailability(subject.getVersion())) {
        // UNKNOWN is kept when the store has no data point for this subject at the session
        // timestamp.
        NameNodeHAState haState = NameNodeHAState.UNKNOWN;
        TimeSeriesDataStore.DataPoint haStateMetric = TimeSeriesHelper.getLatestMetricValue(subject,
            session.getTimestamp(), session.getTimeSeriesStore(),
            MetricEnum.MASTER_ROLE_STATUS);
        // The data point's value is cast to int before decoding, which truncates toward zero; for
        // example 2.0 becomes 2.
        if (haStateMetric != null) {
          // The MASTER_ROLE_STATUS metric has an enum encoding
          haState = NameNodeHAState.safeFromInt((int)haStateMetric.getValue());
        }
        builder.setHAState(haState);
      }
      result = builder;
      break;

    case SECONDARYNAMENODE:
      result =
          new SecondaryNameNodeStatus.Builder(subject.getVersion(),
            AbstractSubjectStatus.USABLE_BITS);
      break;

    case DATANODE:
      result =
          new DataNodeStatus.Builder(subject.getVersion(),
            AbstractSubjectStatus.USABLE_BITS);
      break;

    case JOURNALNODE:
      result = new JournalNodeStatus.Builder(subject.getVersion(),
          AbstractSubjectStatus.USABLE_BITS);
      break;

    case HTTPFS:
      result =
          new HttpFSStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case FAILOVERCONTROLLER:
      result =
          new FailoverControllerStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case HBASE:
      result =
          new HbaseStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    // Unlike the NameNode and JobTracker cases, the Master mode is read with no version check, so
    // every Master status gets a mode, UNKNOWN when no data point is found.
    case MASTER:
      MasterStatus.Builder mBuilder =
            new MasterStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);

      MasterRoleStatus mode = MasterRoleStatus.UNKNOWN;
      TimeSeriesDataStore.DataPoint modeMetric = TimeSeriesHelper.getLatestMetricValue(subject,
          session.getTimestamp(), session.getTimeSeriesStore(),
          MetricEnum.MASTER_ROLE_STATUS);
      if (modeMetric != null) {
        // The MASTER_ROLE_STATUS metric has an enum encoding
        mode = MasterRoleStatus.safeFromInt((int)modeMetric.getValue());
      }

      mBuilder.setMode(mode);
      result = mBuilder;
      break;

    case REGIONSERVER:
      result =
          new RegionServerStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case HBASETHRIFTSERVER:
      result =
          new HbaseThriftServerStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case HBASERESTSERVER:
      result =
          new HbaseRestServerStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case MAPREDUCE:
      result =
          new MapReduceStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case JOBTRACKER:
      JobTrackerStatus.Builder jtBuilder =
        new JobTrackerStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      // Reads the same MASTER_ROLE_STATUS metric as the NameNode case and under the same version
      // check, but decodes it into JTHAServiceState.
      if (CdhVersionUtils.supportsHighAvailability(subject.getVersion())) {
        JTHAServiceState haState = JTHAServiceState.UNKNOWN;
        TimeSeriesDataStore.DataPoint haStateMetric = TimeSeriesHelper.getLatestMetricValue(subject,
            session.getTimestamp(), session.getTimeSeriesStore(),
            MetricEnum.MASTER_ROLE_STATUS);
        if (haStateMetric != null) {
          // The MASTER_ROLE_STATUS metric has an enum encoding
          haState = JTHAServiceState.safeFromInt((int)haStateMetric.getValue());
        }
        jtBuilder.setHAState(haState);
      }
      result = jtBuilder;
      break;

    case TASKTRACKER:
      TaskTrackerStatus.Builder ttBuilder =
        new TaskTrackerStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      // Stays UNKNOWN unless a TT_BLACKLISTED data point exists at the session timestamp.
      TaskTrackerBlacklistedStatus blacklistedStatus =
        TaskTrackerBlacklistedStatus.UNKNOWN;
      TimeSeriesDataStore.DataPoint blacklistedMetric =
          TimeSeriesHelper.getLatestMetricValue(subject, session.getTimestamp(),
            session.getTimeSeriesStore(), MetricEnum.TT_BLACKLISTED);
      if (blacklistedMetric != null) {
        blacklistedStatus =
          TaskTrackerBlacklistedStatus.safeFromInt((int)blacklistedMetric.getValue());
      }
      ttBuilder.setBlacklisted(blacklistedStatus);
      result = ttBuilder;
      break;

    // The builders for the management service, its roles and the host take only the usable bits,
    // so the subject's version is never read for these types.
    case MGMT:
      result =
          new MgmtStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    case ACTIVITYMONITOR:
      result =
          new ActivityMonitorStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    case SERVICEMONITOR:
      result =
          new ServiceMonitorStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    case EVENTSERVER:
      result =
          new EventServerStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    case ALERTPUBLISHER:
      result =
          new AlertPublisherStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    case REPORTSMANAGER:
      result =
          new ReportsManagerStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    case NAVIGATOR:
      result = new NavigatorStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
        break;

    case HOSTMONITOR:
      result =
          new HostMonitorStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    // Host subjects built by HealthTestSubjectHelper carry version -1, which would not be used
    // here anyway.
    case HOST:
      result =
          new HostStatus.Builder(AbstractSubjectStatus.USABLE_BITS);
      break;

    case ZOOKEEPER:
      result =
          new ZooKeeperStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    // A ZooKeeper server role; its mode comes from the ZK_SERVER_MODE metric and falls back to
    // UNKNOWN when no data point is found.
    case SERVER:
      ZooKeeperServerStatus.Builder zksBuilder =
              new ZooKeeperServerStatus.Builder(subject.getVersion(),
          AbstractSubjectStatus.USABLE_BITS);

      ZooKeeperServerMode serverMode = ZooKeeperServerMode.UNKNOWN;
      TimeSeriesDataStore.DataPoint serverModeMetric =
          TimeSeriesHelper.getLatestMetricValue(subject,
            session.getTimestamp(), session.getTimeSeriesStore(),
          MetricEnum.ZK_SERVER_MODE);
      if (serverModeMetric != null) {
        serverMode =
            ZooKeeperServerMode.safeFromInt((int) serverModeMetric.getValue());
      }
      zksBuilder.setZooKeeperServerMode(serverMode);
      result = zksBuilder;
      break;

    case FLUME:
      result =
          new FlumeStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case AGENT:
      result =
          new FlumeAgentStatus.Builder(subject.getVersion(),
              AbstractSubjectStatus.USABLE_BITS);
      break;

    case IMPALA:
      result = new ImpalaStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case IMPALAD:
      result =
          new ImpaladStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    case STATESTORE:
      result =
          new StateStoreStatus.Builder(subject.getVersion(), AbstractSubjectStatus.USABLE_BITS);
      break;

    // Any subject type without a case ends here: the error is logged through the throttled logger,
    // then a RuntimeException propagates out of whichever createFor method was called, and no
    // status is built.
    default:
      // Every subject type that needs a status must have a case in this switch
      THROTTLED_LOG.error("Unknown subject type for subject {}",
          subject);
      throw new RuntimeException("Unknown subject type for subject " +
          subject);
    }

    // Results are copied only after the builder type is settled, one setHealthResult call per
    // result, keyed by the result's test descriptor. The createFor methods set the descriptor
    // flags after this returns.
    for (HealthTestResult r : session.getSubjectResults(subject)) {
      result.setHealthResult(r.getTestDescriptor(), r.getTestSummary());
    }

    return result;

  }

}
