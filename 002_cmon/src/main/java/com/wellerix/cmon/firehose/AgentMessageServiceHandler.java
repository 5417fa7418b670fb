/*
 * Receives agent messages and write requests and routes them into the firehose pipeline.
 * sendAgentMessages wraps each agent message as an FhMessage for the pipeline. The write methods
 * resolve entities and metrics against the pipeline's time-series store and current MetricSchema,
 * then write to the time-series store, subject record store or Impala query manager. Timestamps
 * are checked against a configured acceptance window, and counters and histograms track volumes
 * and write durations. Only sendAgentMessages and the getters hold the handler's monitor, so the
 * write methods can run alongside them.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.protocol.firehose.status.EntityStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.EntityStatusRecord;
import com.wellerix.cmon.firehose.event.HTableRecord;
import com.wellerix.cmon.firehose.event.HostRecord;
import com.wellerix.cmon.firehose.event.ImpalaQueryUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.RoleRecord;
import com.wellerix.cmon.firehose.event.ServiceRecord;
import com.wellerix.cmon.firehose.event.TimeSeriesEntityRecord;
import com.wellerix.cmon.firehose.event.WriteImpalaQueriesRequest;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.wellerix.cmon.firehose.event.WriteStatusRecordsRequest;
import com.wellerix.cmon.firehose.event.WriteStatusRequest;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link AgentMessageServiceIPC} interface.
 *
 */
public class AgentMessageServiceHandler implements AgentMessageServiceIPC {

  private static final Logger LOG =
          LoggerFactory.getLogger(AgentMessageServiceHandler.class);

  private static final ThrottlingLogger THROTTLED_LOG =
          new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Read once from the configuration singleton when the class loads, so changing the configuration
   * later does not affect a running handler.
   */
  private static final Duration ACCEPTANCE_WINDOW = CMONConfiguration.getSingleton().
          getAcceptanceTimeWindowDuration();

  /**
   * Wall-clock millis at the end of the most recent sendAgentMessages call; stays 0 until the
   * first call.
   */
  private long lastHeard = 0;

  /**
   * Counts agent messages whose timestamp fell outside the window; such messages are still
   * forwarded, so this only records them.
   */
  private final Counter numAgentMessagesOutsideAcceptanceWindow =
          Metrics.newCounter(AgentMessageServiceHandler.class,
                  "numAgentMessagesOutsideAcceptanceWindow");
  /**
   * Counts metric write records rejected by writeMetrics for falling outside the window; unlike
   * agent messages, these are dropped.
   */
  private final Counter numWriteRequestsOutsideAcceptanceWindow =
          Metrics.newCounter(AgentMessageServiceHandler.class,
                  "numWriteRequestsOutsideAcceptanceWindow");
  private final Counter numAgentMessageRPCsReceived =
          Metrics.newCounter(AgentMessageServiceHandler.class,
                  "numAgentMessageRPCsReceived");
  private final Counter numAgentMessagesReceived =
          Metrics.newCounter(AgentMessageServiceHandler.class,
                  "numOfAgentMessagesReceived");
  /**
   * The true flag asks Yammer for a biased (exponentially decaying) sample, so recent durations
   * weigh more.
   */
  private final Histogram writeStatusRecordsDurationMillisHistogram =
          Metrics.newHistogram(AgentMessageServiceHandler.class,
                  "writeStatusRecordsDurationMillis", true);
  private final Histogram writeMetricsDurationHistogram =
          Metrics.newHistogram(AgentMessageServiceHandler.class,
                  "writeMetricsDurationMs", true);
  private final Histogram writeImpalaQueriesDurationHistogram =
          Metrics.newHistogram(AgentMessageServiceHandler.class,
                  "writeImpalaQueriesDurationMs", true);
  final FirehosePipeline processingPipeline;

  /**
   * Init the handler
   */
  public AgentMessageServiceHandler(FirehosePipeline processingPipeline) {
    // Every handler method reaches the pipeline, so a null pipeline is refused at construction
    // rather than on the first request.
    Preconditions.checkNotNull(processingPipeline, "Pipeline must not be null");
    this.processingPipeline = processingPipeline;
  }

