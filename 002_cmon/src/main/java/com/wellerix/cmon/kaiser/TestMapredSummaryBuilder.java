/*
 * Tests that MapredSummaryBuilder combines service metrics from the raw time-series store with
 * JobTracker statuses from the subject record store into one AvroMapredSummary. setup creates the
 * builder over the stores provided by WorkStoreTestBase, and also creates a service-monitoring
 * FirehosePipeline whose helpers are mocks. The main test writes metrics and two encoded
 * JobTracker statuses at one instant, calls createSummary with the service name, the JobTracker
 * entity ids and that instant, and checks the counts and the per-id status map. Both tests end by
 * serialising the summary with an Avro JSON encoder, so a summary that does not fit the schema
 * fails the test.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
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

public class TestMapredSummaryBuilder extends WorkStoreTestBase {
    private MapredSummaryBuilder builder;
    protected FirehosePipeline pipeline;

    @Before
    public void setup() throws Exception {
        // The builder reads metrics from rawTStore and statuses from ldbSubjectRecordStore, and
        // its validity window comes from the configuration singleton.
        builder = new MapredSummaryBuilder(rawTStore, ldbSubjectRecordStore,
                CMONConfiguration.getSingleton().getSubjectRecordValidityWindow());
        // The same mock SCM proxy is given to both the pipeline and the ImpalaQueryManager.
        PollingScmProxy scmProxy = TestImpalaQueryManager.getMockScmProxy();
        // The work summary store, the work details store and the Solr metrics helper are Mockito
        // mocks, so building the pipeline needs no real backing stores.
        pipeline = new FirehosePipeline(rawTStore, ldbSubjectRecordStore,
                FirehosePipeline.PipelineType.SERVICE_MONITORING,
                scmProxy, new AcceptAllCertificates(),
                new ImpalaQueryManager(rawTStore,
                        Mockito.mock(LDBWorkSummaryStore.class),
                        Mockito.mock(LDBWorkDetailsStore.class),
                        scmProxy), Mockito.mock(SolrMetricsHelper.class));
    }

    /**
     * Expects that a summary for a service the builder doesn't know about can
     * still be created and encoded.
     */
    @Test
    public void testSummaryBuilderUnknownService() throws IOException {
        // None of these three JobTracker names has a stored record, so createSummary must still
        // return a usable summary when every lookup comes back empty.
        AvroMapredSummary summary = builder.createSummary("serviceIveNeverHeardOf",
                ImmutableList.of("firstJobTrackerIveNeverHeardOf",
                        "secondJobTrackerIveNeverHeardOf",
                        "thirdJobTrackerIveNeverHeardOf"),
                new Instant());
        // Writing against SCHEMA$ throws if a field does not match the schema, for example a null
        // in a non-nullable field, and that exception is what fails the test.
        new SpecificDatumWriter(AvroMapredSummary.SCHEMA$).write(summary, getEncoder());
    }

    /**
     * Create an encoder for the AvroMapredSummary record.
     *
     * @return The encoder.
     */
    private Encoder getEncoder() throws IOException {
        // The output goes into a ByteArrayOutputStream that is never read, because only whether
        // encoding succeeds matters.
        return EncoderFactory.get()
                .jsonEncoder(AvroMapredSummary.SCHEMA$, new JsonFactory().createJsonGenerator(
                        new ByteArrayOutputStream(), JsonEncoding.UTF8));
    }

    /**
     * Test that summaries are correctly created.
     */
    @Test
    public void testSummaryBuilder() throws Exception {
        // One instant is shared by the metric write, the record write and the summary query, so
        // every lookup targets the exact time the data was written.
        Instant instant = new Instant();
        String serviceName = "mapreduce";

        // write entity to service metrics
        TimeSeriesMetadataStore.TimeSeriesEntity serviceEntity = TimeSeriesEntityBuilder
                .getOrCreateService(rawTStore, serviceName, serviceName,
                        "MAPREDUCE", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
        // Each metric gets a distinct value so each assertion can tell which metric fed which
        // field; for example, WAITING_MAPS 42.0 must come back as getNWaitingMaps 42.
        rawTStore.write(serviceEntity, instant,
                ImmutableMap.<MetricEnum, Double>builder()
                        .put(MetricEnum.TRACKERS_BLACKLISTED, 100.0)
                        .put(MetricEnum.JOBS_RUNNING, 20.0)
                        .put(MetricEnum.MAP_SLOTS, 10.0)
                        .put(MetricEnum.REDUCE_SLOTS, 11.0)
                        .put(MetricEnum.WAITING_MAPS, 42.0)
                        .put(MetricEnum.WAITING_REDUCES, 43.0)
                        .put(MetricEnum.MAPS_RUNNING, 99.0)
                        .put(MetricEnum.REDUCES_RUNNING, 101.0)
                        .build());

        // Both ids are created for the JOBTRACKER subject type, so they name two JobTrackers of
        // the same service.
        SubjectRecordId id1 = SubjectRecordId.createForSubjectType("testSummaryBuilder1",
                MonitoringTypes.JOBTRACKER_SUBJECT_TYPE);
        SubjectRecordId id2 = SubjectRecordId.createForSubjectType("testSummaryBuilder2",
                MonitoringTypes.JOBTRACKER_SUBJECT_TYPE);

        // One Avro record is encoded twice, with only its HA state changed in between.
        AvroJobTrackerStatus avroJobTrackerStatus = new AvroJobTrackerStatus();

        // write the job tracker HA state and its auxiliary role status
        avroJobTrackerStatus.setJtHAServiceState(JTHAServiceState.NOT_RUNNING.value);

        AvroRoleStatus avroRoleStatus = new AvroRoleStatus();
        // Commission state and staleness status are stored as enum ordinals, while process state,
        // role state and health summary use each enum's value field.
        avroRoleStatus.setCommissionState(CommissionState.DECOMMISSIONING.ordinal());
        avroRoleStatus.setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE.ordinal());
        avroRoleStatus.setMaintenanceModeStatus(GOOD_MAINTENANCE_MODE_STATUS);
        avroRoleStatus.setProcessState(ProcessState.STOPPING.value);

        avroRoleStatus.setHealthResults(GOOD_HEALTH_RESULTS);
        avroRoleStatus.setRoleHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL.value);
        avroRoleStatus.setScmRoleState(RoleState.STOPPING.value);
        avroRoleStatus.setHostId("hostid");
        avroRoleStatus.setServiceName("servicename");
        // The role start time is a fixed value of 1000 ms, so the record stays the same from run
        // to run.
        avroRoleStatus.setRoleStartTimeMillis(1000L);

        avroJobTrackerStatus.setRoleStatus(avroRoleStatus);

        // Encoding now captures NOT_RUNNING in bytes1, before the shared record is switched to
        // ACTIVE.
        byte[] bytes1 = JobTrackerStatus.encode(avroJobTrackerStatus);

        avroJobTrackerStatus.setJtHAServiceState(JTHAServiceState.ACTIVE.value);

        byte[] bytes2 = JobTrackerStatus.encode(avroJobTrackerStatus);


        // Both JobTracker records are written in one call at the same instant as the metrics,
        // keyed by the id strings.
        ldbSubjectRecordStore.write(ImmutableMap.of(
                id1.toString(), bytes1,
                id2.toString(), bytes2),
                instant);

        // The builder receives entity ids rather than full record ids, and the summary's status
        // map is keyed by those entity ids.
        AvroMapredSummary summary = builder.createSummary(serviceName,
                ImmutableList.of(id1.getEntityId(), id2.getEntityId()), instant);
        // The values are cast to long so the primitive assertEquals overload is used; the stored
        // 100.0 double arrives as the count 100.
        Assert.assertEquals(100, (long)summary.getNBlacklistedTTs());
        Assert.assertEquals(10, (long)summary.getNMapSlots());
        Assert.assertEquals(11, (long)summary.getNReduceSlots());
        Assert.assertEquals(99, (long)summary.getNRunningMaps());
        Assert.assertEquals(101, (long)summary.getNRunningReduces());
        Assert.assertEquals(42, (long)summary.getNWaitingMaps());
        Assert.assertEquals(43, (long)summary.getNWaitingReduces());


        // check that the job tracker statuses made it over
        Assert.assertEquals(2, summary.getJobTrackerStatus().size());

        // Each id is checked to be present before get(), so a missing entry fails with a clear
        // assertion instead of a NullPointerException.
        Assert.assertTrue(summary.getJobTrackerStatus().containsKey(id1.getEntityId()));
        AvroJobTrackerStatus status1 = summary.getJobTrackerStatus().get(id1.getEntityId());
        Assert.assertEquals(JTHAServiceState.NOT_RUNNING.value, (int)status1.getJtHAServiceState());

        Assert.assertTrue(summary.getJobTrackerStatus().containsKey(id2.getEntityId()));
        AvroJobTrackerStatus status2 = summary.getJobTrackerStatus().get(id2.getEntityId());
        // Seeing ACTIVE for id2 and NOT_RUNNING for id1 shows each id got its own bytes, even
        // though both came from one mutated object.
        Assert.assertEquals(JTHAServiceState.ACTIVE.value, (int)status2.getJtHAServiceState());

        // This serialises a fully populated summary, nested JobTracker statuses included, to check
        // that it still fits the schema.
        new SpecificDatumWriter(AvroMapredSummary.SCHEMA$).write(summary, getEncoder());

    }

}
