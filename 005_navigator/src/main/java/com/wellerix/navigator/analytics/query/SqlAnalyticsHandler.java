package com.wellerix.navigator.analytics.query;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.Column;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.QueryHandler;
import com.wellerix.nav.analytics.Select;
import com.wellerix.nav.analytics.TopLimit;
import com.wellerix.nav.analytics.filter.Filter;
import com.wellerix.nav.analytics.filter.RangeFilter;
import com.wellerix.nav.analytics.filter.ValueFilter;
import com.wellerix.nav.analytics.groupby.Groupby;
import com.wellerix.nav.analytics.groupby.RegularBin;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.utility.AuditUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Runs analytics queries as SQL. The source is a table; a partitioned table (an audit event table)
 * is read through its partitions in the query's EVENT_TIME range (a range filter on EVENT_TIME,
 * else all time), only up to the IDs each partition held when the query started and, with a
 * cursor from an earlier answer, only past the IDs that cursor holds. The answer then ends with
 * the new cursor.
 *
 * <p>The rows (filtered) are grouped by the groupbies and aggregated by the metrics, or, without
 * groupbies, the selected fields are read; subclasses add the database's form of the top limit.
 */
public abstract class SqlAnalyticsHandler implements QueryHandler {
  private static final Logger LOG = LoggerFactory.getLogger(SqlAnalyticsHandler.class);

  /** The limit of answers whose query names none. */
  public static final TopLimit DEFAULT_TOP_LIMIT = new TopLimit(0, 1000);

  static final String EVENT_TIME = "EVENT_TIME";

  protected final AnalyticsQueryManager analyticsQueryManager;

  public SqlAnalyticsHandler(AnalyticsQueryManager analyticsQueryManager) {
    this.analyticsQueryManager = analyticsQueryManager;
  }

  /** A query with named parameters. */
  public static class SqlQuery {
    public String query;
    public Map<String, ?> params = Maps.newHashMap();
  }

  @Override
  public boolean canHandle(AnalyticsQuery query) {
    return query != null && query.getSource() != null;
  }

  @Override
  public Collection<String> getPermittedRoles() {
    return ImmutableList.of("ROLE_ADMIN", "ROLE_NAVIGATOR_ADMIN", "ROLE_AUDITOR");
  }

  @Override
  public Collection<DataTable> executeQuery(AnalyticsQuery query) {
    // Built afresh per query from the cursor the query carries, so each answer starts from its own
    // cursor.
    CursorHandler cursorHandler =
        new CursorHandler(analyticsQueryManager, query.getSource(), query.getCursor());
    SqlQuery sqlQuery = createSqlQuery(query, cursorHandler);
    List<DataTable> tables = Lists.newArrayList();
    // A null query means every partition was skipped; the answer is then only the cursor table.
    if (sqlQuery.query != null) {
      LOG.debug("Analytics query {} with {}", sqlQuery.query, sqlQuery.params);
      tables.add(analyticsQueryManager.getResults(sqlQuery.query, sqlQuery.params,
          new AnalyticsResultSetExtractor(query.getSource(), analyticsQueryManager.getDbType())));
    }
    // Only partitioned sources return a cursor, even when no rows were read.
    if (sqlQuery instanceof PartitionedSqlQuery) {
      tables.add(cursorHandler.getNewCursorState());
    }
    return tables;
  }

  /** The query of a partitioned source. */
  static class PartitionedSqlQuery extends SqlQuery {
  }

