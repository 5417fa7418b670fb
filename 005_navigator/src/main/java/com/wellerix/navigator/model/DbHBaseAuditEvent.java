package com.wellerix.navigator.model;

import com.wellerix.navigator.ipc.HBaseAuditEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.joda.time.Instant;

/**
 * A HBase audit event, stored in HBASE_AUDIT_EVENTS (and its partitions); the columns are those of
 * {@link com.wellerix.nav.audit.model.HBaseAuditCols}, in the same order.
 */
@Entity
@Table(name = "HBASE_AUDIT_EVENTS")
public class DbHBaseAuditEvent extends NavigatorAuditEvent {
  /** The record fields of the columns, in column order. */
  private static final String[] FIELDS = {
      "serviceName", "username", "impersonator", "ipAddress", "eventTime", "operation", "tableName",
      "family", "qualifier", "allowed"};

  /**
   * The event record supplies this value, so it is not generated.
   */
  @Id
  @Column(name = "ID")
  private Long id;

  /**
   * Not mapped by JPA. bindParams and buildAuditEvent bind and read the columns through FIELDS.
   */
  @Transient
  private HBaseAuditEvent event;

  /**
   * For JPA only. The event stays null here, so the getters below must not be called on such an
   * instance.
   */
  protected DbHBaseAuditEvent() {
  }

  public DbHBaseAuditEvent(HBaseAuditEvent event) {
    this.event = event;
    this.id = event.getId();
  }

  @Override
  public HBaseAuditEvent getRecord() {
    return event;
  }

  @Override
  public String getServiceName() {
    return event.getServiceName();
  }

  @Override
  public Instant getEventTime() {
    // The record's event time is taken as milliseconds since the epoch.
    return new Instant(event.getEventTime());
  }

  /** The event of a result row: the ID, then the columns in order. */
  public static HBaseAuditEvent buildAuditEvent(Object[] row) {
    // A row has 11 entries: the ID, then the 10 fields.
    return fromRow(new HBaseAuditEvent(), row, FIELDS);
  }

  /** Binds the event's values to the parameters of an insert of the columns, in order. */
  public static void bindParams(PreparedStatement stmt, DbHBaseAuditEvent ev) throws SQLException {
    // Binds parameters 1 to 10. allowed is bound as 1 or 0.
    bindFields(stmt, ev.event, FIELDS);
  }
}
