/*
 * Builds and parses string keys of the form type + "!!" + id that name a monitored subject (a
 * cluster, an HDFS name service, an entity status metric or a SubjectType), and collects
 * byte-array records under those keys. The factory methods shape the id for each kind, and the
 * private constructor rejects null or empty parts. toString produces the key, and
 * createFromSubjectId turns such a key back into an instance. SubjectRecords stores records in a
 * concurrent map under these key strings, so adding a second record for the same subject replaces
 * the first.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectRecordId {

  /**
   * Keys are the toString form of a SubjectRecordId, so a caller reading getSubjectRecords can
   * rebuild the id with createFromSubjectId.
   */
  public static class SubjectRecords {

    private final Map<String, byte[]> subjectStrRecords;

    public SubjectRecords() {
      this.subjectStrRecords = Maps.newConcurrentMap();
    }

    public void addSubjectRecord(String entityId, SubjectType subjectType, byte[] record) {
      Preconditions.checkNotNull(entityId);
      Preconditions.checkNotNull(subjectType);
      // A null record is dropped rather than stored, because the concurrent map does not accept
      // null values.
      if (null == record) {
        return;
      }

      SubjectRecordId sId = SubjectRecordId.createForSubjectType(entityId, subjectType);
      subjectStrRecords.put(sId.toString(), record);
    }

    public void addClusterRecord(String clusterId, byte[] record) {
      Preconditions.checkNotNull(clusterId);
      if (null == record) {
        return;
      }

      SubjectRecordId sId = SubjectRecordId.createForCluster(clusterId);
      subjectStrRecords.put(sId.toString(), record);
    }

    public void addNameServiceRecord(String serviceName, String nameServiceName, byte[] record) {
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(nameServiceName);
      if (null == record) {
        return;
      }

      SubjectRecordId sId =
          SubjectRecordId.createForNameService(serviceName, nameServiceName);
      subjectStrRecords.put(sId.toString(), record);
    }

    /**
     * This is a read-only view, not a copy, so later adds or a clear show through to the caller.
     */
    public Map<String, byte[]> getSubjectRecords() {
      return Collections.unmodifiableMap(subjectStrRecords);
    }

    public void clear() {
      subjectStrRecords.clear();
    }
  }

  /**
   * String.split treats this as a regex, but "!!" has no special characters; an id that itself
   * contains "!!" splits into more than two parts and will not parse back.
   */
  private static final String DELIMITER = "!!";
  private static final Logger LOG = LoggerFactory.getLogger(SubjectRecordId.class);

  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  @VisibleForTesting protected static final String CLUSTER_ENTITY_TYPE = "CLUSTER";
  @VisibleForTesting
  protected static final String NAMESERVICE_ENTITY_TYPE = "HDFS-NAMESERVICE";
  @VisibleForTesting
  protected static final String ENTITYSTATUS_ENTITY_TYPE = "ENTITYSTATUS";

  // Cluster id, "service:nameservice", "entity:metric" or the subject's id.
  private final String entityId;
  // Cluster, name service, entity status or subject type
  private final String entityType;

  /**
   * Every instance therefore has a non-empty id and type, which toString and createFromSubjectId
   * rely on.
   */
  private SubjectRecordId(String entityId, String entityType) {
    Preconditions.checkNotNull(entityId);
    Preconditions.checkArgument(!entityId.isEmpty());
    Preconditions.checkNotNull(entityType);
    Preconditions.checkArgument(!entityType.isEmpty());

    this.entityId = entityId;
    this.entityType = entityType;
  }

  public static SubjectRecordId createForSubjectType(
      String entityId, SubjectType subjectType) {
    Preconditions.checkNotNull(entityId);
    Preconditions.checkNotNull(subjectType);

    return new SubjectRecordId(entityId, subjectType.toString());
  }

  public static SubjectRecordId createFromSubjectId(String subjectId) {
    Preconditions.checkNotNull(subjectId);

    if (subjectId.isEmpty()) {
      return null;
    }

    // For example, "CLUSTER!!c1" gives ["CLUSTER", "c1"], while "CLUSTER!!" gives ["CLUSTER"]
    // because split drops trailing empty strings, so it is rejected below.
    String[] parts = subjectId.split(DELIMITER);
    if (parts.length != 2) {
      THROTTLED_LOG.warn(String.format("Invalid subject id '%s' with %d parts",
          subjectId, parts.length));
      return null;
    }

    // The type must be one of the three fixed types or a name SubjectType.fromString recognizes;
    // parsing a SubjectType key back depends on fromString accepting what SubjectType.toString
    // produced.
    if (!CLUSTER_ENTITY_TYPE.equals(parts[0]) &&
        !NAMESERVICE_ENTITY_TYPE.equals(parts[0]) &&
        !ENTITYSTATUS_ENTITY_TYPE.equals(parts[0]) &&
        SubjectType.fromString(parts[0]) == null) {
      THROTTLED_LOG.warn(String.format("Unknown type %s for subject id %s", parts[0], subjectId));
      return null;
    }

    return new SubjectRecordId(parts[1], parts[0]);
  }

  public static SubjectRecordId createForCluster(String clusterId) {
    Preconditions.checkNotNull(clusterId);
    return new SubjectRecordId(clusterId, CLUSTER_ENTITY_TYPE);
  }

  public static SubjectRecordId createForNameService(String serviceName, String nameServiceName) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(nameServiceName);
    return new SubjectRecordId(serviceName+":"+nameServiceName, NAMESERVICE_ENTITY_TYPE);
  }

  public static SubjectRecordId createForEntityStatus(long entityId, MetricInfo metric) {
    Preconditions.checkNotNull(entityId);
    Preconditions.checkNotNull(metric);
    Preconditions.checkArgument(metric.getType() == MetricInfo.MetricType.STATUS);
    // The id is the numeric entity id, a colon, then the metric's unique id, for example "42:"
    // followed by that id.
    return new SubjectRecordId(entityId+":"+metric.getUniqueMetricId(), ENTITYSTATUS_ENTITY_TYPE);
  }

  public String getHdfsServiceNameForNameService() {
    Preconditions.checkState(isNameService());
    // Returns the text before the first colon, for example "hdfs1" from "hdfs1:ns1".
    return entityId.split(":")[0];
  }

  public String getEntityId() {
    return entityId;
  }

  public String getEntityType() {
    return entityType;
  }

  public boolean isCluster() {
    return CLUSTER_ENTITY_TYPE.equals(entityType);
  }

  public boolean isNameService() {
    return NAMESERVICE_ENTITY_TYPE.equals(entityType);
  }

  public boolean isEntityStatus() {
    return ENTITYSTATUS_ENTITY_TYPE.equals(entityType);
  }

  /**
   * Cluster and entity-status types are not recognized by fromString here, so the null check makes
   * them return false.
   */
  public boolean isServiceOrNameService() {
    if (isNameService()) {
      return true;
    }

    SubjectType subjectType = SubjectType.fromString(entityType);

    if (subjectType != null && subjectType.isServiceSubjectType()) {
      return true;
    }

    return false;
  }

  public SubjectType getSubjectType() {
    return SubjectType.fromString(entityType);
  }

  @Override
  public String toString() {
    // For example, a cluster "c1" gives "CLUSTER!!c1".
    return String.format("%s%s%s", entityType.toString(), DELIMITER, entityId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(entityId, entityType);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SubjectRecordId)) {
      return false;
    }

    SubjectRecordId other = (SubjectRecordId)obj;
    return Objects.equal(other.getEntityType(), entityType) &&
           Objects.equal(other.getEntityId(), entityId);
  }
}