  /**
   * Send 1 or more AgentMessages to the service.
   *
   * @param messages messages from the agents
   */
  @Override
  public synchronized void sendAgentMessages(AgentMessages messages) {
    // Messages are handled one at a time in list order, and each is counted only after the
    // pipeline has accepted it.
    for (AgentMsg agentMsg : messages.getAgentMsgs()) {
      // The agent sends whole seconds, so multiplying by 1000 gives the epoch millis Instant
      // expects; for example 1700 s becomes 1,700,000 ms.
      Instant agentMsgTime = new Instant(agentMsg.getTsSecs() * 1000);
      // An out-of-window timestamp is only warned about and counted; the message still goes to the
      // pipeline below.
      if (isOutsideAcceptanceWindow(agentMsgTime)) {
        THROTTLED_LOG.warn("Agent message includes timestamp outside acceptance window from " +
                agentMsg.getHostname() + " at " + agentMsgTime);
        this.numAgentMessagesOutsideAcceptanceWindow.inc(1);
      }
      this.processingPipeline.receiveEvent(new FhMessage(agentMsg));
      this.numAgentMessagesReceived.inc(1);
    }
    // Counted once per call, however many messages it carried, so this counter divided into
    // numAgentMessagesReceived gives messages per RPC.
    this.numAgentMessageRPCsReceived.inc(1);
    // Set only after the loop finishes, so a pipeline exception mid-batch leaves lastHeard and the
    // RPC counter unchanged.
    this.lastHeard = System.currentTimeMillis();
  }

  @Override
  public synchronized long getNumAgentMessagesReceived() {
    return this.numAgentMessagesReceived.count();
  }

  @Override
  public synchronized long getNumAgentMessagesRPCsReceived() {
    return this.numAgentMessageRPCsReceived.count();
  }

  @Override
  public synchronized long getNumAgentMessagesOutsideAcceptanceWindow() {
    return this.numAgentMessagesOutsideAcceptanceWindow.count();
  }

  @Override
  public synchronized long getNumWriteRequestsOutsideAcceptanceWindow() {
    return this.numWriteRequestsOutsideAcceptanceWindow.count();
  }

  @Override
  public synchronized long getLastHeard() {
    return this.lastHeard;
  }

  @Override
  public void writeStatusRecords(WriteStatusRecordsRequest request) {
    Preconditions.checkNotNull(request);
    Instant start = new Instant();

    // Requests whose schema version is not exactly 9 are logged and dropped whole, with no records
    // written and no duration recorded.
    if (!request.getSubjectRecordSchemaVersion().equals(9L)) {
      THROTTLED_LOG.warn("Got writeStatusRecords request with schema version: "
              + request.getSubjectRecordSchemaVersion());
      return;
    }

    Instant instant = new Instant(request.getTimestampMillis());
    Map<String, byte[]> records =
            Maps.newHashMapWithExpectedSize(request.getRecords().size());
    for (Map.Entry<String, ByteBuffer> entry : request.getRecords().entrySet()) {
      // Takes each ByteBuffer's backing array as it stands, rather than copying the bytes between
      // position and limit.
      records.put(entry.getKey(), entry.getValue().array());
    }
    // An empty request writes nothing and records no duration, so the histogram reflects only real
    // writes.
    if (!records.isEmpty()) {
      this.processingPipeline.getSubjectRecordStore().write(records, instant);

      // Joda treats a null end as now, so this is the time elapsed since start.
      Duration duration = new Duration(start, null);
      writeStatusRecordsDurationMillisHistogram.update(duration.getMillis());
    }

  }

