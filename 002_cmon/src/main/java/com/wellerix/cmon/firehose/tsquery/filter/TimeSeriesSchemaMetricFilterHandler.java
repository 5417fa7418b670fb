package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.NonEntityFilter;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryHandler;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Generic filter handler that checks if a SchemaMetric is applicable to a Metadata
 * entity. Only return Metadata entities where the Schema Metric is applicable to them.
 */
public class TimeSeriesSchemaMetricFilterHandler extends TsidFilterNode {

  /**
   * The current state of the iterator over {@link
   * com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity}s. If it has a
   * value at the {@link com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity},
   * indicates that the underlying MetricExpression referrs to some SchemaMetrics and
   * the current {@link com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity}
   * has such a SchemaMetric.
   */
  private UnmodifiableIterator<TimeSeriesMetadataStore.TimeSeriesEntity> iter;

  /**
   * The schema metrics referenced by the filter's metric expression.
   */
  private final Set<MetricInfo> schemaMetrics;

  /**
   * The unmatched predicates - either empty or the inputFilter.
   */
  private final ImmutableSet<String> unmatchedPredicates;

  /**
   * Constructor that should compute whether the input filter is applicable to any of the
   * entities in the metadata store, and compute the unmatched predicates if needed.
   *
   * @param metricFilter the input NonEntityFilter used to filter out non-applicable
   *     metadata entities
   */
  public TimeSeriesSchemaMetricFilterHandler(NonEntityFilter metricFilter,
      TimeSeriesStore timeSeriesStore) {
    Preconditions.checkNotNull(metricFilter);
    Preconditions.checkNotNull(timeSeriesStore);

    // Schema metrics referenced by the root metric expression; there must be at least one, because
    // otherwise this handler does not apply.
    this.schemaMetrics =
        metricFilter.getRootMetric().calculateSchemaMetrics(
            TimeSeriesQueryHandler.MAX_QUERY_RECURSION_DEPTH).metrics;
    Preconditions.checkState(!schemaMetrics.isEmpty());

    // Same single scan as the generic handler: on a match, restart from the first entity; with
    // none, leave the iterator exhausted so the predicate is reported unmatched.
    iter = timeSeriesStore.getTimeSeriesEntityStore().getAllEntities();

    while (this.hasNext(iter)) {
      if (isApplicable(iter.next())) {
        iter = timeSeriesStore.getTimeSeriesEntityStore().getAllEntities();
        break;
      }
    }

    if (this.hasNext(iter)) {
      this.unmatchedPredicates = ImmutableSet.of();
    } else {
      // Dealing with a NonEntityFilter, the filter will return the full filter expression
      this.unmatchedPredicates = ImmutableSet.of(metricFilter.getFilterExpression());
    }
  }

  /**
   * An entity applies if any referenced schema metric applies to any version of its type, so one
   * metric is enough.
   */
  private boolean isApplicable(TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    final TimeSeriesEntityType entityType = entity.getType();
    for (MetricInfo schemaMetric: schemaMetrics) {
      if (schemaMetric.isApplicableToAnyVersionOfEntity(entityType)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasNext() {
    return this.hasNext(iter);
  }

  /**
   * Method that should return a  {@link com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity} that is considered to be
   * applicable to the constraints of the filter. If such a entity does not exist throw
   * a NoSuchElementException.
   *
   * @return a {@link com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity} that is applicable to the constraints of
   *     the filter.
   */
  @Override
  public TimeSeriesMetadataStore.TimeSeriesEntity next() {
    // Non-applicable entities are consumed and skipped; this can throw even after hasNext()
    // returned true.
    while (this.hasNext(iter)) {
      final TimeSeriesMetadataStore.TimeSeriesEntity tsid = iter.next();
      if (isApplicable(tsid)) {
        return tsid;
      }
    }
    throw new NoSuchElementException();
  }

  @Override
  boolean isTsidInResultSet(TimeSeriesMetadataStore.TimeSeriesEntity tsid) {
    return isApplicable(tsid);
  }

  /**
   * Returns a set with the filter if the filter does not match any metadata entity, or an
   * empty set if the filter matches.
   */
  @Override
  ImmutableSet<String> computeUnmatchedPredicates() {
    return unmatchedPredicates;
  }
}
