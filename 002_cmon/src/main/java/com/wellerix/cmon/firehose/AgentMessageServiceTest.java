/*
 * Exercises the agent message service and its handler against the time series store tStore, which
 * comes from the test base. Before each test, setUp registers a host, a service, a role, an HTable
 * and a rack in that store. The tests then send Avro records either over HTTP to a started service
 * or straight into an AgentMessageServiceHandler. Each handler or service sits on a mocked
 * FirehosePipeline whose getTimeSeriesStore returns tStore, so metric writes land in the shared
 * store and are read back with tStore.read over a window around the write time. The checks cover
 * forwarded event counts, stored points, entities that must not be created, and counters for data
 * outside the acceptance window.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.any;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.HTableRecord;
import com.wellerix.cmon.firehose.event.HostRecord;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.RoleRecord;
import com.wellerix.cmon.firehose.event.ServiceRecord;
import com.wellerix.cmon.firehose.event.TimeSeriesEntityRecord;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests the {@link com.wellerix.cmon.firehose.AgentMessageService}.
 */
public class AgentMessageServiceTest extends KaiserTestBase {

  /**
   * Handles from setUp that serve as keys when reading back from tStore; testWriteMetrics expects
   * each of them, plus cmServerEntity, to hold exactly one ACTIVE_APPLICATIONS point after the
   * write.
   */
  private TimeSeriesMetadataStore.TimeSeriesEntity hostEntity;
  private TimeSeriesMetadataStore.TimeSeriesEntity htableEntity;
  private TimeSeriesMetadataStore.TimeSeriesEntity regionserverEntity;
  private TimeSeriesMetadataStore.TimeSeriesEntity hbaseEntity;
  private TimeSeriesMetadataStore.TimeSeriesEntity rackEntity;

