/*
 * Leaf filter selecting time series entities by the category of their type, either by exact value
 * or by regular expression. The constructor picks a store search by operator, compiling the
 * pattern first because the regex search reads it from the field. Unsupported operators leave both
 * iterator and pattern null. isTsidInResultSet repeats the same test per entity so a parent
 * handler can check candidates produced elsewhere.
 */
package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the special case of filtering on a time series entity's category.
 */
public class TimeSeriesCategoryFilterHandler extends TimeSeriesLeafFilterHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TimeSeriesCategoryFilterHandler.class);
    private static final Logger THROTTLING_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    private final ImmutableSet<String> unmatchedPredicates;
    private final UnmodifiableIterator<TimeSeriesEntity> iter;
    private final Pattern pattern;

    public TimeSeriesCategoryFilterHandler(FilterEntityAttribute filter, TimeSeriesEntityStore timeSeriesIdStore) {
        super(filter);

        Preconditions.checkNotNull(filter);
        Preconditions.checkNotNull(timeSeriesIdStore);

        // EQUAL and RLIKE are the only operators that produce results; any other is logged and
        // yields no iterator.
        switch(filter.getOp()) {
            case EQUAL:
                iter = getTsIdsResults(timeSeriesIdStore);
                pattern = null; // no regex pattern in this case
                break;
            case RLIKE:
                // Must run before getTsIdsResultsByRegex, which reads the pattern field; reversing
                // them would search with a null pattern.
                pattern = compilePattern(filter.getPredicate(), filter.getValue());
                iter = getTsIdsResultsByRegex(timeSeriesIdStore);
                break;
            default:
                THROTTLING_LOG.info("Unsupported filter operation: " + filter.getOp().toString() +
                        " for 'category' search");
                iter = null;
                pattern = null;
        }

        unmatchedPredicates = generateUnmatchedPredicateIfNeeded();
    }

    private UnmodifiableIterator<TimeSeriesEntity> getTsIdsResultsByRegex(
            TimeSeriesEntityStore timeSeriesIdStore) {
        return timeSeriesIdStore.searchAttributesByRegEx(
                MonitoringTypes.CATEGORY_ATTRIBUTE.toString(), pattern);
    }

    private UnmodifiableIterator<TimeSeriesEntity> getTsIdsResults(
            TimeSeriesEntityStore timeSeriesIdStore) {
        // The store is searched only if the value parses to a TimeSeriesEntityType that is a
        // category type; an unknown or non-category name returns null, so EQUAL on it gives no
        // results.
        TimeSeriesEntityType type =
                TimeSeriesEntityType.fromString(filter.getValue());
        if (type != null && type.isCategoryType()) {
            return timeSeriesIdStore.searchAttributes(
                    MonitoringTypes.CATEGORY_ATTRIBUTE.toString(),
                    filter.getValue());
        }
        return null;
    }

    @Override
    boolean isTsidInResultSet(TimeSeriesEntity entity) {
        switch (filter.getOp()) {
            case RLIKE:
                Preconditions.checkNotNull(pattern);
                // matches() requires the whole category to fit the pattern, so a pattern that fits
                // only part of the category rejects the entity.
                Matcher matcher = pattern.matcher(entity.getType().getCategory());
                return matcher.matches();
            case EQUAL:
                // The comparison ignores case, so a value in any case accepts an entity of that
                // category.
                return filter.getValue().equalsIgnoreCase(entity.getType().getCategory());
            default:
                // Operators other than RLIKE and EQUAL throw here, although the constructor only
                // logged them.
                throw new UnsupportedOperationException(
                  "Unsupported filter of: " + filter.getOp());
        }
    }

    @Override
    public boolean hasNext() {
        return hasNext(iter);
    }

    @Override
    public TimeSeriesEntity next() {
        // Delegates to the inherited helper with the store iterator, which is null for unsupported
        // operators or non-category values.
        return next(iter);
    }

    @Override
    ImmutableSet<String> computeUnmatchedPredicates() {
        return unmatchedPredicates;
    }
}
