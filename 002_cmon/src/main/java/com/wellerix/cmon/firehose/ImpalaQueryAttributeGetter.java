/*
 * Resolves a named attribute of an ImpalaQuery as a string, number or boolean. Each getter first
 * checks the name, ignoring case, against a fixed set of built-in names that map to ImpalaQuery
 * getters. Any other name is looked up, lowercased, in the query's synthetic attributes, and null
 * is returned when that key is absent.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpalaQueryAttributeGetter extends AttributeGetter<ImpalaQuery> {
  private static Logger LOG =  LoggerFactory.getLogger(ImpalaQueryAttributeGetter.class);
  /**
   * Warnings about unparsable numeric values go through a ThrottlingLogger wrapped around LOG with
   * a 30-minute window.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  @Override
  public String getStringAttribute(ImpalaQuery query, String attribute) {
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(attribute);
    if (attribute.equalsIgnoreCase("statement")) {
      return query.getStatement();
    }

    // Duration is rendered as whole milliseconds, so a 2.5-second query yields "2500". A query
    // with no recorded duration yields null.
    if (attribute.equalsIgnoreCase("query_duration")) {
      Duration duration = query.getDuration();
      return duration == null ? null : String.valueOf(duration.getMillis());
    }

    if (attribute.equalsIgnoreCase("query_type")) {
      return query.getQueryType();
    }

    if (attribute.equalsIgnoreCase("query_state")) {
      return query.getQueryState();
    }
    if (attribute.equalsIgnoreCase("user")) {
      return query.getUser();
    }
    if (attribute.equalsIgnoreCase("database")) {
      return query.getDefaultDatabase();
    }

    if (attribute.equalsIgnoreCase("coordinator_host_id")) {
      return query.getFrontEndHostId();
    }

    if (attribute.equalsIgnoreCase("query_id")) {
      return query.getQueryId();
    }

    if (attribute.equalsIgnoreCase("service_name")) {
      return query.getServiceName();
    }

    // Unmatched names fall through to here, including rows_produced, which is only numeric above.
    // Because the key is lowercased, "Pool" and "pool" both read the "pool" entry.
    return query.getSyntheticAttributes().get(attribute.toLowerCase());
  }

  @Override
  public Double getNumericAttribute(ImpalaQuery object, String attribute) {
    Preconditions.checkNotNull(object);
    Preconditions.checkNotNull(attribute);
    if (attribute.equalsIgnoreCase("query_duration")) {
      Duration duration = object.getDuration();
      if (duration == null) {
        return null;
      }
      return new Double(duration.getMillis());
    }

    if (attribute.equalsIgnoreCase("rows_produced")) {
      if (object.getRowsProduced() == null) {
        return null;
      }
      return new Double(object.getRowsProduced());
    }

    // Synthetic attributes that we calculated from provided fields
    String attrValue = object.getSyntheticAttributes().get(attribute.toLowerCase());
    if (attrValue == null) {
      return null;
    }
    // Synthetic values are strings, so "12.5" parses to 12.5, while "n/a" is logged and yields
    // null instead of throwing.
    try {
      return Double.parseDouble(attrValue);
    } catch (NumberFormatException e) {
      THROTTLED_LOG.warn("Number predicate data not in the right format, predicate=" + attribute +
                         ", value={}", attrValue);
      return null;
    }
  }

  @Override
  public Boolean getBooleanAttribute(ImpalaQuery query, String attribute) {
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(attribute);
    if (attribute.equalsIgnoreCase("executing")) {
      // Executing means the query has no end time, which is the inverse of
      // ImpalaQuery.isCompleted.
      return !query.isCompleted();
    }

    String attrStr = query.getSyntheticAttributes().get(attribute.toLowerCase());
    if (attrStr == null) {
      return null;
    }
    // Boolean.valueOf is true only for "true" in any case, so a stored "yes" or "1" reads as
    // false, while a missing key stays null.
    return Boolean.valueOf(attrStr);
  }
}
