/*
 * Finds a time series entity in a metadata store by building its name from an entity type plus
 * either an attribute map or an ordered list of name parts. Each instance holds exactly one of the
 * two inputs, and get uses whichever is set to choose how the type builds the name before the
 * store lookup. safeGet wraps get and turns any exception into null. The static helpers create a
 * one-shot retriever with the part order each entity type expects and call get, so their failures
 * reach the caller.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Utility methods for fetching {@link TimeSeriesEntity} instances from a
 * {@link TimeSeriesMetadataStore}.
 */
public class TimeSeriesEntityRetriever {
  /** The TimeSeriesEntityType of the entity we want. */
  private final TimeSeriesEntityType type;
  /** The attributes that will be passed to the type to create the name. */
  private final Map<String, String> attributes;
  /** 
   * The strings that will be passed to the type (as a case insensitive 
   * name) in order to construct the name.
   */ 
  private final String[] nameParts;
  
  /**
   * Use the provided attributes to build a name for the <code>type</code> and
   * retrieve an entity from the metadata store.
   */
  public TimeSeriesEntityRetriever(TimeSeriesEntityType type, Map<String, String> attributes) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(attributes);
    this.type = type;
    this.attributes = attributes;
    // Leaving nameParts null is what makes get choose attribute-based naming. The second
    // constructor leaves attributes null instead, so every instance has exactly one of the two
    // set.
    this.nameParts = null;
  }
  
  /**
   * Use the provided name parts to build a name for the <code>type</code> and
   * retrieve an entity from the metadata store.
   */
  public TimeSeriesEntityRetriever(TimeSeriesEntityType type, String... nameParts) {
    Preconditions.checkNotNull(type);
    // Only the array itself is checked, so individual parts may be null. getRoleDirectory and
    // getHostDirectory depend on this to leave one slot of the directory name empty.
    Preconditions.checkNotNull(nameParts);
    this.type = type;
    this.nameParts = nameParts;
    this.attributes = null;
  }
  
  /**
   * Retrieve the entity from the metadata store. Exceptions raised while
   * constructing the name or looking up the entity are passed on.
   */
  public TimeSeriesEntity get(TimeSeriesMetadataStore store) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(type);
    // The constructors already guarantee this. A failure here raises IllegalStateException, which
    // safeGet turns into null like any other exception.
    Preconditions.checkState(
        attributes != null || 
        nameParts != null
    );
    
    // Map mode uses constructNameCaseSensitive, while part mode uses constructName, so the same
    // values can produce different names depending on which constructor was used. A name that does
    // not match any stored entity gives whatever lookupTimeSeriesEntity returns for "not found",
    // not an exception.
    if (null == nameParts) {
      return store.lookupTimeSeriesEntity(type, type.constructNameCaseSensitive(attributes));
    } else {
      return store.lookupTimeSeriesEntity(type, type.constructName(nameParts));
    }
  }
  
  /**
   * Retrieve the entity from the metadata store. Return null if a TimeSeriesEntity 
   * could not be derived or retrieved from the metadata store.
   */
  public TimeSeriesEntity safeGet(TimeSeriesMetadataStore store) {
    // Catching Exception also covers the NullPointerException from a null store and the
    // precondition failures inside get, so those cases return null as well. Errors are not
    // Exceptions and still propagate.
    try {
      return get(store);
    } catch (Exception ex) {
      //
      // Any failure while constructing the name or looking up the entity
      // is reported to the caller as a missing entity.
      //
      return null;
    }
  }
  
  //
  // Convenience helpers for the common entity types.
  //
  
  public static TimeSeriesEntity getHost(TimeSeriesMetadataStore store, String hostId) {
    // Every helper checks its own arguments first and then calls get, not safeGet. Naming or
    // lookup exceptions therefore reach the caller instead of becoming null.
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(hostId);
    
    // A host name has a single part, the host id.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.HOST_ENTITY_TYPE, hostId
    ).get(store);
  }

  public static TimeSeriesEntity getRoleDirectory(TimeSeriesMetadataStore store, String path, 
      String roleName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(roleName);
    
    // Directory names are positional: host slot, role slot, then path. A role directory passes
    // null in the host slot. For example, getRoleDirectory(store, "/data", "r1") builds parts
    // (null, "r1", "/data").
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.DIRECTORY_ENTITY_TYPE, null, roleName, path
    ).get(store);
  }
  
  public static TimeSeriesEntity getHostDirectory(TimeSeriesMetadataStore store, String path, 
      String hostId) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(hostId);
    
    // This mirrors getRoleDirectory with the role slot null: getHostDirectory(store, "/data",
    // "h1") builds ("h1", null, "/data").
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.DIRECTORY_ENTITY_TYPE, hostId, null, path
    ).get(store);
  }
  
  public static TimeSeriesEntity getDisk(TimeSeriesMetadataStore store, 
      String deviceName, String hostId) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(deviceName);
    Preconditions.checkNotNull(hostId);
    
    // The host id goes first even though it is the last parameter. getFileSystem and
    // getNetworkInterface reorder their arguments the same way.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.DISK_ENTITY_TYPE, hostId, deviceName
    ).get(store);
  }

  public static TimeSeriesEntity getFileSystem(TimeSeriesMetadataStore store, 
      String mountPoint, String hostId) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(mountPoint);
    Preconditions.checkNotNull(hostId);
    
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.FILESYSTEM_ENTITY_TYPE, hostId, mountPoint
    ).get(store);
  }
  
  public static TimeSeriesEntity getNetworkInterface(TimeSeriesMetadataStore store, 
      String interfaceName, String hostId) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(interfaceName);
    Preconditions.checkNotNull(hostId);
    
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE, hostId, interfaceName
    ).get(store);
  }
  
  public static TimeSeriesEntity getRole(TimeSeriesMetadataStore store, String roleName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(roleName);
    
    // Role, service and cluster names are each built from a single part taken as given.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.ROLE_ENTITY_TYPE, roleName
    ).get(store);
  }
  
  public static TimeSeriesEntity getService(TimeSeriesMetadataStore store, 
      String serviceName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(serviceName);
    
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.SERVICE_ENTITY_TYPE, serviceName
    ).get(store);
  }
  
  public static TimeSeriesEntity getCluster(TimeSeriesMetadataStore store, 
      String clusterId) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(clusterId);
    
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.CLUSTER_ENTITY_TYPE, clusterId
    ).get(store);
  }
  
  public static TimeSeriesEntity getHTable(TimeSeriesMetadataStore store, 
      String serviceName, String tableName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(tableName);
    
    // Table names keep the parameter order, with the service name before the table name.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.HTABLE_ENTITY_TYPE, serviceName, tableName
    ).get(store);
  }
  
  public static TimeSeriesEntity getSolrShard(TimeSeriesMetadataStore store, 
      String serviceName, String collectionName, String shardName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(collectionName);
    Preconditions.checkNotNull(shardName);
    
    // Parts run from the outermost container inward: service, collection, shard. getSolrReplica
    // adds the replica name as a fourth part.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.SOLR_SHARD_ENTITY_TYPE, serviceName, collectionName, shardName
    ).get(store);
  }
  
  public static TimeSeriesEntity getSolrReplica(TimeSeriesMetadataStore store, 
      String serviceName, String collectionName, String shardName, 
      String replicaName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(collectionName);
    Preconditions.checkNotNull(shardName);
    Preconditions.checkNotNull(replicaName);
    
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.SOLR_REPLICA_ENTITY_TYPE, serviceName, collectionName, 
        shardName, replicaName
    ).get(store);
  }
  
  public static TimeSeriesEntity getFlumeSource(TimeSeriesMetadataStore store,
      String roleName, String componentName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(componentName);
    
    // Flume component names are built from the role name and the component name in parameter
    // order. The channel and sink helpers do the same with their own entity types.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE, roleName, componentName
    ).get(store);
  }

  public static TimeSeriesEntity getFlumeChannel(TimeSeriesMetadataStore store,
      String roleName, String componentName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(componentName);
    
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE, roleName, componentName
    ).get(store);
  }
  
  public static TimeSeriesEntity getFlumeSink(TimeSeriesMetadataStore store,
      String roleName, String componentName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(componentName);
    
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.FLUME_SINK_ENTITY_TYPE, roleName, componentName
    ).get(store);
  }
  
  public static TimeSeriesEntity getFlumeSourceTier(TimeSeriesMetadataStore store,
      String serviceName, String componentName, String agentName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(componentName);
    Preconditions.checkNotNull(agentName);
    
    // The agent name goes before the component name, the reverse of the parameter order. For
    // example, getFlumeSourceTier(store, "svc", "src1", "agentA") builds ("svc", "agentA",
    // "src1").
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.FLUME_SOURCE_TIER_ENTITY_TYPE, serviceName, agentName, componentName
    ).get(store);
  }

  public static TimeSeriesEntity getFlumeChannelTier(TimeSeriesMetadataStore store,
      String serviceName, String componentName, String agentName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(componentName);
    Preconditions.checkNotNull(agentName);
    
    // The same reordering as getFlumeSourceTier: service, then agent, then component.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.FLUME_CHANNEL_TIER_ENTITY_TYPE, serviceName, agentName, componentName
    ).get(store);
  }
  
  public static TimeSeriesEntity getFlumeSinkTier(TimeSeriesMetadataStore store,
      String serviceName, String componentName, String agentName) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(componentName);
    Preconditions.checkNotNull(agentName);
    
    // The same part order as the other two tier helpers, under the sink-tier entity type.
    return new TimeSeriesEntityRetriever(
        MonitoringTypes.FLUME_SINK_TIER_ENTITY_TYPE, serviceName, agentName, componentName
    ).get(store);
  }
}
