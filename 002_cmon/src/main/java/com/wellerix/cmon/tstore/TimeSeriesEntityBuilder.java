/*
 * Builds, looks up and creates long-lived time-series entities in a TimeSeriesMetadataStore from
 * typed attributes. A builder is bound to one entity type and collects attribute values, rejecting
 * any attribute the type does not declare as mutable or immutable. From those values the type
 * derives the entity name, and getOrCreate uses that name to look up the entity, creating it when
 * absent or updating its stored attributes when present. Each static getOrCreateX helper is a
 * single builder chain for one entity kind, with some optional values skipped when null. Host
 * creation first renames an entity still stored under the legacy host-name key.
 */
package com.wellerix.cmon.tstore;

import static com.wellerix.cmon.MonitoringTypes.*;

import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given an entity type (e.g., ROLE), this class collects the attributes of a
 * {@link com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity} and uses
 * the type to construct the entity name.
 */
public class TimeSeriesEntityBuilder {
  /**
   * Used only to log the host entity rename.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TimeSeriesEntityBuilder.class);

  /**
   * Set once in the constructor and always long-lived; every put is checked against this type's
   * declared attributes.
   */
  private TimeSeriesEntityType type;
  /**
   * Holds only attributes that passed the type check, and never null values. Putting the same
   * attribute again replaces its earlier value, so the last value wins.
   */
  private Map<TimeSeriesAttribute, String> attributes = Maps.newHashMap();

  /** Null represents these values so that they are not stored as attributes. **/
  public static String NO_RACK_ID = null;
  /**
   * Passing this as a cluster ID makes safeToString return null, so putSkipNullValue leaves the
   * cluster ID attribute out of the entity.
   */
  public static Long NO_CLUSTER_ID = null;
  public static String NO_NAMESERVICE = null;

  /**
   * A null type fails with NullPointerException. A type that is not long-lived fails with
   * IllegalArgumentException, so short-lived entity types cannot be built here.
   */
  public TimeSeriesEntityBuilder(TimeSeriesEntityType type) {
    Preconditions.checkNotNull(type);
    Preconditions.checkArgument(type.isLongLived());
    this.type = type;
  }

  /**
   * Also skips keys that resolve to an attribute the type does not declare, because the
   * three-argument overload filters them. A null value for an accepted key still fails inside put
   * with NullPointerException.
   */
  public static TimeSeriesEntityBuilder fromAttributes(TimeSeriesEntityType type, Map<String, String> attributes) {
    // Use this method when you can't ensure that every attribute will map directly to a
    // TimeSeriesAttribute enum. Attributes that don't map to one are skipped.
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(attributes);

    return fromAttributes(type, attributes, true);
  }

  /**
   * Keys are resolved with TimeSeriesAttribute.fromString. A key that resolves to null is skipped
   * when allowMissingAttributes is true and raises IllegalArgumentException when it is false. Keys
   * that resolve but do not belong to the type are dropped in both modes.
   */
  public static TimeSeriesEntityBuilder fromAttributes(TimeSeriesEntityType type,
    Map<String, String> attributes,
    boolean allowMissingAttributes) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(attributes);

    TimeSeriesEntityBuilder builder = new TimeSeriesEntityBuilder(type);
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(entry.getKey());

      if (attribute == null) {
        if (allowMissingAttributes) {
          continue;
        } else {
          throw new IllegalArgumentException("Attribute [" + entry.getKey() + "] does not exist");
        }
      }

