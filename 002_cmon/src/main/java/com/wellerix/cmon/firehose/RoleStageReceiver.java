/*
 * Turns each agent message from the pipeline into time series writes and monitoring state.
 * Messages without an agent payload, outside an enforced acceptance window, or without a host ID
 * pass through untouched. For the rest, service and role updates are resolved against a snapshot
 * of the SCM descriptor into entities, and their metrics are collected in one list written with a
 * single bulk call. Impala query updates and role directory violations go to their own
 * collaborators instead of that list. The newest role metric time of the last message is kept in a
 * volatile field for readers on other threads.
 */
package com.wellerix.cmon.firehose;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.event.EntityTypeUpdate;
import com.wellerix.cmon.firehose.event.EntityTypeUpdateEntry;
import com.wellerix.cmon.firehose.event.FlumeUpdate;
import com.wellerix.cmon.firehose.event.ImpalaDaemonUpdate;
import com.wellerix.cmon.firehose.event.ImpalaQueryUpdate;
import com.wellerix.cmon.firehose.event.RegionServerReplicationPeerUpdate;
import com.wellerix.cmon.firehose.event.RegionUpdate;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.firehose.event.ServiceUpdate;
import com.wellerix.cmon.firehose.event.SolrUpdate;
import com.wellerix.cmon.firehose.nozzle.RoleDirectoryViolations;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.pipeline.PipelineStage.ItemReceiver;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This stage writes the metrics received from agents to the time series store.
 */
public class RoleStageReceiver extends ItemReceiver<FhMessage> {

  private static final Logger LOG = LoggerFactory.getLogger(RoleStageReceiver.class);
  /**
   * Wraps LOG with a 30-minute duration; the warnings and info lines about unknown hosts,
   * services, roles and entity types go through this wrapper rather than LOG directly.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(
      30));
  /**
   * The four flags below are read once, at class load, from the configuration singleton, so later
   * configuration changes do not reach this class.
   */
  private static final boolean CREATE_REGIONS =
      CMONConfiguration.getSingleton().getCreateRegionsFromAgent();
  /**
   * A poll frequency of 0 turns region metric writing off entirely; any other value enables it.
   */
  private static final boolean UPDATE_REGION_METRICS =
      CMONConfiguration.getSingleton().getUpdateTablesAndRegionsPollFrequency() != 0;
  private static final boolean CREATE_SOLR_ENTITIES =
      CMONConfiguration.getSingleton().getCreateSolrEntitiesFromAgent();
  /**
   * As with regions, a Solr poll frequency of 0 disables writing Solr metrics, while
   * CREATE_SOLR_ENTITIES separately decides whether missing Solr entities get created.
   */
  private static final boolean UPDATE_SOLR_ENTITIES_METRICS =
      CMONConfiguration.getSingleton().getUpdateSolrEntitiesPollFrequency() != 0;

  /**
   * Every entity lookup, creation and the final bulk write reach the store through this helper's
   * getTimeSeriesStore().
   */
  private final TimeSeriesHelper tsHelper;
  private final PollingScmProxy scmProxy;
  private final ImpalaQueryManager impalaQueryManager;
  private final SolrMetricsHelper solrMetricsWriter;
  /**
   * Null when the current schema has no kafka_active_controller metric; handleRoleUpdate checks
   * for null before using it.
   */
  private final KafkaActiveControllerTracker kafkaActiveControllerTracker;

  // Time of the most recent metric processed from a role update.
  private volatile Instant recentItemTime = null;

  /**
   * Holds elapsed milliseconds per message; only messages that get past the early returns in
   * receiveItem are measured.
   */
  private final Histogram roleStageMessageProcessingTime = Metrics.newHistogram(
      RoleStageReceiver.class,
      "roleStageMessageProcessingTimeMS",
      true);

