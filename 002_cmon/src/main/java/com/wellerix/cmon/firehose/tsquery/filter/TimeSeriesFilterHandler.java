package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.Filter.FilterType;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.FilterOperator;
import com.wellerix.cmf.tsquery.NonEntityFilter;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.TooManyNestedParenthesisQueryException;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters.CounterMetric;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters.Tag;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryHandler;
import com.wellerix.cmon.firehose.tsquery.TsIdsSearchResults;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Creates the filter handlers for tsquery filters.  It supports static methods to parse the
 * filter and find the appropriate handler.  It takes advantage of filter recursion, since the
 * filter object could be a composite filter.  In order to limit the growth of the recursive call,
 * we limit the depth to be no more than MAX_QUERY_RECURSION_DEPTH.
 *
 */
public class TimeSeriesFilterHandler {

  /** The max query recursion depth, read from the CMONConfiguration. */
  final static int MAX_QUERY_RECURSION_DEPTH = CMONConfiguration.getSingleton()
      .getMaxTsQueryRecursion();
  /** limit on the number of time series entities. */
  private int capacity;
  /** The time series store. */
  private final TimeSeriesStore timeSeriesStore;

  public TimeSeriesFilterHandler(int limit, TimeSeriesStore timeSeriesStore) {
    Preconditions.checkNotNull(timeSeriesStore);
    this.capacity = limit;
    this.timeSeriesStore = timeSeriesStore;
  }

  /**
   * This gets the time series entitys from the data store and applies the filter logic
   * to limit the result set.
   *
   * @param filter
   *          the filter object configured.
   * @param context
   *          the TimeSeriesQueryContext object.
   * @return the search results after filtering.
   */
  public TsIdsSearchResults getTsidResultSet(Filter filter, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(context);
    final TsidFilterNode rootFilter = getEntityFilterHandler(filter, this.timeSeriesStore, 0,
        context);
    final Set<TimeSeriesEntity> uniqueTsids = Sets.newHashSet();
    // skip the capacity check when the filter has non-entity leaves
    int tsidsConsidered = 0;
    boolean skipCapacityCheck = false;
    // With a non-entity leaf the loop runs until the root filter is exhausted, whatever the limit;
    // so a limit of 0 still yields results for such filters.
    if (!filter.computeLeafFiltersWithType(FilterType.NON_ENTITY).isEmpty()) {
      skipCapacityCheck = true;
    }
    // The limit counts distinct entities only: with a limit of 2 and next() returning A, A, B, the
    // loop runs three times and selects A and B.
    while ((skipCapacityCheck || this.capacity > 0) && rootFilter.hasNext()) {
      tsidsConsidered++;
      try {
        // next() can throw even after hasNext() was true, for example for an RLIKE filter that
        // finds no further match.
        TimeSeriesEntity tsid = rootFilter.next();
        if (uniqueTsids.add(tsid)) {
          capacity--;
        }
      } catch (NoSuchElementException e) {
        // Ignore exception, and continue processing, since next() may find no
        // further match even though hasNext() was true
      }
    }
    // Read after the loop, so true means entities remain beyond the limit; it is reported as
    // REACHED_ENTITY_LIMIT and in the results.
    boolean hasNext = rootFilter.hasNext();
    context.getQueryCounters().addCounter(CounterMetric.TIME_SERIES_ENTITIES_CONSIDERED,
        tsidsConsidered);
    context.getQueryCounters().addCounter(CounterMetric.TIME_SERIES_ENTITIES_SELECTED,
        uniqueTsids.size());
    context.getQueryCounters().addTag(Tag.REACHED_ENTITY_LIMIT, Boolean.toString(hasNext));
    return new TsIdsSearchResults(ImmutableSet.copyOf(uniqueTsids), rootFilter
        .computeUnmatchedPredicates(), hasNext);
  }

