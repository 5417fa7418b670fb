/*
 * Finds the groupby fields that name a LONG_TEXT column of the HDFS, HBase, Hive or Impala audit
 * tables. It then rewrites a finished query so that each such field is read through
 * DBMS_LOB.SUBSTR, which lets Oracle group by the text. The column set is built once when the
 * class loads, and each handler's field list is built in its constructor.
 */
package com.wellerix.navigator.analytics.query;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.analytics.groupby.Groupby;
import com.wellerix.nav.audit.model.DataType;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.nav.audit.model.HBaseAuditCols;
import com.wellerix.nav.audit.model.HdfsAuditCols;
import com.wellerix.nav.audit.model.HiveAuditCols;
import com.wellerix.nav.audit.model.ImpalaAuditCols;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Groupbies on Oracle, which cannot group by CLOB (LONG_TEXT) columns: such columns are grouped
 * by their first 4000 characters.
 */
public class OracleGroupbyHandler extends GroupbyHandler {
  private static final Set<String> CLOB_COLUMNS = clobColumns();

  private final List<String> clobFields = Lists.newArrayList();

  protected OracleGroupbyHandler(Collection<? extends Groupby> groupbyCol, DbType dbType) {
    super(groupbyCol, dbType);
    if (groupbyCol != null) {
      for (Groupby groupby : groupbyCol) {
        // The field is upper-cased only for the lookup; the field as given is kept for the
        // rewrite.
        if (CLOB_COLUMNS.contains(groupby.getField().toUpperCase())) {
          clobFields.add(groupby.getField());
        }
      }
    }
  }

  public boolean containsClobColumn() {
    return !clobFields.isEmpty();
  }

  /** The query with each CLOB groupby field (not its alias) read as its first 4000 characters. */
  public String handleClobGroupby(String sql) {
    String result = sql;
    for (String field : clobFields) {
      // The lookbehind skips a name that directly follows AS, so an alias stays as written. With
      // field op, the text op AS op becomes DBMS_LOB.SUBSTR(op, 4000, 1) AS op. Word boundaries
      // leave longer names that contain the field untouched.
      result = result.replaceAll("(?<!AS )\\b" + field + "\\b",
          "DBMS_LOB.SUBSTR(" + field + ", 4000, 1)");
    }
    return result;
  }

  private static Set<String> clobColumns() {
    Set<String> names = Sets.newHashSet();
    for (DbAuditEventColumn column : Iterables.concat(Arrays.asList(HdfsAuditCols.values()),
        Arrays.asList(HBaseAuditCols.values()), Arrays.asList(HiveAuditCols.values()),
        Arrays.asList(ImpalaAuditCols.values()))) {
      if (column.getType() == DataType.LONG_TEXT) {
        names.add(column.name());
      }
    }
    return names;
  }
}
