/*
 * Answers time series requests against a TimeSeriesStore. getTimeSeries2 resolves each requested
 * group to an entity and reads the requested metrics for all found entities in one store read. It
 * returns elements positioned to match the request's group order, filling gaps with a shared empty
 * element. findTimeSeriesGroups searches entities by context and attributes and converts them to
 * group records. queryTimeSeries hands the query to a new TimeSeriesQueryRequestHandler built from
 * this object's stores, managers and pipeline type.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsRequest;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryRequestHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesRequestOptions;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.RecognitionException;
import org.apache.avro.AvroRemoteException;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves TimeSeries data off a TimeSeriesStore.
 *
 * Exceptions are allowed to propagate out of this class.
 */
public class TimeSeriesNozzleImpl {
  private static final Logger LOG = LoggerFactory.getLogger(
      TimeSeriesNozzleImpl.class);

  private final TimeSeriesStore timeSeriesStore;
  private final LDBSubjectRecordStore subjectStore;
  private final FirehosePipeline.PipelineType pipelineType;
  private final ImpalaQueryManager impalaQueryManager;
  private final YarnApplicationManager yarnApplicationManager;

  /**
   * One instance is reused for every group that has no entity, no data or no metrics, so the same
   * object can appear in many slots and in many responses.
   */
  private static final AvroTimeSeries2ResponseElement
    EMPTY_RESPONSE_ELEMENT = new AvroTimeSeries2ResponseElement();
  static {
    EMPTY_RESPONSE_ELEMENT.setData(Collections.<SingleMetricData>emptyList());
    EMPTY_RESPONSE_ELEMENT.setQueryTraceInfo(
        Collections.<String>emptyList());
  }

  /**
   * The subject store, the pipeline type and the two managers are used only to build query
   * handlers in queryTimeSeries.
   */
  public TimeSeriesNozzleImpl(TimeSeriesStore timeSeriesStore,
                              LDBSubjectRecordStore subjectStore,
                              FirehosePipeline.PipelineType pipelineType,
                              ImpalaQueryManager impalaQueryManager,
                              YarnApplicationManager yarnApplicationManager) {
    this.timeSeriesStore = timeSeriesStore;
    this.subjectStore = subjectStore;
    this.pipelineType = pipelineType;
    this.impalaQueryManager = impalaQueryManager;
    this.yarnApplicationManager = yarnApplicationManager;
  }

  /**
   * Return the time series data for the requested groups, metrics and time
   * window.
   *
   * The response holds one element per requested group. Groups without a
   * matching entity or without data get an element with an empty Data list.
   *
   * @return The response.
   */
  public AvroTimeSeries2Response getTimeSeries2(AvroTimeSeries2Request request)
      throws AvroRemoteException {
    return getTimeSeries2Impl(request);
  }

  /**
   * Implementation of getTimeSeries2.
   */
  private AvroTimeSeries2Response
      getTimeSeries2Impl(AvroTimeSeries2Request request) {
    // There is one slot per requested group, in request order; a slot still null after the first
    // loop is one waiting for data.
    AvroTimeSeries2ResponseElement[] responseElements =
        new AvroTimeSeries2ResponseElement
            [request.getTimeSeriesGroups().size()];
    AvroTimeSeries2Response response = new AvroTimeSeries2Response();
    // Arrays.asList returns a list backed by the array, so slots written below appear in the
    // response without setting the list again.
    response.setElements(Arrays.asList(responseElements));

    List<TimeSeriesMetadataStore.TimeSeriesEntity> tsIDs = Lists.newArrayList();

    int index = 0;

    // With no metrics, every slot gets the empty element, even for groups whose entity exists, and
    // no store read is made.
    boolean noMetrics = request.getMetricIds().isEmpty();
    for (AvroTimeSeriesGroup group : request.getTimeSeriesGroups()) {
      TimeSeriesMetadataStore.TimeSeriesEntity id = lookupTimeSeriesEntity(group);
      if (noMetrics || id == null) {
        responseElements[index] = EMPTY_RESPONSE_ELEMENT;
      } else {
        tsIDs.add(id);
      }
      index++;
    }

    // When no entity was found, every slot already holds the empty element, so the response is
    // complete without a store read.
    if (noMetrics || tsIDs.isEmpty()) {
      if (noMetrics) {
        LOG.debug("getTimeSeries2 request had no metrics, returning empty response");
      }
      return response;
    }

    // A LinkedHashSet because we want to keep the order to make the response
    // element deterministic.
    Set<MetricEnum> metrics = Sets.newLinkedHashSet();
    // Each numeric id is mapped through the current metric schema; the set drops repeated ids, so
    // each metric is read once.
    for(int metricId : request.getMetricIds()) {
      metrics.add(MetricSchema.getCurrentSchema().getMetricInfo(
          metricId).getMetricEnum());
    }

    Instant start = new Instant(request.getStartTimeMillis());
    Instant end = new Instant(request.getEndTimeMillis());
    Map<TimeSeriesMetadataStore.TimeSeriesEntity,
        TimeSeriesDataStore.ReadResult<MetricEnum>> tsData;
    // A named rollup is parsed and read with explicit options; without one, the store's default
    // read is used.
    String desiredRollupString = request.getDesiredRollup();
    if (desiredRollupString != null) {
      tsData = timeSeriesStore.read(tsIDs, start, end, metrics,
          buildReadOptions(LDBTimeSeriesRollup.fromString(desiredRollupString)))
          .getReadResults();
    } else {
      tsData = timeSeriesStore.read(tsIDs, start, end, metrics);
    }

    // tsIDs holds the found entities in the same order as their groups, so walking the array past
    // filled slots pairs each entity with its group. For example, with groups A, B, C, D where A
    // and C had no entity, slots 0 and 2 are filled and tsIDs is [B, D]. B skips slot 0 and lands
    // in slot 1, then D skips slot 2 and lands in slot 3.
    index = 0;
    for (TimeSeriesMetadataStore.TimeSeriesEntity tsID : tsIDs) {
      while (responseElements[index] != null) {
        index++;
      }

      // Results are looked up by entity, so two groups that resolve to the same entity each get
      // that entity's data.
      TimeSeriesDataStore.ReadResult<MetricEnum> results = tsData.get(tsID);
      if(results == null) {
        responseElements[index] = EMPTY_RESPONSE_ELEMENT;
        LOG.info("The ts query returned no data for {}.", tsID.getName());
      } else {
        responseElements[index] = createResponseElement(results.getResults());
      }
      index++;
    }

    return response;
  }

