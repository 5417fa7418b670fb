/*
 * Abstract base for filter nodes that both iterate over TimeSeriesEntity values and act as a
 * StreamFilterNode, deciding inclusion from the entity alone. Subclasses supply the iteration,
 * inherited from UnmodifiableIterator, and the membership test isTsidInResultSet, to which
 * shouldStreamBeIncluded delegates. The static hasNext and next helpers let subclasses work with
 * child iterators that may be null. compilePattern turns regex filter values into case-insensitive
 * Patterns, reporting bad ones as InvalidRegExFilterValue.
 */
package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.InvalidRegExFilterValue;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter node that iterates over time series entities and decides whether a
 * stream is included based on the entity alone.
 */
abstract class TsidFilterNode extends UnmodifiableIterator<TimeSeriesEntity>
    implements StreamFilterNode {

  private static Logger LOG = LoggerFactory.getLogger(TsidFilterNode.class);
  
  /**
   * Shared by every subclass and built over LOG with a 30-minute Duration; only the invalid-regex
   * message goes through it.
   */
  private static ThrottlingLogger THROTTLING_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Returns if the stream is included in the result set.
   */
  abstract boolean isTsidInResultSet(TimeSeriesEntity entity);
  
  abstract ImmutableSet<String> computeUnmatchedPredicates();
  
  /**
   * Null-safe iterator helpers: a null iterator is treated as empty.
   */
  protected static boolean hasNext(Iterator<TimeSeriesEntity> iter) {
    if (null == iter) {
      return false;
    } else {
      return iter.hasNext();
    }
  }
  
  protected static TimeSeriesEntity next(Iterator<TimeSeriesEntity> iter) {
    // Throwing NoSuchElementException keeps the Iterator contract, so callers that check hasNext
    // first never reach this branch for a null iterator.
    if (null == iter) {
      throw new NoSuchElementException();
    } else {
      return iter.next();
    }
  }

  /**
   * attributeName must be non-null; if fromString yields null, the else branch is taken and plain
   * case-insensitive matching applies.
   */
  protected Pattern compilePattern(String attributeName, String attributeValue) {
    Preconditions.checkNotNull(attributeName);

    TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(attributeName);
    try {
      if (attribute != null && attribute.isValueCaseSensitive()) {
        return Pattern.compile(attributeValue, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      } else {
        // Without UNICODE_CASE, Java's CASE_INSENSITIVE folds only US-ASCII letters.
        return Pattern.compile(attributeValue, Pattern.CASE_INSENSITIVE);
      }
    } catch (PatternSyntaxException ex) {
      // The bad value is logged and then rethrown as the query-level InvalidRegExFilterValue, so
      // callers see that type rather than PatternSyntaxException.
      THROTTLING_LOG.info("Invalid regex expression " + attributeValue);
      throw new InvalidRegExFilterValue(attributeValue);
    }
  }

  @Override
  public StreamFilterResults shouldStreamBeIncluded(TimeSeriesEntity entity,
      RootMetricExpression metricExpression,
      Map<TimeSeriesEntity, ReadResult<MetricInfo>> metricInfoResults) {
    Preconditions.checkNotNull(entity);
    // Only the entity decides the result; metricExpression and metricInfoResults are ignored, the
    // second flag is always false and the set of stream filters is always empty.
    return new StreamFilterResults(isTsidInResultSet(entity), false, ImmutableSet.<MetricStreamFilter>of());
  }
}