  public RoleStageReceiver(TimeSeriesStore store, PollingScmProxy scmProxy,
      ImpalaQueryManager impalaQueryManager, SolrMetricsHelper solrMetricsWriter) {
    // Each null check throws NullPointerException, so a receiver is never built with a missing
    // collaborator.
    checkNotNull(store);
    checkNotNull(scmProxy);
    checkNotNull(impalaQueryManager);
    checkNotNull(solrMetricsWriter);
    this.tsHelper = new TimeSeriesHelper(store);
    this.scmProxy = scmProxy;
    this.impalaQueryManager = impalaQueryManager;
    this.solrMetricsWriter = solrMetricsWriter;

    // The tracker exists only if the schema defines this metric by name; otherwise Kafka
    // controller tracking is silently skipped for the life of this receiver.
    MetricInfo activeControllerMetric = MetricSchema.getCurrentSchema().getMetricInfoByName("kafka_active_controller");

    if(activeControllerMetric != null) {
      this.kafkaActiveControllerTracker = new KafkaActiveControllerTracker(activeControllerMetric.getMetricEnum());
    } else {
      this.kafkaActiveControllerTracker = null;
    }
  }

  @Override
  public FhMessage receiveItem(FhMessage item) {
    if (item.agentMsg == null) {
      return item;
    }

    // Ignore message if it is outside the acceptance time window and enforcement is set.
    if (item.enforceAcceptanceWindow() &&
        AgentMessageServiceHandler.isOutsideAcceptanceWindow(item.agentMsg)) {
      return item;
    }
    
    // isEmpty treats both null and "" as missing, so either case only logs the sender's hostname
    // and skips processing.
    if(StringUtils.isEmpty(item.getAgentMsg().getHostId())){
      THROTTLED_LOG.warn("Received agent message without a valid host ID."+
          " Sending agent hostname: "+item.getAgentMsg().getHostname());
      return item;
    }

    Instant start = new Instant();
    // Filled by handleServiceUpdate and handleRoleUpdate, then written once; the Impala and
    // directory handlers add nothing to it.
    List<WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();

    handleServiceUpdate(item, bulkVals);
    handleRoleUpdate(item, bulkVals);
    handleImpalaQueryUpdates(item);
    handleRoleDirectoryViolations(item);

    // Runs even when no update produced an entry, in which case an empty list is handed to the
    // store.
    tsHelper.getTimeSeriesStore().writeBulk(bulkVals);

    // Joda treats a null end instant as now, so this is the time since start.
    roleStageMessageProcessingTime.update(new Duration(start, null).getMillis());
    return item;
  }

  /**
   * Return the latest metric time among the role updates of the most recent message.
   */
  public Instant getTimeOfRecentItem() {
    // Stays null until a message with role updates is handled; a message whose role updates all
    // name unknown roles resets it to null.
    return recentItemTime;
  }

  private void handleServiceUpdate(FhMessage item, List<WriteEntry<MetricEnum>> bulkVals) {
    if (item.agentMsg.getServiceUpdates() == null) {
      return;
    }
    // One descriptor snapshot serves every service update in the message.
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();

    for (ServiceUpdate update : item.agentMsg.getServiceUpdates()) {
      // Values are extracted before the service lookup, so unknown services still cost that work.
      Map<MetricEnum, Double> values =
          MetricPipelineUtilities.extractMetricValues(update.getMetrics());
      // Timestamp from the agent comes in seconds.
      Instant timestamp = new Instant(1000L * update.getTsSecs());
      // Services are matched by name; an unknown one is logged and its metrics dropped.
      ReadOnlyServiceDescriptor service = descriptor.getServices().get(update.getServiceName());
      if (service == null) {
        THROTTLED_LOG.info("Agent message from unknown service: " + update.getServiceName());
        continue;
      }
      // Known but unmonitored service types are also dropped.
      if (!SubjectType.isMonitoredServiceType(service.getServiceType())) {
        THROTTLED_LOG.info("Agent message has unsupported service type: " +
                service.getServiceType());
        continue;
      }
      TimeSeriesEntity entity =
          TimeSeriesEntityBuilder.getOrCreateService(tsHelper.getTimeSeriesStore(), service);
      bulkVals.add(new WriteEntry<MetricEnum>(entity, timestamp, values));
    }
  }

