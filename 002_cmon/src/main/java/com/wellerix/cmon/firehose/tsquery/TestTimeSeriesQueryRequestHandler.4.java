package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import java.util.List;
import java.util.Set;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.Test;

@SuppressWarnings("OverlyLongMethod")
public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  @Test
  public void testBadSyntax() {
    Instant start = Instant.now();
    Instant end = start.plus(30 * 1000);
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT 4 5");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    // A parse failure produces no per-query responses, only one top-level error. The message is
    // the parser text followed by the raw query.
    assertEquals(0, response.getResponses().size());
    assertEquals(1, response.getErrors().size());
    assertEquals("Invalid syntax: mismatched input '5' expecting EOF. SELECT 4 5",
        response.getErrors().get(0).getMessage());


    request.setQuery("undefined");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(0, response.getResponses().size());
    List<TimeSeriesError> errors = response.getErrors();
    assertEquals(1, errors.size());
    assertEquals("Invalid syntax: no viable alternative at input 'undefined'. undefined",
        response.getErrors().get(0).getMessage());

    // The trailing unmatched double quote makes the lexer reach end of input while still inside a
    // string.
    request.setQuery("select * where category rlike \"abc\"\"");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(0, response.getResponses().size());
    errors = response.getErrors();
    assertEquals(1, errors.size());

    assertEquals("Invalid syntax: mismatched character '<EOF>' expecting '\"'. select * where category rlike \"abc\"\"",
                 response.getErrors().get(0).getMessage());

  }

  @Test
  public void testEmptyQuery() {
    Instant start = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(1000));
    // A query made only of whitespace counts as empty, not as a syntax error.
    request.setQuery(" ");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(0, response.getResponses().size());
    List<TimeSeriesError> errors = response.getErrors();
    assertEquals(1, errors.size());
    assertEquals(TimeSeriesErrorType.ILLEGAL_EMPTY_QUERY, errors.get(0).getType());
  }

  @Test
  public void testIllegalArgument() {
    Instant start = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(1000));
    request.setQuery("select dt0(cpu_user_rate, 0)");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    List<TimeSeriesError> errors = response.getErrors();
    assertEquals(0, errors.size());

    // A bad function argument is reported inside the single-query response, not as a top-level
    // error. That is why the top-level error list above is empty.
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    errors = singleResponse.getErrors();
    assertEquals(1, errors.size());
    assertEquals(TimeSeriesErrorType.ILLEGAL_FUNCTION_ARGUMENT, errors.get(0).getType());
    // Related queries and filter data are still filled in when the query itself has failed.
    assertNotNull(singleResponse.getRelatedQueries());
    assertNotNull(singleResponse.getFiltersData());

    request.setQuery("select getHostFact(numCores, string) where roleType=datanode");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    errors = response.getErrors();
    assertEquals(0, errors.size());

    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    errors = singleResponse.getErrors();
    assertEquals(1, errors.size());
    assertEquals(TimeSeriesErrorType.ILLEGAL_FUNCTION_ARGUMENT, errors.get(0).getType());
    // The error message must quote the whole offending query between single quotes.
    assertTrue(errors.get(0).getMessage().contains("'select getHostFact(numCores, string) where roleType=datanode'"));
  }

  @Test
  public void testLikeOperator() throws Exception {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId, journalnodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // The rlike filter is matched as a regex against the role type. Only the datanode matches, so
    // exactly one stream is expected.
    request.setQuery("SELECT jvm_gc_rate WHERE ROLETYPE rlike \"data[a-z]ode\"");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30000));
    }

    request.setQuery("SELECT * WHERE ENTITYNAME rlike \"role_[s-x]\"");
    TimeSeriesQueryRequestHandler entityNameHandler = createRequestHandler(request);
    response = entityNameHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    // The expected count is every NAMENODE metric in the current schema for this release. The test
    // assumes the regex "role_[s-x]" matches only the namenode role among the generated ones.
    assertEquals(MetricSchema.getCurrentSchema().getMetricInfoForSource("NAMENODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, when, when.plus(30000));
    }

    // When the regex matches nothing, the response is empty and carries an UNMATCHED_FILTER
    // warning, not an error.
    request.setQuery("select alerts_rate where entityName rlike \"blah\"");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(0, response.getErrors().size());
    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(TimeSeriesWarningType.UNMATCHED_FILTER, singleResponse.getWarnings().get(0).getType());
    assertEquals(0, singleResponse.getTimeSeries().size());

    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName rlike \"My[A-Z]wesomeHBASE\"");
    TimeSeriesQueryRequestHandler serviceNameHandler = createRequestHandler(request);
    response = serviceNameHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // The lowercase character class must also match. Since the name's capital 'A' is not in [a-z],
    // this only holds if display-name matching ignores case.
    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName rlike \"My[a-z]wesomeHBASE\"");
    TimeSeriesQueryRequestHandler LowerCaseServiceHandler = createRequestHandler(request);
    response = LowerCaseServiceHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // The category filter and the display-name regex are combined with AND. The result must still
    // resolve to the hbase-1 service.
    request.setQuery("SELECT alerts_rate WHERE category=SERVICE  AND serviceDisplayName rlike \"My[A-Z]wesomeHBASE\"");
    TimeSeriesQueryRequestHandler categoryServiceHandler = createRequestHandler(request);
    response = categoryServiceHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertTrue(singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression().contains("hbase-1"));
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    request.setQuery("SELECT alerts_rate WHERE category=SERVICE  AND entityName rlike \"hbase.*\"");
    TimeSeriesQueryRequestHandler entityNameHbaseHandler = createRequestHandler(request);
    response = entityNameHbaseHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertTrue(singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression().contains("hbase-1"));
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // A regex applied to the category value itself also narrows the result down to the service
    // entity.
    request.setQuery("SELECT alerts_rate WHERE category rlike \"ser.*\" AND entityName rlike \"hbase.*\"");
    TimeSeriesQueryRequestHandler categoryAndEntityHandler = createRequestHandler(request);
    response = categoryAndEntityHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertTrue(singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression().contains("hbase-1"));
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
  }

  @Test
  public void testErrorInRegEx() {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId, secondarynamenodeTsId, journalnodeTsId), when,
                    MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // The character class is never closed, so the regex does not compile. This is reported per
    // query as INVALID_REGEX_FILTER, not as a top-level syntax error.
    request.setQuery("SELECT jvm_gc_rate WHERE ROLETYPE rlike \"data[a-zode\"");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    assertEquals(0, response.getWarnings().size());
    assertEquals(0, response.getErrors().size());
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(TimeSeriesErrorType.INVALID_REGEX_FILTER, singleResponse.getErrors().get(0).getType());
  }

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
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesMetadata metadata = singleResponse.getTimeSeries().get(0).getMetadata();
    // The alerts metric on the impala service reports a collection frequency of 60000 ms. That
    // value comes from the metric schema, not from the 30 s query window.
    assertEquals(60000, metadata.getMetricCollectionFrequencyMs().longValue());

    // This creates an impala pool entity so that the IMPALA_POOL category has something to match.
    // Without it the derived query below would return no stream.
    TimeSeriesEntityBuilder.getOrCreateImpalaPool(tsStore, "impala-1", "pool");
    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // For an expression that combines two metrics, the stream still carries a single collection
    // frequency, and the test expects it to be 60000.
    request.setQuery("SELECT queries_ingested_rate + queries_timed_out_rate WHERE category = IMPALA_POOL");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    metadata = singleResponse.getTimeSeries().get(0).getMetadata();
    assertEquals(60000, metadata.getMetricCollectionFrequencyMs().longValue());

    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // A constant expression reads no metric, so its collection frequency is expected to be 0 and
    // not null.
    request.setQuery("SELECT 4 where ROLETYPE = namenode");
    handler = createRequestHandler(request);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    metadata = singleResponse.getTimeSeries().get(0).getMetadata();
    assertEquals(0, metadata.getMetricCollectionFrequencyMs().longValue());
  }

  @Test
  public void testFilterHandlerCapacity() {
    Instant start = Instant.now();
    for (int i = 0; i < 10; i++) {
      tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE, "role-capacity-test" + i,
          ImmutableMap.of("hostId", "hostY",
                          "roleType", "DATANODE",
                          "serviceType", "HDFS",
                          "serviceName", "hdfs-1"));
    }

    // Ten extra DATANODE entities are created here, so with the fixture's own datanode there are
    // 11 matching roles. A filter capacity of 15 is passed below, which is larger than that count.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    // The same regex clause appears twice, and it overlaps with the roleType clause. This checks
    // that the OR branches are merged by entity, so no entity is returned more than once.
    request.setQuery("select jvm_gc_rate where roleName rlike \"role-capacity-test[0-9]+\" or roleName rlike \"role-capacity-test[0-9]+\" or roleType=datanode");
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, 15);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Set<String> tsidNames = Sets.newHashSet();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      String tsidName = (String)stream.getMetadata().getAttributes()
          .get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString());
      // An entity name that has already been seen would mean the OR branches were not merged into
      // one set of entities.
      assertFalse(tsidNames.contains(tsidName));
      tsidNames.add(tsidName);
    }
    // 11 is the 10 entities created above plus the fixture's datanode. A duplicate or a missed
    // entity changes this count.
    assertEquals(11, singleResponse.getTimeSeries().size());
    // Even with no duplicates, the handler adds one warning when a capacity limit is passed to it.
    // The test pins that behaviour.
    assertEquals(1, singleResponse.getWarnings().size());
  }

  @Test
  public void testAliases() {
    // A fixed timestamp is used here, while the other tests use Instant.now().
    Instant when = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));

    generateMetrics(ImmutableList.of(namenodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // The three selects are an unquoted alias, no alias, and a quoted alias. Each one yields its
    // own stream, in select order.
    request.setQuery("SELECT jvm_gc_rate as test, jvm_gc_rate, jvm_gc_rate as \"test2\" where roleTYpe = NAMENODE");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    assertEquals(0, response.getWarnings().size());
    assertEquals(0, response.getErrors().size());
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals("test", singleResponse.getTimeSeries().get(0).getMetadata().getAlias());
    // The rewritten expression always quotes the alias, uppercases the keywords, and replaces the
    // roleType filter with an entityName filter plus category.
    assertEquals("SELECT jvm_gc_rate AS \"test\" WHERE entityName = \"role_x\" AND category = ROLE",
        singleResponse.getTimeSeries().get(0).getMetadata().getExpression().getExpression());

    // A select with no alias reports a null alias, not the metric name.
    assertNull(singleResponse.getTimeSeries().get(1).getMetadata().getAlias());
    assertEquals("test2", singleResponse.getTimeSeries().get(2).getMetadata().getAlias());
    assertEquals("SELECT jvm_gc_rate AS \"test2\" WHERE entityName = \"role_x\" AND category = ROLE",
                 singleResponse.getTimeSeries().get(2).getMetadata().getExpression().getExpression());
  }

}
