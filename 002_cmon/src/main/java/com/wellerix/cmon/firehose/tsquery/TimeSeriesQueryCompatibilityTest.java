/*
 * Checks that the tsquery request handler rewrites deprecated metric names into their replacement
 * expressions before running a query. It also checks that the handler reports a single
 * DEPRECATED_METRICS warning and still echoes the caller's original query text in the response. A
 * handler subclass records each query context built during getResponse, so the tests can read the
 * rewritten query that was actually used. Each test builds a request window of 30 minutes ending
 * now, sets a query, creates a fresh recording handler, and compares the lowercased rewritten
 * query with the expected text. Other cases cover a deprecated name rejected under an HDFS filter
 * and a query left unchanged.
 */
package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesFilterHandler;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TimeSeriesQueryCompatibilityTest extends TimeSeriesQueryTestBase {
  /**
   * Behaves like the base handler except that each context returned by buildQueryContext is also
   * appended, in call order, to a list the tests can inspect.
   */
  private static class ContextPreservingRequestHandler
      extends TimeSeriesQueryRequestHandler {
    /**
     * Belongs to one handler instance and starts empty, which is why the tests create a new
     * handler for every query before checking that the list holds exactly one context.
     */
    public List<TimeSeriesQueryContext> contexts = Lists.newArrayList();

    public ContextPreservingRequestHandler(TimeSeriesQueryRequest request,
        TimeSeriesStore timeSeriesStore,
        LDBSubjectRecordStore subjectStore,
        ImpalaQueryManager impalaQueryManager,
        YarnApplicationManager yarnApplicationManager,
        FirehosePipeline.PipelineType pipelineType,
        TimeSeriesRequestOptions requestOptions,
        PollingScmProxy scmProxy) {
      super(request, timeSeriesStore, subjectStore, impalaQueryManager,
          yarnApplicationManager, pipelineType, requestOptions, scmProxy);
    }

    /**
     * Delegates to the base implementation with the same arguments and returns its result
     * unchanged, so the response matches what the plain handler would produce.
     */
    @Override
    protected TimeSeriesQueryContext buildQueryContext(TimeSeriesQueryRequest request,
        TimeSeriesQuery query,
        TimeSeriesRequestOptions requestOptions,
        TimeSeriesQueryResponse response,
        TimeSeriesFilterHandler filterHandler) {
      TimeSeriesQueryContext ret = super.buildQueryContext(request, query, requestOptions,
          response, filterHandler);
      // Recorded only after super returns, so if building the context throws, nothing is added and
      // the list size shows that no context was built.
      contexts.add(ret);
      return ret;
    }
  }

  @Test
  public void testReplacements() {
    Instant end = Instant.now();
    Instant start = end.minus(Duration.standardMinutes(30));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    // swap_out is expected to become stats(swap_out_rate, counter), while swap_out_rate, which is
    // not deprecated, is left as written.
    String tsquery = "SELECT (swap_out), (swap_out_rate) where serviceType=hdfs";
    request.setQuery(tsquery);

    ContextPreservingRequestHandler handler = createContextPreservingRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // A single SELECT statement yields exactly one single-query response, and an empty error list
    // shows that the rewritten query was accepted.
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertTrue(singleResponse.getErrors().isEmpty());
    // One warning covers the whole query rather than one warning per deprecated name, as the gauge
    // test below shows with two names in a single message.
    assertEquals(1, response.getWarnings().size());
    TimeSeriesWarning warning = response.getWarnings().get(0);
    assertEquals(TimeSeriesWarningType.DEPRECATED_METRICS, warning.getType());
    assertTrue(warning.getMessage().contains("swap_out"));
    assertTrue(warning.getMessage().contains("stats(swap_out_rate, counter)"));
    // The response carries the caller's text exactly, with the original case and no rewrite; only
    // the context holds the rewritten form.
    assertEquals(tsquery, singleResponse.getTsquery());

    // Now ask for the query context to verify that the metrics were replaced
    // appropriately.
    assertEquals(1, handler.contexts.size());
    // getOnlyElement throws unless the list has exactly one element, which repeats the size check
    // on the line above.
    String modifiedQuery = Iterables.getOnlyElement(handler.contexts).getQuery().getTsquery();
    // Lowercasing means only names and structure are compared, not letter case; for example,
    // serviceType=hdfs is checked as servicetype=hdfs. The parentheses around the replaced term
    // are kept.
    assertEquals("select (stats(swap_out_rate, counter)), (swap_out_rate) where servicetype=hdfs",
        modifiedQuery.toLowerCase());

    // Try it again with the stats replacement metric being used in a math expr.
    tsquery = "SELECT 3*swap_out, 4/swap_out_rate where serviceType=hdfs";
    // The same request object is reused with new query text, and a new handler is created so that
    // its context list starts empty.
    request.setQuery(tsquery);
    handler = createContextPreservingRequestHandler(request);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertTrue(singleResponse.getErrors().isEmpty());
    assertEquals(1, response.getWarnings().size());
    warning = response.getWarnings().get(0);
    assertEquals(TimeSeriesWarningType.DEPRECATED_METRICS, warning.getType());
    assertTrue(warning.getMessage().contains("swap_out"));
    assertTrue(warning.getMessage().contains("stats(swap_out_rate, counter)"));
    assertEquals(tsquery, singleResponse.getTsquery());
    assertEquals(1, handler.contexts.size());
    modifiedQuery = Iterables.getOnlyElement(handler.contexts).getQuery().getTsquery();
    // Inside arithmetic the replacement is substituted in place without extra parentheses:
    // 3*swap_out becomes 3*stats(swap_out_rate, counter).
    assertEquals("select 3*stats(swap_out_rate, counter), 4/swap_out_rate where servicetype=hdfs",
        modifiedQuery.toLowerCase());

    // Try it again with the deprecated metric in the second expression.
    tsquery = "SELECT 3*swap_out_rate*3, 4/swap_out where serviceType=hdfs";
    request.setQuery(tsquery);
    handler = createContextPreservingRequestHandler(request);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertTrue(singleResponse.getErrors().isEmpty());
    assertEquals(1, response.getWarnings().size());
    warning = response.getWarnings().get(0);
    assertEquals(TimeSeriesWarningType.DEPRECATED_METRICS, warning.getType());
    assertTrue(warning.getMessage().contains("swap_out"));
    assertTrue(warning.getMessage().contains("stats(swap_out_rate, counter)"));
    assertEquals(tsquery, singleResponse.getTsquery());
    assertEquals(1, handler.contexts.size());
    modifiedQuery = Iterables.getOnlyElement(handler.contexts).getQuery().getTsquery();
    // swap_out_rate between the two multipliers stays untouched, which shows the rewrite matches
    // whole metric names rather than the swap_out prefix inside swap_out_rate.
    assertEquals("select 3*swap_out_rate*3, 4/stats(swap_out_rate, counter) where servicetype=hdfs",
        modifiedQuery.toLowerCase());
  }

  @Test
  public void testGaugeSumAggregateReplacment() {
    Instant end = Instant.now();
    Instant start = end.minus(Duration.standardMinutes(30));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    // The where clause is rewritten too: fd_open_datanode_min inside last(...) becomes
    // stats(fd_open_across_datanodes, min), and each fd_open_datanode_sum becomes
    // total_fd_open_across_datanodes.
    String tsquery = "SELECT dt0(fd_open_datanode_sum), fd_open_datanode_sum where serviceType=hdfs and last(fd_open_datanode_min) > 0";
    request.setQuery(tsquery);

    ContextPreservingRequestHandler handler = createContextPreservingRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertTrue(singleResponse.getErrors().isEmpty());
    assertEquals(1, response.getWarnings().size());
    TimeSeriesWarning warning = response.getWarnings().get(0);
    assertEquals(TimeSeriesWarningType.DEPRECATED_METRICS, warning.getType());
    assertTrue(warning.getMessage().contains("fd_open_datanode_sum"));
    // The warning message names every deprecated metric together with its replacement.
    assertTrue(warning.getMessage().contains("total_fd_open_across_datanodes"));
    assertTrue(warning.getMessage().contains("fd_open_datanode_min"));
    assertTrue(warning.getMessage().contains("stats(fd_open_across_datanodes, min)"));
    assertEquals(tsquery, singleResponse.getTsquery());

    // Now ask for the query context to verify that the metrics were replaced
    // appropriately.
    assertEquals(1, handler.contexts.size());
    String modifiedQuery = Iterables.getOnlyElement(handler.contexts).getQuery().getTsquery();
    assertEquals("select dt0(total_fd_open_across_datanodes), "
        + "total_fd_open_across_datanodes where servicetype=hdfs "
        + "and last(stats(fd_open_across_datanodes, min)) > 0", modifiedQuery.toLowerCase());
  }

  @Test
  public void testCounterSumAggregateReplacment() {
    Instant end = Instant.now();
    Instant start = end.minus(Duration.standardMinutes(30));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    // For these counter aggregates the dt0(...) wrapper disappears, so dt0(read_bytes_disk_sum) is
    // expected to become the bare total_read_bytes_rate_across_disks.
    String tsquery = "select dt0(read_bytes_disk_sum), dt0(write_bytes_disk_sum) where category = CLUSTER";
    request.setQuery(tsquery);

    ContextPreservingRequestHandler handler = createContextPreservingRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertTrue(singleResponse.getErrors().isEmpty());
    assertEquals(1, response.getWarnings().size());
    TimeSeriesWarning warning = response.getWarnings().get(0);
    assertEquals(TimeSeriesWarningType.DEPRECATED_METRICS, warning.getType());
    assertTrue(warning.getMessage().contains("read_bytes_disk_sum"));
    assertTrue(warning.getMessage().contains("total_read_bytes_rate_across_disks"));
    assertTrue(warning.getMessage().contains("write_bytes_disk_sum"));
    assertTrue(warning.getMessage().contains("total_write_bytes_rate_across_disks"));
    assertEquals(tsquery, singleResponse.getTsquery());

    // Now ask for the query context to verify that the metrics were replaced
    // appropriately.
    assertEquals(1, handler.contexts.size());
    String modifiedQuery = Iterables.getOnlyElement(handler.contexts).getQuery().getTsquery();
    // Spacing around the equals sign is kept as written, and CLUSTER passes the check only because
    // both sides are lowercased.
    assertEquals("select total_read_bytes_rate_across_disks, total_write_bytes_rate_across_disks "
        + "where category = cluster", modifiedQuery.toLowerCase());

    // Verify that the same metric queried for hdfs reports an invalid metric error.
    tsquery = "select read_bytes_disk_sum where serviceType=hdfs";
    request.setQuery(tsquery);
    handler = createContextPreservingRequestHandler(request);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());
    TimeSeriesError error = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.INVALID_METRIC, error.getType());
    assertEquals(error.getMessage(), "read_bytes_disk_sum");
  }

  @Test
  public void testNoReplacementOriginalQuery() {
    Instant end = Instant.now();
    Instant start = end.minus(Duration.standardMinutes(30));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    String tsquery = "SELECT swap_out_rate where serviceType=hdfs";
    request.setQuery(tsquery);

    // No replacement applies to this query; verify that the original query is
    // returned by both handlers.
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertTrue(singleResponse.getErrors().isEmpty());
    // With no deprecated names the returned query equals the input apart from letter case.
    assertEquals("select swap_out_rate where servicetype=hdfs",
        singleResponse.getTsquery().toLowerCase());
    // Running the same request through the recording handler shows that recording contexts does
    // not change the response.
    ContextPreservingRequestHandler contextHandler = createContextPreservingRequestHandler(request);
    response = contextHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertTrue(singleResponse.getErrors().isEmpty());
    assertEquals("select swap_out_rate where servicetype=hdfs",
        singleResponse.getTsquery().toLowerCase());
  }

  /**
   * Returns the tsquery with each tsquery param name replaced by an indexed
   * placeholder.
   */
  private String boundParams(String unboundTsquery) {
    // String.replace is literal and replaces every occurrence, and the names are processed in list
    // order over the already changed string. A name at index 2 becomes param2, so a name that
    // contains an earlier one would be partly replaced by that earlier step first.
    String ret = unboundTsquery;
    int paramIndex = 0;
    for (String param : Constants.ALL_TSQUERY_PARAM_NAMES) {
      ret = ret.replace(param, "param" + paramIndex);
      paramIndex++;
    }
    return ret;
  }

  protected ContextPreservingRequestHandler createContextPreservingRequestHandler(
      TimeSeriesQueryRequest request) {
    // Uses the RAW rollup name and Integer.MAX_VALUE for the first and fourth arguments, and
    // copies the filtered-out and implied stream flags from the request, so those flags follow
    // whatever the request carries.
    TimeSeriesRequestOptions options = new TimeSeriesRequestOptions(Integer.MAX_VALUE,
        LDBTimeSeriesRollup.RAW.name(), false, Integer.MAX_VALUE,
        request.getReturnFilteredOutStreams(), request.getReturnImpliedStreams(),
        1, 0);
    // Wires in the base class's shared stores, query and application managers and scm proxy under
    // the SERVICE_MONITORING pipeline, and returns a new instance on each call so that its context
    // list starts empty.
    return new ContextPreservingRequestHandler(request, tsStore,
        ldbSubjectRecordStore, queryManager, yarnApplicationManager,
        FirehosePipeline.PipelineType.SERVICE_MONITORING, options, scmProxy);
  }
}
