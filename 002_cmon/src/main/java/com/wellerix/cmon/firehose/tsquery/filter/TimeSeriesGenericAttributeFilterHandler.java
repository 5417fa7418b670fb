/*
 * Matches time series entities against one attribute predicate, either by equality or by a
 * whole-value regular expression. The constructor picks the search from the filter operator: EQUAL
 * asks the entity store for an attribute search, while RLIKE compiles the pattern and asks for a
 * regex search. hasNext and next then step through that search iterator. isTsidInResultSet instead
 * tests a single given entity against its denormalized attributes, using the store saved by the
 * constructor.
 */
package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.InvalidRegExFilterValue;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSeriesGenericAttributeFilterHandler  
    extends TimeSeriesLeafFilterHandler
{
  /** Logger. */
  private final static Logger LOG = LoggerFactory.getLogger(
      TimeSeriesGenericAttributeFilterHandler.class);
  /** Throttling logger. */
  private final static Logger THROTTLING_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  /** The result set iterator for filtering. */
  private final UnmodifiableIterator<TimeSeriesEntity> iter;
  /** The unmatched predicates. */
  private final ImmutableSet<String> unmatchedPredicates;
  /** The pattern used to filter the results. */
  private final Pattern pattern;
  /** The search index store for ts query. */
  TimeSeriesEntityStore timeSeriesIdStore;

  public TimeSeriesGenericAttributeFilterHandler(FilterEntityAttribute filter,
      TimeSeriesEntityStore timeSeriesIdStore) {
    super(filter);
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(timeSeriesIdStore);
    // Any operator other than EQUAL or RLIKE leaves both iter and pattern null, and
    // isTsidInResultSet then throws UnsupportedOperationException for it.
    switch (filter.getOp()) {
      case EQUAL:
        this.iter = getTsIdsResults(timeSeriesIdStore);
        this.pattern = null;
        break;
      case RLIKE:
        try {
          // The pattern is compiled before the regex search runs because that search reads the
          // pattern field. A PatternSyntaxException from either step is logged through the
          // throttled logger and rethrown as InvalidRegExFilterValue carrying the raw value.
          pattern = compilePattern(filter.getPredicate(), filter.getValue());
          this.iter = getTsIdsResultsByRegex(timeSeriesIdStore);
        } catch (PatternSyntaxException ex) {
          // It is not valid regex so report it to the caller
          THROTTLING_LOG.info("Invalid regex expression " + filter.getValue(), ex);
          throw new InvalidRegExFilterValue(filter.getValue());
        }
        break;
      default:
        THROTTLING_LOG.info("Unsupported filter operation: " + filter.getOp().toString() +
            " for 'category' search");
        this.iter = null;
        this.pattern = null;
    }
    // Computed once here and handed back unchanged by computeUnmatchedPredicates.
    this.unmatchedPredicates = generateUnmatchedPredicateIfNeeded();
    // Assigned only after the switch, so isTsidInResultSet can use the store only once
    // construction has finished.
    this.timeSeriesIdStore = timeSeriesIdStore;
  }
  
  
  private UnmodifiableIterator<TimeSeriesEntity> getTsIdsResultsByRegex(
      TimeSeriesEntityStore timeSeriesIdStore) {
    return timeSeriesIdStore.searchAttributesByRegEx(filter.getPredicate(), pattern);
  }


  /**
   * The method gets an iterator of TimeSeriesEntity in which a predicate/value
   * has been matched against.
   * 
   * @param timeSeriesIdStore
   *          The search index of the tsid store.
   * @return an iterator of TimeSeriesEntity that matches the predicate/value
   *         filter.
   */
  public UnmodifiableIterator<TimeSeriesEntity> getTsIdsResults(
      TimeSeriesEntityStore timeSeriesIdStore) {
    String predicate = filter.getPredicate();
    String value = filter.getValue();
    // A predicate or value that fails validation yields a null iterator and the store is never
    // searched, for example category with a value that names no entity type.
    if (!isPredicateValueValid(filter)) {
      return null;
    }
    return timeSeriesIdStore.searchAttributes(predicate, value);
  }

  @Override
  ImmutableSet<String> computeUnmatchedPredicates() {
    return this.unmatchedPredicates;
  }

  @Override
  boolean isTsidInResultSet(TimeSeriesEntity tsid) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(tsid.getAttributes());

    TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(filter.getPredicate());
    // A predicate that is not a known attribute never matches any entity.
    if (null == attribute) {
      return false;
    }
    // get the denormalized attributes from the store
    Map<String, String> attributes = this.timeSeriesIdStore.getDenormalizedAttributes(tsid);
    // The map is keyed by the attribute's own string form, not by the raw predicate text.
    String attributeValue = attributes.get(attribute.toString());
    Matcher matcher = null;
    boolean ret = false;
    switch (filter.getOp()) {
      case EQUAL:
        // Case sensitivity depends on the attribute. An entity that lacks the attribute has a null
        // value here, and null compares unequal to any non-null filter value.
        if (attribute.isValueCaseSensitive()) {
          ret = StringUtils.equals(attributeValue, filter.getValue());
        } else {
          ret = StringUtils.equalsIgnoreCase(attributeValue, filter.getValue());
        }
        break;
      case RLIKE:
        Preconditions.checkNotNull(pattern);
        // An absent attribute never matches. matches() needs the whole value to fit, so the
        // pattern "HDFS" does not match "HDFS-1".
        if (null != attributeValue) {
          matcher = pattern.matcher(attributeValue);
          ret = matcher.matches();
        }
        break;
      default:
        throw new UnsupportedOperationException("Unsupported filter of: " + filter.getOp());
    }
    
    return ret;
  }

  @Override
  public boolean hasNext() {
    return hasNext(iter);
  }

  @Override
  public TimeSeriesEntity next() {
    return next(iter);
  }

  protected static boolean isPredicateValueValid(FilterEntityAttribute filter) {
    Preconditions.checkNotNull(filter);
    String predicate = filter.getPredicate();
    // The value is upper-cased before it is compared with entity-type names and associated role
    // types.
    String value = filter.getValue().toUpperCase();
    TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(predicate);
    if (null == attribute) {
      return false;
    } else if (!attribute.equals(MonitoringTypes.CATEGORY_ATTRIBUTE) &&
        !attribute.equals(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE)) {
      // If it is a role type then validate the entity series for the associated service role
      if (attribute.equals(MonitoringTypes.ROLE_TYPE_ATTRIBUTE)) {
        // A role type value is valid only when some role entity type lists it as its associated
        // role type.
        for (TimeSeriesEntityType type : TimeSeriesEntityType.getRoleTypes()) {
          if (type.getAssociatedRoleType().equals(value)) {
            return true;
          }
        }
        return false;
      } else {
        // Any other known attribute is accepted whatever its value. Category and service type skip
        // this branch and must name an entity type.
        return true;
      }
    }
    // Is it valid against the entity types
    return TimeSeriesEntityType.fromString(value) != null;
  }

}