  /**
   * Runs before each test. The names here must match those in the write records, such as role
   * regionserver-1 under service my-hbase and table my-ns:t1 in namespace my-ns, because
   * testWriteMetrics expects records naming them to reach these entities.
   */
  @Before
  public void setUp() throws Exception {
    // Register the entities that the tests write metrics to
    htableEntity = TimeSeriesEntityBuilder.getOrCreateHTable(tStore,
        "my-hbase",
        "my-ns",
        "my-ns:t1",
        false);
    // Host with id "host" and display name "hostname", with no rack or cluster; a HostRecord whose
    // host id is "host" writes to this entity.
    hostEntity = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "host", "hostname",
        TimeSeriesEntityBuilder.NO_RACK_ID, TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    // Service my-hbase of type HBASE; both the ServiceRecord and the HTableRecord in
    // testWriteMetrics name it.
    hbaseEntity = TimeSeriesEntityBuilder.getOrCreateService(tStore, "my-hbase", "my hbase",
        "HBASE", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    // Role regionserver-1 of type REGIONSERVER in service my-hbase, placed on the host registered
    // just above.
    regionserverEntity =
        TimeSeriesEntityBuilder.getOrCreateRole(tStore, "regionserver-1", "my-hbase",
            "REGIONSERVER", "HBASE", "host", "hostname", "roleConfigGroup",
        TimeSeriesEntityBuilder.NO_RACK_ID);
    // Rack rack1, addressed in the tests by a TimeSeriesEntityRecord whose type is
    // RACK_ENTITY_TYPE and whose name is rack1.
    rackEntity = TimeSeriesEntityBuilder.getOrCreateRack(tStore, "rack1");
  }

  /**
   * End-to-end check: the messages travel over HTTP through the Avro IPC client rather than
   * through a direct handler call.
   */
  @Test
  public void testAgentMessageService()
      throws EnterpriseServiceException, IOException {
    // With 5 requests of 2 messages each, the firehose must receive 10 events while the service
    // counts 5 RPCs.
    int numRequests = 5;
    int numMessagesPerRequest = 2;

    // Start service
    int port = ServiceHelper.getRandomPort();
    // Only getTimeSeriesStore is stubbed, so receiveEvent calls do nothing but are recorded, which
    // lets verify count them below.
    FirehosePipeline mockFirehose = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(tStore).when(mockFirehose).getTimeSeriesStore();
    // The service must be started before the client sends anything, on the same random port the
    // client URL uses.
    AgentMessageService service = new AgentMessageService("localhost", port, mockFirehose);
    service.start();

    // Send some messages
    AgentMessageServiceIPC requestor = SpecificRequestor.getClient(AgentMessageServiceIPC.class,
        new HttpTransceiver(new URL(String.format("http://localhost:%d", port))));
    // Each iteration is one separate sendAgentMessages RPC carrying numMessagesPerRequest
    // messages.
    for (int i = 0; i < numRequests; i++) {
      requestor.sendAgentMessages(makeAgentMessages(numMessagesPerRequest));
    }

    // Check that all messages were passed to firehose
    int totalMessages = numRequests * numMessagesPerRequest;
    // Expects one FhMessage per AgentMsg, not one per request: 5 × 2 = 10 receiveEvent calls.
    Mockito.verify(mockFirehose, Mockito.times(totalMessages)).receiveEvent(any(FhMessage.class));

    // The RPC counter counts calls, not messages, so it must equal 5 rather than 10.
    assertEquals(numRequests, service.getNumAgentMessagesRPCsReceived());
    // Frees the port; it is only reached if both checks above pass.
    service.stop();
  }

  /**
   * Builds an AgentMessages batch of numMessages messages. Every update and metric list in them is
   * empty and the host update is null, so each message carries only host name, host id and a
   * timestamp.
   */
  private AgentMessages makeAgentMessages(int numMessages) {
    List<AgentMsg> messages = Lists.newArrayListWithExpectedSize(numMessages);
    for (int i = 0; i < numMessages; i++) {
      // setTsSecs takes seconds, so the milliseconds are divided by 1000 with truncation; for
      // example, 2500 ms becomes 2 s.
      AgentMsg message = AgentMsg.newBuilder()
          .setActivityUpdates(new ArrayList<>(0))
          .setAttemptMetrics(new ArrayList<>(0))
          .setRoleMetrics(new ArrayList<>(0))
          .setServiceUpdates(new ArrayList<>(0))
          .setHostname("localhost")
          .setHostId("localhost")
          .setTsSecs(Instant.now().getMillis() / 1000)
          .setHostUpdate(null)
          .build();
      messages.add(message);
    }
    return AgentMessages.newBuilder()
        .setAgentMsgs(messages)
        .build();
  }

  /**
   * Writes one ACTIVE_APPLICATIONS value of 5.0 to each of six entities, each addressed by a
   * different kind of entity record, and checks that each one stores it.
   */
  @Test
  public void testWriteMetrics() {
    // A single instant serves as the timestamp of every record and as the centre of the read
    // window, so all points fall inside the window of plus or minus 1000 ms.
    Instant now = Instant.now();

    MetricValue metricValue = MetricValue.newBuilder().setId(MetricEnum.ACTIVE_APPLICATIONS
        .getUniqueMetricId()).setValue(5.0).build();
    MetricWriteRecord hostRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(HostRecord.newBuilder().setHostId("host").build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();
    MetricWriteRecord roleRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(RoleRecord.newBuilder().setRoleName("regionserver-1").build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();
    MetricWriteRecord serviceRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(ServiceRecord.newBuilder().setServiceName("my-hbase").build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();
    // A table record carries both the table name and its service name, matching setUp's my-ns:t1
    // under my-hbase.
    MetricWriteRecord htableRecord = MetricWriteRecord.newBuilder()
        .setEntityRecord(HTableRecord.newBuilder()
            .setTableName("my-ns:t1")
            .setServiceName("my-hbase")
            .build())
        .setTimestampMs(now.getMillis())
        .setMetricValues(ImmutableList.of(metricValue))
        .build();
    // A generic entity record is resolved by type string and name instead of by a dedicated record
    // kind.
    MetricWriteRecord tsidRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(TimeSeriesEntityRecord.newBuilder()
                .setType(MonitoringTypes.RACK_ENTITY_TYPE.toString())
                .setName("rack1")
                .build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();

    // Make sure special CM server tsid get converted to the correct internal tsid name.
    MetricWriteRecord cmserverRecord = MetricWriteRecord.newBuilder()
        .setEntityRecord(TimeSeriesEntityRecord.newBuilder()
            .setType(MonitoringTypes.CMSERVER_ENTITY_TYPE.toString())
            .setName("cloudera_manager_server")
            .build())
        .setTimestampMs(now.getMillis())
        .setMetricValues(ImmutableList.of(metricValue))
        .build();

    // All six records travel in one request, so a single writeMetrics call must fan out to every
    // entity.
    WriteMetricsRequest request =
        WriteMetricsRequest.newBuilder()
            .setWriteRecords(ImmutableList.of(hostRecord, roleRecord, serviceRecord,
                htableRecord, tsidRecord, cmserverRecord))
            .build();

    // Calls the handler directly with no server; the mock only supplies tStore as the store to
    // write to.
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(tStore).when(pipeline).getTimeSeriesStore();
    AgentMessageServiceHandler handler = new AgentMessageServiceHandler(pipeline);
    handler.writeMetrics(request);

    // This list is in a different order from the records, which does not matter because the
    // results are keyed by entity.
    List<TimeSeriesEntity> entities = ImmutableList.of(
        regionserverEntity, hbaseEntity, rackEntity, hostEntity, htableEntity, cmServerEntity
    );
    Map<TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>> results =
        tStore.read(entities, now.minus(1000), now.plus(1000),
            ImmutableSet.of(MetricEnum.ACTIVE_APPLICATIONS));
    // One entry per requested entity, six in all, shows that every record kind was resolved to an
    // existing entity.
    assertEquals(6, results.size());
    for (TimeSeriesEntity entity : entities) {
      // One metric key per entity, since only ACTIVE_APPLICATIONS was requested; its first point
      // must equal 5.0 within 0.00001.
      assertEquals(1, results.get(entity).getResults().size());
      assertEquals(5.0,
          results.get(entity).getResults().get(MetricEnum.ACTIVE_APPLICATIONS).get(0).getValue(),
          0.00001);
    }

    // Make sure a cm server clock offset is recorded:
    Map<TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>> cmserverClockOffset =
        tStore.read(ImmutableList.of(cmServerEntity), now.minus(1000L), now.plus(1000L),
            ImmutableSet.of(MetricEnum.CM_CLOCK_OFFSET_WITH_SMON));
    // The request wrote only ACTIVE_APPLICATIONS, yet the test expects the handler to add a
    // CM_CLOCK_OFFSET_WITH_SMON point for the CM server entity in the same window.
    assertEquals(1, cmserverClockOffset.size());
    TimeSeriesDataStore.ReadResult<MetricEnum> result = cmserverClockOffset.get(cmServerEntity);
    assertEquals(1, result.getResults().size());
    assertEquals(1, result.getResults().get(MetricEnum.CM_CLOCK_OFFSET_WITH_SMON).size());
  }

  /**
   * Sends four values in one host record and checks which of them are stored.
   */
  @Test
  public void testInvalidMetricValues() {
    Instant now = Instant.now();

    // Create four metric values, two valid and two invalid
    MetricValue metricValue1 =
        MetricValue.newBuilder().setId(MetricEnum.ACTIVE_APPLICATIONS.getUniqueMetricId())
            .setValue(5.0).build();
    // Its id is not among the three metrics read back below, so the test checks only that it does
    // not stop the other values in the record from being stored.
    MetricValue metricValue2 =
        MetricValue.newBuilder().setId(100000).setValue(5.0).build();
    // A string value for a metric, which the read below expects to leave no point, so it is
    // dropped rather than stored.
    MetricValue metricValue3 =
        MetricValue.newBuilder().setId(MetricEnum.ACTIVE_APPLICATIONS_CUMULATIVE
            .getUniqueMetricId())
            .setValue("string")
            .build();
    // A long value, which is expected to be stored, so integer values are accepted alongside
    // doubles.
    MetricValue metricValue4 =
        MetricValue.newBuilder().setId(MetricEnum.RAW_SIZE
            .getUniqueMetricId())
            .setValue(5L)
            .build();
    MetricWriteRecord hostRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(HostRecord.newBuilder().setHostId("host").build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue1, metricValue2, metricValue3,
            metricValue4))
            .build();

    WriteMetricsRequest request =
        WriteMetricsRequest.newBuilder()
            .setWriteRecords(ImmutableList.of(hostRecord))
            .build();

    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(tStore).when(pipeline).getTimeSeriesStore();
    AgentMessageServiceHandler handler = new AgentMessageServiceHandler(pipeline);
    handler.writeMetrics(request);

    Map<TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>> results =
        tStore.read(ImmutableList.of(hostEntity), now.minus(1000), now.plus(1000),
            ImmutableSet.of(MetricEnum.ACTIVE_APPLICATIONS,
                MetricEnum.ACTIVE_APPLICATIONS_CUMULATIVE, MetricEnum.RAW_SIZE));
    assertEquals(1, results.size());
    for (TimeSeriesDataStore.ReadResult<MetricEnum> result : results.values()) {
      // All three requested metrics appear as keys even when a metric has no points; the
      // zero-point case shows up as an empty list, not as a missing key.
      assertEquals(3, result.getResults().size());
      assertEquals(1, result.getResults().get(MetricEnum.ACTIVE_APPLICATIONS).size());
      assertEquals(0, result.getResults().get(MetricEnum.ACTIVE_APPLICATIONS_CUMULATIVE).size());
      assertEquals(1, result.getResults().get(MetricEnum.RAW_SIZE).size());
    }
  }

  /**
   * Checks that writes naming unknown entities are dropped instead of registering new entities.
   */
  @Test
  public void testDontCreateNewTsids() {
    // The count of entities before the write; the same count after the write shows nothing was
    // added.
    assertEquals(6, Lists.newArrayList(tStore.getTimeSeriesEntityStore().getAllEntities())
        .size());
    Instant now = Instant.now();

    MetricValue metricValue = MetricValue.newBuilder().setId(MetricEnum.ACTIVE_APPLICATIONS
        .getUniqueMetricId()).setValue(5.0).build();
    // Every record below uses a name that setUp did not register, covering host, role, service,
    // table and rack lookups.
    MetricWriteRecord hostRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(HostRecord.newBuilder().setHostId("unknownHost").build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();
    MetricWriteRecord roleRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(RoleRecord.newBuilder().setRoleName("unknownRole").build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();
    MetricWriteRecord serviceRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(ServiceRecord.newBuilder().setServiceName("unknownService").build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();
    MetricWriteRecord htableRecord = MetricWriteRecord.newBuilder()
        .setEntityRecord(HTableRecord.newBuilder()
            .setTableName("unknownTable")
            .setServiceName("unknownService")
            .build())
        .setTimestampMs(now.getMillis())
        .setMetricValues(ImmutableList.of(metricValue))
        .build();
    MetricWriteRecord tsidRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(TimeSeriesEntityRecord.newBuilder()
                .setType(MonitoringTypes.RACK_ENTITY_TYPE.toString())
                .setName("unknownTsid")
                .build())
            .setTimestampMs(now.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();

    WriteMetricsRequest request =
        WriteMetricsRequest.newBuilder()
            .setWriteRecords(ImmutableList.of(hostRecord, roleRecord, serviceRecord,
                htableRecord, tsidRecord))
            .build();

    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(tStore).when(pipeline).getTimeSeriesStore();
    AgentMessageServiceHandler handler = new AgentMessageServiceHandler(pipeline);
    // Writes to names that don't resolve must not create entities or fail the call; the test
    // continues past it to the count check.
    handler.writeMetrics(request);

    // Verified no new entities were created
    assertEquals(6, Lists.newArrayList(tStore.getTimeSeriesEntityStore().getAllEntities())
        .size());
  }

  /**
   * Records timestamped outside the configured acceptance window must be dropped and counted.
   */
  @Test
  public void testWriteOutsideAcceptanceWindow() {
    Duration duration = CMONConfiguration.getSingleton().getAcceptanceTimeWindowDuration();
    // Two window lengths from now, so each timestamp lies a full window past the boundary; with a
    // 10-minute window, tooOld is 20 minutes ago and tooNew is 20 minutes ahead.
    Instant tooOld = Instant.now().minus(duration).minus(duration);
    Instant tooNew = Instant.now().plus(duration).plus(duration);

    MetricValue metricValue = MetricValue.newBuilder().setId(MetricEnum.ACTIVE_APPLICATIONS
        .getUniqueMetricId()).setValue(5.0).build();

    MetricWriteRecord tsidRecord =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(TimeSeriesEntityRecord.newBuilder()
                .setType(MonitoringTypes.RACK_ENTITY_TYPE.toString())
                .setName("rack1")
                .build())
            .setTimestampMs(tooOld.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();

    // Write one request that is too old, and one that is too new. Both should be dropped.
    MetricWriteRecord tsidRecord2 =
        MetricWriteRecord.newBuilder()
            .setEntityRecord(TimeSeriesEntityRecord.newBuilder()
                .setType(MonitoringTypes.RACK_ENTITY_TYPE.toString())
                .setName("rack1")
                .build())
            .setTimestampMs(tooNew.getMillis())
            .setMetricValues(ImmutableList.of(metricValue))
            .build();

    WriteMetricsRequest request =
        WriteMetricsRequest.newBuilder()
            .setWriteRecords(ImmutableList.of(tsidRecord, tsidRecord2))
            .build();

    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(tStore).when(pipeline).getTimeSeriesStore();
    AgentMessageServiceHandler handler = new AgentMessageServiceHandler(pipeline);
    handler.writeMetrics(request);

    // The read window runs from tooOld minus 1 s to tooNew plus 1 s, so either point would be
    // found if it had been stored.
    Map<TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>> results =
        tStore.read(ImmutableList.of(rackEntity), tooOld.minus(1000), tooNew.plus(1000),
            ImmutableSet.of(MetricEnum.ACTIVE_APPLICATIONS));
    assertEquals(1, results.size());
    for (TimeSeriesDataStore.ReadResult<MetricEnum> result : results.values()) {
      assertEquals(1, result.getResults().size());
      // Zero points for rack1 shows that both out-of-window records were dropped.
      assertEquals(0, result.getResults().get(MetricEnum.ACTIVE_APPLICATIONS).size());
    }
    // The counter counts records, so it reaches 2, one for the old record and one for the new.
    assertEquals(2, handler.getNumWriteRequestsOutsideAcceptanceWindow());
  }

  /**
   * Public static helper with the same shape as makeAgentMessages but a caller-chosen timestamp,
   * truncated to whole seconds, so other tests can build one message at a given time.
   */
  public static AgentMsg createEmptyAgentMessage(Instant timestamp) {
    return AgentMsg.newBuilder()
        .setActivityUpdates(new ArrayList<>(0))
        .setAttemptMetrics(new ArrayList<>(0))
        .setRoleMetrics(new ArrayList<>(0))
        .setServiceUpdates(new ArrayList<>(0))
        .setHostname("localhost")
        .setHostId("localhost")
        .setTsSecs(timestamp.getMillis() / 1000)
        .setHostUpdate(null)
        .build();
  }

  /**
   * The same window rule applies to agent messages: each message whose timestamp falls outside the
   * window increases a separate counter.
   */
  @Test
  public void testSendAgentMessagesOutsideTimeWindow() {
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(tStore).when(pipeline).getTimeSeriesStore();
    AgentMessageServiceHandler handler = new AgentMessageServiceHandler(pipeline);
    Duration duration = CMONConfiguration.getSingleton().getAcceptanceTimeWindowDuration();
    // Uses the same two-window offsets as testWriteOutsideAcceptanceWindow, so one message is too
    // old and one too new.
    Instant tooOld = Instant.now().minus(duration).minus(duration);
    Instant tooNew = Instant.now().plus(duration).plus(duration);
    AgentMsg msg = createEmptyAgentMessage(tooOld);
    AgentMsg msg2 = createEmptyAgentMessage(tooNew);

    AgentMessages agentMessages = AgentMessages.newBuilder()
        .setAgentMsgs(ImmutableList.of(msg, msg2))
        .build();
    handler.sendAgentMessages(agentMessages);
    // Both messages fall outside the window, so the message counter must reach 2 after one call.
    assertEquals(2, handler.getNumAgentMessagesOutsideAcceptanceWindow());
  }
}
