package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.NonEntityFilter;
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
 * Generic filter handler that checks if a NonEntityFilter is applicable to any metadata
 * entity of a type that can be used in calculation of the filter. Only passes if the
 * filter can be thus applicable for at least one metadata entity.
 */
public class TimeSeriesGenericNonEntityFilterHandler extends TsidFilterNode {
  /**
   * Current metadata entity iterator.
   */
  private UnmodifiableIterator<TimeSeriesMetadataStore.TimeSeriesEntity> iter;

  /**
   * The unmatched predicates - either empty or the inputFilter.
   */
  private final ImmutableSet<String> unmatchedPredicates;

  /**
   * Entity types that can take part in computing the filter's root metric; an entity passes only
   * if its type is in this set.
   */
  private final Set<TimeSeriesEntityType> applicableEntityTypes;

  /**
   * Constructor that should compute whether the input filter is applicable to any of the
   * entities in the metadata store, and compute the unmatched predicates if needed.
   *
   * @param metricFilter the input NonEntityFilter used to filter out non-applicable
   *     metadata entities
   */
  public TimeSeriesGenericNonEntityFilterHandler(NonEntityFilter metricFilter,
      TimeSeriesStore timeSeriesStore) {
    Preconditions.checkNotNull(metricFilter);
    Preconditions.checkNotNull(timeSeriesStore);

    this.applicableEntityTypes = metricFilter.getRootMetric()
        .calculateEntityTypesForFactMetrics(
            TimeSeriesQueryHandler.MAX_QUERY_RECURSION_DEPTH);

    // Scan once to learn whether any entity applies. On a hit the iterator is replaced by a fresh
    // one so later next() calls start from the first entity rather than past the match.
    iter = timeSeriesStore.getTimeSeriesEntityStore().getAllEntities();
    while (this.hasNext(iter)) {
      if (this.isApplicableToEntity(iter.next())) {
        iter = timeSeriesStore.getTimeSeriesEntityStore().getAllEntities();
        break;
      }
    }

    // True only if the scan above hit a match and restarted; a scan that found nothing leaves the
    // iterator exhausted, so hasNext() stays false for this handler's whole life.
    if (this.hasNext(iter)) {
      this.unmatchedPredicates = ImmutableSet.of();
    } else {
      // Dealing with a NonEntityFilter, the filter will return the full filter expression
      this.unmatchedPredicates = ImmutableSet.of(metricFilter.getFilterExpression());
    }
  }

  /**
   * Method that should return whether this filter is applicable to the
   * TimeSeriesEntity.
   */
  private boolean isApplicableToEntity(TimeSeriesMetadataStore.TimeSeriesEntity tsid) {
    // Only the entity's type is checked, so every entity of an applicable type passes.
    return applicableEntityTypes.contains(tsid.getType());
  }

  @Override
  public boolean hasNext() {
    return hasNext(iter);
  }

  /**
   * Method that should return a TimeSeries tsid that is applicable to the constraints of
   * the filter. If such a entity does not exist throw a NoSuchElementException
   *
   * @return a TimeSeries tsid that is applicable to the constraints of the filter.
   */
  @Override
  public TimeSeriesMetadataStore.TimeSeriesEntity next() {
    // Skips entities of non-applicable types; the iterator is shared with hasNext(), so a true
    // hasNext() does not promise that next() returns rather than throws.
    while (this.hasNext(iter)) {
      final TimeSeriesMetadataStore.TimeSeriesEntity tsid = iter.next();
      if (this.isApplicableToEntity(tsid)) {
        return tsid;
      }
    }
    throw new NoSuchElementException();
  }

  @Override
  boolean isTsidInResultSet(TimeSeriesMetadataStore.TimeSeriesEntity tsid) {
    return isApplicableToEntity(tsid);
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