  /**
   * Method to find and create the correct filter handler for a given filter object.
   * It recursively calls itself for any composite filters, and instantiates the correct
   * filter handler.
   *
   * @param filter
   *          the filter specified in the query.
   * @param timeSeriesStore
   *          input store of all {@link TimeSeriesStore}s on which the filter will be applied.
   * @param depth
   *          The depth recursion the current filter is at.
   * @param context
   *          the TimeSeriesQueryContext object.
   * @return A TsidFilterNode that can be used to make a filter decision for a specified key K.
   */
  static TsidFilterNode getEntityFilterHandler(Filter filter, TimeSeriesStore timeSeriesStore,
      int depth, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(context);
    // if depth exceeds depth of query recursion configured then throw
    // an error
    if (depth > MAX_QUERY_RECURSION_DEPTH) {
      throw new TooManyNestedParenthesisQueryException();
    }
    // determine if it's an AND/OR or just a single filter
    if (filter.getType().isAndFilterType()) {
      return new TimeSeriesAndFilterHandler(filter, timeSeriesStore, depth + 1, context);
    } else if (filter.getType().isOrFilterType()) {
      return new TimeSeriesOrFilterHandler(filter, timeSeriesStore, depth + 1, context);
    } else if (FilterType.ENTITY.equals(filter.getType())) {
      // Entity attribute leaves are dispatched by predicate name in the private overload below.
      return getEntityFilterHandler((FilterEntityAttribute) filter, timeSeriesStore, context);
    } else if (FilterType.NON_ENTITY.equals(filter.getType())) {
      // Non-entity leaves split on whether the root metric refers to any schema metrics.
      return getMetricFilterHandler((NonEntityFilter) filter, timeSeriesStore, context);
    } else if (FilterType.IS_NULL.equals(filter.getType())) {
      throw new QueryException("tsquery.error.is_null_not_supported", ImmutableList.of(filter
          .getFilterExpression()));
    } else {
      throw new UnsupportedOperationException("Unsupported filter type: " + filter.getType());
    }

  }

  /**
   * Given a metric filter, determine which type of metric needs to be selected.
   * The check is to determine if the metric in a filter refers to a time series or a schema
   * metric.
   *
   * @param metricFilter
   *          the metric filter which we need to build a handler for.
   * @param timeSeriesStore
   *          input store of all {@link TimeSeriesStore}s on which the filter will be applied.
   * @param context
   *          the TimeSeriesQueryContext object.
   * @return the correct filter handler for the given metric filter.
   */
  private static TsidFilterNode getMetricFilterHandler(NonEntityFilter metricFilter,
      TimeSeriesStore timeSeriesStore, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(metricFilter);
    Preconditions.checkNotNull(timeSeriesStore);
    Set<MetricInfo> schemaMetrics =
        metricFilter.getRootMetric().calculateSchemaMetrics(TimeSeriesQueryHandler.MAX_QUERY_RECURSION_DEPTH).metrics;
    TsidFilterNode ret;
    if (!schemaMetrics.isEmpty()) {
      ret = new TimeSeriesSchemaMetricFilterHandler(metricFilter, timeSeriesStore);
    } else {
      ret = new TimeSeriesGenericNonEntityFilterHandler(metricFilter, timeSeriesStore);
    }
    return ret;
  }

  private static TsidFilterNode getEntityFilterHandler(FilterEntityAttribute filterPredicate,
      TimeSeriesStore timeSeriesStore, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(filterPredicate);
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(context);
    String predicate = filterPredicate.getPredicate();
    // try to match an implementation to the given component; only one should match.
    TsidFilterNode ret;
    // Predicates are compared ignoring case, and checked in this order; anything unrecognized goes
    // to the generic attribute handler.
    if (MonitoringTypes.CATEGORY_ATTRIBUTE.toString().equalsIgnoreCase(predicate)) {
      ret = new TimeSeriesCategoryFilterHandler(filterPredicate, timeSeriesStore
          .getTimeSeriesEntityStore());
    } else if (MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString().equalsIgnoreCase(predicate)) {
      ret = new TimeSeriesEntityNameFilterHandler(filterPredicate, timeSeriesStore);
    } else if (MonitoringTypes.ACTIVE_ATTRIBUTE.toString().equalsIgnoreCase(predicate)) {
      ret = new TimeSeriesActiveFilterHandler(filterPredicate, timeSeriesStore, context);
    } else if (MonitoringTypes.SERVICE_STATE_ATTRIBUTE.toString().equalsIgnoreCase(predicate)) {
      ret = new TimeSeriesServiceStateFilterHandler(filterPredicate, timeSeriesStore, context);
    } else if (MonitoringTypes.ROLE_STATE_ATTRIBUTE.toString().equalsIgnoreCase(predicate)) {
      ret = new TimeSeriesRoleStateFilterHandler(filterPredicate, timeSeriesStore, context);
    } else {
      ret = new TimeSeriesGenericAttributeFilterHandler(filterPredicate,
          timeSeriesStore.getTimeSeriesEntityStore());
    }
    return ret;
  }

