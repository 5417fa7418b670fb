/*
 * Picks the running SOLR_SERVER roles once in the constructor and builds a lookup from each role's
 * host IP address and hostname to the role name. On each doWork run it walks those roles in order
 * and reads the cluster state from the first server that answers. The response is parsed by
 * release: the older nested format before CDH 6, and the cluster-status format from CDH 6 on. The
 * result then goes to three steps: collections, shards, then replicas. Each step gets or creates
 * the entities it sees, then passes the set of seen names to deleteOldEntitiesWithinService for
 * its own entity category.
 */
package com.wellerix.cmon.firehose.polling.solr;

import com.wellerix.cmf.cdhclient.common.solr.SolrClusterStatus;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntities;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntitiesInfo;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the collection, shard, and replica entities in the TimeSeriesStore and updates
 * the ShardToLeaderReplicaMap in SolrMetricsHelper.
 */
public class SolrEntitiesInfoFetcher extends AbstractFirehoseCdhWork<Void> {

  private static final Logger LOG = LoggerFactory.getLogger(SolrEntitiesInfoFetcher.class);
  /**
   * Failed fetches and malformed replica URLs are logged through this logger, which is throttled
   * with a 15-minute window.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesHelper tsHelper;
  private final SolrMetricsHelper solrMetricsWriter;
  /**
   * Replica base URLs are resolved through this store, by IP address or by hostname, to attach a
   * role name to each replica entity.
   */
  private final IpAndHostnameKeyedStore<String> hostToRolenameStore;
  /**
   * Captured once in the constructor, so roles that start running later are not polled by this
   * instance.
   */
  private final Collection<ReadOnlyRoleDescriptor> solrServers;
  private final HttpConnectionConfigurator httpConnectionConfigurator;

