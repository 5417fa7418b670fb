/*
 * Checks that time-series queries can filter on values held in subject records: role state and
 * type, service state and type, and counts of a service's roles. Each test writes metric points
 * for some entities through the base class. It then writes encoded status objects into the subject
 * record store at the same instant, keyed by SubjectRecordId strings, and runs tsquery strings
 * through a request handler to inspect the returned series. before() rebuilds the subject ids
 * ahead of every test, and each test reuses one request object, building a fresh handler after
 * each setQuery.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests that queries can filter based on related subject record values
 */
public class TestTimeSeriesQuerySubjectRecordHandling extends TimeSeriesQueryTestBase {

  /**
   * Subject record keys for entities the base class provides; each pairs an entity's time-series
   * name with its subject type, and their toString values key the records written in each test.
   */
  private SubjectRecordId hdfsSubjectId;
  private SubjectRecordId hbaseSubjectId;
  private SubjectRecordId namenodeSubjectId;
  private SubjectRecordId datanodeSubjectId;
  private SubjectRecordId secondaryNamenodeSubjectId;
  private SubjectRecordId journalnodeSubjectId;

  /**
   * Runs before each test, so every test gets ids built from the base class's time-series ids;
   * each id takes the subject type that fits its entity, for example HDFS_SUBJECT_TYPE for
   * hdfsTsId.
   */
  @Before
  public void before() {
    this.hdfsSubjectId =
        SubjectRecordId.createForSubjectType(hdfsTsId.getName(),
            MonitoringTypes.HDFS_SUBJECT_TYPE);
    this.hbaseSubjectId =
        SubjectRecordId.createForSubjectType(hbaseTsId.getName(),
            MonitoringTypes.HBASE_SUBJECT_TYPE);
    this.namenodeSubjectId =
        SubjectRecordId.createForSubjectType(namenodeTsId.getName(),
            MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    this.datanodeSubjectId =
        SubjectRecordId.createForSubjectType(datanodeTsId.getName(),
            MonitoringTypes.DATANODE_SUBJECT_TYPE);
    this.secondaryNamenodeSubjectId =
        SubjectRecordId.createForSubjectType(secondarynamenodeTsId.getName(),
            MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE);
    this.journalnodeSubjectId =
        SubjectRecordId.createForSubjectType(journalnodeTsId.getName(),
            MonitoringTypes.JOURNALNODE_SUBJECT_TYPE);
  }

  /**
   * Validate role state and role type based filters inside a query for a role
   */
  @Test
  public void testRoleStateFilterHandler() {
    // One instant serves as both the timestamp of the written records and the start of the query
    // window, so the status records fall inside that window.
    Instant t0 = Instant.now();

    // Write some values for a metric for all 4 roles
    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId,
        journalnodeTsId), t0, MetricSchema.getCurrentSchema()
        .getMetricInfoByName("jvm_gc_count"));

    // Create NAMENODE with a namenode specific status
    NameNodeStatus namenodeStatus = NameNodeStatus.createUnknownNameNodeStatus();
    // Sets RUNNING on an otherwise unknown NameNode status, making the NAMENODE the only role in
    // RUNNING state; the other three roles get BUSY, STARTING and STOPPING.
    namenodeStatus.setScmRoleState(RoleState.RUNNING);

    // Create remaining roles with a generic role status
    RoleStatus datanodeStatus = createRoleStatusWithState(RoleState.BUSY);
    RoleStatus secondaryNameNodeStatus = createRoleStatusWithState(RoleState.STARTING);
    RoleStatus journalNodeStatus = createRoleStatusWithState(RoleState.STOPPING);

    // Maps each subject id string to its encoded status bytes; all four records go to the store in
    // one write at t0.
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(namenodeSubjectId.toString(), namenodeStatus.encode());
    records.put(datanodeSubjectId.toString(), datanodeStatus.encode());
    records.put(secondaryNamenodeSubjectId.toString(), secondaryNameNodeStatus.encode());
    records.put(journalnodeSubjectId.toString(), journalNodeStatus.encode());
    ldbSubjectRecordStore.write(records, t0);

    // The window runs from t0 to t0 + 30000 ms, that is 30 seconds.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(t0, t0.plus(30000L));
    // The mixed spelling 'runnIng' is still expected to match RUNNING, so the test expects state
    // values to be compared without regard to case.
    request.setQuery("SELECT jvm_gc_rate WHERE roleState=runnIng");
    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();

    // A single SELECT yields exactly one single-query response, and a filter that matches nothing
    // is still not an error.
    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleQueryResponse = response.getResponses().get(0);

