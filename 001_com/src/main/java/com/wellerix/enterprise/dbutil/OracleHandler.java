/*
 * Supplies the Oracle forms of the connection URL, DDL and dictionary queries for DatabaseHandler,
 * and adds Oracle forms of inserting rows with sequence-generated IDs and of offset/limit paging.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class OracleHandler extends DatabaseHandler {
  @Override
  DbType getDbType() {
    return DbType.ORACLE;
  }

  @Override
  public <T> T dispatch(DbVisitor<T> visitor) {
    return visitor.handleOracle();
  }

  @Override
  protected String getConnectionUrl(String host, String name) {
    return String.format("jdbc:oracle:thin:@//%s/%s", host, name);
  }

  @Override
  boolean isDuplicateTableError(SQLException e) {
    return e.getErrorCode() == 955;
  }

  @Override
  public String getCreateTableLike(String newTable, String likeTable) {
    // WHERE 1=2 matches no rows, so only the column structure is copied.
    return String.format("CREATE TABLE %s AS SELECT * FROM %s WHERE 1=2", newTable, likeTable);
  }

  @Override
  public String getInsertSql(String baseTable, String partition, List<String> columns) {
    // The check is case-sensitive: a column named "id" does not count as present.
    if (columns.contains("ID")) {
      return getInsertSql(partition, columns);
    }
    // ID is put first and filled from the sequence named after baseTable; baseTable EVENTS,
    // partition EVENTS_P1 and columns [A, B] give INSERT INTO EVENTS_P1 (ID, A, B) VALUES
    // (EVENTS_SEQ.NEXTVAL, ?, ?).
    List<String> cols = Lists.newArrayList("ID");
    cols.addAll(columns);
    return String.format("INSERT INTO %s (%s) VALUES (%s_SEQ.NEXTVAL, %s)", partition,
        Joiner.on(", ").join(cols), baseTable,
        Joiner.on(", ").join(Collections.nCopies(columns.size(), "?")));
  }

  @Override
  public String addOffsetLimitClause(String sql, int offset, int limit) {
    // The inner query caps rows at offset + limit and the outer filter drops the first offset rows
    // by their numbering; offset 20 and limit 10 return rows 21 to 30.
    return String.format("SELECT * FROM (SELECT q_.*, ROWNUM rn_ FROM (%s) q_ WHERE ROWNUM <= %d)"
        + " WHERE rn_ > %d", sql, offset + limit, offset);
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    // Counts tables owned by user; database is ignored.
    return "SELECT COUNT(*) FROM ALL_TABLES WHERE OWNER = UPPER(" + literal(user) + ")";
  }

  @Override
  public String getTableExistQuery(String tableName) {
    return "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = UPPER(" + literal(tableName)
        + ")";
  }
}
