/*
 * Maps records from the subject record store to typed status wrappers. decodeResult asks
 * createUnknownRecord which Avro schema a subject uses, decodes the bytes with that schema, then
 * hands the record to wrap, which picks the status class from the record's runtime class.
 * createUnknownStatus uses the same two steps without any bytes, so the result holds only unknown
 * values. The overload taking an id handles clusters and name services itself, because they are
 * found without a subject type. It passes every other id on to the overload taking a type. wrap
 * throws on any record class it has no branch for, so decoding such a subject fails.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroClusterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaDaemonStatus;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroJournalNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroKafkaBrokerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroLlamaApplicationMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMetastoreStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.firehose.nozzle.AvroNodeManagerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroOozieServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroResourceManagerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServiceStatus;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroYarnStatus;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperStatus;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.cmon.kaiser.hive.MetastoreCanaryResult;
import com.wellerix.cmon.kaiser.impala.ImpalaDaemonReadyState;
import com.wellerix.cmon.kaiser.impala.LlamaApplicationMasterHAState;
import com.wellerix.cmon.kaiser.kafka.KafkaBrokerControllerStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.google.common.base.Preconditions;

import org.apache.avro.specific.SpecificRecord;

/**
 * Turns stored subject records into statuses. The subject type picks the record: the types that
 * KaiserSubjectRecordFactory stores a special record for get that record, other roles and
 * services the plain role or service record.
 */
public class StatusUtil {

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private StatusUtil() {
  }

  /**
   * Decodes a record read from the subject record store. The version is the subject record schema
   * version it was stored with; records are read with the current schemas. A role or service
   * stored with the plain role or service record, where its type has its own record, reads as
   * the plain status.
   */
  @SuppressWarnings("unchecked")
  public static <T extends AbstractSubjectStatus> T decodeResult(SubjectRecordId id, long version,
      byte[] record) {
    // A null id or record fails here with NullPointerException, before any schema is chosen.
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(record);
    // Entity statuses are decoded by EntityStatus itself, and skip the schema lookup and the
    // fallback below.
    if (id.isEntityStatus()) {
      return (T) EntityStatus.createEntityStatus(record);
    }
    // The record is built only for its schema, which tells how the bytes are read. Its unknown
    // values are dropped.
    SpecificRecord unknown = createUnknownRecord(id);
    try {
      // The class of the decoded record, not the id, decides which wrapper comes back.
      return (T) wrap(AbstractSubjectStatus.decodeRecord(record, unknown.getSchema()));
    } catch (RuntimeException e) {
      // A role or service of a type with its own record may have been stored with the plain role
      // or service record, which the own record does not read (it ends early).
      SubjectType type = id.getSubjectType();
      // The exception is rethrown when there is nothing to retry with: no subject type, an
      // expected record that is already the plain one (a retry would fail the same way), or a
      // subject that is neither a role nor a service. Example: a JournalNode stored as a plain
      // AvroRoleStatus fails with the AvroJournalNodeStatus schema. It is then read again with
      // AvroRoleStatus.SCHEMA$ and comes back as a RoleStatus, not a JournalNodeStatus.
      if (type == null || unknown instanceof AvroRoleStatus || unknown instanceof AvroServiceStatus
          || !(type.isRoleSubjectType() || type.isServiceSubjectType())) {
        throw e;
      }
      // A type that counts as a role is retried as a role before it could be retried as a service.
      return (T) wrap(AbstractSubjectStatus.decodeRecord(record,
          type.isRoleSubjectType() ? AvroRoleStatus.SCHEMA$ : AvroServiceStatus.SCHEMA$));
    }
  }

  /**
   * A status of the given subject type in which every value is unknown.
   */
  @SuppressWarnings("unchecked")
  public static <T extends AbstractSubjectStatus> T createUnknownStatus(SubjectType subjectType) {
    // Types that are not the host type, a service or a role fail later, in the checkArgument of
    // createUnknownRecord, with IllegalArgumentException.
    Preconditions.checkNotNull(subjectType);
    return (T) wrap(createUnknownRecord(subjectType));
  }

