/*
 * Holds the monitored status of one MapReduce service, all seeded from the cluster descriptor at
 * construction: a connectivity and blacklist state for each TaskTracker, and a high-availability
 * state for each JobTracker. update pulls cluster status from a JobClient and marks the listed
 * trackers as connected or blacklisted. updateJobTrackers records JobTracker HA states and can
 * mark every TaskTracker as having no running master. persist then writes connectivity as a
 * metric, hands blacklist and JobTracker status to KaiserSubjectRecordFactory, and adds the
 * locality totals when counters are given; until an update runs, TaskTracker states stay UNKNOWN.
 */
package com.wellerix.cmon.firehose.polling.mapreduce;

import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceServiceState {
  private static final Logger LOG = LoggerFactory.getLogger(MapReduceServiceState.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Per-TaskTracker record; role, service and host are resolved once from the cluster descriptor,
   * and the two status fields are overwritten in place by each update.
   */
  private static class TaskTrackerStatus {
    public final ReadOnlyRoleDescriptor role;
    public final ReadOnlyServiceDescriptor service;
    public final ReadOnlyHostDescriptor host;

    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;
    public TaskTrackerBlacklistedStatus blacklistedStatus = TaskTrackerBlacklistedStatus.UNKNOWN;

    public TaskTrackerStatus(ReadOnlyScmDescriptorPlus cluster,
        ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.service = cluster.getService(role);
      this.host = cluster.getHost(role);
    }
  }

  /**
   * Mutable HA state for one JobTracker, replaced in place by updateJobTrackers; a null state is
   * rejected.
   */
  private static class JobTrackerStatus {
    public JTHAServiceState jtHaState;
    
    JobTrackerStatus(ReadOnlyRoleDescriptor role, JTHAServiceState jtHaState) {
      Preconditions.checkNotNull(jtHaState);
      this.jtHaState = jtHaState;
    }
  }

  /**
   * The key set is fixed at construction while each value's state changes, so updateJobTrackers
   * can only change JobTrackers known here.
   */
  @VisibleForTesting
  final ImmutableMap<ReadOnlyRoleDescriptor, JobTrackerStatus> jobTrackersStatus;
  // TaskTracker statuses keyed by host IP address and host name
  @VisibleForTesting
  private final IpAndHostnameKeyedStore<TaskTrackerStatus> taskTrackersStatus;
  /**
   * Passed along with each JobTracker's state when persist records master role status.
   */
  private final Duration masterStatusDetectionWindow;
  private final ReadOnlyServiceDescriptor service;

  public MapReduceServiceState(ReadOnlyServiceDescriptor service,
      ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(descriptor);
    this.service = service;

    ImmutableMap.Builder<ReadOnlyRoleDescriptor, JobTrackerStatus> b =
        ImmutableMap.builder();
    Collection<ReadOnlyRoleDescriptor> jobTrackers =
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "JOBTRACKER");
    // if there's only one JT, it can't be in standby mode
    JTHAServiceState initialHaState = jobTrackers.size() > 1 ? JTHAServiceState.UNKNOWN : JTHAServiceState.ACTIVE;
    for (ReadOnlyRoleDescriptor jt : jobTrackers) {
      b.put(jt, new JobTrackerStatus(jt, initialHaState));
    }
    jobTrackersStatus = b.build();

    taskTrackersStatus = new IpAndHostnameKeyedStore<TaskTrackerStatus>();

    Collection<ReadOnlyRoleDescriptor> tts =
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "TASKTRACKER");
    // Storing each tracker under both host forms lets a tracker name carrying either the IP or the
    // host name find it.
    for (ReadOnlyRoleDescriptor tt : tts) {
      ReadOnlyHostDescriptor host = descriptor.getHost(tt);
      TaskTrackerStatus ttStatus = new TaskTrackerStatus(descriptor, tt);
      taskTrackersStatus.put(host.getIpAddress(), host.getName(), ttStatus);
    }

    masterStatusDetectionWindow = descriptor.getMasterStatusDetectionWindow(service);
  }

  /**
   * Builds one bulk write with one connectivity entry per TaskTracker and, when counters is
   * non-null, one service-level entry holding the three locality totals. With no TaskTrackers and
   * null counters, nothing is written.
   */
  public void persist(TimeSeriesStore tstore, Instant instant,
      JobTrackerMapLocalityCounters counters) {
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore,
          status.role, status.service, status.host);

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, instant, ImmutableMap
          .of(MetricEnum.SLAVE_MASTER_CONNECTIVITY, Double.valueOf(status.connectivity.value))));

      KaiserSubjectRecordFactory.setTaskTrackerBlacklistedStatus(
          status.role.getName(), status.blacklistedStatus);
    }

    // Computed before the second loop so every JobTracker's record is given the same service-wide
    // flag.
    boolean hasActiveJt = false;
    for(Map.Entry<ReadOnlyRoleDescriptor, JobTrackerStatus> entry :
        jobTrackersStatus.entrySet()) {
      if (entry.getValue().jtHaState == JTHAServiceState.ACTIVE) {
        hasActiveJt = true;
        break;
      }
    }
    for(Map.Entry<ReadOnlyRoleDescriptor, JobTrackerStatus> entry :
        jobTrackersStatus.entrySet()) {
      JobTrackerStatus status = entry.getValue();
      ReadOnlyRoleDescriptor jt = entry.getKey();
      KaiserSubjectRecordFactory.setMasterRoleStatusValue(jt.getName(), status.jtHaState.value,
          hasActiveJt, masterStatusDetectionWindow, JTHAServiceState.UNKNOWN.value);
    }

    if (counters != null) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity =
          TimeSeriesEntityBuilder.getOrCreateService(tstore, service);
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, instant,
          ImmutableMap.of(
            MetricEnum.MR_TOTAL_DATA_LOCAL_MAPS, Double.valueOf(counters.getDataLocalMapsCounter()),
            MetricEnum.MR_TOTAL_RACK_LOCAL_MAPS, Double.valueOf(counters.getRackLocalMapsCounter()),
            MetricEnum.MR_TOTAL_OTHER_LOCAL_MAPS, Double.valueOf(counters.getOtherLocalMapsCounter()))));
    }

    if (bulkVals.size() > 0) {
      tstore.writeBulk(bulkVals);
    }
  }

  /**
   * A JobTracker counts as possibly serving only when ACTIVE or UNKNOWN; if every given state is
   * something else, or the map is empty, all TaskTrackers are marked MASTER_NOT_RUNNING. A role
   * not built at construction fails the null check after earlier entries have already been
   * applied.
   */
  public void updateJobTrackers(Map<ReadOnlyRoleDescriptor, JTHAServiceState> jtStates) {
    Preconditions.checkNotNull(jtStates);
    boolean noActiveJt = true;
    for(Map.Entry<ReadOnlyRoleDescriptor, JTHAServiceState> entry : jtStates.entrySet()) {
      JobTrackerStatus status = jobTrackersStatus.get(entry.getKey());
      Preconditions.checkNotNull(status);
      status.jtHaState = entry.getValue();
      if (status.jtHaState == JTHAServiceState.ACTIVE || status.jtHaState == JTHAServiceState.UNKNOWN) {
        noActiveJt = false;
      }
    }

    // A later update call resets every connectivity value, replacing this marking.
    if (noActiveJt) {
      for (TaskTrackerStatus status : taskTrackersStatus.values()) {
        status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
      }
    }
  }

  /**
   * Connectivity is updated before blacklist status; each step resets every tracker before marking
   * the ones the cluster lists.
   */
  public void update(final JobClient jobClient, boolean inStartupTolerance) throws IOException {
    Preconditions.checkNotNull(jobClient);
    ClusterStatus status = jobClient.getClusterStatus();
    updateConnectivity(status.getActiveTrackers(), inStartupTolerance);
    updateBlacklistedStatus(status.getBlacklistedTrackers());
  }

  private void updateConnectivity(Collection<String> activeTaskTrackers, boolean inStartupTolerance) {
    // initialize all TTs as not connected
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      // Trackers the cluster does not list stay in this state; the startup flag picks the variant
      // saying the master started recently.
      status.connectivity = inStartupTolerance ? SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
        SlaveMasterConnectivity.NOT_CONNECTED;
    }

    for (String taskTrackerName: activeTaskTrackers) {
      TaskTrackerStatus status = getTaskTrackerStatus(taskTrackerName);
      if (null == status) {
        // Unmatched or malformed names are only logged and never add a tracker.
        THROTTLED_LOG.warn("Could not find TaskTracker named: " + taskTrackerName);
      } else {
        status.connectivity = SlaveMasterConnectivity.CONNECTED;
      }
    }
  }

  /**
   * Returns null both for names not in tracker format and for hosts not known to this service.
   */
  private TaskTrackerStatus getTaskTrackerStatus(String taskTrackerName) {
    String hostnameOrIp = taskTrackerNameToHostName(taskTrackerName);
    if (hostnameOrIp == null) {
      // malformed
      THROTTLED_LOG.warn("Malformed TaskTracker name: " + taskTrackerName);
      return null;
    }
    return taskTrackersStatus.get(hostnameOrIp);
  }

  /**
   * Takes the text between the prefix and the first colon, so 'tracker_nodeA:rest' gives the
   * substring from 8 to 13, 'nodeA'; returns null without the prefix or without a colon.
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
    return taskTrackerName.substring(TRACKER_PREFIX.length(), colonIdx);
  }

  /**
   * Marks every known tracker NOT_BLACKLISTED, then sets BLACKLISTED_FOR_ALL_JOBS on each one the
   * cluster lists, so a tracker dropped from the list is cleared on the next update.
   */
  private void updateBlacklistedStatus(Collection<String> clusterBlacklistedTaskTrackers) {
    for (TaskTrackerStatus status : taskTrackersStatus.values()) {
      status.blacklistedStatus = TaskTrackerBlacklistedStatus.NOT_BLACKLISTED;
    }

    for (String taskTrackerName: clusterBlacklistedTaskTrackers) {
      TaskTrackerStatus status = getTaskTrackerStatus(taskTrackerName);
      if (null == status) {
        THROTTLED_LOG.warn("Could not find blaclisted TaskTracker named: " + taskTrackerName);
      } else {
        status.blacklistedStatus = TaskTrackerBlacklistedStatus.BLACKLISTED_FOR_ALL_JOBS;
      }
    }
  }

}