  /**
   * Resolves each role update to its role, service and host, writes the role's own metrics, then
   * handles the optional nested updates (directories, regions, replication peers, Flume, Solr,
   * Impala readiness, Kafka controller, app entity types) against the same timestamp.
   */
  private void handleRoleUpdate(FhMessage item, List<WriteEntry<MetricEnum>> bulkVals) {
    if (item.agentMsg.getRoleMetrics() == null) {
      return;
    }
    Instant recentMetricTime = null;
    // take a single snapshot of the descriptor structures, so that we can get a consistent view
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();

    for (RoleUpdate update : item.agentMsg.getRoleMetrics()) {
      // Unknown roles are skipped before their timestamp is seen, so they never affect
      // recentItemTime.
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(update.getRolename());
      if (role == null) {
        THROTTLED_LOG.info("Agent message from unknown role: " + update.getRolename());
        continue;
      }

      ReadOnlyServiceDescriptor service = descriptor.getService(role);
      ReadOnlyHostDescriptor host = descriptor.getHost(role);

      // Agent timestamps are seconds; the long literal keeps the multiplication from overflowing
      // int, e.g. 1500 seconds becomes 1,500,000 ms.
      Instant timestamp = new Instant(1000L * update.getTsSecs());
      // Keeps the maximum across updates, regardless of the order they arrive in.
      if (recentMetricTime == null || timestamp.isAfter(recentMetricTime)) {
        recentMetricTime = timestamp;
      }

      Map<MetricEnum, Double> values =
          MetricPipelineUtilities.extractMetricValues(update.getMetrics());

      // The timestamp was already counted above, so roles of unsupported types still move
      // recentItemTime even though nothing is written for them.
      if (!SubjectType.isMonitoredRoleType(service.getServiceType(), role.getRoleType())) {
        THROTTLED_LOG.info("Agent message has unsupported role type: " +
                service.getServiceType() + "-" + role.getRoleType());
        continue;
      }
      TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(
          tsHelper.getTimeSeriesStore(), role, service, host);
      bulkVals.add(new WriteEntry<MetricEnum>(entity, timestamp, values));

      // Only some roles send role-specific properties.
      if (update.getAdditionalRoleAttributes() != null) {
        tsHelper.updateAttributesIfNecessary(entity, update.getAdditionalRoleAttributes());
      }

      // Only some roles send the dir metrics
      if (update.getDirUpdates() != null) {
        // Collects the entity names of every directory in this update, which are then passed with
        // the role name and directory category to the helper for removing old directory entities.
        Set<String> activeDirectoryNames = Sets.newHashSet();
        for (RoleDirUpdate dirUpdate : update.getDirUpdates()) {
          TimeSeriesEntity dirEntity = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(
              tsHelper.getTimeSeriesStore(), dirUpdate.getPath(), role.getName());
          activeDirectoryNames.add(dirEntity.getName());

          bulkVals.add(new WriteEntry<MetricEnum>(dirEntity, timestamp,
              MetricPipelineUtilities.extractMetricValues(dirUpdate.getMetrics())));
        }
        tsHelper.deleteOldEntitiesWithinRole(update.getRolename(), activeDirectoryNames,
            MonitoringTypes.DIRECTORY_ENTITY_TYPE.getCategory());
      }

      // Only HBASE_REGIONSERVER sends region metrics
      if (UPDATE_REGION_METRICS && update.getRegionUpdates() != null) {
        for (RegionUpdate regionUpdate : update.getRegionUpdates()) {
          // Interning makes all updates that repeat a region, namespace or table name share one
          // String instance.
          regionUpdate.setRegionName(regionUpdate.getRegionName().intern());
          regionUpdate.setNamespaceName(regionUpdate.getNamespaceName().intern());
          regionUpdate.setTableName(regionUpdate.getTableName().intern());

          TimeSeriesEntity regionEntity = null;
          // With creation enabled, missing regions are created; otherwise only existing regions
          // are fetched, and safeGet may return null, dropping that region's metrics.
          if (CREATE_REGIONS) {
            regionEntity = TimeSeriesEntityBuilder.getOrCreateHRegion(
                tsHelper.getTimeSeriesStore(), update.getServiceName(),
                update.getRolename(), regionUpdate.getNamespaceName(),
                regionUpdate.getTableName(), regionUpdate.getRegionName(), timestamp);
          } else {
            regionEntity = new TimeSeriesEntityRetriever(MonitoringTypes.HREGION_ENTITY_TYPE,
                update.getServiceName(), regionUpdate.getRegionName())
                .safeGet(tsHelper.getTimeSeriesStore());
          }

          if (regionEntity != null) {
            String regionRoleName = 
                regionEntity.getAttributes().get(MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString());
            // StringUtils.equals is null-safe, so a region whose stored role name is missing or
            // differs from the reporting role is skipped.
            if (!StringUtils.equals(regionRoleName, update.getRolename())) {
              // if the regionserver has changed the region might have moved while we were creating
              // the regionEntity and if we continue we might end up assigning a region to the wrong
              // regionserver
              continue;
            }
            bulkVals.add(new WriteEntry<MetricEnum>(regionEntity, timestamp,
                MetricPipelineUtilities.extractMetricValues(regionUpdate.getMetrics())));
          }
        }
      }

      if (update.getRegionServerReplicationPeerUpdates() != null) {
        for (RegionServerReplicationPeerUpdate replicationUpdate :
            update.getRegionServerReplicationPeerUpdates()) {

          // Replication peer entities are only looked up, keyed by role name and peer ID, never
          // created; unknown peers lose their metrics.
          TimeSeriesEntity replicationEntity = new TimeSeriesEntityRetriever(
              MonitoringTypes.HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE,
                  update.getRolename(), replicationUpdate.getPeerId())
              .safeGet(tsHelper.getTimeSeriesStore());

          if (replicationEntity != null) {
            bulkVals.add(new WriteEntry<MetricEnum>(replicationEntity, timestamp,
              MetricPipelineUtilities.extractMetricValues(replicationUpdate.getMetrics())));
          }
        }
      }

      // Only some roles send the Flume metrics
      if (update.getFlumeUpdates() != null) {
        // One set per component type, since each type is cleaned up under its own category below.
        Set<String> activeSourceNames = Sets.newHashSet();
        Set<String> activeChannelNames = Sets.newHashSet();
        Set<String> activeSinkNames = Sets.newHashSet();

        for (FlumeUpdate flumeUpdate : update.getFlumeUpdates()) {
          TimeSeriesEntity componentEntity;
          // Types are compared case-sensitively against "source", "channel" and "sink"; anything
          // else is logged and skipped, adding no entry and no active name.
          if (flumeUpdate.getComponentType().equals("source")) {
            componentEntity = TimeSeriesEntityBuilder.getOrCreateFlumeSource(
                tsHelper.getTimeSeriesStore(), role.getServiceName(), role.getName(),
                flumeUpdate.getComponentName(), flumeUpdate.getAgentName());

            activeSourceNames.add(componentEntity.getName());

            // Commit a mapping from source to agent tier if the agent tier is known.
            if (flumeUpdate.getAgentName() != null) {
              // The tier entity is recorded with the service name, component name and agent name;
              // updates without an agent name skip it.
              TimeSeriesEntityBuilder.getOrCreateFlumeSourceTier(
                  tsHelper.getTimeSeriesStore(), service.getName(),
                  flumeUpdate.getComponentName(), flumeUpdate.getAgentName());
            }
          } else if (flumeUpdate.getComponentType().equals("channel")) {
            componentEntity = TimeSeriesEntityBuilder.getOrCreateFlumeChannel(
                tsHelper.getTimeSeriesStore(), role.getServiceName(), role.getName(),
                flumeUpdate.getComponentName(), flumeUpdate.getAgentName());

            activeChannelNames.add(componentEntity.getName());
            // See comment above for FLUME_SOURCE.
            if (flumeUpdate.getAgentName() != null) {
              TimeSeriesEntityBuilder.getOrCreateFlumeChannelTier(
                  tsHelper.getTimeSeriesStore(),
                  service.getName(), flumeUpdate.getComponentName(),
                  flumeUpdate.getAgentName());
            }
          } else if (flumeUpdate.getComponentType().equals("sink")) {
            componentEntity = TimeSeriesEntityBuilder.getOrCreateFlumeSink(
                tsHelper.getTimeSeriesStore(), role.getServiceName(), role.getName(),
                flumeUpdate.getComponentName(), flumeUpdate.getAgentName());

            activeSinkNames.add(componentEntity.getName());
            if (flumeUpdate.getAgentName() != null) {
              TimeSeriesEntityBuilder.getOrCreateFlumeSinkTier(tsHelper.getTimeSeriesStore(),
                  service.getName(), flumeUpdate.getComponentName(),
                  flumeUpdate.getAgentName());
            }
          } else {
            THROTTLED_LOG.warn("Unknown Flume component type {}", flumeUpdate.getComponentType());
            continue;
          }

          bulkVals.add(new WriteEntry<MetricEnum>(componentEntity, timestamp,
              MetricPipelineUtilities.extractMetricValues(flumeUpdate.getMetrics())));
        }
        // All three calls run whenever Flume updates are present, so an update listing only
        // sources passes empty channel and sink sets.
        tsHelper.deleteOldEntitiesWithinRole(update.getRolename(), activeSourceNames,
            MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE.getCategory());
        tsHelper.deleteOldEntitiesWithinRole(update.getRolename(), activeChannelNames,
            MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE.getCategory());
        tsHelper.deleteOldEntitiesWithinRole(update.getRolename(), activeSinkNames,
            MonitoringTypes.FLUME_SINK_ENTITY_TYPE.getCategory());
      }

      // Only SOLR agents send Solr metrics
      if (UPDATE_SOLR_ENTITIES_METRICS && update.getSolrUpdates() != null) {
        for (SolrUpdate solrUpdate : update.getSolrUpdates()) {
          // Creation goes parent first: collection, then shard, then replica tied to the reporting
          // role.
          if (CREATE_SOLR_ENTITIES) {
            TimeSeriesEntityBuilder.getOrCreateSolrCollection(tsHelper.getTimeSeriesStore(),
              update.getServiceName(), solrUpdate.getCollectionName());
            TimeSeriesEntityBuilder.getOrCreateSolrShard(tsHelper.getTimeSeriesStore(),
                update.getServiceName(), solrUpdate.getCollectionName(), solrUpdate.getShardName());
            TimeSeriesEntityBuilder.getOrCreateSolrReplica(tsHelper.getTimeSeriesStore(),
              update.getServiceName(), solrUpdate.getCollectionName(), solrUpdate.getShardName(),
                solrUpdate.getReplicaName(), update.getRolename());
          }
          // The Solr helper builds the write entries itself; they are appended like any other
          // entry.
          List<WriteEntry<MetricEnum>> solrMetrics =
              solrMetricsWriter.getMetricsToPersist(
              update.getServiceName(), solrUpdate, timestamp);

          bulkVals.addAll(solrMetrics);
        }
      }
      
      ImpalaDaemonUpdate impalaDaemonUpdate = update.getImpalaDaemonUpdate();
      if (impalaDaemonUpdate != null) {
        // Readiness is recorded per role name on the subject record factory, not written as a
        // metric.
        KaiserSubjectRecordFactory.setImpalaDaemonReadyState(update.getRolename(),
            impalaDaemonUpdate.getReady());
      }

      // Runs only for KAFKA_BROKER roles of KAFKA services, using the service and role types
      // carried in the update, and receives the same values map already queued for the role.
      if(this.kafkaActiveControllerTracker != null
          && "KAFKA".equals(update.getServiceType()) && "KAFKA_BROKER".equals(update.getRoletype())) {
        this.kafkaActiveControllerTracker.process(update.getServiceName(), update.getRolename(), timestamp, values);
      }

      // Persist any App-specific metrics
      if (update.getEntityTypeUpdates() != null) {
        for (EntityTypeUpdate entityTypeUpdate : update.getEntityTypeUpdates()) {
          // Unrecognised type names are logged and the whole entity type update is skipped.
          TimeSeriesEntityType entityType =
              TimeSeriesEntityType.fromString(entityTypeUpdate.getEntityType());
          if (entityType == null) {
            THROTTLED_LOG.warn(
                "Received update for unknown entityType: " + entityTypeUpdate.getEntityType());
            continue;
          }

          Set<String> activeEntityNames = Sets.newHashSet();

          boolean createNewEntities = true;
          boolean allowMissingAttributes = false;
          // Only an explicit FALSE disables creation and also allows missing attributes; null or
          // TRUE keep creation on and attributes required.
          if (Boolean.FALSE.equals(entityTypeUpdate.getCreateNewEntities())) {
            // Users can specifically disable creating new entities. In that case we will drop metrics
            // for all non-existent entities.
            createNewEntities = false;
            allowMissingAttributes = true;
          }
          for (EntityTypeUpdateEntry entry : entityTypeUpdate.getEntities()) {
            // The pool entity is built with missing attributes disallowed. If it comes back null,
            // the whole entry is skipped, including the daemon pool metrics; if it throws, the
            // warning is logged and the entry is still processed below.
            if ("IMPALA_DAEMON_POOL".equals(entityTypeUpdate.getEntityType())) {
              // Agents send IMPALA_DAEMON_POOL metrics with attributes that also describe an
              // IMPALA_POOL, so make sure the IMPALA_POOL entity exists as well.
              TimeSeriesEntityType destType = TimeSeriesEntityType.fromString("IMPALA_POOL");
              try {
                TimeSeriesEntityBuilder entityBuilder =
                    TimeSeriesEntityBuilder.fromAttributes(
                        destType, entry.getAttributes(), false);
                TimeSeriesEntity e = entityBuilder.getOrCreate(tsHelper.getTimeSeriesStore());
                if (e == null) {
                  if (THROTTLED_LOG.isDebugEnabled()) {
                    THROTTLED_LOG.debug("Dropping metrics for non-existent entity: " +
                        entityBuilder.getEntityName());
                  }
                  continue;
                }
              } catch (Exception e) {
                THROTTLED_LOG.warn("Failed to create entity of type '" + entityType +
                                   "' with attributes '" + entry.getAttributes().toString() + "'", e);
              }
            }

            try {
              TimeSeriesEntityBuilder entityBuilder = TimeSeriesEntityBuilder.fromAttributes(
                  entityType, entry.getAttributes(), allowMissingAttributes);
              // With creation disabled, get returns null for entities that do not exist yet, and
              // their metrics are dropped.
              TimeSeriesEntity entryEntity =
                  createNewEntities ? entityBuilder.getOrCreate(tsHelper.getTimeSeriesStore()) :
                      entityBuilder.get(tsHelper.getTimeSeriesStore());
              if (entryEntity == null) {
                if (THROTTLED_LOG.isDebugEnabled()) {
                  THROTTLED_LOG.debug("Dropping metrics for non-existent entity: " +
                      entityBuilder.getEntityName());
                }
                continue;
              }

              // Only entities actually found or created count as active; failed or dropped entries
              // are not added.
              activeEntityNames.add(entryEntity.getName());

              bulkVals.add(new WriteEntry<MetricEnum>(entryEntity, timestamp,
                  MetricPipelineUtilities.extractMetricValues(entry.getMetrics())));
            } catch (Exception e) {
              THROTTLED_LOG.warn("Failed to create entity of type '" + entityType +
                                 "' with attributes '" + entry.getAttributes().toString() + "'", e);
            }
          }

          // Delete removed entities
          if (Boolean.TRUE.equals(entityTypeUpdate.getDeleteOldEntities())) {
            // Old entities are removed only on an explicit TRUE; null or FALSE leaves them in
            // place.
            tsHelper.deleteOldEntitiesWithinRole(
                update.getRolename(), activeEntityNames, entityType.getCategory());
          }
        }
      }
    }
    // Overwritten after every message with role updates, so it reflects only the most recent such
    // message.
    recentItemTime = recentMetricTime;
  }

