/*
 * Tests GenericHistograms over ImpalaQuery records, each built from a list of HistogramAttributes
 * that pair a grouped attribute with an optional numeric attribute to sum. Each test constructs an
 * instance, calls update once per query, then reads the Avro response from buildAvroResponse,
 * whose flag forces bins out even when too few values have been seen. Passing a previous response
 * as the continuation argument of a new instance resumes from its bins, statistics, top and bottom
 * values and unbinned raw values. The tests cover numeric, string and boolean histograms, summing
 * attributes, statistics, top and bottom values, and construction errors.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.firehose.GenericHistograms.HistogramAttributes;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroHistoStats;
import com.wellerix.cmon.firehose.nozzle.AvroHistoValue;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Most tests follow one pattern: build an instance, call update per query, call buildAvroResponse,
 * then often feed that response into a fresh instance to check that state carries across the
 * continuation.
 */
public class TestGenericHistograms {
  /**
   * NUMBER attribute. Its name appears in bin filter expressions such as "rows_produced < 2.0",
   * and its display name becomes the histogram display name, or the summing display name when it
   * is the summed attribute. It is the only numeric metadata here, so it is the only summing
   * attribute the constructor accepts.
   */
  private static final AvroFilterMetadata rowsFetchedMetadata =
      AvroFilterMetadata.newBuilder().setName("rows_produced").setDescription("")
          .setDisplayName("Rows Fetched").setFilterType(AvroFilterType.NUMBER)
          .setValidValues(Lists.<String>newArrayList()).setSupportsHistograms(true).build();
  /**
   * STRING attribute. Bins for it carry the string as label and filter on it with quoting, as in
   * user = "user1".
   */
  private static final AvroFilterMetadata userMetadata =
      AvroFilterMetadata.newBuilder().setName("user").setDescription("").setDisplayName("Users")
          .setFilterType(AvroFilterType.STRING).setValidValues(Lists.<String>newArrayList())
          .setSupportsHistograms(true).build();
  /**
   * BOOLEAN attribute. In testBooleanHistogram the True bin counts the queries built with no end
   * time.
   */
  private static final AvroFilterMetadata executingMetadata =
      AvroFilterMetadata.newBuilder().setName("executing").setDescription("")
          .setDisplayName("Executing").setFilterType(AvroFilterType.BOOLEAN)
          .setValidValues(Lists.<String>newArrayList()).setSupportsHistograms(true).build();

  /**
   * A single getter instance is passed to every GenericHistograms built in these tests.
   */
  private static final ImpalaQueryAttributeGetter GETTER = new ImpalaQueryAttributeGetter();

  /**
   * Builds a query in which only the end time, rows produced and user vary. A null endTime leaves
   * the end time unset, which testBooleanHistogram shows lands the query in the True "executing"
   * bin. A random UUID gives each query a distinct id, so top and bottom values can be matched to
   * a specific query through their link name.
   */
  private ImpalaQuery createTestQuery(Instant endTime, Long rowsFetched, String user) {
    return new ImpalaQuery(AvroImpalaQuery.newBuilder().setQueryId(UUID.randomUUID().toString())
        .setStatement("select count(*)").setQueryType("QUERY")
        .setStartTimeMillis(new Instant().getMillis())
        .setEndTimeMillis(endTime == null ? null : endTime.getMillis()).setQueryState("FINISHED")
        .setRowsProduced(rowsFetched).setUser(user).setDefaultDatabase("db")
        .setDurationMillis(Duration.standardMinutes(1).getMillis()).setServiceName("impala-service")
        .setFrontEndHostId("my-host").setEstimatedTimes(false).setRuntimeProfileAvailable(true)
        .setSyntheticAttributes(Maps.<String, String>newHashMap()).build());
  }

  /**
   * Fixes the numeric constructor arguments at 5, 5, 10, 10 with no continuation. Tests needing
   * other limits call the constructor directly. With these settings the tests expect at most five
   * top and five bottom values, numeric bins once eleven values are seen but not at five, and ten
   * bins for twenty distinct users.
   */
  private GenericHistograms<ImpalaQuery> buildStandardGenericHistogram(
      List<HistogramAttributes> attributes) {
    return new GenericHistograms<ImpalaQuery>(attributes, 5, 5, GETTER, null, 10, 10);
  }

  /**
   * Same settings, but resumes from a response produced by an earlier instance instead of starting
   * empty.
   */
  private GenericHistograms<ImpalaQuery> buildStandardGenericHistogram(
      List<HistogramAttributes> attributes, AvroHistogramsResponse continuation) {
    return new GenericHistograms<ImpalaQuery>(attributes, 5, 5, GETTER, continuation, 10, 10);
  }

