/*
 * Tests ZooKeeperSummaryBuilder, which builds an AvroZooKeeperSummary for a service by combining
 * XID and epoch metrics from rawTStore with ZooKeeper server status records from
 * ldbSubjectRecordStore, both provided by WorkStoreTestBase. setup creates the builder with the
 * configured subject record validity window and also builds a FirehosePipeline on mocked stores
 * and a mock SCM proxy. One test asks for an unknown service and unknown servers and only requires
 * that a summary comes back and serialises. The other seeds both stores and checks that the latest
 * XID and epoch are used and that each server's status is keyed by its entity id.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.ServerStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestZooKeeperSummaryBuilder extends WorkStoreTestBase {
  private ZooKeeperSummaryBuilder builder;
  protected FirehosePipeline pipeline;

  @Before
  public void setup() throws Exception {
    // The builder reads the same rawTStore and ldbSubjectRecordStore that the tests write to, so
    // the data seeded in a test is what createSummary sees.
    builder =
        new ZooKeeperSummaryBuilder(rawTStore, ldbSubjectRecordStore,
          CMONConfiguration.getSingleton().getSubjectRecordValidityWindow());

    PollingScmProxy scmProxy = TestImpalaQueryManager.getMockScmProxy();
    ImpalaQueryManager queryMgr =
        new ImpalaQueryManager(rawTStore, Mockito.mock(LDBWorkSummaryStore.class),
            Mockito.mock(LDBWorkDetailsStore.class), scmProxy);
    SolrMetricsHelper helper =
      Mockito.mock(SolrMetricsHelper.class);
    // The pipeline gets the mock SCM proxy, mocked work stores, a mocked Solr helper and
    // AcceptAllCertificates.
    pipeline =
        new FirehosePipeline(rawTStore, ldbSubjectRecordStore, FirehosePipeline.PipelineType.SERVICE_MONITORING,
            scmProxy, new AcceptAllCertificates(), queryMgr, helper);
  }

  private Encoder getEncoder() throws IOException {
    // The JSON goes into a throwaway buffer; what matters is only whether writing the summary
    // throws.
    return EncoderFactory.get().jsonEncoder(AvroZooKeeperSummary.SCHEMA$,
        new JsonFactory().createJsonGenerator(new ByteArrayOutputStream(), JsonEncoding.UTF8));
  }

  @Test
  public void testSummaryBuilderUnknownService() throws IOException {
    // None of these names exist in either store, so the test passes only if createSummary still
    // returns a record that can be written without an exception.
    AvroZooKeeperSummary summary =
        builder.createSummary("serviceIveNeverHEardOf", ImmutableList.of(
            "firstZkServerIveNeverHeardOf",
            "secondZkServerIveNeverHeardOf",
            "thirdZkServerIveNeverHeardOf"),
            new Instant());
    SpecificDatumWriter<AvroZooKeeperSummary> w =
        new SpecificDatumWriter<AvroZooKeeperSummary>(AvroZooKeeperSummary.SCHEMA$);
    w.write(summary, getEncoder());
  }

  @Test
  public void testSummaryBuilder() throws Exception {
    Instant now = new Instant();

    // Add in some XID and epoch metrics
    TimeSeriesMetadataStore.TimeSeriesEntity service =
        TimeSeriesEntityBuilder.getOrCreateService(rawTStore, "zookeeper", "zookeeper", "ZOOKEEPER",
            TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    // Epoch 0 is written 1000 ms before now, and epoch 200 at now, so the later assertion of 200
    // shows the newest value is chosen.
    rawTStore.write(service, now.minus(1000), ImmutableMap.<MetricEnum, Double> of(
        MetricEnum.CURRENT_EPOCH, 0.));

    rawTStore.write(
        service,
        now,
        ImmutableMap.<MetricEnum, Double> of(MetricEnum.CURRENT_XID, 100.,
            MetricEnum.CURRENT_EPOCH, 200.));

    // Seed the LDB store with zk status records
    SubjectRecordId id1 =
        SubjectRecordId.createForSubjectType("testSummaryBuilder1",
            MonitoringTypes.SERVER_SUBJECT_TYPE);
    SubjectRecordId id2 =
        SubjectRecordId.createForSubjectType("testSummaryBuilder2",
            MonitoringTypes.SERVER_SUBJECT_TYPE);
    AvroServerStatus status1 = new AvroServerStatus();
    status1.setZooKeeperServerMode(ZooKeeperServerMode.REPLICATED_LEADER_ELECTION.value);
    AvroRoleStatus roleStatus = new AvroRoleStatus();
    // Commission and staleness states are stored by ordinal(), while process state, health summary
    // and SCM role state use their value field.
    roleStatus.setCommissionState(CommissionState.DECOMMISSIONING.ordinal());
    roleStatus.setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE.ordinal());
    roleStatus.setMaintenanceModeStatus(GOOD_MAINTENANCE_MODE_STATUS);
    roleStatus.setProcessState(ProcessState.STOPPING.value);
    roleStatus.setHealthResults(GOOD_HEALTH_RESULTS);
    roleStatus.setRoleHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL.value);
    roleStatus.setScmRoleState(RoleState.STOPPING.value);
    roleStatus.setHostId("hostid");
    roleStatus.setServiceName("servicename");
    roleStatus.setRoleStartTimeMillis(1000L);
    status1.setRoleStatus(roleStatus);
    // The status is encoded into bytes straight away, so changing status1 afterwards leaves
    // encodedStatus1 in leader-election mode.
    byte[] encodedStatus1 = ServerStatus.encode(status1);

    // Same process, different mode
    status1.setZooKeeperServerMode(ZooKeeperServerMode.NOT_RUNNING.value);
    byte[] encodedStatus2 = ServerStatus.encode(status1);

    // Both records are written at now, the same instant passed to createSummary.
    ldbSubjectRecordStore.write(ImmutableMap.of(id1.toString(), encodedStatus1, id2.toString(),
        encodedStatus2), now);

    AvroZooKeeperSummary summary =
        builder.createSummary("zookeeper", ImmutableList.of(id1.getEntityId(), id2.getEntityId()),
            now);

    Assert.assertEquals(100L, summary.getXid().longValue());
    Assert.assertEquals(200L, summary.getEpoch().longValue());
    // Both seeded servers appear, each under its own entity id and each with its own ZooKeeper
    // mode.
    Assert.assertEquals(2, summary.getZooKeeperServerStatus().size());
    Assert.assertTrue(summary.getZooKeeperServerStatus().containsKey(id1.getEntityId()));
    AvroServerStatus firstStatus =
        summary.getZooKeeperServerStatus().get(id1.getEntityId());
    Assert.assertEquals(ZooKeeperServerMode.REPLICATED_LEADER_ELECTION.value, firstStatus
        .getZooKeeperServerMode().intValue());
    Assert.assertTrue(summary.getZooKeeperServerStatus().containsKey(id2.getEntityId()));
    AvroServerStatus secondStatus =
        summary.getZooKeeperServerStatus().get(id2.getEntityId());
    Assert.assertEquals(ZooKeeperServerMode.NOT_RUNNING.value, secondStatus
        .getZooKeeperServerMode().intValue());

    // Ensure the resulting avro record is serializable
    SpecificDatumWriter<AvroZooKeeperSummary> w =
        new SpecificDatumWriter<AvroZooKeeperSummary>(AvroZooKeeperSummary.SCHEMA$);
    // A SpecificDatumWriter checks the record against the schema as it writes, so a missing
    // required field would throw here.
    w.write(summary, getEncoder());
  }

}
