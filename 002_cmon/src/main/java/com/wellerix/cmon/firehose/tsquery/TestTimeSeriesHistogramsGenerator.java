/*
 * Builds synthetic time-series query responses and runs them through
 * TimeSeriesHistogramsGenerator, then checks the histograms that come back. generateStream makes
 * one stream with fixed metadata and one SAMPLE point per value. generateStreams makes one
 * single-point stream per metric. getQueryResponseForStreams wraps two or three stream lists into
 * one bulk response, and generate converts each bulk response in order with an optional bins
 * policy. Each test checks one behaviour: query rewriting, counting streams into bins, skipping
 * empty streams, using the last point, copying errors and warnings, cut-point binning and scalar
 * single-point tables.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.nozzle.AvroHistoValue;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.HistogramRequestBinsPolicy;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesExpression;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the {@link TimeSeriesHistogramsGenerator} class.
 */
public class TestTimeSeriesHistogramsGenerator {

  /**
   * QUERY is the bulk tsquery that getQueryResponseForStreams always sets. QUERY1 and QUERY2 are
   * the semicolon-separated statements it contains, and each is set on its own single-query
   * response.
   */
  private static final String QUERY = "select last(m1), m2; select max(m3)";
  private static final String QUERY1 = "select last(m1), m2";
  private static final String QUERY2 = "select max(m3)";

  /**
   * STAR_QUERY adds a third statement equal to QUERY3, which matches the third single response
   * built when a third stream list is passed in.
   */
  private static final String STAR_QUERY = "select last(m1), m2; select max(m3); select *";
  private static final String QUERY3 = "select *";


  /**
   * Each entry is the metric expression of one stream. A list passed to generateStreams must have
   * as many entries as its value list, so METRICS1 yields two streams and the others yield one
   * each.
   */
  private static final List<String> METRICS1 = ImmutableList.of("last(m1)", "m2");
  private static final List<String> METRICS2 = ImmutableList.of("max(m3)");
  private static final List<String> METRICS3 = ImmutableList.of("m4");

  /**
   * Pairs values[i] with metrics[i] and gives every stream exactly one data point. A size mismatch
   * fails the Guava precondition with IllegalArgumentException before any stream is built.
   */
  private List<TimeSeriesStream> generateStreams(List<Double> values, List<String> metrics) {
    Preconditions.checkArgument(values.size() == metrics.size());
    List<TimeSeriesStream> streams = Lists.newArrayList();
    for (int i = 0; i < values.size(); i++) {
      streams.add(generateStream(ImmutableList.of(values.get(i)), metrics.get(i)));
    }
    return streams;
  }

