/*
 * Tracks the live status of one MapReduce service and turns it into time-series write entries. The
 * builder creates the instance, which registers every TASKTRACKER role of the service with UNKNOWN
 * statuses, then records each JobTracker's HA state and whether any is running. After build, the
 * caller either calls update with a JobClient, which marks TaskTrackers connected or blacklisted
 * from the JobTracker's cluster status and processes locality counters, or calls
 * updateForNoRunningJt. addWriteEntries then emits the current TaskTracker, JobTracker and service
 * values, so any status never updated is written as UNKNOWN.
 */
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
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class representing the live status of a MapReduce service, polled from the
 * JobTracker roles if they are running.
 *
 * The {@link #hasJt()} method tells whether any JobTracker is configured for
 * the service.
 */
public class MapReducePolledStatus {
  /**
   * In the code shown, this logger is used only to construct THROTTLING_LOGGER.
   */
  private static final Logger LOG = LoggerFactory.getLogger(
      MapReducePolledStatus.class);
  /**
   * Wraps LOG with a 30-minute duration; it logs malformed TaskTracker names, which can recur on
   * every poll.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Lists, per subject type, exactly the metrics that addWriteEntries writes: three locality
   * counters for the service, MASTER_ROLE_STATUS per JobTracker, and connectivity plus blacklist
   * per TaskTracker; keep both in step when adding a metric.
   */
  @VisibleForTesting
  public static final ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>>
      generatedMetrics = ImmutableMap.of(
      HealthTestSubject.SubjectType.MAPREDUCE, ImmutableList.of(
          MetricEnum.MR_TOTAL_DATA_LOCAL_MAPS,
          MetricEnum.MR_TOTAL_OTHER_LOCAL_MAPS,
          MetricEnum.MR_TOTAL_RACK_LOCAL_MAPS),
      HealthTestSubject.SubjectType.JOBTRACKER, ImmutableList.of(
          MetricEnum.MASTER_ROLE_STATUS),
      HealthTestSubject.SubjectType.TASKTRACKER, ImmutableList.of(
          MetricEnum.SLAVE_MASTER_CONNECTIVITY,
          MetricEnum.TT_BLACKLISTED)
      );

  /**
   * A convenience class that contains information about the health / status
   * of a particular TaskTracker.
   */
  private static class TaskTrackerStatus {
    /**
     * Resolved once from the cluster descriptor at construction and used as the role's host name
     * when creating its time-series entity.
     */
    public final String hostname;
    /**
     * Stays UNKNOWN until update or updateForNoRunningJt overwrites it.
     */
    public SlaveMasterConnectivity connectivity =
        SlaveMasterConnectivity.UNKNOWN;
    /**
     * Only update changes this; updateForNoRunningJt leaves it untouched, so it keeps its previous
     * value.
     */
    public TaskTrackerBlacklistedStatus blacklistedStatus =
        TaskTrackerBlacklistedStatus.UNKNOWN;
    public final ReadOnlyRoleDescriptor role;

    public TaskTrackerStatus(ReadOnlyScmDescriptorPlus cluster,
                             ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.hostname = cluster.getHostnameForRole(role);
    }
  }

  /**
   * Non-static inner class, so the builder must create instances through an enclosing status, as
   * polledStatus.new JobTrackerStatus.
   */
  private class JobTrackerStatus {
    public final String hostname;
    private final ReadOnlyRoleDescriptor role;
    /**
     * Fixed when the JobTracker is added; update never refreshes it, yet it drives both isActive
     * and the MASTER_ROLE_STATUS value written.
     */
    private final JTHAServiceState jtHaState;

    JobTrackerStatus(ReadOnlyScmDescriptorPlus cluster,
                     ReadOnlyRoleDescriptor role, JTHAServiceState jtHaState) {
      // Passes UNKNOWN connectivity to the four-argument constructor, which drops it.
      this(cluster, role, jtHaState, SlaveMasterConnectivity.UNKNOWN);
    }

    /**
     * Constructor with connectivity. The connectivity argument is not stored.
     */
    JobTrackerStatus(ReadOnlyScmDescriptorPlus cluster,
                     ReadOnlyRoleDescriptor jobTracker,
        JTHAServiceState jtHaState, SlaveMasterConnectivity connectivity) {
      // cluster is not checked here; a null cluster fails at getHostnameForRole instead.
      Preconditions.checkNotNull(jobTracker);
      Preconditions.checkNotNull(jtHaState);
      this.role = jobTracker;
      this.hostname = cluster.getHostnameForRole(role);
      this.jtHaState = jtHaState;
    }

    public boolean isActive() {
      return (jtHaState == JTHAServiceState.ACTIVE);
    }
  }

  /**
   * Creates the status (with its TaskTracker entries) when constructed, then accumulates
   * JobTrackers into that same instance.
   */
  public static class MapReducePolledStatusBuilder {
    private MapReducePolledStatus polledStatus;
    /**
     * Logical OR of isRunning over every addJobTracker call, copied into the status only at build.
     */
    private boolean hasRunningJt = false;

    public MapReducePolledStatusBuilder(ReadOnlyScmDescriptorPlus cluster,
                                        ReadOnlyServiceDescriptor service) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(service);
      this.polledStatus = new MapReducePolledStatus(cluster, service);
    }

    public MapReducePolledStatusBuilder addJobTracker(
        ReadOnlyRoleDescriptor role, boolean isRunning,
        JTHAServiceState jtHaState) {
      // One running JobTracker is enough: once true, later calls with false keep it true.
      hasRunningJt |= isRunning;
      JobTrackerStatus jtPolledStatus =
        polledStatus.new JobTrackerStatus(polledStatus.cluster, role, jtHaState);
      // Adding the same role again replaces its entry in the map, while hasRunningJt keeps any
      // earlier true.
      polledStatus.jtStatus.put(role, jtPolledStatus);
      return this;
    }

    /**
     * Returns the same instance on every call and does not reset the builder, so later
     * addJobTracker calls still change the returned status's JobTracker map.
     */
    public MapReducePolledStatus build() {
      polledStatus.hasRunningJt = hasRunningJt;
      return polledStatus;
    }
  }

  /**
   * HashMap keyed by role, so the order of getActiveJobTracker's search and of the JobTracker
   * write entries is unspecified.
   */
  private final Map<ReadOnlyRoleDescriptor, JobTrackerStatus> jtStatus = Maps.newHashMap();
  /**
   * Each TaskTracker is stored under both its host IP and host name, so the host part parsed from
   * a reported tracker name can match in either form.
   */
  private final IpAndHostnameKeyedStore<TaskTrackerStatus> taskTrackersStatus = new IpAndHostnameKeyedStore<TaskTrackerStatus>();
  private final ReadOnlyScmDescriptorPlus cluster;
  /**
   * Set only by the builder's build.
   */
  private boolean hasRunningJt = false;
  /** Flag indicating whether this class was able to poll the running JT for
      status information */
  private boolean hasPolledStatus = false;

  /**
   * The username to impersonate in secure mode in order to run a test against
   * a JobTracker, read from the service configuration.
   */
  private final String userToImpersonate;
  private final ReadOnlyServiceDescriptor service;

  /**
   * Private, so instances come only through the builder.
   */
  private MapReducePolledStatus(ReadOnlyScmDescriptorPlus cluster,
                                ReadOnlyServiceDescriptor service) {
    this.userToImpersonate = cluster.getConfigForService(
        service.getName(),
        service.getServiceType(),
        service.getServiceVersion(),
        "mr_user_to_impersonate");
    this.service = service;
    this.cluster = cluster;
    // Every TASKTRACKER role gets an entry here, so TaskTrackers the JobTracker never reports
    // still get written with their reset or UNKNOWN values.
    Collection<ReadOnlyRoleDescriptor> tts =
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "TASKTRACKER");
    for (ReadOnlyRoleDescriptor tt : tts) {
      // Each TaskTracker's host id must be present in cluster.getHosts(); if get returns null, the
      // getIpAddress call below throws NullPointerException.
      ReadOnlyHostDescriptor host = cluster.getHosts().get(tt.getHostId());
      TaskTrackerStatus ttStatus = new TaskTrackerStatus(cluster, tt);
      taskTrackersStatus.put(host.getIpAddress(), host.getName(), ttStatus);
    }
  }

  public static final MapReducePolledStatusBuilder builder(
      ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    return new MapReducePolledStatusBuilder(cluster, service);
  }

  public boolean hasRunningJt() {
    return hasRunningJt;
  }

  /**
   * Counts configured JobTrackers, so this is true even when none is running; see hasRunningJt.
   */
  public boolean hasJt() {
    return !jtStatus.isEmpty();
  }

  /**
   * True only after an update call has completed; it is set last, so an exception during update
   * leaves it false.
   */
  public boolean hasPolledStatus() {
    return hasPolledStatus;
  }

  public void updateForNoRunningJt() {
    // Throws IllegalStateException if build recorded a running JobTracker.
    Preconditions.checkState(!hasRunningJt);
    // Overwrites connectivity for every TaskTracker; blacklisted status and hasPolledStatus are
    // left unchanged.
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }
  }

  /**
   * Returns the first ACTIVE JobTracker in map iteration order, or null when none is ACTIVE, e.g.
   * with no JobTrackers or with all in standby.
   */
  public ReadOnlyRoleDescriptor getActiveJobTracker() {
    for (Map.Entry<ReadOnlyRoleDescriptor, JobTrackerStatus> jt :
        jtStatus.entrySet()) {
      if (jt.getValue().isActive()) {
        return jt.getKey();
      }
    }
    return null;
  }

  public void update(JobClient jobClient, boolean inStartupTolerance, JobTrackerMapLocalityCounters counters) throws IOException {
    // If this throws IOException, no status has been changed yet.
    ClusterStatus status = jobClient.getClusterStatus();
    updateConnectivity(status.getActiveTrackers(), inStartupTolerance);
    updateBlacklistedStatus(status.getBlacklistedTrackers());
    // Runs after both TaskTracker passes, so a failure here leaves connectivity and blacklist
    // already updated while hasPolledStatus stays false.
    counters.processLocalityMapsCounters(jobClient);
    hasPolledStatus = true;
  }

  /**
   * Appends one entry per TaskTracker and one per JobTracker, plus one service entry when counters
   * is not null; the caller owns bulkVals and writes it.
   */
  public void addWriteEntries(TimeSeriesHelper tsHelper, Instant instant,
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals,
      JobTrackerMapLocalityCounters counters) {
    // TaskTracker role statuses.
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper.getOrCreateRole(
          status.hostname, status.role.getHostId(), status.role.getName(),
          status.role.getRoleType());
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
          instant, ImmutableMap.<MetricEnum, Double>of(
              MetricEnum.SLAVE_MASTER_CONNECTIVITY,
              status.connectivity.value,
              MetricEnum.TT_BLACKLISTED,
              status.blacklistedStatus.value)));
    }

    // JobTracker role statuses.
    for (JobTrackerStatus status : jtStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper.getOrCreateRole(
          status.hostname, status.role.getHostId(),
          status.role.getName(), status.role.getRoleType());
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
          instant,
          ImmutableMap.<MetricEnum, Double>of(MetricEnum.MASTER_ROLE_STATUS,
            status.jtHaState.value)));
    }

    // A null counters skips only the service-level entry; role entries are still added.
    if (counters != null) {
      // MapReduce service statuses.
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper.getOrCreateService(
          service.getName(), "MAPREDUCE");
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
          instant, ImmutableMap.<MetricEnum, Double>of(
              MetricEnum.MR_TOTAL_DATA_LOCAL_MAPS,
              counters.getDataLocalMapsCounter(),
              MetricEnum.MR_TOTAL_RACK_LOCAL_MAPS,
              counters.getRackLocalMapsCounter(),
              MetricEnum.MR_TOTAL_OTHER_LOCAL_MAPS,
              counters.getOtherLocalMapsCounter())));
    }
  }

  /**
   * Resets every TaskTracker before marking the reported ones, so a TaskTracker missing from the
   * latest list does not keep CONNECTED from an earlier poll.
   */
  private void updateConnectivity(
      Collection<String> activeTaskTrackers, boolean inStartupTolerance) {
    // Mark all tasktrackers' connectivity as NOT_CONNECTED (or recently
    // started); the reported active ones are set to CONNECTED below.
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      // For example, while inStartupTolerance is true, an unreported TaskTracker reads
      // NOT_CONNECTED_MASTER_RECENTLY_STARTED instead of NOT_CONNECTED.
      status.connectivity = inStartupTolerance ?
          SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
          SlaveMasterConnectivity.NOT_CONNECTED;
    }

    // Mark the TaskTrackers the JobTracker reported as active.
    for (String taskTrackerName : activeTaskTrackers) {
      // Reported names that do not match a registered TaskTracker are ignored; malformed ones are
      // also logged.
      setTaskTrackerConnectivity(taskTrackerName,
          SlaveMasterConnectivity.CONNECTED);
    }
  }

  /**
   * Same reset-then-mark pattern as updateConnectivity, so blacklisting clears once the JobTracker
   * stops reporting a tracker.
   */
  private void updateBlacklistedStatus(Collection<String> clusterBlacklistedTaskTrackers) {
    // Mark all tasktrackers' blacklisted status as NOT_BLACKLISTED; the
    // reported blacklisted ones are updated below.
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      status.blacklistedStatus =
          TaskTrackerBlacklistedStatus.NOT_BLACKLISTED;
    }

    // Mark the TaskTrackers the JobTracker reported as blacklisted.
    for (String taskTrackerName : clusterBlacklistedTaskTrackers) {
      // Every reported name gets BLACKLISTED_FOR_ALL_JOBS; no other blacklisted state is set here.
      setTaskTrackerBlacklistedStatus(taskTrackerName,
          TaskTrackerBlacklistedStatus.BLACKLISTED_FOR_ALL_JOBS);
    }
  }

  /**
   * Parses a TaskTracker name such as tracker_host1:12345, returning the host
   * name.
   * @return the String hostname, or null in the case of an improperly
   * formatted TaskTracker name.
   */
  @VisibleForTesting
  protected static String taskTrackerNameToHostName(String taskTrackerName) {
    String TRACKER_PREFIX = "tracker_";
    // A null name throws NullPointerException here.
    if (!taskTrackerName.startsWith(TRACKER_PREFIX)) {
      return null;
    }
    // Uses the first colon; example: "tracker_host1:12345" has its colon at index 13, so
    // substring(8, 13) yields "host1".
    int colonIdx = taskTrackerName.indexOf(":");
    // E.g. "tracker_host1" has no colon and returns null.
    if (colonIdx == -1) {
      return null;
    }
    return taskTrackerName.substring(TRACKER_PREFIX.length(), colonIdx);
  }

  private void setTaskTrackerConnectivity(String taskTrackerName,
                                          SlaveMasterConnectivity connectivity) {
    // Both setters share this lookup; a null result leaves every status unchanged.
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

  private TaskTrackerStatus getTaskTrackerStatus(String taskTrackerName) {
    String hostnameOrIp = taskTrackerNameToHostName(taskTrackerName);
    // Malformed names are logged through the throttled logger and skipped rather than failing the
    // poll.
    if (hostnameOrIp == null) {
      THROTTLING_LOGGER.error("Malformed TaskTracker name: " + taskTrackerName);
      return null;
    }
    return taskTrackersStatus.get(hostnameOrIp);
  }

  public String getUserToImpersonate() {
    return userToImpersonate;
  }

  public ReadOnlyServiceDescriptor getService(){
    return service;
  }
}