  @Override
  public void writeMetrics(WriteMetricsRequest request) {
    Preconditions.checkNotNull(request);
    Instant start = new Instant();

    List<TimeSeriesDataStore.WriteEntry<MetricInfo>> data = Lists.newArrayList();
    // Records are processed independently: a rejected record is skipped with continue, and the
    // rest of the batch still goes to writeBulk.
    for (MetricWriteRecord writeRecord : request.getWriteRecords()) {

      Instant timestamp = new Instant(writeRecord.getTimestampMs());
      if (isOutsideAcceptanceWindow(timestamp)) {
        THROTTLED_LOG.warn("Write record (with Firehose client) timestamp outside valid window:" + timestamp);
        this.numWriteRequestsOutsideAcceptanceWindow.inc(1);
        continue;
      }

      TimeSeriesEntity entity;
      Object entityRecord = writeRecord.getEntityRecord();
      // Host, service, role and HTable records each have a dedicated lookup; any other record must
      // be a generic TimeSeriesEntityRecord naming its type as a string.
      if (entityRecord instanceof HostRecord) {
        HostRecord hostRecord = (HostRecord) entityRecord;
        entity = TimeSeriesEntityRetriever.getHost(
                this.processingPipeline.getTimeSeriesStore(), hostRecord.getHostId());
      } else if (entityRecord instanceof ServiceRecord) {
        ServiceRecord serviceRecord = (ServiceRecord) entityRecord;
        entity = TimeSeriesEntityRetriever.getService(
                this.processingPipeline.getTimeSeriesStore(), serviceRecord.getServiceName());
      } else if (entityRecord instanceof RoleRecord) {
        RoleRecord roleRecord = (RoleRecord) entityRecord;
        entity = TimeSeriesEntityRetriever.
                getRole(this.processingPipeline.getTimeSeriesStore(), roleRecord.getRoleName());
      } else if (entityRecord instanceof HTableRecord) {
        HTableRecord htableRecord = (HTableRecord) entityRecord;
        entity = TimeSeriesEntityRetriever.
                getHTable(this.processingPipeline.getTimeSeriesStore(),
                        htableRecord.getServiceName(), htableRecord.getTableName());
      } else {
        // A record of any other class fails here with IllegalStateException, which aborts the
        // whole request before writeBulk, so none of the batch is written.
        Preconditions.checkState(entityRecord instanceof TimeSeriesEntityRecord);
        TimeSeriesEntityRecord tsidRecord = (TimeSeriesEntityRecord) entityRecord;
        TimeSeriesEntityType entityType =
                null;
        try {
          entityType = TimeSeriesEntityType.fromString(tsidRecord.getType());
        } catch (IllegalArgumentException ex) {
          THROTTLED_LOG.info("Invalid time series type specified: " + tsidRecord.getType());
          // An unparseable type string skips just this record.
          continue;
        }
        entity = this.processingPipeline.getTimeSeriesStore().
                lookupTimeSeriesEntity(entityType, tsidRecord.getName());
      }

      // Every lookup path can yield null for an entity the store does not know; such records are
      // skipped rather than creating entities.
      if (entity == null) {
        THROTTLED_LOG.info("Unknown entity: " + entityRecord.toString());
        continue;
      }
      // Done before the metric entry is built, so for a CM server entity the clock-offset entry
      // precedes that entity's metric entry in data.
      addSCMClockOffsetIfNecessary(entity, writeRecord, data);
      ImmutableMap.Builder<MetricInfo, Double> builder = ImmutableMap.builder();
      for (MetricValue metricValue : writeRecord.getMetricValues()) {
        Object valueObject = metricValue.getValue();
        double value;
        // Long values are widened to double; any other value type drops just that metric, not the
        // record.
        if (valueObject instanceof Double) {
          value = (Double) valueObject;
        } else if (valueObject instanceof Long) {
          value = ((Long) valueObject).doubleValue();
        } else {
          THROTTLED_LOG.info(
                  "Invalid metric value: \"" + valueObject + "\"," + "must be a double or long");
          continue;
        }

        // A value with neither id nor name throws IllegalArgumentException and aborts the whole
        // request; the id takes precedence when both are present.
        Preconditions.checkArgument(metricValue.getId() != null || metricValue.getName() != null);
        MetricInfo metricInfo;
        if (metricValue.getId() != null) {
          metricInfo = MetricSchema.getCurrentSchema().getMetricInfo(
                  metricValue.getId().intValue());
        } else {
          metricInfo = MetricSchema.getCurrentSchema().getMetricInfoByName(metricValue.getName());
        }

        if (metricInfo == null) {
          THROTTLED_LOG.info("Invalid metric id: " + metricValue.getId());
          continue;
        }

        // ImmutableMap.Builder rejects duplicate keys at build time, so two values resolving to
        // the same MetricInfo make build throw and abort the request.
        builder.put(metricInfo, value);
      }

      // An entry is added even when every metric value was skipped, in which case its map is
      // empty.
      data.add(new TimeSeriesDataStore.WriteEntry<MetricInfo>(entity,
              new Instant(writeRecord.getTimestampMs()),
              builder.build()));
    }

    // All accepted entries go to the store in one bulk call; the duration covers resolution and
    // the write together.
    this.processingPipeline.getTimeSeriesStore().writeBulk(data);
    writeMetricsDurationHistogram.update(new Duration(start, null).getMillis());
  }

  /**
   * Adds one extra write entry for records about the CM server entity; other entity types leave
   * data unchanged.
   */
  private void addSCMClockOffsetIfNecessary(TimeSeriesEntity entity,
                                            MetricWriteRecord writeRecord,
                                            List<TimeSeriesDataStore.WriteEntry<MetricInfo>> data) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(writeRecord);
    Preconditions.checkNotNull(data);

