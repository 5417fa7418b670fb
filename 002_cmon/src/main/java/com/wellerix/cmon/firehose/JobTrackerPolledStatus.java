package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores JobTracker related statistics that need to be collected on each poll.
 * 
 * This class maintains various metrics and statuses that are collected on
 * every poll. Check for update() method and TaskTrackerStatus class to see
 * what is being stored here.
 * 
 */
public class JobTrackerPolledStatus {
  private static final Logger LOG =
      LoggerFactory.getLogger(JobTrackerPolledStatus.class);

  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Lists the metrics this class writes for each subject type; it must match the keys used in
   * addWriteEntries.
   */
  @VisibleForTesting
  public static final ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> generatedMetrics =
      ImmutableMap
          .of(
              HealthTestSubject.SubjectType.JOBTRACKER,
              ImmutableList.of(MetricEnum.MR_TOTAL_DATA_LOCAL_MAPS,
                  MetricEnum.MR_TOTAL_OTHER_LOCAL_MAPS,
                  MetricEnum.MR_TOTAL_RACK_LOCAL_MAPS),
              HealthTestSubject.SubjectType.TASKTRACKER, ImmutableList.of(
                  MetricEnum.SLAVE_MASTER_CONNECTIVITY,
                  MetricEnum.TT_BLACKLISTED));

  /**
   * Internal management for TaskTracker metrics.
   *
   */
  private class TaskTrackerStatus {
    public final String hostname;
    public final ReadOnlyRoleDescriptor role;

    /**
     * Records whether the tasktracker is connected.
     */
    public SlaveMasterConnectivity connectivity =
        SlaveMasterConnectivity.UNKNOWN;

    /**
     * Records if the TaskTracker is considered blacklisted.
     */
    public TaskTrackerBlacklistedStatus blacklistedStatus =
        TaskTrackerBlacklistedStatus.UNKNOWN;

    public TaskTrackerStatus(ReadOnlyScmDescriptorPlus cluster,
        ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);

