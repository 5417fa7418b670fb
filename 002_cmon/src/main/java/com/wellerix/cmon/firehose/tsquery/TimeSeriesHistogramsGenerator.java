/*
 * Turns tsquery responses into histogram responses, and histogram responses into density plots.
 * For each single-query response, streams are grouped by metric expression in first-seen order,
 * and the last data point of each stream in a group is fed into a NumericHistogram. That histogram
 * uses static configuration limits and a bins policy looked up by the histogram's tsquery.
 * extractBinPolicies reads the cut points back out of a histograms response, so a later conversion
 * can reuse the same bins keyed by tsquery. populateBulkDensityPlotsRepsonse builds one
 * single-slice density plot per histogram, and mergeBulkDensityPlotsRepsonse then prepends slices
 * from another histograms response whose tsquery and counts must match index by index.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.NumericHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroDensityPlot;
import com.wellerix.cmon.firehose.nozzle.AvroDensityPlotSlice;
import com.wellerix.cmon.firehose.nozzle.AvroDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.HistogramRequestBinsPolicy;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSeriesHistogramsGenerator {

  private static Logger LOG = LoggerFactory.getLogger(TimeSeriesHistogramsGenerator.class);

  /**
   * The only instance state; its string form is written into every AvroHistogram that
   * convertStreamsToHistogram builds.
   */
  private final FirehosePipeline.PipelineType pipelineType;

  /**
   * Read once, when the class loads, from the configuration singleton and shared by all instances;
   * passed to NumericHistogram.createTsqueryHistogram together with maxBins and
   * numTopAndBottomValues.
   */
  private static final int maxPointsBeforeCalculatingBins =
      CMONConfiguration.getSingleton().getMaxPointsBeforeCalculatingHistogramBins();

  private static final int maxBins =
      CMONConfiguration.getSingleton().getMaxHistogramBins();

  private static final int numTopAndBottomValues =
      CMONConfiguration.getSingleton().getNumTopAndBottomValuesForEntityHistograms();

  /**
   * Lets both public convert overloads share convertSingleQueryToHistogramsResponse; it is asked
   * once per metric-expression group, with that group's derived histogram tsquery rather than the
   * caller's original tsquery.
   */
  private interface BinsPolicyAccessor {
    /**
     * Returns the bins policy to use for the given histogram tsquery.
     */
    HistogramRequestBinsPolicy getBinsPolicy(String tsquery);
  }

  /**
   * The pipeline type will be used to set the corresponding field in the AvroHistogram instances
   * that this generator produces.
   */
  public TimeSeriesHistogramsGenerator(FirehosePipeline.PipelineType pipelineType) {
    // A null pipeline type is rejected here, because convertStreamsToHistogram later calls
    // toString on it for every histogram.
    Preconditions.checkNotNull(pipelineType);
    this.pipelineType = pipelineType;
  }

  /**
   * Converts a tsquery response to a bulk histograms response using a single histogram
   * tsquery stream bins policy.
   */
  public TimeSeriesBulkQueryHistogramsResponse convertToBulkQueryHistogramsResponse(
      final TimeSeriesQueryResponse tsResponse, final HistogramRequestBinsPolicy binsPolicy) {
    Preconditions.checkNotNull(tsResponse);

    List<TimeSeriesSingleQueryHistogramsResponse> singleResponses = Lists.newArrayList();
    // Produces exactly one histograms response per single response, in the same order, which the
    // density-plot merge later relies on when pairing by index.
    for (TimeSeriesSingleQueryResponse response : tsResponse.getResponses()) {
      singleResponses.add(convertSingleQueryToHistogramsResponse(response,
          new BinsPolicyAccessor() {
            @Override
            public HistogramRequestBinsPolicy getBinsPolicy(String tsquery) {
              return binsPolicy;
            }
          }));
    }
    // Errors, warnings and the tsquery are carried over unchanged from the input response; only
    // the single responses are converted.
    return TimeSeriesBulkQueryHistogramsResponse.newBuilder()
        .setErrors(tsResponse.getErrors())
        .setWarnings(tsResponse.getWarnings())
        .setSingleQueryResponses(singleResponses)
        .setTsQuery(tsResponse.getTsquery())
        .build();
  }

  /**
   * Converts a tsquery response to a bulk histograms response using the supplied tsquery stream
   * to bins policy mapping. Every histogram tsquery must have a policy in the mapping.
   */
  public TimeSeriesBulkQueryHistogramsResponse convertToBulkQueryHistogramsResponse(
      final TimeSeriesQueryResponse tsResponse,
      final Map<String, HistogramRequestBinsPolicy> tsquery2BinsPolicy) {
    Preconditions.checkNotNull(tsResponse);
    Preconditions.checkNotNull(tsquery2BinsPolicy);

    List<TimeSeriesSingleQueryHistogramsResponse> singleResponses = Lists.newArrayList();
    for (TimeSeriesSingleQueryResponse response : tsResponse.getResponses()) {
      singleResponses.add(convertSingleQueryToHistogramsResponse(response,
          new BinsPolicyAccessor() {
            @Override
            public HistogramRequestBinsPolicy getBinsPolicy(String tsquery) {
              // The key must be the per-expression histogram tsquery built by QueryBuilder, such
              // as the keys extractBinPolicies returns, not the caller's whole tsquery.
              Preconditions.checkNotNull(tsquery);
              HistogramRequestBinsPolicy policy = tsquery2BinsPolicy.get(tsquery);
              // A missing mapping throws NullPointerException partway through the loop, so no
              // partial bulk response is returned.
              Preconditions.checkNotNull(policy);
              return policy;
            }
          }));
    }
    return TimeSeriesBulkQueryHistogramsResponse.newBuilder()
        .setErrors(tsResponse.getErrors())
        .setWarnings(tsResponse.getWarnings())
        .setSingleQueryResponses(singleResponses)
        .setTsQuery(tsResponse.getTsquery())
        .build();
  }

  /**
   * Extracts, for each histogram in the response, a bins policy whose cut points are the
   * exclusive end points of the histogram's bins, keyed by the histogram's tsquery.
   */
  public Map<String, HistogramRequestBinsPolicy> extractBinPolicies(
      TimeSeriesBulkQueryHistogramsResponse bulkResponse) {
    // If two histograms share a tsquery, the later one's policy replaces the earlier one's in this
    // map.
    Map<String, HistogramRequestBinsPolicy> tsquery2BinPolicy = Maps.newHashMap();
    for (TimeSeriesSingleQueryHistogramsResponse singleResponse :
        bulkResponse.getSingleQueryResponses()) {
      for (AvroHistogram histogram : singleResponse.getHistograms().getHistograms()) {
        HistogramRequestBinsPolicy.Builder binPolicyBuilder =
            HistogramRequestBinsPolicy.newBuilder();
        List<Double> cutPoints = Lists.newArrayList();
        for (AvroHistogramBin bin : histogram.getBins()) {
          Double cutPoint = bin.getEndPointExclusive();
          // Bins whose exclusive end point is null are left out; for example, bins ending at 10,
          // 20 and null give cut points [10, 20].
          if (cutPoint != null) {
            cutPoints.add(cutPoint);
          }
        }
        binPolicyBuilder.setCutPoints(cutPoints);
        tsquery2BinPolicy.put(histogram.getTsquery(), binPolicyBuilder.build());
      }
    }
    return tsquery2BinPolicy;
  }

  public void populateBulkDensityPlotsRepsonse(
      TimeSeriesBulkQueryDensityPlotsResponse bulkDensityPlotsResponse,
      TimeSeriesBulkQueryHistogramsResponse bulkHistogramsResponse) {
    // The error and warning lists are copied so that the addAll calls in
    // mergeBulkDensityPlotsRepsonse extend the density-plot lists and leave the histograms
    // response's own lists untouched.
    bulkDensityPlotsResponse.setTsQuery(bulkHistogramsResponse.getTsQuery());
    bulkDensityPlotsResponse.setErrors(Lists.newArrayList(bulkHistogramsResponse.getErrors()));
    bulkDensityPlotsResponse.setWarnings(Lists.newArrayList(bulkHistogramsResponse.getWarnings()));

    List<TimeSeriesSingleQueryDensityPlotsResponse> singleQueryDensityPlotsResponses =
        Lists.newArrayList();
    for (TimeSeriesSingleQueryHistogramsResponse singleQueryHistogramsResponse :
        bulkHistogramsResponse.getSingleQueryResponses()) {
      // Keeps the order of single-query responses, since mergeBulkDensityPlotsRepsonse pairs them
      // by position.
      singleQueryDensityPlotsResponses.add(createSingleQueryDensityPlotsResponse(
          singleQueryHistogramsResponse));
    }
    bulkDensityPlotsResponse.setSingleQueryResponses(singleQueryDensityPlotsResponses);
  }

  private TimeSeriesSingleQueryDensityPlotsResponse createSingleQueryDensityPlotsResponse(
      TimeSeriesSingleQueryHistogramsResponse singleQueryHistogramsResponse) {
    List<AvroDensityPlot> densityPlots =
        createDensityPlots(singleQueryHistogramsResponse.getHistograms().getHistograms());

    return TimeSeriesSingleQueryDensityPlotsResponse.newBuilder()
          .setTsQuery(singleQueryHistogramsResponse.getTsQuery())
          .setErrors(Lists.newArrayList(singleQueryHistogramsResponse.getErrors()))
          .setWarnings(Lists.newArrayList(singleQueryHistogramsResponse.getWarnings()))
          .setDensityPlots(
              AvroDensityPlotsResponse.newBuilder()
              .setDensityPlots(densityPlots)
              .build())
          .build();
  }

  private List<AvroDensityPlot> createDensityPlots(List<AvroHistogram> histograms) {
    List<AvroDensityPlot> densityPlots = Lists.newArrayList();
    for (AvroHistogram histogram : histograms) {
      // The start and end times are required because they become the slice bounds; histograms from
      // convertStreamsToHistogram always have both set.
      Preconditions.checkNotNull(histogram.getStartTimeUsed());
      Preconditions.checkNotNull(histogram.getEndTimeUsed());

      densityPlots.add(
          AvroDensityPlot.newBuilder()
          .setSlices(Lists.newArrayList(
              AvroDensityPlotSlice.newBuilder()
              .setStartTime(histogram.getStartTimeUsed())
              .setEndTime(histogram.getEndTimeUsed())
              .setHistogram(AvroHistogram.newBuilder(histogram).build())
              .build()))
          .build());
    }
    return densityPlots;
  }

  public void mergeBulkDensityPlotsRepsonse(
      TimeSeriesBulkQueryDensityPlotsResponse bulkDensityPlotsResponse,
      TimeSeriesBulkQueryHistogramsResponse bulkHistogramsResponse) {
    // Throws IllegalStateException unless the two responses have the same tsquery and the same
    // number of single-query responses, because the responses are paired purely by index.
    Preconditions.checkState(
        bulkDensityPlotsResponse.getTsQuery().equals(bulkHistogramsResponse.getTsQuery()));
    Preconditions.checkState(
        bulkDensityPlotsResponse.getSingleQueryResponses().size() ==
        bulkHistogramsResponse.getSingleQueryResponses().size());

    // Appends in place, which works on lists created by populateBulkDensityPlotsRepsonse; an
    // immutable error or warning list would make this throw.
    bulkDensityPlotsResponse.getErrors().addAll(bulkHistogramsResponse.getErrors());
    bulkDensityPlotsResponse.getWarnings().addAll(bulkHistogramsResponse.getWarnings());

    for (int i = 0; i < bulkHistogramsResponse.getSingleQueryResponses().size(); i++) {
      mergeSingleQueryDensityPlotsResponse(
          bulkDensityPlotsResponse.getSingleQueryResponses().get(i),
          bulkHistogramsResponse.getSingleQueryResponses().get(i));
    }
  }

  private void mergeSingleQueryDensityPlotsResponse(
      TimeSeriesSingleQueryDensityPlotsResponse singleQueryDensityPlotsResponse,
      TimeSeriesSingleQueryHistogramsResponse singleQueryHistogramsResponse) {
    Preconditions.checkState(singleQueryDensityPlotsResponse.getTsQuery().equals(
        singleQueryHistogramsResponse.getTsQuery()));
    // Every density plot must have exactly one histogram to receive, matched by position within
    // the single-query response.
    Preconditions.checkState(
        singleQueryDensityPlotsResponse.getDensityPlots().getDensityPlots().size()
         == singleQueryHistogramsResponse.getHistograms().getHistograms().size());

    for (int i = 0; i < singleQueryHistogramsResponse.getHistograms().getHistograms().size(); i++) {
      mergeDensityPlot(singleQueryDensityPlotsResponse.getDensityPlots().getDensityPlots().get(i),
          singleQueryHistogramsResponse.getHistograms().getHistograms().get(i));
    }
  }

  /*
   * Adds a histogram to the head of the density plot.
   */
  private void mergeDensityPlot(AvroDensityPlot densityPlot, AvroHistogram histogram) {
    // Inserting at index 0 keeps the newest merge first; after populating with H1, then merging H2
    // and then H3, the slices read [H3, H2, H1].
    densityPlot.getSlices().add(0, AvroDensityPlotSlice.newBuilder()
        .setStartTime(histogram.getStartTimeUsed())
        .setEndTime(histogram.getEndTimeUsed())
        .setHistogram(AvroHistogram.newBuilder(histogram).build())
        .build());
  }


  private TimeSeriesSingleQueryHistogramsResponse convertSingleQueryToHistogramsResponse(
      TimeSeriesSingleQueryResponse tsResponse, BinsPolicyAccessor binsPolicyAccessor) {
    Preconditions.checkNotNull(tsResponse);

    List<AvroHistogram> histograms = Lists.newArrayList();

    // If a tsquery returns multiple streams, the streams are grouped by their
    // metric expression so we get one histogram per metric expression.
    // By metric expression we mean the sub portion of the query which was used
    // to generate the stream.
    Map<String, List<TimeSeriesStream>> metricExpressionToStreams = Maps.newLinkedHashMap();
    // Only the first stream of each expression supplies the display name; any different names on
    // later streams in the same group are ignored.
    Map<String, String> expressionToDisplayName = Maps.newHashMap();

    // Organize streams by metric expression. The order of streams within each
    // expression is preserved, and expressions keep the order in which they first appear.
    for (TimeSeriesStream stream : tsResponse.getTimeSeries()) {
      String metricExpression = stream.getMetadata().getMetricExpression();
      List<TimeSeriesStream> streams = metricExpressionToStreams.get(metricExpression);
      if (streams == null) {
        streams = Lists.newArrayList();
        metricExpressionToStreams.put(metricExpression, streams);
        expressionToDisplayName.put(metricExpression, stream.getMetadata().getMetricDisplayName());
      }
      streams.add(stream);
    }

    // Aggregate the streams of each metric expression into a histogram.
    for (Map.Entry<String, List<TimeSeriesStream>> streams : metricExpressionToStreams.entrySet()) {
      // Groups are created only when a stream is added, so this guard never skips a group built by
      // the loop above.
      if (!streams.getValue().isEmpty()) {
        try {

          // If the table does not return single point streams wrap the expression in a last query.
          String binFilter;
          // With single-point streams the expression is used as is; otherwise it is wrapped in a
          // last query, matching the single value taken per stream further down.
          if (tsResponse.getTableReturnsSinglePointStreams()) {
            binFilter = streams.getKey();
          } else {
            binFilter = QueryBuilder.wrapResponseInLast(streams.getKey());
          }

          // Construct the query (histogram version) for this metric expression.
          String histogramTsquery = QueryBuilder.getTsqueryWithOnlySingleMetricExpression(
              tsResponse.getTsquery(), streams.getKey(), !tsResponse.getTableReturnsSinglePointStreams());

          // The bins policy is looked up with histogramTsquery, so that string must match the keys
          // callers use in their policy mapping.
          AvroHistogram histogram = convertStreamsToHistogram(binFilter,
              expressionToDisplayName.get(streams.getKey()), streams.getValue(),
              binsPolicyAccessor.getBinsPolicy(histogramTsquery), tsResponse.getRollupUsed(),
              tsResponse.getStartTimeUsed(), tsResponse.getEndTimeUsed());

          // Stored on the histogram because extractBinPolicies keys its result by this value.
          histogram.setTsquery(histogramTsquery);

          // We include both the histogram version of the tsquery and the stream
          // version of it for this metric expression.

          histogram.setStreamTsquery(QueryBuilder.getTsqueryWithOnlySingleMetricExpression(
              tsResponse.getTsquery(), streams.getKey(), false));

          histograms.add(histogram);
        } catch (QueryException e) {
          LOG.warn("Unexpected query parse error", e);
          throw new RuntimeException(e);
        }
      }
    }

    String convertedTsquery;
    // If removing scalar-to-stream functions fails, the original tsquery is used as the stream
    // tsquery instead, so conversion still succeeds.
    try {
      convertedTsquery =
          QueryBuilder.removeScalarToStreamFunctionsWhereNecessary(tsResponse.getTsquery());
    } catch (QueryException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error converting query" + tsResponse.getTsquery(), e);
      }
      convertedTsquery = tsResponse.getTsquery();
    }

    AvroHistogramsResponse histogramsResponse =
        AvroHistogramsResponse.newBuilder().setHistograms(histograms).build();

    // Warnings are copied into a new list; no further warnings are added here.
    List<TimeSeriesWarning> allWarnings = Lists.newArrayList(tsResponse.getWarnings());

    return TimeSeriesSingleQueryHistogramsResponse.newBuilder()
        .setErrors(tsResponse.getErrors())
        .setWarnings(allWarnings)
        .setHistograms(histogramsResponse)
        .setTsQuery(tsResponse.getTsquery())
        .setStreamTsQuery(convertedTsquery)
        .build();
  }

  private AvroHistogram convertStreamsToHistogram(String binFilter, String metricDisplayName,
      List<TimeSeriesStream> streams, HistogramRequestBinsPolicy binsPolicy,
      String rollupUsed, Long startTimeUsed, Long endTimeUsed) {
    Preconditions.checkNotNull(binFilter);
    Preconditions.checkNotNull(streams);
    // An empty list is rejected because the units for the whole histogram are taken from the first
    // stream's metadata.
    Preconditions.checkArgument(!streams.isEmpty());
    Preconditions.checkNotNull(rollupUsed);
    Preconditions.checkNotNull(startTimeUsed);
    Preconditions.checkNotNull(endTimeUsed);

    NumericHistogram histogram = NumericHistogram.createTsqueryHistogram(numTopAndBottomValues,
        numTopAndBottomValues, maxPointsBeforeCalculatingBins, maxBins, metricDisplayName, binFilter,
        streams.get(0).getMetadata().getUnits(), binsPolicy);

    for (TimeSeriesStream stream : streams) {
      // Empty streams are skipped, so a histogram can hold fewer entries than there are streams in
      // its group.
      if (stream.getData().isEmpty()) {
        // Ideally we will never see this case but if we do we skip this.
        continue;
      }

      // Only the final point of each stream counts, with weight 1.0; for example, streams ending
      // in 5.0 and 7.5 add one entry each, labelled with the entity's link name, link category and
      // display name.
      double value = Iterables.getLast(stream.getData()).getValue();
      TimeSeriesMetadata metadata = stream.getMetadata();
      histogram.update(metadata.getLinkName(), metadata.getLinkCategory(),
          metadata.getEntityDisplayName(), value, 1.0);
    }

    AvroHistogram ret = histogram.buildHistogram(true);
    // These fields are set after building, so every returned histogram carries the query's rollup,
    // time range and this generator's pipeline type.
    ret.setRollupUsed(rollupUsed);
    ret.setPipelineType(pipelineType.toString());
    ret.setStartTimeUsed(startTimeUsed);
    ret.setEndTimeUsed(endTimeUsed);

    return ret;
  }
}