      // Filtering here keeps put's type check from raising IllegalStateException for attributes
      // that exist but belong to other entity types.
      if (type.getImmutableAttributes().contains(attribute) || type.getMutableAttributes().contains(attribute)) {
        builder.put(attribute, entry.getValue());
      }
    }
    return builder;
  }

  /**
   * A null attribute or value raises NullPointerException, and an attribute not declared by the
   * type raises IllegalStateException. Returns this so that calls can be chained.
   */
  public TimeSeriesEntityBuilder put(TimeSeriesAttribute attribute, String value) {
    Preconditions.checkNotNull(attribute);
    Preconditions.checkNotNull(value);
    // This check ensures that the attribute is appropriate for the
    // entity type that this builder was constructed for.
    Preconditions.checkState(type.getImmutableAttributes().contains(attribute) ||
      type.getMutableAttributes().contains(attribute), attribute.toString() +
      " is not an attribute of " + type.toString());
    attributes.put(attribute, value);
    return this;
  }

  /**
   * A null value leaves any value already stored for the attribute unchanged, rather than removing
   * it.
   */
  public TimeSeriesEntityBuilder putSkipNullValue(TimeSeriesAttribute attribute, @Nullable String value) {
    Preconditions.checkNotNull(attribute);
    // Even though value may be null below, we need to ensure that the attribute is
    // valid for the builder type.
    Preconditions.checkState(type.getImmutableAttributes().contains(attribute) ||
      type.getMutableAttributes().contains(attribute), attribute.toString() +
      " is not an attribute of " + type.toString());
    if (value != null) {
      attributes.put(attribute, value);
    }
    return this;
  }

  /**
   * Only looks up and never creates. The name is derived from the attributes collected so far, so
   * put every attribute the type needs for naming before calling this. Exceptions from name
   * construction or lookup propagate to the caller.
   */
  public TimeSeriesEntity get(TimeSeriesMetadataStore store) {
    Preconditions.checkNotNull(store);
    return store.lookupTimeSeriesEntity(type, type.constructName(attributes));
  }

  /**
   * Needs no store, so it can compute the key an entity would have without touching storage.
   */
  public String getEntityName() {
    return type.constructName(attributes);
  }

  /**
   * Like the get method, but returns null instead of throwing an exception.
   */
  public TimeSeriesEntity safeGet(TimeSeriesMetadataStore store) {
    Preconditions.checkNotNull(store);
    // Every Exception is caught, so a null result can mean either that no entity was found or that
    // naming or lookup failed.
    try {
      return get(store);
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Derives the name once, then uses it for both the lookup and the create. An existing entity is
   * never recreated; its attributes are passed to TimeSeriesHelper.updateAttributesIfNecessary
   * instead. The string map holds only the attributes that were put, so skipped optional values
   * are simply absent.
   */
  public TimeSeriesEntity getOrCreate(TimeSeriesMetadataStore store) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(attributes);
    String name = type.constructName(attributes);

    // The store takes the attributes keyed by their string names.
    Map<String, String> attributesAsStrings = Maps.newHashMap();
    // Keys use each attribute's toString form, the same form handleHostIdFormatChange uses to read
    // host attributes back from a stored entity.
    for (Map.Entry<TimeSeriesAttribute, String> entry : attributes.entrySet()) {
      attributesAsStrings.put(entry.getKey().toString(), entry.getValue());
    }

    TimeSeriesEntity entity = store.lookupTimeSeriesEntity(type, name);
    if (entity == null) {
      entity = store.createTimeSeriesEntity(type, name, attributesAsStrings);
    } else {
      // The entity exists; update any attributes that have changed.
      TimeSeriesHelper.updateAttributesIfNecessary(store, entity, attributesAsStrings);
    }
    return entity;
  }

  /**
   * Lets an optional Long feed putSkipNullValue. For example, 42L gives "42" and null gives null,
   * so the attribute is skipped.
   */
  private static String safeToString(Long l) {
    if (l == null) {
      return null;
    }
    return Long.toString(l);
  }

  /** Build a user TSEntity all at once **/
  public static TimeSeriesEntity getOrCreateUser(TimeSeriesMetadataStore store, String userName) {
    return (new TimeSeriesEntityBuilder(USER_ENTITY_TYPE))
      .put(USER_NAME_ATTRIBUTE, userName)
      .getOrCreate(store);
  }

  /** Get or create a TS Entity for a user in a pool **/
  public static TimeSeriesEntity getOrCreateYarnPoolUser(TimeSeriesMetadataStore store,
    String serviceName, String poolName, String userName) {
    // Same as getOrCreatePoolUser with the type fixed to the YARN pool-user type.
    return getOrCreatePoolUser(store, YARN_POOL_USER_ENTITY_TYPE, serviceName, poolName, userName);
  }

  /**
   * The caller chooses the pool-user type. It must be long-lived and declare the service, pool and
   * user name attributes, or the constructor or put throws.
   */
  public static TimeSeriesEntity getOrCreatePoolUser(TimeSeriesMetadataStore store,
    TimeSeriesEntityType poolUserType, String serviceName, String poolName, String userName) {
    return (new TimeSeriesEntityBuilder(poolUserType))
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(POOL_NAME_ATTRIBUTE, poolName)
      .put(USER_NAME_ATTRIBUTE, userName)
      .getOrCreate(store);
  }

  /**
   * The rename runs before the builder chain, so getOrCreate finds the entity under its new key
   * and updates it instead of adding a second host entity. Host ID and host name are required;
   * rack ID and cluster ID are optional.
   */
  public static TimeSeriesEntity getOrCreateHost(TimeSeriesMetadataStore store,
    String hostId, String hostName, String rackId, Long clusterId) {
    // Check whether an entity keyed on the legacy host ID format needs to be renamed.
    handleHostIdFormatChange(store, hostId, hostName);

    return (new TimeSeriesEntityBuilder(HOST_ENTITY_TYPE))
      .put(HOST_ID_ATTRIBUTE, hostId)
      .put(HOSTNAME_ATTRIBUTE, hostName)
      .putSkipNullValue(RACK_ID_ATTRIBUTE, rackId)
      .putSkipNullValue(CLUSTER_ID_ATTRIBUTE, safeToString(clusterId))
      .getOrCreate(store);
  }

  /**
   * Unpacks the descriptor into the string-based overload; a null host raises
   * NullPointerException.
   */
  public static TimeSeriesEntity getOrCreateHost(TimeSeriesMetadataStore store, ReadOnlyHostDescriptor host) {
    Preconditions.checkNotNull(host);
    return getOrCreateHost(store, host.getHostId(), host.getName(), host.getRackId(), host.getClusterId());
  }

  /**
   * Worked case with hostId "h-1" and hostName "node1": if an entity already exists under "h-1",
   * nothing happens. If none exists under "h-1" or "node1", nothing happens. If one exists under
   * "node1" and its stored host ID and hostname attributes are equal, it is renamed to "h-1". If
   * those attributes differ, it is left alone.
   */
  private static void handleHostIdFormatChange(TimeSeriesMetadataStore store,
    String hostId, String hostName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(hostName);

    // An entity already keyed by the host ID means any rename has already happened.
    TimeSeriesEntity entity = store.lookupTimeSeriesEntity(HOST_ENTITY_TYPE, hostId);
    if (entity != null) {
      // We already have the host entity keyed on the host ID, we're good.
      return;
    }

    entity = store.lookupTimeSeriesEntity(HOST_ENTITY_TYPE, hostName);
    if (entity == null) {
      // There is no entity keyed on the host ID or on the host name, so
      // there is nothing to rename.
      return;
    }

    // The entity exists, but is keyed on the host name. It is renamed to the host ID
    // only if it was stored in the legacy format, where the host ID attribute equals
    // the host name attribute.
    String legacyIdHostId = entity.getAttributes().get(HOST_ID_ATTRIBUTE.toString());
    String legacyIdHostName = entity.getAttributes().get(HOSTNAME_ATTRIBUTE.toString());
    // StringUtils.equals is null-safe and treats two nulls as equal, so an entity lacking both
    // attributes is also renamed.
    if (StringUtils.equals(legacyIdHostId, legacyIdHostName)) {
      LOG.info("Updating host TSID from host ID " + legacyIdHostId + " to " + hostId);
      store.renameTimeSeriesEntity(entity, hostId);
    }
  }

  /**
   * Uses the same directory type as getOrCreateHostDirectory but attaches the directory to a role
   * name instead of a host ID, so the type must declare both attributes.
   */
  public static TimeSeriesEntity getOrCreateRoleDirectory(TimeSeriesMetadataStore store,
    String path, String roleName) {
    return (new TimeSeriesEntityBuilder(DIRECTORY_ENTITY_TYPE))
      .put(PATH_ATTRIBUTE, path)
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .getOrCreate(store);
  }

  // There are also directories at the host level
  public static TimeSeriesEntity getOrCreateHostDirectory(TimeSeriesMetadataStore store,
    String path, String hostId) {
    // Host-level counterpart of getOrCreateRoleDirectory, keyed by host ID instead of role name.
    return (new TimeSeriesEntityBuilder(DIRECTORY_ENTITY_TYPE))
      .put(PATH_ATTRIBUTE, path)
      .put(HOST_ID_ATTRIBUTE, hostId)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateDisk(TimeSeriesMetadataStore store,
    String deviceName,
    boolean logicalPartition,
    String hostId) {
    // The partition flag is stored as the string "true" or "false".
    return (new TimeSeriesEntityBuilder(DISK_ENTITY_TYPE))
      .put(DEVICE_ATTRIBUTE, deviceName)
      .put(LOGICAL_PARTITION_ATTRIBUTE, Boolean.toString(logicalPartition))
      .put(HOST_ID_ATTRIBUTE, hostId)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateFileSystem(TimeSeriesMetadataStore store,
    String mountPoint,
    String mountOptions,
    String partitionName,
    String hostId,
    @Nullable String filesystemType) {
    // Every value except the filesystem type is required; a null filesystemType just leaves that
    // attribute out.
    return (new TimeSeriesEntityBuilder(FILESYSTEM_ENTITY_TYPE))
      .put(MOUNTPOINT_ATTRIBUTE, mountPoint)
      .put(MOUNTOPTIONS_ATTRIBUTE, mountOptions)
      .put(PARTITION_ATTRIBUTE, partitionName)
      .put(HOST_ID_ATTRIBUTE, hostId)
      .putSkipNullValue(FILESYSTEM_TYPE_ATTRIBUTE, filesystemType)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateNetworkInterface(TimeSeriesMetadataStore store,
    String interfaceName, String hostId) {
    return (new TimeSeriesEntityBuilder(NETWORK_INTERFACE_ENTITY_TYPE))
      .put(INTERFACE_ATTRIBUTE, interfaceName)
      .put(HOST_ID_ATTRIBUTE, hostId)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateRack(TimeSeriesMetadataStore store, String rackId) {
    // A rack entity carries only its rack ID.
    return (new TimeSeriesEntityBuilder(RACK_ENTITY_TYPE))
      .put(RACK_ID_ATTRIBUTE, rackId)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateCluster(TimeSeriesMetadataStore store,
    Long clusterId, String clusterName, String clusterDisplayName, Release version) {
    // Cluster ID and version are converted with toString, so both must be non-null here, unlike
    // the optional cluster ID used for hosts and services.
    return (new TimeSeriesEntityBuilder(CLUSTER_ENTITY_TYPE))
      .put(CLUSTER_ID_ATTRIBUTE, clusterId.toString())
      .put(CLUSTER_NAME_ATTRIBUTE, clusterName)
      .put(CLUSTER_DISPLAY_NAME_ATTRIBUTE, clusterDisplayName)
      .put(VERSION_ATTRIBUTE, version.toString())
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateCluster(TimeSeriesMetadataStore store,
    ReadOnlyClusterDescriptor cluster) {
    // A null descriptor raises NullPointerException before any field is read.
    Preconditions.checkNotNull(cluster);
    return getOrCreateCluster(store, cluster.getId(), cluster.getName(),
      cluster.getDisplayName(), cluster.getVersion());
  }

  public static TimeSeriesEntity getOrCreateRole(TimeSeriesMetadataStore store,
    String roleName, String serviceName, String roleType, String serviceType,
    String hostId, String hostName, String roleConfigGroup, String rackId) {
    // Only the rack ID is optional; every other argument goes through put and must be non-null.
    return (new TimeSeriesEntityBuilder(ROLE_ENTITY_TYPE))
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(ROLE_TYPE_ATTRIBUTE, roleType)
      .put(SERVICE_TYPE_ATTRIBUTE, serviceType)
      .put(HOST_ID_ATTRIBUTE, hostId)
      .put(HOSTNAME_ATTRIBUTE, hostName)
      .put(ROLE_CONFIG_GROUP_DISPLAY_NAME_ATTRIBUTE, roleConfigGroup)
      .putSkipNullValue(RACK_ID_ATTRIBUTE, rackId)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateRole(TimeSeriesMetadataStore store,
    ReadOnlyRoleDescriptor role, ReadOnlyServiceDescriptor service, ReadOnlyHostDescriptor host) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(host);

    // The role config group display name is looked up through the service.
    String roleConfigGroupDisplayName = service.getRoleConfigDisplayNameFromRole(role.getName());
    return getOrCreateRole(store, role.getName(), service.getName(),
      role.getRoleType(), service.getServiceType(), host.getHostId(),
      host.getName(), roleConfigGroupDisplayName, host.getRackId());
  }

  public static TimeSeriesEntity getOrCreateService(TimeSeriesMetadataStore store,
    String serviceName, String serviceDisplayName, String serviceType,
    Long clusterId) {
    // Cluster ID is optional; when it is null, safeToString and putSkipNullValue leave it off the
    // service entity.
    return (new TimeSeriesEntityBuilder(SERVICE_ENTITY_TYPE))
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(SERVICE_DISPLAY_NAME_ATTRIBUTE, serviceDisplayName)
      .put(SERVICE_TYPE_ATTRIBUTE, serviceType)
      .putSkipNullValue(CLUSTER_ID_ATTRIBUTE, safeToString(clusterId))
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateService(TimeSeriesMetadataStore store,
    ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    // Unpacks the descriptor into the string-based overload.
    return getOrCreateService(store, service.getName(), service.getDisplayName(),
      service.getServiceType(), service.getClusterId());
  }

  /**
   * Derives the region entity name from the two values without a builder or store, so callers can
   * form the key without creating anything.
   */
  public static String getHRegionName(String serviceName, String regionName) {
    return HREGION_ENTITY_TYPE.constructName(serviceName, regionName);
  }

  public static TimeSeriesEntity getOrCreateHRegion(TimeSeriesMetadataStore store,
    String serviceName, String roleName, String namespaceName, String tableName,
    String regionName, Instant regionStartTime) {
    // Namespace name is optional. The region start time is stored as epoch milliseconds in
    // decimal, so regionStartTime must be non-null.
    return new TimeSeriesEntityBuilder(HREGION_ENTITY_TYPE)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .putSkipNullValue(HNAMESPACE_NAME_ATTRIBUTE, namespaceName)
      .put(HTABLE_NAME_ATTRIBUTE, tableName)
      .put(HREGION_NAME_ATTRIBUTE, regionName)
      .put(HREGION_START_TIME_MS_ATTRIBUTE, Long.toString(regionStartTime.getMillis()))
      .getOrCreate(store);
  }

  /**
   * Computes only the table entity name, with no store access.
   */
  public static String getHTableName(String serviceName, String tableName) {
    return HTABLE_ENTITY_TYPE.constructName(serviceName, tableName);
  }

  public static TimeSeriesEntity getOrCreateHTable(TimeSeriesMetadataStore store,
    String serviceName, String namespaceName, String tableName,
    boolean isSystemTable) {
    // Namespace name is optional; the system-table flag is stored as "true" or "false".
    return new TimeSeriesEntityBuilder(HTABLE_ENTITY_TYPE)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .putSkipNullValue(HNAMESPACE_NAME_ATTRIBUTE, namespaceName)
      .put(HTABLE_NAME_ATTRIBUTE, tableName)
      .put(SYSTEM_TABLE_ATTRIBUTE, Boolean.toString(isSystemTable))
      .getOrCreate(store);
  }

  public static String getHNamespaceName(String serviceName, String namespaceName) {
    // Unlike the other name helpers, this passes a map. ImmutableMap.of rejects null values, so
    // both arguments must be non-null.
    return HNAMESPACE_ENTITY_TYPE.constructName(ImmutableMap.of(
      SERVICE_NAME_ATTRIBUTE, serviceName,
      HNAMESPACE_NAME_ATTRIBUTE, namespaceName));
  }

  public static TimeSeriesEntity getOrCreateHNamespace(TimeSeriesMetadataStore store,
    String serviceName, String namespaceName) {
    // Both values are required here, unlike the optional namespace attribute on tables and
    // regions.
    return new TimeSeriesEntityBuilder(HNAMESPACE_ENTITY_TYPE)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(HNAMESPACE_NAME_ATTRIBUTE, namespaceName)
      .getOrCreate(store);
  }

  public static String getHBaseReplicationPeerName(String serviceName, String peerId) {
    // Derives the peer entity name from the service name and peer ID only; the cluster key is not
    // involved.
    return HBASE_REPLICATION_PEER_ENTITY_TYPE.constructName(serviceName, peerId);
  }

  public static TimeSeriesEntity getOrCreateHBaseReplicationPeer(TimeSeriesMetadataStore store,
    String serviceName, String peerId, String clusterKey) {
    // All three values are required.
    return new TimeSeriesEntityBuilder(HBASE_REPLICATION_PEER_ENTITY_TYPE)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(HBASE_REPLICATION_PEER_ID_ATTRIBUTE, peerId)
      .put(HBASE_REPLICATION_PEER_CLUSTERKEY_ATTRIBUTE, clusterKey)
      .getOrCreate(store);
  }

  public static String getHBaseRegionServerReplicationPeerName(String roleName, String peerId) {
    // Keyed by role name and peer ID; the service name is not part of this derived name.
    return HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE.constructName(roleName, peerId);
  }

  public static TimeSeriesEntity getOrCreateHBaseRegionServerReplicationPeer(TimeSeriesMetadataStore store,
    String serviceName, String roleName, String peerId) {
    // All three values are required.
    return new TimeSeriesEntityBuilder(HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .put(HBASE_REPLICATION_PEER_ID_ATTRIBUTE, peerId)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateYarnPool(TimeSeriesMetadataStore store,
    String serviceName, String schedulerType, String poolName) {
    // The pool name is written to both the pool and queue attributes, so the two always match for
    // YARN pools.
    return new TimeSeriesEntityBuilder(YARN_POOL_ENTITY_TYPE)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(SCHEDULER_TYPE_ATTRIBUTE, schedulerType)
      .put(POOL_NAME_ATTRIBUTE, poolName)
      .put(QUEUE_NAME_ATTRIBUTE, poolName)
      .getOrCreate(store);
  }

  /** Get or create an Impala pool. **/
  public static TimeSeriesEntity getOrCreateImpalaPool(TimeSeriesMetadataStore store,
    String serviceName, String poolName) {
    // Only the service and pool names are stored, with no scheduler type.
    return new TimeSeriesEntityBuilder(IMPALA_POOL_ENTITY_TYPE)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(POOL_NAME_ATTRIBUTE, poolName)
      .getOrCreate(store);
  }

  /**
   * Get or create the solr collection entity
   **/
  public static TimeSeriesEntity getOrCreateSolrCollection(TimeSeriesMetadataStore store,
     String serviceName, String collectionName) {
    // Both names are required.
    return (new TimeSeriesEntityBuilder(SOLR_COLLECTION_ENTITY_TYPE))
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(SOLR_COLLECTION_NAME_ATTRIBUTE, collectionName)
      .getOrCreate(store);
  }

  /**
   * Get or create the solr shard entity of the given collection
   **/
  public static TimeSeriesEntity getOrCreateSolrShard(TimeSeriesMetadataStore store,
    String serviceName, String collectionName, String shardName) {
    // The collection name is repeated on the shard, so the type needs it alongside the shard name.
    return (new TimeSeriesEntityBuilder(SOLR_SHARD_ENTITY_TYPE))
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(SOLR_COLLECTION_NAME_ATTRIBUTE, collectionName)
      .put(SOLR_SHARD_NAME_ATTRIBUTE, shardName)
      .getOrCreate(store);
  }

  /**
   * Get or create the solr replica entity of the given collection and shard
   **/
  public static TimeSeriesEntity getOrCreateSolrReplica(TimeSeriesMetadataStore store,
     String serviceName, String collectionName, String shardName,
     String replicaName, String roleName) {
    // Every value is required, including the role name of the hosting role.
    return (new TimeSeriesEntityBuilder(SOLR_REPLICA_ENTITY_TYPE))
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(SOLR_COLLECTION_NAME_ATTRIBUTE, collectionName)
      .put(SOLR_SHARD_NAME_ATTRIBUTE, shardName)
      .put(SOLR_REPLICA_NAME_ATTRIBUTE, replicaName)
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateFlumeSource(TimeSeriesMetadataStore store,
    String serviceName, String roleName, String componentName, String agentName) {
    // Agent name is optional here but required for the tier types below. The order of puts has no
    // effect because attributes are held in a map.
    return (new TimeSeriesEntityBuilder(FLUME_SOURCE_ENTITY_TYPE))
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .put(FLUME_COMPONENT_ATTRIBUTE, componentName)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .putSkipNullValue(AGENT_NAME_ATTRIBUTE, agentName)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateFlumeChannel(TimeSeriesMetadataStore store,
    String serviceName, String roleName, String componentName, String agentName) {
    // Same attribute set as the Flume source, with a different entity type.
    return (new TimeSeriesEntityBuilder(FLUME_CHANNEL_ENTITY_TYPE))
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .put(FLUME_COMPONENT_ATTRIBUTE, componentName)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .putSkipNullValue(AGENT_NAME_ATTRIBUTE, agentName)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateFlumeSink(TimeSeriesMetadataStore store,
    String serviceName, String roleName, String componentName, String agentName) {
    // Same attribute set as the Flume source and channel, with a different entity type.
    return (new TimeSeriesEntityBuilder(FLUME_SINK_ENTITY_TYPE))
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .put(SERVICE_NAME_ATTRIBUTE, serviceName)
      .put(FLUME_COMPONENT_ATTRIBUTE, componentName)
      .putSkipNullValue(AGENT_NAME_ATTRIBUTE, agentName)
      .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateFlumeSourceTier(TimeSeriesMetadataStore store,
    String serviceName, String componentName, String agentName) {
      // Tier entities carry no role name, and every value, including the agent name, is required.
      return (new TimeSeriesEntityBuilder(FLUME_SOURCE_TIER_ENTITY_TYPE))
        .put(SERVICE_NAME_ATTRIBUTE, serviceName)
        .put(FLUME_COMPONENT_ATTRIBUTE, componentName)
        .put(AGENT_NAME_ATTRIBUTE, agentName)
        .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateFlumeChannelTier(TimeSeriesMetadataStore store,
    String serviceName, String componentName, String agentName) {
      // Same attributes as the source tier, with a different entity type.
      return (new TimeSeriesEntityBuilder(FLUME_CHANNEL_TIER_ENTITY_TYPE))
        .put(SERVICE_NAME_ATTRIBUTE, serviceName)
        .put(FLUME_COMPONENT_ATTRIBUTE, componentName)
        .put(AGENT_NAME_ATTRIBUTE, agentName)
        .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateFlumeSinkTier(TimeSeriesMetadataStore store,
    String serviceName, String componentName, String agentName) {
      // Same attributes as the source tier, with a different entity type.
      return (new TimeSeriesEntityBuilder(FLUME_SINK_TIER_ENTITY_TYPE))
        .put(SERVICE_NAME_ATTRIBUTE, serviceName)
        .put(FLUME_COMPONENT_ATTRIBUTE, componentName)
        .put(AGENT_NAME_ATTRIBUTE, agentName)
        .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateHdfsCachePool(TimeSeriesMetadataStore store,
    String serviceName, String nameserviceName, String poolName, String groupName, String ownerName) {
      // Nameservice and group name are optional; the service, pool and owner names are required.
      return (new TimeSeriesEntityBuilder(HDFS_CACHE_POOL_ENTITY_TYPE))
        .put(SERVICE_NAME_ATTRIBUTE, serviceName)
        .putSkipNullValue(NAMESERVICE_NAME_ATTRIBUTE, nameserviceName)
        .put(POOL_NAME_ATTRIBUTE, poolName)
        .putSkipNullValue(GROUP_NAME_ATTRIBUTE, groupName)
        .put(OWNER_NAME_ATTRIBUTE, ownerName)
        .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateHdfsCacheDirective(TimeSeriesMetadataStore store,
    String serviceName, String nameserviceName, long cacheId, String poolName, String path, boolean isExpired) {
      // The cache ID is stored in decimal and the expiry flag as "true" or "false". Only the
      // nameservice name may be null.
      return (new TimeSeriesEntityBuilder(HDFS_CACHE_DIRECTIVE_ENTITY_TYPE))
        .put(SERVICE_NAME_ATTRIBUTE, serviceName)
        .putSkipNullValue(NAMESERVICE_NAME_ATTRIBUTE, nameserviceName)
        .put(CACHE_ID_ATTRIBUTE, Long.toString(cacheId))
        .put(POOL_NAME_ATTRIBUTE, poolName)
        .put(PATH_ATTRIBUTE, path)
        .put(EXPIRED_ATTRIBUTE, Boolean.toString(isExpired))
        .getOrCreate(store);
  }

  public static TimeSeriesEntity getOrCreateTimeSeriesTable(TimeSeriesMetadataStore store,
    String roleName, String roleType, String hostId, String hostname,
    String applicationName, LDBTimeSeriesRollup rollup, String tableName, String path) {
    // All values are required. The rollup is stored through its toString form, so a null rollup
    // raises NullPointerException.
    return (new TimeSeriesEntityBuilder(TIME_SERIES_TABLE_ENTITY_TYPE))
      .put(ROLE_NAME_ATTRIBUTE, roleName)
      .put(ROLE_TYPE_ATTRIBUTE, roleType)
      .put(HOST_ID_ATTRIBUTE, hostId)
      .put(HOSTNAME_ATTRIBUTE, hostname)
      .put(TIME_SERIES_APPLICATION_NAME_ATTRIBUTE, applicationName)
      .put(ROLLUP_ATTRIBUTE, rollup.toString())
      .put(TIME_SERIES_TABLE_NAME_ATTRIBUTE, tableName)
      .put(PATH_ATTRIBUTE, path)
      .getOrCreate(store);
  }
}