  /**
   * Clusters and name services are checked on the id before its subject type is read, so they need
   * no type. Any other id with a null type fails with IllegalArgumentException naming the id.
   */
  private static SpecificRecord createUnknownRecord(SubjectRecordId id) {
    if (id.isCluster()) {
      return ClusterStatus.createUnknownClusterStatus().record;
    }
    if (id.isNameService()) {
      return NameServiceStatus.newUnknownAvroNameServiceStatus();
    }
    // Every other id must carry a subject type to be dispatched by type below.
    SubjectType subjectType = id.getSubjectType();
    Preconditions.checkArgument(subjectType != null, "Unknown subject type of %s", id);
    return createUnknownRecord(subjectType);
  }

  private static SpecificRecord createUnknownRecord(SubjectType type) {
    // The host is checked first because it is neither a service nor a role in the split that
    // follows.
    if (MonitoringTypes.HOST_SUBJECT_TYPE.equals(type)) {
      return HostStatus.createUnknownHostStatus().record;
    }
    // Only HDFS, ZooKeeper and YARN have service records of their own. Every other service type
    // gets the plain service record.
    if (type.isServiceSubjectType()) {
      if (MonitoringTypes.HDFS_SUBJECT_TYPE.equals(type)) {
        return HdfsStatus.newUnknownAvroHdfsStatus();
      } else if (MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE.equals(type)) {
        return ZooKeeperStatus.createUnknownZooKeeperStatus().record;
      } else if (MonitoringTypes.YARN_SUBJECT_TYPE.equals(type)) {
        // The YARN record is built here: an unknown service status nested inside, plus an unknown
        // usage aggregation result.
        return AvroYarnStatus.newBuilder()
            .setServiceStatus(ServiceStatus.newUnknownAvroServiceStatus())
            .setUsageAggregationResult(YarnUsageAggregationResult.UNKNOWN.value)
            .build();
      }
      return ServiceStatus.newUnknownAvroServiceStatus();
    }
    // Anything left must be a role type, or an IllegalArgumentException names the type.
    Preconditions.checkArgument(type.isRoleSubjectType(), "No status for subject type %s", type);
    // Built before the branches so each inline builder below can nest it. It is also the result
    // when no role branch matches. NameNode, TaskTracker, Oozie server and NodeManager build their
    // own records and leave it unused.
    AvroRoleStatus role = RoleStatus.newUnknownAvroRoleStatus();
    if (MonitoringTypes.NAMENODE_SUBJECT_TYPE.equals(type)) {
      return NameNodeStatus.createUnknownNameNodeStatus().record;
    } else if (MonitoringTypes.JOURNALNODE_SUBJECT_TYPE.equals(type)) {
      return AvroJournalNodeStatus.newBuilder().setRoleStatus(role)
          .setSyncStatus(JournalNodeSyncStatus.UNKNOWN.value).build();
    } else if (MonitoringTypes.MASTER_SUBJECT_TYPE.equals(type)) {
      return AvroMasterStatus.newBuilder().setRoleStatus(role)
          .setMasterRoleStatus(MasterRoleStatus.UNKNOWN.value).build();
    } else if (MonitoringTypes.JOBTRACKER_SUBJECT_TYPE.equals(type)) {
      return AvroJobTrackerStatus.newBuilder().setRoleStatus(role)
          .setJtHAServiceState(JTHAServiceState.UNKNOWN.value).build();
    } else if (MonitoringTypes.TASKTRACKER_SUBJECT_TYPE.equals(type)) {
      return TaskTrackerStatus.createUnknownTaskTrackerStatus().record;
    } else if (MonitoringTypes.SERVER_SUBJECT_TYPE.equals(type)) {
      return AvroServerStatus.newBuilder().setRoleStatus(role)
          .setZooKeeperServerMode(ZooKeeperServerMode.UNKNOWN.value).build();
    } else if (MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE.equals(type)) {
      return AvroResourceManagerStatus.newBuilder().setRoleStatus(role)
          .setHaState(ResourceManagerHAState.UNKNOWN.value).build();
    } else if (MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE.equals(type)) {
      return AvroMetastoreStatus.newBuilder().setRoleStatus(role)
          .setCanaryResult(MetastoreCanaryResult.UNKNOWN.value).build();
    } else if (MonitoringTypes.IMPALAD_SUBJECT_TYPE.equals(type)) {
      return AvroImpalaDaemonStatus.newBuilder().setRoleStatus(role)
          .setReadyState(ImpalaDaemonReadyState.UNKNOWN.value).build();
    } else if (MonitoringTypes.LLAMA_SUBJECT_TYPE.equals(type)) {
      return AvroLlamaApplicationMasterStatus.newBuilder().setRoleStatus(role)
          .setHaState(LlamaApplicationMasterHAState.UNKNOWN.value).build();
    } else if ("KAFKA".equals(type.getAssociatedServiceType())
        && "KAFKA_BROKER".equals(type.getAssociatedRoleType())) {
      return AvroKafkaBrokerStatus.newBuilder().setRoleStatus(role)
          .setControllerStatus(KafkaBrokerControllerStatus.UNKNOWN.value).build();
    } else if (MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE.equals(type)) {
      return OozieServerStatus.newUnknownAvroOozieServerStatus();
    } else if (MonitoringTypes.NODEMANAGER_SUBJECT_TYPE.equals(type)) {
      return NodeManagerStatus.newUnknownAvroNodeManagerStatus();
    }
    // Role types without a record of their own, such as a DataNode if none of the branches name
    // it, get the plain unknown role status.
    return role;
  }

