/*
 * Writes audit events' canonical attribute maps to up to three named loggers, only at trace level.
 * publish returns at once unless one of the slf4j loggers has trace enabled. In batched mode, the
 * whole list is JSON-encoded and sent as one log4j call on the auditStream logger, and the other
 * two loggers get nothing. Otherwise each event is written on its own: as JSON to the auditStream
 * and kafka loggers and as key=value text to the enVision logger.
 */
package com.wellerix.navigator;

import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles publishing of {@link NavigatorAuditEvent}s via logging.
 */
public class AuditEventPublisher {

  public static final String AUDIT_STREAM_LOGGER_NAME = "auditStream";
  private static final Logger AUDIT_STREAM_LOGGER =
      LoggerFactory.getLogger(AuditEventPublisher.AUDIT_STREAM_LOGGER_NAME);
  /**
   * Same logger name through log4j, whose trace takes any Object, so a whole collection can be
   * logged in one call.
   */
  private static final org.apache.log4j.Logger AUDIT_STREAM_BATCH_LOGGER =
      LogManager.getLogger(AuditEventPublisher.AUDIT_STREAM_LOGGER_NAME);

  public static final String RSA_AUDIT_STREAM_LOGGER_NAME = "auditStreamEnVision";
  private static final Logger RSA_AUDIT_STREAM_LOGGER =
      LoggerFactory.getLogger(AuditEventPublisher.RSA_AUDIT_STREAM_LOGGER_NAME);

  public static final String KAFKA_LOGGER_NAME = "kafkaAuditStream";
  private static final Logger KAFKA_LOGGER = LoggerFactory.getLogger(AuditEventPublisher.KAFKA_LOGGER_NAME);

  public static final String RSA_AUDIT_SCHEMA_VERSION = "1";

  // Used by JSON formatter; cached as it is expensive to create.
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  private final NavigatorOptions opts;

   public AuditEventPublisher(NavigatorOptions opts) {
     this.opts = opts;
   }

  public void publish(List<NavigatorAuditEvent> auditEvents) {
    if (!(AUDIT_STREAM_LOGGER.isTraceEnabled() || RSA_AUDIT_STREAM_LOGGER.isTraceEnabled() ||
          KAFKA_LOGGER.isTraceEnabled())) {
      return;
    }

    if (opts.streamBatchedAudits) {
      if (AUDIT_STREAM_BATCH_LOGGER.isTraceEnabled()) {
        Collection<String> logs = getJsonEventList(auditEvents);
        // The message is the collection's string form, one bracketed, comma-separated line of JSON
        // objects.
        AUDIT_STREAM_BATCH_LOGGER.trace(logs);
      }
    } else {
      for (NavigatorAuditEvent event : auditEvents) {
        Map<String, String> attrs = event.getCanonicalAttributes();
        if (AUDIT_STREAM_LOGGER.isTraceEnabled()) {
          AUDIT_STREAM_LOGGER.trace(gson.toJson(attrs));
        }

        if (RSA_AUDIT_STREAM_LOGGER.isTraceEnabled()) {
          RSA_AUDIT_STREAM_LOGGER.trace(enVisionFormat(attrs));
        }

        if (KAFKA_LOGGER.isTraceEnabled()) {
          KAFKA_LOGGER.trace(gson.toJson(attrs));
        }
      }
    }
  }

  private Collection<String> getJsonEventList(List<NavigatorAuditEvent> auditEvents) {
    List<String> jsonEvents = Lists.newArrayListWithCapacity(auditEvents.size());

    for (NavigatorAuditEvent event : auditEvents) {
      Map<String, String> attrs = event.getCanonicalAttributes();
      jsonEvents.add(gson.toJson(attrs));
    }

    return jsonEvents;
  }

  /**
   * Builds a fixed pipe-delimited header ending in the schema version, then comma-joined key=value
   * pairs. Values are JSON-quoted so embedded commas and quotes are escaped, and null values are
   * dropped: {user: bob, ip: null, op: read} gives user="bob",op="read" after the header, in map
   * iteration order.
   */
  protected String enVisionFormat(Map<String, String> attrs) {
    StringBuilder sb = new StringBuilder("Cloudera|Navigator|")
        .append(RSA_AUDIT_SCHEMA_VERSION).append("|");
    boolean isFirst = true;

    for (Map.Entry<String, String> entry : attrs.entrySet()) {
      String value = entry.getValue();
      if (value == null) {
        continue;
      }
      // The comma goes before every pair except the first written, so skipped nulls leave no empty
      // slots.
      if (!isFirst) {
        sb.append(',');
      } else {
        isFirst = false;
      }
      sb.append(entry.getKey()).append('=');
      sb.append(gson.toJson(value));
    }

    return sb.toString();
  }

}
