/*
 * Turns agent host-update messages into time-series samples and per-host status records, as one
 * stage of the message pipeline. receiveItem checks that the message carries a host update and a
 * host ID known to the current SCM descriptor. It then pushes agent directories, version, NTP
 * status, overcommit mode and communication status into KaiserSubjectRecordFactory, and gathers
 * samples for the host, file systems, disks, NICs and directories into one shared list. The write
 * helpers only append to that list, and the list goes to the store in a single writeBulk call at
 * the end. Each path returns the incoming item, so later stages still get it.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.event.DiskUpdate;
import com.wellerix.cmon.firehose.event.FsUpdate;
import com.wellerix.cmon.firehose.event.HostDirUpdate;
import com.wellerix.cmon.firehose.event.NicUpdate;
import com.wellerix.cmon.firehose.nozzle.AvroHostNetworkInterfaceInfo;
import com.wellerix.cmon.kaiser.HostAgentCommunicationStatus;
import com.wellerix.cmon.kaiser.HostNTPStatus;
import com.wellerix.cmon.kaiser.HostOvercommitMemoryMode;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.pipeline.PipelineStage;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This stage handles the processing of {@code HostUpdate} messages sent by agents.
 * It writes a sample for the host itself, and records metrics for the mount points,
 * disks, network interfaces and directories of that host. Old disk, network interface
 * and directory entities that are not part of the most recent {@code HostUpdate} message
 * are removed. In addition, the {@code KaiserSubjectRecordFactory} is updated with the
 * latest agent directories, agent version, NTP status, overcommit memory mode and
 * agent communication status of the host.
 */