  /**
   * The SQL of the query, or a null query when a partitioned source has no partition in range.
   */
  SqlQuery createSqlQuery(AnalyticsQuery query, CursorHandler cursorHandler) {
    String source = query.getSource();
    Instant[] range = eventTimeRange(query.getFilters());
    List<String> partitions =
        analyticsQueryManager.getPartitionRange(source, range[0], range[1]);
    // A source that is not partitioned comes back as its own name alone, e.g. ["X"] for source X.
    boolean partitioned = !(partitions.size() == 1 && partitions.get(0).equals(source));
    SqlQuery sqlQuery = partitioned ? new PartitionedSqlQuery() : new SqlQuery();
    Map<String, Object> params = Maps.newHashMap();
    String where = whereClause(query.getFilters(), params);

    List<String> reads = Lists.newArrayList();
    if (partitioned) {
      // Done with all partitions before any is checked or filtered below.
      cursorHandler.prepareCursorForNewData(partitions);
      for (String partition : partitions) {
        // A partition the cursor rules out is neither read nor kept for tracking.
        if (!cursorHandler.isCursorFiltersPossible(partition)) {
          continue;
        }
        cursorHandler.keepCursorForTracking(partition);
        // Every partition gets the same filter condition and its own cursor condition; SELECT *
        // lines them up only if all partitions have the same columns.
        reads.add(String.format("SELECT * FROM %s WHERE %s AND %s", partition, where,
            cursorHandler.handleCursorFilter(partition)));
      }
      if (reads.isEmpty()) {
        sqlQuery.params = params;
        return sqlQuery;
      }
    } else {
      reads.add(String.format("SELECT * FROM %s WHERE %s", source, where));
    }
    // UNION ALL keeps duplicate rows, which COUNT and other metrics must see.
    String rows = "(" + Joiner.on(" UNION ALL ").join(reads) + ")";

    String sql;
    if (CollectionUtils.isNotEmpty(query.getGroupby())) {
      GroupbyHandler groupbyHandler =
          GroupbyHandler.newHandler(query.getGroupby(), analyticsQueryManager.getDbType());
      MetricHandler metricHandler = MetricHandler.newHandler(query.getMetrics());
      // Groupby parameters share one map with the filter parameters (F0_0, F1_MIN and so on).
      params.putAll(groupbyHandler.getParams());
      String from = rows + " t";
      // The summary is a single row, so joining it adds MIN_ and MAX_ columns without multiplying
      // rows.
      if (groupbyHandler.needSummaryInfo()) {
        from += ", " + summary(query.getGroupby(), rows);
      }
      // Groupby terms come first, so GROUP BY 1..n below names exactly them and never a metric.
      List<String> selectTerms = Lists.newArrayList(groupbyHandler.getSelectTerms());
      selectTerms.addAll(metricHandler.getSelectTerms());
      sql = String.format("SELECT %s FROM %s GROUP BY %s", Joiner.on(", ").join(selectTerms),
          from, Joiner.on(", ").join(groupbyTerms(groupbyHandler)));
      // Groupby order wins; the metric order applies only when the groupbies give none.
      if (!groupbyHandler.getOrderByTerms().isEmpty()) {
        sql += " ORDER BY " + Joiner.on(", ").join(groupbyHandler.getOrderByTerms());
      } else if (metricHandler.hasValidMetrics()) {
        sql += " ORDER BY " + metricHandler.orderByMetric();
      }
    } else {
      List<String> selectTerms = Lists.newArrayList();
      for (Select select : query.getSelect()) {
        // Field and display name go into the SQL text as they are, so anything but a plain
        // identifier (e.g. "a b") throws.
        selectTerms.add(identifier(select.getField()) + " AS "
            + identifier(select.getDisplayName()));
      }
      sql = String.format("SELECT %s FROM %s t", Joiner.on(", ").join(selectTerms), rows);
    }
    // Applied last, so the limit cuts the rows after grouping and ordering.
    sqlQuery.query = applyTopLimit(sql,
        query.getTop() == null ? DEFAULT_TOP_LIMIT : query.getTop(), params);
    sqlQuery.params = params;
    return sqlQuery;
  }

  /**
   * The GROUP BY terms. A term with parameters (an irregular bin) is not the same expression as
   * its select term once the parameters are bound, so where the database allows it (not Oracle)
   * the groups are named by their select positions.
   */
  private List<String> groupbyTerms(GroupbyHandler groupbyHandler) {
    if (analyticsQueryManager.getDbType().isOracle()) {
      return Lists.newArrayList(groupbyHandler.getGroupbyTerms());
    }
    List<String> positions = Lists.newArrayList();
    // Two groupbies give "GROUP BY 1, 2".
    for (int i = 1; i <= groupbyHandler.getGroupbyTerms().size(); i++) {
      positions.add(String.valueOf(i));
    }
    return positions;
  }

  /** The MIN_/MAX_ values of the fields of regular bins that lack a start or a stop. */
  private static String summary(Collection<? extends Groupby> groupbies, String rows) {
    List<String> terms = Lists.newArrayList();
    for (Groupby groupby : groupbies) {
      if (groupby instanceof RegularBin) {
        String f = groupby.getField();
        // A field X gives "MIN(X) AS MIN_X, MAX(X) AS MAX_X".
        terms.add(String.format("MIN(%1$s) AS MIN_%1$s, MAX(%1$s) AS MAX_%1$s", f));
      }
    }
    return String.format("(SELECT %s FROM %s t0) s", Joiner.on(", ").join(terms), rows);
  }

