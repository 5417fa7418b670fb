/*
 * Supplies string values for filter predicates on an Impala query, mapping fixed attribute names
 * case-insensitively to the query's getters and sending any other name to its synthetic
 * attributes.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.impala.ImpalaQuery;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.handler.QueryStringFilterHandler;

/**
 * String filter handler for Impala query attributes.
 *
 */
public class ImpalaQueryStringFilterHandler extends QueryStringFilterHandler<ImpalaQuery> {

    public ImpalaQueryStringFilterHandler(FilterEntityAttribute filterPredicate) {
        super(filterPredicate);
    }

    @Override
    public String getValue(ImpalaQuery object, String filterPredicate) {
        // Checked in order, each name matched case-insensitively; "database" reads the default
        // database and "coordinatorHostId" the front-end host id.
        if (filterPredicate.equalsIgnoreCase("statement")) {
            return object.getStatement();
        }

        if (filterPredicate.equalsIgnoreCase("queryType")) {
            return object.getQueryType();
        }

        if (filterPredicate.equalsIgnoreCase("queryState")) {
            return object.getState();
        }

        if (filterPredicate.equalsIgnoreCase("user")) {
            return object.getUser();
        }

        if (filterPredicate.equalsIgnoreCase("database")) {
            return object.getDefaultDatabase();
        }

        if (filterPredicate.equalsIgnoreCase("coordinatorHostId")) {
            return object.getFrontEndHostId();
        }

        if (filterPredicate.equalsIgnoreCase("queryId")) {
            return object.getQueryId();
        }

        // Possibly a synthetic attribute
        return object.getSyntheticAttributes().get(filterPredicate);
    }
}