  /**
   * Given an entity type, it generates the access and filter (category = x) required to query a
   * given entity. Note that all entities have the category predicate, but derived entities also
   * need to add to the qualifier the serviceType or roleType.
   *
   * @param entityType
   *          the entity that we wish to generate the predicate for.
   * @return
   *          The filter which corresponds to the give entity.
   */
  public static Filter getEqualsPredicateForEntityType(TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(entityType);
    Filter categoryFilter = FilterEntityAttribute.createGeneratedStringFilter(MonitoringTypes
        .CATEGORY_ATTRIBUTE.toString(), entityType.getCategory(), Comparator.EQUAL);

    // Category types need only the category filter; role and service types also AND in their
    // associated role or service type.
    if (entityType.isCategoryType()) {
      return categoryFilter;
    } else if (entityType.isRoleType()) {
      return new FilterOperator(Lists.newArrayList(categoryFilter, FilterEntityAttribute
          .createGeneratedStringFilter(MonitoringTypes.ROLE_TYPE_ATTRIBUTE
              .toString(), entityType.getAssociatedRoleType(),
              Comparator.EQUAL)), FilterType.AND, "");
    } else if (entityType.isServiceType()) {
      return new FilterOperator(Lists.newArrayList(categoryFilter, FilterEntityAttribute
          .createGeneratedStringFilter(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE
              .toString(), entityType.getAssociatedServiceType(), Comparator.EQUAL)),
          FilterType.AND, "");
    }
    // Reached only when the type is none of category, role or service.
    throw new UnsupportedOperationException("Unexpected entity type " + entityType.toString());
  }

  /**
   * This method returns a list of TsidFilterNodes based on a specified filter.
   *
   *
   * @param filter
   *          the filter specified in the query.
   * @param timeSeriesStore
   *          input store of all {@link TimeSeriesStore}s on which the filter will be applied.
   * @param currentDepth
   *          the current recursive depth the filter was constructed with.
   * @param context
   *          the TimeSeriesQueryContext object.
   *
   * @return a ImmutableList with one TsidFilterNode for each child filter.
   */
  static ImmutableList<TsidFilterNode> getFilterHandlers(Filter filter,
      TimeSeriesStore timeSeriesStore, int currentDepth, TimeSeriesQueryContext context) {
    // create filterHandler for each of the child filters
    ImmutableList.Builder<TsidFilterNode> builder = ImmutableList.builder();
    for (Filter childFilter : filter.getFilters()) {
      // The children get the depth already incremented by the AND/OR handler, which the depth
      // check above compares against the limit.
      builder.add(getEntityFilterHandler(childFilter, timeSeriesStore, currentDepth, context));
    }
    return builder.build();
  }

