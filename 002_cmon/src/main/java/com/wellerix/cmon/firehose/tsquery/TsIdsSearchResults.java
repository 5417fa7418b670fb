package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Encapsulates the search results for a given time series entity. It
 * contains the tsids found for the given entity as well as the predicates
 * that were searched for but were not defined in the entity.
 */
public class TsIdsSearchResults {

  private final ImmutableSet<TimeSeriesEntity> tsIdsFound;
  private final boolean hitStreamLimit;
  private final ImmutableSet<String> unmatchedPredicates;

  /**
   * unknownEntities is stored as the unmatched predicates; both sets must be non-null, though
   * either may be empty.
   */
  public TsIdsSearchResults(ImmutableSet<TimeSeriesEntity> tsIdsFound, ImmutableSet<String> unknownEntities,
      boolean hitStreamLimit) {
    Preconditions.checkNotNull(tsIdsFound);
    Preconditions.checkNotNull(unknownEntities);
    this.tsIdsFound = tsIdsFound;
    this.unmatchedPredicates = unknownEntities;
    this.hitStreamLimit = hitStreamLimit;
  }

  public boolean hitStreamLimit() {
    return hitStreamLimit;
  }

  public ImmutableSet<String> getUnmatchedPredicates() {
    return unmatchedPredicates;
  }

  public ImmutableSet<TimeSeriesEntity> getTsids() {
    return tsIdsFound;
  }

  /**
   * Only found tsids count toward emptiness; unmatched predicates do not.
   */
  public boolean isEmpty() {
    return tsIdsFound.isEmpty();
  }
}
