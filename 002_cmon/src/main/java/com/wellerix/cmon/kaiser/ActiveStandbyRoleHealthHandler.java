/*
 * Turns the subjects stored in a health-check session into service-level active/standby metrics
 * for HDFS name services, HBase and MapReduce, and appends them to the caller's bulk write list.
 * handleRoleHealthResults filters the subjects, resolves each one to its service, handles each
 * service once, and dispatches by service type to a per-type handler. That handler gets or creates
 * the time series entity for the service (or name service), builds a metric map and hands it to
 * tsHelper.addWriteEntryIfWorthInserting. The generate methods walk the running roles, read each
 * role's last cached KAISER_HEALTH and its latest MASTER_ROLE_STATUS point, and fold them into an
 * active state, a standby summary and an earliest start time. All reads go through the tstore and
 * tsHelper inherited from the base class.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles health results from active-standby roles. Currently supports: HDFS:
 * NameNodes. MapReduce: JobTracker. HBase: Master.
 */
public class ActiveStandbyRoleHealthHandler extends BaseRoleHealthResultHandler {

  /**
   * All state lives in the base class, which rejects a null store before building the helpers this
   * class reads through.
   */
  public ActiveStandbyRoleHealthHandler(CachingTimeSeriesStore tstore) {
    super(tstore);
  }