      this.role = role;
      // Hostname is resolved once here and used later when creating the tracker's time series
      // role.
      this.hostname = cluster.getHostnameForRole(role);
    }
  }

  private final IpAndHostnameKeyedStore<TaskTrackerStatus> taskTrackersStatus =
      new IpAndHostnameKeyedStore<TaskTrackerStatus>();

  private final String serviceName;

  private final JobTrackerMapLocalityCounters mapLocalityCounters;

  private final String userToImpersonate;

  private final ReadOnlyServiceDescriptor service;

  public JobTrackerPolledStatus(JobTrackerMapLocalityCounters counters,
      ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(counters);

    this.serviceName = service.getName();
    this.userToImpersonate =
        cluster.getConfigForService(service.getName(),
            service.getServiceType(), service.getServiceVersion(),
            "mr_user_to_impersonate");


    this.mapLocalityCounters = counters;
    this.service = service;

    // Initialize the task tracker map.
    initializeTaskTrackers(cluster, service);
  }

  /**
   * Used only for non-running JobTrackers: locality counters stay null and update and
   * addWriteEntries skip them.
   */
  private JobTrackerPolledStatus(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);

    this.serviceName = service.getName();
    this.userToImpersonate =
        cluster.getConfigForService(service.getName(),
            service.getServiceType(), service.getServiceVersion(),
            "mr_user_to_impersonate");

    this.mapLocalityCounters = null;
    this.service = service;
    initializeTaskTrackers(cluster, service);
  }

  /**
   * Creates an object that is meant for a JobTracker that's not supposed to be
   * running.
   */
  public static JobTrackerPolledStatus createForNonRunningJobTracker(
      ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    JobTrackerPolledStatus status =
        new JobTrackerPolledStatus(cluster, service);

    for (TaskTrackerStatus taskTrackerStatus : status.taskTrackersStatus
        .values()) {
      // Set after construction, so every tracker reports MASTER_NOT_RUNNING instead of UNKNOWN
      // until an update runs.
      taskTrackerStatus.connectivity =
          SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }

    return status;
  }

  /**
   * Initializes the map of task trackers.
   * 
   * @param cluster
   *          The CM descriptor.
   * @param service
   *          The jobtracker service.
   */
  private void initializeTaskTrackers(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    for (ReadOnlyRoleDescriptor taskTracker : ReadOnlyScmDescriptorPlus
        .getRolesByType(service, "TASKTRACKER")) {
      ReadOnlyHostDescriptor host =
          cluster.getHosts().get(taskTracker.getHostId());

      // Each tracker is stored under both its host IP and its host name, so a lookup by either
      // form finds it. The host is assumed to be present in the cluster's host map.
      taskTrackersStatus.put(host.getIpAddress(), host.getName(),
          new TaskTrackerStatus(cluster, taskTracker));
    }
  }

  /**
   * Updates connectivity and blacklisted status for task trackers from the
   * cluster status, and processes the map locality counters if present. The
   * cluster status object itself is not stored.
   * 
   * @param jobClient
   *          The client used to fetch the cluster status.
   * @param inStartupTolerance
   *          whether the JobTracker was recently started.
   */
  public void update(JobClient jobClient, boolean inStartupTolerance)
      throws IOException {
    // The status is read once, so connectivity and blacklist come from the same snapshot; an
    // IOException here stops the update before any tracker state changes.
    ClusterStatus status = jobClient.getClusterStatus();

    updateConnectivity(status.getActiveTrackers(), inStartupTolerance);
    updateBlacklistedStatus(status.getBlacklistedTrackers());
    // Null only for instances from createForNonRunningJobTracker, which have no locality counters
    // to process.
    if (mapLocalityCounters != null) {
      mapLocalityCounters.processLocalityMapsCounters(jobClient);
    }
  }

  /**
   * Adds the metrics from the TaskTrackerStatus objects in this class into the
   * bulkVals list.
   * 
   * @param tsHelper
   *          The TimeSeriesHelper to use for adding new roles.
   * @param instant
   *          The time instant at which to add the metrics.
   * @param storeCounters
   *          whether counters should also be stored.
   * @param bulkVals
   *          The list to add the new data to.
   */
  public void addWriteEntries(
      TimeSeriesHelper tsHelper,
      Instant instant,
      boolean storeCounters,
      List<TimeSeriesStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      TimeSeriesStore.TimeSeriesGroupId<TimeSeriesCategories> id =
          tsHelper.getOrCreateRole(status.hostname, status.role.getHostId(),
              status.role.getName(), status.role.getRoleType());

      // Enum states are stored through their numeric value, cast to double, as the time series
      // store requires.
      bulkVals.add(new TimeSeriesStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
          instant, ImmutableMap.of(
              MetricEnum.SLAVE_MASTER_CONNECTIVITY,
              (double) status.connectivity.value, MetricEnum.TT_BLACKLISTED,
              (double) status.blacklistedStatus.value)));
    }

    // Service-level locality counters are written only when asked and when counters exist;
    // per-tracker entries are always written.
    if (storeCounters && mapLocalityCounters != null) {
      TimeSeriesStore.TimeSeriesGroupId<TimeSeriesCategories> id =
          tsHelper.getOrCreateService(serviceName, "MAPREDUCE");
      bulkVals.add(new TimeSeriesStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
          instant, ImmutableMap.of(

          MetricEnum.MR_TOTAL_DATA_LOCAL_MAPS,
              (double) mapLocalityCounters.getDataLocalMapsCounter(),

          MetricEnum.MR_TOTAL_RACK_LOCAL_MAPS,
              (double) mapLocalityCounters.getRackLocalMapsCounter(),

          MetricEnum.MR_TOTAL_OTHER_LOCAL_MAPS,
              (double) mapLocalityCounters.getOtherLocalMapsCounter())));
    }
  }

  private void updateConnectivity(Collection<String> activeTaskTrackers,
      boolean inStartupTolerance) {

    // Every tracker is first reset, so one missing from the active list stays NOT_CONNECTED (or
    // NOT_CONNECTED_MASTER_RECENTLY_STARTED during startup tolerance). Running the active list
    // first would have its CONNECTED values overwritten.
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      status.connectivity =
          inStartupTolerance ? SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED
              : SlaveMasterConnectivity.NOT_CONNECTED;
    }

    for (String taskTrackerName : activeTaskTrackers) {
      setTaskTrackerConnectivity(taskTrackerName,
          SlaveMasterConnectivity.CONNECTED);
    }
  }

  private void updateBlacklistedStatus(
      Collection<String> clusterBlacklistedTaskTrackers) {

    // Reset before marking, so a tracker that leaves the blacklist reads NOT_BLACKLISTED on the
    // next poll instead of keeping the old value.
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      status.blacklistedStatus = TaskTrackerBlacklistedStatus.NOT_BLACKLISTED;
    }

    for (String taskTrackerName : clusterBlacklistedTaskTrackers) {
      setTaskTrackerBlacklistedStatus(taskTrackerName,
          TaskTrackerBlacklistedStatus.BLACKLISTED_FOR_ALL_JOBS);
    }
  }

  /**
   * Returns the hostname portion of a TaskTracker name. The name has the
   * following pattern "tracker_<hostname>:<TaskTracker's port>".
   * 
   * @param taskTrackerName
   * @return null if the name is not well-formed. Otherwise returns the host
   *         name portion of it.
   */
  @VisibleForTesting
  protected static String taskTrackerNameToHostName(String taskTrackerName) {
    String TRACKER_PREFIX = "tracker_";
    if (!taskTrackerName.startsWith(TRACKER_PREFIX)) {
      return null;
    }
    int colonIdx = taskTrackerName.indexOf(":");
    if (colonIdx == -1) {
      return null;
    }

    // For "tracker_host1:50060" this returns "host1"; "tracker_host1" and "host1:50060" both give
    // null. The prefix length is skipped, so an empty host part yields "".
    return taskTrackerName.substring(TRACKER_PREFIX.length(), colonIdx);
  }

  private void setTaskTrackerConnectivity(String taskTrackerName,
      SlaveMasterConnectivity connectivity) {
    TaskTrackerStatus status = getTaskTrackerStatus(taskTrackerName);
    if (status != null) {
      status.connectivity = connectivity;
    }
  }

  private void setTaskTrackerBlacklistedStatus(String taskTrackerName,
      TaskTrackerBlacklistedStatus blacklistedStatus) {
    TaskTrackerStatus status = getTaskTrackerStatus(taskTrackerName);
    if (status != null) {
      status.blacklistedStatus = blacklistedStatus;
    }
  }

  /**
   * Given a TaskTrackerName, find the corresponding TaskTrackerStatus object.
   * 
   * @param taskTrackerName
   *          The TaskTracker name to use for searching.
   * @return The TaskTrackerStatus object if found. Otherwise returns null.
   */
  private TaskTrackerStatus getTaskTrackerStatus(String taskTrackerName) {
    String hostnameOrIp = taskTrackerNameToHostName(taskTrackerName);

    // Malformed names are logged through the throttled logger, at most once per 30 minutes, so a
    // repeating bad name does not flood the log on every poll.
    if (hostnameOrIp == null) {
      THROTTLING_LOGGER.error("Malformed TaskTracker name: " + taskTrackerName);
      return null;
    }

    // The host part may be a hostname or an IP, which is why the store is keyed by both. Names not
    // in the store return null and are ignored by the callers.
    return taskTrackersStatus.get(hostnameOrIp);
  }

  public String getUserToImpersonate() {
    return userToImpersonate;
  }

  public ReadOnlyServiceDescriptor getService() {
    return service;
  }
}