  /** The filters as a condition with named parameters ("1 = 1" without filters). */
  private static String whereClause(Collection<? extends Filter> filters,
      Map<String, Object> params) {
    List<String> conditions = Lists.newArrayList("1 = 1");
    int i = 0;
    for (Filter filter : filters == null ? ImmutableList.<Filter>of() : filters) {
      // Filter i names its parameters F<i>_0, F<i>_1 and so on, or F<i>_MIN and F<i>_MAX, so the
      // names of different filters never clash.
      String base = "F" + i++ + "_";
      String condition;
      if (filter instanceof ValueFilter) {
        List<String> names = Lists.newArrayList();
        int j = 0;
        for (Object value : ((ValueFilter) filter).getValues()) {
          params.put(base + j, value);
          names.add(":" + base + j++);
        }
        condition = String.format("%s IN (%s)", filter.getField(), Joiner.on(", ").join(names));
      } else if (filter instanceof RangeFilter) {
        RangeFilter range = (RangeFilter) filter;
        List<String> bounds = Lists.newArrayList();
        if (range.getMin() != null) {
          params.put(base + "MIN", range.getMin());
          bounds.add(String.format("%s >= :%sMIN", filter.getField(), base));
        }
        if (range.getMax() != null) {
          params.put(base + "MAX", range.getMax());
          bounds.add(String.format("%s <= :%sMAX", filter.getField(), base));
        }
        // A range with neither bound matches every row.
        condition = bounds.isEmpty() ? "1 = 1" : Joiner.on(" AND ").join(bounds);
      } else {
        throw new UnsupportedOperationException("Unsupported filter type " + filter.getType());
      }
      conditions.add(filter.isExclude() ? "NOT (" + condition + ")" : "(" + condition + ")");
    }
    return Joiner.on(" AND ").join(conditions);
  }

  /** The EVENT_TIME range of the (kept, not excluded) range filters; all time by default. */
  private static Instant[] eventTimeRange(Collection<? extends Filter> filters) {
    // From the epoch to now when no range filter on EVENT_TIME applies. Excluded filters are
    // skipped since they do not narrow the range; with several, the last bound given wins.
    Instant[] range = {new Instant(0), new Instant()};
    for (Filter filter : filters == null ? ImmutableList.<Filter>of() : filters) {
      if (filter instanceof RangeFilter && !filter.isExclude()
          && EVENT_TIME.equalsIgnoreCase(filter.getField())) {
        RangeFilter r = (RangeFilter) filter;
        if (r.getMin() != null) {
          range[0] = toInstant(r.getMin());
        }
        if (r.getMax() != null) {
          range[1] = toInstant(r.getMax());
        }
      }
    }
    return range;
  }

  /** The name, if it is a plain SQL identifier. */
  private static String identifier(String name) {
    if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$#]*")) {
      throw new IllegalArgumentException("Invalid column name " + name);
    }
    return name;
  }

  private static Instant toInstant(Object value) {
    if (value instanceof Number) {
      return new Instant(((Number) value).longValue());
    }
    String s = value.toString();
    // All digits are read as milliseconds ("86400000" is one day after the epoch); anything else
    // must parse as an ISO instant.
    return s.matches("\\d+") ? new Instant(Long.parseLong(s)) : Instant.parse(s);
  }

  /**
   * Adds the top limit (offset and limit) to the query, with its parameters.
   */
  protected abstract String applyTopLimit(String baseSql, TopLimit top,
      Map<String, Object> params);

  /** Reads a result into a table of the given name: one column per result column. */
  public static class AnalyticsResultSetExtractor implements ResultSetExtractor<DataTable> {
    private final String tableName;

    /** The database type is that of the query; values are read the same way on each. */
    public AnalyticsResultSetExtractor(String tableName, DbType dbType) {
      this.tableName = tableName;
    }

    @Override
    public DataTable extractData(ResultSet rs) throws SQLException {
      ResultSetMetaData md = rs.getMetaData();
      List<Column<Object>> columns = Lists.newArrayList();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        columns.add(new Column<Object>(md.getColumnLabel(i), Lists.newArrayList()));
      }
      while (rs.next()) {
        for (int i = 1; i <= columns.size(); i++) {
          // Values are added row by row, one per column, so all columns stay the same length.
          columns.get(i - 1).add(value(rs.getObject(i)));
        }
      }
      return new DataTable(tableName, ImmutableList.<Column<?>>copyOf(columns), false);
    }

    /** Text for CLOBs; whole numbers as long and others as double for exact numerics. */
    private Object value(Object value) {
      if (value instanceof Clob) {
        return AuditUtils.getStringValue(value);
      }
      if (value instanceof BigDecimal) {
        BigDecimal d = (BigDecimal) value;
        // 2 and 2.00 become 2L; 2.50 becomes 2.5 as a double.
        return d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0
            ? (Object) d.longValue() : (Object) d.doubleValue();
      }
      return value;
    }
  }
}
