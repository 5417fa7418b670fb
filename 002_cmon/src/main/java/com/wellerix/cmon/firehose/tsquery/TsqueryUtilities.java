/*
 * Infers a service type string from tsquery text in two passes: first from the table of any parsed
 * query, then from entity filters on the service-type or category attribute. It returns null when
 * neither pass finds a match.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.QuerySpec;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;

import java.util.List;

public class TsqueryUtilities {


  /** From a tsquery, parse out the service type or null if it can't be determined */
  public static String getServiceType(String tsquery) {
    List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(tsquery);

    // Tables win over filters. The first query on an Impala table returns IMPALA, a YARN
    // applications table returns YARN, and queries with no table or another table are skipped.
    for (TimeSeriesQuery query : queries) {
      if (null == query.getSpec().getTable()) {
        continue;
      }

      if (query.getSpec().getTable().equals(QuerySpec.TsqueryTable.IMPALA_QUERIES)
          || query.getSpec().getTable().equals(QuerySpec.TsqueryTable.IMPALA_QUERY_DETAILS)) {
        return "IMPALA";
      } else if (query.getSpec().getTable().equals(QuerySpec.TsqueryTable.YARN_APPLICATIONS)) {
        return "YARN";
      }
    }

    // The first matching service-type filter returns its value exactly as written; only the
    // predicate name is compared case-insensitively.
    for (Filter filter : TsqueryUtils.getAllFilters(tsquery)) {
      if (filter.getType().equals(Filter.FilterType.ENTITY)) {
        FilterEntityAttribute entityFilter = (FilterEntityAttribute) filter;
        if (entityFilter.getPredicate().equalsIgnoreCase(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString())) {
          return entityFilter.getValue();
        } else if (entityFilter.getPredicate().equalsIgnoreCase(MonitoringTypes.CATEGORY_ATTRIBUTE.toString())) {
          // A category that does not parse, or that has no associated service type, moves on to
          // the next filter instead of ending the search.
          TimeSeriesEntityType categoryType = TimeSeriesEntityType.fromString(entityFilter.getValue());
          if (categoryType == null) {
            continue;
          }
          String serviceType = categoryType.getAssociatedServiceType();
          if (serviceType != null) {
            return serviceType;
          }
        }
      }
    }
    return null;
  }

}
