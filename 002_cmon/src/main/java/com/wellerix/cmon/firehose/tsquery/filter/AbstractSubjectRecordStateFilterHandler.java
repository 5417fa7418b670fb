/*
 * Base for leaf filters that select time series entities by the state held in their subject
 * records; subclasses decide which state names are valid and whether a record matches. The
 * constructor accepts only EQUAL predicates with a recognised value. It then probes the entity
 * store for any entity of the configured category before keeping an iterator. Both next() and
 * isTsidInResultSet() use the same private check: category match, subject type lookup, a
 * subject-store read over the query context's data window, then the subclass predicate, with each
 * read-and-evaluate timed into a shared histogram.
 */
package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore.SubjectRecord;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSubjectRecordStateFilterHandler extends TimeSeriesLeafFilterHandler {
    private static Logger LOG = LoggerFactory.getLogger(AbstractSubjectRecordStateFilterHandler.class);
    private static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    /**
     * Static, so one biased (recent-weighted) histogram collects evaluation times from every
     * instance of every subclass.
     */
    private static final Histogram subjectRecordEvaluationDurationMsHistogram =
            Metrics.newHistogram(AbstractSubjectRecordStateFilterHandler.class,
                    "subjectRecordEvaluationDurationMs" , true /* biased */ );

    protected final TimeSeriesQueryContext context;
    protected Iterator<TimeSeriesEntity> iter;
    protected final ImmutableSet<String> unmatchedPredicates;
    private final String categoryFilter;

    public AbstractSubjectRecordStateFilterHandler(
            FilterEntityAttribute filterPredicate,
            TimeSeriesStore tsStore,
            TimeSeriesQueryContext context,
            String categoryFilter) {
        super(filterPredicate);

        Preconditions.checkNotNull(filterPredicate);
        Preconditions.checkNotNull(tsStore);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(categoryFilter);

        this.context = context;
        this.categoryFilter = categoryFilter;

        String stateStr = filterPredicate.getValue();

        // Non-EQUAL operators and unrecognised state names leave iter null, so the handler yields
        // nothing instead of throwing.
        if (filterPredicate.getOp() != Comparator.EQUAL) {
            THROTTLED_LOG.info("Unsupported filter operation: " + filterPredicate.getOp().toString());
            iter = null;
        } else if (!isValidPredicateValue(stateStr)) {
            THROTTLED_LOG.info("Unknown state " + stateStr);
            iter = null;
        } else {
            // The probe consumes the iterator, so on a hit a fresh one is fetched and iteration
            // later restarts from the first entity. With entities A (other category) and B
            // (matching), the probe reads A and B, then the new iterator yields A again, which
            // next() rejects. Only the category is probed, so a non-null iter does not mean any
            // entity passes the state predicate.
            iter = tsStore.getTimeSeriesEntityStore().getAllEntities();
            boolean found = false;
            while (hasNext(iter)) {
                TimeSeriesEntity entity = iter.next();
                found = categoryFilter.equals(entity.getType().getCategory());
                if (found) {
                    iter = tsStore.getTimeSeriesEntityStore().getAllEntities();
                    break;
                }
            }
            if (!found) {
                iter = null;
            }
        }

        // Computed once after iter is settled and returned unchanged by
        // computeUnmatchedPredicates.
        unmatchedPredicates = generateUnmatchedPredicateIfNeeded();
    }

    /**
     * Returns true if it recognizes the state names to match
     */
    protected abstract boolean isValidPredicateValue(String stateStr);

    /**
     * Returns true if the given subject record matches the predicate associated with this filter handler
     */
    protected abstract boolean doesMatchPredicate(SubjectRecordId subjectId,
                                                  SubjectRecord subjectRecord);

    @Override
    ImmutableSet<String> computeUnmatchedPredicates() {
        return unmatchedPredicates;
    }

    @Override
    public boolean hasNext() {
        return hasNext(iter);
    }

    @Override
    public TimeSeriesEntity next() {
        // hasNext() only reports whether raw entities remain, so next() may skip every remaining
        // one and end in NoSuchElementException.
        while (hasNext(iter)) {
            TimeSeriesEntity tsid = iter.next();
            if (doesMatchPredicate(tsid)) {
                return tsid;
            }
        }

        throw new NoSuchElementException();
    }

    @Override
    boolean isTsidInResultSet(TimeSeriesEntity tsid) {
        return doesMatchPredicate(tsid);
    }

    private boolean doesMatchPredicate(TimeSeriesEntity entity) {
        Preconditions.checkNotNull(entity);

        // Cheap checks come first: a wrong category, or an entity type with no subject type,
        // rejects the entity before any subject-store read.
        if (!categoryFilter.equals(entity.getType().getCategory())) {
            return false;
        }

        SubjectType subjectType = MonitoringTypes.subjectTypeFromEntityType(entity.getType());

        if (null == subjectType) {
            return false;
        }
        // Timing starts here, so the histogram covers the store read and the subclass evaluation
        // but not the checks above.
        Instant start = Instant.now();

        SubjectRecordId subjectId = SubjectRecordId.createForSubjectType(entity.getName(), subjectType);
        // The record is read for the window that starts at the context's data window start and
        // spans its data duration window.
        SubjectRecord subjectRecord = context.getSubjectStore().read(
                subjectId.toString(),
                context.dataWindowStartTime(),
                context.getDataDurationWindow());

        boolean ret = doesMatchPredicate(subjectId, subjectRecord);

        // A null end instant makes the Joda Duration run up to the current time.
        subjectRecordEvaluationDurationMsHistogram.update(new Duration(start, null).getMillis());

        return ret;
    }
}