  @Test
  public void testBasicHistogramOfAllTypes() {
    // The response holds one histogram per HistogramAttributes entry, in list order;
    // testEmptyHistograms indexes them as rows (0), users (1), executing (2).
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(
            new HistogramAttributes(rowsFetchedMetadata, null),
            new HistogramAttributes(userMetadata, null),
            new HistogramAttributes(executingMetadata, null)));

    for (int i = 0; i < 20; i++) {
      // Even i gets an end time and odd i gets none, so ten queries fall on each side of
      // "executing". Rows produced run 0 to 19, and every user name is distinct.
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(3, response.getHistograms().size());
  }

  @Test
  public void testNonNumericSummingAttribute() {
    try {
      // A summing attribute must be numeric: a STRING summing attribute makes the constructor
      // throw QueryException, so fail() runs only if construction succeeds.
      buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata,
          userMetadata)));
      fail();
    } catch (QueryException e) {
    }

    // A BOOLEAN summing attribute is rejected in the same way.
    try {
      buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata,
          executingMetadata)));
      fail();
    } catch (QueryException e) {
    }
  }

  @Test
  public void testEmptyHistograms() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(
            new HistogramAttributes(rowsFetchedMetadata, null),
            new HistogramAttributes(userMetadata, null),
            new HistogramAttributes(executingMetadata, null)));

    // test empty response with nothing added
    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    // With no updates, every requested histogram is still present, each with an empty bin list.
    assertEquals(3, response.getHistograms().size());
    assertEquals(0, response.getHistograms().get(0).getBins().size());
    assertEquals(0, response.getHistograms().get(1).getBins().size());
    assertEquals(0, response.getHistograms().get(2).getBins().size());

    // test empty response with continuation that has nothing
    histograms =
        buildStandardGenericHistogram(
            ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata, null),
                new HistogramAttributes(userMetadata, null), new HistogramAttributes(
                    executingMetadata, null)), response);
    // An empty response used as a continuation yields the same three empty histograms; an empty
    // continuation adds nothing.
    response = histograms.buildAvroResponse(false);
    assertEquals(3, response.getHistograms().size());
    assertEquals(0, response.getHistograms().get(0).getBins().size());
    assertEquals(0, response.getHistograms().get(1).getBins().size());
    assertEquals(0, response.getHistograms().get(2).getBins().size());

    // test adding enough values on top of an empty continuation to cause binning
    histograms =
        buildStandardGenericHistogram(
            ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata, null),
                new HistogramAttributes(userMetadata, null), new HistogramAttributes(
                    executingMetadata, null)), response);
    // Twenty values on top of the empty continuation are enough to bin, giving the same result as
    // a fresh instance.
    for (int i = 0; i < 20; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }
    response = histograms.buildAvroResponse(false);
    assertEquals(3, response.getHistograms().size());
    // Six rows bins, as traced in testNumericalHistogram.
    assertEquals(6, response.getHistograms().get(0).getBins().size());
    // Twenty distinct users, each seen once, yield ten bins under the standard settings.
    assertEquals(10, response.getHistograms().get(1).getBins().size());
    // Exactly one True and one False bin.
    assertEquals(2, response.getHistograms().get(2).getBins().size());
  }

  @Test
  public void testNumericalHistogram() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(
            rowsFetchedMetadata, null)));
    // Values 0 through 19, one query each.
    for (int i = 0; i < 20; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());

    AvroHistogram rowsHistogram = response.getHistograms().get(0);
    assertEquals(AvroHistogramType.NUMERIC, rowsHistogram.getType());
    assertEquals("Rows Fetched", rowsHistogram.getDisplayName());
    assertEquals("LINEAR", rowsHistogram.getBinScale());
    // The bins are linear with width 2: [0,2), [2,4), [4,6), [6,8) and [8,10) hold two values
    // each, and a sixth bin starting at 10 holds the ten values 10 to 19, giving 5×2 + 10 = 20.
    assertEquals(2, rowsHistogram.getScaleValue(), .001);
    assertEquals(6, rowsHistogram.getBins().size());

    AvroHistogramBin firstBin = rowsHistogram.getBins().get(0);
    assertEquals(2, firstBin.getValue().longValue());
    assertEquals(2, firstBin.getEndPointExclusive(), .001);
    assertEquals(0, firstBin.getStartPointInclusive(), .001);
    // The first bin's filter has only an upper bound and the last bin's only a lower bound, so
    // together the filters cover values outside the bin endpoints.
    assertEquals("rows_produced < 2.0", firstBin.getFilterExpression());
    assertNull(firstBin.getLabel());

    AvroHistogramBin secondBin = rowsHistogram.getBins().get(1);
    assertEquals(2, secondBin.getValue().longValue());
    assertEquals(2, secondBin.getStartPointInclusive(), .001);
    assertEquals(4, secondBin.getEndPointExclusive(), .001);
    assertEquals("rows_produced >= 2.0 AND rows_produced < 4.0", secondBin.getFilterExpression());
    assertNull(firstBin.getLabel());

    AvroHistogramBin lastBin = rowsHistogram.getBins().get(5);
    assertEquals(10, lastBin.getValue().longValue());
    assertEquals(10, lastBin.getStartPointInclusive(), .001);
    // The last bin's exclusive end point equals the largest value seen, 19.
    assertEquals(19, lastBin.getEndPointExclusive(), .001);
    assertEquals("rows_produced >= 10.0", lastBin.getFilterExpression());
    assertNull(firstBin.getLabel());

    // Count 20 and sum 0+1+…+19 = 190 give mean 190/20 = 9.5. The second moment is the sum of
    // squared deviations from the mean, not divided by the count: for 0..19 that is 20·(20²−1)/12
    // = 665.
    AvroHistoStats stats = rowsHistogram.getStatistics();
    assertNotNull(stats);
    assertEquals(20, stats.getCount().longValue());
    assertEquals(190, stats.getSum(), .001);
    assertEquals(9.5, stats.getMean(), .001);
    assertEquals(665, stats.getSecondMoment(), .001);
  }

  @Test
  public void testTopBottomK() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(
            rowsFetchedMetadata, null)));

    String firstQueryId = null;
    String lastQueryId = null;
    // Only three values, 0, 1 and 2, far fewer than the standard binning needs.
    for (int i = 0; i < 3; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user" + i);
      if (i == 0) {
        firstQueryId = query.getQueryId();
      }
      if (i == 2) {
        lastQueryId = query.getQueryId();
      }
      histograms.update(query);
    }

    // Passing true forces a result from the three values. Top values come largest first and bottom
    // values smallest first. Each value links to its query id, which also serves as the display
    // name, under the IMPALA_QUERY category.
    AvroHistogramsResponse response = histograms.buildAvroResponse(true);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram rowsHistogram = response.getHistograms().get(0);

    assertEquals(3, rowsHistogram.getTopValues().size());
    assertEquals(2, rowsHistogram.getTopValues().get(0).getValue(), .001);
    AvroHistoValue topValue = rowsHistogram.getTopValues().get(0);
    assertEquals(lastQueryId, topValue.getLinkName());
    assertEquals("IMPALA_QUERY", topValue.getLinkCategory());
    assertEquals(lastQueryId, topValue.getDisplayName());

    assertEquals(3, rowsHistogram.getBottomValues().size());
    assertEquals(0, rowsHistogram.getBottomValues().get(0).getValue(), .001);
    AvroHistoValue bottomValue = rowsHistogram.getBottomValues().get(0);
    assertEquals(firstQueryId, bottomValue.getLinkName());
    assertEquals("IMPALA_QUERY", bottomValue.getLinkCategory());
    assertEquals(firstQueryId, bottomValue.getDisplayName());

    String queryId9 = null;
    // The same instance keeps accumulating after buildAvroResponse. It now holds thirteen values
    // (0, 1, 2 and 0..9), and each list is capped at five: top 9, 8, 7, 6, 5; bottom 0, 0, 1, 1,
    // 2, so index 4 is 2.
    for (int i = 0; i < 10; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user" + i);
      if (i == 9) {
        queryId9 = query.getQueryId();
      }
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    rowsHistogram = response.getHistograms().get(0);

    assertEquals(5, rowsHistogram.getTopValues().size());
    topValue = rowsHistogram.getTopValues().get(0);
    assertEquals(9, topValue.getValue(), .001);
    assertEquals(queryId9, topValue.getLinkName());

    assertEquals(5, rowsHistogram.getBottomValues().size());
    assertEquals(0, rowsHistogram.getBottomValues().get(0).getValue(), .001);
    assertEquals(2, rowsHistogram.getBottomValues().get(4).getValue(), .001);
  }

  @Test
  public void testTopKWithContinuationsAndSummingAttribute() {
    // The grouped and summed attributes are the same, so each bin's value is the total
    // rows_produced of the queries in it rather than a count.
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(
            rowsFetchedMetadata, rowsFetchedMetadata)));

    String firstQueryId = null;
    for (int i = 0; i < 3; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user" + i);
      if (i == 0) {
        firstQueryId = query.getQueryId();
      }
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram rowsHistogram = response.getHistograms().get(0);
    assertEquals("Rows Fetched", rowsHistogram.getSummingDisplayName());
    // No summing units are reported for rows_produced, only an empty numerator list.
    assertEquals(0, rowsHistogram.getSummingUnits().getNumerators().size());

    // The continuation carries the first three values; adding 1..9 makes twelve values: 0, 1, 1,
    // 2, 2 and 3 through 9.
    histograms =
        buildStandardGenericHistogram(
            ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata, rowsFetchedMetadata)),
            response);
    String queryId9 = null;
    for (int i = 1; i < 10; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user" + i);
      if (i == 9) {
        queryId9 = query.getQueryId();
      }
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(true);
    assertEquals(1, response.getHistograms().size());
    rowsHistogram = response.getHistograms().get(0);
    assertEquals(8, rowsHistogram.getBins().size());
    assertEquals(2, rowsHistogram.getBins().get(0).getValue(), .001);
    // A bin value of 17 is more than the twelve queries seen, which confirms that bins hold summed
    // rows_produced, not counts.
    assertEquals(17, rowsHistogram.getBins().get(7).getValue(), .001);

    assertEquals(5, rowsHistogram.getTopValues().size());
    AvroHistoValue topValue = rowsHistogram.getTopValues().get(0);
    assertEquals(9, topValue.getValue(), .001);
    assertEquals(queryId9, topValue.getLinkName());

    assertEquals(5, rowsHistogram.getBottomValues().size());
    AvroHistoValue bottomValue = rowsHistogram.getBottomValues().get(0);
    assertEquals(0, bottomValue.getValue(), .001);
    // The 0 from the first round keeps its original query id through the continuation.
    assertEquals(firstQueryId, bottomValue.getLinkName());
    assertEquals(2, rowsHistogram.getBottomValues().get(4).getValue(), .001);

    histograms =
        buildStandardGenericHistogram(
            ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata, rowsFetchedMetadata)),
            response);
    // The third round adds 0, 9 and 12. The 0 adds nothing to the first bin's sum, which stays 2,
    // while the last bin rises from 17 to 17 + 9 + 12 = 38.
    ImpalaQuery query0 = createTestQuery(new Instant(), new Long(0), "user0");
    histograms.update(query0);
    ImpalaQuery query9 = createTestQuery(new Instant(), new Long(9), "user0");
    histograms.update(query9);
    ImpalaQuery query12 = createTestQuery(new Instant(), new Long(12), "user0");
    histograms.update(query12);

    response = histograms.buildAvroResponse(true);
    assertEquals(1, response.getHistograms().size());
    rowsHistogram = response.getHistograms().get(0);
    assertEquals(8, rowsHistogram.getBins().size());
    assertEquals(2, rowsHistogram.getBins().get(0).getValue(), .001);
    assertEquals(4, rowsHistogram.getBins().get(1).getValue(), .001);
    assertEquals(38, rowsHistogram.getBins().get(7).getValue(), .001);

    assertEquals(5, rowsHistogram.getTopValues().size());
    // Top values are now 12, 9, 9, 8, 7, so index 2 is the second 9.
    assertEquals(12, rowsHistogram.getTopValues().get(0).getValue(), .001);
    assertEquals(9, rowsHistogram.getTopValues().get(2).getValue(), .001);

    assertEquals(5, rowsHistogram.getBottomValues().size());
    bottomValue = rowsHistogram.getBottomValues().get(0);
    assertEquals(0, bottomValue.getValue(), .001);
    // The older 0 from the continuation stays ahead of the newly added 0. Bottom values read 0, 0,
    // 1, 1, 2.
    assertEquals(firstQueryId, bottomValue.getLinkName());
    assertEquals(0, rowsHistogram.getBottomValues().get(1).getValue(), .001);
    assertEquals(2, rowsHistogram.getBottomValues().get(4).getValue(), .001);
  }

  @Test
  public void testNumericalHistogramWithOneBin() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(
            rowsFetchedMetadata, null)));

    // add 20 elements of all the same value
    for (int i = 0; i < 20; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, 10L, "user" + i);
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());

    AvroHistogram rowsHistogram = response.getHistograms().get(0);
    // Identical values collapse into one bin whose start and end are both 10. Its filter
    // expression is empty because the bin covers every value.
    assertEquals(1, rowsHistogram.getBins().size());

    AvroHistogramBin firstBin = rowsHistogram.getBins().get(0);
    assertEquals(20, firstBin.getValue().longValue());
    assertEquals(10, firstBin.getStartPointInclusive(), .001);
    assertEquals(10, firstBin.getEndPointExclusive(), .001);
    assertEquals("", firstBin.getFilterExpression());
  }

  @Test
  public void testExponentialBins() {
    // Uses 18 in place of the standard 10 for the sixth argument.
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(
            rowsFetchedMetadata, null)), 5, 5, GETTER, null, 18, 10);

    for (int i = 0; i < 20; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Double(Math.pow(2, i)).longValue(),
              "user" + i);
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals(6, response.getHistograms().get(0).getBins().size());
    assertEquals("EXPONENTIAL", histogram.getBinScale());
    assertEquals(10, histogram.getScaleValue(), .001);
  }

  @Test
  public void testNumericHistogramWithContinutations() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(
            rowsFetchedMetadata, null)));

    // numbers 0 through 4
    for (int i = 0; i < 5; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }

    // check that there are no histogram values yet
    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    // Five values are below the binning point, so no bins are returned. The values must still
    // travel in the response, because the next stage bins them.
    assertEquals(0, response.getHistograms().get(0).getBins().size());

    histograms =
        buildStandardGenericHistogram(
            ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata, null)), response);
    // numbers 6 through 11, should cause the histograms to bin
    for (int i = 6; i < 12; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals(6, histogram.getBins().size());

    AvroHistogramBin firstBin = histogram.getBins().get(0);
    assertEquals(2, firstBin.getValue().longValue());
    assertEquals(0, firstBin.getStartPointInclusive(), .001);
    assertEquals(2, firstBin.getEndPointExclusive(), .001);

    AvroHistogramBin lastBin = histogram.getBins().get(5);
    assertEquals(2, lastBin.getValue().longValue());
    assertEquals(10, lastBin.getStartPointInclusive(), .001);
    assertEquals(12, lastBin.getEndPointExclusive(), .001);

    histograms =
        buildStandardGenericHistogram(
            ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata, null)), response);
    // numbers -1 through 1, and 15 through 19, to check histogram reductions and
    // having it use stored values
    for (int i = -1; i < 2; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }
    for (int i = 15; i < 20; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    histogram = response.getHistograms().get(0);
    assertEquals("LINEAR", histogram.getBinScale());
    assertEquals(2, histogram.getScaleValue(), .001);
    assertEquals(6, histogram.getBins().size());

    firstBin = histogram.getBins().get(0);
    assertEquals(5L, firstBin.getValue().longValue());
    assertEquals(2, firstBin.getEndPointExclusive(), .001);
    lastBin = histogram.getBins().get(5);
    assertEquals(7L, lastBin.getValue().longValue());
    assertEquals(10, lastBin.getStartPointInclusive(), .001);

    AvroHistoStats stats = histogram.getStatistics();
    assertNotNull(stats);
    // Count is 11 + 3 + 5 = 19, and sum is 61 + 0 + 85 = 146. Squares total 481 + 2 + 1455 = 1938,
    // so the second moment is 1938 − 146²/19 = 1938 − 1121.89 ≈ 816.105, taken over the values
    // from every stage.
    assertEquals(19L, stats.getCount().longValue());
    assertEquals(146, stats.getSum(), .001);
    // The mean is that of all 19 values (sum / count), the same group the second moment covers.
    assertEquals(146.0 / 19, stats.getMean(), .001);
    assertEquals(816.105263, stats.getSecondMoment(), .001);
  }

  @Test
  public void testNumericHistogramContinuationWithoutNewValues() {
    List<HistogramAttributes> attributes =
        ImmutableList.of(new HistogramAttributes(rowsFetchedMetadata, null));
    GenericHistograms<ImpalaQuery> histograms = buildStandardGenericHistogram(attributes);
    // numbers 0 through 10 are enough to bin
    for (int i = 0; i < 11; i++) {
      histograms.update(createTestQuery(new Instant(), new Long(i), "user" + i));
    }
    AvroHistogramsResponse response = histograms.buildAvroResponse(false);

    // The continuation adds no values, so the statistics stay those of 0 through 10.
    AvroHistoStats stats = buildStandardGenericHistogram(attributes, response)
        .buildAvroResponse(false).getHistograms().get(0).getStatistics();
    // Values 0..10 give count 11, mean 5 and second moment 2·(1+4+9+16+25) = 110. A continuation
    // with no updates must report exactly these figures.
    assertEquals(11L, stats.getCount().longValue());
    assertEquals(5, stats.getMean(), .001);
    assertEquals(110, stats.getSecondMoment(), .001);
  }

  @Test
  public void testNumericHistogramForceBinning() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(
            rowsFetchedMetadata, null)));

    // numbers 0 through 4
    for (int i = 0; i < 5; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }

    // Forcing binning on five values that are below the threshold gives width-1 bins [0,1) to
    // [4,5) with one value each.
    AvroHistogramsResponse response = histograms.buildAvroResponse(true);
    assertEquals(1, response.getHistograms().size());
    assertEquals(5, response.getHistograms().get(0).getBins().size());
    AvroHistogramBin bin1 = response.getHistograms().get(0).getBins().get(0);
    assertEquals(1, bin1.getEndPointExclusive(), .001);

    AvroHistogramBin bin2 = response.getHistograms().get(0).getBins().get(1);
    assertEquals(1L, bin2.getValue().longValue());

    AvroHistogramBin bin5 = response.getHistograms().get(0).getBins().get(4);
    assertEquals(1, bin5.getValue(), .001);
    assertEquals(4, bin5.getStartPointInclusive(), .001);
    assertEquals(5, bin5.getEndPointExclusive(), .001);
  }

  @Test
  public void testBooleanHistogram() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(executingMetadata,
            null)));
    // Even i gets an end time, so ten queries count as not executing and ten as executing.
    for (int i = 0; i < 20; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }
    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());

    // assert bins
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals(2, histogram.getBins().size());
    assertEquals("Executing", histogram.getDisplayName());
    assertEquals(AvroHistogramType.BOOLEAN, histogram.getType());
    // Without a summing attribute, both unit fields are null.
    assertNull(histogram.getGroupingUnits());
    assertNull(histogram.getSummingUnits());

    // True comes first and False second. Boolean bins carry labels and equality filters but no
    // endpoints.
    AvroHistogramBin trueBin = histogram.getBins().get(0);
    assertEquals(10, trueBin.getValue().longValue());
    assertNull(trueBin.getEndPointExclusive());
    assertNull(trueBin.getStartPointInclusive());
    assertEquals("True", trueBin.getLabel());
    assertEquals("executing = true", trueBin.getFilterExpression());

    AvroHistogramBin falseBin = histogram.getBins().get(1);
    assertEquals(10, falseBin.getValue().longValue());
    assertNull(falseBin.getEndPointExclusive());
    assertNull(falseBin.getStartPointInclusive());
    assertEquals("False", falseBin.getLabel());
    assertEquals("executing = false", falseBin.getFilterExpression());

    // with continuation
    histograms =
        buildStandardGenericHistogram(
            ImmutableList.of(new HistogramAttributes(executingMetadata, null)), response);
    // The continuation receives one executing and one finished query, so each bin grows from 10 to
    // 11.
    ImpalaQuery query = createTestQuery(new Instant(), 1L, "user");
    histograms.update(query);
    query = createTestQuery(null, 1L, "user");
    histograms.update(query);

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());

    // assert on bins
    histogram = response.getHistograms().get(0);
    assertEquals(2, histogram.getBins().size());

    trueBin = histogram.getBins().get(0);
    assertEquals(11, trueBin.getValue().longValue());

    falseBin = histogram.getBins().get(1);
    assertEquals(11, falseBin.getValue().longValue());

    // without continuation, all queries have an end time
    histograms = buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(
        executingMetadata, null)));
    for (int i = 0; i < 20; i++) {
      query = createTestQuery(new Instant(), new Long(i), "user" + i);
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());

    // assert on bins
    histogram = response.getHistograms().get(0);
    assertEquals(2, histogram.getBins().size());

    trueBin = histogram.getBins().get(0);
    // Every query has an end time, yet the True bin is still emitted with value 0.
    assertEquals(0, trueBin.getValue().longValue());

    falseBin = histogram.getBins().get(1);
    assertEquals(20, falseBin.getValue().longValue());
  }

  @Test
  public void testBooleanHistogramWithCountingAttribute() {
    GenericHistograms<ImpalaQuery> histograms =
        buildStandardGenericHistogram(ImmutableList.of(new HistogramAttributes(executingMetadata,
            rowsFetchedMetadata)));
    for (int i = 0; i < 20; i++) {
      ImpalaQuery query =
          createTestQuery(i % 2 == 0 ? new Instant() : null, new Long(i), "user" + i);
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals("Rows Fetched", histogram.getSummingDisplayName());
    assertEquals(0, histogram.getSummingUnits().getNumerators().size());

    assertEquals(2, histogram.getBins().size());

    AvroHistogramBin trueBin = histogram.getBins().get(0);
    // Bins sum rows_produced: True covers odd i, 1+3+…+19 = 100, and False covers even i, 0+2+…+18
    // = 90.
    assertEquals(100, trueBin.getValue().longValue());

    AvroHistogramBin falseBin = histogram.getBins().get(1);
    assertEquals(90, falseBin.getValue().longValue());
  }

  @Test
  public void testStringHistogramNoLimit() {
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, null, 5, 3);
    for (int i = 0; i < 2; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user1");
      histograms.update(query);
    }
    for (int i = 0; i < 3; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user2");
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals("Users", histogram.getDisplayName());
    assertEquals(AvroHistogramType.STRING, histogram.getType());
    assertNull(histogram.getGroupingUnits());
    assertNull(histogram.getSummingUnits());

    // check that histograms get combined correctly
    assertEquals(2, histogram.getBins().size());

    // Bins are ordered by value, largest first, so user2 (3) is at index 0 and user1 (2) at index
    // 1.
    AvroHistogramBin user1Bin = histogram.getBins().get(1);
    assertEquals("user1", user1Bin.getLabel());
    assertEquals(2L, user1Bin.getValue().longValue());
    assertNull(user1Bin.getEndPointExclusive());
    assertNull(user1Bin.getStartPointInclusive());
    assertEquals("user = \"user1\"", user1Bin.getFilterExpression());

    // ensure binning handles it correctly
    for (int i = 0; i < 4; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user3");
      histograms.update(query);
    }
    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    histogram = response.getHistograms().get(0);

    // 2 dedicated bins + other
    assertEquals(3, histogram.getBins().size());
  }

  @Test
  public void testStringHistogramsWithCountingAttribute() {
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            rowsFetchedMetadata)), 5, 5, GETTER, null, 5, 3);

    for (int i = 0; i < 2; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user1");
      histograms.update(query);
    }
    for (int i = 0; i < 3; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user2");
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals("Rows Fetched", histogram.getSummingDisplayName());
    assertEquals(0, histogram.getSummingUnits().getNumerators().size());

    // These are the same five queries as in testStringHistogramNoLimit, but with rows_produced
    // summed they stay unbinned. They come back as raw per-string sums: user1 0+1 = 1 and user2
    // 0+1+2 = 3.
    assertEquals(0, histogram.getBins().size());
    assertEquals(2, histogram.getRawStringValues().size());
    assertEquals(3, histogram.getRawStringValues().get("user2"), .001);

    // test just combining
    histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            rowsFetchedMetadata)), 5, 5, GETTER, null, 15, 3);
    // With 15 as the sixth argument, the sums are user1 1, user2 3, user3 0+1+2+3 = 6 and user4
    // 0+…+5 = 15. The top two get dedicated bins and Other sums 1 + 3 = 4.
    for (int i = 0; i < 2; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user1");
      histograms.update(query);
    }
    for (int i = 0; i < 3; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user2");
      histograms.update(query);
    }
    for (int i = 0; i < 4; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user3");
      histograms.update(query);
    }
    for (int i = 0; i < 6; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user4");
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    histogram = response.getHistograms().get(0);

    // top 2 plus 1 other
    assertEquals(3, histogram.getBins().size());

    AvroHistogramBin user4Bin = histogram.getBins().get(0);
    assertEquals("user4", user4Bin.getLabel());
    assertEquals(15, user4Bin.getValue().longValue());

    AvroHistogramBin user3Bin = histogram.getBins().get(1);
    assertEquals("user3", user3Bin.getLabel());
    assertEquals(6, user3Bin.getValue().longValue());

    AvroHistogramBin otherBin = histogram.getBins().get(2);
    assertEquals("Other", otherBin.getLabel());
    assertEquals(4, otherBin.getValue().longValue());
  }

  @Test
  public void testStringHistogramHitLimit() {
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, null, 15, 3);

    // add more strings than the groupings limit
    for (int i = 0; i < 2; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user1");
      histograms.update(query);
    }
    for (int i = 0; i < 3; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user2");
      histograms.update(query);
    }
    for (int i = 0; i < 4; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user3");
      histograms.update(query);
    }
    for (int i = 0; i < 6; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user4");
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals(3, histogram.getBins().size());

    AvroHistogramBin user4Bin = histogram.getBins().get(0);
    assertEquals("user4", user4Bin.getLabel());
    assertEquals(6, user4Bin.getValue().longValue());
    assertNull(user4Bin.getEndPointExclusive());
    assertNull(user4Bin.getStartPointInclusive());
    assertEquals("user = \"user4\"", user4Bin.getFilterExpression());

    AvroHistogramBin user3Bin = histogram.getBins().get(1);
    assertEquals("user3", user3Bin.getLabel());
    assertEquals(4, user3Bin.getValue().longValue());
    assertNull(user3Bin.getEndPointExclusive());
    assertNull(user3Bin.getStartPointInclusive());
    assertEquals("user = \"user3\"", user3Bin.getFilterExpression());

    // The two largest strings get dedicated bins, and Other holds 2 + 3 = 5. Other comes last even
    // though 5 exceeds user3's 4. Its filter excludes each dedicated string, and it carries the
    // internal label "__other__" besides the display label.
    AvroHistogramBin otherBin = histogram.getBins().get(2);
    assertEquals("Other", otherBin.getLabel());
    assertEquals("__other__", otherBin.getInternalLabel());
    assertEquals(5, otherBin.getValue().longValue());
    assertNull(otherBin.getEndPointExclusive());
    assertNull(otherBin.getStartPointInclusive());
    assertEquals("user != \"user4\" AND user != \"user3\"", otherBin.getFilterExpression());
  }

  @Test
  public void testStringHistogramsForceBinning() {
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, null, 15, 3);

    ImpalaQuery query = createTestQuery(new Instant(), 1L, "user1");
    histograms.update(query);
    ImpalaQuery query2 = createTestQuery(new Instant(), 1L, "user2");
    histograms.update(query2);

    // Two strings seen once each are below the binning point; forcing gives one bin each. The two
    // are tied, so their order is not fixed and either label is accepted first.
    AvroHistogramsResponse response = histograms.buildAvroResponse(true);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);
    assertEquals(2, histogram.getBins().size());
    assertEquals(1, histogram.getBins().get(0).getValue().longValue());
    assertTrue(histogram.getBins().get(0).getLabel().equals("user1")
        || histogram.getBins().get(0).getLabel().equals("user2"));
  }

  @Test
  public void testStringHistogramWithContinutation() {
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, null, 15, 3);

    // add fewer strings than the limit
    for (int i = 0; i < 2; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user1");
      histograms.update(query);
    }
    for (int i = 0; i < 3; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user2");
      histograms.update(query);
    }

    // Five values are below the 15 needed here, so only raw values are returned.
    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    AvroHistogram histogram = response.getHistograms().get(0);

    // no bins yet
    assertEquals(0, histogram.getBins().size());

    // The continuation carries raw user1 2 and user2 3. Adding user3 4 and user4 6 gives user4 6,
    // user3 4 and Other 2 + 3 = 5, so the carried raw values are counted.
    histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, response, 15, 3);

    // add more strings than the groupings limit
    for (int i = 0; i < 4; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user3");
      histograms.update(query);
    }
    for (int i = 0; i < 6; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user4");
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    histogram = response.getHistograms().get(0);
    assertEquals(3, histogram.getBins().size());

    AvroHistogramBin user4Bin = histogram.getBins().get(0);
    assertEquals("user4", user4Bin.getLabel());
    assertEquals(6, user4Bin.getValue().longValue());

    AvroHistogramBin user3Bin = histogram.getBins().get(1);
    assertEquals("user3", user3Bin.getLabel());
    assertEquals(4, user3Bin.getValue().longValue());

    AvroHistogramBin otherBin = histogram.getBins().get(2);
    assertEquals("Other", otherBin.getLabel());
    assertEquals(5, otherBin.getValue().longValue());
    assertEquals("user != \"user4\" AND user != \"user3\"", otherBin.getFilterExpression());

    histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, response, 15, 3);

    // add more values for strings already seen
    for (int i = 0; i < 4; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user2");
      histograms.update(query);
    }
    for (int i = 0; i < 6; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user4");
      histograms.update(query);
    }

    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    histogram = response.getHistograms().get(0);
    assertEquals(3, histogram.getBins().size());

    user4Bin = histogram.getBins().get(0);
    assertEquals("user4", user4Bin.getLabel());
    assertEquals(12, user4Bin.getValue().longValue());

    user3Bin = histogram.getBins().get(1);
    assertEquals("user3", user3Bin.getLabel());
    assertEquals(4, user3Bin.getValue().longValue());

    otherBin = histogram.getBins().get(2);
    assertEquals("Other", otherBin.getLabel());
    assertEquals(9, otherBin.getValue().longValue());
    assertEquals("user != \"user4\" AND user != \"user3\"", otherBin.getFilterExpression());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testChangingHistogramAttributes() {
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, null, 5, 3);

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    // Same name "user" as the continuation's STRING histogram but typed NUMBER. The test passes
    // only if the constructor throws IllegalArgumentException on this mismatch.
    AvroFilterMetadata badUserMetadata =
        AvroFilterMetadata.newBuilder().setName("user").setDescription("").setDisplayName("Users")
            .setFilterType(AvroFilterType.NUMBER).setValidValues(Lists.<String>newArrayList())
            .setSupportsHistograms(true).build();

    histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(
            badUserMetadata, null)), 5, 5, GETTER, response, 5, 3);
  }

  @Test
  public void testNoBinning() {
    GenericHistograms<ImpalaQuery> histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, null, 5, 3);
    // Two values are below the 5 needed here, so no bins are produced.
    for (int i = 0; i < 2; i++) {
      ImpalaQuery query = createTestQuery(new Instant(), new Long(i), "user1");
      histograms.update(query);
    }

    AvroHistogramsResponse response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    assertEquals(0, response.getHistograms().get(0).getBins().size());

    histograms =
        new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(userMetadata,
            null)), 5, 5, GETTER, response, 5, 3);
    // A continuation with no new values and no forcing still produces no bins.
    response = histograms.buildAvroResponse(false);
    assertEquals(1, response.getHistograms().size());
    assertEquals(0, response.getHistograms().get(0).getBins().size());
  }

  @Test
  public void testAllFilterTypes() {
    // Covers every AvroFilterType value, including types no other test uses. Each gets an empty,
    // forced response, and the test checks only that building succeeds and returns a response.
    for (AvroFilterType type : AvroFilterType.values()) {
      AvroFilterMetadata metadata =
          AvroFilterMetadata.newBuilder().setName(type.toString()).setDescription("")
              .setDisplayName(type.toString()).setFilterType(type)
              .setValidValues(Lists.<String>newArrayList()).setSupportsHistograms(true).build();
      GenericHistograms<ImpalaQuery> histograms =
          new GenericHistograms<ImpalaQuery>(ImmutableList.of(new HistogramAttributes(metadata,
              null)), 5, 5, GETTER, null, 5, 3);
      // empty
      AvroHistogramsResponse response = histograms.buildAvroResponse(true);
      assertNotNull(response);
    }
  }
}
