package com.wellerix.navigator.model;

import com.wellerix.navigator.ipc.AvroGenericAuditEvent;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;

/**
 * An audit event of a generic service type, stored in the table of the type's audit event model
 * ({@link com.wellerix.nav.audit.AuditEventRegistry}).
 */
public class GenericAuditEvent extends NavigatorAuditEvent {
  /** The value column that names the sending service. */
  static final String SERVICE_NAME = "SERVICE_NAME";

  private final AvroGenericAuditEvent event;

  public GenericAuditEvent(AvroGenericAuditEvent event) {
    this.event = event;
  }

  @Override
  public AvroGenericAuditEvent getRecord() {
    return event;
  }

  public String getServiceType() {
    return event.getServiceType();
  }

  @Override
  public String getServiceName() {
    // The values are keyed by column name. This is null when the event has no SERVICE_NAME value.
    return event.getValues().get(SERVICE_NAME);
  }

  @Override
  public Instant getEventTime() {
    return new Instant(event.getEventTime());
  }

  /** The service type, the event time and the event's values (null ones left out). */
  @Override
  public Map<String, String> getCanonicalAttributes() {
    // A linked map keeps the order: serviceType, eventTime, then the values in the order their map
    // yields them.
    Map<String, String> attrs = Maps.newLinkedHashMap();
    attrs.put("serviceType", event.getServiceType());
    // Milliseconds as a decimal string, e.g. 1500000000000 gives "1500000000000".
    attrs.put("eventTime", String.valueOf(event.getEventTime()));
    for (Map.Entry<String, String> e : event.getValues().entrySet()) {
      if (e.getValue() != null) {
        // A value named serviceType or eventTime replaces the entry above but keeps its earlier
        // position.
        attrs.put(e.getKey(), e.getValue());
      }
    }
    return attrs;
  }
}