    // Expect only the NAMENODE to be returned
    Assert.assertEquals(1, singleQueryResponse.getTimeSeries().size());
    // Checks with contains on the entity name attribute, so the attribute only needs to include
    // the namenode's time-series name.
    Assert.assertTrue(singleQueryResponse.getTimeSeries().get(0)
        .getMetadata().getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString())
        .contains(namenodeTsId.getName()));

    // No role matches this filter
    request.setQuery("SELECT jvm_gc_rate WHERE roleType=JOURNALnode and roleState=BUSY");
    // The request is reused, so a new handler is built after each setQuery; the JOURNALNODE is
    // STOPPING, not BUSY, so the AND matches no role.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    singleQueryResponse = response.getResponses().get(0);

    // Expect none of the roles to be returned
    Assert.assertEquals(0, singleQueryResponse.getTimeSeries().size());

    // Now broaden the filter to include roleType datanode and roleState busy. Note
    // how this also tests all 3 types of boolean expressions (i.e. explicit role, implicit role,
    // and array of boolean expressions).
    request.setQuery("SELECT jvm_gc_rate WHERE (roleType=JOURNALnode  or roletype = dataNode) "
        + "and roleState=BUSY");
    // Both 'roletype' and 'roleType' spellings are accepted here; the OR admits the journalnode
    // and the datanode, and the BUSY clause then leaves only the datanode.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    singleQueryResponse = response.getResponses().get(0);

    // Expect only datanode to be returned
    Assert.assertEquals(1, singleQueryResponse.getTimeSeries().size());
    Assert.assertTrue(singleQueryResponse.getTimeSeries().get(0)
        .getMetadata().getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString())
        .contains(datanodeTsId.getName()));
  }

  /**
   * Validate service state and service type based filters inside a query for a service
   */
  @Test
  public void testServiceStateFilterHandler() {
    // Metrics are written for two roles and for HDFS, but status records below exist only for HDFS
    // and HBase, so HBase has a record yet no metric series in this test.
    Instant t0 = Instant.now();

    // Write some values for a metric for 3 entities
    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, hdfsTsId), t0,
        MetricSchema.getCurrentSchema().getMetricInfoByName("blocks_total"));

    // Create HDFS with an HDFS specific status and HBASE with a generic service status
    HdfsStatus hdfsStatus = createHdfsStatusWithState(ServiceState.RUNNING);
    // HDFS is RUNNING and HBase is STARTING, so a running-state filter can pick out HDFS alone.
    ServiceStatus hbaseStatus = createServiceStatusWithState(ServiceState.STARTING);

    Map<String, byte[]> records = Maps.newHashMap();
    records.put(hdfsSubjectId.toString(), hdfsStatus.encode());
    records.put(hbaseSubjectId.toString(), hbaseStatus.encode());
    // Both records are written at t0, the start of the query window.
    ldbSubjectRecordStore.write(records, t0);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(t0, t0.plus(30000L));
    request.setQuery("SELECT blocks_total WHERE serviceState=runnIng");
    // Mixed case 'runnIng' is expected to match RUNNING; of the three series written, only the
    // HDFS one is expected back.
    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();

    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleQueryResponse = response.getResponses().get(0);

    // Expect only the HDFS to be returned
    Assert.assertEquals(1, singleQueryResponse.getTimeSeries().size());
    Assert.assertTrue(singleQueryResponse.getTimeSeries().get(0)
        .getMetadata().getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString())
        .contains(hdfsTsId.getName()));

    // No service matches this filter
    request.setQuery("SELECT blocks_total WHERE serviceType=HBASE and serviceState=RUNNING");
    // HBase is STARTING, not RUNNING, and HDFS is not of type HBASE, so the AND rejects both
    // services.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    singleQueryResponse = response.getResponses().get(0);

    // Expect none of the entities to be returned
    Assert.assertEquals(0, singleQueryResponse.getTimeSeries().size());

    // Now broaden the filter to include service type HDFS and service state RUNNING. Note
    // how this also tests all 3 types of boolean expressions (i.e. explicit role, implicit role,
    // and array of boolean expressions).
    request.setQuery("SELECT blocks_total WHERE (serviceType=HBASE  or serviceType = HDFS) "
        + "and serviceState=RUNNING");
    // The OR admits both service types, and the RUNNING clause then leaves only HDFS.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    singleQueryResponse = response.getResponses().get(0);

    // Expect only HDFS to be returned
    Assert.assertEquals(1, singleQueryResponse.getTimeSeries().size());
    Assert.assertTrue(singleQueryResponse.getTimeSeries().get(0)
        .getMetadata().getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString())
        .contains(hdfsTsId.getName()));
  }

  /**
   * Validate counting service roles with particular role types and role states in queries
   */
  @Test
  public void testCountServiceRolesFilterHandler() {
    // Two HDFS services are compared: the base class's HDFS and a second one created here, each
    // given role entries below that differ mainly in their DATANODE totals.
    Instant t0 = Instant.now();

    // Create a second HDFS
    TimeSeriesEntity secondHdfsEntity =
        TimeSeriesEntityBuilder
            .getOrCreateService(rawTStore, "hdfs-2", "hdfs-2", "HDFS", 2L);

    // Write some values for a metric for both HDFSes
    generateMetrics(ImmutableList.of(secondHdfsEntity, hdfsTsId), t0,
        MetricSchema.getCurrentSchema().getMetricInfoByName("blocks_total"));

    // Setup HDFS 1 status
    HdfsStatus hdfsStatus = createHdfsStatusWithState(ServiceState.RUNNING);
    // Each call records a number of roles of one type with a given state and health, and the
    // assertions below treat these entries as summed per type: HDFS 1 ends with 1+1 = 2 NAMENODE
    // roles and 100+100+1 = 201 DATANODE roles, 100 of them BUSY.
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "NAMENODE",
        RoleState.RUNNING, Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "NAMENODE",
        RoleState.RUNNING, Summary.YELLOW);
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE",
        RoleState.RUNNING, Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE",
        RoleState.BUSY, Summary.YELLOW);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "DATANODE",
        RoleState.STARTING, Summary.GREEN);

    // Setup HDFS 2 status
    HdfsStatus secondHdfsStatus = createHdfsStatusWithState(ServiceState.STARTING);
    // HDFS 2 mirrors HDFS 1 with fewer DATANODE roles: 2 NAMENODE and 10+10+1 = 21 DATANODE roles,
    // 10 of them BUSY, and its service state is STARTING.
    setRoleTypeWithStateAndHealth(secondHdfsStatus, 1, "NAMENODE",
        RoleState.RUNNING, Summary.GREEN);
    setRoleTypeWithStateAndHealth(secondHdfsStatus, 1, "NAMENODE",
        RoleState.RUNNING, Summary.YELLOW);
    setRoleTypeWithStateAndHealth(secondHdfsStatus, 10, "DATANODE",
        RoleState.RUNNING, Summary.GREEN);
    setRoleTypeWithStateAndHealth(secondHdfsStatus, 10, "DATANODE",
        RoleState.BUSY, Summary.YELLOW);
    setRoleTypeWithStateAndHealth(secondHdfsStatus, 1, "DATANODE",
        RoleState.STARTING, Summary.GREEN);

    // Create HDFS 1 with status
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(hdfsSubjectId.toString(), hdfsStatus.encode());

    // Create HDFS 2
    SubjectRecordId secondHdfsSubjectId =
        SubjectRecordId.createForSubjectType(secondHdfsEntity.getName(),
            MonitoringTypes.HDFS_SUBJECT_TYPE);
    // The second HDFS gets a subject id from its entity name and the HDFS subject type, as
    // before() builds hdfsSubjectId, and both statuses go to the store in one write at t0.
    records.put(secondHdfsSubjectId.toString(), secondHdfsStatus.encode());
    ldbSubjectRecordStore.write(records, t0);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(t0, t0.plus(30000L));

    // Both services have 2 NAMENODE roles and 2 > 1, so both pass; the assertion below expects
    // four series for this filter.
    request.setQuery("SELECT blocks_total WHERE count_service_roles(namenode) > 1");
    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();

    // Each count query must parse and run without error and give one response.
    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleQueryResponse = response.getResponses().get(0);

    // Both HDFSes have more than one NAMENODE
    Assert.assertEquals(4, singleQueryResponse.getTimeSeries().size());

    // category=SERVICE restricts the match to services; with 201 DATANODE roles HDFS 1 passes >
    // 100, while HDFS 2 with 21 fails.
    request
        .setQuery("SELECT blocks_total WHERE category=SERVICE AND count_service_roles(datanode) > 100");
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    singleQueryResponse = response.getResponses().get(0);

    Assert.assertEquals(1, singleQueryResponse.getTimeSeries().size());
    Assert.assertTrue(singleQueryResponse.getTimeSeries().get(0)
        .getMetadata().getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString())
        .contains(hdfsTsId.getName()));

    // The second argument narrows the count to BUSY roles: HDFS 1 has 100 and fails <= 10, while
    // HDFS 2 has exactly 10 and passes because the bound is inclusive.
    request
        .setQuery("SELECT blocks_total WHERE count_service_roles(datanode, busy) <= 10");
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(1, response.getResponses().size());

    singleQueryResponse = response.getResponses().get(0);

    Assert.assertEquals(1, singleQueryResponse.getTimeSeries().size());
    Assert.assertTrue(singleQueryResponse.getTimeSeries().get(0)
        .getMetadata().getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString())
        .contains(secondHdfsEntity.getName()));
  }
}
