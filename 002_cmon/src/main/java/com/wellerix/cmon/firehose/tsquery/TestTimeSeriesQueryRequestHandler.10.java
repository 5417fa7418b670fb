package com.wellerix.cmon.firehose.tsquery;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  @Test
  public void testCrossEntityAggregateDistributionQueryNameService() throws Exception {
    // The query names this service, so it is registered first so the handler can find it.
    TimeSeriesEntityBuilder.getOrCreateService(tsStore, "hdfs-1:ns1", "hdfs-1", "HDFS", 1L);

    Instant start = Instant.now();
    // Each related-query test uses a 30-second window. No data is written, because only the
    // related query text is checked.
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // The derived metric total_fd_open_across_datanodes should produce a related query over the
    // per-datanode fd_open values. That query must be narrowed to this service's name, taken from
    // the service registered above.
    tswr.setQuery("SELECT total_fd_open_across_datanodes where category = service and serviceName = hdfs-1:ns1");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // The related query text is compared as an exact string. Any change in spacing, casing or
    // quoting in the generated query breaks this assertion.
    Assert.assertEquals("select last(fd_open) where category = role and serviceType = " +
        "HDFS and roleType = DATANODE " + "and serviceName = \"hdfs-1\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testCrossEntityAggregateDistributionQueryRack() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // With only a rack category given, the related query is narrowed by rackId instead of by
    // service name.
    tswr.setQuery("SELECT total_fd_open_across_datanodes where category = rack");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals("select last(fd_open) where category = role and serviceType = " +
        "HDFS and roleType = DATANODE " + "and rackId = \"rackId\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testCrossEntityAggregateDistributionQueryCluster() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // The cluster filter value is expected to carry straight into the related query as clusterId =
    // "2".
    tswr.setQuery("SELECT total_fd_open_across_datanodes where category = cluster and clusterId = \"2\"");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals("select last(fd_open) where category = role and serviceType = " +
        "HDFS and roleType = DATANODE " + "and clusterId = \"2\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testCrossEntityAggregateDistributionQueryHnamespace() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // For HBase, the related query targets the HREGION category and is scoped by both serviceName
    // and hnamespaceName.
    tswr.setQuery("SELECT stores_across_hregions where category = hnamespace");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals("select last(stores) where category = HREGION and " +
        "serviceName = \"hbase1\" and hnamespaceName = \"hnamespace\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testCrossEntityAggregateDistributionQueryHtable() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // This matches the hnamespace case, but the scope is htableName instead.
    tswr.setQuery("SELECT stores_across_hregions where category = htable");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals("select last(stores) where category = HREGION and " +
        "serviceName = \"hbase1\" and htableName = \"htable\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testCrossEntityAggregateDistributionQueryCachePool() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // The related query for a cache pool goes down to HDFS_CACHE_DIRECTIVE. It needs three scopes:
    // the service, the nameservice and the pool.
    tswr.setQuery("SELECT files_cached_across_hdfs_cache_directives where category = hdfs_cache_pool");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals("select last(files_cached) where category = HDFS_CACHE_DIRECTIVE and " +
        "serviceName = \"hdfs1\" and nameserviceName = \"nameserviceName\" and poolName = \"hdfsPoolName\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testCrossEntityAggregateDistributionQuerySolrCollection() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // For a collection, the related query lists the SOLR_REPLICA entities within that collection.
    tswr.setQuery("SELECT deleted_docs_across_solr_replicas where category = solr_collection");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals("select last(deleted_docs) where category = SOLR_REPLICA and " +
        "serviceName = \"solr1\" and solrCollectionName = \"collectionName\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testCrossEntityAggregateDistributionQuerySolrShard() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // A shard adds solrShardName to the collection scope. The service name expected here differs
    // from the one in the collection case.
    tswr.setQuery("SELECT deleted_docs_across_solr_replicas where category = solr_shard");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals("select last(deleted_docs) where category = SOLR_REPLICA and " +
        "serviceName = \"serviceName\" and solrCollectionName = \"collectionName\" and solrShardName = \"shardName\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  @Test
  public void testScalarsDivisionOrdering() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(28000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start.plus(1000), end);
    // Neither operand is a metric, so the result comes from the constants alone. 50 / 100 must
    // give 0.5; getting 2 would mean the operands were evaluated in reverse.
    tswr.setQuery("SELECT 50 / 100 WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // A scalar-only expression yields 2 points over this window, unlike the 28 a stored metric
    // yields for the same window.
    Assert.assertEquals(2, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(0.5, dp.getValue(), 0.0001);
    }
  }

  @Test
  public void testScalarsSubstractionOrdering() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(28000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start.plus(1000), end);
    // Subtraction is not commutative, so 100 - 50 must give 50 and not -50.
    tswr.setQuery("SELECT 100 - 50 WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);

    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals(2, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(50, dp.getValue(), 0.0001);
    }
  }

  @Test
  public void testScalarStreamDivisionOrdering() {
    Instant start = Instant.now();
    MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb");
    // A constant 100 is written for the namenode, so both queries below have a fixed expected
    // result: 100 / 50 = 2 and 200 / 100 = 2.
    generateMetrics(ImmutableList.of(namenodeTsId), start, mInfo, 100D);

    Instant end = start.plus(28000);
    // The window runs from start+1000 to start+28000, and the test expects 28 points from it. If
    // either bound changes, the count asserted below changes with it.
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start.plus(1000), end);
    tswr.setQuery("SELECT jvm_heap_used_mb / 50 WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals(28, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(2, dp.getValue(), 0.0001);
    }

    // Here the scalar is the left operand. A result of 2 rather than 0.5 shows that the scalar
    // stays the numerator when it comes before the stream.
    tswr.setQuery("SELECT 200 / jvm_heap_used_mb WHERE category = ROLE and roleType=NAMENODE");
    handler = createRequestHandler(tswr);
    response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals(28, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(2, dp.getValue(), 0.0001);
    }
  }

  @Test
  public void testStreamsOrdering() throws RecognitionException {
    Instant start = Instant.now();
    MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb");
    // Used heap is written once per second for 30 seconds at a constant 100.
    for (int ii = 0; ii < 30; ++ii ) {
      tsStore.write(namenodeTsId, start.plus(ii * 1000), ImmutableMap.of(mInfo, 100D));
    }
    mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_committed_mb");
    // The committed metric is written only every other second
    for (int ii = 0; ii < 30; ++ii ) {
      // Only odd offsets (1, 3, ..., 29) get a committed point, which gives 15 points against 30
      // for used.
      if (ii % 2 != 0) {
        tsStore.write(namenodeTsId, start.plus(ii * 1000), ImmutableMap.of(mInfo, 50D));
      }
    }

    Instant end = start.plus(30000);
    TimeSeriesQueryRequest tswr = newTimeSeriesQueryRequest(start, end);
    // The two operands have different sample sets: used has a point every second, committed only
    // on odd seconds. Each returned point is checked for exactly 100 / 50 = 2, so a mismatched
    // pairing or a missing operand would show up as a different value.
    tswr.setQuery("SELECT jvm_heap_used_mb / jvm_heap_committed_mb WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(tswr);

    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // Only a non-empty result is required, not a count, because the uneven committed series makes
    // the number of output points depend on how the two streams line up.
    Assert.assertTrue(ts1.getData().size() > 0);
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      double valueExpr1 = dp.getValue();
      Assert.assertEquals(2D, valueExpr1, 0.001);
    }

    // Swapping the operands must swap the result to 50 / 100 = 0.5. This shows the division keeps
    // left and right in order rather than treating the two streams as interchangeable.
    tswr.setQuery("SELECT jvm_heap_committed_mb / jvm_heap_used_mb WHERE category = ROLE and roleType=NAMENODE");
    handler = createRequestHandler(tswr);
    response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    resp = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    ts1 = resp.getTimeSeries().get(0);

    Assert.assertTrue(ts1.getData().size() > 0);
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      double valueExpr1 = dp.getValue();
      Assert.assertEquals(0.5D, valueExpr1, 0.001);
    }
  }
}