  /**
   * LOG carries per-subject warnings; THROTTLED_LOG wraps it in a ThrottlingLogger with a
   * 30-minute duration and is used only for the name service subject error in
   * handleHdfsActiveStandby.
   */
  private static Logger LOG = LoggerFactory.getLogger(ActiveStandbyRoleHealthHandler.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * A service is added to handledServices after dispatch whatever its type, so services other than
   * HDFS, HBASE and MAPREDUCE are marked handled without writing anything. For example, two
   * NameNodes of one HDFS service: the first triggers handleHdfsActiveStandby for every name
   * service, and the second is skipped.
   */
  @Override
  public void handleRoleHealthResults(HealthCheckSession session,
          ReadOnlyScmDescriptorPlus descriptor,
          List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    Instant timestamp = session.getTimestamp();
    // We may see multiple results for the same service. Each service is
    // processed only once.
    Set<ReadOnlyServiceDescriptor> handledServices = Sets.newHashSet();
    for (HealthTestSubject subject : session.getStoredSubjects()) {
      if (!isSupportedSubject(subject)) {
        continue;
      }

      // The subject's context key is looked up as a role name; a null result means the descriptor
      // knows no such role, so the subject is logged and skipped.
      ReadOnlyServiceDescriptor service = descriptor.findServiceForRoleName(subject.getContextKey());
      if (service == null) {
        LOG.warn("Cannot find service descriptor for subject " + subject.toString());
        continue;
      }

      // Deduplication depends on the equality and hashing of ReadOnlyServiceDescriptor, since
      // handledServices is a hash set.
      if (handledServices.contains(service)) {
        continue;
      }

      if (service.getServiceType().equals("HDFS")) {
        handleHdfsActiveStandby(timestamp, descriptor, bulkVals, service);
      } else if (service.getServiceType().equals("HBASE")) {
        handleHbaseActiveStandby(timestamp, descriptor, bulkVals, service);
      } else if (service.getServiceType().equals("MAPREDUCE")) {
        handleMrActiveStandby(timestamp, descriptor, bulkVals, service);
      }
      handledServices.add(service);
    }
  }

  /**
   * JobTracker and NameNode subjects count only when their version supports high availability
   * according to CdhVersionUtils; HBase Master subjects always count; every other type returns
   * false. A null subject throws from checkNotNull.
   */
  private boolean isSupportedSubject(HealthTestSubject subject) {
    Preconditions.checkNotNull(subject);
    switch (subject.getSubjectType()) {
    case JOBTRACKER:
      return CdhVersionUtils.supportsHighAvailability(subject.getVersion());
    case NAMENODE:
      return CdhVersionUtils.supportsHighAvailability(subject.getVersion());
    case MASTER:
      return true;
    default:
      return false;
    }
  }

  /**
   * Writes one entry for the whole MapReduce service series; addWriteEntryIfWorthInserting decides
   * whether it is actually added to bulkVals.
   */
  protected void handleMrActiveStandby(Instant timestamp,
                                       ReadOnlyScmDescriptorPlus descriptor,
                                       List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
                                       ReadOnlyServiceDescriptor service) {
    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
        tsHelper.getOrCreateService(service.getName(), service.getServiceType());
    Map<MetricEnum, Double> metrics = generateMrActiveStandbyMetrics(descriptor, timestamp, service);
    tsHelper.addWriteEntryIfWorthInserting(bulkVals, id, timestamp, metrics);
  }

  /**
   * Same flow as the MapReduce handler, but the metrics come from the Master roles of the HBase
   * service.
   */
  protected void handleHbaseActiveStandby(Instant timestamp,
                                          ReadOnlyScmDescriptorPlus descriptor,
                                          List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
                                          ReadOnlyServiceDescriptor service) {
    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
        tsHelper.getOrCreateService(service.getName(), service.getServiceType());
    Map<MetricEnum, Double> metrics = generateHbaseActiveStandbyMetrics(descriptor, timestamp, service);
    tsHelper.addWriteEntryIfWorthInserting(bulkVals, id, timestamp, metrics);
  }

  /**
   * Produces one write entry per name service rather than one per HDFS service. The combined id
   * built from the service and name service names becomes the subject's context key, which
   * generateNameServiceActiveStandbyMetrics later splits back into the name service name.
   */
  protected void handleHdfsActiveStandby(Instant timestamp,
                                         ReadOnlyScmDescriptorPlus descriptor,
                                         List<WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
                                         ReadOnlyServiceDescriptor service) {
    for (String nameServiceName : descriptor.getNameServices(service)) {
      String nameServiceID = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(service.getName(), nameServiceName);
      HealthTestSubject nameServiceSubject =
          HealthTestSubject.forType(service.getServiceType(), nameServiceID, service.getName(),
                                    service.getServiceVersion());
      // A null subject only skips this name service; the remaining name services of the same
      // service are still processed.
      if (nameServiceSubject == null) {
        THROTTLED_LOG.error("Cannot create health test subject for name service " + nameServiceName + " in service " +
                                    service.getName()
        );
        continue;
      }

      // The entity is keyed by the combined name service id, so each name service gets its own
      // series under the HDFS service type.
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateService(nameServiceID, service.getServiceType());
      Map<MetricEnum, Double> metrics =
          generateNameServiceActiveStandbyMetrics(descriptor, timestamp, service, nameServiceSubject);
      tsHelper.addWriteEntryIfWorthInserting(bulkVals, id, timestamp, metrics);
    }
  }

  /**
   * Figures out which HBase Master instance is active. Returns a metric map
   * with values: {@link MetricEnum#MASTER_ROLE_STATUS},
   * {@link MetricEnum#MASTER_ROLE_KAISER_HEALTH},
   * {@link MetricEnum#HBASE_RUNNING_BACKUP_MASTERS},
   * {@link MetricEnum#HBASE_GREEN_RUNNING_BACKUP_MASTERS},
   * {@link MetricEnum#LONGEST_RUNNING_MASTER_ROLE_START}
   */
  private Map<MetricEnum, Double> generateHbaseActiveStandbyMetrics(ReadOnlyScmDescriptorPlus descriptor,
                                                                    Instant timestamp,
                                                                    ReadOnlyServiceDescriptor service) {
    // These defaults are reported unchanged when there are no running masters: status UNKNOWN,
    // health NOT_AVAIL, zero backups and start time -1.
    Map<MetricEnum, Double> metrics = Maps.newHashMap();

    int numRunningBackupMasters = 0;
    int numGreenRunningBackupMasters = 0;

    Summary activeMasterHealth = Summary.NOT_AVAIL;
    long longestRunningMasterRoleStart = -1;
    MasterRoleStatus activeMasterStatus = MasterRoleStatus.UNKNOWN;

    for (ReadOnlyRoleDescriptor role : ReadOnlyScmDescriptorPlus.getRunningRolesByType(service, "MASTER")) {
      HealthTestSubject subject = HealthTestSubject.forType(role.getRoleType(), role.getName(), service.getServiceVersion());
      MasterRoleStatus masterStatus = getHbaseMasterStatus(role, subject, timestamp);
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateRole(descriptor.getHostnameForRole(role), role.getHostId(), role.getName(),
                                   role.getRoleType());
      // A missing cached health point is passed to safeFromDouble as null instead of being
      // dereferenced.
      TimeSeriesDataStore.DataPoint lastHealthPoint =
          tstore.readLastCachedValue(id, timestamp, MetricEnum.KAISER_HEALTH);
      Summary subjectHealth =
          Summary.safeFromDouble(lastHealthPoint == null ? null : lastHealthPoint.getValue());
      // Every BACKUP master is counted, and GREEN ones are counted a second time. Example: one
      // ACTIVE master plus two BACKUP masters, one GREEN and one YELLOW, gives 2 running backups
      // and 1 green backup.
      if (masterStatus == MasterRoleStatus.BACKUP) {
        if (subjectHealth == Summary.GREEN) {
          ++numGreenRunningBackupMasters;
        }
        ++numRunningBackupMasters;
      } else if (masterStatus == MasterRoleStatus.ACTIVE) {
        activeMasterStatus = MasterRoleStatus.ACTIVE;
        activeMasterHealth = subjectHealth;
      }

      // Keeps the earliest known start time across all running masters of any status and ignores
      // -1. Example: starts -1, 5000 and 3000 give 3000.
      long startTime = role.getStartTimeMs();
      if (startTime != -1 && (longestRunningMasterRoleStart == -1 || startTime < longestRunningMasterRoleStart)) {
        longestRunningMasterRoleStart = startTime;
      }
    }

    // Enum states and counts are stored as their numeric value cast to double, because the metric
    // map holds only doubles.
    metrics.put(MetricEnum.MASTER_ROLE_STATUS, (double) activeMasterStatus.value);
    metrics.put(MetricEnum.MASTER_ROLE_KAISER_HEALTH, (double) activeMasterHealth.value);
    metrics.put(MetricEnum.HBASE_RUNNING_BACKUP_MASTERS, (double) numRunningBackupMasters);
    metrics.put(MetricEnum.HBASE_GREEN_RUNNING_BACKUP_MASTERS, (double) numGreenRunningBackupMasters);
    metrics.put(MetricEnum.LONGEST_RUNNING_MASTER_ROLE_START, (double) longestRunningMasterRoleStart);
    return metrics;
  }

  /**
   *  Figure out which role is active in a name service. We do this by looking
   *  at the metrics recorded for each name node.
   *  If all name nodes are standby, the role status for the
   *  name service should be standby. The standby health reported is the one
   *  with the highest health summary ordinal among the standby name nodes.
   */
  private Map<MetricEnum, Double> generateNameServiceActiveStandbyMetrics(ReadOnlyScmDescriptorPlus descriptor,
                                                                               Instant timestamp,
                                                                               ReadOnlyServiceDescriptor service,
                                                                               HealthTestSubject serviceSubject
  ) {
    // totalResults counts the running NameNodes of this name service and totalStandby counts those
    // in STANDBY; their comparison after the loop decides the all-standby case.
    int totalResults = 0;
    int totalStandby = 0;
    Map<MetricEnum, Double> metrics = Maps.newHashMap();

    long longestRunningMasterRoleStart = -1;
    NameNodeHAState activeNameNodeState = NameNodeHAState.UNKNOWN;
    Summary activeNameNodeHealth = Summary.NOT_AVAIL;
    NameNodeHAState standbyNameNodeState = NameNodeHAState.UNKNOWN;
    Summary standbyNameNodeHealth = Summary.NOT_AVAIL;

    // Recovers the bare name service name from the combined id that handleHdfsActiveStandby put in
    // the subject's context key.
    String nameService =
        ReadOnlyScmDescriptorPlus.deconstructNameServiceTSIDName(service.getName(), serviceSubject.getContextKey());
    for (ReadOnlyRoleDescriptor role : descriptor.getRunningNameNodesForNameService(service, nameService)) {
      ++totalResults;
      HealthTestSubject subject = HealthTestSubject.forType(role.getRoleType(), role.getName(), service.getServiceVersion());
      NameNodeHAState haState = getNameNodeHAState(role, subject, timestamp);
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateRole(descriptor.getHostnameForRole(role), role.getHostId(), role.getName(),
                                   role.getRoleType());
      TimeSeriesDataStore.DataPoint lastHealthPoint =
          tstore.readLastCachedValue(id, timestamp, MetricEnum.KAISER_HEALTH);
      Summary subjectHealth =
          Summary.safeFromDouble(lastHealthPoint == null ? null : lastHealthPoint.getValue());

      if (haState == NameNodeHAState.ACTIVE) {
        activeNameNodeState = NameNodeHAState.ACTIVE;
        activeNameNodeHealth = subjectHealth;
      } else if (haState == NameNodeHAState.STANDBY) {
        standbyNameNodeState = NameNodeHAState.STANDBY;
        // The first standby always replaces the initial NOT_AVAIL; each later one replaces it only
        // with a higher ordinal. Example: standbys with health ordinals 1 and then 3 report the
        // ordinal-3 health.
        if (totalStandby == 0 || subjectHealth.ordinal() > standbyNameNodeHealth.ordinal()) {
          standbyNameNodeHealth = subjectHealth;
        }
        ++totalStandby;
      }

      long startTime = role.getStartTimeMs();
      if (startTime != -1 && (longestRunningMasterRoleStart == -1 || startTime < longestRunningMasterRoleStart)) {
        longestRunningMasterRoleStart = startTime;
      }
    }

    // The status becomes STANDBY only when at least one NameNode runs and every one is STANDBY;
    // the active health then stays NOT_AVAIL. With none running, the status stays UNKNOWN.
    // Example: one UNKNOWN and one STANDBY node also leave it UNKNOWN.
    if (totalResults > 0 && totalResults == totalStandby) {
      activeNameNodeState = NameNodeHAState.STANDBY;
    }

    // The name service series reuses MASTER_ROLE_STATUS, the same metric that getNameNodeHAState
    // reads per role, to hold a NameNodeHAState value.
    metrics.put(MetricEnum.MASTER_ROLE_STATUS, (double) activeNameNodeState.value);
    metrics.put(MetricEnum.MASTER_ROLE_KAISER_HEALTH, (double) activeNameNodeHealth.value);
    metrics.put(MetricEnum.HDFS_STANDBY_NAMENODE_STATUS, (double) standbyNameNodeState.value);
    metrics.put(MetricEnum.HDFS_STANDBY_NAMENODE_KAISER_HEALTH, (double) standbyNameNodeHealth.value);
    metrics.put(MetricEnum.LONGEST_RUNNING_MASTER_ROLE_START, (double) longestRunningMasterRoleStart);
    return metrics;
  }


  /**
   * Figure out which role is active in a jobtracker. We do this by looking
   * at the metrics recorded for each jobtracker. If all jobtrackers are
   * standby, the role status for the jobtracker service should be standby.
   * The standby health reported is the one with the highest health summary
   * ordinal among the standby jobtrackers.
   */
  private Map<MetricEnum, Double> generateMrActiveStandbyMetrics(ReadOnlyScmDescriptorPlus descriptor,
          Instant timestamp, ReadOnlyServiceDescriptor service) {
    // Follows the same counting scheme as the name service method, over the running JOBTRACKER
    // roles of the service.
    int totalResults = 0;
    int totalStandby = 0;
    Map<MetricEnum, Double> metrics = Maps.newHashMap();

    long longestRunningActiveRoleStart = -1;
    JTHAServiceState activeJtState = JTHAServiceState.UNKNOWN;
    Summary activeJtHealth = Summary.NOT_AVAIL;
    JTHAServiceState standbyJtState = JTHAServiceState.UNKNOWN;
    Summary standbyJtHealth = Summary.NOT_AVAIL;

    for (ReadOnlyRoleDescriptor role : ReadOnlyScmDescriptorPlus.getRunningRolesByType(service, "JOBTRACKER")) {
      ++totalResults;
      HealthTestSubject subject = HealthTestSubject.forType(role.getRoleType(), role.getName(), service.getServiceVersion());
      JTHAServiceState haState = getJtHAState(role, subject, timestamp);
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateRole(descriptor.getHostnameForRole(role), role.getHostId(), role.getName(),
                                   role.getRoleType());
      TimeSeriesDataStore.DataPoint lastHealthPoint =
          tstore.readLastCachedValue(id, timestamp, MetricEnum.KAISER_HEALTH);
      Summary subjectHealth =
          Summary.safeFromDouble(lastHealthPoint == null ? null : lastHealthPoint.getValue());

      // If several JobTrackers report ACTIVE, the last one iterated supplies the active health.
      if (haState == JTHAServiceState.ACTIVE) {
        activeJtState = JTHAServiceState.ACTIVE;
        activeJtHealth = subjectHealth;
      } else if (haState == JTHAServiceState.STANDBY) {
        standbyJtState = JTHAServiceState.STANDBY;
        // Taking the first standby unconditionally keeps NOT_AVAIL from outranking a real health
        // summary when choosing by highest ordinal.
        if (totalStandby == 0 || subjectHealth.ordinal() > standbyJtHealth.ordinal()) {
          standbyJtHealth = subjectHealth;
        }
        ++totalStandby;
      }

      long startTime = role.getStartTimeMs();
      if (startTime != -1 && (longestRunningActiveRoleStart == -1 || startTime < longestRunningActiveRoleStart)) {
        longestRunningActiveRoleStart = startTime;
      }
    }

    // Example: two running JobTrackers, both STANDBY, report STANDBY; zero running leaves UNKNOWN.
    if (totalResults > 0 && totalResults == totalStandby) {
      activeJtState = JTHAServiceState.STANDBY;
    }

    metrics.put(MetricEnum.MASTER_ROLE_STATUS, (double) activeJtState.value);
    metrics.put(MetricEnum.MASTER_ROLE_KAISER_HEALTH, (double) activeJtHealth.value);
    metrics.put(MetricEnum.MR_STANDBY_JOBTRACKER_STATUS, (double) standbyJtState.value);
    metrics.put(MetricEnum.MR_STANDBY_JOBTRACKER_KAISER_HEALTH, (double) standbyJtHealth.value);
    metrics.put(MetricEnum.LONGEST_RUNNING_MASTER_ROLE_START, (double) longestRunningActiveRoleStart);
    return metrics;
  }

  /**
   * Returns the most recent {@link MasterRoleStatus} of the role and is newer
   * than role's start time. Otherwise, this method returns
   * {@link MasterRoleStatus#UNKNOWN}.
   */
  private MasterRoleStatus getHbaseMasterStatus(ReadOnlyRoleDescriptor role,
          HealthTestSubject subject, Instant timestamp) {
    // Reads the latest MASTER_ROLE_STATUS point for the subject as of the given timestamp. A point
    // older than the role's start time is discarded, so the result is UNKNOWN. Example: a role
    // started at 10000 ms with a point at 9000 ms gives UNKNOWN, while a point at exactly 10000 ms
    // is used. The value is truncated to int before safeFromInt.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(timestamp);
    DataPoint point = TimeSeriesHelper.getLatestMetricValue(subject, timestamp,
        tsHelper.getTimeSeriesStore(), MetricEnum.MASTER_ROLE_STATUS);
    if (point != null
        && role.getStartTimeMs() <= point.getTimestamp().getMillis()) {
      return MasterRoleStatus.safeFromInt((int) point.getValue());
    } else {
      return MasterRoleStatus.UNKNOWN;
    }
  }

  /**
   * Returns the most recent {@link NameNodeHAState} of the role,
   * newer than role's start time. Otherwise, this method returns
   * {@link NameNodeHAState#UNKNOWN}.
   */
  private NameNodeHAState getNameNodeHAState(ReadOnlyRoleDescriptor role,
                                             HealthTestSubject subject, Instant timestamp) {
    // Same freshness rule as getHbaseMasterStatus: a point timestamped before the role's start
    // yields UNKNOWN. A present point is decoded as a NameNodeHAState.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(timestamp);
    DataPoint point = TimeSeriesHelper.getLatestMetricValue(subject, timestamp,
                                                            tsHelper.getTimeSeriesStore(), MetricEnum.MASTER_ROLE_STATUS);
    if (point != null
        && role.getStartTimeMs() <= point.getTimestamp().getMillis()) {
      return NameNodeHAState.safeFromInt((int) point.getValue());
    } else {
      return NameNodeHAState.UNKNOWN;
    }
  }

  /**
   * Returns the most recent {@link JTHAServiceState} of the role,
   * newer than role's start time. Otherwise, this method returns
   * {@link JTHAServiceState#UNKNOWN}.
   */
  private JTHAServiceState getJtHAState(ReadOnlyRoleDescriptor role,
                                        HealthTestSubject subject, Instant timestamp) {
    // Same freshness rule again, decoding the point's value as a JTHAServiceState.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(timestamp);
    DataPoint point = TimeSeriesHelper.getLatestMetricValue(subject, timestamp,
                                                            tsHelper.getTimeSeriesStore(), MetricEnum.MASTER_ROLE_STATUS);
    if (point != null
        && role.getStartTimeMs() <= point.getTimestamp().getMillis()) {
      return JTHAServiceState.safeFromInt((int) point.getValue());
    } else {
      return JTHAServiceState.UNKNOWN;
    }
  }
}