  /**
   * Feeds every role update of the message into a checker built on a fresh descriptor snapshot,
   * then publishes the computed violations per role name; roles absent from the result are left
   * unchanged.
   */
  private void handleRoleDirectoryViolations(FhMessage item) {
    if (item.agentMsg.getRoleMetrics() == null) {
      return;
    }
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    RoleDirectoryViolationChecker roleDirectoryViolationChecker =
        new RoleDirectoryViolationChecker(descriptor);
    for (RoleUpdate update : item.agentMsg.getRoleMetrics()) {
      roleDirectoryViolationChecker.addRoleDirectoryUpdate(update);
    }
    Map<String, RoleDirectoryViolations> role2Violations =
        roleDirectoryViolationChecker.computeViolations();
    for (String role : role2Violations.keySet()) {
      KaiserSubjectRecordFactory.setRoleDirectoryViolations(role, role2Violations.get(role));
    }
  }

  /**
   * Hands all Impala query updates of the message to the query manager together with the sending
   * host's ID; messages without them do nothing.
   */
  private void handleImpalaQueryUpdates(FhMessage item) {
    Preconditions.checkNotNull(item);
    Preconditions.checkNotNull(item.agentMsg);
    List<ImpalaQueryUpdate> updates = item.agentMsg.getImpalaQueryUpdates();
    if (updates == null) {
      return;
    }

    impalaQueryManager.updateQueries(updates, item.getAgentMsg().getHostId());
  }
}
