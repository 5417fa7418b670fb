/*
 * Checks that the table handler factory picks the handler class from the FROM clause of a parsed
 * tsquery, and for entity data also the data type. Each case parses one statement and wraps it in
 * a query context over a six-hour window starting now, using the base class's stores. It then
 * hands that context to the factory together with a mocked filter handler.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.firehose.ImpalaQueryDetailsTableHandler;
import com.wellerix.cmon.firehose.WorkItemsTableHandler;
import com.wellerix.cmon.firehose.YarnApplicationsTableHandler;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesFilterHandler;
import com.wellerix.cmon.tstore.EntityDataTableHandler;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.Iterables;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestTimeSeriesTableHandlerFactory extends TimeSeriesStoreTestBase {
  /**
   * Time-series limit placed in the request options of every context built here.
   */
  private final int TS_LIMIT = 1000;

  @Test
  public void testCreateTableHandler() {
    // test a standard query
    TimeSeriesTableHandler tableHandler = buildTableHandlerFromQuery("select xxx;");
    // With no FROM clause the factory is expected to return an entity data handler over REGULAR
    // data.
    Assert.assertTrue(tableHandler instanceof EntityDataTableHandler);
    Assert.assertEquals(((EntityDataTableHandler) tableHandler).tsDataType, TimeSeriesDataStore.TsDataType.REGULAR);

    // test a reports query
    tableHandler = buildTableHandlerFromQuery("select yarn_containers_used_cpu from REPORTS;");
    // FROM REPORTS keeps the entity data handler but switches its data type to REPORTS.
    Assert.assertTrue(tableHandler instanceof EntityDataTableHandler);
    Assert.assertEquals(((EntityDataTableHandler) tableHandler).tsDataType, TimeSeriesDataStore.TsDataType.REPORTS);

    // test a query on impala query details
    tableHandler = buildTableHandlerFromQuery("select xxx from IMPALA_QUERY_DETAILS;");
    Assert.assertTrue(tableHandler instanceof ImpalaQueryDetailsTableHandler);

    // test query on impala queries
    tableHandler = buildTableHandlerFromQuery("select xxx from IMPALA_QUERIES;");
    // IMPALA_QUERIES and IMPALA_QUERY_DETAILS map to different handler classes.
    Assert.assertTrue(tableHandler instanceof WorkItemsTableHandler);

    // test query on yarn applications
    tableHandler = buildTableHandlerFromQuery("select xxx from YARN_APPLICATIONS;");
    Assert.assertTrue(tableHandler instanceof YarnApplicationsTableHandler);
  }

  private TimeSeriesTableHandler buildTableHandlerFromQuery(String tsquery) {
    Instant now = Instant.now();
    // getOnlyElement throws unless the string parses to exactly one query, so each test string
    // must hold a single statement.
    TimeSeriesQuery query = Iterables.getOnlyElement(TsqueryUtils.getParsedQuery(tsquery));
    // The window runs from now to now + 6 hours; the descriptor and both stores come from the base
    // class.
    TimeSeriesQueryContext context = new TimeSeriesQueryContext(query,
        now, now.plus(Duration.standardHours(6)),
        scmProxy.getScmDescriptor(),
        rawTStore,
        ldbSubjectRecordStore,
        null, null, new TimeSeriesRequestOptions(TS_LIMIT), "user", true);

    // The filter handler is a Mockito mock, since the test inspects only what kind of handler
    // comes back.
    return TimeSeriesTableHandlerFactory.createTableHandler(context, rawTStore,
        Mockito.mock(TimeSeriesFilterHandler.class));
  }
}
