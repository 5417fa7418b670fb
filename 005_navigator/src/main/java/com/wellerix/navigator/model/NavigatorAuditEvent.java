package com.wellerix.navigator.model;

import com.wellerix.navigator.utility.AuditUtils;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecord;
import org.joda.time.Instant;

/**
 * An audit event as the server stores it: the event record a service sent, in the table of its
 * service type.
 */
public abstract class NavigatorAuditEvent {

  /** The record as sent (and as queries return it). */
  public abstract SpecificRecord getRecord();

  /** The service that sent the event. */
  public abstract String getServiceName();

  public abstract Instant getEventTime();

  /** The event's fields (null ones left out) by field name, as published to the log streams. */
  public Map<String, String> getCanonicalAttributes() {
    Map<String, String> attrs = Maps.newLinkedHashMap();
    SpecificRecord record = getRecord();
    // Fields come in schema order, so the keys follow the record's declared order. The id is
    // included when it is not null.
    for (Schema.Field field : record.getSchema().getFields()) {
      Object value = record.get(field.pos());
      if (value != null) {
        attrs.put(field.name(), value.toString());
      }
    }
    return attrs;
  }

  /** Binds the named fields of the record to the parameters 1..n, in order. */
  static void bindFields(PreparedStatement stmt, SpecificRecord record, String[] fields)
      throws SQLException {
    Schema schema = record.getSchema();
    for (int i = 0; i < fields.length; i++) {
      // Every name in fields must be in the schema. Avro's getField gives null for an unknown
      // name, and pos() then throws NullPointerException.
      Object value = record.get(schema.getField(fields[i]).pos());
      if (value == null) {
        // Nulls bind as VARCHAR NULL whatever the column type.
        stmt.setNull(i + 1, Types.VARCHAR);
      } else if (value instanceof Boolean) {
        // Booleans are stored as 1 or 0. fromDb reads any non-zero number back as true.
        stmt.setInt(i + 1, (Boolean) value ? 1 : 0);
      } else if (value instanceof Long) {
        stmt.setLong(i + 1, (Long) value);
      } else {
        // Any other value, such as an Avro Utf8, is bound as its string.
        stmt.setString(i + 1, value.toString());
      }
    }
  }

  /**
   * Fills the record from a result row: the ID, then the named fields in order.
   */
  static <T extends SpecificRecord> T fromRow(T record, Object[] row, String[] fields) {
    Schema schema = record.getSchema();
    // The record's schema must have an id field. row[0] is that ID.
    record.put(schema.getField("id").pos(), toLong(row[0]));
    for (int i = 0; i < fields.length; i++) {
      Schema.Field field = schema.getField(fields[i]);
      // Field i is read from row[i + 1].
      record.put(field.pos(), fromDb(row[i + 1], typeOf(field.schema())));
    }
    return record;
  }

  private static Schema.Type typeOf(Schema schema) {
    // A nullable field is a union such as [null, long]. Its first non-null branch decides the
    // conversion.
    if (schema.getType() == Schema.Type.UNION) {
      for (Schema s : schema.getTypes()) {
        if (s.getType() != Schema.Type.NULL) {
          return s.getType();
        }
      }
    }
    return schema.getType();
  }

  private static Object fromDb(Object value, Schema.Type type) {
    if (value == null) {
      return null;
    }
    switch (type) {
      case LONG:
        return toLong(value);
      case BOOLEAN:
        // Drivers may return a boolean column as a Boolean or as a number. 0 is false and any
        // other number is true.
        return value instanceof Boolean ? (Boolean) value : ((Number) value).intValue() != 0;
      default:
        return AuditUtils.getStringValue(value);
    }
  }

  private static Long toLong(Object value) {
    // A fractional number is truncated, e.g. 12.7 gives 12.
    return value == null ? null : ((Number) value).longValue();
  }
}
