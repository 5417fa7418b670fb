package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.google.common.collect.ImmutableList;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  /**
   * HOURLY is the partition rollup used for stored data in these tests. Results are still expected
   * to report RAW, because raw points are generated.
   */
  @Override
  protected PartitionDesignator.PartitionRollup getDefaultPartitionRollup() {
    return PartitionDesignator.PartitionRollup.HOURLY;
  }

  @Test
  public void testSingleNoEntityQuery() throws RecognitionException {
    Instant when = new Instant();
    generateMetrics(
        ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId,
            journalnodeTsId),
        when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    // The query window is 30 seconds long (30 * 1000 ms) and starts at the time the metrics were
    // generated, so the generated points fall inside it.
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    request.setQuery("SELECT jvm_gc_rate");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // One stream for each of the four roles given metrics above. jvm_gc_rate is queried while only
    // jvm_gc_count was generated, so the rate is expected to come from the count.
    Assert.assertEquals(4, singleResponse.getTimeSeries().size());
    Assert.assertEquals("SELECT jvm_gc_rate", singleResponse.getTsquery());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
      // Since the raw data points were generated, it should have RAW
      // rollup.
      Assert.assertEquals("RAW", stream.getMetadata().getRollup());
    }
  }

  @Test
  public void testEntitiesNoMetrics() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId,
            journalnodeTsId),
        when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    request.setQuery("SELECT * WHERE roleType=DATANODE and category = ROLE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // A SELECT * returns one stream for every metric the schema defines for the source at
    // CDH5_0_0, not only the generated jvm_gc_count, so the expected count follows the schema.
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "DATANODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30 * 1000));
    }

    // Again, but with metrics belonging to different roles.
    request.setQuery("SELECT * WHERE roleType=JOURNALNODE OR entityName=role_x");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "JOURNALNODE", CdhReleases.CDH5_0_0).size() +
        MetricSchema.getCurrentSchema().getMetricInfoForSource(
            "NAMENODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30 * 1000));
    }

    // Again, but with some matching roles and some not.
    request.setQuery("SELECT * WHERE category=ROLE OR entityName=unknown_entity");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    TimeSeriesWarning warning =
        (TimeSeriesWarning)singleResponse.getWarnings().get(0);
    Assert.assertTrue(warning.getMessage().contains("entityName = \"unknown_entity\""));
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "DATANODE", CdhReleases.CDH5_0_0).size() +
        MetricSchema.getCurrentSchema().getMetricInfoForSource(
            "NAMENODE", CdhReleases.CDH5_0_0).size() +
        MetricSchema.getCurrentSchema().getMetricInfoForSource(
            "JOURNALNODE", CdhReleases.CDH5_0_0).size() +
        MetricSchema.getCurrentSchema().getMetricInfoForSource(
            "SECONDARYNAMENODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30 * 1000));
    }
  }

  @Test
  public void testSelectStarMultiVersions() throws RecognitionException {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));

    // SELECT *, cluster with id 1, which corresponds to version CDH5, should
    // match CM major version 5.
    request.setQuery("SELECT * WHERE category = CLUSTER and clusterId = 1");
    // No metrics are generated in this test, yet one stream per applicable metric is still
    // expected. Streams are counted by metric, so empty streams still count.
    TimeSeriesQueryRequestHandler handler =
        createQueryRequestHandler(request, 20000);
    TimeSeriesQueryResponse response = handler.getResponse();
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "CLUSTER", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());

    // SELECT *, cluster with id 2, which corresponds to version CDH4, should
    // match CM major version 4.
    request.setQuery("SELECT * WHERE category = CLUSTER and clusterId = 2");
    handler = createQueryRequestHandler(request, 20000);
    response = handler.getResponse();
    singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "CLUSTER", CdhReleases.CDH4_0_0).size(),
        singleResponse.getTimeSeries().size());

    // SELECT * for entity type CM major version 5, but no clusterId so we
    // expect to query for metric applicabile across all versions.
    request.setQuery("SELECT * WHERE category = RACK");
    handler = createQueryRequestHandler(request, 20000);
    response = handler.getResponse();
    singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    int rackSmonMetrics = 0;
    // Counts only RACK metrics that apply to the platform version of the RACK entity type. With no
    // clusterId in the query, the result must be this subset and not the metrics for any one
    // release.
    for (MetricInfo metric :
        MetricSchema.getCurrentSchema().getMetricInfoForSource("RACK")) {
      if (metric.appliesToPlatformVersion(TimeSeriesEntityType.fromString("RACK"))) {
        rackSmonMetrics++;
      }
    }
    // We expect to get the intersection of Service Monitoring metrics for this
    // entity category (i.e. applicable to all versions of CM) and all versions,
    // since the query has no clusterId.
    Assert.assertEquals(rackSmonMetrics, singleResponse.getTimeSeries().size());
  }

  /**
   * Re-runs the expression from a returned stream's metadata as a query of its own over the same
   * window. It must come back as exactly one stream, with no warnings or errors, and with the same
   * points as the original. This checks that the expression names its series exactly.
   */
  private void validateReturnedQuery(TimeSeriesStream stream,
      Instant startTime, Instant endTime) throws RecognitionException {
    // Query the same time series by its exact name, verify we get the
    // same results.
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, endTime);
    // The expression comes from the handler's own output, so a change in how expressions are
    // rendered shows up here as a parse failure or a count other than one.
    request.setQuery(stream.getMetadata().getExpression().getExpression());
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    assertTwoTimeSeriesEqual(stream, singleResponse.getTimeSeries().get(0));
  }

  /**
   * Compares point by point and in order, so both streams must list their points in the same
   * order. Timestamp, value and type must all match.
   */
  private void assertTwoTimeSeriesEqual(TimeSeriesStream source,
      TimeSeriesStream other) {
    Assert.assertEquals(source.getData().size(), other.getData().size());
    for (int i = 0; i < source.getData().size(); i++) {
      TimeSeriesDataPoint sourceDp = source.getData().get(i);
      TimeSeriesDataPoint otherDp = other.getData().get(i);
      Assert.assertEquals(sourceDp.getTimestampMs(), otherDp.getTimestampMs());
      Assert.assertEquals(sourceDp.getValue(), otherDp.getValue());
      Assert.assertEquals(sourceDp.getType(), otherDp.getType());
    }
  }

  @Test
  public void testMultipleQueries() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId,
            journalnodeTsId),
        when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    // The two queries are separated by ';'. Each one gets its own single response, in the order
    // written.
    request.setQuery("SELECT * WHERE roleType=DATANODE and category = ROLE" +
        ";SELECT * WHERE entityName=role_x");
    // A limit of 2000 is well above the combined number of datanode and namenode streams, so
    // neither response is cut short.
    TimeSeriesQueryRequestHandler handler =
        createQueryRequestHandler(request, 2000);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(2, response.getResponses().size());
    TimeSeriesSingleQueryResponse firstResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    TimeSeriesSingleQueryResponse secondResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(1);

    // The first query should return metrics about the datanode, the second
    // should return metrics about the namenode role_x. There should be no
    // warnings or errors in the first response.
    Assert.assertEquals(0, firstResponse.getWarnings().size());
    Assert.assertEquals(0, firstResponse.getErrors().size());
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "DATANODE", CdhReleases.CDH5_0_0).size(),
        firstResponse.getTimeSeries().size());
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "NAMENODE", CdhReleases.CDH5_0_0).size(),
        secondResponse.getTimeSeries().size());

    // Now, do two queries where one asks for a bogus entityName.
    request.setQuery("SELECT * where category=ROLE" +
        "; SELECT * WHERE entityName=unknown_entity");
    // The second query alone matches nothing, so it reports a warning. The first response remains
    // warning-free, which shows that warnings stay with the query that caused them.
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(2, response.getResponses().size());
    firstResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, firstResponse.getWarnings().size());
    secondResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(1);
    Assert.assertEquals(1, secondResponse.getWarnings().size());
    TimeSeriesWarning warning =
        (TimeSeriesWarning)secondResponse.getWarnings().get(0);
    Assert.assertTrue(warning.getMessage().contains("entityName = \"unknown_entity\""));

    // The first query should return all the role entities: namenode,
    // datanode, secondary namenode and journalnode.
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "DATANODE", CdhReleases.CDH5_0_0).size() +
        MetricSchema.getCurrentSchema().getMetricInfoForSource(
            "NAMENODE", CdhReleases.CDH5_0_0).size() +
        MetricSchema.getCurrentSchema().getMetricInfoForSource(
            "SECONDARYNAMENODE", CdhReleases.CDH5_0_0).size() +
        MetricSchema.getCurrentSchema().getMetricInfoForSource(
            "JOURNALNODE", CdhReleases.CDH5_0_0).size(),
        firstResponse.getTimeSeries().size());
  }

  @Test
  public void testMultipleQueriesLimit() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(datanodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    String query = "SELECT jvm_gc_rate where roleType = DATANODE"
        + " and category = ROLE";
    // We query the same query several times, so verify we apply the limit
    // across all the responses. Set the limit to 2 time series.
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    // Three copies of a query that each yields one datanode stream: with a limit of 2, the first
    // two responses use up the limit and the third query is dropped entirely rather than returned
    // empty.
    request.setQuery(query + ";" + query + ";" + query);
    TimeSeriesQueryRequestHandler handler =
        createQueryRequestHandler(request, 2);
    TimeSeriesQueryResponse response = handler.getResponse();
    // Only the first two queries fit within the limit, and a warning is
    // added for the rest.
    Assert.assertEquals(2, response.getResponses().size());
    // The dropped third query is reported as a warning on the whole response, not on either single
    // response, so each kept response still has exactly one stream.
    Assert.assertEquals(1, response.getWarnings().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesSingleQueryResponse singleResponse2 =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(1);
    Assert.assertEquals(1, singleResponse2.getTimeSeries().size());
  }

  /**
   * Builds a handler with an explicit stream limit, counted in time series across all queries of
   * the request, not per query. Tests that need the limit to cut results off pass a small value
   * such as 2; tests that only need every result pass a large one such as 20000.
   */
  private TimeSeriesQueryRequestHandler createQueryRequestHandler(
      TimeSeriesQueryRequest request, int streamLimit) {
    return new TimeSeriesQueryRequestHandler(request, tsStore, ldbSubjectRecordStore,
        queryManager, yarnApplicationManager,
        FirehosePipeline.PipelineType.SERVICE_MONITORING,
        new TimeSeriesRequestOptions(streamLimit), scmProxy);
  }

  @Test
  public void testMetricsWithEntities() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId,
            journalnodeTsId),
        when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    request.setQuery("SELECT jvm_gc_rate WHERE roleType=DATANODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // We should see a single query response with only metrics about the
    // datanode, thus only the datanode timeseries id
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }

    // For the next query, we should see two timeseries: one from the datanode
    // and one from role_x.  Both timeseries should have some elements in their
    // timeseries.
    request.setQuery("SELECT jvm_gc_rate WHERE roleType=DATANODE "
        + "or entityName=role_x");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses()
        .get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }

    // For the next query, also add a filter where the requested entity is
    // unknown. We should get back one warning about this, as well as the
    // time series of all four roles.
    request.setQuery("SELECT jvm_gc_rate WHERE category=ROLE "
        + "or entityName=unknown_entity");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    TimeSeriesWarning warning =
        (TimeSeriesWarning)singleResponse.getWarnings().get(0);
    Assert.assertTrue(warning.getMessage().contains("entityName = \"unknown_entity\""));
    Assert.assertEquals(4, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  @Test
  public void testOneBadMetric() throws RecognitionException {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    // The first selected expression combines a known metric with an unknown one. The whole
    // expression fails and is reported by its full text, not just the bad part. Each failing
    // expression gives one error, in select order, so this yields two errors.
    request.setQuery("SELECT jvm_gc_rate + badMetric1, badMetric2");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    Assert.assertEquals(2, singleResponse.getErrors().size());
    TimeSeriesError error = singleResponse.getErrors().get(0);
    Assert.assertEquals("jvm_gc_rate + badMetric1", error.getMessage());
    TimeSeriesError error2 = singleResponse.getErrors().get(1);
    Assert.assertEquals("badMetric2", error2.getMessage());
  }

  @Test
  public void testComplexWhereQuery() throws RecognitionException {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    // Parenthesised AND groups joined by OR return the union of the datanode role metrics and the
    // HDFS service metrics, with no overlap counted twice.
    request.setQuery("SELECT * WHERE (category = ROLE and roleType=DATANODE) "
        + "OR (category = SERVICE and serviceType=HDFS)");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    int numExpectedResults = MetricSchema.getCurrentSchema().
        getMetricInfoForSource("DATANODE", CdhReleases.CDH5_0_0).size();
    numExpectedResults += MetricSchema.getCurrentSchema()
        .getMetricInfoForSource("HDFS", CdhReleases.CDH5_0_0).size();
    Assert.assertEquals(numExpectedResults,
        singleResponse.getTimeSeries().size());
  }

  /**
   * Holds one canned answer for a host fact lookup: the host and role it applies to, and the value
   * to return. The value may be null.
   */
  static class GetHostFactBehavior {
    public String hostId;
    public Long getHostFactReturnVal;
    public String roleId;

    public GetHostFactBehavior(String hostId, String roleId,
        Long getHostFactReturnVal) {
      this.hostId = hostId;
      this.roleId = roleId;
      this.getHostFactReturnVal = getHostFactReturnVal;
    }
  }

  /**
   * Holds the cluster size to report for one cluster id: the number of hosts and the cores per
   * host.
   */
  static class GetClusterFactBehavior {
    public final long clusterId;
    public final long numHosts;
    public final long coresPerHost;

    public GetClusterFactBehavior(long clusterId, long numHosts,
        long coresPerHost) {
      this.clusterId = clusterId;
      this.numHosts = numHosts;
      this.coresPerHost = coresPerHost;
    }
  }

  /**
   * Holds whether a given entity should report as active, along with the name of the attribute the
   * check predicates on.
   */
  static class IsActiveBehavior {
    public final TimeSeriesMetadataStore.TimeSeriesEntity entity;
    public final boolean shouldBeActive;
    public final String attributeNameToPredicateOn;

    public IsActiveBehavior(TimeSeriesMetadataStore.TimeSeriesEntity tsid,
        boolean shouldBeActive, String attributeNameToPredicateOn) {
      this.entity = tsid;
      this.shouldBeActive = shouldBeActive;
      this.attributeNameToPredicateOn = attributeNameToPredicateOn;
    }
  }
}
