package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects status records for health-test subjects at one instant, in up to three reads: the
 * subjects plus the monitor role, then subjects the tests additionally require, then tracked
 * roles. Records are cached in a concurrent map and served by getRecord().
 */
public class BulkSubjectRecordFetcher {
  private static final Logger LOG = LoggerFactory.getLogger(
      BulkSubjectRecordFetcher.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));
  /**
   * Read once at class load, so every fetcher shares the window in force at that time; records
   * older than this relative to the instant are not returned by the store.
   */
  private static final Duration VALIDITY_WINDOW =
      CMONConfiguration.getSingleton().getHealthCheckValidity();
  private final Instant instant;
  private final LDBSubjectRecordStore subjectStore;
  private final FirehosePipeline.PipelineType pipelineType;
  private final boolean updateSubjectRecordsFromFactory;
  private final ReadOnlyScmDescriptorPlus clusterDescriptor;

  /**
   * Map of {@link SubjectRecordId} to {@link
   * AbstractSubjectStatus}. Only "fresh" records as of {@link #instant} are
   * stored in it.
   */
  private final ConcurrentMap<SubjectRecordId, AbstractSubjectStatus> subjectRecords =
      Maps.newConcurrentMap();

  public BulkSubjectRecordFetcher(Instant instant,
      LDBSubjectRecordStore subjectStore,
      FirehosePipeline.PipelineType pipelineType,
      boolean updateSubjectRecordsFromFactory,
      ReadOnlyScmDescriptorPlus clusterDescriptor) {
    // clusterDescriptor is required even when updateSubjectRecordsFromFactory is false, because
    // the monitor role lookup always uses it.
    Preconditions.checkNotNull(instant);
    Preconditions.checkNotNull(subjectStore);
    Preconditions.checkNotNull(pipelineType);
    Preconditions.checkNotNull(clusterDescriptor);

    this.instant = instant;
    this.subjectStore = subjectStore;
    this.pipelineType = pipelineType;
    this.updateSubjectRecordsFromFactory = updateSubjectRecordsFromFactory;
    this.clusterDescriptor = clusterDescriptor;
  }

  public void fetchRecordsForSubject(
      ReadOnlyConfigDescriptor scmConfigDescriptor, HealthTestSubject subject) {
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(subject);

    fetchRecordsForSubjects(scmConfigDescriptor, ImmutableList.of(subject));
  }

  /**
   * Fetches {@link AbstractSubjectStatus} for given subjects and tracked roles
   * and stores them. Also, fetches the monitor subject record.
   *
   * The following method:
   * <ol>
   *   <li>Fetches the statuses of the subjects.</li>
   *   <li>Determines the additional required subject records (like tracked roles)
   *   and fetches the statuses of those too.</li>
   *   <li>Finally fetches the statuses for any additional roles of a service/nn that
   *   the tests might require.</li>
   * </ol>
   */
  public void fetchRecordsForSubjects(
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      Collection<HealthTestSubject> subjects) {
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(subjects);

    Set<String> subjectIds = Sets.newHashSet();
    for (HealthTestSubject subject : subjects) {
      subjectIds.add(
          ReadOnlyScmDescriptorPlus.getIdForSubject(subject).toString());
    }

    // Also add the monitor subject record for the respective pipeline
    SubjectRecordId monitorSubjectId = getMonitorSubjectRecordId();
    // A cluster with no monitor role for this pipeline still fetches its subjects;
    // getMonitorRecord() then returns null.
    if (monitorSubjectId != null) {
      subjectIds.add(monitorSubjectId.toString());
    }

    // First fetch the statuses of the subjects.
    fetchAndStoreRecords(subjectIds);

    // The set is reused for the second read; clearing it keeps the first batch from being read
    // again.
    subjectIds.clear();

    Set<SubjectRecordId> trackedRoleSubjectIds = Sets.newHashSet();
    Set<SubjectRecordId> additionalRequiredSubjectIds = Sets.newHashSet();

    // We need to fetch any additional subjects and tracked roles required
    // by the health tests for each of the subjects to be fetched.
    for (HealthTestSubject subject : subjects) {
      for (HealthTestDescriptor descriptor :
          AllTestDescriptors.getApplicableDescriptors(subject)) {
        SubjectRecordId subjectId =
            ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        // This lookup depends on the first fetch having completed, so the steps cannot be merged
        // into a single read.
        AbstractSubjectStatus status = getRecord(subjectId);

        // If the subject status could not be found, then there is no point
        // in checking the tests and tracked roles for the current subject.
        // So, just continue.
        if (status == null) {
          continue;
        }

        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(descriptor);
        if (runner == null) {
          THROTTLED_LOG.warn("No runner available for test {}", descriptor.getUniqueName());
          continue;
        }
        // Next, determine if tracked roles should also be fetched.
        for (SubjectRecordId trackedRoleId :
            getTrackedRolesForSubject(subjectId, status, runner)) {
          trackedRoleSubjectIds.add(trackedRoleId);
        }
        // Next, add any additional required subjects.
        for (SubjectRecordId additionalId : runner.getAdditionalRequiredSubjects(
            subject, status)) {
          subjectIds.add(additionalId.toString());

          // If the test requires tracked role records and the additional
          // requirement is a service, then ensure that we also get the
          // tracked role subjects for that service.
          if (runner.requiresTrackedRoleRecords() &&
              additionalId.isServiceOrNameService()) {
            // These services are only read in the next fetch, so their tracked roles are resolved
            // after it rather than here.
            additionalRequiredSubjectIds.add(additionalId);
          }
        }
      }
    }

    // Get all the additional subjects that the health test needs.
    fetchAndStoreRecords(subjectIds);

    // A service that is both a subject and an additional requirement may appear in both paths;
    // sets deduplicate the resulting role ids.
    for (SubjectRecordId additionalTrackedRole : additionalRequiredSubjectIds) {
      AbstractSubjectStatus status = getRecord(additionalTrackedRole);
      // No record for this service, so its tracked roles cannot be resolved.
      if (status == null) {
        continue;
      }

      for (SubjectRecordId trackedRoleId :
          getTrackedRoleSubjectIds(additionalTrackedRole, status)) {
        trackedRoleSubjectIds.add(trackedRoleId);
      }
    }

    Set<String> trackedRoles = Sets.newHashSet();
    for (SubjectRecordId trackedRoleSubjectId : trackedRoleSubjectIds) {
      trackedRoles.add(trackedRoleSubjectId.toString());
    }
    // At this point the map should include: subjects, subjects (required by
    // tests), tracked roles of subjects (only if required)
    fetchAndStoreRecords(trackedRoles);
  }

  /**
   * Returns an empty set unless the runner needs tracked roles and the subject is a service or
   * nameservice.
   */
  private Set<SubjectRecordId> getTrackedRolesForSubject(
      SubjectRecordId subjectId, AbstractSubjectStatus status,
      HealthTestRunner runner) {
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkNotNull(runner);

    Set<SubjectRecordId> trackedRolesIds = Sets.newHashSet();
    // If the test requires tracked role subjects and the subject is a
    // service/nameservice, then fetch the tracked roles' records too.
    if (runner.requiresTrackedRoleRecords() &&
        subjectId.isServiceOrNameService()) {
      return getTrackedRoleSubjectIds(subjectId, status);
    }

    return trackedRolesIds;
  }

  /**
   * Supports only ServiceStatus and NameServiceStatus and throws UnsupportedOperationException for
   * any other status. For a nameservice, roles come from its HDFS status and are typed as HDFS
   * roles.
   */
  private Set<SubjectRecordId> getTrackedRoleSubjectIds(
      SubjectRecordId subjectId, AbstractSubjectStatus status) {
    Set<SubjectRecordId> trackedRolesIds = Sets.newHashSet();

    SubjectType subjectType;
    ServiceStatus serviceStatus;
    if (status instanceof ServiceStatus) {
      subjectType = subjectId.getSubjectType();
      Preconditions.checkNotNull(subjectType);

      serviceStatus = (ServiceStatus)status;
    } else if (status instanceof NameServiceStatus) {
      subjectType = MonitoringTypes.HDFS_SUBJECT_TYPE;
      serviceStatus = ((NameServiceStatus)status).getHdfsStatus();
    } else {
      throw new UnsupportedOperationException();
    }

    // For each tracked role type, every role of that type becomes an id whose type is built from
    // the service type and that role type.
    for (String trackedRoleType : subjectType.getTrackedRoleTypes()) {
      for (String roleName :
          serviceStatus.getRoleNamesForRoleType(trackedRoleType)) {
        SubjectRecordId trackedRoleSubjectRecordId =
            SubjectRecordId.createForSubjectType(roleName,
                SubjectType.fromRoleType(
                    subjectType.getAssociatedServiceType(), trackedRoleType));
        trackedRolesIds.add(trackedRoleSubjectRecordId);
      }
    }

    return trackedRolesIds;
  }

  /**
   * An empty set returns early and makes no store read. Ids that the store does not return are
   * simply left out, so callers see null for them.
   */
  private void fetchAndStoreRecords(Set<String> subjectIds) {
    Preconditions.checkNotNull(subjectIds);

    if (subjectIds.isEmpty()) {
      return;
    }

    Map<String, LDBSubjectRecordStore.SubjectRecord> records =
        subjectStore.read(subjectIds, instant, VALIDITY_WINDOW);

    for (Map.Entry<String, LDBSubjectRecordStore.SubjectRecord> entry :
        records.entrySet()) {
      SubjectRecordId id = SubjectRecordId.createFromSubjectId(entry.getKey());
      AbstractSubjectStatus record = StatusUtil.decodeResult(id,
          entry.getValue().version, entry.getValue().record);

      // Optionally update the record fetched using certain rules if present
      // in the factory.
      if (updateSubjectRecordsFromFactory) {
        // The factory may change the decoded record before it is cached.
        KaiserSubjectRecordFactory.updateRecord(clusterDescriptor, id, record);
      }

      // A later read for the same id replaces the earlier entry.
      subjectRecords.put(id, record);
    }
  }

  public AbstractSubjectStatus getRecord(SubjectRecordId id) {
    Preconditions.checkNotNull(id);
    return subjectRecords.get(id);
  }

  public AbstractSubjectStatus getMonitorRecord() {
    SubjectRecordId monitorSubjectId = getMonitorSubjectRecordId();

    if (monitorSubjectId == null) {
      return null;
    }

    return subjectRecords.get(monitorSubjectId);
  }

  /**
   * Only the service- and host-monitoring pipelines are supported; any other type throws, which
   * also makes fetchRecordsForSubjects and getMonitorRecord throw.
   */
  private SubjectRecordId getMonitorSubjectRecordId() {
    ReadOnlyRoleDescriptor monitor = null;
    if (pipelineType.equals(FirehosePipeline.PipelineType.SERVICE_MONITORING)) {
      // ServiceMonitoring pipeline
      monitor = clusterDescriptor.findMgmtServiceSingletonRole("SERVICEMONITOR");
    } else if (pipelineType.equals(FirehosePipeline.PipelineType.HOST_MONITORING)) {
      // HostMonitoring pipeline
      monitor = clusterDescriptor.findMgmtServiceSingletonRole("HOSTMONITOR");
    } else {
      throw new UnsupportedOperationException("Unexpected pipeline type: " +
          pipelineType.toString());
    }

    if (monitor == null) {
      return null;
    }

    return clusterDescriptor.getSubjectRecordId(monitor);
  }
}
