/*
 * Checks that HBaseSummaryBuilder turns master subject records held in ldbSubjectRecordStore into
 * an AvroHBaseSummary that Avro can write. setup gives each test a fresh builder over that store
 * and the configured validity window. One test asks for masters that have no stored record. The
 * other encodes and stores two master statuses, then reads them back through createSummary. Both
 * tests write the summary through getEncoder, so they fail if that write throws or if an assertion
 * on the master map fails.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.AvroHBaseSummary;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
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

/**
 * Testing serialization of {@link AvroHBaseSummary}, which also encompasses testing
 * the conversion of {@link MasterStatus} to {@link AvroMasterStatus}.
 */
public class TestHBaseSummaryBuilder extends WorkStoreTestBase {
  /**
   * Rebuilt by setup before every test, so no builder state carries over from one test to the
   * next.
   */
  private HBaseSummaryBuilder builder;

  @Before
  public void setup() {
    // The builder reads the same ldbSubjectRecordStore that the tests write into, so records
    // stored by a test are visible to createSummary.
    this.builder =
        new HBaseSummaryBuilder(ldbSubjectRecordStore,
            CMONConfiguration.getSingleton().getSubjectRecordValidityWindow());
  }

  private Encoder getEncoder() throws IOException {
    // Each call makes a new ByteArrayOutputStream that nothing keeps, so the JSON output is never
    // inspected; only whether writing against SCHEMA$ succeeds matters.
    return EncoderFactory.get().jsonEncoder(AvroHBaseSummary.SCHEMA$,
        new JsonFactory().createJsonGenerator(new ByteArrayOutputStream(), JsonEncoding.UTF8));
  }

  @Test
  public void testSummaryBuilderUnknownMasters() throws IOException {
    // None of these ids has a stored record, so this only shows that a summary for unknown masters
    // can still be written without an exception; nothing about its contents is asserted.
    AvroHBaseSummary summary = builder.createSummary(
        ImmutableList.of("firstMasterIveNeverHeardOf", "secondMasterIveNeverHeardOf",
            "thirdMasterIveNeverHeardOf"), new Instant());
    new SpecificDatumWriter(AvroHBaseSummary.SCHEMA$).write(summary, getEncoder());
  }

  @Test
  public void testSummaryBuilder() throws IOException {
    Instant testInstant = new Instant();
    // The string form of each id keys the store, while getEntityId is what createSummary receives.
    SubjectRecordId firstMA =
        SubjectRecordId.createForSubjectType("testSummaryBuilder1",
            MonitoringTypes.MASTER_SUBJECT_TYPE);
    SubjectRecordId secondMA =
        SubjectRecordId.createForSubjectType("testSummaryBuilder2",
            MonitoringTypes.MASTER_SUBJECT_TYPE);

    // One record is filled once and encoded twice, with only the master role status changed
    // between the two encodes.
    AvroMasterStatus avroMasterStatus = new AvroMasterStatus();
    avroMasterStatus.setMasterRoleStatus(MasterRoleStatus.NOT_RUNNING.value);
    AvroRoleStatus avroRoleStatus = new AvroRoleStatus();
    avroRoleStatus.setCommissionState(CommissionState.DECOMMISSIONING.ordinal());
    avroRoleStatus.setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE.ordinal());
    avroRoleStatus.setMaintenanceModeStatus(GOOD_MAINTENANCE_MODE_STATUS);
    avroRoleStatus.setProcessState(ProcessState.STOPPING.value);
    avroRoleStatus.setHealthResults(GOOD_HEALTH_RESULTS);
    avroRoleStatus.setRoleHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL.value);
    avroRoleStatus.setScmRoleState(RoleState.STOPPING.value);
    avroRoleStatus.setHostId("hostid");
    avroRoleStatus.setServiceName("servicename");
    avroRoleStatus.setRoleStartTimeMillis(1000L);
    avroMasterStatus.setRoleStatus(avroRoleStatus);
    // The bytes are taken before the role status changes, so firstBytes keeps NOT_RUNNING while
    // secondBytes carries ACTIVE.
    byte[] firstBytes = MasterStatus.encode(avroMasterStatus);
    avroMasterStatus.setMasterRoleStatus(MasterRoleStatus.ACTIVE.value);
    byte[] secondBytes = MasterStatus.encode(avroMasterStatus);

    // Both records are written at testInstant, the same instant later passed to createSummary.
    ldbSubjectRecordStore.write(ImmutableMap.of(firstMA.toString(),
            firstBytes, secondMA.toString(), secondBytes),
        testInstant);

    AvroHBaseSummary hbaseSummary =
        builder.createSummary(ImmutableList.of(firstMA.getEntityId(),
            secondMA.getEntityId()), testInstant);
    // Exactly two entries are expected, one per requested entity id, each carrying the role status
    // encoded for it: NOT_RUNNING for the first and ACTIVE for the second.
    Assert.assertEquals(2L, hbaseSummary.getMasterStatus().size());
    Assert.assertTrue(hbaseSummary.getMasterStatus().containsKey(firstMA.getEntityId()));
    AvroMasterStatus maFirstStatus =
        hbaseSummary.getMasterStatus().get(firstMA.getEntityId());

    Assert.assertEquals(MasterRoleStatus.NOT_RUNNING.value,
        maFirstStatus.getMasterRoleStatus().intValue());

    Assert.assertTrue(hbaseSummary.getMasterStatus().containsKey(secondMA.getEntityId()));
    AvroMasterStatus maSecondStatus =
        hbaseSummary.getMasterStatus().get(secondMA.getEntityId());
    Assert.assertEquals(MasterRoleStatus.ACTIVE.value,
        maSecondStatus.getMasterRoleStatus().intValue());
    // Writing the populated summary shows that converted master statuses, not only empty results,
    // fit the schema.
    SpecificDatumWriter writer = new SpecificDatumWriter(AvroHBaseSummary.SCHEMA$);
    writer.write(hbaseSummary, getEncoder());
  }
}
