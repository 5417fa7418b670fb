/*
 * Evaluates boolean filter predicates against an Impala query: "executing" is derived from
 * completion state, and any other name is read from the synthetic attributes.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.impala.ImpalaQuery;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.handler.QueryBooleanFilterHandler;

/**
 * Handler class for boolean filter predicates.
 *
 */
public class ImpalaQueryBooleanFilterHandler extends QueryBooleanFilterHandler<ImpalaQuery> {

    public ImpalaQueryBooleanFilterHandler(FilterEntityAttribute filterPredicate) {
        super(filterPredicate);
    }

    @Override
    public boolean getValue(ImpalaQuery query, String filterPredicate) {
        // Predicate names are matched case-insensitively.
        if (filterPredicate.equalsIgnoreCase("executing")) {
            return !query.isCompleted();
         }

        // Boolean.valueOf yields true only for "true" in any case, so a missing attribute or any
        // other text gives false.
        return Boolean.valueOf(query.getSyntheticAttributes().get(filterPredicate));
    }
}
