/*
 * Unit tests for HdfsSummaryBuilder, which combines HDFS capacity metrics from the raw time-series
 * store with NameNode status records from the subject record store into an AvroHdfsSummary. Each
 * test calls createSummary on stores inherited from WorkStoreTestBase, seeding them first when
 * data is needed. It then writes the result through an Avro JSON encoder to check that it
 * serializes. setup runs before each test, so each test gets a new builder and pipeline over those
 * stores.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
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

/**
 * rawTStore and ldbSubjectRecordStore are not declared here, so they come from WorkStoreTestBase;
 * the tests write to the same instances the builder reads.
 */
public class TestHdfsSummaryBuilder extends WorkStoreTestBase {
  private HdfsSummaryBuilder builder;
  protected FirehosePipeline pipeline;

  @Before
  public void setup() throws Exception {
    // The builder is given the subject record validity window from the configuration singleton
    // rather than a test-specific value.
    this.builder = new HdfsSummaryBuilder(this.rawTStore, this.ldbSubjectRecordStore,
        CMONConfiguration.getSingleton().getSubjectRecordValidityWindow());

    PollingScmProxy scmProxy = TestImpalaQueryManager.getMockScmProxy();

    // Builds a service-monitoring pipeline over the same two stores, with the Impala work stores
    // and Solr helper mocked so no real backends are needed.
    this.pipeline =
        new FirehosePipeline(this.rawTStore, this.ldbSubjectRecordStore,
            FirehosePipeline.PipelineType.SERVICE_MONITORING, scmProxy,
            new AcceptAllCertificates(),
            new ImpalaQueryManager(this.rawTStore, Mockito
                .mock(LDBWorkSummaryStore.class), Mockito
                .mock(LDBWorkDetailsStore.class), scmProxy),
            Mockito.mock(SolrMetricsHelper.class));
  }

  /**
   * Output goes to a throwaway in-memory buffer that is never read, so callers only learn whether
   * writing threw.
   */
  private Encoder getEncoder() throws IOException {
    return EncoderFactory.get().jsonEncoder(AvroHdfsSummary.SCHEMA$,
        new JsonFactory().createJsonGenerator(new ByteArrayOutputStream(), JsonEncoding.UTF8));
  }

  @Test
  /**
   * This scenario models what would happen when CMON starts up and does not yet have data for the
   * HDFS service or any of its master roles.
   */
  public void testSummaryBuilderUnknownService() throws IOException {
    // None of these names were ever written to the stores; there are no assertions, so the test
    // passes as long as building and serializing the summary do not throw.
    final AvroHdfsSummary summary =
        builder.createSummary("serviceIveNeverHEardOf", ImmutableList.of("firstMasterIveNeverHeardOf", "secondMasterIveNeverHeardOf", "thirdMasterIveNeverHeardOf"),
            new Instant());
    new SpecificDatumWriter<AvroHdfsSummary>(AvroHdfsSummary.SCHEMA$).write(summary,
        getEncoder());
  }

  @Test
  public void testSummaryBuilder() throws Exception {
    final Instant now = new Instant();

    final TimeSeriesMetadataStore.TimeSeriesEntity hdfsEntity =
        TimeSeriesEntityBuilder.getOrCreateService(rawTStore, "hdfs", "hdfs",
            "HDFS",
            TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    // Seeds capacity 100 GiB, HDFS used 20 GiB and non-HDFS used 10 GiB at the same instant later
    // passed to createSummary.
    rawTStore.write(hdfsEntity, now, ImmutableMap.<MetricEnum, Double> builder().
        put(MetricEnum.DFS_CAPACITY, 100.0 * 1024 * 1024 * 1024).
        put(MetricEnum.DFS_CAPACITY_USED, 20.0 * 1024 * 1024 * 1024).
        put(MetricEnum.DFS_CAPACITY_USED_NON_HDFS, 10.0 * 1024 * 1024 * 1024).build());

    // Two distinct NameNode subject ids, so the summary must hold two separate entries.
    final SubjectRecordId nameNodeId1 =
        SubjectRecordId.createForSubjectType("testSummaryBuilder1",
            MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    final SubjectRecordId nameNodeId2 =
        SubjectRecordId.createForSubjectType("testSummaryBuilder2",
            MonitoringTypes.NAMENODE_SUBJECT_TYPE);

    // HA, commission and staleness states are stored as enum ordinals, while process and role
    // states use their value fields.
    AvroNameNodeStatus nnStatus = new AvroNameNodeStatus();
    nnStatus.setHaState(NameNodeHAState.ACTIVE.ordinal());
    AvroRoleStatus roleStatus = new AvroRoleStatus();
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
    nnStatus.setRoleStatus(roleStatus);
    // The record is encoded once, then reused with only the HA state switched to standby, so the
    // two NameNodes differ only in HA state.
    byte[] status1 = NameNodeStatus.encode(nnStatus);
    nnStatus.setHaState(NameNodeHAState.STANDBY.ordinal());
    byte[] status2 = NameNodeStatus.encode(nnStatus);

    // Records are keyed by the full subject record id string, whereas createSummary and the
    // summary map use the entity id.
    ldbSubjectRecordStore.write(ImmutableMap.of(nameNodeId1.toString(), status1,
            nameNodeId2.toString(), status2), now);

    final AvroHdfsSummary summary = builder.createSummary("hdfs", ImmutableList.of(nameNodeId1.getEntityId(), nameNodeId2.getEntityId()), now);

    // 70 GiB, which is 75161927680 bytes, equals capacity minus both used figures: 100 − 20 − 10.
    Assert.assertEquals(75161927680L, summary.getSizeFree().longValue());
    // 30 GiB, which is 32212254720 bytes, equals HDFS used plus non-HDFS used: 20 + 10.
    Assert.assertEquals(32212254720L, summary.getSizeUsed().longValue());

    // One entry per requested master, keyed by entity id.
    Assert.assertEquals(2, summary.getNameNodeStatus().size());
    Assert.assertTrue(summary.getNameNodeStatus().containsKey(nameNodeId1.getEntityId()));
    AvroNameNodeStatus nameNodeStatus1 =
        summary.getNameNodeStatus().get(nameNodeId1.getEntityId());
    Assert.assertEquals(NameNodeHAState.ACTIVE.value, nameNodeStatus1.getHaState().intValue());

    Assert.assertTrue(summary.getNameNodeStatus().containsKey(nameNodeId2.getEntityId()));
    AvroNameNodeStatus nameNodeStatus2 =
        summary.getNameNodeStatus().get(nameNodeId2.getEntityId());
    Assert.assertEquals(NameNodeHAState.STANDBY.value, nameNodeStatus2.getHaState().intValue());

    // Confirm that the avro can serialize to JSON properly
    new SpecificDatumWriter<AvroHdfsSummary>(AvroHdfsSummary.SCHEMA$).write(summary,
        getEncoder());

  }

}
