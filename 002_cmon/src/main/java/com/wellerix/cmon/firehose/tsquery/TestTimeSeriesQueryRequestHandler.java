/*
 * Exercises TimeSeriesQueryRequestHandler end to end. Each test writes data for entities held by
 * the inherited TimeSeriesQueryTestBase fixture (tsStore, namenodeTsId and its siblings), builds a
 * TimeSeriesQueryRequest with a window and tsquery text, then builds a handler and inspects the
 * TimeSeriesQueryResponse. Results are checked at two levels: request-wide errors and warnings,
 * and one TimeSeriesSingleQueryResponse per query with its streams, warnings, errors and
 * metric-filter data. Static helpers build Mockito PollingScmProxy mocks whose descriptor maps
 * decide host facts, cluster facts and activity. Many tests reuse one mutable request, so a
 * handler must be built after the setQuery it is meant to run.
 */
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import org.joda.time.Duration;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.google.common.collect.Sets;
import java.util.List;
import java.util.Set;
import org.joda.time.DateTime;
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
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import static com.wellerix.cmon.MetricSchema.getCurrentSchema;
import static org.mockito.Mockito.when;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.firehose.nozzle.CrossEntityMetadata;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  /**
   * Overrides the base-class hook so this suite's store is partitioned with the HOURLY rollup.
   */
  @Override
  protected PartitionDesignator.PartitionRollup getDefaultPartitionRollup() {
    return PartitionDesignator.PartitionRollup.HOURLY;
  }

  /**
   * A query with no WHERE clause returns a stream for every entity that has data for the metric.
   * generateMetrics writes jvm_gc_count on the four role fixtures, and the test expects
   * jvm_gc_rate streams for all four. So the rate is served from count data, with no warnings or
   * errors.
   */
  @Test
  public void testSingleNoEntityQuery() throws RecognitionException {
    // A single Instant anchors both the written data and the request window, so the window starts
    // exactly at the first written point.
    Instant when = new Instant();
    generateMetrics(
        ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId,
            journalnodeTsId),
        when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    // The window covers 30 000 ms from the first written point; the same span recurs across most
    // tests.
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    request.setQuery("SELECT jvm_gc_rate");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // One tsquery in the request gives exactly one single-query response.
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // Four streams, one per role fixture given jvm_gc_count; entities without data contribute none
    // to an unfiltered query.
    Assert.assertEquals(4, singleResponse.getTimeSeries().size());
    // getTsquery echoes the query text unchanged, not a normalized form.
    Assert.assertEquals("SELECT jvm_gc_rate", singleResponse.getTsquery());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
      // Since the raw data points were generated, it should have RAW
      // rollup.
      Assert.assertEquals("RAW", stream.getMetadata().getRollup());
    }
  }

  /**
   * SELECT * expands to every metric the schema lists for the matched entity's source. So the
   * expected stream counts come from MetricSchema.getMetricInfoForSource at CdhReleases.CDH5_0_0
   * for each matched role type, not from the written data. Every returned stream is then
   * round-tripped through validateReturnedQuery.
   */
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
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // One stream per DATANODE metric of the single datanode entity: the count equals that source's
    // schema list at the given version.
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "DATANODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    // Each stream's canonical expression must return the same data when queried alone; see
    // validateReturnedQuery.
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30 * 1000));
    }

    // Again, but with metrics belonging to different roles.
    request.setQuery("SELECT * WHERE roleType=JOURNALNODE OR entityName=role_x");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        response.getResponses().get(0);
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
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // An unmatched branch is a warning, not an error, so the rest of the query still runs.
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    TimeSeriesWarning warning =
        singleResponse.getWarnings().get(0);
    // The warning text holds the filter rewritten with spaces and a quoted value, whatever spacing
    // the query used.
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

  /**
   * SELECT * takes its metric list from the version tied to the entity's cluster. The fixture's
   * cluster 1 and cluster 2 map to different CdhReleases constants. A query without clusterId
   * counts only metrics that apply across platform versions. No data is written, so only stream
   * counts are checked.
   */
  @Test
  public void testSelectStarMultiVersions() throws RecognitionException {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));

    // SELECT *, cluster with id 1, which corresponds to version CDH5, should
    // match CM major version 5.
    request.setQuery("SELECT * WHERE category = CLUSTER and clusterId = 1");
    // The stream limit of 20000 is far above any metric list here, so the count is never cut by
    // the limit.
    TimeSeriesQueryRequestHandler handler =
        createQueryRequestHandler(request, 20000);
    TimeSeriesQueryResponse response = handler.getResponse();
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "CLUSTER", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());

    // SELECT *, cluster with id 2, which corresponds to version CDH4, should
    // match CM major version 4.
    request.setQuery("SELECT * WHERE category = CLUSTER and clusterId = 2");
    handler = createQueryRequestHandler(request, 20000);
    response = handler.getResponse();
    singleResponse =
        response.getResponses().get(0);
    // Cluster 2 expects the CDH4_0_0 metric list for CLUSTER; its size differs from the CDH5_0_0
    // list, which shows the version really is chosen per cluster.
    Assert.assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource(
        "CLUSTER", CdhReleases.CDH4_0_0).size(),
        singleResponse.getTimeSeries().size());

    // SELECT * for entity type CM major version 5, but no clusterId so we
    // expect to query for metric applicabile across all versions.
    request.setQuery("SELECT * WHERE category = RACK");
    // RACK entities carry no clusterId in this query, so no single version applies.
    handler = createQueryRequestHandler(request, 20000);
    response = handler.getResponse();
    singleResponse =
        response.getResponses().get(0);
    // Counts the RACK metrics whose appliesToPlatformVersion accepts the RACK entity type; that
    // count is the expected number of streams for a query without clusterId.
    int rackSmonMetrics = 0;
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
   * Round-trip check. Each stream's metadata carries a canonical tsquery naming exactly that
   * stream. Re-running it over the same window must give one stream, no warnings or errors, and
   * identical points. It builds a fresh request, so the caller's shared request keeps its query.
   */
  private void validateReturnedQuery(TimeSeriesStream stream,
      Instant startTime, Instant endTime) throws RecognitionException {
    // Query the same time series by its exact name, verify we get the
    // same results.
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, endTime);
    // The canonical expression is a full tsquery with its own WHERE clause; it is run as is,
    // without editing.
    request.setQuery(stream.getMetadata().getExpression().getExpression());
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // Exactly one stream: the canonical expression must identify one entity and one metric, even
    // when the original query matched many.
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    assertTwoTimeSeriesEqual(stream, singleResponse.getTimeSeries().get(0));
  }

  /**
   * Compares by index, so both streams must be in the same order and of equal size. Timestamp,
   * value and point type must match exactly; values are compared as objects, with no tolerance.
   */
  private void assertTwoTimeSeriesEqual(TimeSeriesStream source,
      TimeSeriesStream other) {
    Assert.assertEquals(source.getData().size(), other.getData().size());
    // The size check above comes first, so get(i) on the other stream cannot run past its end.
    for (int i = 0; i < source.getData().size(); i++) {
      TimeSeriesDataPoint sourceDp = source.getData().get(i);
      TimeSeriesDataPoint otherDp = other.getData().get(i);
      Assert.assertEquals(sourceDp.getTimestampMs(), otherDp.getTimestampMs());
      Assert.assertEquals(sourceDp.getValue(), otherDp.getValue());
      Assert.assertEquals(sourceDp.getType(), otherDp.getType());
    }
  }

  /**
   * Semicolons split one request into several tsqueries. The response holds one
   * TimeSeriesSingleQueryResponse per query, in query order, each with its own warnings and
   * errors.
   */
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
    // The two queries are joined with no space around the semicolon, which the splitter accepts.
    request.setQuery("SELECT * WHERE roleType=DATANODE and category = ROLE" +
        ";SELECT * WHERE entityName=role_x");
    // A limit of 2000 leaves room for both SELECT * result sets, since the limit is shared by all
    // queries in the request (see testMultipleQueriesLimit).
    TimeSeriesQueryRequestHandler handler =
        createQueryRequestHandler(request, 2000);
    TimeSeriesQueryResponse response = handler.getResponse();
    // One single response per tsquery, in the order written.
    Assert.assertEquals(2, response.getResponses().size());
    TimeSeriesSingleQueryResponse firstResponse =
        response.getResponses().get(0);
    TimeSeriesSingleQueryResponse secondResponse =
        response.getResponses().get(1);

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
    // Warnings stay with the query that caused them: the first response is clean and the second
    // carries the unmatched entityName warning.
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(2, response.getResponses().size());
    firstResponse = response.getResponses().get(0);
    Assert.assertEquals(0, firstResponse.getWarnings().size());
    secondResponse = response.getResponses().get(1);
    // The bogus entity is the whole of the second query's WHERE, so its single response has the
    // warning and, going by the first query, no matching streams.
    Assert.assertEquals(1, secondResponse.getWarnings().size());
    TimeSeriesWarning warning =
        secondResponse.getWarnings().get(0);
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

  /**
   * The stream limit is shared across all queries in a request. Each copy returns one datanode
   * stream, so with a limit of 2 the first two queries use it up and the third is dropped. The
   * result is two single responses plus one warning on the request-level response, not on a single
   * response.
   */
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
    // Three identical queries joined by semicolons; each alone yields one stream.
    request.setQuery(query + ";" + query + ";" + query);
    // A limit of 2 admits exactly two one-stream queries, 1 + 1 = 2; the third would make 3.
    TimeSeriesQueryRequestHandler handler =
        createQueryRequestHandler(request, 2);
    TimeSeriesQueryResponse response = handler.getResponse();
    // Only the first two queries fit within the limit, and a warning is
    // added for the rest.
    Assert.assertEquals(2, response.getResponses().size());
    // The limit warning sits at the request level, because no single response exists for the
    // dropped query.
    Assert.assertEquals(1, response.getWarnings().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesSingleQueryResponse singleResponse2 =
        response.getResponses().get(1);
    Assert.assertEquals(1, singleResponse2.getTimeSeries().size());
  }

  /**
   * Builds the handler directly so a test can choose the stream limit through
   * TimeSeriesRequestOptions. It wires the inherited tsStore, ldbSubjectRecordStore, queryManager,
   * yarnApplicationManager and scmProxy and always uses the SERVICE_MONITORING pipeline. Tests
   * that do not care about the limit use the inherited createRequestHandler instead.
   */
  private TimeSeriesQueryRequestHandler createQueryRequestHandler(
      TimeSeriesQueryRequest request, int streamLimit) {
    return new TimeSeriesQueryRequestHandler(request, tsStore, ldbSubjectRecordStore,
        queryManager, yarnApplicationManager,
        FirehosePipeline.PipelineType.SERVICE_MONITORING,
        new TimeSeriesRequestOptions(streamLimit), scmProxy);
  }

  /**
   * Entity filters restrict a named metric to the matching entities. roleType=DATANODE gives one
   * stream, OR-ing role_x gives two, and category=ROLE gives all four roles even when a second OR
   * branch matches nothing and adds a warning.
   */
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
    // Unlike SELECT *, a named metric gives one stream per matching entity, so the count follows
    // entities rather than the schema.
    request.setQuery("SELECT jvm_gc_rate WHERE roleType=DATANODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // We should see a single query response with only metrics about the
    // datanode, thus only the datanode timeseries id
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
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
    // role_x, the namenode, adds a second stream; the handler is rebuilt because the query
    // changed.
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses()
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
    // The unknown entity branch contributes nothing but a warning; the ROLE branch still yields
    // all four role streams.
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    TimeSeriesWarning warning =
        singleResponse.getWarnings().get(0);
    Assert.assertTrue(warning.getMessage().contains("entityName = \"unknown_entity\""));
    // Four streams: the four role fixtures that had jvm_gc_count written.
    Assert.assertEquals(4, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  /**
   * Each comma-separated select item is validated on its own. An unknown metric anywhere in an
   * item fails the whole item, so jvm_gc_rate + badMetric1 gives an error whose message is the
   * full item text, and badMetric2 gives a second. Errors come in select-item order.
   */
  @Test
  public void testOneBadMetric() throws RecognitionException {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    // No data is written; metric names are rejected by lookup, not for lack of data.
    request.setQuery("SELECT jvm_gc_rate + badMetric1, badMetric2");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(2, singleResponse.getErrors().size());
    TimeSeriesError error = singleResponse.getErrors().get(0);
    // The message keeps the item's own spacing, jvm_gc_rate + badMetric1, not just the unknown
    // name.
    Assert.assertEquals("jvm_gc_rate + badMetric1", error.getMessage());
    TimeSeriesError error2 = singleResponse.getErrors().get(1);
    Assert.assertEquals("badMetric2", error2.getMessage());
  }

  /**
   * Parenthesized AND groups joined by OR give the union of the DATANODE role metrics and the HDFS
   * service metrics. The expected count is the sum of both schema lists at CDH5_0_0, so no data
   * needs writing.
   */
  @Test
  public void testComplexWhereQuery() throws RecognitionException {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(when, when.plus(30 * 1000));
    request.setQuery("SELECT * WHERE (category = ROLE and roleType=DATANODE) "
        + "OR (category = SERVICE and serviceType=HDFS)");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    // Starts from the DATANODE list; the HDFS service list is added next, matching the two OR
    // branches.
    int numExpectedResults = MetricSchema.getCurrentSchema().
        getMetricInfoForSource("DATANODE", CdhReleases.CDH5_0_0).size();
    numExpectedResults += MetricSchema.getCurrentSchema()
        .getMetricInfoForSource("HDFS", CdhReleases.CDH5_0_0).size();
    Assert.assertEquals(numExpectedResults,
        singleResponse.getTimeSeries().size());
  }

  /**
   * Parameters for the host-fact mock built by getScmProxyWithBehavior. The role named roleId maps
   * to a role whose host id is hostId, and that host reports getHostFactReturnVal as its core
   * count. Any other role or host lookup returns null from the mocked maps.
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
   * Parameters for the cluster-fact mock. numHosts hosts in clusterId each report coresPerHost
   * cores, next to numHosts decoy hosts in clusterId + 1. With (1, 2, 5) a cluster-wide core count
   * is 2 × 5 = 10.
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
   * Parameters for the activity mock: whether entity, or the entity named by one of its
   * attributes, is present in the mocked descriptor. attributeNameToPredicateOn is null when the
   * entity's own type decides the lookup. Otherwise it names the host id, role name or service
   * name attribute through which activity follows a parent entity.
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


  /**
   * Stream arithmetic is applied point by point on aligned points. The three streams come back in
   * select order with equal sizes, so at each index the first must equal (used + committed) ×
   * used, within 0.001.
   */
  @Test
  public void testComplexSelectQuery() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_committed_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    // The select list carries irregular spacing inside and between items; the parser must ignore
    // it.
    request.setQuery("SELECT (jvm_heap_used_mb + jvm_heap_committed_mb) *" +
      "  jvm_heap_used_mb, jvm_heap_used_mb, jvm_heap_committed_mb  " +
      "WHERE category = ROLE and roleType=NAMENODE");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    // One stream per select item for the single namenode entity, in select order.
    assertEquals(3, singleResponse.getTimeSeries().size());
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    TimeSeriesStream ts3 = singleResponse.getTimeSeries().get(2);
    assertTrue(ts1.getData().size() > 0);
    int index = 0;
    // index walks ts2 and ts3 together with ts1, which relies on all three having the same
    // timestamps.
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double valueExpr1 = dp.getValue();
      double valueExpr2 = ts2.getData().get(index).getValue();
      double valueExpr3 = ts3.getData().get(index).getValue();
      assertEquals((valueExpr2 + valueExpr3) * valueExpr2, valueExpr1, 0.001);
      index++;
    }
  }

  /**
   * dt() yields the per-second rate of change of its argument. Thirty points are written one
   * second apart, value 0 first and then random values. The window covers seconds 1 through 28, so
   * the raw stream and its derivative each hold 28 points.
   */
  @Test
  public void testDerivativesAndPadding() throws RecognitionException {
    Instant when = Instant.now();
    MetricInfo minfo =
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb");

    // Write thirty seconds' worth of data directly with the tstore to make it easier
    // to test the derivatives
    double value = 0;
    // Writes through tsStore directly, not generateMetrics, so the spacing is exactly one second
    // and known to the assertions below.
    for (int ii = 0; ii < 30; ii++) {
      tsStore.write(namenodeTsId,
                    when.plus(ii * 1000),
                    ImmutableMap.of(minfo, value));
      // The value is updated after the write, so the first point is 0 and later points are random
      // in [0, 1).
      value = Math.random();
    }

    // Starting at second 1 rather than 0 leaves a point before the window; ending at 28 leaves one
    // after, so the data is not cut at an edge.
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when.plus(1000L),
                                  when.plus(28 * 1000L));
    request.setQuery("SELECT jvm_heap_used_mb, dt(jvm_heap_used_mb)  " +
        "WHERE category = ROLE and roleType=NAMENODE");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    TimeSeriesDataPoint lastDp;
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    // Seconds 1 to 28 inclusive at one-second spacing gives 28 points.
    assertEquals(28, ts1.getData().size());
    assertEquals(28, ts2.getData().size());
    lastDp = null;
    // Every point after the first is checked against the derivative at the same index; the
    // derivative's first point is never checked.
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      if (lastDp != null) {
        double valueDiff = dp.getValue() - lastDp.getValue();
        // Long division by 1000L happens before the widening to double, so with one-second spacing
        // timeDiff is exactly 1.0. For example, values 0.2 then 0.7 expect a derivative of 0.5.
        double timeDiff = (dp.getTimestampMs() - lastDp.getTimestampMs()) /
          1000L;
        TimeSeriesDataPoint dp2 = ts2.getData().get(index);
        double value2 = dp2.getValue();
        // The index is the failure message, so a mismatch names the position that broke.
        assertEquals(Integer.toString(index), value2, valueDiff / timeDiff, 0.001);
        assertEquals(TimeSeriesDataPointType.CALCULATED, dp2.getType());
      }
      lastDp = dp;
      index++;
    }
  }

  /**
   * Constant subexpressions combine with a stream point by point: (-4 × 3.5) = -14, so each point
   * of the second stream must be the first stream's value times -14.
   */
  @Test
  public void testScalars() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));

    // The parenthesized constant has a negative literal inside, which must parse as a unary minus,
    // not as subtraction.
    request.setQuery("SELECT jvm_heap_used_mb, (-4 * 3.5) * jvm_heap_used_mb  " +
        "WHERE category = ROLE and roleType=NAMENODE");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      // Tolerance 0.0001 absorbs floating-point error from multiplying by 3.5.
      assertEquals(value1 * -14, value2, 0.0001);
      index++;
    }
  }

  /**
   * A constant select item with a WHERE clause produces one synthetic stream for the matched
   * NAMENODE entity, though no data is written. It has a point for each RAW rollup period from
   * start to end inclusive, and every point equals 4 × 5 = 20.
   */
  @Test
  public void testReturnScalarConstant() throws RecognitionException {
    Instant start = Instant.now();
    // 200 seconds, long enough that the count of generated points is well above the tolerance of 1
    // used below.
    int timeRangeMs = 200 * 1000;
    Instant end = start.plus(timeRangeMs);
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT 4 * 5 WHERE roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesStream ts = singleResponse.getTimeSeries().get(0);
    // Expected size is 200000 ms divided by the RAW rollup period in milliseconds, plus one
    // because both start and end carry a point; the comparison allows a difference of 1.
    assertEquals(timeRangeMs / LDBTimeSeriesRollup.RAW.getRollupDuration().getMillis() + 1L,
        ts.getData().size(), 1f);
    // The first synthetic point sits exactly at the request start and the last exactly at the end.
    assertEquals(ts.getData().get(0).getTimestampMs().longValue(), start.getMillis());
    assertEquals(ts.getData().get(ts.getData().size() - 1).getTimestampMs().longValue(),
        end.getMillis());
    for (TimeSeriesDataPoint dp : ts.getData()) {
      double value = dp.getValue();
      assertEquals(value, 4 * 5, 0.0001);
    }
  }

  /**
   * A constant next to a real metric. Streams are told apart by metadata: the constant by its
   * metric display name "4 * 5", the metric by entity display name role_x. The serviceType=HBASE
   * branch adds nothing, since exactly two streams are expected.
   */
  @Test
  public void testReturnScalarConstantWithOtherMetric() throws RecognitionException {
    Instant start = Instant.now();
    int timeRangeMs = 200 * 1000;
    Instant end = start.plus(timeRangeMs);
    generateMetrics(ImmutableList.of(namenodeTsId), start,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(start, end);
    // The OR brings in a second entity type; the constant must still come out as a single stream.
    request.setQuery("SELECT jvm_gc_rate, 4 * 5 WHERE roleType=NAMENODE or serviceType=HBASE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream ts : singleResponse.getTimeSeries()) {
      // The constant's display name is its expression text as written, spaces included.
      if (ts.getMetadata().getMetricDisplayName().equals("4 * 5")) {
        assertEquals(timeRangeMs / LDBTimeSeriesRollup.RAW.getRollupDuration().getMillis() + 1L,
            ts.getData().size(), 1f);
        assertEquals(ts.getData().get(0).getTimestampMs().longValue(), start.getMillis());
        assertEquals(ts.getData().get(ts.getData().size() - 1).getTimestampMs().longValue(),
            end.getMillis());
        for (TimeSeriesDataPoint dp : ts.getData()) {
          double value = dp.getValue();
          assertEquals(value, 4 * 5, 0.0001);
        }
      } else if (ts.getMetadata().getEntityDisplayName().equals("role_x")) {
        // Should be the namenode rate metric
        assertEquals(32, ts.getData().size());
      }
    }
  }

  /**
   * With no WHERE clause there is no entity to hang a constant on, so the query fails with
   * ILLEGAL_SELECT_SCALAR_QUERY in the single response. Filter data and related queries stay
   * non-null, empty containers.
   */
  @Test
  public void testReturnScalarConstantWithNoWhere() throws RecognitionException {
    Instant start = Instant.now();
    Instant end = start.plus(30000L);
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT 4 * 5");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    // Nothing is returned for the failed query; the error replaces the stream.
    assertEquals(0, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getErrors().size());
    TimeSeriesError errorResponse = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.ILLEGAL_SELECT_SCALAR_QUERY, errorResponse.getType());
    // Even on failure the response carries empty, non-null filter data, so callers need no null
    // checks.
    assertNotNull(singleResponse.getFiltersData());
    assertTrue(singleResponse.getFiltersData().isEmpty());
    assertNotNull(singleResponse.getRelatedQueries());
    assertTrue(singleResponse.getRelatedQueries().getTsqueries().isEmpty());
  }

  /**
   * getHostFact(name, default) reads a fact for the entity's host through the SCM descriptor mock.
   * role_x maps to hostX with 10 cores, so numCores gives 10 and the second stream is value × 10 ×
   * 3.5 = value × 35. An unknown fact name falls back to the default argument and adds a
   * FACT_FUNCTION_USED_DEFAULT warning.
   */
  @Test
  public void testGetHostFactQuery() {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    request.setQuery("SELECT jvm_heap_used_mb, (getHostFact(numCores, 5) * 3.5) * " +
      "jvm_heap_used_mb  WHERE category = ROLE and roleType=NAMENODE");

    // The mock resolves role_x → hostX → 10; any other role or host lookup returns null.
    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "role_x", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      // 10 cores × 3.5 = 35, checked at each aligned index.
      assertEquals(value1 * 35, value2, 0.0001);
      index++;
    }

    // Change the getHostFact's argument list; "num_apples" is not recognized,
    // so the default value is used.
    request.setQuery("SELECT jvm_heap_used_mb, (getHostFact(num_apples, 3) * 3.5) * " +
      "jvm_heap_used_mb  WHERE category = ROLE and roleType=NAMENODE");
    // Built with the inherited scmProxy rather than the mock above; since num_apples is not a
    // known fact, the default 3 applies either way.
    handler = createRequestHandler(request);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse =
      response.getResponses().get(0);
    // Instead of 10 cores, we used the "default value" of 3.
    assertEquals(2, singleResponse.getTimeSeries().size());
    // The fallback is reported once per query, not once per point.
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT,
      singleResponse.getWarnings().get(0).getType());

    index = 0;
    ts1 = singleResponse.getTimeSeries().get(0);
    ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      // Default 3 × 3.5 = 10.5.
      assertEquals(value1 * 10.5, value2, 0.0001);
      index++;
    }
  }

  /**
   * An HDFS service entity with getHostFact in its expression: the test expects no streams at all,
   * with a 10-core host mock in place.
   */
  @Test
  public void testGetHostFactForNonApplicableEntities() {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    request.setQuery("SELECT longest_running_master_role_start /  " +
      "(getHostFact(numCores, 5) * 3.5)  WHERE category = SERVICE and serviceType=HDFS");

    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "role_x", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    // Only the stream count is checked; errors and warnings are not asserted here.
    assertEquals(0, singleResponse.getTimeSeries().size());
  }

  /**
   * A fact function alone with no WHERE clause is treated like a bare constant:
   * ILLEGAL_SELECT_SCALAR_QUERY and no streams.
   */
  @Test
  public void testGetHostFactNoWhereClause() {
    Instant start = Instant.now();
    Instant end = start.plus(30000L);
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT getHostFact(numCores, 3)");
    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "role_x", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    // The host-fact mock is supplied, but without an entity the query is rejected before any
    // lookup matters.
    assertEquals(0, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getErrors().size());
    TimeSeriesError errorResponse = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.ILLEGAL_SELECT_SCALAR_QUERY, errorResponse.getType());
  }

  /**
   * The role exists only in the time-series store. The mock maps some_other_role, so looking up
   * deleted_namenode_role in roles returns null. The entity's own hostId attribute is hostX, which
   * the mock gives 10 cores, and the test expects the × 35 factor, so the fact resolves through
   * that attribute.
   */
  @Test
  public void testGetHostWithRoleNotInDescriptor() {
    Instant when = Instant.now();
    String nonExistentNnRoleName = "deleted_namenode_role";
    // The attributes put it on hostX, the host the mock knows, while its role name is absent from
    // the descriptor.
    TimeSeriesMetadataStore.TimeSeriesEntity nonExistentNamenodeTsId =
      tsStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE,
        nonExistentNnRoleName,
        ImmutableMap.of(
          "hostId", "hostX",
          "roleType", "NAMENODE",
          "serviceType", "HDFS",
          "roleName", nonExistentNnRoleName,
          "serviceName", "hdfs-1"));
    generateMetrics(ImmutableList.of(nonExistentNamenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    // active=false is needed because a role missing from the descriptor counts as inactive (see
    // testIsActiveQuery); without it the entity would be filtered out by default.
    request.setQuery("SELECT jvm_heap_used_mb, (getHostFact(numCores, 5) * 3.5) * " +
        "jvm_heap_used_mb  WHERE active=false and roleName=" + nonExistentNnRoleName);

    // The role id differs from the entity's role name, so the roles lookup cannot help; only the
    // host lookup by hostX succeeds.
    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "some_other_role", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    // Both select items return a stream despite the missing role: the raw metric and the scaled
    // one.
    assertEquals(2, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      assertEquals(value1 * 35, value2, 0.0001);
      index++;
    }
  }

  /**
   * Attribute names in filters match in any case, and so do enum-like values such as roleType and
   * category. serviceDisplayName values match case-sensitively with =, so only the exact
   * MyAwesomeHBASE spelling returns the stream.
   */
  @Test
  public void testCaseInsensitiveSearch() throws Exception {
    Instant startTime = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId,
        secondarynamenodeTsId, journalnodeTsId), startTime, MetricSchema
        .getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(startTime,
        startTime.plus(30000));
    // Single-entity query
    request.setQuery("SELECT jvm_gc_rate WHERE ROLETYPE=datanode");
    // Attribute ROLETYPE in capitals and value datanode in lowercase still select the one datanode
    // stream.
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response
        .getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    // Exactly the datanode, since only four roles have data and one of them is a datanode.
    assertEquals(1, singleResponse.getTimeSeries().size());

    for (TimeSeriesStream aStream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(aStream, startTime, startTime.plus(30000));
    }

    // Replace one of the entity names with an uppercase value and re-run the
    // query to test case insensitivity
    request.setQuery("SELECT jvm_gc_rate WHERE rOlEtYpE=DaTaNoDe OR ENTITYNAME="
        + "role_x".toUpperCase());
    // The upper-cased ROLE_X value is expected to produce one warning, so the entity name value is
    // not matched case-insensitively even though the attribute name ENTITYNAME is.
    TimeSeriesQueryRequestHandler orHandler = createRequestHandler(request);
    response = orHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses()
        .get(0);
    assertEquals(0, singleResponse.getErrors().size());
    // The warning count is the only check for this query; streams are not counted.
    assertEquals(1, singleResponse.getWarnings().size());

    // Test parenthetical case insensitivity
    request
        .setQuery("SELECT * WHERE (rOlEtYpE=jOuRnAlNoDe and category=RoLE)OR ENTITYNAME=role_x");
    // Mixed-case attributes and values inside parentheses behave like the plain forms, and the
    // missing space before OR is tolerated.
    TimeSeriesQueryRequestHandler parenHandler = createRequestHandler(request);
    response = parenHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses()
        .get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    // JOURNALNODE schema metrics plus NAMENODE schema metrics for role_x, as in
    // testEntitiesNoMetrics.
    assertEquals(MetricSchema.getCurrentSchema()
        .getMetricInfoForSource("JOURNALNODE", CdhReleases.CDH5_0_0).size()
        + MetricSchema.getCurrentSchema()
            .getMetricInfoForSource("NAMENODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, startTime, startTime.plus(30000));
    }

    // Only match against some lower case values
    request.setQuery("SELECT jvm_gc_rate WHERE cAtEgOrY=RoLe OR ENTITYname=unknown_entity");
    // category=RoLe still matches all four roles while the unknown entity branch warns.
    TimeSeriesQueryRequestHandler caseHandler = createRequestHandler(request);
    response = caseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());
    // The warning echoes the attribute as typed, ENTITYname, not a normalized spelling.
    assertTrue(singleResponse.getWarnings()
        .get(0)
        .getMessage()
        .contains("ENTITYname = \"unknown_entity\""));

    assertEquals(4, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream aStream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(aStream, startTime, startTime.plus(30000));
    }

    // Exact display name of the fixture service: one alerts_rate stream.
    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName=MyAwesomeHBASE");
    TimeSeriesQueryRequestHandler lowerCaseHandler = createRequestHandler(request);
    response = lowerCaseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // An all-lowercase display name matches nothing: no streams and one UNMATCHED_FILTER warning,
    // not an error.
    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName=myawesomehbase");
    TimeSeriesQueryRequestHandler upperCaseHandler = createRequestHandler(request);
    response = upperCaseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(TimeSeriesWarningType.UNMATCHED_FILTER,
        singleResponse.getWarnings().get(0).getType());
    assertEquals(0, singleResponse.getErrors().size());

    // The attribute names are in odd case and the serviceType value is Hbase; the display name
    // value keeps its exact case and still matches.
    request.setQuery(
        "SELECT alerts_rate WHERE serviceDISplayName=MyAwesomeHBASE and " +
            "sErVICeTYpE=Hbase");
    TimeSeriesQueryRequestHandler mixedCaseHandler = createRequestHandler(request);
    response = mixedCaseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
  }

  /**
   * starting at / ending at inside the tsquery replace the request window for that query. Both
   * bounds are inclusive, so 5000 through 10000 ms gives the six points listed in the existing
   * comment. generateMetrics is given an explicit value of 1.0 here.
   */
  @Test
  public void testTimePredicates() throws RecognitionException {
    Instant startTime = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    // The bounds are absolute epoch milliseconds computed from startTime, so the query is
    // independent of the request's own window.
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE starting at "
        + startTime.plus(5000).getMillis() + " ending at "
        + startTime.plus(10000).getMillis());

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    // the datapoints should contain measurements for time 5000, 6000, 7000,
    // 8000, 9000, 10000
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // Six points: (10000 − 5000) / 1000 + 1, with both ends inclusive.
    assertEquals(6, stream.getData().size());
  }

  /**
   * $END_TIME is replaced by the request's end, startTime + 30 s, which equals now. The query
   * starts five seconds before that, and the test expects five points.
   */
  @Test
  public void testTimePredicatesEndTimeVariable() throws RecognitionException {
    Instant now = Instant.now();
    // Data starts 30 s in the past, so the generated data runs up to about now and the variable
    // end covers its tail.
    Instant startTime = now.minus(Duration.standardSeconds(30));
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    // Ending time is set to $END_TIME which will actually be TimeSeriesQueryRequest.getEnd.
    request.setQuery(
        "SELECT jvm_gc_rate where roleType=NAMENODE starting at " +
          now.minus(Duration.standardSeconds(5)).getMillis() +
          " ending at $END_TIME");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // Five points in the last five seconds before $END_TIME.
    assertEquals(5, stream.getData().size());
  }

  /**
   * $START_TIME is replaced by the request's start, startTime; with an absolute end ten seconds
   * later the test expects ten points.
   */
  @Test
  public void testTimePredicatesStartTimeVariable() throws RecognitionException {
    Instant startTime = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE starting at $START_TIME" +
        " ending at " + startTime.plus(10000).getMillis());

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    // the datapoints should contain measurements for time request.getStart(),
    // request.getStart() + 1000, ... request.getStart() + 9000
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // Ten points, not eleven as an inclusive count would give; the last second of the range brings
    // no point here.
    assertEquals(10, stream.getData().size());
  }

  /**
   * Each query in one request can carry its own window. Query one starts 5 s in and takes
   * $DURATION, the request's 30 s length, so its window runs to 35 s, past the data, and the test
   * expects 25 points. Query two ends at 10 s with the literal ISO-8601 duration PT5S, so it spans
   * 5 s to 10 s and holds six points, as in testTimePredicates.
   */
  @Test
  public void testQueriesWithDifferentTimePredicates() {
    Instant startTime = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    // starting at plus a duration: the end is derived as start + duration.
    String query1 = "SELECT jvm_gc_rate where roleType=NAMENODE starting at " +
      startTime.plus(5000).getMillis() + " duration $DURATION";
    // ending at plus a duration: the start is derived as end − duration, here 10 s − 5 s = 5 s.
    String query2 = "SELECT jvm_gc_rate where roleType=NAMENODE ending at " +
      startTime.plus(10000).getMillis() + " duration \"PT5S\"";
    request.setQuery(query1 + ";" + query2);

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(2, response.getResponses().size());

    TimeSeriesSingleQueryResponse response1 =
      response.getResponses().get(0);
    assertEquals(1, response1.getTimeSeries().size());
    // 25 points from 5 s to the end of the written data, though the window reaches 35 s.
    assertEquals(25, response1.getTimeSeries().get(0).getData().size());

    TimeSeriesSingleQueryResponse response2 =
      response.getResponses().get(1);
    assertEquals(1, response2.getTimeSeries().size());
    // Same 5 s to 10 s span as the explicit bounds test, so the same six points.
    assertEquals(6, response2.getTimeSeries().get(0).getData().size());
  }

  /**
   * "PT60" cannot be parsed as a time because the ISO-8601 duration lacks a unit designator after
   * 60. The failure is INVALID_TIME_FORMAT inside the single response, and its message is the raw
   * literal alone.
   */
  @Test
  public void testInvalidTimePredicateFormat() throws RecognitionException {
    Instant startTime = Instant.now();
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    // The literal is quoted in the query; the quotes are not part of the error message.
    request.setQuery("SELECT jvm_gc_count where roleType=NAMENODE starting" +
      " at \"PT60\" ending at " + startTime.plus(10000).getMillis());

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(TimeSeriesErrorType.INVALID_TIME_FORMAT,
      singleResponse.getErrors().get(0).getType());
    // The message is the literal without quotes, so a caller can show exactly which value failed.
    assertEquals("PT60", singleResponse.getErrors().get(0).getMessage());
  }

  /**
   * An inverted window is rejected per query with START_TIME_AFTER_END_TIME. The message is the
   * two instants' toString forms joined by " - ", start first.
   */
  @Test
  public void testStartTimeAfterEndTime() {
    Instant startTime = Instant.now();
    Instant laterStartTime = startTime.plus(10000);
    Instant earlierEndTime = startTime.plus(5000);

    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(startTime, startTime.plus(30000));

    // Query's starting at time is later than the ending at time.
    String query = "SELECT jvm_gc_count where roleType=NAMENODE starting" +
      " at " + laterStartTime.getMillis() + " ending at " +
      earlierEndTime.getMillis();
    request.setQuery(query);

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse =
      response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());

    TimeSeriesError error = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.START_TIME_AFTER_END_TIME, error.getType());
    // Instant.toString gives the ISO form; the message keeps the order in which the bounds
    // appeared.
    assertEquals(laterStartTime.toString() + " - " + earlierEndTime.toString(),
      error.getMessage());
  }

  /**
   * hour in [a:b] keeps points whose hour lies in the inclusive range. Data is written from the
   * literal time 11:15, so every range containing 11 returns points and every range not containing
   * it returns an empty stream. Spaces around the numbers, the colon and the brackets are
   * accepted.
   */
  @Test
  public void testHourPredicateInTsquery() {
    // A fixed instant rather than now pins the hour of the data, so the expectations do not depend
    // on the clock.
    Instant startTime = Instant.parse("2016-01-26T11:15:00");
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    // The request window spans an hour either side, so the window never cuts the data; only the
    // hour predicate decides.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
        startTime.minus(Duration.standardHours(1).getMillis()),
        startTime.plus(Duration.standardHours(1).getMillis()));

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [0:11]");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    // Even a matching query returns exactly one stream, checked by verifyAndRetrieveSingleStream.
    TimeSeriesStream timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertTrue(timeSeries.getData().size() > 0);

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [11: 23]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertTrue(timeSeries.getData().size() > 0);

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [11 :11]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertTrue(timeSeries.getData().size() > 0);

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [12 : 23]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    // Hours 12 to 23 exclude 11: the stream still exists but holds no points.
    assertEquals(0, timeSeries.getData().size());

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [ 0: 10 ]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertEquals(0, timeSeries.getData().size());

    // A reversed range, start 12 and end 10, matches nothing and is not an error.
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [ 12 : 10  ]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertEquals(0, timeSeries.getData().size());
  }

  /**
   * Only the form hour in [a:b] parses. Comparisons, bare numbers, words, a missing bracket and
   * unbalanced brackets all fail as QUERY_EXCEPTION at the request level, with no single
   * responses, as verifySingleErrorInResponse requires.
   */
  @Test
  public void testInvalidHourPredicateSyntax() {
    Instant startTime = Instant.parse("2016-01-26T11:15:00");
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
        startTime.minus(Duration.standardHours(1).getMillis()),
        startTime.plus(Duration.standardHours(1).getMillis()));

    // Invalid syntax for hour predicate
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour < 2",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    // A non-numeric bound is a syntax failure, not a value failure.
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour < abc",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in ",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in 2",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in abc",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [1:abc]",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in 1, 2)",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [1: 2",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour = 23",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour RLIKE 23",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour != 23",
        TimeSeriesErrorType.QUERY_EXCEPTION);
  }

  /**
   * Well-formed ranges with a bound outside 0 through 23 fail with INVALID_HOUR_PREDICATE_VALUE
   * instead. 24 and −1 are rejected on either side of the colon, and these too are request-level
   * errors with no single response.
   */
  @Test
  public void testInvalidHourPredicateValue() {
    Instant startTime = Instant.parse("2016-01-26T11:15:00");
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
        startTime.minus(Duration.standardHours(1).getMillis()),
        startTime.plus(Duration.standardHours(1).getMillis()));

    // Invalid values for hour predicates
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [0: 24]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [-1: 23]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [24: 3]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [5: -1]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
  }

  /**
   * Overwrites the query on the caller's request, so callers may reuse one request for a series of
   * checks. It requires failure before any query runs: no single responses and exactly one
   * request-level error of the given type.
   */
  private void verifySingleErrorInResponse(TimeSeriesQueryRequest request,
      String tsquery, TimeSeriesErrorType expectedError) {
    // Mutates the shared request; callers must not rely on its previous query afterwards.
    request.setQuery(tsquery);
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // No single response at all, because the whole request failed up front.
    assertEquals(0, response.getResponses().size());
    assertEquals(1, response.getErrors().size());
    // getOnlyElement would also throw on zero or several errors, backing up the size check above.
    TimeSeriesError error = Iterables.getOnlyElement(response.getErrors());
    assertEquals(expectedError, error.getType());
  }

  /**
   * Requires one single response holding exactly one stream and returns that stream; it may be
   * empty, which callers check themselves.
   */
  private TimeSeriesStream verifyAndRetrieveSingleStream(
      TimeSeriesQueryResponse response) {
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    return singleResponse.getTimeSeries().get(0);
  }

  /**
   * Parse failures are request-level: no single responses and one error whose message is "Invalid
   * syntax: ", then the ANTLR recognizer's message, a period and the full query text.
   */
  @Test
  public void testBadSyntax() {
    Instant start = Instant.now();
    Instant end = start.plus(30 * 1000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT 4 5");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(0, response.getResponses().size());
    assertEquals(1, response.getErrors().size());
    // A second literal after SELECT 4 leaves trailing input where end of input was expected.
    assertEquals("Invalid syntax: mismatched input '5' expecting EOF. SELECT 4 5",
        response.getErrors().get(0).getMessage());


    // A lone word is not a statement at all, so the parser finds no viable alternative at the
    // first token.
    request.setQuery("undefined");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(0, response.getResponses().size());
    List<TimeSeriesError> errors = response.getErrors();
    assertEquals(1, errors.size());
    assertEquals("Invalid syntax: no viable alternative at input 'undefined'. undefined",
        response.getErrors().get(0).getMessage());

    // An odd number of quotes leaves a string open, so lexing fails at end of input expecting a
    // closing quote.
    request.setQuery("select * where category rlike \"abc\"\"");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(0, response.getResponses().size());
    errors = response.getErrors();
    assertEquals(1, errors.size());

    // The message holds the query text with its unbalanced quote exactly as written.
    assertEquals("Invalid syntax: mismatched character '<EOF>' expecting '\"'. select * where category rlike \"abc\"\"",
                 response.getErrors().get(0).getMessage());

  }

  /**
   * A whitespace-only query is rejected with ILLEGAL_EMPTY_QUERY as a single request-level error
   * and no single responses.
   */
  @Test
  public void testEmptyQuery() {
    Instant start = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(1000));
    // A single space, not an empty string, so trimming is what makes it empty.
    request.setQuery(" ");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(0, response.getResponses().size());
    List<TimeSeriesError> errors = response.getErrors();
    assertEquals(1, errors.size());
    // The type, not the message, is checked for this case.
    assertEquals(TimeSeriesErrorType.ILLEGAL_EMPTY_QUERY, errors.get(0).getType());
  }

  /**
   * Argument errors surface after parsing, inside the single response, leaving the request-level
   * error list empty. dt0 with 0 as its second argument and getHostFact with a non-numeric default
   * both give ILLEGAL_FUNCTION_ARGUMENT. Filter data and related queries stay non-null when this
   * fails.
   */
  @Test
  public void testIllegalArgument() {
    Instant start = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(1000));
    // The query parses as a function call with two arguments; only the argument value is rejected.
    request.setQuery("select dt0(cpu_user_rate, 0)");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    // One single response exists, so the failure comes after splitting and parsing.
    assertEquals(1, response.getResponses().size());
    List<TimeSeriesError> errors = response.getErrors();
    assertEquals(0, errors.size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    errors = singleResponse.getErrors();
    assertEquals(1, errors.size());
    assertEquals(TimeSeriesErrorType.ILLEGAL_FUNCTION_ARGUMENT, errors.get(0).getType());
    assertNotNull(singleResponse.getRelatedQueries());
    assertNotNull(singleResponse.getFiltersData());

    // string is parsed as an identifier where getHostFact expects a numeric default.
    request.setQuery("select getHostFact(numCores, string) where roleType=datanode");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    errors = response.getErrors();
    assertEquals(0, errors.size());

    singleResponse = response.getResponses().get(0);
    errors = singleResponse.getErrors();
    assertEquals(1, errors.size());
    assertEquals(TimeSeriesErrorType.ILLEGAL_FUNCTION_ARGUMENT, errors.get(0).getType());
    // The message quotes the whole query in single quotes, so the failing query is identifiable
    // within a multi-query request.
    assertTrue(errors.get(0).getMessage().contains("'select getHostFact(numCores, string) where roleType=datanode'"));
  }

  /**
   * rlike matches an attribute against a quoted regular expression. data[a-z]ode matches the
   * DATANODE role type and role_[s-x] matches role_x. A pattern that matches nothing gives
   * UNMATCHED_FILTER with no streams, and display-name patterns select the fixture service
   * hbase-1.
   */
  @Test
  public void testLikeOperator() throws Exception {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId, journalnodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // The lowercase pattern matches the upper-case role type value DATANODE, so rlike on roleType
    // ignores case.
    request.setQuery("SELECT jvm_gc_rate WHERE ROLETYPE rlike \"data[a-z]ode\"");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30000));
    }

    // role_x falls in [s-x]; the four roles' other names are expected not to match, since only the
    // NAMENODE metric list comes back.
    request.setQuery("SELECT * WHERE ENTITYNAME rlike \"role_[s-x]\"");
    TimeSeriesQueryRequestHandler entityNameHandler = createRequestHandler(request);
    response = entityNameHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource("NAMENODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30000));
    }

    // No entity name contains blah: a warning, no error and no streams.
    request.setQuery("select alerts_rate where entityName rlike \"blah\"");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(0, response.getErrors().size());
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(TimeSeriesWarningType.UNMATCHED_FILTER, singleResponse.getWarnings().get(0).getType());
    assertEquals(0, singleResponse.getTimeSeries().size());

    // The capital A in the class matches the fixture's MyAwesomeHBASE.
    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName rlike \"My[A-Z]wesomeHBASE\"");
    TimeSeriesQueryRequestHandler serviceNameHandler = createRequestHandler(request);
    response = serviceNameHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // The lowercase class still matches the capital A, so rlike on serviceDisplayName is expected
    // to ignore case, unlike = on the same attribute in testCaseInsensitiveSearch.
    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName rlike \"My[a-z]wesomeHBASE\"");
    TimeSeriesQueryRequestHandler LowerCaseServiceHandler = createRequestHandler(request);
    response = LowerCaseServiceHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // AND with category=SERVICE narrows the rlike to service entities; two spaces before AND are
    // accepted.
    request.setQuery("SELECT alerts_rate WHERE category=SERVICE  AND serviceDisplayName rlike \"My[A-Z]wesomeHBASE\"");
    TimeSeriesQueryRequestHandler categoryServiceHandler = createRequestHandler(request);
    response = categoryServiceHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    // The canonical expression of the returned stream names hbase-1, which confirms which entity
    // the pattern picked.
    assertTrue(singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression().contains("hbase-1"));
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // rlike on entityName with .* picks the service by its name prefix.
    request.setQuery("SELECT alerts_rate WHERE category=SERVICE  AND entityName rlike \"hbase.*\"");
    TimeSeriesQueryRequestHandler entityNameHbaseHandler = createRequestHandler(request);
    response = entityNameHbaseHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertTrue(singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression().contains("hbase-1"));
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // rlike also works on category, here ser.* for SERVICE, joined by AND to an entityName
    // pattern.
    request.setQuery("SELECT alerts_rate WHERE category rlike \"ser.*\" AND entityName rlike \"hbase.*\"");
    TimeSeriesQueryRequestHandler categoryAndEntityHandler = createRequestHandler(request);
    response = categoryAndEntityHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertTrue(singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression().contains("hbase-1"));
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
  }

  /**
   * An unclosed character class cannot compile as a pattern. The failure is INVALID_REGEX_FILTER
   * inside the single response, with no request-level errors or warnings.
   */
  @Test
  public void testErrorInRegEx() {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId, journalnodeTsId), when,
                    MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // The pattern data[a-zode has no closing bracket.
    request.setQuery("SELECT jvm_gc_rate WHERE ROLETYPE rlike \"data[a-zode\"");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    assertEquals(0, response.getWarnings().size());
    assertEquals(0, response.getErrors().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());
    // The regex failure is typed, so callers can tell it from a syntax error in the query itself.
    assertEquals(TimeSeriesErrorType.INVALID_REGEX_FILTER, singleResponse.getErrors().get(0).getType());
  }

  /**
   * Stream metadata reports the collection interval of its source metric. Both the IMPALA
   * service's alerts_rate and a sum of two rates on an IMPALA_POOL entity expect 60000 ms, while a
   * constant, having no metric source, reports 0.
   */
  @Test
  public void testCollectionFrequency() {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(impalaTsid), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("queries_ingested"));

    generateMetrics(ImmutableList.of(impalaTsid), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("alerts"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT alerts_rate WHERE SERVICETYPE = IMPALA");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesMetadata metadata = singleResponse.getTimeSeries().get(0).getMetadata();
    // Reported through getMetricCollectionFrequencyMs as a boxed value, unboxed here for the
    // comparison.
    assertEquals(60000, metadata.getMetricCollectionFrequencyMs().longValue());

    // Creates the pool entity only; no data is written for it, so this part checks metadata and
    // not values.
    TimeSeriesEntityBuilder.getOrCreateImpalaPool(tsStore, "impala-1", "pool");
    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT queries_ingested_rate + queries_timed_out_rate WHERE category = IMPALA_POOL");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    metadata = singleResponse.getTimeSeries().get(0).getMetadata();
    assertEquals(60000, metadata.getMetricCollectionFrequencyMs().longValue());

    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // A constant over the namenode role gives one stream, whose frequency comes out as 0.
    request.setQuery("SELECT 4 where ROLETYPE = namenode");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    metadata = singleResponse.getTimeSeries().get(0).getMetadata();
    // 0 means no source metric, not a 0 ms interval.
    assertEquals(0, metadata.getMetricCollectionFrequencyMs().longValue());
  }

  /**
   * Three OR branches match the same entities: both rlike branches hit the ten new datanodes, and
   * roleType=datanode hits them plus the fixture datanode. Each entity must appear once, so 11
   * distinct streams under a limit of 15 show duplicates across branches are merged. One warning
   * is expected.
   */
  @Test
  public void testFilterHandlerCapacity() {
    Instant start = Instant.now();
    // Ten datanodes named role-capacity-test0 to role-capacity-test9, all on hostY with no data
    // written.
    for (int i = 0; i < 10; i++) {
      tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE, "role-capacity-test" + i,
          ImmutableMap.of("hostId", "hostY",
                          "roleType", "DATANODE",
                          "serviceType", "HDFS",
                          "serviceName", "hdfs-1"));
    }

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    // The two rlike branches are identical, so every new datanode matches at least twice.
    request.setQuery("select jvm_gc_rate where roleName rlike \"role-capacity-test[0-9]+\" or roleName rlike \"role-capacity-test[0-9]+\" or roleType=datanode");
    // A limit of 15: above the 11 distinct entities, but below what repeated branch results would
    // add up to.
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, 15);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // Entity names seen so far; a repeat fails the test.
    Set<String> tsidNames = Sets.newHashSet();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      String tsidName = stream.getMetadata().getAttributes()
          .get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString());
      assertFalse(tsidNames.contains(tsidName));
      tsidNames.add(tsidName);
    }
    // 10 new datanodes + 1 fixture datanode = 11.
    assertEquals(11, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getWarnings().size());
  }

  /**
   * AS gives a stream an alias, bare or quoted. The alias is kept in metadata and written back
   * into the canonical expression as AS "name", while an item without AS has a null alias. The
   * canonical expression also turns the WHERE into entityName = "role_x" AND category = ROLE.
   */
  @Test
  public void testAliases() {
    // A fixed instant rather than now keeps the written data at a stable time.
    Instant when = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));

    generateMetrics(ImmutableList.of(namenodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // Three copies of the same metric differ only by alias, so streams are matched by position in
    // the select list.
    request.setQuery("SELECT jvm_gc_rate as test, jvm_gc_rate, jvm_gc_rate as \"test2\" where roleTYpe = NAMENODE");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    assertEquals(0, response.getWarnings().size());
    assertEquals(0, response.getErrors().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals("test", singleResponse.getTimeSeries().get(0).getMetadata().getAlias());
    // The canonical form names the entity explicitly and adds category = ROLE, whatever filter
    // matched it.
    assertEquals("SELECT jvm_gc_rate AS \"test\" WHERE entityName = \"role_x\" AND category = ROLE",
        singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression());

    // No AS means a null alias, not an empty string.
    assertNull(singleResponse.getTimeSeries().get(1).getMetadata().getAlias());
    assertEquals("test2", singleResponse.getTimeSeries().get(2).getMetadata().getAlias());
    assertEquals("SELECT jvm_gc_rate AS \"test2\" WHERE entityName = \"role_x\" AND category = ROLE",
                 singleResponse.getTimeSeries().get(2).getMetadata().getExpression().getExpression());
  }

  /**
   * Filters on clusterId and serviceName reach entities that lack those attributes. Ten journal
   * nodes plus the fixture journal node give 11 fd_open streams for clusterId 1, though neither
   * attribute map sets clusterId. The ten directory entities, tied to the new journal nodes by
   * roleName, give 10 capacity_free streams for serviceName hdfs-1, though they have no
   * serviceName attribute.
   */
  @Test
  public void testSearchByServiceNameAndClusterId() {
    Instant start = Instant.now();

    String journalNodeName = "searchby-test-journalnode";

    // Journal nodes named searchby-test-journalnode0 to 9, all in service hdfs-1.
    for (int i = 0; i < 10; i++) {
      tsStore.createTimeSeriesEntity(JOURNALNODE_ENTITY_TYPE, journalNodeName + i,
          ImmutableMap.<String, String>of("hostId", "hostY",
              "roleType", "JOURNALNODE",
              "serviceType", "HDFS",
              "serviceName", "hdfs-1"));
    }
    // Each directory shares its roleName with one journal node and carries roleType JOURNALNODE.
    for (int i = 0; i < 10; i++) {
      tsStore.createTimeSeriesEntity(DIRECTORY_ENTITY_TYPE, "clusterId-and-serviceName-dir-test:/var/log" + i,
          ImmutableMap.<String, String>of("hostId", "hostY",
              "roleType", "JOURNALNODE",
              "serviceType", "HDFS",
              "roleName", journalNodeName + i));
    }

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    // The quoted value "1" must match however clusterId is derived for these entities.
    request.setQuery("select fd_open where roleType=journalnode and clusterId=\"1\"");
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, 100);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // 10 new journal nodes + 1 fixture journal node = 11, each once.
    Assert.assertEquals(11, singleResponse.getTimeSeries().size());
    Set<String> tsidNames = Sets.newHashSet();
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

    // capacity_free is expected only from the ten directories, so the serviceName filter reaches
    // them through their role.
    request.setQuery("select capacity_free where roleType=journalnode and serviceName=hdfs-1");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    // Ten streams, one per directory; the journal nodes themselves contribute none for this
    // metric.
    Assert.assertEquals(10, singleResponse.getTimeSeries().size());
    tsidNames = Sets.newHashSet();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      String tsidName = stream.getMetadata().getAttributes().get(ENTITY_NAME_ATTRIBUTE.toString());
      Assert.assertFalse(tsidNames.contains(tsidName));
      tsidNames.add(tsidName);
    }

    // The rlike version of the serviceName filter must match the same ten directories.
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

  /**
   * An unquoted integer value matches the same entity as the quoted form used in
   * testSearchByServiceNameAndClusterId. A non-integer value matches nothing and yields an
   * UNMATCHED_FILTER warning rather than an error.
   */
  @Test
  public void testSearchByNonQuotedNumber() {
    Instant start = Instant.now();

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    // clusterId=1 with no quotes returns one fd_open stream for the journal node role type.
    request.setQuery("select fd_open where roleType=journalnode and clusterId=1");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    Assert.assertEquals(0, response.getErrors().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());

    // non-integer numbers can't match numbers in the metadata
    request.setQuery("select fd_open where roleType=journalnode and clusterId=1.1");
    // 1.1 parses as a number but matches no entity.
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    Assert.assertEquals(0, response.getErrors().size());
    singleResponse = response.getResponses().get(0);
    // No stream and no error; only the warning explains the empty result.
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals(UNMATCHED_FILTER, singleResponse.getWarnings().get(0).getType());
  }

  /**
   * Entity attribute filters accept only = and rlike. Any other Comparator parses but fails inside
   * the single response with one error, leaving the request-level list empty. For = and rlike only
   * the absence of request-level errors is checked; the attribute name key is arbitrary, so no
   * match is expected.
   */
  @Test
  public void testFilterOperatorSemantics() {
    Instant start = Instant.now();
    // Loops over every Comparator value, so a newly added comparator is covered without changing
    // the test.
    for (Comparator filterOp : Comparator.values()) {
      TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
      // RLIKE takes a quoted pattern rather than a number, so its query is built separately.
      if (filterOp.equals(Comparator.RLIKE)) {
        // RLIKE takes a quoted pattern rather than an integer
        request.setQuery("select fd_open where key rlike \"value\"");
      } else {
        // getComparator supplies the operator text, e.g. "<=" for a less-or-equal comparator,
        // compared against the integer 4.
        request.setQuery("select fd_open where key " + filterOp.getComparator() + " 4");
      }
      TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
      TimeSeriesQueryResponse response = handler.getResponse();
      // only EQUAL and RLIKE are accepted here; the other filter ops are expected to fail
      if (!filterOp.equals(Comparator.EQUAL) && !filterOp.equals(Comparator.RLIKE)) {
        // the request should fail with a single error inside the one single response
        Assert.assertEquals(0, response.getErrors().size());
        // The error sits in the one single response, because the query parsed.
        Assert.assertEquals(1, response.getResponses().size());
        TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
        Assert.assertEquals(1, singleResponse.getErrors().size());
      } else {
        // For the accepted operators no warning count is checked; key matches nothing, so a
        // warning may appear.
        Assert.assertEquals(0, response.getErrors().size());
      }
    }
  }

  /**
   * FROM entity_data gives the same result as a query without FROM: four streams, one per role
   * fixture with data. getTsquery echoes the query text unchanged, lowercase from included.
   */
  @Test
  public void testEntityQueryWithFromClause() throws RecognitionException {
    Instant when = new Instant();

    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId, journalnodeTsId),
        when, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30 * 1000l));
    // entity_data names the table queried when FROM is absent.
    request.setQuery("SELECT jvm_gc_rate from entity_data");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    // now check the output of the query
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(4, singleResponse.getTimeSeries().size());
    // The query text is returned as written, not rewritten into a canonical form.
    Assert.assertEquals("SELECT jvm_gc_rate from entity_data", singleResponse.getTsquery());

    for (TimeSeriesStream stream: singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  /**
   * An unknown FROM table is a per-query error whose message quotes both the table name and the
   * whole query.
   */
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
    // Table name and query each appear in single quotes.
    Assert.assertEquals("Unknown table: 'bad_table' in 'SELECT read_bytes from bad_table'",
        singleResponse.getErrors().get(0).getMessage());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
  }
  /**
   * Builds a PollingScmProxy mock whose descriptor resolves the chain role → host id → host → core
   * count. roles.get(roleId) returns a role whose getHostId is hostId, and hosts.get(hostId)
   * returns a host reporting getHostFactReturnVal cores. services.get returns one service mock for
   * any key. Any other role or host key returns null. Static so it can be shared.
   */
  static PollingScmProxy getScmProxyWithBehavior(GetHostFactBehavior behavior) {
    Preconditions.checkNotNull(behavior);

    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    // getScmDescriptor is the entry point the handler uses; everything else hangs off this
    // descriptor.
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
    doReturn(behavior.getHostFactReturnVal).when(host).getNumCores();

    ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
    doReturn(behavior.hostId).when(role).getHostId();

    ReadOnlyServiceDescriptor service = mock(ReadOnlyServiceDescriptor.class);

    // Raw SortedMap mocks of TreeMap let doReturn stub get without generic casts; unstubbed keys
    // give Mockito's default null.
    SortedMap hosts = mock(TreeMap.class);
    SortedMap roles = mock(TreeMap.class);
    SortedMap services = mock(TreeMap.class);

    // Only the exact roleId resolves; a role lookup under another name gets null, which
    // testGetHostWithRoleNotInDescriptor relies on.
    doReturn(role).when(roles).get(behavior.roleId);
    doReturn(host).when(hosts).get(eq(behavior.hostId));
    // any() makes every service lookup succeed, so service-level lookups never stop at a missing
    // service.
    doReturn(service).when(services).get(any());

    // The three map getters return the mocks above on every call, so repeated lookups stay
    // consistent.
    doReturn(roles).when(descriptor).getRoles();
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(services).when(descriptor).getServices();

    return scmProxy;
  }
  /**
   * Builds a proxy whose descriptor has one cluster and 2 × numHosts hosts. Even keys hold a
   * matching mock in clusterId with coresPerHost cores. Odd keys hold a decoy in clusterId + 1
   * reporting numHosts cores, so a sum that ignored the cluster id would differ. For (1, 2, 5),
   * keys "0" and "2" give 5 each, total 10; with decoys it would be 14. Every rack and cluster
   * reports active.
   */
  private PollingScmProxy getScmProxyWithBehavior(GetClusterFactBehavior behavior) {
    Preconditions.checkNotNull(behavior);

    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    ReadOnlyClusterDescriptor cluster = mock(ReadOnlyClusterDescriptor.class);
    doReturn(behavior.clusterId).when(cluster).getId();
    // A real TreeMap, not a mock, so code that iterates clusters sees the single entry keyed by
    // clusterId.
    TreeMap<Long, ReadOnlyClusterDescriptor> clusters = Maps.newTreeMap();
    clusters.put(behavior.clusterId, cluster);
    doReturn(clusters).when(descriptor).getClusters();

    ReadOnlyHostDescriptor matchingHost = mock(ReadOnlyHostDescriptor.class);
    ReadOnlyHostDescriptor nonMatchingHost = mock(ReadOnlyHostDescriptor.class);
    // A real map too, so iteration sees every host; one matching mock and one decoy mock are
    // reused under all their keys.
    Map<String, ReadOnlyHostDescriptor> hosts = Maps.newTreeMap();
    for (int i = 0; i < behavior.numHosts; i++) {
      hosts.put(Integer.toString(i * 2), matchingHost);
      hosts.put(Integer.toString((i * 2) + 1), nonMatchingHost);
    }
    doReturn(hosts).when(descriptor).getHosts();
    // The stubs are set after the mocks went into the map, which works because the map holds the
    // same mock instances.
    doReturn(behavior.clusterId).when(matchingHost).getClusterId();
    doReturn(behavior.coresPerHost).when(matchingHost).getNumCores();

    // The decoy sits one cluster id away, so filtering by cluster id is what separates it.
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
    // isActiveRack and isActiveCluster answer true for any name, so activity never hides a rack or
    // cluster entity in cluster-fact tests.
    doReturn(true).when(descriptor).isActiveRack(anyString());
    doReturn(true).when(descriptor).isActiveCluster(anyString());

    return scmProxy;
  }

  /**
   * moving_avg(x, 300) is checked against computeMovingAverage with a 300 s window applied to the
   * raw stream's non-padded points. Only the last point of the average stream is compared, within
   * 0.00001.
   */
  @Test
  public void testMovingAverageQuery() {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(namenodeTsId), when, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30 * 1000l));
    // 300 is read as seconds here, matching the Duration.standardSeconds(300) used for the
    // reference value.
    request.setQuery("SELECT jvm_heap_used_mb, moving_avg(jvm_heap_used_mb, 300)  " +
        "WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    // now check the output of the query
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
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
      // Wraps each kept point in the test data-point type that computeMovingAverage takes, keeping
      // its timestamp and value.
      input.add(new TestTimeSeriesFunctionDataGenerator.TestDataPoint(new Instant(dp.getTimestampMs()), dp.getValue().doubleValue()));
    }
    // Reference value computed over the same points the handler had, minus padding.
    double weightedAvg = computeMovingAverage(input, Duration.standardSeconds(300));
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    // Only the last average point is compared, since the reference computation returns one value
    // for the whole input.
    Assert.assertEquals(weightedAvg, Iterables.getLast(ts2.getData()).getValue().doubleValue(), 0.00001);
  }

  /**
   * Activity comes from the descriptor: a role is active when roles.get returns a role for its
   * name. The host-fact mock knows role_x, so active=true returns it with active "true" and
   * active=false returns nothing. The IsActiveBehavior mock returns null for the role, so
   * active=false now returns it, and a query with no active filter returns nothing.
   */
  @Test
  public void testIsActiveQuery() {
    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(namenodeTsId),
        testInstance, getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE and active=true");
    // Reused for its roles map, which makes role_x present and so active.
    PollingScmProxy hostFactProxy = getScmProxyWithBehavior(new GetHostFactBehavior("hostX",
        "role_x", 10L));
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, hostFactProxy);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);
    // The active flag is reported as an attribute string, "true", in the stream metadata.
    assertEquals("true",
        sresponse.getTimeSeries().get(0).getMetadata()
            .getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));
    assertEquals(1, sresponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());

    // run the same query but for inactive roles
    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE and active=false");
    // Same proxy, opposite filter: the active role is excluded.
    handler =
        createRequestHandler(request, hostFactProxy);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);
    assertEquals(0, sresponse.getTimeSeries().size());

    // run the same query against an inactive role
    PollingScmProxy scmProxy = getScmProxyWithBehavior(
        new IsActiveBehavior(namenodeTsId, false, null));
    // With the role missing from the descriptor it counts as inactive, so it appears only under
    // active=false.
    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE and active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());

    // No active filter: inactive entities are left out by default, so nothing comes back.
    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);
    // Zero streams confirms that a missing active filter behaves like active=true.
    assertEquals(0, sresponse.getTimeSeries().size());
  }

  /**
   * A nameservice entity counts as a service-type entity, so its activity comes from
   * isActiveServiceOrNameService on the name built by constructNameServiceTSIDName. When active,
   * the plain query returns it and active=false does not; when inactive, the reverse holds.
   */
  @Test
  public void testIsActiveForNameService() {
    String serviceName = "service-1";
    // The combined name is expected to be service-1:ns-1, which the queries below quote literally.
    String nameserviceName = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(serviceName, "ns-1");

    TimeSeriesEntity nameServiceEntity = TimeSeriesEntityBuilder.getOrCreateService(
        tsStore, nameserviceName, nameserviceName, "HDFS", TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(nameServiceEntity),
        testInstance, getCurrentSchema().getMetricInfoByName("blocks_total"));

    // The service branch of the activity mock stubs isActiveServiceOrNameService for this entity's
    // name.
    PollingScmProxy scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(nameServiceEntity, true, null));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\"");
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);

    // Active, so the plain query returns it.
    assertEquals(1, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\""
        + "AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    // Active, so active=false excludes it.
    assertEquals(0, sresponse.getTimeSeries().size());

    // repeat the test with an inactive service
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\"");
    // A fresh proxy declares the nameservice inactive; the query is unchanged.
    scmProxy = getScmProxyWithBehavior(new IsActiveBehavior(nameServiceEntity, false, null));
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\""
        + "AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    // Inactive, so only active=false returns it.
    assertEquals(1, sresponse.getTimeSeries().size()); 
  }

  /**
   * A disk is not a role, service or host, so its activity follows its hostId attribute. The first
   * mock stubs hosts.get for the disk's hostId. The second makes the host entity itself inactive
   * through the host-type branch, and the disk inherits that.
   */
  @Test
  public void testIsActiveForHostAttribute() {
    String hostId = "testIsActiveHost";

    TimeSeriesEntity hostEntity = TimeSeriesEntityBuilder.getOrCreateHost(
        tsStore, hostId, hostId, TimeSeriesEntityBuilder.NO_RACK_ID, TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    // Create disk and setup the behavior so that that the host is active
    TimeSeriesEntity diskEntity = TimeSeriesEntityBuilder.getOrCreateDisk(
        tsStore, "testIsActiveSda1", false, hostId);

    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(diskEntity),
        testInstance, getCurrentSchema().getMetricInfoByName("read_bytes"));

    // HOST_ID_ATTRIBUTE makes the mock read the disk's hostId and return a host for it.
    PollingScmProxy scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(diskEntity, true, MonitoringTypes.HOST_ID_ATTRIBUTE.toString()));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK");
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);

    // The disk's host is present, so the disk is active and returned.
    assertEquals(1, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    // Active disk, so active=false excludes it.
    assertEquals(0, sresponse.getTimeSeries().size());

    // setup behavior so that that the host is not active
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK");
    // The host entity's own branch returns null for the same host name, since the disk's hostId
    // equals the host entity's name here.
    scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(hostEntity, false, null));
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    // Inactive host, so the disk is hidden by default.
    assertEquals(0, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    // Under active=false the disk of the inactive host comes back.
    assertEquals(1, sresponse.getTimeSeries().size());
  }

  /**
   * last() reduces each matched stream to a single point, the latest in the window.
   */
  @Test
  public void testLastFunction() {
    // check to make sure the last function works, just pick one entity type for
    // simplicity
    Instant now = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId,
        secondarynamenodeTsId, journalnodeTsId),
        now, getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(now,
        now.plus(30000L));
    // roleType=DATANODE narrows the four written roles to one stream.
    request.setQuery("SELECT last(jvm_gc_rate) WHERE roleType=DATANODE");
    TimeSeriesQueryRequestHandler handler1 = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler1.getResponse();
    assertEquals(0, response.getErrors().size());
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());
    // One point, whatever the window holds.
    assertEquals(1, sresponse.getTimeSeries().get(0).getData().size());
  }

  /**
   * A role directory follows the role named in its roleName attribute. First the mock returns a
   * role for that name. Then IsActiveBehavior on the namenode entity returns null for the same
   * name, because the directory was created under namenodeTsId.getName().
   */
  @Test
  public void testIsActiveForRoleAttribute() {
    // The directory is created with the namenode's name as its role, so both activity mocks key on
    // the same string.
    TimeSeriesEntity roleDirEntity = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(
        tsStore, "/var/foo/bar", namenodeTsId.getName());

    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(roleDirEntity),
        testInstance, getCurrentSchema().getMetricInfoByName("capacity_used"));

    // ROLE_NAME_ATTRIBUTE routes the mock to roles.get on the directory's roleName.
    PollingScmProxy scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(roleDirEntity, true, MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString()));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);

    assertEquals(1, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // setup behavior so that that the role is not active
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE");
    // The role-type branch stubs roles.get(namenode name) to null, which the directory picks up
    // through its roleName.
    scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(namenodeTsId, false, null));
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    // Inactive parent role, so the directory appears only under active=false.
    assertEquals(1, sresponse.getTimeSeries().size());
  }

  // Test that the active attribute stored on an entity itself is reported in
  // the results and used for filtering
  @Test
  public void testIsActiveAttributeDirectly() {
    // A YARN_POOL entity's activity comes from its own stored attributes, with no descriptor mock.
    // Before any active attribute is stored, the metadata already reports active "true". Storing
    // false hides it from default queries and keeps it under active = false.
    Instant now = Instant.now();

    // The pool entity is created with no data; a constant select item gives it a stream anyway.
    TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateYarnPool(tsStore, "yarn", "fail", "queue");

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000L));
    // SELECT 1 needs no data, so only the entity filter and activity decide whether a stream
    // appears.
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // Must have a response, no attrib filter and it's always in effect
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);
    // Returned by default though no active attribute was stored.
    assertEquals(1, sresponse.getTimeSeries().size());
    TimeSeriesMetadata metadata = sresponse.getTimeSeries().get(0).getMetadata();
    assertEquals("true",
        metadata.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));

    // get the latest attributes and append active -> true
    Map<String, String> newAttributes = Maps.newHashMap(entity.getAttributes());
    // Copies the current attributes so only active changes when written back.
    newAttributes.put(MonitoringTypes.ACTIVE_ATTRIBUTE.toString(), "true");
    // updateAttributesIfNecessary persists the new map through the store.
    new TimeSeriesHelper(tsStore).updateAttributesIfNecessary(entity, newAttributes);

    // this should result in a response now
    request = newTimeSeriesQueryRequest(now, now.plus(30000L));
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    // Must have a response, no attrib filter and it's always in effect
    sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());
    metadata = sresponse.getTimeSeries().get(0).getMetadata();
    assertEquals("true",
        metadata.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));

    // append active -> false and make sure the default queries don't get
    // a response

    // get the latest attributes and append active -> false
    newAttributes.put(MonitoringTypes.ACTIVE_ATTRIBUTE.toString(), "false");
    // Reuses the same map, now with active "false"; storing it drops the pool from queries with no
    // active filter.
    new TimeSeriesHelper(tsStore).updateAttributesIfNecessary(entity, newAttributes);

    // first query without explicit active filter doesn't get a response
    request = newTimeSeriesQueryRequest(now, now.plus(30000L));
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    sresponse = response.getResponses().get(0);
    // Hidden by default once active is false.
    assertEquals(0, sresponse.getTimeSeries().size());

    // but if you filter explicitly on active=false, you get a response
    request = newTimeSeriesQueryRequest(now, now.plus(30000L));
    // An explicit active = false brings it back.
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL and active = false");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    // Must have a response
    sresponse = response.getResponses().get(0);
    // The metadata reports the stored "false" value.
    assertEquals(1, sresponse.getTimeSeries().size());
    metadata = sresponse.getTimeSeries().get(0).getMetadata();
    assertEquals("false",
        metadata.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));
  }

  /**
   * Stubs exactly one lookup, chosen by entity type. Services and nameservices use
   * isActiveServiceOrNameService, roles use roles.get(name) and hosts use hosts.get(name). Other
   * entities go through attributeNameToPredicateOn to a parent host id, role name or service name.
   * Active means the lookup returns a mock or true; inactive means null or false.
   */
  static PollingScmProxy getScmProxyWithBehavior(IsActiveBehavior behavior) {

    Preconditions.checkNotNull(behavior);

    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    // Mocked maps return null for unstubbed keys, so anything not stubbed below looks absent.
    SortedMap<?, ?> hosts = mock(TreeMap.class);
    SortedMap<?, ?> roles = mock(TreeMap.class);
    SortedMap<?, ?> services = mock(TreeMap.class);

    doReturn(roles).when(descriptor).getRoles();
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(services).when(descriptor).getServices();

    TimeSeriesEntity entity = behavior.entity;
    // Checked first, so a service-type entity never reaches the attribute branch, even with
    // attributeNameToPredicateOn set.
    if (entity.getType().isServiceType()) {
        when(descriptor.isActiveServiceOrNameService(entity.getName())).thenReturn(behavior.shouldBeActive);
    } else if (entity.getType().isRoleType()) {
      // Inactive is modelled by get returning null for the name, the same outcome as a role
      // missing from the descriptor.
      ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
      if (behavior.shouldBeActive) {
        doReturn(role).when(roles).get(entity.getName());
      } else {
        doReturn(null).when(roles).get(entity.getName());
      }
    } else if (MonitoringTypes.HOST_ENTITY_TYPE.equals(entity.getType())) {
      // Host-type entities are looked up by their own name as the host key.
      ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
      if (behavior.shouldBeActive) {
        doReturn(host).when(hosts).get(eq(entity.getName()));
      } else {
        doReturn(null).when(hosts).get(entity.getName());
      }
    } else if (null != behavior.attributeNameToPredicateOn) {
      // Reached only for types that are neither service, role nor host, and only with a non-null
      // attribute name; otherwise nothing is stubbed.
      if (MonitoringTypes.HOST_ID_ATTRIBUTE.toString().equalsIgnoreCase(
          behavior.attributeNameToPredicateOn)) {
        // The chosen attribute must exist on the entity; checkNotNull fails fast rather than
        // stubbing a null key.
        String hostId = entity.getAttributes().get(MonitoringTypes.HOST_ID_ATTRIBUTE.toString());
        Preconditions.checkNotNull(hostId);
        ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
        if (behavior.shouldBeActive) {
          doReturn(host).when(hosts).get(eq(hostId));
        } else {
          doReturn(null).when(hosts).get(eq(hostId));
        }
      } else if (MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString().equalsIgnoreCase(
          behavior.attributeNameToPredicateOn)) {
        // Role-name attribute: the parent role is looked up by that name in the roles map.
        String roleName =
            entity.getAttributes().get(MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString());
        Preconditions.checkNotNull(roleName);
        ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
        if (behavior.shouldBeActive) {
          doReturn(role).when(roles).get(roleName);
        } else {
          doReturn(null).when(roles).get(roleName);
        }
      } else if (MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString().equalsIgnoreCase(
          behavior.attributeNameToPredicateOn)) {
        // Service-name attribute: the parent service's activity answers for the entity.
        String serviceName =
            entity.getAttributes().get(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString());
        Preconditions.checkNotNull(serviceName);
        // when(...) is used here, unlike doReturn elsewhere, because the target is a plain method
        // on the descriptor mock.
        when(descriptor.isActiveServiceOrNameService(serviceName)).thenReturn(behavior.shouldBeActive);
      } else {
        // unhandled attributeNameToPredicateOn
        Preconditions.checkState(false);
      }
    }
    return scmProxy;
  }
  /**
   * A metric filter such as min(fd_open) > 1 drops whole streams by a scalar computed over each.
   * With returnFilteredOutStreams set, dropped streams are still described in getFiltersData. Each
   * entry records the metric expression, comparator, upper-cased scalar function and threshold.
   */
  @Test
  /**
   * Test filtered out streams returned as part of the result when the relevant
   * flag is set.
   */
  public void testMetricFilters() throws RecognitionException {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(datanodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));

    // Each query in this test covers the same 30 s of datanode fd_open data.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    // Stays set for every later query in this test; nothing resets it.
    request.setReturnFilteredOutStreams(true);

    // The datanode fails min(fd_open) > 1, so no stream is returned and only the filter data
    // describes it.
    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1");
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);

    // There should be no streams in the response, but the filtered stream
    // should still be present.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // No stream is returned, yet no warning either: the filter had data and the datanode simply
    // failed it.
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());

    // Make sure filtered result is present.
    Assert.assertTrue(!singleResponse.getFiltersData().isEmpty());


    // Same query but different filtering condition.
    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND max(fd_open) <= 1");
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This time return both results and filtered results.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // The datanode passes max <= 1, so its fd_open never exceeds 1.
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
    // Expected filter for the query above; the scalar function is given in lowercase and compared
    // after upper-casing.
    MetricStreamFilter metricFilter =
        MetricStreamFilter.newBuilder().setComparator("<=").
            setMetricExpression("fd_open").setScalarFunction("max").setValue(
            1.0).build();
    // Implied streams were not requested, so includeMetricStream is false. A null count still
    // makes verifyMetricStreamFilterData assert zero filtered streams, which holds because the one
    // datanode passes.
    ExpectedMetricFilter expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ false, /* expectedFilteredStreamNum */ null);
    verifyFiltersExtraction(singleResponse, expected);

    // Already true from the start of the test, so this run repeats the previous one with an
    // explicit count.
    request.setReturnFilteredOutStreams(true);
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This time return both results and filtered results.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
    // An explicit 0 checks the same thing the null did above: no datanode was filtered out.
    expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ false,
        /* expectedFilteredStreamNum */ 0);
    verifyFiltersExtraction(singleResponse, expected);


    // Filter for non-existent metric. Since we can't find it any time series
    // returned, a warning should be issued.
    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND max(fd_max) <= 1");
    // fd_max has no data on the datanode, so the filter cannot be evaluated and a
    // NO_DATA_POINTS_FOR_METRIC_FILTER warning is issued.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This should print a warning.
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    // The warning type, not its text, is checked here; testNoDataWarningMessage covers the text.
    Assert.assertEquals(TimeSeriesWarningType.NO_DATA_POINTS_FOR_METRIC_FILTER,
        singleResponse.getWarnings().get(0).getType());


    // Add another DataNode, without any data yet.
    TimeSeriesMetadataStore.TimeSeriesEntity anotherDatanode =
        tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE,
            "datanode-2", ImmutableMap.<String,String>of("hostId", "hostYY",
                "roleType",
                "DATANODE",
                "serviceType",
                "HDFS",
                "serviceName", "hdfs-1"));

    // Still no streams, since no time series passes the metric filter.
    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND max(fd_open) > 1");
    // The first datanode passed max(fd_open) <= 1 above, so it fails max > 1, and datanode-2 has
    // no data yet and raises the no-data warning.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This should print a warning.
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals(TimeSeriesWarningType.NO_DATA_POINTS_FOR_METRIC_FILTER,
        singleResponse.getWarnings().get(0).getType());

    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
    // Writing 50.0 for datanode-2 makes its max exceed 1, so it becomes the only passing stream
    // and the warning goes away.
    generateMetrics(ImmutableList.of(anotherDatanode), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 50.0);

    // There's now one result.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // No warning this time.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // One stream: datanode-2 with its value of 50.
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  /**
   * Tests the warning message for many entities that have no data for the
   * metric filter.
   */
  @Test
  public void testNoDataWarningMessage() {
    // Twenty datanodes without data each fail to evaluate max(fd_open). The single warning names
    // some of them by display name, DataNode (hostnameYY), and counts the rest, "and 10 more", so
    // ten are named and ten counted.
    Instant when = Instant.now();
    // All twenty share one hostname, so every named entity has the same display name.
    for (int i = 0; i < 20; i++) {
      tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE,
          "no-data-datanode-" + i, ImmutableMap.<String,String>of(
              "hostId", "hostYY", "hostname", "hostnameYY",
              "roleType", "DATANODE",
              "serviceType", "HDFS",
              "serviceName", "hdfs-1"));
    }

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    // The rlike restricts the query to the twenty new datanodes, leaving out the fixture datanode.
    request.setQuery(("SELECT fd_open WHERE roleType=DATANODE AND " +
        "max(fd_open) > 1 and entityName rlike \"no-data-datanode-.*\""));
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    // All twenty missing entities go into one warning, not one warning each.
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    String warningMessage = singleResponse.getWarnings().get(0).getMessage();
    // Only some of the entities are named, the rest are counted.
    Assert.assertTrue(warningMessage,
        warningMessage.contains("No data for entities 'DataNode (hostnameYY)"));
    // 20 entities − 10 named = 10 counted.
    Assert.assertTrue(warningMessage, warningMessage.contains("and 10 more"));
  }

  /**
   * Expected contents of one MetricStreamFilterData entry: the filter, whether implied streams
   * should be present, and how many filtered-out streams to expect.
   */
  private static class ExpectedMetricFilter {
    public final MetricStreamFilter metricStreamFilter;
    public final boolean includeMetricStream;
    // If null, don't test its value.
    public final Integer expectedFilteredStreamNum;

    /**
     * Plain holder with no checks; verifyMetricStreamFilterData decides what a null count means.
     */
    public ExpectedMetricFilter(MetricStreamFilter metricFilter,
        boolean shouldIncludeMetricStream, Integer numberOfFilteredOutStreams) {
      this.metricStreamFilter = metricFilter;
      this.includeMetricStream = shouldIncludeMetricStream;
      this.expectedFilteredStreamNum = numberOfFilteredOutStreams;
    }
  }

  /**
   * Tests metric filters on a metric other than the selected one, without
   * requesting filtered out streams.
   */
  @Test
  public void testUnrelatedMetricFiltersNoFilteredStream() {
    // Null for both counts: filtered-out streams are not requested, and
    // verifyMetricStreamFilterData then asserts that none come back.
    testUnrelatedMetricFiltersImpl(/* expectFilteredOutStreams */ null, null);
  }

  @Test
  public void testUnrelatedMetricFiltersWithFilteredStream() {
    // Expected counts traced in the implementation: 2 streams fail max > 1000 and 74 fail max <=
    // 1025.
    testUnrelatedMetricFiltersImpl(2, 74);
  }

  /**
   * Datanode ii gets fd_open 1000 + ii and fd_max 0 for ii 0..99, and the fixture datanode gets
   * fd_open 0. The query selects fd_max but filters on fd_open. Passing needs 1000 < 1000 + ii <=
   * 1025, so ii 1..25 pass: 25 streams. > 1000 fails ii = 0 and the fixture: 2. <= 1025 fails ii
   * 26..99: 74.
   */
  private void testUnrelatedMetricFiltersImpl(
      Integer firstFilterExpectedFilteredOutStreams,
      Integer secondFilterExpectedFilteredOutStreams) {
    Instant when = Instant.now();
    // Also return implied streams.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    // Implied streams are the fd_open streams the filters read, returned beside the selected
    // fd_max streams.
    request.setReturnImpliedStreams(true);

    // A hundred datanodes, each on its own host with its own hostname.
    for (int ii = 0; ii < 100; ii++) {
      TimeSeriesMetadataStore.TimeSeriesEntity aDatanode =
          tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE,
              "datanode" + ii, ImmutableMap.<String,String>of(
                  "hostId", "host" + ii, "hostname", "hostname" + ii,
                  "roleType",
                  "DATANODE",
                  "serviceType",
                  "HDFS",
                  "serviceName", "hdfs-1"));

      // Each DataNode gets different values, so only some of them will be included
      // in the result (at most 25 in total).
      generateMetrics(ImmutableList.of(aDatanode), when,
          MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"),
          1000.0 + ii);

      // fd_max is 0 everywhere, so the selected values carry no information; the filter alone
      // picks the entities.
      generateMetrics(ImmutableList.of(aDatanode), when,
          MetricSchema.getCurrentSchema().getMetricInfoByName("fd_max"),
          0.0);
    }

    // Also generate data for the existing datanode, but it won't
    // pass any filters.
    generateMetrics(ImmutableList.of(datanodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 0.0);

    // The upper bound of 1025 is inclusive and the lower bound of 1000 is strict.
    request.setQuery(("SELECT fd_max WHERE roleType=DATANODE AND " +
        "max(fd_open) > 1000 AND max(fd_open) <= 1025"));
    // Both counts must be given together, since one request flag controls filtered-out streams for
    // both filters.
    if (null != firstFilterExpectedFilteredOutStreams) {
      // firstFilterExpectedFilteredOutStreams and
      // secondFilterExpectedFilteredOutStreams must be non null (or null) at
      // the same time.
      Preconditions.checkNotNull(secondFilterExpectedFilteredOutStreams);
      // Set only when counts are to be checked; otherwise the default is kept.
      request.setReturnFilteredOutStreams(true);
    }
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // 1025 − 1000 = 25 passing datanodes.
    Assert.assertEquals(1025 - 1000, singleResponse.getTimeSeries().size());

    // Display names take the form DataNode (hostnameN); the captured N recovers the datanode index
    // to check that it lies in 1..25.
    Pattern dataNodeNamePattern = Pattern.compile("DataNode \\(hostname(\\d+)\\)");
    // Keyed by threshold, so verifyFiltersExtraction can match each returned filter by its value;
    // the two thresholds differ.
    Map<Double, ExpectedMetricFilter> filters = Maps.newHashMap();
    MetricStreamFilter metricFilter =
        MetricStreamFilter.newBuilder().setComparator(">").
            setMetricExpression("fd_open").setScalarFunction("max").setValue(
            1000.0).build();
    // includeMetricStream is true because implied streams were requested.
    ExpectedMetricFilter expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ true,
        firstFilterExpectedFilteredOutStreams);
    filters.put(1000.0, expected);


    metricFilter =
        MetricStreamFilter.newBuilder().setComparator("<=").
            setMetricExpression("fd_open").setScalarFunction("max").setValue(
            1025.0).build();
    expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ true,
        secondFilterExpectedFilteredOutStreams);
    // The second filter shares the metric and scalar function but has its own comparator and
    // threshold.
    filters.put(1025.0, expected);

    // The map form of the check also requires more implied streams than the 25 selected ones.
    verifyFiltersExtraction(singleResponse, filters);

    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
      String dataNodeName = stream.getMetadata().getEntityDisplayName();
      Matcher matcher = dataNodeNamePattern.matcher(dataNodeName);
      Assert.assertTrue(matcher.matches());
      // group(1) is the hostname digits, which equal the loop index that built the datanode.
      int datanodeIndex = Integer.valueOf(matcher.group(1));
      // Strictly above 0, since ii = 0 has fd_open exactly 1000 and fails > 1000.
      Assert.assertTrue(datanodeIndex > 0 && datanodeIndex <= 25);
      Assert.assertEquals("Max File Descriptors",
              stream.getMetadata().getMetricDisplayName());
      // The metric expression is the selected metric, not the one used in the filter.
      Assert.assertEquals("fd_max", stream.getMetadata().getMetricExpression());
    }
  }


  /**
   * Tests metric filters combined with entity filters.
   */
  @Test
  public void testMetricFiltersEntityFiltering() throws RecognitionException {
    // jvm_gc_rate data exists only on the datanode, which passes min <= 1. The SERVICE-only query
    // yields no stream and no warning. OR-ing roleType=DATANODE brings the datanode back through
    // its own branch.
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(datanodeTsId), when,
                    MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    // Filter on the selected metric itself, with the datanode as the only entity given data.
    request.setQuery(("SELECT jvm_gc_rate WHERE roleType=DATANODE AND " +
        "min(jvm_gc_rate) <= 1"));
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }

    // The category=SERVICE branch matches no stream with jvm_gc_rate data.
    request.setQuery(("SELECT jvm_gc_rate WHERE category=SERVICE AND " +
        "min(jvm_gc_rate) <= 1"));
    requestHandler =
        createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // Empty with no warnings: no service stream exists for this metric.
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());


    // The OR branch returns the datanode on entity grounds alone, whatever the metric filter in
    // the other branch decides.
    request.setQuery(("SELECT jvm_gc_rate WHERE " +
        "(category=SERVICE AND min(jvm_gc_rate) <= 1)" +
        " OR roleType=DATANODE"));
    requestHandler =
        createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // One stream: the datanode.
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  /**
   * Tests an entity filter combined with a metric filter by OR, without
   * requesting filtered out streams.
   */
  @Test
  public void testEntityMetricFilterHandlersNoFilteredStreams() {
    // Null: filtered-out streams are not requested, so none are expected.
    testEntityMetricFilterHandlersImpl(null);
  }

  @Test
  public void testEntityMetricFilterHandlersWithFilteredStreams() {
    // 3 = secondary namenode, journal node and host, the fd_open entities that fail both branches.
    testEntityMetricFilterHandlersImpl(3);  // Expect 3 filtered out streams.
  }

  /**
   * roleType=NAMENODE OR min(fd_open) >= 100. The namenode passes on the entity branch and the
   * datanode, written with 100.0, on the metric branch: two streams. The secondary namenode,
   * journal node and host also have fd_open but fail, giving 3 filtered-out streams when
   * requested. Implied streams are not requested, so includeMetricStream is false.
   */
  private void testEntityMetricFilterHandlersImpl(
      Integer expectedFilteredOutStreams) {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId, secondarynamenodeTsId,
            journalnodeTsId, hostTsId),
        when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));

    // Only the datanode passes the metric filter.
    generateMetrics(ImmutableList.of(datanodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 100.0);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    // An entity filter and a metric filter joined by OR; the metric filter is still extracted into
    // getFiltersData.
    request.setQuery(("SELECT fd_open WHERE roleType=NAMENODE or min(fd_open) >= 100"));
    // Request filtered out streams only when their number is to be checked.
    if (null != expectedFilteredOutStreams) {
      // Set only when a count is given, so the null case also checks that nothing filtered is
      // returned by default.
      request.setReturnFilteredOutStreams(true);
    }

    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // Namenode by entity plus datanode by metric = 2.
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());

    MetricStreamFilter metricFilter =
        MetricStreamFilter.newBuilder().setComparator(">=").
            setMetricExpression("fd_open").setScalarFunction("min").setValue(
            100.0).build();
    // Threshold 100.0 and comparator >= equal the written datanode value, so the datanode passes
    // at the boundary.
    ExpectedMetricFilter expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ false, expectedFilteredOutStreams);
    verifyFiltersExtraction(singleResponse, expected);

    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  /**
   * Same data as testUnrelatedMetricFiltersImpl, checking how setReturnImpliedStreams changes the
   * filter data. With it set, each filter entry carries implied fd_open streams; without it the
   * entries have none. Either way the selected result is the same 25 fd_max streams.
   */
  @Test
  public void testImpliedStreamsImpl() {
    Instant now = Instant.now();

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));

    // Create 100 datanodes, just to make the numbers for this test make sense.
    for (int ii = 0; ii < 100; ii++) {
      // Datanodes datanode0..99 on host0..99; these hostIds are not the fixture's hostY.
      TimeSeriesMetadataStore.TimeSeriesEntity aDatanode = tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE, "datanode" + ii,
          ImmutableMap.of("hostId", "host" + ii, "roleType", "DATANODE",
              "serviceType", "HDFS", "serviceName", "hdfs-1"));
      generateMetrics(ImmutableList.of(aDatanode), now, MetricSchema.getCurrentSchema().getMetricInfoByName(
          "fd_open"), 1000.0 + ii);
      generateMetrics(ImmutableList.of(aDatanode), now, MetricSchema.getCurrentSchema().getMetricInfoByName(
          "fd_max"), 0.0);
    }

    // Rewrite datanode-1 fd data.
    generateMetrics(ImmutableList.of(datanodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 0.0);

    // First, a simple test. Ask for 25 implied metrics fd_max with fd_open > 1000 && fd_open <= 1025.
    request.setQuery("SELECT fd_max WHERE roleType=DATANODE AND " +
        "max(fd_open) > 1000 AND max(fd_open) <= 1025");

    // Include implied streams, don't include filter out streams.
    request.setReturnImpliedStreams(true);
    // Filtered-out streams are off throughout, so every filter expects zero filtered streams.
    request.setReturnFilteredOutStreams(false);

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    // Same 25 datanodes as before: fd_open in 1001..1025.
    assertEquals(25, singleResponse.getTimeSeries().size());

    Map<Double, ExpectedMetricFilter> expectedFilteredStreams = Maps.newHashMap();
    // Expected filter > 1000 on max(fd_open), with implied streams.
    MetricStreamFilter filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1000.0).build();
    ExpectedMetricFilter expectedFilter = new ExpectedMetricFilter(filter, true, null);
    expectedFilteredStreams.put(1000.0, expectedFilter);
    filter = MetricStreamFilter.newBuilder().setComparator("<=").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1025.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, true, null);
    expectedFilteredStreams.put(1025.0, expectedFilter);

    // Filters are matched to expectations by their thresholds, 1000.0 and 1025.0.
    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);

    // Test the same filter but with a parameter that says '= false' for the
    // return implied streams parameter.
    request.setReturnImpliedStreams(false);

    // many of the fields are the same, don't re-set them.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // Verify that filters were extracted correctly. These are same as before but set the 'shouldIncludeMetricStream'
    // to false.
    expectedFilteredStreams.clear();
    // Same filters again, now expecting no implied streams.
    filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1000.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(1000.0, expectedFilter);
    filter = MetricStreamFilter.newBuilder().setComparator("<=").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1025.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(1025.0, expectedFilter);

    // With implied streams off, each filter entry must have an empty implied list.
    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);

    // Since we excluded the implied streams, the streams array should have 25
    // different streams with the same metric type and different entities.
    assertEquals(25, singleResponse.getTimeSeries().size());

    // Next test: zero result case.
    request.setQuery("SELECT fd_max WHERE roleType=DATANODE AND " +
        "(max(fd_max) > 1000 OR min(fd_max) < 0)");

    // Test including implied streams. In this case, we should get
    // a warning about a lack of data.
    request.setReturnImpliedStreams(true);
    // fd_max is 0 for the new datanodes, failing both max > 1000 and min < 0. The fixture datanode
    // has no fd_max at all, which is why the no-data warning names DataNode (hostY).
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    // One warning, for the one entity without fd_max data.
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals("No data for entities 'DataNode (hostY)'." +
        " Could not determine if they satisfied the metric filter.",
        singleResponse.getWarnings().get(0).getMessage());
    assertEquals(0, singleResponse.getErrors().size());

    expectedFilteredStreams.clear();
    // Filters are now on fd_max, with thresholds 1000.0 and 0.0 as map keys.
    filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression("fd_max").setScalarFunction(
        "max").setValue(1000.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(1000.0, expectedFilter);
    filter = MetricStreamFilter.newBuilder().setComparator("<").setMetricExpression("fd_max").setScalarFunction(
        "min").setValue(0.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(0.0, expectedFilter);

    // Both filter entries come back though nothing passed.
    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);

    // Since there are no implied metrics, we should get an empty list of series.
    assertEquals(0, singleResponse.getTimeSeries().size());

    // Excluding implied streams. Verify that we get a warning about lacking
    // data and that there are no streams.
    request.setReturnImpliedStreams(false);
    // Dropping implied streams does not change the warning or the filters.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    // The no-data warning does not depend on the implied-streams flag.
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);
    assertEquals(0, singleResponse.getTimeSeries().size());
  }

  /**
   * getClusterFact(numCores, d) sums cores over the hosts in the entity's cluster. The cluster-1
   * mock has two matching hosts of 5 cores, so the fact is 10 for the namenode role and for the
   * CLUSTER entity; counting the decoys too would give 14. The CLUSTER stream links to category
   * CLUSTER and name "1".
   */
  @Test
  public void testClusterNumCores() {
    Instant now = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    // clusterId 1, two matching hosts, 5 cores each: 2 × 5 = 10.
    PollingScmProxy scmProxy = getScmProxyWithBehavior(new GetClusterFactBehavior(/*clusterId=*/1, /*numHosts=*/2, /*coresPerHost=*/5));

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    // active = false because this mock's roles map returns null for every role, which makes the
    // namenode inactive.
    request.setQuery("SELECT jvm_heap_used_mb, getClusterFact(numCores, 5)  " +
    		"WHERE category = ROLE and roleType=NAMENODE and active = false");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());

    assertTrue(singleResponse.getTimeSeries().get(1).getData().size() > 0);
    TimeSeriesDataPoint dp = singleResponse.getTimeSeries().get(1).getData().get(0);
    // Only the first point is checked; the fact is the same at every point.
    assertEquals(10.0, dp.getValue(), 0.001);

    request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    // The cluster is selected by its display name rather than its id.
    request.setQuery("SELECT getClusterFact(numCores, 5)  " +
                "WHERE category = CLUSTER and clusterDisplayName = \"MyAwesomeCluster\"");

    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());

    // A cluster-level stream links to itself by category and id.
    assertEquals("CLUSTER", singleResponse.getTimeSeries().get(0).getMetadata().getLinkCategory());
    assertEquals("1", singleResponse.getTimeSeries().get(0).getMetadata().getLinkName());

    assertTrue(singleResponse.getTimeSeries().get(0).getData().size() > 0);
    dp = singleResponse.getTimeSeries().get(0).getData().get(0);
    // Same 10 cores, now computed for the CLUSTER entity directly.
    assertEquals(10.0, dp.getValue(), 0.001);

    request = newTimeSeriesQueryRequest(now, now.plus(30000));
    // The mock now describes cluster 2 with two 5-core hosts and decoys in cluster 3.
    scmProxy = getScmProxyWithBehavior(new GetClusterFactBehavior(2, 2, 5));
    request.setQuery("SELECT jvm_heap_used_mb, getClusterFact(numCores, 5)  " +
        "WHERE category = ROLE and roleType=NAMENODE and active = false");

    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    assertEquals(0, response.getWarnings().size());
    singleResponse = response.getResponses().get(0);

    // Both streams are still returned.
    assertEquals(2, singleResponse.getTimeSeries().size());
    // One per-query warning and none at the request level, as the assertions just above show.
    assertEquals(1, singleResponse.getWarnings().size());
  }

  /**
   * An unknown fact name falls back to the default 5. Over category = ROLE the test expects eight
   * streams and four warnings, and the stream at index 4 is a fact stream holding the default.
   */
  @Test
  public void testUnknownClusterFact() {
    Instant now = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    // unknown is not a recognised fact name.
    request.setQuery("SELECT jvm_heap_used_mb, getClusterFact(unknown, 5) WHERE category = ROLE");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // Four warnings in the single response for the fallback.
    assertEquals(4, singleResponse.getWarnings().size());
    assertEquals(8, singleResponse.getTimeSeries().size());

    // Index 4 is taken to be a getClusterFact stream; its first point must equal the default.
    TimeSeriesDataPoint dp = singleResponse.getTimeSeries().get(4).getData().get(0);
    assertEquals(5.0, dp.getValue(), 0.001);
  }

  /**
   * Stream metadata links to an owning entity. Both the datanode's metric and the directory's
   * capacity_used are expected to link to the ROLE category and the datanode's name.
   */
  @Test
  public void testLinkCategoryAndName() {
    Instant now = Instant.now();
    generateMetrics(ImmutableList.of(datanodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    generateMetrics(ImmutableList.of(directoryTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("capacity_used"));

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    // Two select items across an OR of a role type and a category; two streams are expected.
    request.setQuery("SELECT jvm_heap_used_mb, capacity_used where roleType = DATANODE or category = DIRECTORY");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // Exactly two streams: one per metric for the one matching entity each.
    assertEquals(2, singleResponse.getTimeSeries().size());

    // Branches key on the metric display name; a stream matching neither branch is not checked.
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      if (stream.getMetadata().getMetricDisplayName().equals("jvm_heap_used_mb")) {
        assertEquals(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(), stream.getMetadata().getLinkCategory());
        assertEquals(datanodeTsId.getName(), stream.getMetadata().getLinkName());
      }
      if (stream.getMetadata().getMetricDisplayName().equals("capacity_used")) {
        assertEquals(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(), stream.getMetadata().getLinkCategory());
        assertEquals(datanodeTsId.getName(), stream.getMetadata().getLinkName());
      }
    }
  }

  /**
   * An unknown function name is a request-level error of type UNKNOWN_METRIC_FUNCTION_NAME whose
   * message is the bare function name.
   */
  @Test
  public void testInvalidMetricFunction() {
    Instant now = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(now, now.plus(30000));
    request.setQuery("SELECT bad_function()");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getErrors().size());
    TimeSeriesError error = response.getErrors().get(0);
    // The message is the name only, without parentheses or query text.
    assertEquals(TimeSeriesErrorType.UNKNOWN_METRIC_FUNCTION_NAME, error.getType());
    assertEquals("bad_function", error.getMessage());
  }

  /**
   * is not null on an entity attribute parses, but entity data queries reject it with a per-query
   * QUERY_EXCEPTION. The message quotes the filter and then the full query.
   */
  @Test
  public void testIsNullFilterOnEntityDataTable() {
    Instant now = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    request.setQuery("SELECT * where category is not null");
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = requestHandler.getResponse();
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());
    TimeSeriesError error = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.QUERY_EXCEPTION, error.getType());
    // The message text is fixed exactly, down to the quotes and the trailing period.
    assertEquals("Invalid filter expression, '" +
        "category is not null'. Null comparisons are not supported for entity data queries 'SELECT * " +
        "where category is not null'.", error.getMessage());
  }

  /**
   * Nulls: filtered-out streams are not requested, so each filter is expected to report none.
   */
  @Test
  public void testCountServiceRolesNoFiteredStreams() {
    testCountServiceRolesImpl(null, null, null);
  }

  @Test
  public void testCountServiceRolesWithFiteredStreams() {
    // Expected filtered-out counts for the three filtered queries: 0, 3 and 0.
    testCountServiceRolesImpl(0, 3, 0);
  }

  /**
   * count_service_roles(roleType, state) counts a service's roles from the HDFS status written to
   * ldbSubjectRecordStore: NAMENODE 1 running, SECONDARYNAMENODE 1 running, DATANODE 100 running,
   * 100 busy, 1 starting. So 100 running datanodes pass > 10, one running namenode fails > 1, and
   * one running secondary namenode passes < 2.
   */
  private void testCountServiceRolesImpl(Integer firstCheckExpectedStream, Integer secondRunExpectedStream,
                                         Integer thirdTestExpectedStream) {
    Instant now = Instant.now();

    // blocks_total is a service metric, written for the HDFS fixture so the first query has data.
    generateMetrics(ImmutableList.of(hdfsTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("blocks_total"));
    generateMetrics(ImmutableList.of(datanodeTsId, journalnodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));

    // The service itself is RUNNING; only the role counts vary.
    HdfsStatus hdfsStatus = createHdfsStatusWithState(ServiceState.RUNNING);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "NAMENODE", RoleState.RUNNING, HealthTestResult.Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "SECONDARYNAMENODE", RoleState.RUNNING, HealthTestResult.Summary.YELLOW);
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE", RoleState.RUNNING, HealthTestResult.Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE", RoleState.BUSY, HealthTestResult.Summary.YELLOW);
    // Busy and starting datanodes are also recorded, so counting by state keeps only the 100
    // running ones.
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "DATANODE", RoleState.STARTING, HealthTestResult.Summary.RED);
    Map<String, byte[]> records = Maps.newHashMap();
    SubjectRecordId hdfsSubjectId = SubjectRecordId.createForSubjectType(hdfsTsId.getName(), MonitoringTypes.HDFS_SUBJECT_TYPE);
    // The status is stored encoded under the HDFS subject record id.
    records.put(hdfsSubjectId.toString(), hdfsStatus.encode());
    // Written at now, inside the query window, so the count can be read for it.
    ldbSubjectRecordStore.write(records, now);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));

    // Implied streams carry the per-entity count values checked by verifyImpliedStreams.
    request.setReturnImpliedStreams(true);
    request.setQuery("SELECT blocks_total where count_service_roles(datanode, " +
      "running) > 10");
    // All three counts must be given together, since one flag controls filtered-out streams for
    // every query in this run.
    if (null != firstCheckExpectedStream) {
      Preconditions.checkNotNull(secondRunExpectedStream);
      Preconditions.checkNotNull(thirdTestExpectedStream);
      request.setReturnFilteredOutStreams(true);
    }

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // Three streams are expected once the datanode count passes.
    assertEquals(3, singleResponse.getTimeSeries().size());

    String metricExpression = "count_service_roles(datanode,running)";
    // Normalized expression: no space after the comma, and the function doubles as the scalar
    // function name.
    MetricStreamFilter filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression(metricExpression).setScalarFunction("count_service_roles").setValue(10.0).build();
    ExpectedMetricFilter expectedFilter = new ExpectedMetricFilter(filter, true, firstCheckExpectedStream);
    verifyFiltersExtraction(singleResponse, expectedFilter);

    // The first filter entry's implied streams hold the count, checked below.
    List<TimeSeriesStream> impliedStreams = singleResponse.getFiltersData().get(0).getImpliedMetricStreams();
    // 100 running datanodes in hdfs-1; streams for other services must be 0.
    verifyImpliedStreams(impliedStreams, 100.0);

    // Setup a similar query where no data will be returned, test the request handler return correct number of streams.
    request.setQuery("SELECT fd_open where count_service_roles(namenode, " +
        "running) > 1");
    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    // 1 running namenode is not > 1, so no stream passes.
    assertEquals(0, singleResponse.getTimeSeries().size());
    expectedFilter = new ExpectedMetricFilter(filter, true, secondRunExpectedStream);

    // Setup a similar query where the implied streams should have value 1, test the request handler return correct number of streams.
    request.setQuery("SELECT fd_open where count_service_roles(secondarynamenode, " +
        "running)<2");
    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    // 1 running secondary namenode is < 2, so the filter passes and five streams come back.
    assertEquals(5, singleResponse.getTimeSeries().size());
    metricExpression = "count_service_roles(secondarynamenode,running)";
    // Comparator <, threshold 2.0.
    filter = MetricStreamFilter.newBuilder().setComparator("<").setMetricExpression(metricExpression).setScalarFunction("count_service_roles").setValue(2.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, true, thirdTestExpectedStream);
    verifyFiltersExtraction(singleResponse, expectedFilter);

    impliedStreams = singleResponse.getFiltersData().get(0).getImpliedMetricStreams();
    // Each implied stream in hdfs-1 holds 1, the running secondary namenode count.
    verifyImpliedStreams(impliedStreams, 1.0);

    // Check that we don't set the MetricStreamFilterData if there is no metric filter.
    request.setQuery("SELECT fd_open / count_service_roles()");
    // The count in the select list, not in WHERE, creates no metric filter.
    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(5, singleResponse.getTimeSeries().size());
    // Still non-null: an empty list, not null, when there is no metric filter.
    assertNotNull(singleResponse.getFiltersData());
    assertTrue(singleResponse.getFiltersData().isEmpty());

    assertNotNull(singleResponse.getRelatedQueries());
    assertTrue(singleResponse.getRelatedQueries().getTsqueries().isEmpty());
  }

  /**
   * Skips CLUSTER, RACK and HOST streams, which are not checked. Each remaining implied stream's
   * points must equal expected when its service name is hdfs-1, and 0.0 for any other service.
   */
  private void verifyImpliedStreams(List<TimeSeriesStream> impliedStreams, double expected) {
    for (TimeSeriesStream impliedStream : impliedStreams) {
      String category = impliedStream.getMetadata().getAttributes().get(MonitoringTypes.CATEGORY_ATTRIBUTE.toString());
      // Every implied stream must carry a category attribute, or equals would throw before the
      // skip.
      if (category.equals("CLUSTER") || category.equals("RACK") || category.equals("HOST")) {
        continue;
      }

      // Streams outside hdfs-1 must read the service name attribute; it must be present on every
      // stream not skipped.
      if (!impliedStream.getMetadata().getAttributes().get(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString()).equals("hdfs-1")) {
        for (TimeSeriesDataPoint dp : impliedStream.getData()) {
          // Streams of roles outside hdfs-1 are expected to be zero.
          Assert.assertEquals(0.0, dp.getValue().doubleValue(), 0.001);
        }
      } else {
        for (TimeSeriesDataPoint dp : impliedStream.getData()) {
          // Tolerance 0.001 on counts that are whole numbers.
          Assert.assertEquals(expected, dp.getValue().doubleValue(), 0.001);
        }
      }
    }
  }

  /**
   * Requires exactly one filter entry and checks it through verifyMetricStreamFilterData. When
   * implied streams are expected, there must be at least as many as returned streams; otherwise
   * there must be none.
   */
  private void verifyFiltersExtraction(TimeSeriesSingleQueryResponse singleResponse, ExpectedMetricFilter expected) {
    List<MetricStreamFilterData> filtersData = singleResponse.getFiltersData();
    // One metric filter per query for the callers of this overload.
    Assert.assertEquals(1, filtersData.size());

    verifyMetricStreamFilterData(expected, filtersData.get(0));
    if (expected.includeMetricStream) {
      Assert.assertTrue(!filtersData.get(0).getImpliedMetricStreams().isEmpty());
      // >= here, unlike the strict > in the map overload.
      Assert.assertTrue(filtersData.get(0).getImpliedMetricStreams().size() >= singleResponse.getTimeSeries().size());
    } else {
      // Without implied streams the list must be empty, not null.
      Assert.assertTrue(filtersData.get(0).getImpliedMetricStreams().isEmpty());
    }
  }

  /**
   * Matches each returned filter to its expectation by threshold value, so expectedMap's keys must
   * be distinct thresholds and the entry counts must agree. Unlike the single-filter overload it
   * requires strictly more implied streams than returned streams.
   */
  private void verifyFiltersExtraction(TimeSeriesSingleQueryResponse singleResponse, Map<Double, ExpectedMetricFilter> expectedMap) {
    List<MetricStreamFilterData> filtersData = singleResponse.getFiltersData();
    Assert.assertEquals(expectedMap.size(), filtersData.size());
    for (MetricStreamFilterData filterData : filtersData) {
      // A threshold missing from the map fails on the assertNotNull below.
      ExpectedMetricFilter expected = expectedMap.get(filterData.getFilter().getValue());
      Assert.assertNotNull(expected);
      verifyMetricStreamFilterData(expected, filterData);
      if (expected.includeMetricStream) {
        Assert.assertTrue(!filterData.getImpliedMetricStreams().isEmpty());
        // Strictly greater: in testUnrelatedMetricFiltersImpl the 25 returned streams must be
        // outnumbered by the implied ones.
        Assert.assertTrue(filterData.getImpliedMetricStreams().size() > singleResponse.getTimeSeries().size());
      } else {
        Assert.assertTrue(filterData.getImpliedMetricStreams().isEmpty());
      }
    }
  }

  /**
   * Compares expression, comparator and threshold exactly, and the scalar function after
   * upper-casing the expected one. Every point of the scalar stream must equal the threshold. A
   * null expectedFilteredStreamNum is checked as zero filtered streams; a number is checked as
   * that exact count, with the filter's toString as the failure message.
   */
  private void verifyMetricStreamFilterData(ExpectedMetricFilter expected, MetricStreamFilterData data) {
    MetricStreamFilter actual = data.getFilter();
    Assert.assertEquals(expected.metricStreamFilter.getMetricExpression(), actual.getMetricExpression());
    Assert.assertEquals(expected.metricStreamFilter.getComparator(), actual.getComparator());
    Assert.assertEquals(expected.metricStreamFilter.getValue(), actual.getValue());
    // The handler reports the scalar function in upper case, e.g. max as MAX.
    Assert.assertEquals(expected.metricStreamFilter.getScalarFunction().toUpperCase(), actual.getScalarFunction());

    // The scalar stream must exist even when no entity passed.
    Assert.assertNotNull(data.getScalarStream());
    for (TimeSeriesDataPoint dp : data.getScalarStream()) {
      // Compared as boxed values, so equality is exact.
      Assert.assertEquals(expected.metricStreamFilter.getValue(), dp.getValue());
    }

    // A given count is checked exactly; null falls to the else branch, which demands zero.
    if (null != expected.expectedFilteredStreamNum) {
      Assert.assertEquals(actual.toString(), expected.expectedFilteredStreamNum.intValue(), data.getFilteredStreams().size());
    } else {
      Assert.assertEquals(0, data.getFilteredStreams().size());
    }
  }

  /**
   * Per-query stream limits truncate with a warning on the single response. 51 datanodes plus the
   * fixtures exceed 100 streams for two metrics with no WHERE, so exactly 100 come back. With a
   * limit of 1 and two fd_open streams in cluster 1, one comes back; the warning names the limit
   * and stays off the request-level list.
   */
  @Test
  public void testLineLimits() {
    Instant when = Instant.now();
    int limit = 100;

    // Some entities which we don't have data for
    Instant start = Instant.now();
    // limit / 2 + 1 = 51 datanodes, enough for two metrics per datanode to exceed the limit of
    // 100.
    for (int i = 0; i < limit / 2 + 1; i++) {
      tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE, "role" + i, ImmutableMap.of(
          "hostId", "hostY",
          "roleType", "DATANODE",
          "serviceType", "HDFS",
          "serviceName", "hdfs-1"
      ));
    }

    // Throw a query that results in more than 100 series, and check that we return
    // the query results truncated to 100 series and warn properly.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    // Two metrics and no WHERE over every entity.
    request.setQuery("select jvm_gc_rate, jvm_new_threads");
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, limit);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // Truncated to exactly the limit.
    Assert.assertEquals(100, singleResponse.getTimeSeries().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals("Exceeded the time series stream limit for the query of 100 stream(s)",
        singleResponse.getWarnings().get(0).getMessage());

    // Query two series with data under a limit of one stream, and check that
    // the result is truncated to one stream with a warning.
    generateMetrics(ImmutableList.of(datanodeTsId), when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));
    // The namenode gets fd_open 2.0; the datanode gets generateMetrics' own values.
    generateMetrics(ImmutableList.of(namenodeTsId), when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 2d);

    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // clusterId = 1 matches both fd_open entities, two streams against a limit of 1.
    request.setQuery("SELECT fd_open where clusterId = 1");
    limit = 1;
    handler = createQueryRequestHandler(request, limit);
    response = handler.getResponse();
    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(0, response.getWarnings().size());
    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // The truncation warning is per query, on the single response.
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals("Exceeded the time series stream limit for the query of 1 stream(s)",
        singleResponse.getWarnings().get(0).getMessage());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    // A filter on min(fd_open) > 1 leaves only the NameNode stream.
    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // The limit of 1 is kept; after the filter only the namenode stream, written with 2.0,
    // remains, so nothing is truncated.
    request.setQuery("SELECT fd_open WHERE category=ROLE AND min(fd_open) > 1");
    handler = createQueryRequestHandler(request, limit);
    response = handler.getResponse();
    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(0, response.getWarnings().size());
    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    // The namenode's display name shows its host, hostX.
    Assert.assertEquals("NameNode (hostX)", singleResponse.getTimeSeries().get(0).getMetadata().getEntityDisplayName());
  }

  /**
   * Checks the cross-entity metadata of a service-level aggregate over ten REGIONSERVER entities.
   * Each point records 10 entities, link category ROLE and min/max link and display names. After
   * the entity behind the first max is deleted, the max link name is null and the max entity name
   * becomes a raw x-entity-test name. After all are deleted, both link names and the category are
   * null while the count stays 10.
   */
  public void testCrossEntityAggregates() {
    Instant when = Instant.now();
    // -1- Generate 10 time series in an arbitrary category
    List<TimeSeriesMetadataStore.TimeSeriesEntity> tsids = Lists.newArrayList();
    for (int i = 0; i < 10; i++) {
      // Ten region servers named x-entity-test0..9, all with hostname host, so their display names
      // are identical.
      tsids.add(tsStore.createTimeSeriesEntity(MonitoringTypes.REGIONSERVER_ENTITY_TYPE, "x-entity-test" + i, ImmutableMap.of(
          "hostId", "hostY",
          "roleType", "REGIONSERVER",
          "serviceName", "hbase-1",
          "hostname", "host"
      )));
    }

    // -2- Fill the category with relevant data
    generateMetrics(tsids, when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));
    tsStore.run();

    // -3- Query the service-level aggregate over the streams
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when.minus(Duration.standardMinutes(5)), when.plus(Duration.standardMinutes(5)));
    // The cross-entity aggregate carries min and max info for each data point
    request.setQuery("select fd_open_regionserver where category = SERVICE");
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, 100);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    // -4- Assert that the returned stream has the right fact of 10 source streams
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    Assert.assertTrue(stream.getData().size() > 0);

    // The first point's max link names one specific entity, which is deleted next.
    String firstMaxEntityName = stream.getData().get(0).getRollupStatistics()
        .getCrossEntityMetadata().getMaxLinkName();
    for (TimeSeriesDataPoint dp : stream.getData()) {
      CrossEntityMetadata metadata = dp.getRollupStatistics().getCrossEntityMetadata();
      // The entity count is kept with each point, so it stays 10 as entities are deleted.
      Assert.assertEquals(10, metadata.getNumEntities().longValue());
      Assert.assertEquals("ROLE", metadata.getLinkCategory());
      Assert.assertTrue(metadata.getMaxLinkName().startsWith("x-entity-test"));
      Assert.assertTrue(metadata.getMinLinkName().startsWith("x-entity-test"));
      Assert.assertEquals("REGIONSERVER (host)", metadata.getMaxEntityName());
      Assert.assertEquals("REGIONSERVER (host)", metadata.getMinEntityName());
    }

    // Now delete the relevant entities, and assert that the values are returned correctly still.
    // -5- Remove one entity responsible for its max
    for (TimeSeriesMetadataStore.TimeSeriesEntity tsid : tsids) {
      // Deletes only the entity named by the first point's max; other points may name another max.
      if (tsid.getName().equals(firstMaxEntityName)) {
        tsStore.deleteTimeSeriesEntity(tsid);
      }
    }

    // -6- Re-query the same thing, and assert the max info
    request = newTimeSeriesQueryRequest(when.minus(Duration.standardMinutes(5)), when.plus(Duration.standardMinutes(5)));
    request.setQuery("select fd_open_regionserver where category = SERVICE");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    singleResponse = response.getResponses().get(0);
    stream = singleResponse.getTimeSeries().get(0);
    TimeSeriesDataPoint dataPoint = stream.getData().get(0);
    CrossEntityMetadata metadata = dataPoint.getRollupStatistics().getCrossEntityMetadata();
    Assert.assertEquals(10, metadata.getNumEntities().longValue());
    Assert.assertEquals("ROLE", metadata.getLinkCategory());
    // The deleted entity can no longer be linked, so its link name is null.
    Assert.assertNull(metadata.getMaxLinkName());
    Assert.assertTrue(metadata.getMinLinkName().startsWith("x-entity-test"));
    // Without the entity its display name cannot be built, so the raw name stands in.
    Assert.assertTrue(metadata.getMaxEntityName().startsWith("x-entity-test"));
    Assert.assertEquals("REGIONSERVER (host)", metadata.getMinEntityName());

    // -7- Remove all entities, and expect a total rollup of 10 and no min/max link info
    for (TimeSeriesMetadataStore.TimeSeriesEntity tsid : tsids) {
      // Every source entity is now deleted.
      tsStore.deleteTimeSeriesEntity(tsid);
    }

    // -8- Re-query the same thing, and assert the rollup
    request = newTimeSeriesQueryRequest(when.minus(Duration.standardMinutes(5)), when.plus(Duration.standardMinutes(5)));
    request.setQuery("select fd_open_regionserver where category = SERVICE");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    singleResponse = response.getResponses().get(0);
    stream = singleResponse.getTimeSeries().get(0);
    Assert.assertTrue(stream.getData().size() > 0);

    for (TimeSeriesDataPoint dp : stream.getData()) {
      metadata = dp.getRollupStatistics().getCrossEntityMetadata();
      Assert.assertEquals(10, metadata.getNumEntities().longValue());
      // With no entities left, nothing can be linked and the category is null too.
      Assert.assertNull(metadata.getLinkCategory(), metadata.getLinkCategory());
      Assert.assertNull(metadata.getMaxLinkName());
      Assert.assertNull(metadata.getMinLinkName());
      Assert.assertTrue(metadata.getMaxEntityName().startsWith("x-entity-test"));
      Assert.assertTrue(metadata.getMinEntityName().startsWith("x-entity-test"));
    }
  }

  /**
   * Counter values alternating between 0 and 10 give a negative delta on every other point.
   */
  @Test
  public void testCounterFilteringNegativeDelta() throws Exception {
    // Values alternate 0, 10, 0, 10 over 30 one-second points, giving 29 consecutive deltas: 15
    // rises, into each odd index 1..29, and 14 drops. jvm_gc_rate keeps only the 15 non-negative
    // deltas, while stats(jvm_gc_rate, counter) returns all 29.
    Instant when = Instant.now();
    // generate namenode jvm_gc data
    MetricInfo minfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count");
    // 10.0 × (ii % 2) gives 0 at even and 10 at odd indices.
    for (int ii = 0; ii < 30; ii++) {
      tsStore.write(namenodeTsId, when.plus(ii * 1000), ImmutableMap.of(minfo, 10.0 * (ii % 2)));
    }

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // SELECT the derived rate and check that negative deltas are filtered
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // 15 rate points: one per rise from 0 to 10.
    Assert.assertEquals(15, stream.getData().size());

    // SELECT the counter stats, and make sure that they are not filtered.
    request.setQuery("SELECT stats(jvm_gc_rate, counter) where roleType=NAMENODE");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    stream = singleResponse.getTimeSeries().get(0);
    // All 29 deltas, the negative ones included.
    Assert.assertEquals(29, stream.getData().size());
  }

  @Test
  public void testCounterFilteringValidityWindow() throws Exception {
    Instant when = Instant.now();
    // generate namenode jvm_gc data
    MetricInfo minfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count");
    Instant timestamp = when;
    // The counter rises by 1000 per point. After each index divisible by 3 (0, 3, …, 27, ten
    // times) the next timestamp is pushed out by the metric's validity window as well as the usual
    // second.
    for (int ii = 0; ii < 30; ii++) {
      tsStore.write(namenodeTsId, timestamp, ImmutableMap.of(minfo, ii * 1000.0));
      timestamp = timestamp.plus(1000);
      // Every third point is followed by a gap longer than the validity window
      if (ii % 3 == 0) {
        // The extra gap is the metric's validity window, taken from MetricInfo rather than a fixed
        // number.
        timestamp = timestamp.plus(minfo.getValidityWindow());
      }
    }

    // The request ends at the timestamp after the last write, so it covers every gap.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, timestamp);
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // 20 rate points are expected, fewer than the 29 deltas.
    Assert.assertEquals(20, stream.getData().size());

    request.setQuery("SELECT stats(jvm_gc_rate, counter) where roleType=NAMENODE");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    stream = singleResponse.getTimeSeries().get(0);
    // stats(…, counter) still reports all 29 deltas across the gaps.
    Assert.assertEquals(29, stream.getData().size());
  }

  /**
   * poolName equality is exact on the full dotted name. root and root.default each select one
   * pool, so root does not match root.default as a prefix.
   */
  @Test
  public void testPoolNameFilter() {
    // Two pools under the same service, root and its child root.default.
    TimeSeriesEntityBuilder.getOrCreateYarnPool(tsStore, MonitoringTypes.YARN_SUBJECT_TYPE.toString().toLowerCase(), "schedulerType", "root");
    TimeSeriesEntityBuilder.getOrCreateYarnPool(tsStore, MonitoringTypes.YARN_SUBJECT_TYPE.toString().toLowerCase(), "schedulerType", "root.default");
    Instant now = Instant.now();

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(now, now.plus(Duration.standardMinutes(5)));
    // The dotted value is unquoted and parses as a single value.
    request.setQuery("SELECT apps_running where poolName = root.default");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    request = newTimeSeriesQueryRequest(now, now.plus(Duration.standardMinutes(5)));
    // Exactly one stream: root alone.
    request.setQuery("SELECT apps_running where poolName = root");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
  }


  /**
   * Test that a host-level cross entity aggregate links to a distribution query over
   * the directories of that host.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryHost() throws Exception {
    // A host-level aggregate links to a distribution query keyed
    // RELATED_QUERY_AGGREGATE_DISTRIBUTION. The query asks for last(capacity) over DIRECTORY
    // entities on that host, quoting the fixture host's id, hostidX.
    Instant when = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT capacity_across_directories where category = host");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // The related query is plain text, compared exactly, spaces and quotes included.
    Assert.assertEquals(
        "select last(capacity) where category = DIRECTORY and hostId = \"hostidX\"",
        stream.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * Test that a role-level cross entity aggregate links to a distribution query over
   * the directories of that role.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryRole() throws Exception {
    // A role-level aggregate restricts the directory distribution by the role's name, role_x.
    Instant when = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT capacity_across_directories where category = role and roleType = namenode");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // roleName is quoted and the category is upper-cased, DIRECTORY.
    Assert.assertEquals(
        "select last(capacity) where category = DIRECTORY and roleName = \"role_x\"",
        stream.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * Test that a service-level cross entity aggregate links to a role distribution query of the form
   * select last(metric) where category = role and ... and serviceName = "servicename".
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryService() throws Exception {
    // A service-level aggregate's distribution query selects roles of the aggregated role type.
    // Here the category stays lowercase role while serviceType and roleType are upper-cased.
    Instant when = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT total_fd_open_across_datanodes where category = service and serviceType = hdfs");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // serviceName scopes the distribution to the fixture service hdfs-1.
    Assert.assertEquals(
        "select last(fd_open) where category = role and serviceType = HDFS and roleType = DATANODE and serviceName = \"hdfs-1\"",
        stream.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * A nameservice entity, hdfs-1:ns1, whose service name is hdfs-1: its distribution query filters
   * on the parent service name, not on the nameservice name.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryNameService() throws Exception {
    // The entity name and service name differ, which is what the expected query separates.
    TimeSeriesEntityBuilder.getOrCreateService(tsStore, "hdfs-1:ns1", "hdfs-1", "HDFS", 1L);

    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT total_fd_open_across_datanodes where category = service and serviceName = hdfs-1:ns1");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // serviceName = "hdfs-1", not hdfs-1:ns1.
    Assert.assertEquals("select last(fd_open) where category = role and serviceType = " +
        "HDFS and roleType = DATANODE " + "and serviceName = \"hdfs-1\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * For a RACK entity the distribution query filters the datanode roles by rackId.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryRack() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT total_fd_open_across_datanodes where category = rack");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // rackId takes the fixture rack's id, rackId.
    Assert.assertEquals("select last(fd_open) where category = role and serviceType = " +
        "HDFS and roleType = DATANODE " + "and rackId = \"rackId\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * A CLUSTER entity's distribution query filters the datanode roles by clusterId.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryCluster() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT total_fd_open_across_datanodes where category = cluster and clusterId = \"2\"");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // The clusterId value is quoted in the related query, as in the original query.
    Assert.assertEquals("select last(fd_open) where category = role and serviceType = " +
        "HDFS and roleType = DATANODE " + "and clusterId = \"2\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * A namespace aggregate points at HREGION entities filtered by service name and namespace name.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryHnamespace() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT stores_across_hregions where category = hnamespace");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // Both values come from the fixture entity, hbase1 and hnamespace.
    Assert.assertEquals("select last(stores) where category = HREGION and " +
        "serviceName = \"hbase1\" and hnamespaceName = \"hnamespace\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * A table aggregate points at HREGION entities filtered by service name and table name.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryHtable() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT stores_across_hregions where category = htable");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // htableName replaces hnamespaceName; the rest matches the namespace case.
    Assert.assertEquals("select last(stores) where category = HREGION and " +
        "serviceName = \"hbase1\" and htableName = \"htable\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * A cache pool aggregate points at HDFS_CACHE_DIRECTIVE entities filtered by service,
   * nameservice and pool name.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryCachePool() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT files_cached_across_hdfs_cache_directives where category = hdfs_cache_pool");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // Three scoping filters, all quoted, in service, nameservice, pool order.
    Assert.assertEquals("select last(files_cached) where category = HDFS_CACHE_DIRECTIVE and " +
        "serviceName = \"hdfs1\" and nameserviceName = \"nameserviceName\" and poolName = \"hdfsPoolName\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * A collection aggregate points at SOLR_REPLICA entities filtered by service and collection
   * name.
   */
  @Test
  public void testCrossEntityAggregateDistributionQuerySolrCollection() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT deleted_docs_across_solr_replicas where category = solr_collection");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // The collection's own name scopes the replicas.
    Assert.assertEquals("select last(deleted_docs) where category = SOLR_REPLICA and " +
        "serviceName = \"solr1\" and solrCollectionName = \"collectionName\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * A shard aggregate adds the shard name to the collection-level filters.
   */
  @Test
  public void testCrossEntityAggregateDistributionQuerySolrShard() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT deleted_docs_across_solr_replicas where category = solr_shard");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // The service name here is the fixture value serviceName, unlike solr1 in the collection case.
    Assert.assertEquals("select last(deleted_docs) where category = SOLR_REPLICA and " +
        "serviceName = \"serviceName\" and solrCollectionName = \"collectionName\" and solrShardName = \"shardName\"",
        ts1.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * 50 / 100 is computed in floating point, giving 0.5 rather than integer 0, with the operand
   * order kept. The constant stream is expected to hold two points.
   */
  @Test
  public void testScalarsDivisionOrdering() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(28000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start.plus(1000), end);
    // Both operands are constants; the namenode entity only gives the stream an owner.
    request.setQuery("SELECT 50 / 100 WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // Two points for a constant-only expression over this window.
    Assert.assertEquals(2, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(0.5, dp.getValue(), 0.0001);
    }
  }

  /**
   * 100 − 50 keeps its operand order: 50, not −50.
   */
  @Test
  public void testScalarsSubstractionOrdering() throws Exception {
    Instant start = Instant.now();
    Instant end = start.plus(28000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start.plus(1000), end);
    // Constant subtraction over the namenode; no data is written.
    request.setQuery("SELECT 100 - 50 WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals(2, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(50, dp.getValue(), 0.0001);
    }
  }

  /**
   * Stream / constant and constant / stream both keep their operand order. 100 / 50 = 2 and 200 /
   * 100 = 2, while swapped operands would give 0.5. The window of seconds 1 through 28 holds 28
   * points.
   */
  @Test
  public void testScalarStreamDivisionOrdering() {
    Instant start = Instant.now();
    MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb");
    // Explicit value 100.0, so every point of the stream is known.
    generateMetrics(ImmutableList.of(namenodeTsId), start, mInfo, 100D);

    Instant end = start.plus(28000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start.plus(1000), end);
    request.setQuery("SELECT jvm_heap_used_mb / 50 WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    // 28 points from second 1 to 28 inclusive.
    Assert.assertEquals(28, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(2, dp.getValue(), 0.0001);
    }

    // The constant as numerator: 200 / 100 = 2.
    request.setQuery("SELECT 200 / jvm_heap_used_mb WHERE category = ROLE and roleType=NAMENODE");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    ts1 = resp.getTimeSeries().get(0);
    Assert.assertEquals(28, ts1.getData().size());
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      Assert.assertEquals(2, dp.getValue(), 0.0001);
    }
  }

  /**
   * Dividing two streams keeps the operand order even when they are sampled differently. used is
   * 100 every second and committed is 50 on odd seconds only, so used / committed must be 2 and
   * the reverse 0.5 at every returned point.
   */
  @Test
  public void testStreamsOrdering() throws RecognitionException {
    Instant start = Instant.now();
    MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb");
    // used_mb is written at every second 0..29.
    for (int ii = 0; ii < 30; ++ii ) {
      tsStore.write(namenodeTsId, start.plus(ii * 1000), ImmutableMap.of(mInfo, 100D));
    }
    mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_committed_mb");
    // The committed metric is written only every other second
    for (int ii = 0; ii < 30; ++ii ) {
      // committed_mb only at odd seconds, so the two streams have different timestamps.
      if (ii % 2 != 0) {
        tsStore.write(namenodeTsId, start.plus(ii * 1000), ImmutableMap.of(mInfo, 50D));
      }
    }

    Instant end = start.plus(30000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    // used / committed = 100 / 50 = 2.
    request.setQuery("SELECT jvm_heap_used_mb / jvm_heap_committed_mb WHERE category = ROLE and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    TimeSeriesStream ts1 = resp.getTimeSeries().get(0);
    Assert.assertTrue(ts1.getData().size() > 0);
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      double valueExpr1 = dp.getValue();
      // Every returned point must be 2, so no point pairs a value with a missing one.
      Assert.assertEquals(2D, valueExpr1, 0.001);
    }

    // Operands swapped: 50 / 100 = 0.5.
    request.setQuery("SELECT jvm_heap_committed_mb / jvm_heap_used_mb WHERE category = ROLE and roleType=NAMENODE");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    resp = response.getResponses().get(0);
    Assert.assertEquals(1, resp.getTimeSeries().size());
    ts1 = resp.getTimeSeries().get(0);

    Assert.assertTrue(ts1.getData().size() > 0);
    for (TimeSeriesDataPoint dp: ts1.getData()) {
      double valueExpr1 = dp.getValue();
      // 0.5 everywhere confirms the order held for the sparser stream as numerator too.
      Assert.assertEquals(0.5D, valueExpr1, 0.001);
    }
  }
}
