/*
 * Exercises the aggregating time-series store. Each test writes raw metric samples against disk or
 * role entities and calls run to compute cross-entity aggregates. It then reads the aggregate
 * metric back from a parent host, cluster, service or nameservice entity and checks the statistics
 * on the returned point. setUp rebuilds the entity hierarchy before every test, linking disks to a
 * host, hosts to clusters and roles to services purely through attribute values. Each test follows
 * the order write, run, read, and the aggregate assertions come only after run.
 */
package com.wellerix.cmon.tstore;

import static com.wellerix.cmon.MetricEnum.JVM_GC_COUNT;
import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.DATANODE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.DISK_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HBASE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HDFS_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.MASTER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.REGIONSERVER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_TYPE_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_TYPE_ATTRIBUTE;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.RawXEntityDataPointWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestAggregatingTimeSeriesStore extends KaiserTestBase {
  
  /**
   * Tolerance for every floating-point assertEquals; expected values here are small whole numbers,
   * so any real mismatch is far larger than this.
   */
  private final double EPSILON = 1e-10;
  /**
   * Built fresh in setUp; tests write to child entities (disks, roles) and read aggregates from
   * parents such as host1, cluster, hdfs-1 and hbase-1.
   */
  private TimeSeriesEntity clusterTsid, host1Tsid, host2Tsid, host3Tsid, diskTsid, disk2Tsid, disk3Tsid,
      masterTsid, hdfsTsid, datanodeTsid, datanode2Tsid, regionserverTsid, regionserver2Tsid, hbaseTsid;
  /**
   * Same store object as the base class field, held under its concrete type so the tests can call
   * its aggregation methods directly.
   */
  private AggregatingTimeSeriesStore tStore;
  
  @Before
  public void setUp() {
    // Throws ClassCastException if the base class supplies a store of any other type, so every
    // test here depends on that setup.
    tStore = (AggregatingTimeSeriesStore)super.tStore;

    // The cluster carries no attributes; hosts join it only through their cluster id attribute, so
    // "host" and "host3" belong to cluster "4" while "host2" (cluster "5") does not.
    clusterTsid = tStore.createTimeSeriesEntity(CLUSTER_ENTITY_TYPE, "4", ImmutableMap.<String,String>of());
    host1Tsid = tStore.createTimeSeriesEntity(HOST_ENTITY_TYPE, "host",
        ImmutableMap.of(CLUSTER_ID_ATTRIBUTE.toString(), "4"));
    host2Tsid = tStore.createTimeSeriesEntity(HOST_ENTITY_TYPE, "host2",
        ImmutableMap.of(CLUSTER_ID_ATTRIBUTE.toString(), "5"));
    host3Tsid = tStore.createTimeSeriesEntity(HOST_ENTITY_TYPE, "host3",
        ImmutableMap.of(CLUSTER_ID_ATTRIBUTE.toString(), "4"));
    // All three disks point at host id "host", the id given to host1Tsid, so disk aggregates
    // surface on host1 and through it on cluster "4"; host3 has no disks.
    diskTsid = tStore.createTimeSeriesEntity(DISK_ENTITY_TYPE, "disk",
        ImmutableMap.of(HOST_ID_ATTRIBUTE.toString(), "host"));
    disk2Tsid = tStore.createTimeSeriesEntity(DISK_ENTITY_TYPE, "disk2",
        ImmutableMap.of(HOST_ID_ATTRIBUTE.toString(), "host"));
    disk3Tsid = tStore.createTimeSeriesEntity(DISK_ENTITY_TYPE, "disk3",
        ImmutableMap.of(HOST_ID_ATTRIBUTE.toString(), "host"));
    
    // Create entities for testing the role and service hierarchies.
    hdfsTsid = tStore.createTimeSeriesEntity(HDFS_ENTITY_TYPE, "hdfs-1", ImmutableMap.of(
        SERVICE_TYPE_ATTRIBUTE.toString(), "hdfs",
        SERVICE_NAME_ATTRIBUTE.toString(), "hdfs-1",
        CLUSTER_ID_ATTRIBUTE.toString(), "4"));
    // Datanodes join hdfs-1 through the service name attribute; two of them give across-datanodes
    // aggregates more than one input.
    datanodeTsid = tStore.createTimeSeriesEntity(DATANODE_ENTITY_TYPE, "datanode-1", ImmutableMap.of(
        ROLE_NAME_ATTRIBUTE.toString(), "datanode-1",
        ROLE_TYPE_ATTRIBUTE.toString(), "DATANODE",
        SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
        SERVICE_NAME_ATTRIBUTE.toString(), "hdfs-1"));
    datanode2Tsid = tStore.createTimeSeriesEntity(DATANODE_ENTITY_TYPE, "datanode-2", ImmutableMap.of(
        ROLE_NAME_ATTRIBUTE.toString(), "datanode-2",
        ROLE_TYPE_ATTRIBUTE.toString(), "DATANODE",
        SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
        SERVICE_NAME_ATTRIBUTE.toString(), "hdfs-1"));

    // The master and both regionservers share service hbase-1, so testRolesAndServices can check
    // that master data stays out of the across-regionservers aggregate.
    masterTsid = tStore.createTimeSeriesEntity(MASTER_ENTITY_TYPE, "master-1", ImmutableMap.of(
        ROLE_NAME_ATTRIBUTE.toString(), "master-1",
        ROLE_TYPE_ATTRIBUTE.toString(), "MASTER",
        SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE",
        SERVICE_NAME_ATTRIBUTE.toString(), "hbase-1"));
    regionserverTsid = tStore.createTimeSeriesEntity(REGIONSERVER_ENTITY_TYPE, "regionserver-1", ImmutableMap.of(
        ROLE_NAME_ATTRIBUTE.toString(), "regionserver-1",
        ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER",
        SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE",
        SERVICE_NAME_ATTRIBUTE.toString(), "hbase-1"));
    regionserver2Tsid = tStore.createTimeSeriesEntity(REGIONSERVER_ENTITY_TYPE, "regionserver-2", ImmutableMap.of(
        ROLE_NAME_ATTRIBUTE.toString(), "regionserver-2",
        ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER",
        SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE",
        SERVICE_NAME_ATTRIBUTE.toString(), "hbase-1"));
    hbaseTsid = tStore.createTimeSeriesEntity(HBASE_ENTITY_TYPE, "hbase-1", ImmutableMap.of(
        SERVICE_TYPE_ATTRIBUTE.toString(), "hbase",
        SERVICE_NAME_ATTRIBUTE.toString(), "hbase-1",
        CLUSTER_ID_ATTRIBUTE.toString(), "4"));
  }
  
  @Test
  public void testBasicAggregation() {
    // One disk gets READ_BYTES 10 and then 20 a second later; the expected aggregate of 10 matches
    // that increase of 10 over 1000 ms.
    Instant start = new Instant();
    Map<MetricEnum, Double> values = ImmutableMap.of(MetricEnum.READ_BYTES, 10D);
    tStore.write(diskTsid, start, values);
    
    values = ImmutableMap.of(MetricEnum.READ_BYTES, 20D);
    tStore.write(diskTsid, start.plus(1000), values);
    
    tStore.run(start);
    
    MetricEnum aggregate = MetricSchema.getCurrentSchema().getMetricInfoByName(
        "read_bytes_rate_across_disks").getMetricEnum();
    
    // Read as host - aggregate read_bytes_rate_across_disks
    ReadResult<MetricEnum> results = tStore.read(host1Tsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate));
    // One requested metric yields one map entry, and one point shows the two raw samples produced
    // a single aggregate value.
    assertEquals(1, results.getResults().size());
    Collection<DataPoint> pointsForTsid = results.getResults().values().iterator().next();
    assertEquals(1, pointsForTsid.size());
    RawXEntityDataPointWrapper dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    assertEquals(10D, dp.getMin(), EPSILON);
    
    // Read as cluster - aggregate read_bytes_rate_across_disks
    results = tStore.read(clusterTsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate));
    assertEquals(1, results.getResults().size());
    pointsForTsid = results.getResults().values().iterator().next();
    assertEquals(1, pointsForTsid.size());
    dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    // Matches the host-level value because host1 is the only host in cluster "4" with disks.
    assertEquals(10D, dp.getMin(), EPSILON);
  }
  
  @Test
  public void testAggregationsCorrect() throws InterruptedException {
    Instant start = new Instant();
    // A zero baseline on each disk, aggregated once, gives every disk a prior value before the
    // second round.
    Map<MetricEnum, Double> values = ImmutableMap.of(MetricEnum.READ_BYTES, 0D);
    tStore.write(diskTsid, start, values);
    tStore.write(disk2Tsid, start, values);
    tStore.write(disk3Tsid, start, values);
    tStore.run(start);
    
    start = start.plus(1000);
    // Increases of 10, 15 and 20 over one second give the three disks per-disk values of 10, 15
    // and 20.
    values = ImmutableMap.of(MetricEnum.READ_BYTES, 10D);
    tStore.write(diskTsid, start, values);
    values = ImmutableMap.of(MetricEnum.READ_BYTES, 15D);
    tStore.write(disk2Tsid, start, values);
    values = ImmutableMap.of(MetricEnum.READ_BYTES, 20D);
    tStore.write(disk3Tsid, start, values);
    
    tStore.run(start);
    
    MetricInfo aggregate = MetricSchema.getCurrentSchema().getMetricInfoByName(
        "read_bytes_rate_across_disks");
    MetricInfo totalAggregate = MetricSchema.getCurrentSchema().getMetricInfoByName(
        "total_read_bytes_rate_across_disks");
    
    ReadResult<MetricInfo> results = tStore.read(host1Tsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate, totalAggregate));
    assertEquals(2, results.getResults().size());
    Collection<DataPoint> pointsForTsid = results.getResults().get(aggregate);
    assertEquals(1, pointsForTsid.size());
    RawXEntityDataPointWrapper dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    // Traced: min 10, max 20, mean (10+15+20)/3 = 15, sum 45.
    assertEquals(10D, dp.getMin(), EPSILON);
    assertEquals(20D, dp.getMax(), EPSILON);
    assertEquals(15D, dp.getMean(), EPSILON);
    assertEquals(45D, dp.getSum(), EPSILON);
    
    pointsForTsid = results.getResults().get(totalAggregate);
    DataPoint dp2 = pointsForTsid.iterator().next();
    assertEquals(1, pointsForTsid.size());
    // The total aggregate is read as a plain DataPoint whose single value equals the 45 sum of the
    // per-disk aggregate.
    assertEquals(45D, dp2.getValue(), EPSILON);
  }
  
  @Test
  public void testBulkWrite() {
    Instant start = new Instant();
    // Both disks receive the same map, so each bulk batch writes one timestamp for two disks and
    // two metrics.
    Map<MetricEnum, Double> values = ImmutableMap.of(MetricEnum.READ_BYTES, 0D, MetricEnum.WRITE_BYTES, 0D);
    
    List<WriteEntry<MetricEnum>> entries = ImmutableList.of(
        new WriteEntry<MetricEnum>(diskTsid, start, values),
        new WriteEntry<MetricEnum>(disk2Tsid, start, values));
    tStore.writeBulk(entries);

    start = start.plus(1000);
    // Each disk rises by 10 in READ_BYTES and 20 in WRITE_BYTES; only the READ_BYTES aggregate is
    // checked below.
    values = ImmutableMap.of(MetricEnum.READ_BYTES, 10D, MetricEnum.WRITE_BYTES, 20D);
    entries = ImmutableList.of(
      new WriteEntry<MetricEnum>(diskTsid, start, values),
      new WriteEntry<MetricEnum>(disk2Tsid, start, values));
    tStore.writeBulk(entries);
    
    tStore.run(start);
    
    MetricEnum aggregate = MetricSchema.getCurrentSchema().getMetricInfoByName(
        "read_bytes_rate_across_disks").getMetricEnum();
    
    // Read as host - aggregate read_bytes_rate_across_disks
    ReadResult<MetricEnum> results = tStore.read(host1Tsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate));
    assertEquals(1, results.getResults().size());
    Collection<DataPoint> pointsForTsid = results.getResults().values().iterator().next();
    assertEquals(1, pointsForTsid.size());
    RawXEntityDataPointWrapper dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    // Mean 10 because both disks rose by the same 10.
    assertEquals(10D, dp.getMean(), EPSILON);
    
    // Read as host - aggregate read_bytes_rate_across_disks
    results = tStore.read(host1Tsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate));
    assertEquals(1, results.getResults().size());
    pointsForTsid = results.getResults().values().iterator().next();
    assertEquals(1, pointsForTsid.size());
    dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    // Sum 20 is the 10 from each of the two disks; the read repeats the query above with the same
    // window.
    assertEquals(20D, dp.getSum(), EPSILON);
  }
  
  @Test
  public void testRolesAndServices() {
    Instant start = new Instant();
    // Master and regionserver-1 both go from 0 to 4 over one second; regionserver-2 gets no
    // samples at all.
    Map<MetricEnum, Double> values = ImmutableMap.of(JVM_GC_COUNT, 0D);
    tStore.write(masterTsid, start, values);
    tStore.write(regionserverTsid, start, values);
    tStore.run(start);
    
    start = start.plus(1000);
    values = ImmutableMap.of(JVM_GC_COUNT, 4D);
    tStore.write(masterTsid, start, values);
    tStore.write(regionserverTsid, start, values);
    
    tStore.run(start);
    
    MetricEnum aggregate =
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_rate_across_regionservers").getMetricEnum();
    ReadResult<MetricEnum> results = tStore.read(hbaseTsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate));
    assertEquals(1, results.getResults().size());
    Collection<DataPoint> pointsForTsid = results.getResults().values().iterator().next();
    assertEquals(1, pointsForTsid.size());
    RawXEntityDataPointWrapper dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    // Mean and sum are both 4, so exactly one role contributed: regionserver-1. The master's
    // identical increase is left out, and regionserver-2 adds nothing because it has no data.
    assertEquals(4D, dp.getMean(), EPSILON);
    assertEquals(4D, dp.getSum(), EPSILON);
  }
  
  @Test
  public void testWeighedGauges() {
    MetricEnum m1 = MetricEnum.RPC_PROCESSING_TIME_NUM_OPS;
    MetricEnum m2 = MetricEnum.RPC_PROCESSING_TIME_AVG_TIME;
    Instant start = new Instant();

    // Baseline of 2 ops and average 4 on both datanodes; the op count is what later weights each
    // average.
    Map<MetricEnum, Double> values = ImmutableMap.of(m1, 2D, m2, 4D);
    tStore.write(datanodeTsid, start, values);
    tStore.write(datanode2Tsid, start, values);

    tStore.run(start);

    MetricEnum aggregate =
        MetricSchema.getCurrentSchema().getMetricInfoByName("rpc_processing_time_avg_time_across_datanodes").getMetricEnum();
    ReadResult<MetricEnum> results = tStore.read(hdfsTsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate));
    // The result map still holds an entry for the requested metric, but its collection is empty,
    // so size is checked on the collection rather than the map.
    Collection<DataPoint> pointsForTsid = results.getResults().values().iterator().next();
    // No aggregate is expected after the first run.
    assertEquals(0, pointsForTsid.size());

    start = start.plus(1000);
    // Ops rise by 3 on datanode-1 (2 to 5) with average 4, and by 2 on datanode-2 (2 to 4) with
    // average 9.
    values = ImmutableMap.of(m1, 5D, m2, 4D);
    tStore.write(datanodeTsid, start, values);
    values = ImmutableMap.of(m1, 4D, m2, 9D);
    tStore.write(datanode2Tsid, start, values);

    tStore.run(start);

    results = tStore.read(hdfsTsid, start.minus(1000), (new Instant()).plus(1000), ImmutableSet.of(aggregate));
    assertEquals(1, results.getResults().size());
    pointsForTsid = results.getResults().values().iterator().next();
    assertEquals(1, pointsForTsid.size());
    RawXEntityDataPointWrapper dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    // Weighted by the op increases: sum = 3*4 + 2*9 = 30 and mean = 30/5 = 6, while min and max
    // are the raw averages 4 and 9. An unweighted mean would be 6.5.
    assertEquals(6D, dp.getMean(), EPSILON);
    assertEquals(9D, dp.getMax(), EPSILON);
    assertEquals(4D, dp.getMin(), EPSILON);
    assertEquals(30D, dp.getSum(), EPSILON);
  }

  @Test
  public void testWeightedGaugesValueMissing() {
    Instant start = new Instant();

    Map<MetricEnum, Double> values = ImmutableMap.of(
        MetricEnum.RPC_PROCESSING_TIME_NUM_OPS, 2D,
        MetricEnum.RPC_PROCESSING_TIME_AVG_TIME, 4D);
    // Only datanode-1 gets a full baseline before run; datanode-2 never receives a NUM_OPS sample.
    tStore.write(datanodeTsid, start, values);
    tStore.run(start);
    values = ImmutableMap.of(MetricEnum.RPC_PROCESSING_TIME_AVG_TIME, 5D);
    // The follow-up writes carry AVG_TIME alone and reuse the same start timestamp. The test has
    // no assertions and passes as long as no write throws.
    tStore.write(datanodeTsid, start, values);
    values = ImmutableMap.of(MetricEnum.RPC_PROCESSING_TIME_AVG_TIME, 4D);
    tStore.write(datanode2Tsid, start, values);
    // Writing partial values should not fail.
    // TODO: When running the aggregation, should we ensure that all values have
    // been reported?
    // TODO: Similar test for the sum and divide case.
  }

  @Test
  public void testNameservicesAggregation() {
    String hdfsService = "hdfs-agg-test";
    String nameService = "ns1";
    // Id for the nameservice entity, derived from the service and nameservice names.
    String nameServiceID = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(hdfsService, nameService);
    TimeSeriesEntity hdfsEntity = TimeSeriesEntityBuilder.getOrCreateService(
        tStore, hdfsService, hdfsService, "HDFS", 4L);
    TimeSeriesEntity ns1Entity = TimeSeriesEntityBuilder.getOrCreateService(
        tStore, nameServiceID, nameService, "HDFS", 4L);
    // Both roles are created under hdfs-agg-test on host "host"; neither call names ns1, whose
    // only link given here is the mocked descriptor below.
    TimeSeriesEntity namenode = TimeSeriesEntityBuilder.getOrCreateRole(
        tStore, String.format("%s-namenode-1", hdfsService), hdfsService,
        "NAMENODE", "HDFS", "host",
        "host", String.format("rcg-%s-namenode",hdfsService), "defaultRack");
    TimeSeriesEntity datanode = TimeSeriesEntityBuilder.getOrCreateRole(
        tStore, String.format("%s-datanode-1", hdfsService), hdfsService,
        "DATANODE", "HDFS", "host",
        "host", String.format("rcg-%s-datanode",hdfsService), "defaultRack");

    // Mock chain: proxy returns the descriptor, the descriptor returns a services map holding only
    // the HDFS service, and that service maps to the nameservice set {ns1}.
    ReadOnlyScmDescriptorPlus mockDesc = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy mockProxy = Mockito.mock(PollingScmProxy.class);
    Mockito.doReturn(mockDesc).when(mockProxy).getScmDescriptor();
    ReadOnlyServiceDescriptor mockHdfsService = Mockito.mock(
        ReadOnlyServiceDescriptor.class);
    Mockito.doReturn(hdfsService).when(mockHdfsService).getName();
    SortedMap<String, ReadOnlyServiceDescriptor> services = Maps.newTreeMap();
    services.put(hdfsService, mockHdfsService);
    Mockito.doReturn(services).when(mockDesc).getServices();

    Set<String> nameservices = Sets.newHashSet();
    nameservices.add(nameService);
    Mockito.doReturn(nameservices).when(mockDesc).getNameServices(mockHdfsService);
    // Installed before any write or run, so the aggregation for this test sees the mocked services
    // and nameservices.
    tStore.setScmProxy(mockProxy);

    Instant start = new Instant();
    // Datanode BYTES_READ goes 100 to 200 and namenode CAPACITY goes 1000 to 2000, each one second
    // apart.
    Map<MetricEnum, Double> values = ImmutableMap.of(MetricEnum.BYTES_READ, 100.0);
    tStore.write(datanode, start, values);
    values = ImmutableMap.of(MetricEnum.BYTES_READ, 200.0);
    tStore.write(datanode, start.plus(1000), values);
    values = ImmutableMap.of(MetricEnum.CAPACITY, 1000.0);
    tStore.write(namenode, start, values);
    values = ImmutableMap.of(MetricEnum.CAPACITY, 2000.0);
    tStore.write(namenode, start.plus(1000), values);

    tStore.run(start);

    MetricEnum bytesReadAggregate = MetricSchema.getCurrentSchema().getMetricInfoByName(
        "bytes_read_rate_across_datanodes").getMetricEnum();
    MetricEnum capacityAggregate = MetricSchema.getCurrentSchema().getMetricInfoByName(
        "capacity_across_namenodes").getMetricEnum();
    // Expected 100 is the increase of 100 over 1000 ms; capacity expects 1000, the first sample,
    // not the later 2000. Service and nameservice entities must both show the same values.
    verifyAggregateData(hdfsEntity, start, bytesReadAggregate, 100.0);
    verifyAggregateData(ns1Entity, start, bytesReadAggregate, 100.0);
    verifyAggregateData(hdfsEntity, start, capacityAggregate, 1000.0);
    verifyAggregateData(ns1Entity, start, capacityAggregate, 1000.0);
  }

  /**
   * Reads one metric for the entity over the standard window and asserts exactly one map entry,
   * exactly one point, and a min equal to the expected value within EPSILON.
   */
  private void verifyAggregateData(TimeSeriesEntity entity,
      Instant start, MetricEnum metric, double expectedValue) {

    // The window runs from a second before start to a second after the current time, so it covers
    // every sample the tests write.
    ReadResult<MetricEnum> results = tStore.read(entity, start.minus(1000),
        (new Instant()).plus(1000), ImmutableSet.of(metric));
    assertEquals(1, results.getResults().size());
    Collection<DataPoint> pointsForTsid = results.getResults().values().iterator().next();
    assertEquals(1, pointsForTsid.size());
    RawXEntityDataPointWrapper dp = (RawXEntityDataPointWrapper) pointsForTsid.iterator().next();
    assertEquals(expectedValue, dp.getMin(), EPSILON);
  }
}
