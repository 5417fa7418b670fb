package com.wellerix.nav.audit;

import com.wellerix.nav.audit.model.AuditEventModel;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.nav.audit.model.HBaseAuditCols;
import com.wellerix.nav.audit.model.HdfsAuditCols;
import com.wellerix.nav.audit.model.HiveAuditCols;
import com.wellerix.nav.audit.model.ImpalaAuditCols;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audit event models of the generic service types, by service type. The service types with a
 * table of their own ({@link NonGenericServiceType}) are not among them.
 */
public class AuditEventRegistry {

  /** The service types whose audit events have their own classes and tables. */
  public enum NonGenericServiceType {
    HDFS, HIVE, HBASE, IMPALA
  }

  private static final AuditEventRegistry INSTANCE = new AuditEventRegistry();

  /**
   * A concurrent map, so registration and lookups may run on different threads.
   */
  private final Map<String, AuditEventModel> models =
      new ConcurrentHashMap<String, AuditEventModel>();

  private AuditEventRegistry() {
  }

  public static AuditEventRegistry getInstance() {
    return INSTANCE;
  }

  /** Adds (or replaces) the model of its service type. */
  public void register(AuditEventModel model) {
    // Keyed by service type; a second model of the same type replaces the first.
    models.put(model.getServiceType(), model);
  }

  public Collection<AuditEventModel> getModels() {
    // A snapshot; later registrations do not change it.
    return ImmutableList.copyOf(models.values());
  }

  /** The model of the service type, or null. */
  public AuditEventModel getModel(String serviceType) {
    return models.get(serviceType);
  }

  public List<String> getEventTableNames() {
    // A new list on each call, in no fixed order.
    List<String> names = Lists.newArrayList();
    for (AuditEventModel model : models.values()) {
      names.add(model.getTableName());
    }
    return names;
  }

  /** The columns (besides ID) of the table of a non-generic service type, in order. */
  public static DbAuditEventColumn[] getDbAuditEventColumns(NonGenericServiceType type) {
    switch (type) {
      case HDFS:
        return HdfsAuditCols.values();
      case HIVE:
        return HiveAuditCols.values();
      case HBASE:
        return HBaseAuditCols.values();
      case IMPALA:
        return ImpalaAuditCols.values();
      // Reached only by a constant added to NonGenericServiceType without a case here.
      default:
        throw new IllegalArgumentException("Unknown service type " + type);
    }
  }
}
