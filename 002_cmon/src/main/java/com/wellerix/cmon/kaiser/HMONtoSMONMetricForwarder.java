/*
 * Forwards host health results to SMON as agent messages. For each stored subject of a session it
 * reads the last cached host health and host status-bit metrics at the session timestamp. It
 * renames them through a static source-to-destination map and wraps them in one RoleUpdate per
 * health-monitored role on that host. All messages go out as one batch over a FirehoseClient held
 * in a field across calls. That client is rebuilt when the SMON host or port from the descriptor
 * changes, and it is set to null after a connect or send failure so the next call reconnects.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.FlumeUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.kaiser.host.HostStatus;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards the results of host health tests to SMON as agent messages.
 */
public class HMONtoSMONMetricForwarder {
  /**
   * Used for per-host warnings and debug output.
   */
  private static Logger LOG = LoggerFactory.getLogger(HMONtoSMONMetricForwarder.class);
  /**
   * Wraps LOG with a 30-minute duration and is used for address, connect and send errors, which
   * can repeat on every session.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30L));

  private final CachingTimeSeriesStore tstore;
  /**
   * Not final: it is created lazily by ensureSMONClientExists and set to null on failure.
   */
  private FirehoseClient smonClient;
  private final CachingTimeSeriesHelper tsHelper;

  /**
   * Constructs an instance of HMONtoSMONMetricForwarder reading from the given store.
   *
   * @param tstore the underlying time series store
   */
  public HMONtoSMONMetricForwarder(CachingTimeSeriesStore tstore) {
    Preconditions.checkNotNull(tstore);
    this.tstore = tstore;
    this.tsHelper = new CachingTimeSeriesHelper(tstore);
  }

  /**
   * These empty lists fill the message fields for update kinds this class never sends.
   */
  private static final ImmutableList<AttemptUpdate> NO_ATTEMPT_UPDATES = ImmutableList.of();
  private static final ImmutableList<RoleDirUpdate> NO_ROLE_DIRECTORY_UPDATES = ImmutableList.of();
  private static final ImmutableList<FlumeUpdate> NO_FLUME_UPDATES =
      ImmutableList.of();

  /**
   * Maps each HMON-side source metric to the metric id SMON receives, covering health plus one
   * entry per host status metric.
   */
  private static final ImmutableMap<MetricEnum, MetricEnum> metricsToSend;
  static {
    ImmutableMap.Builder<MetricEnum, MetricEnum> b =
        ImmutableMap.<MetricEnum, MetricEnum>builder();
    b.put(MetricEnum.KAISER_HEALTH, MetricEnum.HOST_HEALTH);

    List<MetricEnum> statusMetrics = SubjectStatusLayout.buildStatusMetricsList(
        MetricEnum.SUBJECT_STATUS_1, AbstractSubjectStatus.USABLE_BITS,
        HostStatus.getRequiredBits());
    for (int i = 0; i < statusMetrics.size(); i++) {
      // The i-th destination is found by offsetting HOST_SUBJECT_STATUS_1's unique id by i, so i =
      // 2 maps to that id plus 2. This relies on those ids being consecutive, and a null enum
      // fails class initialisation.
      MetricEnum m = CMONSchema.getSingleton().getMetricInfo(
          MetricEnum.HOST_SUBJECT_STATUS_1.getUniqueMetricId() + i).getMetricEnum();
      Preconditions.checkNotNull(m);
      b.put(statusMetrics.get(i), m);
    }
    metricsToSend = b.build();
  }

