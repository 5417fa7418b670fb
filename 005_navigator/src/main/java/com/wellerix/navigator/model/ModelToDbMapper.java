/*
 * Turns a model's properties into column lists and converts between those columns and
 * AvroGenericAuditEvent records. bindForSelect reads a result row back into an event, and
 * bindForInsert writes an event into insert parameters. Both walk getColumnsForSelectQuery, which
 * gives the same order as the insert column names, so row positions and parameter indexes line up.
 */
package com.wellerix.navigator.model;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.audit.model.AuditEventModel;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.wellerix.nav.audit.model.DataType;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.navigator.ipc.AvroGenericAuditEvent;
import com.wellerix.navigator.utility.AuditUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Maps generic audit events to the columns of their {@link AuditEventModel}: all columns but the
 * auto-incremented ID, in the model's order. The EVENT_TIME column holds the event's time; the
 * other columns hold the event's values of the same name.
 */
public class ModelToDbMapper {
  /**
   * Compared case-sensitively with column names; this column maps to the event's eventTime field,
   * not to its values map.
   */
  static final String EVENT_TIME = "EVENT_TIME";

  private ModelToDbMapper() {
  }

  public static List<String> getColumnsForInsertQuery(AuditEventModel model) {
    List<String> names = Lists.newArrayList();
    for (DbAuditEventColumn column : getColumnsForSelectQuery(model)) {
      names.add(column.name());
    }
    return names;
  }

  public static List<DbAuditEventColumn> getColumnsForSelectQuery(AuditEventModel model) {
    List<DbAuditEventColumn> columns = Lists.newArrayList();
    for (AuditEventProperty property : model.getAllProperties()) {
      // Auto-increment properties are left out, and bindForSelect expects the ID separately at row
      // index 0.
      if (!property.isAutoIncrement()) {
        columns.add(property);
      }
    }
    return columns;
  }

  /** The event of a result row: the ID, then the select columns in order. */
  public static AvroGenericAuditEvent bindForSelect(AuditEventModel model, Object[] row) {
    AvroGenericAuditEvent event = new AvroGenericAuditEvent();
    // Row index 0 is the ID, and select column i sits at row index i + 1. Example: columns
    // SERVICE_NAME, EVENT_TIME with row {7, "hdfs1", 1000} give id 7, values {SERVICE_NAME=hdfs1}
    // and eventTime 1000.
    event.setId(row[0] == null ? null : ((Number) row[0]).longValue());
    event.setServiceType(model.getServiceType());
    Map<String, String> values = Maps.newHashMap();
    List<DbAuditEventColumn> columns = getColumnsForSelectQuery(model);
    for (int i = 0; i < columns.size(); i++) {
      String name = columns.get(i).name();
      Object value = row[i + 1];
      if (EVENT_TIME.equals(name)) {
        // A null time becomes 0 rather than null.
        event.setEventTime(value == null ? 0L : ((Number) value).longValue());
      } else {
        values.put(name, AuditUtils.getStringValue(value));
      }
    }
    event.setValues(values);
    return event;
  }

  /** Binds the event to the parameters of an insert of the insert columns, in order. */
  public static void bindForInsert(AuditEventModel model, PreparedStatement stmt,
      GenericAuditEvent ev, DbType dbType) throws SQLException {
    AvroGenericAuditEvent event = ev.getRecord();
    List<DbAuditEventColumn> columns = getColumnsForSelectQuery(model);
    for (int i = 0; i < columns.size(); i++) {
      DbAuditEventColumn column = columns.get(i);
      // JDBC parameters are 1-based, so column i binds to parameter i + 1.
      int idx = i + 1;
      if (EVENT_TIME.equals(column.name())) {
        stmt.setLong(idx, event.getEventTime());
        continue;
      }
      String value = event.getValues().get(column.name());
      if (value == null) {
        // The SQL type of the null follows the column: VARCHAR for text columns and BIGINT for
        // every other type.
        stmt.setNull(idx, column.getType() == DataType.VAR_CHAR
            || column.getType() == DataType.LONG_TEXT
            ? Types.VARCHAR : Types.BIGINT);
        continue;
      }
      switch (column.getType()) {
        case INTEGER:
          stmt.setInt(idx, Integer.parseInt(value));
          break;
        case BIG_INT:
          stmt.setLong(idx, Long.parseLong(value));
          break;
        case TINY_INT:
          // Accepts true or false in any case as 1 or 0, otherwise a number; any other text throws
          // NumberFormatException.
          stmt.setInt(idx, "true".equalsIgnoreCase(value) ? 1
              : "false".equalsIgnoreCase(value) ? 0 : Integer.parseInt(value));
          break;
        case LONG_TEXT:
          // On Oracle, long text is bound as a character stream of the value's length; other
          // databases take a plain string.
          if (dbType.isOracle()) {
            stmt.setCharacterStream(idx, new StringReader(value), value.length());
          } else {
            stmt.setString(idx, value);
          }
          break;
        default:
          stmt.setString(idx, value);
      }
    }
  }
}
