/*
 * Supplies numeric values for filter predicates on an Impala query, with duration and rows
 * produced read from the query and other names parsed from synthetic attributes; null means no
 * value.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.impala.ImpalaQuery;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.handler.QueryNumberFilterHandler;
import com.wellerix.enterprise.ThrottlingLogger;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpalaQueryNumberFilterHandler extends QueryNumberFilterHandler<ImpalaQuery> {

    /**
     * Warnings about unparsable values go through a logger with a 30-minute duration.
     */
    private static Logger LOG = LoggerFactory.getLogger(ImpalaQueryNumberFilterHandler.class);
    private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    public ImpalaQueryNumberFilterHandler(FilterEntityAttribute filterPredicate, QueryNumberFilterHandler.Format format) {
        super(filterPredicate, format);
    }

    @Override
    public Double getValue(ImpalaQuery object, String filterPredicate) {
        if (filterPredicate.equalsIgnoreCase("queryDuration")) {
            Duration duration = object.getDuration();
            if(duration == null) {
                return null;
            }
            // Duration is given in milliseconds, so a 2.5-second query yields 2500.0.
            return new Double(duration.getMillis());
        }

        if(filterPredicate.equalsIgnoreCase("rowsProduced")) {
            // A missing row count gives null, not zero.
            if(object.getRowsProduced() == null) {
                return null;
            }
            return new Double(object.getRowsProduced().longValue());
        }

        // Any other name is looked up among the synthetic attributes; an absent one gives null.
        final String attrValue = object.getSyntheticAttributes().get(filterPredicate);
        if(attrValue == null) {
            return null;
        }

        try {
            // For example "12.5" parses to 12.5, while "abc" logs a warning and returns null, so
            // bad data never throws out of this method.
            return Double.parseDouble(attrValue);
        } catch (NumberFormatException e) {
            THROTTLED_LOG.warn("Number predicate data not in the right format, predicate=" + filterPredicate + ", value={}", attrValue);
            return null;
        }
    }
}
