package com.wellerix.cmon.firehose.polling.hbase;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that fetches the HNamespaces, HTables, HRegions and replication peers and updates their
 * entities in the tstore, along with the HTable region counts.
 */
public class TableAndRegionInfoFetcher extends AbstractHConnectionClientTask {

  private static final Logger LOG = LoggerFactory.getLogger(TableAndRegionInfoFetcher.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final TimeSeriesHelper tsHelper;

  /**
   * A map of (ipAddress, hostname -> region server descriptors)
   */
  @VisibleForTesting
  protected final IpAndHostnameKeyedStore<ReadOnlyRoleDescriptor> regionServersStatus;

  private static class PollerRegionInfo {
    /**
     * The region info used to build the HRegion entity (in the TS store)
     */
    HRegionInfo regionInfo;
    /**
     * This object is used for the HRegion entity (in the TS store)
     */
    HTableDescriptor tableInfo;
  }

  private static class ActiveHBaseInfo {

    // All info seen during the current iteration must be a key in one of these maps.

    // Map (HRegion entity name -> HRegionInfo). The entity name encodes the table name
    Map<String, PollerRegionInfo> regionsInfo = Maps.newHashMap();

    // Map (HTable entity name -> HTableDescriptor)
    Map<String, HTableDescriptor> tablesInfo = Maps.newHashMap();

    // Map (HNamespace entity name -> namespace)
    Map<String, String> namespacesMap = Maps.newHashMap();
    Map<String, String> replicationPeersMap = Maps.newHashMap();
  }

  private boolean fetchReplicationInformation;

  public TableAndRegionInfoFetcher(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service, CMONConfiguration config, TimeSeriesStore tstore,
      HBaseConnectionManager connectionManager, boolean fetchReplicationInformation) {
    super(descriptor, service, config, tstore, connectionManager);

    // Run once per task; the helper reaches the store that the entity updates and stale-entity
    // deletes below write to.
    tsHelper = new TimeSeriesHelper(tstore);
    regionServersStatus = new IpAndHostnameKeyedStore<ReadOnlyRoleDescriptor>();

    // The region server lookup is built only here, so region servers added to the service later
    // are not known until a new task is made. Each host is keyed by both IP address and hostname,
    // so either form reported by the client will resolve.
    for (ReadOnlyRoleDescriptor regionServer : ReadOnlyScmDescriptorPlus.getRolesByType(service,
        "REGIONSERVER")) {
      ReadOnlyHostDescriptor host = descriptor.getHost(regionServer);
      regionServersStatus.put(host.getIpAddress(), host.getName(), regionServer);
    }

    this.fetchReplicationInformation = fetchReplicationInformation;
  }

  @Override
  public void doWork(ImmutableMap<String, String> hbaseConf, HConnection connection)
      throws Exception {

    checkNotNull(hbaseConf);
    checkNotNull(connection);

    // Everything is fetched before any entity is touched. If listing fails, the exception leaves
    // doWork before any stale-entity deletion, so an outage does not wipe the stored entities.
    ActiveHBaseInfo pollerInfo =
        getActiveHBaseInfo(connection, hbaseConf, service.getName());
    // Namespaces and regions are written before tables, because the table region counts come from
    // the region pass.
    updateNamespaces(service.getName(), pollerInfo.namespacesMap);
    Map<String, Integer> tableToRegionCount =
        updateRegions(service.getName(), pollerInfo.regionsInfo, connection);
    updateTables(service.getName(), tableToRegionCount, pollerInfo.tablesInfo);
    updateReplicationPeers(service.getName(), pollerInfo.replicationPeersMap);

  }

  /**
   * Iterates over all the given HTableInfo and adds or updates the entity for each one, along with
   * the corresponding metrics.
   *
   * @param tablesInfo The info necessary for each of the HTable entities
   */
  private void updateTables(String serviceName, Map<String, Integer> tableToRegionCount,
      Map<String, HTableDescriptor> tablesInfo) {
    checkNotNull(serviceName);
    checkNotNull(tablesInfo);

    // Deletes old table entities that are not among the current ones
    tsHelper.deleteOldEntitiesWithinService(serviceName, tablesInfo.keySet(),
        MonitoringTypes.HTABLE_ENTITY_TYPE.getCategory());

    Instant writeTime = Instant.now();
    List<WriteEntry<MetricEnum>> writeEntries = Lists.newArrayList();
    // The table entity is looked up by the short table name, which is also the key in
    // tableToRegionCount. A table with no counted regions (disabled, or every region skipped) is
    // written with REGIONS = 0.
    for (HTableDescriptor tableInfo : tablesInfo.values()) {
      TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateHTable(tsHelper.getTimeSeriesStore(),
          serviceName, tableInfo.getNamespace(), tableInfo.getNameAsString(),
          tableInfo.isSystemTable());
      Integer count = tableToRegionCount.get(tableInfo.getNameAsString());

      // All tables share a single write time and are sent in one bulk write.
      writeEntries.add(new WriteEntry<MetricEnum>(entity, writeTime, ImmutableMap.of(
          MetricEnum.REGIONS, count == null ? 0D : count.doubleValue())));
    }

    tsHelper.getTimeSeriesStore().writeBulk(writeEntries);
  }

  /**
   * It iterates over all the given regions info and creates the entity for each one. It also
   * calculates the tableRegionCount map.
   *
   * @param regionsInfo Map (HRegion entity name -> its HRegionInfo)
   * @return A map (table_name -> number of regions encountered)
   */
  private Map<String, Integer> updateRegions(String serviceName,
      Map<String, PollerRegionInfo> regionsInfo, HConnection connection) {
    checkNotNull(serviceName);
    checkNotNull(regionsInfo);
    checkNotNull(connection);

    Map<String, Integer> tableRegionCount = Maps.newHashMap();

    // Deletes old region entities that are not among the current ones
    tsHelper.deleteOldEntitiesWithinService(serviceName, regionsInfo.keySet(),
        MonitoringTypes.HREGION_ENTITY_TYPE.getCategory());

    // Tables are counted per region even when updateOrCreateRegion skips the entity, so the count
    // is regions listed, not regions stored. For example, three regions of table t give t -> 3,
    // even if one host is unknown.
    for (PollerRegionInfo regionInfo : regionsInfo.values()) {
      updateOrCreateRegion(serviceName, regionInfo, connection);
      String tableName = regionInfo.tableInfo.getNameAsString();
      Integer count = tableRegionCount.get(tableName);
      if (count == null) {
        count = 0;
      }
      // The pre-increment puts the value after adding one, so the first region of a table stores
      // 1.
      tableRegionCount.put(tableName, ++count);
    }

    return tableRegionCount;
  }

  /**
   * Creates an HRegionEntity with the given info and adds it to the tstore.
   *
   * @param pollerInfo contains the region and table info
   */
  private void updateOrCreateRegion(String serviceName, PollerRegionInfo pollerInfo,
      HConnection connection) {

    checkNotNull(serviceName);
    checkNotNull(pollerInfo);
    checkNotNull(connection);

    // The lookup goes through the table name and its string form, with the region info.
    String hostname =
        connection.safeGetRegionHost(pollerInfo.tableInfo.getName(),
            pollerInfo.tableInfo.getNameAsString(), pollerInfo.regionInfo);

    // if HBase client cannot determine region hostname
    if ("__CM_UNKNOWN_HOSTNAME__".equals(hostname)) {
      return;
    }

    TimeSeriesEntity roleEntity = getRegionServerRoleEntity(hostname);

    // A region entity needs its hosting role entity as a parent, so regions on hosts that are not
    // region servers of this service are only logged. The throttled logger limits these repeats to
    // one per 15 minutes.
    if (roleEntity != null) {
      TimeSeriesEntityBuilder.getOrCreateHRegion(tsHelper.getTimeSeriesStore(),
      serviceName, roleEntity.getName(), pollerInfo.tableInfo.getNamespace(),
      pollerInfo.tableInfo.getNameAsString(),
      pollerInfo.regionInfo.getEncodedRegionName(), Instant.now());
    } else {
      THROTTLED_LOG.info("Couldn't find role for region {}, on host " + hostname,
          pollerInfo.regionInfo.getRegionNameStr());
    }
  }

  /**
   * Returns the role entity of the region server on the given host from the tstore.
   *
   * If null there's no region server known for the host.
   */
  private TimeSeriesEntity getRegionServerRoleEntity(String hostname) {
    checkNotNull(hostname);

    ReadOnlyRoleDescriptor regionserver = regionServersStatus.get(hostname);
    if (regionserver == null) {
      THROTTLED_LOG.info("Couldn't find region server for host " + hostname);
      return null;
    }

    // Returns the existing role entity, or creates it if it is not yet in the store.
    return TimeSeriesEntityBuilder.getOrCreateRole(tstore, regionserver, service,
        descriptor.getHost(regionserver));
  }

  /**
   * Iterates over all the given namespace entity names and creates the entities in tstore
   * for each one.
   */
  private void updateNamespaces(String serviceName, Map<String, String> currentNamespaceMap) {

    checkNotNull(currentNamespaceMap);
    checkNotNull(serviceName);

    // Deletes old namespace entities that are not among the current ones
    tsHelper.deleteOldEntitiesWithinService(serviceName, currentNamespaceMap.keySet(),
        MonitoringTypes.HNAMESPACE_ENTITY_TYPE.getCategory());

    // Keys are entity names, used for the stale-entity delete. Values are raw namespace names,
    // used to create the entities. Several tables in one namespace collapse to a single key.
    for (String namespace : currentNamespaceMap.values()) {
      TimeSeriesEntityBuilder.getOrCreateHNamespace(tsHelper.getTimeSeriesStore(), serviceName,
          namespace);
    }
  }

  /**
   * Retrieves info (how is better described in {@link ActiveHBaseInfo}) for regions, tables and
   * namespaces through the HBaseAdmin API, and optionally the replication peers.
   */
  private ActiveHBaseInfo getActiveHBaseInfo(HConnection connection,
      ImmutableMap<String, String> hbaseConf, String serviceName) throws IOException {

    checkNotNull(hbaseConf);
    checkNotNull(serviceName);

    ActiveHBaseInfo ret = new ActiveHBaseInfo();
    HBaseAdmin admin = null;
    try {
      admin = connection.getAdmin();
      // System tables are listed too; they are later marked through isSystemTable.
      boolean includeInternalTables = true;

      HTableDescriptor[] tableInfos = admin.listTables(includeInternalTables);

      for (HTableDescriptor tableInfo : tableInfos) {
        // Every listed table is recorded, including disabled ones, so disabled tables keep their
        // entity and get a region count of 0.
        String tableEntityName = TimeSeriesEntityBuilder.getHTableName(serviceName, tableInfo.getNameAsString());
        ret.tablesInfo.put(tableEntityName, tableInfo);

        HTable table = getHTable(tableInfo, CdhContext.getCurrentContext().
                                              getHbaseFactory(), hbaseConf, connection);

        try {
          // A table without a namespace adds no namespace entity.
          if (tableInfo.getNamespace() != null) {
            String namespaceEntityName =
                TimeSeriesEntityBuilder.getHNamespaceName(serviceName, tableInfo.getNamespace());
            ret.namespacesMap.put(namespaceEntityName, tableInfo.getNamespace());
          }

          // This runs inside the try, so the table handle opened above is still closed by the
          // finally block when the loop continues.
          if (admin.isTableDisabled(tableInfo.getName())) {
            // regions of disabled tables are skipped
            continue;
          }

          for (HRegionInfo region : table.getRegions()) {
            PollerRegionInfo pollerInfo = new PollerRegionInfo();
            pollerInfo.regionInfo = region;
            pollerInfo.tableInfo = tableInfo;

            String regionEntityName =
                TimeSeriesEntityBuilder.getHRegionName(serviceName, region.getEncodedRegionName()).intern();
            ret.regionsInfo.put(regionEntityName, pollerInfo);
          }
        } finally {
          // Each table handle is closed after its own iteration, not kept for the whole listing.
          IOUtils.closeQuietly(table);
        }
      }
    } finally {
      IOUtils.closeQuietly(admin);
    }

    // When replication fetching is off, the peer map stays empty. updateReplicationPeers then
    // deletes every existing peer entity of this service.
    if (fetchReplicationInformation) {
      // get replication peers
      HBaseReplicationAdmin replicationAdmin = null;
      try {
        // This is a separate client built from the configuration, not from the shared connection,
        // so it is closed on its own.
        replicationAdmin = CdhContext.getCurrentContext().getHbaseFactory().createReplicationAdmin(hbaseConf);

        Map<String, String> replicationPeers = replicationAdmin.listPeers();

        ret.replicationPeersMap.putAll(replicationPeers);
      } finally {
        IOUtils.closeQuietly(replicationAdmin);
      }
    }

    return ret;
  }

  private void updateReplicationPeers(String serviceName, Map<String, String> peersMap) {

    checkNotNull(serviceName);
    checkNotNull(peersMap);

    // Deletes run before creation, so a peer that was just listed is never removed in the same
    // pass.
    deleteInactiveHBasePeerEntities(serviceName, peersMap);
    deleteInactiveRegionServerPeerEntities(serviceName, peersMap);

    // Update HBase Replication Peer and HBase Region Server Replication Peer entities
    for (Entry<String, String> peer : peersMap.entrySet()) {
      TimeSeriesEntityBuilder.getOrCreateHBaseReplicationPeer(tstore, serviceName, peer.getKey(),
        peer.getValue());

      // Every known region server gets an entity for every peer, whatever its actual replication
      // state. There are peers × region servers entities in total.
      for (ReadOnlyRoleDescriptor regionServer : regionServersStatus.values()) {
        TimeSeriesEntityBuilder.getOrCreateHBaseRegionServerReplicationPeer(tstore,
          regionServer.getServiceName(), regionServer.getName(),
          peer.getKey());
      }
    }
  }

  /**
   * Delete inactive replication peer entities of the HBase service.
   */
  private void deleteInactiveHBasePeerEntities(String serviceName, Map<String, String> peersMap) {

    checkNotNull(serviceName);
    checkNotNull(peersMap);

    Set<String> peerNames = Sets.newHashSet();
    for (Entry<String, String> peer : peersMap.entrySet()) {
      peerNames.add(TimeSeriesEntityBuilder.getHBaseReplicationPeerName(serviceName,
        peer.getKey()));
    }

    // Deletes old peer entities that are not among the current ones
    tsHelper.deleteOldEntitiesWithinService(serviceName, peerNames,
        MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.getCategory());
  }

  /**
   * Delete inactive replication peer entities of the region servers.
   */
  private void deleteInactiveRegionServerPeerEntities(String serviceName, Map<String, String> peersMap) {

    checkNotNull(serviceName);
    checkNotNull(peersMap);

    // These names must be built the same way as the ones created in updateReplicationPeers, or
    // live entities would be deleted on every poll.
    Set<String> regionServerPeerNames = Sets.newHashSet();
    for (Entry<String, String> peer : peersMap.entrySet()) {
      for (ReadOnlyRoleDescriptor regionServer : regionServersStatus.values()) {
        regionServerPeerNames.add(TimeSeriesEntityBuilder.getHBaseRegionServerReplicationPeerName(
          regionServer.getName(), peer.getKey()));
      }
    }

    // Deletes old region server peer entities that are not among the current ones
    tsHelper.deleteOldEntitiesWithinService(serviceName, regionServerPeerNames,
        MonitoringTypes.HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE.getCategory());
  }
}