  /**
   * Each Avro record class maps to one wrapper class, and the wrapper is built around the given
   * record.
   */
  private static AbstractSubjectStatus wrap(SpecificRecord r) {
    if (r instanceof AvroRoleStatus) {
      return new RoleStatus((AvroRoleStatus) r);
    } else if (r instanceof AvroNameNodeStatus) {
      return new NameNodeStatus((AvroNameNodeStatus) r);
    } else if (r instanceof AvroJournalNodeStatus) {
      return new JournalNodeStatus((AvroJournalNodeStatus) r);
    } else if (r instanceof AvroMasterStatus) {
      return new MasterStatus((AvroMasterStatus) r);
    } else if (r instanceof AvroJobTrackerStatus) {
      return new JobTrackerStatus((AvroJobTrackerStatus) r);
    } else if (r instanceof AvroTaskTrackerStatus) {
      return new TaskTrackerStatus((AvroTaskTrackerStatus) r);
    } else if (r instanceof AvroServerStatus) {
      return new ServerStatus((AvroServerStatus) r);
    } else if (r instanceof AvroResourceManagerStatus) {
      return new ResourceManagerStatus((AvroResourceManagerStatus) r);
    } else if (r instanceof AvroMetastoreStatus) {
      return new MetastoreStatus((AvroMetastoreStatus) r);
    } else if (r instanceof AvroImpalaDaemonStatus) {
      return new ImpalaDaemonStatus((AvroImpalaDaemonStatus) r);
    } else if (r instanceof AvroLlamaApplicationMasterStatus) {
      return new LlamaApplicationMasterStatus((AvroLlamaApplicationMasterStatus) r);
    } else if (r instanceof AvroKafkaBrokerStatus) {
      return new KafkaBrokerStatus((AvroKafkaBrokerStatus) r);
    } else if (r instanceof AvroOozieServerStatus) {
      return new OozieServerStatus((AvroOozieServerStatus) r);
    } else if (r instanceof AvroNodeManagerStatus) {
      return new NodeManagerStatus((AvroNodeManagerStatus) r);
    } else if (r instanceof AvroServiceStatus) {
      return new ServiceStatus((AvroServiceStatus) r);
    } else if (r instanceof AvroHdfsStatus) {
      return new HdfsStatus((AvroHdfsStatus) r);
    } else if (r instanceof AvroZooKeeperStatus) {
      return new ZooKeeperStatus((AvroZooKeeperStatus) r);
    } else if (r instanceof AvroYarnStatus) {
      return new YarnStatus((AvroYarnStatus) r);
    } else if (r instanceof AvroHostStatus) {
      return new HostStatus((AvroHostStatus) r);
    } else if (r instanceof AvroNameServiceStatusV2) {
      return new NameServiceStatus((AvroNameServiceStatusV2) r);
    } else if (r instanceof AvroClusterStatus) {
      return new ClusterStatus((AvroClusterStatus) r);
    }
    // Reached by any record class with no branch above. The message names that class.
    throw new IllegalArgumentException("No status for " + r.getClass().getName());
  }
}
