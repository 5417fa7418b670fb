package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters that are run against the entity name.
 * For regular expression filtering the pattern is compiled and iter is set to
 * all entities in the table. If no entity name matches the pattern, the iterator
 * is left exhausted so that nothing is returned; otherwise the entities are
 * scanned and only those whose names match the pattern are returned.
 */
public class TimeSeriesEntityNameFilterHandler
    extends TimeSeriesLeafFilterHandler
{
  /** Logger. */
  private final static Logger LOG =
      LoggerFactory.getLogger(TimeSeriesEntityNameFilterHandler.class);
  /** Throttling logger. */
  private final static Logger THROTTLING_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /** Lookup results for the eq operation. */
  private final List<TimeSeriesEntity> results;
  /** Search iterator for the eq and rlike operations. */
  private Iterator<TimeSeriesEntity> iter;
  /** The unmatched predicates. */
  private final ImmutableSet<String> unmatchedPredicates;
  /** Used for compiling the regex expression. */
  private final Pattern pattern;

  /**
   * The constructor, which parses the entity filter to return
   * the correct TimeSeriesEntity object using its timeSeriesStore.
   *
   * @param filter
   *          The filter object configured.
   * @param timeSeriesStore
   *          The time series store used for performing the query.
   */
  public TimeSeriesEntityNameFilterHandler(FilterEntityAttribute filter,
      TimeSeriesStore timeSeriesStore)
  {
    super(filter);
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(timeSeriesStore);
    // Only EQUAL and RLIKE are served; any other operator leaves iter null, so hasNext reports no
    // entities instead of the constructor failing.
    switch (filter.getOp()) {
      case EQUAL:
        this.results = getTsIdsResults(timeSeriesStore);
        // A missing or empty lookup comes back as null, and iter stays null rather than being an
        // empty iterator.
        if (null == this.results) {
          this.iter = null;
        } else {
          this.iter = this.results.iterator();
        }
        this.pattern = null;
        break;
      case RLIKE:
        // Unlike the generic attribute handler, a PatternSyntaxException from an invalid regex is
        // not caught here and propagates out of the constructor.
        pattern = compilePattern(filter.getPredicate(), filter.getValue());
        // iterate over all entities
        this.iter = timeSeriesStore.getTimeSeriesEntityStore().getAllEntities();
        // Check whether any entity matches; if none does, the iterator stays exhausted.
        while (hasNext(iter)) {
          // This scan consumes entries, so on a match iter is replaced with a fresh iterator over
          // all entities; with no match it stays at its exhausted end.
          TimeSeriesEntity tsid = iter.next();
          Matcher matcher = pattern.matcher(tsid.getName());
          // At least one entity matches so stop here
          if (matcher.matches()) {
            // now re-init so a search can occur
            this.iter = timeSeriesStore.getTimeSeriesEntityStore().getAllEntities();
            break;
          }
        }
        this.results = null;
        break;
      default:
        THROTTLING_LOG.info("Unsupported filter operation: " + filter.getOp().toString() +
           " for 'entityName' search");
        this.results = null;
        this.iter = null;
        this.pattern = null;
        break;
    }
    // Computed last so that the operator branch has already set its fields.
    this.unmatchedPredicates = generateUnmatchedPredicateIfNeeded();
  }

  private List<TimeSeriesEntity> getTsIdsResults(TimeSeriesStore timeSeriesStore) {
    String tsIdNameToLookup = filter.getValue();
    List<TimeSeriesEntity> tsIdsForName = timeSeriesStore
        .lookupTimeSeriesEntity(tsIdNameToLookup);
    if (null == tsIdsForName || tsIdsForName.isEmpty()) {
      return null;
    } else {
      return tsIdsForName;
    }
  }

  @Override
  ImmutableSet<String> computeUnmatchedPredicates() {
    return this.unmatchedPredicates;
  }

  @Override
  boolean isTsidInResultSet(TimeSeriesEntity tsid) {
    Matcher matcher = null;
    switch (filter.getOp()) {
      case EQUAL:
        // Exact, case-sensitive comparison with the entity name, whereas the generic handler may
        // ignore case.
        return filter.getValue().equals(tsid.getName());
      case RLIKE:
        Preconditions.checkNotNull(pattern);
        matcher = pattern.matcher(tsid.getName());
        return matcher.matches();
      default:
        throw new UnsupportedOperationException("Unsupported filter of: " + filter.getOp());
    }
  }

  @Override
  public boolean hasNext() {
    return hasNext(iter);
  }

  @Override
  public TimeSeriesEntity next() {
    Matcher matcher = null;
    switch (filter.getOp()) {
      case EQUAL:
        return next(iter);
      case RLIKE:
        // Non-matching entities are skipped, so one call can consume many entries; hasNext may be
        // true while no later entity matches, and then this throws NoSuchElementException.
        while (hasNext(iter)) {
          TimeSeriesEntity tsid = iter.next();
          matcher = pattern.matcher(tsid.getName());
          if (matcher.matches()) {
            return tsid;
          }
        }
        throw new NoSuchElementException();
      default:
        throw new UnsupportedOperationException("Unsupported filter of: " + filter.getOp());
    }
  }

}
