/*
 * Receives a batch of Avro audit records and converts each to its database model. Records that the
 * service's filter rejects, or that its tracker has already seen, are dropped; the rest are
 * grouped by destination table. The kept events are inserted in one transaction, one insert call
 * per table, then counted per service and published. If storing throws, every kept record is
 * handed to the tracker's forget before the exception is rethrown. The active-request count is
 * raised on entry and lowered in a finally block.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.navigator.ipc.AvroGenericAuditEvent;
import com.wellerix.navigator.ipc.HBaseAuditEvent;
import com.wellerix.navigator.ipc.HdfsAuditEvent;
import com.wellerix.navigator.ipc.HiveAuditEvent;
import com.wellerix.navigator.ipc.ImpalaAuditEvent;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.wellerix.navigator.model.GenericAuditEvent;
import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit event intake: each event passes its service's filter and tracker, then the kept events
 * are stored, one insert batch per table, in one transaction, and published to the log streams.
 */
class NavigatorIPCImpl implements NavigatorIPC {
  private static final Logger LOG = LoggerFactory.getLogger(NavigatorIPCImpl.class);

  private final EntityManagerFactory emf;
  private final NavigatorOptions opts;
  private final NavigatorCounters counters;
  private final PartitionDesignator designator;
  /**
   * Filter and tracker are owned by this instance and are configured from outside through the
   * getters below; both are consulted once per record.
   */
  private final AuditEventFilter auditEventFilter = new AuditEventFilter();
  private final AuditEventTracker auditEventTracker = new AuditEventTracker();
  private final AuditEventPublisher publisher;

  NavigatorIPCImpl(EntityManagerFactory emf, NavigatorOptions opts, NavigatorCounters counters,
      PartitionDesignator designator) {
    this.emf = emf;
    this.opts = opts;
    this.counters = counters;
    this.designator = designator;
    this.publisher = new AuditEventPublisher(opts);
  }

  AuditEventFilter getAuditEventFilter() {
    return auditEventFilter;
  }

  AuditEventTracker getAuditEventTracker() {
    return auditEventTracker;
  }

  void stop() {
    auditEventFilter.stop();
  }

  @Override
  public Void sendEvents(List<Object> events) {
    counters.incrementWriteRequests();
    // Paired with the decrement in the outer finally, so the active count returns to its previous
    // level even when conversion or storing throws.
    counters.incrementActiveWriteRequests();
    try {
      // Events of one table go into one list: the class, and for generic events the service type.
      Map<String, List<NavigatorAuditEvent>> byTable = Maps.newLinkedHashMap();
      Map<String, Long> perService = Maps.newHashMap();
      List<NavigatorAuditEvent> kept = Lists.newArrayList();
      List<Object> keptRecords = Lists.newArrayList();
      for (Object record : events) {
        // Conversion comes first because the service name is read from the model. An unknown
        // record type throws IllegalArgumentException and ends the whole batch before anything is
        // stored.
        NavigatorAuditEvent event = toAuditEvent(record);
        String service = event.getServiceName();
        // Filter and tracker see the original record, not the model, and the filter runs first, so
        // a filtered record never reaches the tracker.
        if (!auditEventFilter.accept(service, record)) {
          counters.incrementFilterCount(service);
          continue;
        }
        // A record that passes the tracker is now remembered by it; if the record is then not
        // stored, the catch below must make the tracker forget it.
        if (!auditEventTracker.accept(service, record)) {
          counters.incrementCoalesceCount(service);
          continue;
        }
        String table = event instanceof GenericAuditEvent
            ? ((GenericAuditEvent) event).getServiceType() : event.getClass().getName();
        // The linked map keeps tables in first-seen order, so inserts run in the order their
        // tables first appear in the batch.
        List<NavigatorAuditEvent> list = byTable.get(table);
        if (list == null) {
          list = Lists.newArrayList();
          byTable.put(table, list);
        }
        list.add(event);
        kept.add(event);
        // keptRecords stays index-aligned with kept, so the catch can give each tracker the same
        // record object it accepted.
        keptRecords.add(record);
        Long n = perService.get(service);
        perService.put(service, n == null ? 1L : n + 1);
      }
      // A batch that is empty, or wholly dropped, opens no transaction and counts and publishes
      // nothing.
      if (kept.isEmpty()) {
        return null;
      }
      NavigatorEntityManager nem = new NavigatorEntityManager(emf, opts.batchSize, designator);
      try {
        nem.begin();
        for (List<NavigatorAuditEvent> list : byTable.values()) {
          // Every table's list is written before the single commit.
          nem.persistWithJdbc(list);
        }
        nem.commit();
      } catch (RuntimeException e) {
        // Not stored: the trackers forget these events, so that a resend of the batch is kept.
        for (int i = 0; i < kept.size(); i++) {
          // Uses the model's service name, the same name the tracker was looked up by on accept.
          auditEventTracker.forget(kept.get(i).getServiceName(), keptRecords.get(i));
        }
        // Rethrown after forgetting, so the caller sees the failure, and the counters and
        // publishing below are skipped.
        throw e;
      } finally {
        nem.close();
      }
      // Persisted counts are recorded only after the commit, one call per service: two hdfs1
      // events and one hive1 event give calls with 2 and 1.
      for (Map.Entry<String, Long> e : perService.entrySet()) {
        counters.incrementEventsPersistedCount(e.getKey(), e.getValue());
      }
      counters.incrementEventsInsertedCount(kept.size());
      LOG.debug("Stored {} of {} audit events", kept.size(), events.size());
      // Publishing follows the commit, so only stored events reach the log streams.
      publisher.publish(kept);
      return null;
    } finally {
      counters.decrementActiveWriteRequests();
    }
  }

  /**
   * Maps each of the five Avro record types to its database model; any other type throws
   * IllegalArgumentException naming the class.
   */
  private static NavigatorAuditEvent toAuditEvent(Object record) {
    if (record instanceof HdfsAuditEvent) {
      return new DbHdfsAuditEvent((HdfsAuditEvent) record);
    } else if (record instanceof HBaseAuditEvent) {
      return new DbHBaseAuditEvent((HBaseAuditEvent) record);
    } else if (record instanceof HiveAuditEvent) {
      return new DbHiveAuditEvent((HiveAuditEvent) record);
    } else if (record instanceof ImpalaAuditEvent) {
      return new DbImpalaAuditEvent((ImpalaAuditEvent) record);
    } else if (record instanceof AvroGenericAuditEvent) {
      return new GenericAuditEvent((AvroGenericAuditEvent) record);
    }
    throw new IllegalArgumentException("Unknown audit event " + record.getClass().getName());
  }
}