  /**
   * @param tstore is the TimeSeriesStore to use.
   */
  public SolrEntitiesInfoFetcher(ReadOnlyServiceDescriptor solrService,
      ReadOnlyScmDescriptorPlus descriptor, TimeSeriesStore tstore,
      SolrMetricsHelper solrMetricsWriter, HttpConnectionConfigurator httpConnectionConfigurator) {
    Preconditions.checkNotNull(solrService);
    // Only a SOLR service is accepted; the role lookup below asks for SOLR_SERVER roles of this
    // service.
    Preconditions.checkArgument("SOLR".equals(solrService.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(solrMetricsWriter);

    this.service = solrService;
    this.descriptor = descriptor;
    this.tsHelper = new TimeSeriesHelper(tstore);
    this.solrMetricsWriter = solrMetricsWriter;
    this.httpConnectionConfigurator = httpConnectionConfigurator;

    // The host store is built from this same collection, so only hosts of running Solr servers can
    // be matched to replicas.
    this.solrServers = ReadOnlyScmDescriptorPlus.getRunningRolesByType(service, "SOLR_SERVER");
    this.hostToRolenameStore = createHostToRolenameStore(descriptor, solrServers);
  }

  @VisibleForTesting
  protected TimeSeriesHelper getTimeSeriesHelper() {
    return this.tsHelper;
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // No setup needed
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState) throws Exception {
    // Computed once per run and used for every server, both to build the endpoint URL and as the
    // flag passed to the HTTP read.
    boolean secureWebUIEnabled = descriptor.isSecureWebUIEnabled(service);

    for (ReadOnlyRoleDescriptor solrServer : solrServers) {
      URL solrServerRestAPIUrl = descriptor.getSolrServerClusterStateUrlEndpoint(solrServer, secureWebUIEnabled);
      // if no getClusterUrlEndpoint for role continue to next role
      if (solrServerRestAPIUrl == null) {
        continue;
      }

      SolrEntities activeSolrEntities = null;
      try {
        // Any exception, not only an IOException, moves on to the next server, so one failing
        // server does not stop the refresh. If every server fails, nothing is created or deleted
        // this run.
        activeSolrEntities = getActiveSolrInfo(service.getServiceVersion(), solrServerRestAPIUrl.toString(), secureWebUIEnabled);
      } catch (Exception e) {
        THROTTLED_LOG.warn("Failed to get Solr entities from " + solrServerRestAPIUrl, e);
        continue;
      }

      // A null result still ends the loop here, so the remaining servers are not tried;
      // updateActiveSolrInfo ignores the null.
      updateActiveSolrInfo(service.getName(), activeSolrEntities, hostToRolenameStore);
      // one request is enough to update the collections, the shards, and the replicas so stop sending requests
      break;
    }
    // The work produces no value; the result is always null.
    return null;
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // No cleanup needed.
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    // No impersonation needed.
    return null;
  }

  private IpAndHostnameKeyedStore<String> createHostToRolenameStore(
      ReadOnlyScmDescriptorPlus cluster, Collection<ReadOnlyRoleDescriptor>solrServers) {
    IpAndHostnameKeyedStore<String> hostToRolenameStore = new IpAndHostnameKeyedStore<String>();

    for (ReadOnlyRoleDescriptor solrServer : solrServers) {
      // Each role is keyed under both its host's IP address and its hostname, so a replica URL
      // using either form finds the same role name.
      ReadOnlyHostDescriptor host = cluster.getHost(solrServer);
      hostToRolenameStore.put(host.getIpAddress(), host.getName(), solrServer.getName());
    }

    return hostToRolenameStore;
  }

  /**
   * Fetches the cluster state through Solr.
   *
   * @param clusterStateURL is the URL to access the cluster state
   * @return the active Solr entities, or null if the cluster state has no data
   */
  @VisibleForTesting
  protected SolrEntities getActiveSolrInfo(Release release, String clusterStateURL, boolean secureWebUIEnabled) throws IOException {
    Preconditions.checkNotNull(clusterStateURL);

    ObjectMapper mapper = new ObjectMapper();
    InputStream is = getInputStream(clusterStateURL, secureWebUIEnabled);
    // Before CDH 6, the response holds a znode whose data field is itself a JSON string of
    // collections, so it is parsed twice. From CDH 6 on, collections are read directly from
    // cluster.collections.
    if (release.lessThan(CdhReleases.CDH6_0_0)) {
      SolrEntitiesInfo solrEntities = mapper.readValue(is, SolrEntitiesInfo.class);
      String data = solrEntities.znode.data;
      // No znode data yields null rather than an empty entity set.
      if (data == null) {
        return null;
      }
      Map<String, SolrEntitiesInfo.SolrCollection> collections = JsonUtil2.valueFromString(
          new TypeReference<Map<String, SolrEntitiesInfo.SolrCollection>>() {}, data);
      return SolrEntities.fromC5Collections(collections);
    } else {
      SolrClusterStatus solrClusterStatus = mapper.readValue(is, SolrClusterStatus.class);
      return SolrEntities.fromC6Collections(solrClusterStatus.cluster.collections);
    }
  }

  @VisibleForTesting
  protected void updateActiveSolrInfo(String serviceName, SolrEntities activeSolrEntities,
      IpAndHostnameKeyedStore<String> hostToRolenameStore) {
    // Returning before any step leaves existing entities untouched. An empty set would instead
    // have every collection, shard and replica of the service passed as unseen.
    if (activeSolrEntities == null) {
      return;
    }

    updateCollections(serviceName, activeSolrEntities);
    updateShards(serviceName, activeSolrEntities);
    updateReplicas(serviceName, activeSolrEntities, hostToRolenameStore);
  }

  private String getReplicaRolename(SolrEntities.ReplicaStruct replica, IpAndHostnameKeyedStore<String> hostToRolenameStore) {
    try {
      URL url = new URL(replica.getBaseUrl());
      return hostToRolenameStore.get(url.getHost());
    } catch (MalformedURLException e) {
      THROTTLED_LOG.warn(replica.getCore() + " has a malformed url " + replica.getBaseUrl());
      // A null role name makes updateReplicas skip creating this replica's entity.
      return null;
    }
  }

  @VisibleForTesting
  protected void updateCollections(String serviceName, SolrEntities activeSolrEntities) {
    Set<String> activeCollections = Sets.newHashSet();
    TimeSeriesHelper tsHelper = getTimeSeriesHelper();

    for (String collectionName : activeSolrEntities.getCollectionNames()) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateSolrCollection(
          tsHelper.getTimeSeriesStore(), serviceName, collectionName);
      // The entity's own name goes into the set, so the set holds the same names the store uses.
      activeCollections.add(entity.getName());
    }

    // Every collection seen this run is in the set, so only collections of this service absent
    // from the cluster state are left out of it.
    tsHelper.deleteOldEntitiesWithinService(serviceName, activeCollections,
        MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE.getCategory());
  }

  @VisibleForTesting
  protected void updateShards(String serviceName, SolrEntities activeSolrEntities) {
    Set<String> activeShards = Sets.newHashSet();
    TimeSeriesHelper tsHelper = getTimeSeriesHelper();

    for (SolrEntities.CollectionStruct collection : activeSolrEntities.getCollections()) {
      // Shards are named per collection, so the same shard name in two collections gives two
      // distinct entities.
      for (SolrEntities.ShardStruct shard : collection.getShards().values()) {
        TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateSolrShard(
            tsHelper.getTimeSeriesStore(), serviceName, collection.getName(), shard.getName());
        activeShards.add(entity.getName());
      }
    }

    tsHelper.deleteOldEntitiesWithinService(serviceName, activeShards,
        MonitoringTypes.SOLR_SHARD_ENTITY_TYPE.getCategory());
  }

  @VisibleForTesting
  protected void updateReplicas(String serviceName, SolrEntities activeSolrEntities,
      IpAndHostnameKeyedStore<String> hostToRolenameStore) {
    Set<String> activeReplicas = Sets.newHashSet();
    TimeSeriesHelper tsHelper = getTimeSeriesHelper();

    for (SolrEntities.CollectionStruct collection : activeSolrEntities.getCollections()) {
      for (SolrEntities.ShardStruct shard : collection.getShards().values()) {
        for (SolrEntities.ReplicaStruct replica : shard.getReplicas().values()) {
          // The name is added before the role lookup below. A replica whose host has no known role
          // is still counted as active, so an existing entity for it is kept, although none is
          // created.
          activeReplicas.add(MonitoringTypes.SOLR_REPLICA_ENTITY_TYPE.constructName(
              ImmutableMap.of(
                  MonitoringTypes.SERVICE_NAME_ATTRIBUTE,
                  serviceName,
                  MonitoringTypes.SOLR_COLLECTION_NAME_ATTRIBUTE,
                  collection.getName(),
                  MonitoringTypes.SOLR_SHARD_NAME_ATTRIBUTE,
                  shard.getName(),
                  MonitoringTypes.SOLR_REPLICA_NAME_ATTRIBUTE,
                  replica.getCore())));

          if (replica.isLeader()) {
            // The key is built from the same three attributes as a shard entity name, so it
            // matches the names created in updateShards.
            String shardEntityName = MonitoringTypes.SOLR_SHARD_ENTITY_TYPE.constructName(
                ImmutableMap.of(
                    MonitoringTypes.SERVICE_NAME_ATTRIBUTE,
                    serviceName,
                    MonitoringTypes.SOLR_COLLECTION_NAME_ATTRIBUTE,
                    collection.getName(),
                    MonitoringTypes.SOLR_SHARD_NAME_ATTRIBUTE,
                    shard.getName()));
            // The leader is written for each leader replica as it is met during the walk.
            solrMetricsWriter.updateShardToLeaderReplicaMap(shardEntityName, replica.getCore());
          }

          String roleName = getReplicaRolename(replica, hostToRolenameStore);
          if (roleName == null) {
            if (THROTTLED_LOG.isDebugEnabled()) {
              THROTTLED_LOG.debug("Could not find role name associated with replica: " + replica.getCore() + " in the host to role name store");
            }
            continue;
          }

          // Creation needs the role name, so it happens only after the lookup succeeds.
          TimeSeriesEntityBuilder.getOrCreateSolrReplica(tsHelper.getTimeSeriesStore(), serviceName, collection.getName(), shard.getName(), replica.getCore(), roleName);
        }
      }
    }

    // The set includes replicas skipped for lack of a role, as noted above.
    tsHelper.deleteOldEntitiesWithinService(serviceName, activeReplicas,
        MonitoringTypes.SOLR_REPLICA_ENTITY_TYPE.getCategory());
  }

  private InputStream getInputStream(String urlToPoll, boolean secureWebUIEnabled) throws IOException {
    // 10000L is passed to the descriptor lookup as the fallback, and the resulting duration is
    // used for both timeout arguments of the read.
    Duration timeout = descriptor.getSolrClusterStateRequestTimeout(this.service, 10000L);
    return UrlUtil.readUrlWithTimeouts(urlToPoll, timeout, timeout, httpConnectionConfigurator, UrlUtil.EMPTY_REQUEST_PROPERTIES, secureWebUIEnabled);
  }
}
