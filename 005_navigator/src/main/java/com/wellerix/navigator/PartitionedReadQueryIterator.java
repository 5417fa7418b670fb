package com.wellerix.navigator;

import com.wellerix.nav.audit.model.DataType;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.CompareType;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.QueryPart;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javatuples.Pair;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Iterator that returns sql queries for executing read query requests for
 * each applicable partition.
 */
class PartitionedReadQueryIterator {
  private final QAERequest queryRequest;
  private final Class<?> klass;
  private final String serviceType;
  private final List<DbAuditEventColumn> tableCols;
  public Map<String, DbAuditEventColumn> columnNamesTodbColumn;
  private final NavigatorEntityManager nem;
  private int currentPartitionIndex;
  private List<String> partitionNames;
  /**
   * The captured group is the date suffix of a partition name, of any partition rollup (year and
   * month, then day, hour and minute as the rollup has them); the prefix must be non-digits, so a
   * name like "X_2014_3_7" yields "2014_3_7".
   */
  private static final Pattern TABLE_REGEX =
      Pattern.compile("\\D*_(\\d{4}(?:_\\d{1,2}){1,4})");

  PartitionedReadQueryIterator(QAERequest queryRequest, Class<?> klass,
      String serviceType, List<DbAuditEventColumn> tableCols,
      NavigatorEntityManager nem) {
    this.queryRequest = queryRequest;
    this.klass = klass;
    this.serviceType = serviceType;
    this.tableCols = tableCols;
    // Must run before getPartitionNames, and the map is keyed by the column's enum name, which
    // appendPredicates matches against the upper-cased attribute name.
    this.columnNamesTodbColumn = getColumnFromColumnName();
    this.nem = nem;
    // The partition list is fixed at construction; partitions created later are not seen by this
    // iterator.
    this.partitionNames = getPartitionNames();
    this.currentPartitionIndex = 0;
  }

  // Get the ColumnName to Column map.
  private Map<String, DbAuditEventColumn> getColumnFromColumnName() {
    columnNamesTodbColumn = Maps.newHashMap();
    for (DbAuditEventColumn column: tableCols) {
      columnNamesTodbColumn.put(column.name(), column);
    }
    return columnNamesTodbColumn;
  }

  private List<String> getPartitionNames() {
    // Get the range and query partitions
    Pair<Instant, Instant> startEndRange = calculateQueryRange();

    // Get names of the partitions applicable to the query.
    List<String> parts = Lists.newArrayList(nem.getPartitions(klass, serviceType,
        startEndRange.getValue0(), startEndRange.getValue1()));

    // Sort the partitions
    sortPartition(parts);
    return parts;
  }