  public void handleHostHealthResults(HealthCheckSession session,
      ReadOnlyScmDescriptorPlus descriptor) {
    // Every cache read and every message timestamp in this call uses the session time, not the
    // current time.
    Instant timestamp = session.getTimestamp();

    final Set<HealthTestSubject> subjects = session.getStoredSubjects();

    // Resolved on each call, so a changed SMON address in the descriptor reaches
    // ensureSMONClientExists.
    InetSocketAddress smonAddress = ConfigUtilities.getSMONAddress(descriptor);
    if (smonAddress == null) {
      THROTTLED_LOG.error("Could not get SMON address from descriptor.");
      return;
    }

    try {
      ensureSMONClientExists(smonAddress);
    } catch (Exception e) {
      THROTTLED_LOG.error("Failed to get a client connection to smon at "
          + smonAddress, e);
      smonClient = null;
      return;
    }

    List<AgentMsg> messages = Lists.newArrayListWithCapacity(subjects.size());
    for (HealthTestSubject subject : subjects) {
      // The subject's context key is used as the host id key of the descriptor's host map.
      ReadOnlyHostDescriptor host =
          descriptor.getHosts().get(subject.getContextKey());

      if (host == null) {
        LOG.warn("Unable to find host descriptor for " + subject.getContextKey());
        continue;
      }

      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> tsid =
          tsHelper.getOrCreateHost(host.getHostId());

      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      for (Map.Entry<MetricEnum,MetricEnum> metricMapEntry : metricsToSend.entrySet()) {
        MetricEnum sourceMetric = metricMapEntry.getKey();
        MetricEnum destinationMetric = metricMapEntry.getValue();

        // Reads only the cache; a missing metric is skipped, and the host still sends the rest.
        TimeSeriesDataStore.DataPoint lastPoint =
            tstore.readLastCachedValue(tsid, timestamp, sourceMetric);

        if (lastPoint == null) {
          LOG.warn("Host metric " + sourceMetric + " was missing from the cache.");
          continue;
        }

        metrics.put(destinationMetric, lastPoint.getValue());
      }

      // This also keeps the checkState in generateAgentMessageForHost from failing on an empty
      // map.
      if (metrics.isEmpty()) {
        continue;
      }

      AgentMsg message = generateAgentMessageForHost(subject.getContextKey(),
          timestamp, metrics, descriptor);

      // A null message means the host was not in the descriptor or had no health-monitored role.
      if (message != null) {
        messages.add(message);
      }
    }

    // With no messages nothing is sent and the existing client is kept.
    if (!messages.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Sending host health to SMON: " + "\n\t" + Joiner.on("\n\t").join
            (messages));
      }

      AgentMessages agentMessages = AgentMessages.newBuilder().setAgentMsgs(messages)
          .build();

      try {
        smonClient.send(agentMessages);
      } catch (Exception e) {
        THROTTLED_LOG.error("Failed to send messages to smon.", e);
        // Dropping the client forces a fresh connection on the next call.
        smonClient = null;
        return;
      }
    }
  }

  private void ensureSMONClientExists(InetSocketAddress address) throws IOException {
    // An existing client is reused only when both its host name and port match the address.
    if (smonClient != null &&
        smonClient.getHost().equals(address.getHostName()) &&
        smonClient.getPort() == address.getPort()) {
      // The SMON client exists and points at the proper host.
      return;
    }
    smonClient = new FirehoseClient(address.getHostName(), address.getPort());
  }

  /**
   * Builds one agent message holding a RoleUpdate per role whose type has health monitoring
   * enabled. Each RoleUpdate carries the same host metrics. Returns null when the host is absent
   * or no role qualifies.
   */
  @VisibleForTesting
  protected AgentMsg generateAgentMessageForHost(String hostId, Instant instant,
      Map<MetricEnum, Double> metrics, ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(instant);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkState(!metrics.isEmpty());
    Preconditions.checkNotNull(descriptor);

    ReadOnlyHostDescriptor host = descriptor.getHosts().get(hostId);
    if (host == null) {
      LOG.info("Could not find host " + hostId + "in cluster descriptor.");
      return null;
    }

    // Both lists are created lazily, so a null roleUpdates after the loop means no role qualified.
    List<RoleUpdate> roleUpdates = null;
    List<MetricValue> metricValues = null;
    for (String roleName : host.getRoles()) {
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(roleName);
      if (!descriptor.healthMonitoringEnabled(role.getRoleType())) {
        continue;
      }
      if (roleUpdates == null) {
        roleUpdates = Lists.newArrayList();
      }

      // Built once per host and shared by every RoleUpdate, so two monitored roles carry the
      // identical metric list.
      if (metricValues == null) {
        metricValues = Lists.newArrayList();
        for (Map.Entry<MetricEnum, Double> entry : metrics.entrySet()) {
          metricValues.add(MetricValue.newBuilder().setId(entry.getKey()
              .getUniqueMetricId()).setValue(entry.getValue()).build());
        }
      }

      // Seconds come from integer division of millis, which truncates, so 1999 ms gives 1.
      roleUpdates.add(RoleUpdate.newBuilder().setRolename(role.getName())
          .setRoletype(role.getRoleType()).setServiceName(role.getServiceName())
          .setDirUpdates(NO_ROLE_DIRECTORY_UPDATES).setFlumeUpdates(NO_FLUME_UPDATES)
          .setMetrics(metricValues).setTsSecs(instant.getMillis() / 1000).build());
    }
    if (roleUpdates == null) {
      return null;
    }
    else {
      // Fields this forwarder has no data for are set to null or to the shared empty lists.
      return AgentMsg.newBuilder()
          .setVersion("__message_not_from_cloudera_agent__")
          .setHostId(host.getHostId())
          .setHostname(host.getName())
          .setActivityUpdates(null)
          .setAttemptMetrics(NO_ATTEMPT_UPDATES)
          .setRoleMetrics(roleUpdates)
          .setServiceUpdates(null)
          .setTsSecs(instant.getMillis() / 1000)
          .setHostUpdate(null).build();
    }
  }
}
