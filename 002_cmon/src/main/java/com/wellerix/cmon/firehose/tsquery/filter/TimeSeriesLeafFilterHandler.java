package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.QueryException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

/**
 * Subclass of the <tt>TsidFilterNode</tt> that has been found to implement a
 * <tt>FilterEntityAttribute</tt>. When used in combination with a
 * <tt>TimeSeriesFilterHandler</tt> object, this node should implement a set a methods for
 * filtering out tsids from the metadata store that do not match the input constraints
 * (i.e. the <tt>FilterEntityAttribute</tt>).
 */
public abstract class TimeSeriesLeafFilterHandler extends TsidFilterNode {

  /**
   * Only EQUAL and RLIKE are accepted; the constructor rejects every other operator.
   */
  private static ImmutableSet<Comparator> SUPPORTED_FILTER_OPS =
      ImmutableSet.of(Comparator.EQUAL, Comparator.RLIKE);

  /**
   * This method should return the set of supported filter comparators for this class.
   * Constructing a handler for a FilterEntityAttribute with a non-supported operator
   * throws a QueryException.
   *
   * @return The immutable set of supported filter comparators
   */
  public static ImmutableSet<Comparator> getSupportedFilterOps() {
    return SUPPORTED_FILTER_OPS;
  }

  /**
   * The filter specifying the leaf-node attribute predicate.
   */
  protected final FilterEntityAttribute filter;

  public TimeSeriesLeafFilterHandler(FilterEntityAttribute filter) {
    Preconditions.checkNotNull(filter);

    // Rejects unsupported operators up front, so subclasses only ever see EQUAL or RLIKE.
    if (!SUPPORTED_FILTER_OPS.contains(filter.getOp())) {
      throw new QueryException("tsquery.error.invalid_operator", Lists.newArrayList(
          filter.toString(), filter.getOp().getComparator()));
    }
    this.filter = filter;
  }

  /**
   * A leaf filter should not generate an unmatched predicate if it is a derived filter,
   * or it has matches (a metadata entity has passed through the filter)
   *
   * @return the empty set if the filter has matches or an singleton set with the filter
   *     expression String if the filter does not match any metadata entity
   */
  protected ImmutableSet<String> generateUnmatchedPredicateIfNeeded() {
    // Derived filters never report an unmatched predicate, even when nothing passes. Because this
    // calls hasNext(), the result depends on where iteration currently stands.
    if (!hasNext() && !filter.isDerivedFilter()) {
      return ImmutableSet.of(filter.toString());
    }
    return ImmutableSet.of();
  }
}
