/*
 * Leaf filter that keeps time series entities whose active status equals a requested true or
 * false. TimeSeriesHelper judges that status against the context's SCM descriptor. The constructor
 * validates the predicate and probes the store once for any matching entity. It then keeps a fresh
 * full-store iterator or leaves it null, and next() and isTsidInResultSet() apply the same
 * comparison.
 */
package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for filtering entities based on whether they are considered "active" or not.
 */
public class TimeSeriesActiveFilterHandler extends TimeSeriesLeafFilterHandler {
    private static Logger LOG = LoggerFactory.getLogger(TimeSeriesActiveFilterHandler.class);
    private static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    private final TimeSeriesQueryContext context;
    private Iterator<TimeSeriesEntity> iter;
    private final ImmutableSet<String> unmatchedPredicates;
    private final boolean value;

    public TimeSeriesActiveFilterHandler(
            FilterEntityAttribute filterPredicate,
            TimeSeriesStore tsStore,
            TimeSeriesQueryContext context) {
        super(filterPredicate);

        Preconditions.checkNotNull(filterPredicate);
        Preconditions.checkNotNull(tsStore);
        Preconditions.checkNotNull(context);
        this.context = context;

        String valueStr = filterPredicate.getValue();

        if (filterPredicate.getOp() != Comparator.EQUAL) {
            THROTTLED_LOG.warn("Unsupported filter operation: " + filterPredicate.getOp().toString() +
                    " for 'active property' filter");
            iter = null;
            // value is final, so every rejected branch must still assign it. With iter null,
            // iteration never uses it, but isTsidInResultSet would still compare against false.
            value = false;
        } else if (!"true".equalsIgnoreCase(valueStr) &&
                !"false".equalsIgnoreCase(valueStr)) {
            THROTTLED_LOG.warn("Unsupported filter value (only 'true' and 'false' are valid values): "
                    + filterPredicate.getValue() + " for 'active property' filter");
            iter = null;
            value = false;
        } else {
            // The check above limits valueStr to true or false in any case, and parseBoolean
            // ignores case, so "TRUE" yields true.
            value = Boolean.parseBoolean(valueStr);
            iter = tsStore.getTimeSeriesEntityStore().getAllEntities();
            // Unlike the subject-record base class, this probe applies the full active-status
            // predicate. The consumed iterator is replaced on the first hit so iteration restarts
            // from the start, and a miss leaves iter null.
            boolean found = false;
            while (hasNext(iter)) {
                TimeSeriesEntity entity = iter.next();
                found = doesMatchPredicate(entity);
                if (found) {
                    iter = tsStore.getTimeSeriesEntityStore().getAllEntities();
                    break;
                }
            }
            if (!found) {
                iter = null;
            }
        }

        // Cached once; computeUnmatchedPredicates returns this set unchanged.
        unmatchedPredicates = generateUnmatchedPredicateIfNeeded();
    }

    private boolean doesMatchPredicate(TimeSeriesEntity entity) {
        return value == TimeSeriesHelper.isActiveEntity(entity, context.getScmDescriptor());
    }

    @Override
    public boolean hasNext() {
        return hasNext(iter);
    }

    @Override
    public TimeSeriesEntity next() {
        // Entities failing the comparison are skipped; if none remain, NoSuchElementException is
        // thrown even when hasNext() was true.
        while (hasNext(iter)) {
            TimeSeriesEntity entity = iter.next();
            if (doesMatchPredicate(entity)) {
                return entity;
            }
        }

        throw new NoSuchElementException();
    }

    /**
     * Lets a parent handler test membership directly, using the same comparison as next().
     */
    @Override
    boolean isTsidInResultSet(TimeSeriesEntity tsid) {
        return doesMatchPredicate(tsid);
    }

    @Override
    ImmutableSet<String> computeUnmatchedPredicates() {
        return unmatchedPredicates;
    }
}