  @VisibleForTesting
  static void sortPartition(List<String> parts) {
    DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
    // Year is parsed as exactly four digits; month, and day, hour and minute when present, as one
    // or two digits.
    builder.appendFixedDecimal(DateTimeFieldType.year(), 4);
    builder.appendLiteral('_');
    builder.appendDecimal(DateTimeFieldType.monthOfYear(), 1, 2);
    for (DateTimeFieldType field : new DateTimeFieldType[] {DateTimeFieldType.dayOfMonth(),
        DateTimeFieldType.hourOfDay(), DateTimeFieldType.minuteOfHour()}) {
      builder.appendOptional(new DateTimeFormatterBuilder().appendLiteral('_')
          .appendDecimal(field, 1, 2).toParser());
    }
    final DateTimeFormatter df = builder.toFormatter();
    Collections.sort(parts, new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        Matcher m1 = TABLE_REGEX.matcher(o1);
        Matcher m2 = TABLE_REGEX.matcher(o2);
        // Every partition name must match TABLE_REGEX, otherwise sorting fails with
        // IllegalStateException.
        Preconditions.checkState(m1.matches() && m2.matches());
        Instant i1 = Instant.parse(m1.group(1), df);
        Instant i2 = Instant.parse(m2.group(1), df);
        // Arguments are reversed so partitions sort newest first, matching the ORDER BY EVENT_TIME
        // DESC of each query.
        return i2.compareTo(i1);
      }
    });
  }

  /**
   * Returns the query for the next partition, or null once all partitions are used; each call
   * advances by one partition.
   */
  public String next(int offset, int limit) {
    if (currentPartitionIndex >= partitionNames.size()) {
      return null;
    }
    StringBuilder builder = new StringBuilder();

    // Get the "SELECT id,..." clause
    List<String> columnNames = nem.getColumnsForSelectQuery(tableCols);
    String tableColsStr = Joiner.on(",").join(columnNames);
    builder.append("SELECT ID, ").append(tableColsStr).
        append(" FROM ").append(partitionNames.get(currentPartitionIndex)).
        append(" a");

    // Predicate values are not bound here; the caller must bind one value per query part, in
    // request order, to the ? placeholders.
    appendPredicates(builder);
    builder.append(" ORDER BY EVENT_TIME DESC");
    String sql = builder.toString();

    // add the offset and limit clause
    sql = nem.getDbHandler().addOffsetLimitClause(sql, offset, limit);
    currentPartitionIndex++;
    return sql;
  }

  private void appendPredicates(StringBuilder builder) {
    // Add one predicate per query part; values are left as ? placeholders.
    builder.append(" WHERE 1 = 1");
    for (QueryPart p: queryRequest.getParts()) {
      String attributeName = nem.getAttributeName(p);
      String columnName = attributeName.toUpperCase();
      // Null when the attribute has no column in this table; the type checks below then throw
      // NullPointerException.
      DbAuditEventColumn column = columnNamesTodbColumn.get(columnName);
      // The input to the ALLOWED column can be  true/false or yes/no or y/n .
      // However the DB does not understand this or the concept of user defined
      // boolean. So we are mapping such values to 1 or 0.
      if (p.getAttribute() == Attribute.ALLOWED) {
        // Mutates the request's part, so later calls see the already coerced 1 or 0 value;
        // coercing again leaves it unchanged.
        p.setValue(coerceValueForDb(p));
      }
      Object value = p.getValue();
      CompareType compareType = p.getCompareType();

      final String predicate;
      if (nem.getDbType().isOracle() && column.getType() == DataType.LONG_TEXT) {
        // Oracle stores the LONG_TEXT (CLOB) data type in the locator format,
        // so DBMS_LOB.SUBSTR is used to get the actual text before comparing
        // or searching it.
        if (compareType != CompareType.EQ && compareType != CompareType.NE) {
          predicate = String.format(
              " AND (DBMS_LOB.INSTR(DBMS_LOB.SUBSTR(a.%s, " +
                  "DBMS_LOB.GETLENGTH(a.%s), 1), %s) %s 0",
              attributeName, attributeName, " ? ",
              // DBMS_LOB.INSTR returns 0 when not found, so LIKE maps to
              // != 0 and the other comparisons to = 0
              compareType == CompareType.LIKE ? "!=" : "=");
        } else {
          predicate = String.format(
              " AND (DBMS_LOB.COMPARE(DBMS_LOB.SUBSTR(a.%s, " +
                  "DBMS_LOB.GETLENGTH(a.%s), 1), %s) %s 0",
              attributeName, attributeName, " ? ",
              compareType == CompareType.EQ ? "=" : "!=");
        }
      } else if (nem.getDbType().isPostgreSQL()
        && (column.getType() == DataType.VAR_CHAR
          || column.getType() == DataType.LONG_TEXT)) {
          // Only the column is lowered; the bound value is expected to be lower case already for
          // the comparison to match.
          predicate = String.format(
            " AND (LOWER(a.%s) %s %s",
            attributeName, compareType(compareType), " ? ");
      } else {
        predicate = String.format(
            " AND (a.%s %s %s",
            attributeName, compareType(compareType), " ? ");
      }
      builder.append(predicate);

      // An empty or null value also matches NULL columns, e.g. EQ with "" gives "(a.X = ? OR a.X
      // is  null)" and NE gives "(a.X != ? AND a.X is not null)".
      if (value == null || value.toString().isEmpty()) {
        if (nem.getDbType().isOracle()) {
          // Oracle always uses OR, and the null check reads "is not null" for NE; its empty
          // strings are NULL, so the compared half never matches.
          builder.append(" OR ");
        } else {
          builder.append(compareType == CompareType.NE ? " AND ": " OR ");
        }
        String nullCheck = String.format("a.%s is %s null", attributeName,
            compareType == CompareType.NE ? "not": "");
        builder.append(nullCheck);
      }
      builder.append(")");
    }
  }

  /**
   * Counts rows of the partition returned by the most recent next() call, so next() must have been
   * called at least once.
   */
  String getCountQueryOnPreviousPartition() {
    Preconditions.checkState(currentPartitionIndex > 0);
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT COUNT(*) FROM ").
      append(partitionNames.get(currentPartitionIndex - 1)).append(" a");
    appendPredicates(builder);
    return builder.toString();
  }

  /**
   * Query is a simple range query. We calculate the range between two Timestamp
   * values provided in the Query object.This range is then used to calculate
   * the partitions applicable to the query.
   *
   * @return Pair<Instant, Instant> start time and end time
   */
  private Pair<Instant, Instant> calculateQueryRange() {
    List<QueryPart> queryParts = queryRequest.getParts();
    // Without EVENT_TIME parts the range is from the epoch to now.
    Instant start = new Instant(0);
    Instant end = new Instant();
    for (QueryPart part : queryParts) {
      // Find an attribute that is EVENT_TIME
      if (part.getAttribute() == Attribute.EVENT_TIME) {
        // Calculate the moment in time for the query attribute
        Instant instant = (Instant) coerceValueForObject(part);
        // A zero start means no EVENT_TIME value has been seen yet; a part whose value is the
        // epoch itself is treated the same way.
        if (start.getMillis() == 0) {
          start = instant;
        } else if (start.isAfter(instant)) {
          end = start;
          start = instant;
        } else {
          // With more than two EVENT_TIME parts the range is not a true min/max; only the ordering
          // against the current start is checked.
          end = instant;
        }
      }
    }
    return new Pair<Instant, Instant>(start, end);
  }

  private Object coerceValueForObject(QueryPart queryPart) {
    switch (queryPart.getAttribute()) {
      // These values are returned unchanged.
      case DESTINATION:
      case SOURCE:
      case IP_ADDRESS:
      case USERNAME:
      case OPERATION:
      case FAMILY:
      case SERVICE_NAME:
      case QUALIFIER:
      case TABLE_NAME:
      case DATABASE_NAME:
      case RESOURCE_PATH:
      case OPERATION_TEXT:
      case OBJECT_TYPE:
      case ALLOWED:
      case EXTRA_VALUE:
        return queryPart.getValue();
      case EVENT_TIME:
        // The value is passed to the Instant constructor as is, for example epoch millis.
        return new Instant(queryPart.getValue());
      default:
        throw new IllegalArgumentException(
            "Unrecognized attribute: " + queryPart.getAttribute());
    }
  }

  private Object coerceValueForDb(QueryPart queryPart) {
    switch(queryPart.getAttribute()) {
      case ALLOWED:
        String value = queryPart.getValue().toString();
        if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
            || "y".equalsIgnoreCase(value) || "1".equals(value)) {
          // Values not listed in either group fall through to the default and are returned
          // unchanged.
          return 1l;
        } else if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)
            || "n".equalsIgnoreCase(value) || "0".equals(value)) {
          return 0l;
        }
      default:
        return queryPart.getValue();
    }
  }

  private String compareType(CompareType compareType) {
    switch(compareType) {
      case EQ:
        return "=";
      case GT:
        return ">";
      case LT:
        return "<";
      case GTE:
        return ">=";
      case LTE:
        return "<=";
      case LIKE:
        return "LIKE";
      case NOTLIKE:
        return "NOT LIKE";
      case NE:
        return "!=";
      default:
        throw new IllegalArgumentException(
            "Unexpected comparison type: " + compareType);
    }
  }
}