    ImmutableMap.Builder<MetricInfo, Double> builder = ImmutableMap.builder();
    // The offset entry is stamped with this local time, not the record's own timestamp.
    Instant start = Instant.now();
    // For records from the CM server, records the difference between the local
    // clock and the record's timestamp as the clock offset metric.
    if (entity.getType().equals(MonitoringTypes.CMSERVER_ENTITY_TYPE)) {
      // Agent message sent from scm, add clock skew metrics.
      double clockOffset = (start.getMillis() - writeRecord.getTimestampMs());
      // Example: local time 1,000,500 ms and record timestamp 1,000,000 ms give an offset of
      // 500.0, stored under the CM_CLOCK_OFFSET_WITH_SMON metric; a negative value means the
      // record is ahead of the local clock.
      builder.put(MetricSchema.getCurrentSchema().
              getMetricInfo(MetricEnum.CM_CLOCK_OFFSET_WITH_SMON.getUniqueMetricId()), clockOffset);
      data.add(new TimeSeriesDataStore.WriteEntry<MetricInfo>(entity,
              start, builder.build()));

    }
  }

  @Override
  public void writeImpalaQueries(WriteImpalaQueriesRequest request) {
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(request.getQueryUpdates());
    Instant start = new Instant();
    // The map key is the host id that the updates are filed under; each host's list goes to the
    // Impala query manager in its own call.
    for (Map.Entry<String, List<ImpalaQueryUpdate>> entry : request.getQueryUpdates().entrySet()) {
      String hostId = entry.getKey();
      List<ImpalaQueryUpdate> queryUpdates = entry.getValue();
      processingPipeline.getImpalaQueryManager().updateQueries(queryUpdates, hostId);
    }
    writeImpalaQueriesDurationHistogram.update(new Duration(start, null).getMillis());
  }

  /**
   * True when the timestamp lies more than ACCEPTANCE_WINDOW before or after now; a timestamp
   * exactly at either edge is inside. With a 10-minute window, one 11 minutes old is outside, and
   * one exactly 10 minutes ahead is inside.
   */
  public static boolean isOutsideAcceptanceWindow(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);

    Instant currentTime = Instant.now();
    if (timestamp.plus(ACCEPTANCE_WINDOW).isBefore(currentTime) ||
            timestamp.minus(ACCEPTANCE_WINDOW).isAfter(currentTime)) {
      return true;
    }
    return false;
  }

  /**
   * Same check for an agent message, converting its seconds timestamp to millis as
   * sendAgentMessages does.
   */
  public static boolean isOutsideAcceptanceWindow(AgentMsg agentMessage) {
    Preconditions.checkNotNull(agentMessage);
    return isOutsideAcceptanceWindow(new Instant(agentMessage.getTsSecs() * 1000));
  }

  @Override
  public void writeStatus(WriteStatusRequest request) {
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(request.getStatusRecords());

    // Each status is resolved and written on its own; a bad type, unknown entity, unknown metric
    // or failed write skips only that status.
    for (EntityStatusRecord status : request.getStatusRecords()) {
      TimeSeriesEntityRecord entityRecord = status.getEntity();
      TimeSeriesEntityType entityType;
      try {
        entityType = TimeSeriesEntityType.fromString(entityRecord.getType());
      } catch (IllegalArgumentException ex) {
        // couldn't parse the TimeSeriesEntityType
        THROTTLED_LOG.info("Invalid time series type specified : {}",
                entityRecord.getType());
        continue;
      }

      TimeSeriesEntity entity = this.processingPipeline.getTimeSeriesStore().
              lookupTimeSeriesEntity(entityType, entityRecord.getName());

      if (entity == null) {
        THROTTLED_LOG.info("Unknown time series entity: {}", entityRecord.toString());
        continue;
      }

      // The metric is looked up by name only, unlike writeMetrics, which also accepts numeric ids.
      MetricInfo metric = MetricSchema.getCurrentSchema().
              getMetricInfoByName(status.getMetric());
      if (metric == null) {
        THROTTLED_LOG.info("No MetricInfo found for {}", status.getMetric());
        continue;
      }

      // Any RuntimeException from building, encoding or writing the status is logged and
      // swallowed, so the loop continues with the next status.
      try {
        EntityStatus entityStatus = EntityStatus.createEntityStatus(status);
        // The subject record key combines the entity id and metric, so a later status for the same
        // entity and metric is written under the same key.
        SubjectRecordId srId = SubjectRecordId.createForEntityStatus(entity.getId(), metric);

        this.processingPipeline.getSubjectRecordStore().
                write(srId.toString(),
                        new Instant(status.getTimestampMs()), entityStatus.encode());
        THROTTLED_LOG.debug("Successfully wrote status {}", status.toString());
      } catch (RuntimeException re) {
        THROTTLED_LOG.warn("Failed to write status {}", status.toString());
      }
    }
  }
}
