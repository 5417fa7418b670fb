package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.Metric.TsquerySchemaMetrics;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricInfo.MetricInfoSource;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.FirehosePipeline.PipelineType;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.tsquery.filter.StreamFilterNode.StreamFilterResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the differences between executing a query on each of the time series tables.
 */
public interface TimeSeriesTableHandler {
  /**
   * @return Whether the query should be skipped or executed.
   */
  boolean skipQuery();

  /**
   * @return The MetricInfoSource that should be used in interact with metric info
   */
  MetricInfoSource getMetricInfoSource();

  /**
   * @return tsids found, warnings, etc. for this table
   */
  TsIdsSearchResults getTsidsResults();

  /**
   * Queries the table
   * @return MetricInfo->[Timeseries] map for all results from the query
   */
  ReadResults<MetricInfo> getTimeSeriesResults(Set<TimeSeriesEntity> tsIds);

  /**
   * @param rootExpression The metric of interest
   * @param tsId The time series to query
   * @return The tsquery to use.
   */
  String buildQueryExpression(RootMetricExpression rootExpression, TimeSeriesEntity tsId);

  /**
   * If there are any extra fields that should be returned in the associated entity, return them
   * here - these fields will be added into the entity attributes map.
   * @param tsId The time series id
   * @return The map of (key, value) pairs
   */
  Map<String, String> getExtraMetadataForStream(TimeSeriesEntity tsId, RootMetricExpression metricName);

  /**
   * Given that we weren't filtered out server side, consult with the table handler for the whether the
   * stream should be included. May push downsample the stream or return its full resolution. May stream filter a
   * stream that was not stream filtered server side due to missing data (e.g. gaps filter). We take the tsid and
   * a default value in case it has no data.
   * @param tsId The time series identifier
   * @param rootExpression The root expression we're querying
   * @param streamResults The map of time series to read results that were returned in return from a call to getTimeSeriesResults(). Should contain the tsId.
   */
  StreamFilterResults shouldStreamBeIncluded(TimeSeriesEntity tsId, RootMetricExpression rootExpression,
      Map<TimeSeriesEntity, ReadResult<MetricInfo>> streamResults);

  /**
   * Get any additional stream filters that should be run server side on all streams we find
   * @return additional stream filters - set may be null or empty indicating none
   */
  Set<MetricStreamFilterInfo> generateMetricStreamFilterInfo();

  /**
   * @return The maximum number of tsids this table will execute with
   */
  int getTsidLimit();

  /**
   * If there is metadata in the request (either through the tsid lookup or through any required
   * attributes in the entity attributes map) that indicates the origin of the stream, determine
   * if the metric could have come from this pipeline. For example, there may be unrelated streams for host and
   * service in the entities data table. If we're querying for a service fact, we don't want to include the host
   * streams.
   * @param pipelineType The type of the pipeline
   * @param metric the metric
   * @param tsId the associated tsid
   * @param originEntityType the entity to check against
   * @return whether the metric could have come from the filter described by the parameters
   */
  boolean isMetricApplicableToEntity(PipelineType pipelineType, MetricInfo metric, TimeSeriesEntity tsId,
      TimeSeriesEntityType originEntityType);

  /**
   * Many handlers return a row per data point per entity. The workitem tables, however, produce a single row
   * per workitem and use the "entity" portion of the tsid as additional dimensions. Those tables should return
   * false here and provide the appropriate slicing on the dimensions. Other tables, that do have a pipeline
   * (entities) should return true here.
   */
  boolean returnsSinglePointPerStream();

  /**
   * If there are replacements that should be made in the tsquery, e.g. if there was a facet that was
   * deleted or renamed, indicate those changes here and the system will make them in the query text. This
   * modification is done to the text - if this feature is enhanced, each filter should be checked if
   * it exists in the deprecated map and remapped to the proper equivalent.
   */
  List<Replacement> getDeprecatedMetricReplacements();



  /**
   * Generates the related queries for the actual queries that were run in the generation of this subreport,
   * e.g. a workitems query.
   */
  TimeSeriesRelatedQueries generatedQueryRelatedQueries();

  /**
   * Generates the related queries for the stream identifier - usually means a link to the entity.
   */
  TimeSeriesRelatedQueries generatedStreamRelatedQueries(RootMetricExpression rootExpression, TimeSeriesEntity tsId);

  /**
   * On some tables we will need to read the stream metadata for the tsIds and use it to derive fake metrics
   * which will allow the user to slice on some of the stream metadata along with other real metrics. For
   * example, the IMPALA_QUERY_DETAILS table can slice on fake metrics derived from the data stored in the
   * stream metadata column.
   *
   * If no metrics should be derived, override this method in the table handler and return an emptySchema
   */
  TsquerySchemaMetrics deriveMetricsFromTsIds(TimeSeriesStore tsdb, TsIdsSearchResults tsIdsResults);

  /**
   * Class to provide additional filters on metrics that should be run server side to reduce the number of
   * streams we hold in memory.
   *
   * The MetricStreamFilter processor tracks the filters by MetricInfo, not metric, so we need to provide the
   * metric here as well. If we only did it by metric info and created filters based on MetricInfo, we might
   * run the same filter twice if 2+ equivalently named metrics get pulled in
   */
  public class MetricStreamFilterInfo {
    /**
     * Only the filter takes part in equality and hashing, so a set keeps one entry per distinct
     * filter. Two metrics that share a filter collapse into one entry, which prevents running the
     * same filter twice; the metric kept is whichever the set held first.
     */
    public final MetricStreamFilter metricStreamFilter;
    public final Metric metric;

    public MetricStreamFilterInfo(MetricStreamFilter metricStreamFilter, Metric metric) {
      Preconditions.checkNotNull(metricStreamFilter);
      Preconditions.checkNotNull(metric);
      this.metricStreamFilter = metricStreamFilter;
      this.metric = metric;
    }

    @Override
    public int hashCode() {
      // Must agree with equals, which compares metricStreamFilter only.
      return Objects.hashCode(metricStreamFilter);
    }

    @Override
    public boolean equals(Object obj) {
      // The instanceof check already rejects null, so the explicit null check only makes the
      // intent visible.
      return null != obj && obj instanceof MetricStreamFilterInfo
          && Objects.equal(metricStreamFilter, ((MetricStreamFilterInfo)obj).metricStreamFilter);
    }
  }

  /**
   * Defines the replacements that should be made to the string tsquery for this table, e.g. if
   * a fact was deleted or simply renamed.
   */
  public class Replacement {
    /** The string being replaced */
    public final String originalVal;
    /**
     * The string containing the regex to replace the original val with. The $1, $2, etc. groups can be used here
     * to construct the final from the original
     * */
    public final String regex;
    /**
     * The replacement string (just a regular java string)
     */
    public final String replacement;

    /**
     * All three strings are required; a null argument fails with NullPointerException at
     * construction rather than when the replacement is applied.
     */
    public Replacement(String originalVal, String regex, String replacement) {
      Preconditions.checkNotNull(originalVal);
      Preconditions.checkNotNull(regex);
      Preconditions.checkNotNull(replacement);
      this.originalVal = originalVal;
      this.regex = regex;
      this.replacement = replacement;
    }
  }
}