  /**
   * Every point gets timestamp 0 and type SAMPLE, and an empty value list gives a stream with no
   * data points, which testEmptyStreams relies on. The metadata is identical for all streams
   * except the metric expression, which is the given metric, and the display name, which is
   * "Display " plus the metric. The tests read back link category HOST, link name hostId, entity
   * display name displayName and the single numerator bytes.
   */
  private TimeSeriesStream generateStream(List<Double> values, String metric) {
    List<TimeSeriesDataPoint> dataPoints = Lists.newArrayList();
    for (Double value : values) {
      dataPoints.add(TimeSeriesDataPoint.newBuilder()
          .setTimestampMs(0)
          .setValue(value)
          .setType(TimeSeriesDataPointType.SAMPLE)
          .build());
    }

    return TimeSeriesStream.newBuilder()
        .setData(dataPoints)
        .setMetadata(TimeSeriesMetadata.newBuilder().setAlias("alias")
            .setAttributes(ImmutableMap.of("category", "DISK", "entityName", "testName"))
            .setEndTime(0L)
            .setEntityDisplayName("displayName")
            .setExpression(TimeSeriesExpression.newBuilder().setExpression("expression").build())
            .setLabel("label")
            .setMetricCollectionFrequencyMs(0L)
            .setMetricDisplayName("Display " + metric)
            .setStartTime(0L)
            .setUnits(Units.newBuilder().setNumerators(ImmutableList.<String>of("bytes"))
                .setDenominators(Collections.<String>emptyList())
                .build())
            .setReturnType("STREAM")
            .setLinkCategory("HOST")
            .setLinkName("hostId")
            .setRollup(LDBTimeSeriesRollup.RAW.toString())
            .setMetricExpression(metric)
            .build())
        .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(Maps.<String, String>newHashMap()).build())
        .build();
  }

  /**
   * The first single response always carries QUERY1 with streams1 and the second always carries
   * QUERY2 with streams2. A third, carrying QUERY3 with streams3, is added only when streams3 is
   * non-null. All errors and warnings lists are empty, so any errors or warnings seen in the
   * output come from the generator.
   */
  private TimeSeriesQueryResponse getQueryResponseForStreams(List<TimeSeriesStream> streams1,
                                                             List<TimeSeriesStream> streams2,
                                                             List<TimeSeriesStream> streams3) {
    List<TimeSeriesSingleQueryResponse> responses = Lists.newArrayList();
    TimeSeriesSingleQueryResponse singleResponse = TimeSeriesSingleQueryResponse.newBuilder()
                  .setErrors(ImmutableList.<TimeSeriesError>of())
                  .setWarnings(ImmutableList.<TimeSeriesWarning>of())
                  .setTsquery(QUERY1)
                  .setTimeSeries(streams1)
                  .setRollupUsed(LDBTimeSeriesRollup.RAW.toString())
                  .setStartTimeUsed(0L)
                  .setEndTimeUsed(100L)
                  .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(ImmutableMap.<String, String>of()).build())
                  .setFiltersData(ImmutableList.of())
                  .setTableReturnsSinglePointStreams(false).build();
    responses.add(singleResponse);
    TimeSeriesSingleQueryResponse singleResponse2 = TimeSeriesSingleQueryResponse.newBuilder()
        .setErrors(ImmutableList.<TimeSeriesError>of())
        .setWarnings(ImmutableList.<TimeSeriesWarning>of())
        .setTsquery(QUERY2)
        .setTimeSeries(streams2)
        .setRollupUsed(LDBTimeSeriesRollup.RAW.toString())
        .setStartTimeUsed(0L)
        .setEndTimeUsed(100L)
        .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(ImmutableMap.<String, String>of()).build())
        .setFiltersData(ImmutableList.of())
        .setTableReturnsSinglePointStreams(false).build();
    responses.add(singleResponse2);
    // A null third list gives two single responses, which is why tests passing null expect exactly
    // two single-query histogram responses even when streams2 is empty.
    if (streams3 != null) {
      TimeSeriesSingleQueryResponse singleResponse3 = TimeSeriesSingleQueryResponse.newBuilder()
          .setErrors(ImmutableList.<TimeSeriesError>of())
          .setWarnings(ImmutableList.<TimeSeriesWarning>of())
          .setTsquery(QUERY3)
          .setTimeSeries(streams3)
          .setRollupUsed(LDBTimeSeriesRollup.RAW.toString())
          .setStartTimeUsed(0L)
          .setEndTimeUsed(100L)
          .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(ImmutableMap.<String, String>of()).build())
          .setFiltersData(ImmutableList.of())
          .setTableReturnsSinglePointStreams(false).build();
      responses.add(singleResponse3);
    }

    // The bulk tsquery is QUERY whatever lists are passed. A caller that adds a third response and
    // wants matching text must overwrite it afterwards, as testBasicHistogram does.
    return TimeSeriesQueryResponse.newBuilder()
        .setResponses(responses)
        .setErrors(ImmutableList.<TimeSeriesError>of())
        .setWarnings(ImmutableList.<TimeSeriesWarning>of())
        .setTsquery(QUERY)
        .build();
  }

  /**
   * Creates a fresh generator for the SERVICE_MONITORING pipeline on every call, so no state
   * carries over between tests. Output index i corresponds to tsResponses[i], and a null
   * binsPolicy is handed through unchanged.
   */
  private TimeSeriesHistogramsResponse generate(List<TimeSeriesQueryResponse> tsResponses,
                                                HistogramRequestBinsPolicy binsPolicy) {
    TimeSeriesHistogramsGenerator generator = new TimeSeriesHistogramsGenerator(FirehosePipeline.PipelineType.SERVICE_MONITORING);
    List<TimeSeriesBulkQueryHistogramsResponse> responses = Lists.newArrayList();
    for (TimeSeriesQueryResponse tsResponse: tsResponses) {
      responses.add(generator.convertToBulkQueryHistogramsResponse(tsResponse, binsPolicy));
    }
    return TimeSeriesHistogramsResponse.newBuilder()
        .setBulkQueryResponses(responses)
        .build();
  }

  /**
   * Streams: last(m1)=4.0 and m2=6.0 in the first single response, max(m3)=8.0 in the second and
   * m4=8.0 in the third. The same bulk response is converted twice to give two bulk results, and
   * only the first is inspected.
   */
  @Test
  public void testBasicHistogram() {
    List<TimeSeriesStream> streams = generateStreams(ImmutableList.of(4.0, 6.0), METRICS1);
    List<TimeSeriesStream> streams2 = generateStreams(ImmutableList.of(8.0), METRICS2);
    List<TimeSeriesStream> streams3 = generateStreams(ImmutableList.of(8.0), METRICS3);

    TimeSeriesQueryResponse queryResponse = getQueryResponseForStreams(streams, streams2, streams3);
    // Overwrites the QUERY text set by the helper so the bulk tsquery lists all three statements,
    // and the assertion on getTsQuery below checks that it is passed through.
    queryResponse.setTsquery(STAR_QUERY);

    // No bins policy is given, so with one stream per metric each histogram is expected to hold a
    // single bin.
    TimeSeriesHistogramsResponse histogramsResponse = generate(ImmutableList.of(queryResponse, queryResponse), null);
    Assert.assertEquals(2, histogramsResponse.getBulkQueryResponses().size());

    TimeSeriesBulkQueryHistogramsResponse bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    Assert.assertEquals(0, bulkResponse.getErrors().size());
    Assert.assertEquals(0, bulkResponse.getWarnings().size());
    Assert.assertEquals(STAR_QUERY, bulkResponse.getTsQuery());
    Assert.assertEquals(3, bulkResponse.getSingleQueryResponses().size());

    TimeSeriesSingleQueryHistogramsResponse singleResponse = bulkResponse.getSingleQueryResponses().get(0);
    // The expected stream query drops the last() around m1 while keeping the bare m2, so the
    // stream query names the raw metrics.
    Assert.assertEquals("select m1, m2", singleResponse.getStreamTsQuery());
    AvroHistogramsResponse avroHistogramResponse = singleResponse.getHistograms();
    Assert.assertEquals(2, avroHistogramResponse.getHistograms().size());

    AvroHistogram histogram = avroHistogramResponse.getHistograms().get(0);
    Assert.assertEquals(1, histogram.getBins().size());
    Assert.assertEquals("last(m1)", histogram.getAttributeName());
    Assert.assertEquals("Display last(m1)", histogram.getDisplayName());
    Assert.assertEquals(AvroHistogramType.NUMERIC, histogram.getType());
    Assert.assertEquals(1, histogram.getGroupingUnits().getNumerators().size());
    Assert.assertEquals("RAW", histogram.getRollupUsed());
    Assert.assertEquals("bytes", histogram.getGroupingUnits().getNumerators().get(0));
    // The per-histogram tsquery keeps the aggregate from the metric expression, while the stream
    // tsquery drops it.
    Assert.assertEquals("select last(m1)", histogram.getTsquery());
    Assert.assertEquals("select m1", histogram.getStreamTsquery());
    // With one stream behind the histogram, the top and bottom lists each hold that stream's
    // single value, here 4.0.
    Assert.assertEquals(1, histogram.getTopValues().size());
    Assert.assertEquals(1, histogram.getBottomValues().size());
    Assert.assertEquals(4.0, histogram.getBottomValues().get(0).getValue().doubleValue(), 0.001);

    // The link category, link name and display name come from the stream metadata built in
    // generateStream.
    AvroHistoValue bottomValue = histogram.getBottomValues().get(0);
    Assert.assertEquals("HOST", bottomValue.getLinkCategory());
    Assert.assertEquals("hostId", bottomValue.getLinkName());
    Assert.assertEquals("displayName", bottomValue.getDisplayName());

    histogram = avroHistogramResponse.getHistograms().get(1);
    Assert.assertEquals(1, histogram.getBins().size());
    // m2 has no aggregate in its expression, yet its histogram tsquery is expected to wrap it in
    // last(), while its stream tsquery stays "select m2".
    Assert.assertEquals("select last(m2)", histogram.getTsquery());
    Assert.assertEquals("select m2", histogram.getStreamTsquery());
    Assert.assertEquals(6.0, histogram.getTopValues().get(0).getValue().doubleValue(), 0.001);

    AvroHistoValue topValue = histogram.getTopValues().get(0);
    Assert.assertEquals("HOST", topValue.getLinkCategory());
    Assert.assertEquals("hostId", topValue.getLinkName());
    Assert.assertEquals("displayName", topValue.getDisplayName());

    // Index 2 is the third single response, built from QUERY3 and the m4 stream. The second
    // response, for max(m3), is not checked here.
    singleResponse = bulkResponse.getSingleQueryResponses().get(2);
    Assert.assertEquals(1, singleResponse.getHistograms().getHistograms().size());
    histogram = singleResponse.getHistograms().getHistograms().get(0);
    Assert.assertEquals("select last(m4)", histogram.getTsquery());
    Assert.assertEquals("select m4", histogram.getStreamTsquery());
  }

  /**
   * The first single response holds three streams: metric1 at 4.0 and two metric2 streams at 6.0.
   * Two histograms are expected, one per distinct metric expression, and each bin value is a count
   * of streams rather than a data value.
   */
  @Test
  public void testMultipleMetricExpressions() {
    TimeSeriesStream stream = generateStream(ImmutableList.of(4.0), "metric1");
    TimeSeriesStream stream2 = generateStream(ImmutableList.of(6.0), "metric2");
    TimeSeriesStream stream3 = generateStream(ImmutableList.of(6.0), "metric2");

    // The second list is empty and the third is null, so the bulk response still has two single
    // responses, and the second produces an entry with no streams.
    TimeSeriesQueryResponse queryResponse = getQueryResponseForStreams(ImmutableList.of(stream, stream2, stream3),
        ImmutableList.<TimeSeriesStream>of(), null);

    TimeSeriesHistogramsResponse histogramsResponse = generate(ImmutableList.of(queryResponse), null);
    Assert.assertEquals(1, histogramsResponse.getBulkQueryResponses().size());

    TimeSeriesBulkQueryHistogramsResponse bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    Assert.assertEquals(0, bulkResponse.getErrors().size());
    Assert.assertEquals(0, bulkResponse.getWarnings().size());
    Assert.assertEquals(2, bulkResponse.getSingleQueryResponses().size());

    TimeSeriesSingleQueryHistogramsResponse singleResponse = bulkResponse.getSingleQueryResponses().get(0);
    AvroHistogramsResponse avroHistogramResponse = singleResponse.getHistograms();
    Assert.assertEquals(2, avroHistogramResponse.getHistograms().size());

    AvroHistogram histogram = avroHistogramResponse.getHistograms().get(0);
    Assert.assertEquals(1, histogram.getBins().size());
    // Worked count: only one stream has metric1, so its one bin holds 1.0.
    Assert.assertEquals(1.0, histogram.getBins().get(0).getValue().doubleValue(), 0.001);

    AvroHistogram histogram2 = avroHistogramResponse.getHistograms().get(1);
    Assert.assertEquals(1, histogram2.getBins().size());
    // Both metric2 streams have the value 6.0, so they fall into the same single bin, which counts
    // 2.
    Assert.assertEquals(2, histogram2.getBins().get(0).getValue().doubleValue(), 0.001);
  }

  /**
   * Two metric1 streams, one with the value 4.0 and one with no points. The expected count of 1.0
   * shows that a stream without data points adds nothing to any bin.
   */
  @Test
  public void testEmptyStreams() {
    TimeSeriesStream stream = generateStream(ImmutableList.of(4.0), "metric1");
    TimeSeriesStream stream2 = generateStream(ImmutableList.<Double>of(), "metric1");

    TimeSeriesQueryResponse queryResponse = getQueryResponseForStreams(ImmutableList.of(stream, stream2),
        ImmutableList.<TimeSeriesStream>of(), null);

    TimeSeriesHistogramsResponse histogramsResponse = generate(ImmutableList.of(queryResponse), null);
    Assert.assertEquals(1, histogramsResponse.getBulkQueryResponses().size());

    TimeSeriesBulkQueryHistogramsResponse bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    Assert.assertEquals(0, bulkResponse.getErrors().size());
    Assert.assertEquals(0, bulkResponse.getWarnings().size());
    Assert.assertEquals(2, bulkResponse.getSingleQueryResponses().size());

    TimeSeriesSingleQueryHistogramsResponse singleResponse = bulkResponse.getSingleQueryResponses().get(0);
    AvroHistogramsResponse avroHistogramResponse = singleResponse.getHistograms();

    AvroHistogram histogram = avroHistogramResponse.getHistograms().get(0);
    Assert.assertEquals(1, histogram.getBins().size());
    Assert.assertEquals(1.0, histogram.getBins().get(0).getValue().doubleValue(), 0.001);
  }

  /**
   * A single stream holds two points, 4.0 then 6.0, both at timestamp 0.
   */
  @Test
  public void testStreamsWithMoreThanOnePoint() {
    TimeSeriesStream stream = generateStream(ImmutableList.of(4.0, 6.0), "metric1");

    TimeSeriesQueryResponse queryResponse = getQueryResponseForStreams(ImmutableList.of(stream),
        ImmutableList.<TimeSeriesStream>of(), null);

    TimeSeriesHistogramsResponse histogramsResponse = generate(ImmutableList.of(queryResponse), null);
    Assert.assertEquals(1, histogramsResponse.getBulkQueryResponses().size());

    TimeSeriesBulkQueryHistogramsResponse bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    Assert.assertEquals(0, bulkResponse.getErrors().size());
    Assert.assertEquals(0, bulkResponse.getWarnings().size());
    Assert.assertEquals(2, bulkResponse.getSingleQueryResponses().size());

    TimeSeriesSingleQueryHistogramsResponse singleResponse = bulkResponse.getSingleQueryResponses().get(0);
    AvroHistogramsResponse avroHistogramResponse = singleResponse.getHistograms();

    AvroHistogram histogram = avroHistogramResponse.getHistograms().get(0);
    Assert.assertEquals(1, histogram.getBins().size());
    Assert.assertEquals(1.0, histogram.getBins().get(0).getValue().doubleValue(), 0.001);
    // The bin is expected to start at 6.0, so the histogram uses the stream's last point and not
    // its first or an average. The count stays 1.0 because it counts streams, not points.
    Assert.assertEquals(6.0, histogram.getBins().get(0).getStartPointInclusive().doubleValue(), 0.001);
    // The metric expression is the bare "metric1", yet the attribute name is expected as
    // last(metric1), while the display name is the metadata value unchanged.
    Assert.assertEquals("last(metric1)", histogram.getAttributeName());
    Assert.assertEquals("Display metric1", histogram.getDisplayName());
  }

  /**
   * The bulk response and both single responses each carry one error and one warning. The bulk
   * result is expected to keep exactly one of each, so single-query errors and warnings are not
   * added into the bulk-level lists.
   */
  @Test
  public void testCombineErrorsAndWarnings() {
    // The same stream object is placed in both single responses, so the two responses differ only
    // in their tsquery text.
    TimeSeriesStream stream = generateStream(ImmutableList.of(5.0), "last(m1)");

    TimeSeriesSingleQueryResponse singleResponse = TimeSeriesSingleQueryResponse.newBuilder()
        .setErrors(ImmutableList.<TimeSeriesError>of(new TimeSeriesError()))
        .setWarnings(ImmutableList.<TimeSeriesWarning>of(new TimeSeriesWarning()))
        .setTsquery(QUERY1)
        .setTimeSeries(ImmutableList.<TimeSeriesStream>of(stream))
        .setRollupUsed(LDBTimeSeriesRollup.RAW.toString())
        .setStartTimeUsed(0L)
        .setEndTimeUsed(100L)
        .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(ImmutableMap.<String, String>of()).build())
        .setFiltersData(ImmutableList.of())
        .setTableReturnsSinglePointStreams(false).build();

    TimeSeriesSingleQueryResponse singleResponse2 = TimeSeriesSingleQueryResponse.newBuilder()
        .setErrors(ImmutableList.<TimeSeriesError>of(new TimeSeriesError()))
        .setWarnings(ImmutableList.<TimeSeriesWarning>of(new TimeSeriesWarning()))
        .setTsquery(QUERY2)
        .setTimeSeries(ImmutableList.<TimeSeriesStream>of(stream))
        .setRollupUsed(LDBTimeSeriesRollup.RAW.toString())
        .setStartTimeUsed(0L)
        .setEndTimeUsed(100L)
        .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(ImmutableMap.<String, String>of()).build())
        .setFiltersData(ImmutableList.of())
        .setTableReturnsSinglePointStreams(false).build();

    TimeSeriesQueryResponse bulkQueryResponse = TimeSeriesQueryResponse.newBuilder()
        .setResponses(ImmutableList.of(singleResponse, singleResponse2))
        .setErrors(ImmutableList.<TimeSeriesError>of(new TimeSeriesError()))
        .setWarnings(ImmutableList.<TimeSeriesWarning>of(new TimeSeriesWarning()))
        .setTsquery(QUERY)
        .build();

    TimeSeriesHistogramsResponse histogramsResponse = generate(ImmutableList.of(bulkQueryResponse), null);

    TimeSeriesBulkQueryHistogramsResponse bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    Assert.assertEquals(1, bulkResponse.getErrors().size());
    Assert.assertEquals(1, bulkResponse.getWarnings().size());

    TimeSeriesSingleQueryHistogramsResponse response = bulkResponse.getSingleQueryResponses().get(0);
    // Each single-query histogram response keeps its own one error and one warning.
    Assert.assertEquals(1, response.getErrors().size());
    Assert.assertEquals(1, response.getWarnings().size());
  }

  /**
   * The stream's last point is 6.0, and the same bulk response is converted twice with two
   * different cut-point policies.
   */
  @Test
  public void testBinningPolicy() {
    TimeSeriesStream stream = generateStream(ImmutableList.of(4.0, 6.0), "metric1");

    TimeSeriesQueryResponse queryResponse = getQueryResponseForStreams(ImmutableList.of(stream),
        ImmutableList.<TimeSeriesStream>of(), null);

    // With cut points 10, 20 and 30, three bins are expected, the first ending before 10.0.
    HistogramRequestBinsPolicy policy = HistogramRequestBinsPolicy.newBuilder()
        .setCutPoints(ImmutableList.of(10.0, 20.0, 30.0))
        .build();
    TimeSeriesHistogramsResponse histogramsResponse = generate(ImmutableList.of(queryResponse), policy);

    Assert.assertEquals(1, histogramsResponse.getBulkQueryResponses().size());

    TimeSeriesBulkQueryHistogramsResponse bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    Assert.assertEquals(2, bulkResponse.getSingleQueryResponses().size());

    TimeSeriesSingleQueryHistogramsResponse singleResponse = bulkResponse.getSingleQueryResponses().get(0);
    AvroHistogramsResponse avroHistogramResponse = singleResponse.getHistograms();
    AvroHistogram histogram = avroHistogramResponse.getHistograms().get(0);
    Assert.assertEquals(3, histogram.getBins().size());
    Assert.assertEquals(10.0, histogram.getBins().get(0).getEndPointExclusive().doubleValue(), 0.001);

    // With a single cut point of 1.0, which lies below the value 6.0, one bin is expected and its
    // exclusive end is 6.0 instead of the cut point.
    policy = HistogramRequestBinsPolicy.newBuilder()
        .setCutPoints(ImmutableList.of(1.0))
        .build();
    histogramsResponse = generate(ImmutableList.of(queryResponse), policy);

    Assert.assertEquals(1, histogramsResponse.getBulkQueryResponses().size());

    bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    Assert.assertEquals(2, bulkResponse.getSingleQueryResponses().size());

    singleResponse = bulkResponse.getSingleQueryResponses().get(0);
    avroHistogramResponse = singleResponse.getHistograms();
    histogram = avroHistogramResponse.getHistograms().get(0);
    Assert.assertEquals(1, histogram.getBins().size());
    Assert.assertEquals(6.0, histogram.getBins().get(0).getEndPointExclusive().doubleValue(), 0.001);
  }

  /**
   * Three m4 streams with the values 20.0, 10.0 and 8.0 are combined into one single response
   * whose tsquery is the plain "select m4" and whose table returns single-point streams.
   */
  @Test
  public void testExpectSingleStream() {
    List<TimeSeriesStream> streams = generateStreams(ImmutableList.of(20.0), METRICS3);
    List<TimeSeriesStream> streams2 = generateStreams(ImmutableList.of(10.0), METRICS3);
    List<TimeSeriesStream> streams3 = generateStreams(ImmutableList.of(8.0), METRICS3);

    List<TimeSeriesStream> allStreams = Lists.newArrayList();
    allStreams.addAll(streams);
    allStreams.addAll(streams2);
    allStreams.addAll(streams3);

    for (TimeSeriesStream stream: allStreams) {
      // Changes the return type on each built stream's metadata in place, after construction, to
      // SCALAR in place of the STREAM value set by generateStream.
      stream.getMetadata().setReturnType(Metric.DataType.SCALAR.toString());
    }
    TimeSeriesSingleQueryResponse singleResponse = TimeSeriesSingleQueryResponse.newBuilder()
        .setErrors(ImmutableList.<TimeSeriesError>of())
        .setWarnings(ImmutableList.<TimeSeriesWarning>of())
        .setTsquery("select m4")
        .setTimeSeries(allStreams)
        .setRollupUsed(LDBTimeSeriesRollup.RAW.toString())
        .setStartTimeUsed(0L)
        .setEndTimeUsed(100L)
        .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(ImmutableMap.<String, String>of()).build())
        .setFiltersData(ImmutableList.of())
        .setTableReturnsSinglePointStreams(true).build();

    // The bulk tsquery is QUERY even though the only single response is "select m4", and only the
    // single-query level is asserted.
    TimeSeriesQueryResponse queryResponse = TimeSeriesQueryResponse.newBuilder()
        .setResponses(ImmutableList.of(singleResponse))
        .setErrors(ImmutableList.<TimeSeriesError>of())
        .setWarnings(ImmutableList.<TimeSeriesWarning>of())
        .setTsquery(QUERY)
        .build();

    // The response is converted twice, and only the first bulk result is read.
    TimeSeriesHistogramsResponse histogramsResponse = generate(ImmutableList.of(queryResponse, queryResponse), null);
    TimeSeriesBulkQueryHistogramsResponse bulkResponse = histogramsResponse.getBulkQueryResponses().get(0);
    TimeSeriesSingleQueryHistogramsResponse singleResponse2 = bulkResponse.getSingleQueryResponses().get(0);
    Assert.assertEquals(1, singleResponse2.getHistograms().getHistograms().size());
    AvroHistogram histogram = singleResponse2.getHistograms().getHistograms().get(0);

    List<AvroHistogram> histograms = singleResponse2.getHistograms().getHistograms();
    // Five bins are expected for three scalar values, and each bin carries a filter expression
    // over the metric.
    Assert.assertEquals(5, histograms.get(0).getBins().size());
    // Bin index 2 is expected to cover values from 12.0 inclusive to 15.0 exclusive, written as a
    // conjunction of two comparisons on m4.
    Assert.assertEquals("m4 >= 12.0 AND m4 < 15.0", histograms.get(0).getBins().get(2).getFilterExpression());

    // Unlike the stream case in testBasicHistogram, the scalar histogram keeps "select m4" for
    // both the tsquery and the stream tsquery, with no last() added.
    Assert.assertEquals("select m4", histogram.getTsquery());
    Assert.assertEquals("select m4", histogram.getStreamTsquery());
  }
}