public class HostUpdateReceiver
    extends PipelineStage.ItemReceiver<FhMessage> {

  private static final Logger LOG = LoggerFactory.getLogger(HostUpdateReceiver.class);
  /**
   * Wraps LOG with a 30-minute Duration; the per-message warnings in receiveItem go through it
   * because a misconfigured agent would hit them on every message.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final TimeSeriesStore timeSeriesStore;
  private final TimeSeriesHelper tsHelper;
  private final PollingScmProxy pollingScmProxy;

  /**
   * cmonConfig is null-checked here, but only the store and proxy are kept. tsHelper wraps the
   * same store, so entity lookups and deletions hit the store that writeBulk later writes to.
   */
  public HostUpdateReceiver(TimeSeriesStore timeSeriesStore,
      PollingScmProxy scmProxy, CMONConfiguration cmonConfig) {
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(scmProxy);
    Preconditions.checkNotNull(cmonConfig);

    this.timeSeriesStore = timeSeriesStore;
    this.tsHelper = new TimeSeriesHelper(timeSeriesStore);
    this.pollingScmProxy = scmProxy;
  }

  /**
   * Appends one entry per file-system update, keyed by the entity looked up or created for that
   * mount point. Unlike the disk, NIC and directory helpers, it never deletes stale file-system
   * entities.
   */
  private void writeMountPointMetrics(FhMessage item,
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals) {
    String hostId = item.agentMsg.getHostId();
    // The agent sends seconds and Instant takes milliseconds, so tsSecs 1500 becomes 1,500,000 ms.
    // The long multiply keeps large values from overflowing.
    Instant when = new Instant(
        1000L * item.agentMsg.getHostUpdate().getTsSecs().longValue());
    for (FsUpdate fsUpdate : item.agentMsg.getHostUpdate().getFsUpdates()) {
      String options = fsUpdate.getMountOptions();
      // A null mount option would reach the entity builder as-is, so it is replaced with the
      // literal "unknown".
      if (options == null) {
        options = "unknown";
      }
      TimeSeriesMetadataStore.TimeSeriesEntity file = TimeSeriesEntityBuilder.getOrCreateFileSystem(
              tsHelper.getTimeSeriesStore(), fsUpdate.getMountpoint(), options,
              fsUpdate.getPartition(), hostId, fsUpdate.getFstype());

      Map<MetricEnum, Double> metricVals =
              MetricPipelineUtilities.extractMetricValues(fsUpdate.getMetrics());
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(file, when, metricVals));
    }
  }

  private void writeDiskMetrics(FhMessage item,
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals) {
    String hostId = item.agentMsg.getHostId();
    Instant when = new Instant(
        1000L * item.agentMsg.getHostUpdate().getTsSecs().longValue());

    // Holds the names of the entities returned by the builder, not the raw device names, because
    // the deletion below compares entity names.
    Set<String> diskNamesToKeep = Sets.newHashSet();
    for (DiskUpdate diskUpdate : item.agentMsg.getHostUpdate().getDiskUpdates()) {
      TimeSeriesMetadataStore.TimeSeriesEntity disk = TimeSeriesEntityBuilder.getOrCreateDisk(
              tsHelper.getTimeSeriesStore(), diskUpdate.getDevice(),
              diskUpdate.getPartition(), hostId);
      diskNamesToKeep.add(disk.getName());

      Map<MetricEnum, Double> metricVals =
              MetricPipelineUtilities.extractMetricValues(diskUpdate.getMetrics());
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(disk, when, metricVals));
    }

    // Runs only after the loop has seen every disk in the message. A message with an empty disk
    // list passes an empty keep set for this host's disk category.
    tsHelper.deleteOldEntitiesWithinHost(hostId, diskNamesToKeep,
            MonitoringTypes.DISK_ENTITY_TYPE.getCategory());
  }

  /**
   * Besides writing NIC samples, it feeds each NIC's metrics to a HostNetworkInterfaceAnalyzer
   * built from the current SCM descriptor. It then stores the analyzer's summary for the host
   * through setHostNicsInfo.
   */
  private void writeNetworkMetrics(FhMessage item,
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals) {
    String hostId = item.agentMsg.getHostId();
    Instant when = new Instant(1000L * item.agentMsg.getHostUpdate().getTsSecs().longValue());

    HostNetworkInterfaceAnalyzer slowNicCounter =
        new HostNetworkInterfaceAnalyzer(pollingScmProxy.getScmDescriptor(), hostId);

    Set<String> nicNamesToKeep = Sets.newHashSet();
    for (NicUpdate nicUpdate : item.agentMsg.getHostUpdate().getNicUpdates()) {
      TimeSeriesMetadataStore.TimeSeriesEntity nic = TimeSeriesEntityBuilder.getOrCreateNetworkInterface(
              tsHelper.getTimeSeriesStore(), nicUpdate.getIface(), hostId);
      nicNamesToKeep.add(nic.getName());

      Map<MetricEnum, Double> metricVals =
              MetricPipelineUtilities.extractMetricValues(nicUpdate.getMetrics());
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(nic, when, metricVals));
      // The analyzer gets the same extracted map that is written to the store, so the summary and
      // the stored samples agree.
      slowNicCounter.addNetworkInterfaceMetrics(nicUpdate, metricVals);
    }

    tsHelper.deleteOldEntitiesWithinHost(hostId, nicNamesToKeep,
            MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory());

    // Built only after every NIC update has been added, so the summary covers the whole message.
    AvroHostNetworkInterfaceInfo nicsInfo = slowNicCounter.generateNicsInfo(hostId);
    KaiserSubjectRecordFactory.setHostNicsInfo(hostId, nicsInfo);
  }

  private void writeDirectoryMetrics(FhMessage item,
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals) {
    // Directory updates may be absent from the message
    if (item.agentMsg.getHostUpdate().getDirUpdates() == null) {
      // Returning here also skips the deletion below, so a missing directory list leaves existing
      // directory entities alone. An empty list instead passes an empty keep set.
      return;
    }

    String hostId = item.agentMsg.getHostId();
    Instant when = new Instant(
            1000L * item.agentMsg.getHostUpdate().getTsSecs().longValue());
    Set<String> dirNamesToKeep = Sets.newHashSet();

    for (HostDirUpdate update : item.agentMsg.getHostUpdate().getDirUpdates()) {
      TimeSeriesMetadataStore.TimeSeriesEntity directory = TimeSeriesEntityBuilder.getOrCreateHostDirectory(
              tsHelper.getTimeSeriesStore(), update.getPath(), hostId);
      dirNamesToKeep.add(directory.getName());

      Map<MetricEnum, Double> metricVals =
              MetricPipelineUtilities.extractMetricValues(update.getMetrics());
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(directory, when, metricVals));
    }

    // Remove old directory entities that are not part of this message
    tsHelper.deleteOldEntitiesWithinHost(hostId, dirNamesToKeep,
            MonitoringTypes.DIRECTORY_ENTITY_TYPE.getCategory());
  }

  /**
   * Status records are updated before any metric work. The acceptance-window check only gates the
   * metric entries, so it never gates the status updates.
   */
  @Override
  public FhMessage receiveItem(FhMessage item) {
    // Messages without a host update, such as other agent message kinds, pass through untouched.
    if (item.agentMsg == null || item.agentMsg.getHostUpdate() == null) {
      return item;
    }

    String hostId = item.getAgentMsg().getHostId();
    if (StringUtils.isEmpty(hostId)) {
      THROTTLED_LOG.warn("Received agent message without a valid host ID. Sending agent " +
          "hostname: " + item.getAgentMsg().getHostname());
      return item;
    }

    // Hosts missing from the descriptor are dropped with a warning, so no entities are created for
    // hosts the SCM does not know.
    ReadOnlyHostDescriptor hostDescriptor = pollingScmProxy.getScmDescriptor().getHosts().get(
      hostId);
    if (hostDescriptor == null) {
      THROTTLED_LOG.warn(String.format("Received agent message from host that is not in our descriptor: %s (%s).",
          item.getAgentMsg().getHostname(), hostId));
      return item;
    }

    // The host entity is fetched or created before the status updates. It is needed for both the
    // clock-offset entry and the main host entry.
    TimeSeriesMetadataStore.TimeSeriesEntity hostEntity = TimeSeriesEntityBuilder.getOrCreateHost(
            tsHelper.getTimeSeriesStore(), hostDescriptor);
    // Agent directories are recorded only when both the log and process directories are present;
    // the parcel directory is optional.
    if (item.agentMsg.getHostUpdate().getAgentLogDirectory() != null &&
        item.agentMsg.getHostUpdate().getAgentProcessDirectory() != null) {
      String parcelDirectory = item.agentMsg.getHostUpdate().getAgentParcelDirectory();
      if (StringUtils.isEmpty(parcelDirectory)) {
        // An empty parcel directory is stored as 'null'
        parcelDirectory = null;
      }
      KaiserSubjectRecordFactory.setAgentDirectories(hostId,
          item.agentMsg.getHostUpdate().getAgentLogDirectory(),
          item.agentMsg.getHostUpdate().getAgentProcessDirectory(),
          parcelDirectory);
    }

    String agentVersion = item.getAgentMsg().getVersion();
    if (!StringUtils.isEmpty(agentVersion)) {
      KaiserSubjectRecordFactory.setAgentVersion(hostId, agentVersion);
    }

    Integer ntpStatus = item.getAgentMsg().getHostUpdate().getNtpStatus();
    // If the NTP status is null, set it to UNKNOWN.
    if (ntpStatus == null) {
      // Null becomes UNKNOWN's int value, so the same safeFromInt conversion below handles both
      // present and missing statuses.
      ntpStatus = HostNTPStatus.UNKNOWN.value;
    }
    KaiserSubjectRecordFactory.setHostNTPStatus(hostId,
        HostNTPStatus.safeFromInt(ntpStatus));

    Integer overcommitMemory = item.getAgentMsg().getHostUpdate().getOvercommitMemory();
    // If the overcommit memory mode is null, set it to UNKNOWN.
    if (overcommitMemory == null) {
      // Same null handling as the NTP status: the UNKNOWN value goes through safeFromInt like a
      // real mode.
      overcommitMemory = HostOvercommitMemoryMode.UNKNOWN.value;
    }

    KaiserSubjectRecordFactory.setHostOvercommitMemoryMode(hostId,
        HostOvercommitMemoryMode.safeFromInt(overcommitMemory));

    // Shared by every write helper and flushed once at the end.
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();

    // First add the metrics about this host
    Map<MetricEnum, Double> hostMetrics =
            MetricPipelineUtilities.extractMetricValues(item.agentMsg.getHostUpdate().getMetrics());
    // hostMetrics is a map of MetricEnum to Double from extractMetricValues. A missing
    // CLOCK_OFFSET reads as null and skips this block.
    Double clockOffset = hostMetrics.get(MetricEnum.CLOCK_OFFSET);
    if (clockOffset != null) {
      // The clock offset is recorded at the current time instead of the timestamp
      // that the agent sends in the message.
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(hostEntity,
          new Instant(), ImmutableMap.of(MetricEnum.CLOCK_OFFSET, clockOffset)));
      // Removed so the host entry below, stamped with the agent's timestamp, does not write the
      // offset a second time.
      hostMetrics.remove(MetricEnum.CLOCK_OFFSET);
    }

    // Determine if the agent is outside the acceptance window and record accordingly in Kaiser.
    boolean outsideWindow = AgentMessageServiceHandler.isOutsideAcceptanceWindow(item.agentMsg);
    // Both branches set a status, so each accepted message overwrites the host's previous
    // communication status.
    if (outsideWindow) {
      KaiserSubjectRecordFactory.setHostAgentCommunicationStatus(hostId,
          HostAgentCommunicationStatus.NOT_CONNECTED_MESSAGES_OUTSIDE_ACCEPTANCE_WINDOW);
    } else {
      KaiserSubjectRecordFactory.setHostAgentCommunicationStatus(hostId,
          HostAgentCommunicationStatus.CONNECTED);
    }

    // Metrics are written when enforcement is off or the message is inside the window. With
    // enforcement on and the message outside it, this block is skipped, but a clock offset already
    // in bulkVals is still written.
    if (!item.enforceAcceptanceWindow() || !outsideWindow) {
      // Add any non-clock-offset metrics to our bulk insert.
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(hostEntity,
          new Instant(1000L * item.agentMsg.getHostUpdate().getTsSecs().longValue()),
          hostMetrics));

      writeMountPointMetrics(item, bulkVals);
      writeDiskMetrics(item, bulkVals);
      writeNetworkMetrics(item, bulkVals);
      writeDirectoryMetrics(item, bulkVals);
    }

    // Then actually write the data to the store
    timeSeriesStore.writeBulk(bulkVals);
    // Returned unchanged; this stage only has side effects on the store and the record factory.
    return item;
  }
}
