/*
 * Builds SQL text that selects context ids, one column per row, for activity or attempt contexts,
 * and the grouped per-name attempt count queries. constructContextQueryString looks up the
 * context's tables in descriptorMap and drops filters whose metric is unknown, whose comparison
 * compMap rejects, or whose value will not parse. It gives each kept filter its own stat-table
 * alias a0, a1, and so on, and joins them on contextKey. It can add a separate sort alias s0 and a
 * left outer join f0 for the filter on attribute 11. String literals are escaped according to
 * DatabaseManager.isUsingMySQL(), so the dialect must be detected before queries are built.
 */
package com.wellerix.cmon;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.CMONSchema;
import com.wellerix.cmon.firehose.MetricSchema;
import com.wellerix.cmon.firehose.MetricSchema.MetricInfo;
import com.wellerix.cmon.firehose.MetricSchema.MetricType;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.SortDirection;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBContextQueryConstructor {
  /**
   * Shared logger; skipped filters and unknown sort metrics are reported here rather than thrown.
   */
  static final Logger LOG = LoggerFactory
      .getLogger(DBContextQueryConstructor.class);
  /**
   * Schema used to turn a filter or sort attribute id into its MetricInfo, whose type picks the
   * value column.
   */
  static final MetricSchema SCHEMA = CMONSchema.getSingleton();

  /**
   * Names for one context: its main table, its per-metric stat table, and the id column that stat
   * rows' contextKey matches.
   */
  static final class ContextDescriptor {
    public final String table;
    public final String statTable;
    public final String idColumn;

    public ContextDescriptor(String table, String statTable, String idColumn) {
      this.table = table;
      this.statTable = statTable;
      this.idColumn = idColumn;
    }
  }

  /**
   * Only ACTIVITY and ATTEMPT are registered, so the checkState at the top of
   * constructContextQueryString fails for any other context.
   */
  final static Map<ContextType, ContextDescriptor> descriptorMap =
      new HashMap<>();
  static {
    descriptorMap.put(ContextType.ACTIVITY, new ContextDescriptor("Activity",
        "Activity$ActivityStat", "id"));
    descriptorMap.put(ContextType.ATTEMPT, new ContextDescriptor("Attempt",
        "Attempt$AttemptStat", "attemptName"));
  }
  /*
   * largest integer number to represent an attribute value that is invalid
   */
  final static long INVALID_VALUE = 0x7fffffffffffffffL;

  /**
   * Allowed comparisons per metric type: STATE and BOOLEAN allow only EQ and NE, STRING also
   * allows LIKE, and the four numeric types share one ordering set.
   */
  static EnumMap<MetricType, EnumSet<CompareType>> compMap = populateCompMap();

  static EnumMap<MetricType, EnumSet<CompareType>> populateCompMap() {
    EnumMap<MetricType, EnumSet<CompareType>> compMap =
        new EnumMap<>(MetricType.class);

    compMap.put(MetricType.STATE,
        EnumSet.of(CompareType.EQ, CompareType.NE));

    compMap.put(MetricType.BOOLEAN,
        EnumSet.of(CompareType.EQ, CompareType.NE));

    compMap.put(MetricType.STRING,
        EnumSet.of(CompareType.LIKE, CompareType.EQ, CompareType.NE));

    EnumSet<CompareType> numberComparatorSet =
        EnumSet.of(CompareType.GT, CompareType.EQ, CompareType.NE,
            CompareType.LT, CompareType.LTE, CompareType.GTE);

    compMap.put(MetricType.TIMESTAMP, numberComparatorSet);
    compMap.put(MetricType.LONG, numberComparatorSet);
    compMap.put(MetricType.COUNTER, numberComparatorSet);
    compMap.put(MetricType.GAUGE, numberComparatorSet);
    return compMap;
  }

  /**
   * One "table + column operator value" term; value is pasted into the SQL as is, so it must
   * already be a literal or a qualified column.
   */
  static final class WhereDescriptor {
    public final String tableName;
    public final String columnName;
    public final CompareType comparator;
    public final String value;

    public WhereDescriptor(String tableName, String columnName,
        CompareType comparator, String value) {
      this.tableName = tableName;
      this.columnName = columnName;
      this.comparator = comparator;
      this.value = value;
    }
  }

  /**
   * Maps a comparison to its SQL operator with surrounding spaces; any unlisted value falls back
   * to equality.
   */
  protected static String compareTypeToOperator(CompareType cmp) {
    Preconditions.checkNotNull(cmp);
    switch (cmp) {
    case EQ:
      return " = ";
    case GT:
      return " > ";
    case GTE:
      return " >= ";
    case LIKE:
      return " LIKE ";
    case LT:
      return " < ";
    case LTE:
      return " <= ";
    case NE:
      return " != ";
    default:
      return " = ";
    }
  }

  /**
   * Any direction other than ASC, including null, sorts descending.
   */
  protected static String sortDirToString(SortDirection dir) {
    return (dir == SortDirection.ASC) ? "ASC" : "DESC";
  }


  /**
   * Returns the stat column, with its leading dot, that holds a metric's value. The selector
   * matters only for COUNTER and GAUGE, for example AVERAGE gives ".average". Other types use
   * their fixed column, and BOOLEAN is stored as a string.
   */
  protected static String selectorToColumn(MetricType m, SelectorType sel) {
    switch (m) {
    case TIMESTAMP:
      return ".valLong";
    case LONG:
      return ".valLong";
    case STATE:
      return ".stateIdx";
    case STRING:
      return ".valString";
    case BOOLEAN:
      return ".valString";
    case COUNTER:
    case GAUGE:
      switch (sel) {
      case LASTVALUE:
        return ".lastValue";
      case AVERAGE:
        return ".average";
      case DEVIATION:
        return ".stddev";
      case MAXIMUM:
        return ".maximum";
      case MINIMUM:
        return ".minimum";
      case TOTALVALUE:
        return ".totalValue";
      default:
        return ".lastValue";
      }
    default:
      return ".valString";
    }
  }

  /**
   * Example: a GAUGE filter on metric 5 (GT 10) and a STRING filter on metric 7 (EQ x), sorted by
   * 5 descending, gives "SELECT a0.contextKey FROM <stat> a0, <stat> a1 WHERE 1=1 AND a0.metricId
   * = 5 AND a0.lastValue > 10 AND a1.contextKey = a0.contextKey AND a1.metricId = 7 AND
   * a1.valString = 'x' ORDER BY a0.lastValue DESC".
   */
  public static String constructContextQueryString(ContextType context,
      Collection<Filter> filters, Sort sortBy) {

    Preconditions.checkState(descriptorMap.containsKey(context));

    // When the config flag is set, every SELECT produced here is prefixed with straight_join.
    boolean useStraightJoin =
        CMONConfiguration.getSingleton().getConfig()
            .getBoolean("sql.enable.straight_join", false);
    final String straightJoinClause = useStraightJoin ? "straight_join " : "";

    List<WhereDescriptor> whereDescriptors = new ArrayList<WhereDescriptor>();
    List<String> selectTables = new ArrayList<String>();

    ContextDescriptor descriptor = descriptorMap.get(context);
    String contextTable = descriptor.table;
    String statTable = descriptor.statTable;
    String idColumn = descriptor.idColumn;

    // A sort counts only if it is not the DBQuery.NO_SORTING sentinel; a sort whose attribute is
    // -1 still falls through to the full table scan below.
    boolean hasSort = (sortBy != null && sortBy != DBQuery.NO_SORTING);
    boolean hasFilter = (filters != null && !filters.isEmpty());

    // if we have filters or a usable sort, then use generated SQL.
    // otherwise, scan the context table ordered by its id column
    if (hasSort && sortBy.attribute != -1 || hasFilter) {

      // s0 stays the sort alias unless a kept filter is on the sort metric; f0 is reserved for the
      // attribute-11 outer join.
      String sortTableName = "s0";
      String finishFilterTableName = "f0";
      Filter finishFilter = null;
      // finish produces a special filter that, saved for later (i.e.,
      // used in join)
      if (filters != null && !filters.isEmpty()) {
        int count = 0;
        for (Filter f : filters) {
          // The attribute-11 filter gets no alias and no count; it is applied later through the
          // outer join and COALESCE. If several are given, the last one wins.
          if (f.attribute == 11) {
            finishFilter = f;
            continue;
          }

          // Each skip happens before count is bumped, so the kept filters still get dense aliases
          // starting at a0.
          MetricInfo info = SCHEMA.getMetricInfo(f.attribute);
          if (info == null) {
            LOG.warn("Unknown metric (" + f.attribute + ") in filter list");
            continue;
          }

          if (!isValidComparison(info.getType(), f.compareType)) {
            LOG.error("Skipping filter: " + f + " as it's invalid for column: "
                + info.getType());
            continue;
          }

          // The column is chosen before conversion because toSqlLiteral quotes only ".valString"
          // values and parses everything else as a number.
          String column = selectorToColumn(info.getType(), f.selector);
          String value;
          try {
            value = toSqlLiteral(column, f.value.toString());
          } catch (NumberFormatException e) {
            LOG.error("Skipping filter: " + f + " as its value is invalid for column: "
                + info.getType());
            continue;
          }

          // setup all the table names
          String tableName = "a" + count;
          selectTables.add(tableName);

          // and the where constraints between filters (tableX.contextKey = a0.contextKey)
          if (count > 0) {
            // Only aliases after the first are tied back to a0, so all filter rows belong to the
            // same context.
            whereDescriptors.add(new WhereDescriptor(tableName, ".contextKey",
                CompareType.EQ, "a0" + ".contextKey"));
          }
          // and the filter's attribute
          whereDescriptors.add(new WhereDescriptor(tableName, ".metricId",
              CompareType.EQ, "" + f.attribute));

          // and the actual filter attribute -- tableX.column op value
          whereDescriptors.add(new WhereDescriptor(tableName, column,
              f.compareType, value));

          // if we have a match with the sort, remember
          if (hasSort && f.attribute == sortBy.attribute) {
            // Sorting reuses the filter's alias instead of adding a second join on the same
            // metric.
            sortTableName = tableName;
          }
          count += 1;
        }
      }

      // Constructed sortBy clause
      StringBuilder sortByBuilder = new StringBuilder();
      // An unknown sort metric is logged and dropped, leaving the query unordered.
      if (hasSort) {
        MetricInfo info = SCHEMA.getMetricInfo(sortBy.attribute);
        if (info != null) {
          // potentially generate sort table part
          if (sortTableName.equals("s0")) {
            // Without kept filters s0 is the only table, so there is no a0 to join against.
            if (!selectTables.isEmpty()) {
              // s0 is joined to a0 only when a filter alias exists; with no kept filters, s0 is
              // the sole table.
              whereDescriptors.add(new WhereDescriptor("s0", ".contextKey",
                  CompareType.EQ, "a0" + ".contextKey"));
            }
            // s0 needs its own metricId term so that only the sort metric's row is joined per
            // context.
            whereDescriptors.add(new WhereDescriptor("s0", ".metricId",
                CompareType.EQ, "" + sortBy.attribute));

            // only add the table if it not the same as a filter (otherwise
            // already added)
            selectTables.add(sortTableName);
          }
          // The ORDER BY uses the sort alias plus the column picked by the sort selector.
          sortByBuilder.append(" ORDER BY "
                               + sortTableName
                               + selectorToColumn(info.getType(),
                                   sortBy.selector));
          sortByBuilder.append(" " + sortDirToString(sortBy.sortDirection));
        } else {
          LOG.error("Could not find sortBy metric " + sortBy.attribute
                    + " - ignoring");
        }
      }

      // Finish special filter (last event)
      final String OUTER_JOIN_FORMAT =
          " LEFT OUTER JOIN %s %s ON (%2$s.%s = %s.%s AND %2$s.metricId = %d)";
      // COALESCE turns a missing f0 row (a NULL from the outer join) into INVALID_VALUE, that is
      // Long.MAX_VALUE, so the comparison still yields a result for contexts without that metric.
      final String COALESCE_FORMAT =
          " AND COALESCE(%s%s, %d)%s%s";
      String coalesce = "";
      // The comparison is applied after the join as an extra WHERE term, not inside the ON clause.
      if (finishFilter != null) {
        MetricInfo info = SCHEMA.getMetricInfo(finishFilter.attribute);
        String column = selectorToColumn(info.getType(), finishFilter.selector);
        coalesce = String.format(COALESCE_FORMAT, finishFilterTableName, column, INVALID_VALUE,
            compareTypeToOperator(finishFilter.compareType),
            toSqlLiteral(column, String.valueOf(finishFilter.value)));
      }

      // special case of no other filters and one last event
      if (finishFilter != null && filters.size() == 1 && !hasSort) {
        // When attribute 11 is the only filter and there is no sort, the context table itself is
        // aliased a0 and its id column is outer-joined to f0.
        String select = String.format("SELECT " + straightJoinClause +
                                      "%s.%s FROM %s %1$s", "a0", idColumn, contextTable);
        select += String.format(OUTER_JOIN_FORMAT, statTable,
            finishFilterTableName, "contextKey", "a0",
            idColumn, finishFilter.attribute);
        select += " WHERE 1=1" + coalesce;
        return select;
      }

      // Reached with no tables when every filter was skipped and there is no usable sort, or when
      // the attribute-11 filter comes with a sort whose metric is unknown.
      Preconditions.checkState(selectTables.size() > 0,
          "Error: should have at least one select table");
      String firstTableName = selectTables.get(0);
      String lastTableName = selectTables.get(selectTables.size() - 1);

      // For each selected table
      StringBuilder selectBuilder =
          new StringBuilder("SELECT " + straightJoinClause + firstTableName + ".contextKey FROM ");
      boolean firstTable = true;
      // The kept aliases become a comma (implicit inner) join over the same stat table.
      for (String s : selectTables) {
        if (!firstTable) {
          selectBuilder.append(", ");
        } else {
          firstTable = false;
        }
        selectBuilder.append(statTable + " " + s);
      }

      // "WHERE 1=1" lets every term be appended uniformly with a leading AND.
      StringBuilder whereBuilder = new StringBuilder(" WHERE 1=1");
      // Construct the where query portion
      for (WhereDescriptor w : whereDescriptors) {
        whereBuilder.append(" AND " + w.tableName + w.columnName
                            + compareTypeToOperator(w.comparator));
        whereBuilder.append(w.value);
      }

      // outer join the finish item
      if (finishFilter != null) {
        // The outer join is added after the comma list, so its ON clause can refer only to the
        // last alias; that alias is already equated to a0 on contextKey.
        String outerJoin = String.format(OUTER_JOIN_FORMAT, statTable,
            finishFilterTableName, "contextKey", lastTableName, "contextKey",
            finishFilter.attribute);
        selectBuilder.append(outerJoin);
        whereBuilder.append(coalesce);
      }

      // Final query
      selectBuilder.append(whereBuilder);
      selectBuilder.append(sortByBuilder);
      return selectBuilder.toString();
    }
    // Otherwise generate table scan on context table with order
    else {
      // With no filter and no usable sort, every row of the context table is returned by id,
      // ascending when sortBy is null.
      String fullTableScan = "SELECT " + straightJoinClause + idColumn + " FROM " + contextTable + " ORDER BY " +
          idColumn + " " + (sortBy != null ? sortDirToString(sortBy.sortDirection) : "ASC");
      LOG.warn("Generating full table scan context query: bad idea!");
      return fullTableScan;
    }
  }


  /**
   * Looks up the allowed set for the metric's type; the filter is kept only if its comparison is
   * in that set.
   */
  private static boolean isValidComparison(MetricType type, CompareType sel) {
    return compMap.get(type).contains(sel);
  }

  /**
   * Turns filter text into SQL: string columns are wrapped in single quotes with embedded quotes
   * doubled, for example O'x becomes 'O''x', and on MySQL backslashes are doubled first.
   */
  private static String toSqlLiteral(String column, String text) {
    if (column.equals(".valString")) {
      String escaped = text;
      if (DatabaseManager.isUsingMySQL()) {
        escaped = escaped.replace("\\", "\\\\");
      }
      return "'" + escaped.replace("'", "''") + "'";
    }
    // Non-string values must parse as decimals after trimming, otherwise NumberFormatException is
    // thrown; toPlainString writes "1e3" as "1000".
    return new BigDecimal(text.trim()).toPlainString();
  }

  /**
   * Both variants are built once at class initialisation and shared by every caller.
   */
  private static final String TT_QUERY_NO_RANGES =
      constructTaskTrackerCountQueryString(false);

  private static final String TT_QUERY_WITH_RANGES =
      constructTaskTrackerCountQueryString(true);

  /**
   * Counts attempt stat rows per a0.valString for the tt_name metric, limited to attempts whose
   * parent metric equals :activityId; the caller binds every :name parameter.
   */
  private static String constructTaskTrackerCountQueryString(
      boolean withMetricRanges) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("SELECT");
    stringBuilder.append(" a0.valString, ");
    stringBuilder.append(" COUNT(a0.id)");
    stringBuilder.append(" FROM Attempt$AttemptStat a0 ");
    stringBuilder.append(" JOIN Attempt$AttemptStat a1 ");
    stringBuilder.append(" ON a0.contextKey = a1.contextKey ");
    // The range variant adds two more self-joins, so both metric rows must exist; each range is
    // exclusive of start and inclusive of end, (start, end].
    if (withMetricRanges) {
      stringBuilder.append(" JOIN Attempt$AttemptStat a2 ");
      stringBuilder.append(" ON a0.contextKey = a2.contextKey ");
      stringBuilder.append(" JOIN Attempt$AttemptStat a3 ");
      stringBuilder.append(" ON a0.contextKey = a3.contextKey ");
    }
    stringBuilder.append(" WHERE ");
    stringBuilder.append(" a0.metricId = :tt_name_metric_id ");
    stringBuilder.append(" AND a1.metricId = :parent_metric_id ");
    stringBuilder.append(" AND a1.valString = :activityId ");
    if (withMetricRanges) {
      stringBuilder.append(" AND a2.metricId = :xmetric ");
      stringBuilder.append(" AND a3.metricId = :ymetric ");
      stringBuilder.append(" AND a2.valLong > :xstart ");
      stringBuilder.append(" AND a2.valLong <= :xend ");
      stringBuilder.append(" AND a3.valLong > :ystart ");
      stringBuilder.append(" AND a3.valLong <= :yend ");
    }
    stringBuilder.append(" GROUP BY a0.valString");
    return stringBuilder.toString();
  }
  
  /**
   * Returns one of the two prebuilt strings without rebuilding anything.
   */
  public static String getTaskTrackerCountQueryString(boolean withMetricRanges) {
    if (withMetricRanges) {
      return TT_QUERY_WITH_RANGES;
    }
    return TT_QUERY_NO_RANGES;
  }

}
