package com.wellerix.cmon.firehose.tsquery;

import static com.wellerix.cmon.MonitoringTypes.DIRECTORY_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ENTITY_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.JOURNALNODE_ENTITY_TYPE;
import static com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType.UNMATCHED_FILTER;
import static com.wellerix.cmon.kaiser.AbstractTestRunner.computeMovingAverage;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  @Test
  public void testSearchByServiceNameAndClusterId() {
    Instant start = Instant.now();

    String journalNodeName = "searchby-test-journalnode";

    // Each journal node gets an index suffix so that all ten names differ. The directory entities
    // use the same suffixes as their roleName, which ties each directory to one journal node.
    for (int i = 0; i < 10; i++) {
      tsStore.createTimeSeriesEntity(JOURNALNODE_ENTITY_TYPE, journalNodeName + i,
          ImmutableMap.<String, String>of("hostId", "hostY",
              "roleType", "JOURNALNODE",
              "serviceType", "HDFS",
              "serviceName", "hdfs-1"));
    }
    for (int i = 0; i < 10; i++) {
      tsStore.createTimeSeriesEntity(DIRECTORY_ENTITY_TYPE, "clusterId-and-serviceName-dir-test:/var/log" + i,
          ImmutableMap.<String, String>of("hostId", "hostY",
              "roleType", "JOURNALNODE",
              "serviceType", "HDFS",
              "roleName", journalNodeName + i));
    }

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    request.setQuery("select fd_open where roleType=journalnode and clusterId=\"1\"");
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, 100);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(11, singleResponse.getTimeSeries().size());
    Set<String> tsidNames = Sets.newHashSet();
    // Each returned series must have a distinct entity name. A repeated name would mean the same
    // entity came back twice through different matching paths.
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      String tsidName = stream.getMetadata().getAttributes().get(ENTITY_NAME_ATTRIBUTE.toString());
      Assert.assertFalse(tsidNames.contains(tsidName));
      tsidNames.add(tsidName);
    }

    // testing regex version of the cluster-id filter
    request.setQuery("select fd_open where roleType=journalnode and clusterId rlike \"[1..9]*\"");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(11, singleResponse.getTimeSeries().size());
    tsidNames = Sets.newHashSet();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      String tsidName = stream.getMetadata().getAttributes().get(ENTITY_NAME_ATTRIBUTE.toString());
      Assert.assertFalse(tsidNames.contains(tsidName));
      tsidNames.add(tsidName);
    }

    request.setQuery("select capacity_free where roleType=journalnode and serviceName=hdfs-1");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    // The ten journal nodes created above carry serviceName hdfs-1. The directory entities have no
    // serviceName attribute.
    Assert.assertEquals(10, singleResponse.getTimeSeries().size());
    tsidNames = Sets.newHashSet();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      String tsidName = stream.getMetadata().getAttributes().get(ENTITY_NAME_ATTRIBUTE.toString());
      Assert.assertFalse(tsidNames.contains(tsidName));
      tsidNames.add(tsidName);
    }

    // The rlike pattern on serviceName must select the same ten series as the exact serviceName
    // match.
    request.setQuery("select capacity_free where roleType=journalnode and serviceName rlike \"hdfs-[1..2]+\"");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(10, singleResponse.getTimeSeries().size());
    tsidNames = Sets.newHashSet();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      String tsidName = stream.getMetadata().getAttributes().get(ENTITY_NAME_ATTRIBUTE.toString());
      Assert.assertFalse(tsidNames.contains(tsidName));
      tsidNames.add(tsidName);
    }
  }

  @Test
  public void testSearchByNonQuotedNumber() {
    Instant start = Instant.now();

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    request.setQuery("select fd_open where roleType=journalnode and clusterId=1");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    Assert.assertEquals(0, response.getErrors().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // An unquoted integer matches the same way as the quoted "1" in the search tests, giving one
    // series and no errors.
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());

    // non-integer numbers can't match numbers in the metadata
    request.setQuery("select fd_open where roleType=journalnode and clusterId=1.1");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    Assert.assertEquals(0, response.getErrors().size());
    singleResponse = response.getResponses().get(0);
    // A non-integer value is not an error. It yields no series and a single UNMATCHED_FILTER
    // warning.
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals(UNMATCHED_FILTER, singleResponse.getWarnings().get(0).getType());
  }

  @Test
  public void testFilterOperatorSemantics() {
    Instant start = Instant.now();
    for (Comparator filterOp : Comparator.values()) {
      TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
      // RLIKE needs a quoted pattern. Every other comparator is tried with the bare integer 4.
      if (filterOp.equals(Comparator.RLIKE)) {
        // RLIKE takes a quoted pattern rather than an integer
        request.setQuery("select fd_open where key rlike \"value\"");
      } else {
        request.setQuery("select fd_open where key " + filterOp.getComparator() + " 4");
      }
      TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
      TimeSeriesQueryResponse response = handler.getResponse();
      // only EQUAL and RLIKE are accepted here; the other filter ops are expected to fail
      if (!filterOp.equals(Comparator.EQUAL) && !filterOp.equals(Comparator.RLIKE)) {
        // the request should fail with a single error inside the one single response
        Assert.assertEquals(0, response.getErrors().size());
        Assert.assertEquals(1, response.getResponses().size());
        TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
        Assert.assertEquals(1, singleResponse.getErrors().size());
      } else {
        Assert.assertEquals(0, response.getErrors().size());
      }
    }
  }

  @Test
  public void testEntityQueryWithFromClause() throws RecognitionException {
    Instant when = new Instant();

    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId, journalnodeTsId),
        when, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    // The query window is 30 seconds (30 * 1000 ms) from the time the metrics were generated.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30 * 1000l));
    request.setQuery("SELECT jvm_gc_rate from entity_data");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    // now check the output of the query
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // Metrics were generated for four entities, so each one should yield one jvm_gc_rate series.
    Assert.assertEquals(4, singleResponse.getTimeSeries().size());
    Assert.assertEquals("SELECT jvm_gc_rate from entity_data", singleResponse.getTsquery());

    // Every series must contain at least one data point, not just metadata.
    for (TimeSeriesStream stream: singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  @Test
  public void testBadTable() {
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(), new Instant().plus(30 * 1000l));
    request.setQuery("SELECT read_bytes from bad_table");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // now check the output of the query
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getErrors().size());
    // The error text repeats both the table name and the full query. This assertion depends on
    // that exact wording.
    Assert.assertEquals("Unknown table: 'bad_table' in 'SELECT read_bytes from bad_table'",
        singleResponse.getErrors().get(0).getMessage());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
  }

  /**
   * Holds the values that the host-fact mock returns. getHostFactReturnVal is a Long, so it may be
   * null to stub a host with no core count.
   */
  static class GetHostFactBehavior {
    public String hostId;
    public Long getHostFactReturnVal;
    public String roleId;

    public GetHostFactBehavior(String hostId, String roleId, Long getHostFactReturnVal) {
      this.hostId = hostId;
      this.roleId = roleId;
      this.getHostFactReturnVal = getHostFactReturnVal;
    }
  }
  /**
   * Builds a mocked proxy for host-fact lookups. The roles map answers only behavior.roleId, with
   * a role on behavior.hostId, and the hosts map answers only behavior.hostId, with a host
   * reporting getHostFactReturnVal cores. Any other key gets Mockito's default of null, so a
   * lookup by the wrong id shows up as a missing host rather than a wrong count.
   */
  static PollingScmProxy getScmProxyWithBehavior(GetHostFactBehavior behavior) {
    Preconditions.checkNotNull(behavior);

    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
    doReturn(behavior.getHostFactReturnVal).when(host).getNumCores();

    ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
    doReturn(behavior.hostId).when(role).getHostId();

    ReadOnlyServiceDescriptor service = mock(ReadOnlyServiceDescriptor.class);

    // The maps are mocks, not real TreeMaps, so only the stubbed get calls return anything.
    // Iterating them or calling size() gives Mockito defaults (empty or zero), not the stubbed
    // entries.
    SortedMap hosts = mock(TreeMap.class);
    SortedMap roles = mock(TreeMap.class);
    SortedMap services = mock(TreeMap.class);

    doReturn(role).when(roles).get(behavior.roleId);
    doReturn(host).when(hosts).get(eq(behavior.hostId));
    doReturn(service).when(services).get(any());

    doReturn(roles).when(descriptor).getRoles();
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(services).when(descriptor).getServices();

    return scmProxy;
  }

  /**
   * Holds the inputs for the cluster-fact mock. The expected cluster core total is numHosts *
   * coresPerHost.
   */
  static class GetClusterFactBehavior {
    public final long clusterId;
    public final long numHosts;
    public final long coresPerHost;

    public GetClusterFactBehavior(long clusterId, long numHosts, long coresPerHost) {
      this.clusterId = clusterId;
      this.numHosts = numHosts;
      this.coresPerHost = coresPerHost;
    }
  }
  /**
   * Builds a mocked proxy with one cluster and 2 * numHosts hosts under keys "0", "1", "2" and so
   * on. Even keys hold a host in the cluster with coresPerHost cores. Odd keys hold a host in
   * cluster clusterId + 1 with numHosts cores. For example, numHosts=3 and coresPerHost=4 gives
   * six hosts, and only the three even ones count, for 12 cores in the cluster.
   */
  private PollingScmProxy getScmProxyWithBehavior(GetClusterFactBehavior behavior) {
    Preconditions.checkNotNull(behavior);

    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    ReadOnlyClusterDescriptor cluster = mock(ReadOnlyClusterDescriptor.class);
    doReturn(behavior.clusterId).when(cluster).getId();
    TreeMap<Long, ReadOnlyClusterDescriptor> clusters = Maps.newTreeMap();
    clusters.put(behavior.clusterId, cluster);
    doReturn(clusters).when(descriptor).getClusters();

    ReadOnlyHostDescriptor matchingHost = mock(ReadOnlyHostDescriptor.class);
    ReadOnlyHostDescriptor nonMatchingHost = mock(ReadOnlyHostDescriptor.class);
    Map<String, ReadOnlyHostDescriptor> hosts = Maps.newTreeMap();
    // Each pass adds one matching and one non-matching host, so both kinds always appear in equal
    // numbers. The same two mock instances are reused under every key.
    for (int i = 0; i < behavior.numHosts; i++) {
      hosts.put(Integer.toString(i * 2), matchingHost);
      hosts.put(Integer.toString((i * 2) + 1), nonMatchingHost);
    }
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(behavior.clusterId).when(matchingHost).getClusterId();
    doReturn(behavior.coresPerHost).when(matchingHost).getNumCores();

    // The non-matching hosts report a different cluster id and a different core count (numHosts).
    // If they were wrongly included, the cluster total would change, so a cluster filter that
    // leaks shows up in the sum.
    doReturn(behavior.clusterId + 1).when(nonMatchingHost).getClusterId();
    doReturn(behavior.numHosts).when(nonMatchingHost).getNumCores();

    ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
    doReturn("hostId").when(role).getHostId();

    ReadOnlyServiceDescriptor service = mock(ReadOnlyServiceDescriptor.class);

    SortedMap roles = mock(TreeMap.class);
    SortedMap services = mock(TreeMap.class);

    doReturn(service).when(services).get(any());

    doReturn(roles).when(descriptor).getRoles();
    doReturn(services).when(descriptor).getServices();
    // Every rack and cluster is reported active, so no host is left out for being inactive.
    doReturn(true).when(descriptor).isActiveRack(anyString());
    doReturn(true).when(descriptor).isActiveCluster(anyString());

    return scmProxy;
  }

  @Test
  public void testMovingAverageQuery() {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(namenodeTsId), when, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30 * 1000l));
    request.setQuery("SELECT jvm_heap_used_mb, moving_avg(jvm_heap_used_mb, 300)  " +
        "WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    // now check the output of the query
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // There is one series for the raw metric and one for its moving average, in the order the
    // SELECT lists them.
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());
    Assert.assertEquals(0, response.getWarnings().size());

    // manually compute moving avg to test the one from the query handler
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    List<DataPoint> input = Lists.newArrayList();
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      // exclude "padded" data points
      if (TimeSeriesDataPointType.PADDED == dp.getType()) {
        continue;
      }
      input.add(new TestTimeSeriesFunctionDataGenerator.TestDataPoint(new Instant(dp.getTimestampMs()), dp.getValue().doubleValue()));
    }
    // The 300-second window matches the moving_avg(jvm_heap_used_mb, 300) argument in the query.
    // Both numbers must change together.
    double weightedAvg = computeMovingAverage(input, Duration.standardSeconds(300));
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    // Only the final point of the moving-average series is compared, within a tolerance of 1e-5 to
    // allow for floating-point differences.
    Assert.assertEquals(weightedAvg, Iterables.getLast(ts2.getData()).getValue().doubleValue(), 0.00001);
  }
}