  /**
   * Method to create a new filter based on an old filter and an appended filter.
   *
   * @param filter
   *          the original filter
   * @param type
   *          the downstream filter operation
   * @param predicate
   *          the original predicate to filter upon
   * @param op
   *          the original comparator operation to filter upon
   * @param value
   *          the original predicate value to filter upon
   * @return the filter built based on the original filter and the appended filter.
   */
  public static Filter addStringEntityFilter(Filter filter, FilterType type, String predicate,
      Comparator op, String value) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(predicate);
    Preconditions.checkNotNull(op);
    Preconditions.checkNotNull(value);
    FilterEntityAttribute leaf = FilterEntityAttribute.createGeneratedStringFilter(predicate, value,
        op);
    List<Filter> newChildren = Lists.newArrayList();
    newChildren.add(filter);
    newChildren.add(leaf);
    // Wraps the original expression in parentheses, e.g. "(a = 1) AND category = HOST", so the
    // appended leaf is not bound into the original expression.
    String expression = String.format("(%s) %s %s", filter.getFilterExpression(), type.toString(),
        leaf.getFilterExpression());
    return new FilterOperator(newChildren, type, expression);

  }

  /**
   * Method to create a {@link StreamFilterNode} to determine which activities to include in the
   * activity stream.
   *
   * @param filter
   *          The filter to applied to the entities for an activity
   * @param tsStore
   *          The time series store used for performing the query.
   * @param context
   *          the TimeSeriesQueryContext object.
   * @param depth
   *          The depth recursion the current filter is at.
   * @return A StreamFilterNode object to determine whether the activity should be
   * excluded or not.
   */
  public static StreamFilterNode getStreamFilterHandler(Filter filter, TimeSeriesStore tsStore,
      TimeSeriesQueryContext context, int depth) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(tsStore);
    Preconditions.checkNotNull(context);
    // if depth exceeds depth of query recursion configured then throw
    // an error
    if (depth > MAX_QUERY_RECURSION_DEPTH) {
      throw new TooManyNestedParenthesisQueryException();
    }
    // determine if it's an AND/OR or just a single filter
    if (filter.getType().isAndFilterType()) {
      return new TimeSeriesAndStreamFilterHandler(filter, tsStore, depth + 1, context);
    } else if (filter.getType().isOrFilterType()) {
      return new TimeSeriesOrStreamFilterHandler(filter, tsStore, depth + 1, context);
    } else if (FilterType.ENTITY.equals(filter.getType())) {
      return getStreamFilterHandlerForEntityAttribute((FilterEntityAttribute) filter, tsStore,
          context);
    } else if (FilterType.NON_ENTITY.equals(filter.getType())) {
      return new TimeSeriesMetricStreamFilterHandler((NonEntityFilter) filter, context);
    } else if (FilterType.IS_NULL.equals(filter.getType())) {
      throw new QueryException("tsquery.error.is_null_not_supported", ImmutableList.of(filter
          .getFilterExpression()));
    } else {
      throw new UnsupportedOperationException("Unsupported filter type: " + filter.getType());
    }
  }

  /**
   * Creates a StreamFilterNode for an entity attribute filter.
   *
   * @param entityFilter
   *          the entity filter
   * @param timeSeriesStore
   *          time series metadata store
   * @param context
   *          the TimeSeriesQueryContext object.
   * @return the StreamFilterHandler for this entity filter
   */
  private static StreamFilterNode getStreamFilterHandlerForEntityAttribute(
      FilterEntityAttribute entityFilter, TimeSeriesStore timeSeriesStore,
      TimeSeriesQueryContext context) {
    // Uses the same entity-attribute handlers as tsid filtering, so each returned handler must
    // also be a StreamFilterNode.
    return getEntityFilterHandler(entityFilter, timeSeriesStore, context);

  }

  /**
   * This method returns a list of StreamFilterNode-s based on a specified filter.
   *
   * @param filter
   *          the filter specified in the query.
   * @param timeSeriesStore
   *          input store of all {@link TimeSeriesStore}s on which the filter will be applied.
   * @param currentDepth
   *          the current recursive depth the filter was constructed with.
   * @param context
   *          the TimeSeriesQueryContext object.
   * @return a ImmutableList with one StreamFilterNode for each child filter.
   */
  static ImmutableList<StreamFilterNode> getStreamFilterHandlers(Filter filter,
      TimeSeriesStore timeSeriesStore, int currentDepth, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(context);

    ImmutableList.Builder<StreamFilterNode> builder = ImmutableList.builder();
    for (Filter childFilter : filter.getFilters()) {
      builder.add(getStreamFilterHandler(childFilter, timeSeriesStore, context, currentDepth));
    }
    return builder.build();
  }
}