  /**
   * Builds one SingleMetricData per metric in the read result, carrying the metric's unique id and
   * its points in the order the map and list yield them.
   */
  private AvroTimeSeries2ResponseElement
    createResponseElement(
        Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> metrics) {
    AvroTimeSeries2ResponseElement element =
        new AvroTimeSeries2ResponseElement();
    element.setData(Lists.<SingleMetricData> newArrayList());
    element.setQueryTraceInfo(Lists.<String> newArrayList());

    for (Map.Entry<MetricEnum, List<TimeSeriesDataStore.DataPoint>> r :
        metrics.entrySet()) {
      SingleMetricData smData = new SingleMetricData();
      smData.setMetricId(r.getKey().getUniqueMetricId());
      smData.setValues(Lists.<DoubleMetricValue>newArrayListWithExpectedSize(r
          .getValue().size()));
      for (TimeSeriesDataStore.DataPoint dp : r.getValue()) {
        DoubleMetricValue dmv = new DoubleMetricValue();
        // Integer division truncates to whole seconds; for example, 1999 ms becomes 1 s.
        dmv.setTimestampSeconds(dp.getTimestamp().getMillis() / 1000);
        dmv.setValue(dp.getValueWritten());
        smData.getValues().add(dmv);
      }
      element.getData().add(smData);
    }
    return element;
  }

  private TimeSeriesMetadataStore.TimeSeriesEntity
      lookupTimeSeriesEntity(AvroTimeSeriesGroup group) {
    // The group's context enum name is converted to an entity type and its name to a string before
    // the store lookup; a null result means no such entity.
    return timeSeriesStore.lookupTimeSeriesEntity(
          TimeSeriesEntityType.fromString(group.getContext().name()),
          group.getName().toString());
  }

  /**
   * Find the time series entities of the requested contexts that match the
   * given attributes, up to the request's limit.
   */
  public TimeSeriesGroupsResponse
      findTimeSeriesGroups(FindTimeSeriesGroupsRequest request)
      throws AvroRemoteException {
    // Context names are passed as the category strings that the store searches on.
    List<String> categories = Lists.newArrayListWithCapacity(
        request.getContexts().size());

    for(ContextType context : request.getContexts()) {
      categories.add(context.name());
    }

    List<TimeSeriesMetadataStore.TimeSeriesEntity> found =
        timeSeriesStore.searchTimeSeriesEntities(
            categories, request.getAttributes(), request.getLimit());
    List<AvroTimeSeriesGroup> groups = Lists.newArrayListWithCapacity(
        found.size());

    for (TimeSeriesMetadataStore.TimeSeriesEntity entity : found) {
      AvroTimeSeriesGroup avro = new AvroTimeSeriesGroup();

      // The entity category (ex. host) and context type (ex. HOST) should
      // always match up. See {@link TimeSeriesEntityType}
      avro.setContext(ContextType.valueOf(entity.getType().getCategory()));
      avro.setName(entity.getName());

      // Attributes are copied only when the request asks for detail, so the default response
      // carries just context and name.
      if (request.getDetail()) {
        avro.setAttributes(entity.getAttributes());
      }

      groups.add(avro);
    }

    TimeSeriesGroupsResponse response = new TimeSeriesGroupsResponse();
    response.setGroups(groups);

    return response;
  }

  public TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request,
      TimeSeriesRequestOptions requestLimits, PollingScmProxy scmProxy)
          throws RecognitionException {
    // The request must carry a user; a new handler is built for each call and produces the
    // response itself.
    Preconditions.checkNotNull(request.getUser());
    TimeSeriesQueryRequestHandler handler =
        new TimeSeriesQueryRequestHandler(request, timeSeriesStore,
            subjectStore, impalaQueryManager, yarnApplicationManager,
            pipelineType, requestLimits, scmProxy);
    return handler.getResponse();
  }

  /**
   * Used only by getTimeSeries2, when the request names a rollup.
   */
  private TimeSeriesDataStore.ReadOptions buildReadOptions(
      LDBTimeSeriesRollup desiredRollup) {
    // No timeout and no limit on the number of points, reading the desired
    // rollup.
    return new TimeSeriesDataStore.ReadOptions(LDBTimeSeriesTable.NO_TIMEOUT,
                           Integer.MAX_VALUE,
                           desiredRollup, true, false,
                           TimeSeriesDataStore.TsDataType.REGULAR);
  }
}
