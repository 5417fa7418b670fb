/*
 * Checks that a RoleStageReceiver turns one agent message into time-series entities and metric
 * points, and that it still returns a result for a message it has no use for. Class-level setup
 * registers three extra entity types and two attributes in a global registry, and teardown removes
 * them again; the main test depends on those types existing. The main test seeds rawTStore with
 * stale, existing and parent entities and builds a descriptor-backed proxy. It then passes one
 * message carrying service, role, directory, region, Solr, Flume, entity-type and Impala query
 * updates through the receiver. Finally it reads back which entities were created, kept or
 * deleted, and how many points each metric got.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.EntityTypeUpdate;
import com.wellerix.cmon.firehose.event.EntityTypeUpdateEntry;
import com.wellerix.cmon.firehose.event.FlumeUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RegionUpdate;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.firehose.event.ServiceUpdate;
import com.wellerix.cmon.firehose.event.SolrUpdate;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * This class simply tests that messages intended for role stage get properly handled.
 */
public class TestRoleStageReceiver extends WorkStoreTestBase {

  private static TimeSeriesEntityType KAFKA_BROKER_TOPIC;
  private static TimeSeriesEntityType KUDU_REPLICA;
  private static TimeSeriesEntityType IMPALA_DAEMON_POOL;

  /**
   * Each attribute is registered before the entity type that names it among its immutable
   * attributes, so kafkaTopicName comes before KAFKA_BROKER_TOPIC and kuduTabletId before
   * KUDU_REPLICA. No attribute is registered here for poolName, which IMPALA_DAEMON_POOL lists.
   */
  @BeforeClass
  public static void setUpTypes() {
    // Called here before any registration and again at the end of cleanupTypes, so the
    // registrations made by this class sit between two resets.
    TimeSeriesEntityType.resetDescendentTypes();
    // kafkaTopicName is registered as case-sensitive, while kuduTabletId below is registered as
    // case-insensitive.
    new TimeSeriesAttribute.Builder()
      .setAttributeName("kafkaTopicName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
    // The identity of a broker topic entity is its topic, service and role names. Every
    // fromAttributes call in the test passes exactly these three keys, and the display name is
    // formed from the role name followed by the topic name.
    KAFKA_BROKER_TOPIC =
      new TimeSeriesEntityType.Builder()
        .setNameAndCategory("KAFKA_BROKER_TOPIC")
        .setNameForAggregateMetrics("kafka_broker_topics")
        .setImmutableAttributesByName(
          ImmutableList.of(
            "kafkaTopicName",
            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString()
          ))
        .setNameFormatByName(
          ImmutableList.of(MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(), "kafkaTopicName"))
        .setLongLived(true)
        .setCsdServiceName("KAFKA")
        .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
        .buildAndRegister();

    // kuduTabletId is the tablet-specific attribute of KUDU_REPLICA and is registered with
    // case-insensitive values.
    new TimeSeriesAttribute.Builder()
      .setAttributeName("kuduTabletId")
      .setValueCaseSensitive(false)
      .buildAndRegister();
    // Same shape as KAFKA_BROKER_TOPIC but keyed by tablet id. The test uses it to check an update
    // that has both creation of new entities and deletion of old ones turned off.
    KUDU_REPLICA =
      new TimeSeriesEntityType.Builder()
        .setNameAndCategory("KUDU_REPLICA")
        .setNameForAggregateMetrics("kudu_replicas")
        .setImmutableAttributesByName(
          ImmutableList.of(
            "kuduTabletId",
            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString()
          ))
        .setNameFormatByName(
          ImmutableList.of(MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(), "kuduTabletId"))
        .setLongLived(true)
        .setCsdServiceName("KUDU")
        .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
        .buildAndRegister();

    // Lists the role name before the service name among its immutable attributes, unlike the two
    // types above. This has no effect on the test's lookups because they pass attributes as maps.
    // The test expects an update for this type to also produce a service-level pool entity of
    // MonitoringTypes.IMPALA_POOL_ENTITY_TYPE.
    IMPALA_DAEMON_POOL =
      new TimeSeriesEntityType.Builder()
        .setNameAndCategory("IMPALA_DAEMON_POOL")
        .setNameForAggregateMetrics("impala_daemon_pools")
        .setImmutableAttributesByName(
          ImmutableList.of(
            "poolName",
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString()
          ))
        .setNameFormatByName(
          ImmutableList.of(
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
            "poolName"))
        .setLongLived(true)
        .setCsdServiceName("IMPALA")
        .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
        .buildAndRegister();
  }

  /**
   * Undoes setUpTypes so that the registered names do not stay in the process-wide registry for
   * later test classes. toString() of each type gives the key passed to remove, and the same
   * string is used as the entity type in the test's EntityTypeUpdate entries.
   */
  @AfterClass
  public static void cleanupTypes() {
    TimeSeriesAttribute.remove("kafkaTopicName");
    TimeSeriesEntityType.remove(KAFKA_BROKER_TOPIC.toString());

    TimeSeriesAttribute.remove("kuduTabletId");
    TimeSeriesEntityType.remove(KUDU_REPLICA.toString());

    // Only the type is removed here, because setUpTypes registered no attribute for poolName.
    TimeSeriesEntityType.remove(IMPALA_DAEMON_POOL.toString());
    TimeSeriesEntityType.resetDescendentTypes();
  }

  /**
   * All four collaborators are Mockito mocks, so they return defaults and are never verified. The
   * cast picks the FhMessage constructor that takes an ActivityUpdate, so the message carries no
   * AgentMsg for role-stage handling. The assertion only requires receiveItem to return a non-null
   * value instead of throwing.
   */
  @Test
  public void testIrrelevantMessage() throws Exception {
    RoleStageReceiver receiver =
        new RoleStageReceiver(
            Mockito.mock(TimeSeriesStore.class),
            Mockito.mock(PollingScmProxy.class),
            Mockito.mock(ImpalaQueryManager.class),
            Mockito.mock(SolrMetricsHelper.class));

    Assert.assertNotNull(
        receiver.receiveItem(
            new FhMessage((ActivityUpdate) null /* irrelevant message */)));
  }

  /**
   * Follows a single message through a receiver that is wired to the real store. Each assertion
   * pairs a seeded or reported entity with the outcome the receiver is expected to produce for it.
   */
  @Test
  public void testMessageHandling() throws Exception {
    // Both SolrUpdate entries reuse this list, so each replica reports INDEX_SIZE 100.0 and
    // NUM_DOCS 5.0. The loop near the end expects exactly one point for each of these metrics on
    // each of the two replicas.
    List<MetricValue> solrReplicaMetrics =
      ImmutableList.of(
        MetricValue.newBuilder()
          .setId(MetricEnum.INDEX_SIZE.getUniqueMetricId())
          .setValue(100.0)
          .build(),
        MetricValue.newBuilder()
          .setId(MetricEnum.NUM_DOCS.getUniqueMetricId())
          .setValue(5.0)
          .build()
      );
    // The host id "hostId" matches the HostDescriptor added to the descriptor below, and the
    // service and role names used throughout the message match the descriptor's service and role.
    AgentMsg message = new AgentMsg();
    message.setHostId("hostId");
    message.setHostname("hostname");
    // The timestamp is given in seconds, and integer division drops the milliseconds, so 12345 ms
    // becomes 12 s. Such a value falls inside the ten-minute read windows used later.
    message.setServiceUpdates(
        ImmutableList.of(
            ServiceUpdate.newBuilder()
                .setServiceName("serviceName")
                .setServiceType("HDFS")
                .setTsSecs(new Instant().getMillis() / 1000)
                .setMetrics(
                  ImmutableList.of(
                    MetricValue.newBuilder()
                      .setId(MetricEnum.ALERTS.getUniqueMetricId())
                      .setValue(0.0)
                      .build()))
                .build()));
    // One RoleUpdate for "roleName" carries every nested update kind. These are one directory, one
    // region, two Solr replicas that differ only by shard, three Flume components, and four
    // entity-type updates. Of those four, KAFKA_BROKER_TOPIC deletes old entities and contains a
    // new entry, an entry with an unregistered attribute, and an existing entry. KUDU_REPLICA
    // turns off both deletion and creation. IMPALA_DAEMON_POOL turns on creation. The last uses an
    // unregistered type name and is expected to be skipped.
    message.setRoleMetrics(ImmutableList.of(RoleUpdate.newBuilder()
        .setRolename("roleName")
        .setServiceName("serviceName")
        .setRoletype("NAMENODE")
        .setServiceType("HDFS")
        .setTsSecs(new Instant().getMillis() / 1000)
        .setMetrics(
            ImmutableList.of(
              MetricValue.newBuilder()
                .setId(MetricEnum.ALERTS.getUniqueMetricId())
                .setValue(0.0)
                .build()))
        .setDirUpdates(
          ImmutableList.of(RoleDirUpdate.newBuilder()
            .setPath("/role/dir/path")
            .setPartition("/sda")
            .setMountpoint("/")
            .setMountOptions("rw,noexec")
            .setMetrics(
              ImmutableList.of(
                MetricValue.newBuilder()
                  .setId(MetricEnum.CAPACITY.getUniqueMetricId())
                  .setValue(0.0)
                  .build()))
            .build()))
        .setRegionUpdates(
          ImmutableList.of(RegionUpdate.newBuilder()
            .setMetrics(
              ImmutableList.of(
                MetricValue.newBuilder()
                  .setId(MetricEnum.STORES.getUniqueMetricId())
                  .setValue(0.0)
                  .build()))
            .setNamespaceName("namespaceName")
            .setTableName("tableName")
            .setRegionName("regionName")
            .build()))
        .setSolrUpdates(
          ImmutableList.of(
            SolrUpdate.newBuilder()
              .setMetrics(solrReplicaMetrics)
              .setCollectionName("collectionName")
              .setShardName("shard1Name")
              .setReplicaName("replicaName")
              .build(),
            SolrUpdate.newBuilder()
              .setMetrics(solrReplicaMetrics)
              .setCollectionName("collectionName")
              .setShardName("shard2Name")
              .setReplicaName("replicaName")
              .build()))
        .setFlumeUpdates(
            ImmutableList.of(
                FlumeUpdate.newBuilder()
                    .setAgentName("agentName")
                    .setComponentName("source")
                    .setComponentType("source")
                    .setMetrics(
                        ImmutableList.of(
                            MetricValue.newBuilder()
                                .setId(MetricEnum.EVENT_RECEIVED_COUNT.getUniqueMetricId())
                                .setValue(0.0)
                                .build()))
                    .build(),
                FlumeUpdate.newBuilder()
                    .setAgentName("agentName")
                    .setComponentName("channel")
                    .setComponentType("channel")
                    .setMetrics(
                        ImmutableList.of(
                            MetricValue.newBuilder()
                                .setId(MetricEnum.CHANNEL_CAPACITY.getUniqueMetricId())
                                .setValue(0.0)
                                .build()))
                    .build(),
                FlumeUpdate.newBuilder()
                    .setAgentName("agentName")
                    .setComponentName("sink")
                    .setComponentType("sink")
                    .setMetrics(
                        ImmutableList.of(
                            MetricValue.newBuilder()
                                .setId(MetricEnum.CONNECTION_CREATED_COUNT.getUniqueMetricId())
                                .setValue(0.0)
                                .build()))
                    .build()))
        .setEntityTypeUpdates(
            ImmutableList.of(
                // successful update
                EntityTypeUpdate.newBuilder()
                    .setEntityType(KAFKA_BROKER_TOPIC.toString())
                    .setEntities(
                        ImmutableList.of(
                            EntityTypeUpdateEntry.newBuilder()
                                .setAttributes(
                                    ImmutableMap.of(
                                        "kafkaTopicName",
                                        "newTopicName",
                                        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                                        "serviceName",
                                        MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                                        "roleName"
                                    ))
                                .setMetrics(
                                    ImmutableList.of(
                                        MetricValue.newBuilder()
                                            .setId(MetricEnum.CONNECTION_CREATED_COUNT.getUniqueMetricId())
                                            .setValue(0.0)
                                            .build()))
                                .build(),
                            // invalid update (unknown attribute), so this shouldn't result in an entity
                            EntityTypeUpdateEntry.newBuilder()
                                .setAttributes(
                                    ImmutableMap.of(
                                        "unknown attribute",
                                        "whatever",
                                        "kafkaTopicName",
                                        "badTopicName",
                                        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                                        "serviceName",
                                        MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                                        "roleName"
                                    ))
                                .setMetrics(
                                    ImmutableList.of(
                                        MetricValue.newBuilder()
                                            .setId(MetricEnum.CONNECTION_CREATED_COUNT.getUniqueMetricId())
                                            .setValue(0.0)
                                            .build()))
                                .build(),
                            // update for an already existing entity
                            EntityTypeUpdateEntry.newBuilder()
                                .setAttributes(
                                    ImmutableMap.of(
                                        "kafkaTopicName",
                                        "existingTopicName",
                                        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                                        "serviceName",
                                        MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                                        "roleName"
                                    ))
                                .setMetrics(
                                    ImmutableList.of(
                                        MetricValue.newBuilder()
                                            .setId(MetricEnum.CONNECTION_CREATED_COUNT.getUniqueMetricId())
                                            .setValue(0.0)
                                            .build()))
                                .build()
                        ))
                    .setDeleteOldEntities(true)
                    .build(),
                EntityTypeUpdate.newBuilder()
                    .setEntityType(KUDU_REPLICA.toString())
                    .setEntities(
                        ImmutableList.of(
                            EntityTypeUpdateEntry.newBuilder()
                                .setAttributes(
                                    ImmutableMap.of(
                                        "kuduTabletId",
                                        "newTabletId",
                                        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                                        "serviceName",
                                        MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                                        "roleName"
                                    ))
                                .setMetrics(
                                    ImmutableList.of(
                                        MetricValue.newBuilder()
                                            .setId(MetricEnum.CONNECTION_CREATED_COUNT.getUniqueMetricId())
                                            .setValue(0.0)
                                            .build()))
                                .build()
                        ))
                    .setDeleteOldEntities(false)
                    .setCreateNewEntities(false)
                    .build(),
                EntityTypeUpdate.newBuilder()
                  .setEntityType(IMPALA_DAEMON_POOL.toString())
                  .setEntities(
                    ImmutableList.of(
                      EntityTypeUpdateEntry.newBuilder()
                        .setAttributes(
                          ImmutableMap.of(
                            "poolName",
                            "somePoolName",
                            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                            "serviceName",
                            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                            "roleName"))
                        .setMetrics(
                          ImmutableList.of(
                            MetricValue.newBuilder()
                              .setId(MetricEnum.CONNECTION_CREATED_COUNT.getUniqueMetricId())
                              .setValue(3.0)
                              .build()))
                        .build()
                    ))
                  .setDeleteOldEntities(false)
                  .setCreateNewEntities(true)
                  .build(),
              EntityTypeUpdate.newBuilder()
                  .setEntityType("unknown entity type") // this update type should be skipped
                  .setEntities(
                      ImmutableList.of(
                          EntityTypeUpdateEntry.newBuilder()
                              .setAttributes(
                                  ImmutableMap.of(
                                      "foo attribute",
                                      "bar",
                                      MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                                      "serviceName",
                                      MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                                      "roleName"
                                  ))
                              .setMetrics(
                                  ImmutableList.of(
                                      MetricValue.newBuilder()
                                          .setId(MetricEnum.CONNECTION_CREATED_COUNT.getUniqueMetricId())
                                          .setValue(0.0)
                                          .build()))
                              .build()
                      ))
                  .setDeleteOldEntities(true)
                  .build()
            ))
        .build()
    ));

    // A random id keeps the final profile lookup tied to the single query this message reports.
    String queryId = UUID.randomUUID().toString();

    // The outer call receives an empty first list and a second list holding one update for
    // queryId. Its numeric arguments are passed unchanged, and the test later expects exactly one
    // runtime profile for this id.
    message.setImpalaQueryUpdates(TestImpalaQueryManager.createQueryUpdate(
        ImmutableList.of(),
        ImmutableList.of(
            TestImpalaQueryManager.createQueryUpdate(500L, 1000L, queryId))));

    // Builds the cluster model that the proxy serves. It holds a host, an HDFS service, a NAMENODE
    // role config group and a NAMENODE role on that host, all using the same names as the message.
    ScmDescriptor descriptor = KaiserTestBase.createScmDescriptor();
    descriptor.addHost(new HostDescriptor.Builder("hostId", "hostName", "ipAddress").build());
    descriptor.addService(
        new ServiceDescriptor.Builder("serviceName", "serviceDisplayName", "HDFS", CdhReleases.CDH5_0_0).build());
    descriptor.addRoleConfigGroup(
        new RoleConfigGroupDescriptor.Builder(
            "groupName", "NAMENODE", true, "serviceName", "Role Config Group").build());
    descriptor.addRole(
        new RoleDescriptor.Builder(
            "roleName", "NAMENODE", "hostId", "serviceName", "groupName"
        ).build());
    // Adds a second service of type IMPALA next to the HDFS one, so the descriptor lists a service
    // of that type when the ImpalaQueryManager is handed this proxy.
    descriptor.addService(
        new ServiceDescriptor.Builder(
            "IMPALA-TEST-SERVICE", "IMPALA-TEST-SERVICE", "IMPALA", CdhReleases.CDH5_0_0).build());

    // The proxy is created only after every descriptor addition, so it is populated from the
    // complete descriptor.
    PollingScmProxy scmProxy =
        KaiserTestBase.createAndPopulateProxy(new ReadOnlyScmDescriptorPlus(descriptor));

    // The table entity is seeded with the same service, namespace and table names that the
    // RegionUpdate carries, and the region entity below is created under those same names. The
    // final false is passed unchanged.
    TimeSeriesEntityBuilder.getOrCreateHTable(
      rawTStore,
      "serviceName",
      "namespaceName",
      "tableName",
      false);
    // The region entity is kept so that its STORES points can be read after the message has been
    // processed.
    TimeSeriesMetadataStore.TimeSeriesEntity regionEntity =
        TimeSeriesEntityBuilder.getOrCreateHRegion(
            rawTStore,
            "serviceName",
            "roleName",
            "namespaceName",
            "tableName",
            "regionName",
            new Instant());
    // Seeds the collection, then both shards, then one replica per shard. The shard and replica
    // entities are kept for the NUM_DOCS and INDEX_SIZE reads at the end.
    TimeSeriesEntityBuilder.getOrCreateSolrCollection(
      rawTStore,
      "serviceName",
      "collectionName");
    TimeSeriesMetadataStore.TimeSeriesEntity shard1Entity =
      TimeSeriesEntityBuilder.getOrCreateSolrShard(
        rawTStore,
        "serviceName",
        "collectionName",
        "shard1Name");
    TimeSeriesMetadataStore.TimeSeriesEntity shard2Entity =
      TimeSeriesEntityBuilder.getOrCreateSolrShard(
        rawTStore,
        "serviceName",
        "collectionName",
        "shard2Name");
    // Both replicas share the name "replicaName" and the role "roleName", so only the shard name
    // tells the two replica entities apart.
    TimeSeriesMetadataStore.TimeSeriesEntity shard1ReplicaEntity =
      TimeSeriesEntityBuilder.getOrCreateSolrReplica(
        rawTStore,
        "serviceName",
        "collectionName",
        "shard1Name",
        "replicaName",
        "roleName");
    TimeSeriesMetadataStore.TimeSeriesEntity shard2ReplicaEntity =
      TimeSeriesEntityBuilder.getOrCreateSolrReplica(
        rawTStore,
        "serviceName",
        "collectionName",
        "shard2Name",
        "replicaName",
        "roleName");

    // Seeds a broker topic that the message does not mention. Because the KAFKA_BROKER_TOPIC
    // update sets deleteOldEntities to true, this entity is expected to be gone afterwards.
    TimeSeriesEntityBuilder.fromAttributes(
        KAFKA_BROKER_TOPIC,
        ImmutableMap.of(
            "kafkaTopicName",
            "oldTopicName",
            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
            "serviceName",
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
            "roleName"
        )).getOrCreate(rawTStore);

    // The entity is kept so that its id can be compared with the one read back after the update.
    // Equal ids show the receiver reused the entity instead of replacing it.
    TimeSeriesMetadataStore.TimeSeriesEntity existingBrokerTopic =
        TimeSeriesEntityBuilder.fromAttributes(
            KAFKA_BROKER_TOPIC,
            ImmutableMap.of(
                "kafkaTopicName",
                "existingTopicName",
                MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                "serviceName",
                MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                "roleName"
            )).getOrCreate(rawTStore);

    // Seeds a replica that the message does not mention. With deleteOldEntities set to false it is
    // expected to survive, and with createNewEntities set to false the reported "newTabletId" is
    // expected not to be created.
    TimeSeriesEntityBuilder.fromAttributes(
        KUDU_REPLICA,
        ImmutableMap.of(
            "kuduTabletId",
            "existingTabletId",
            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
            "serviceName",
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
            "roleName"
        )).getOrCreate(rawTStore);

    // Seeds a role directory and Flume source, channel and sink under names the message does not
    // report ("oldPath", "oldComponentName"). The assertions near the end expect all four of these
    // to be removed.
    TimeSeriesEntityBuilder.getOrCreateRoleDirectory(rawTStore, "oldPath", "roleName");
    TimeSeriesEntityBuilder.getOrCreateFlumeSource(rawTStore, "serviceName", "roleName", "oldComponentName", "agentName");
    TimeSeriesEntityBuilder.getOrCreateFlumeChannel(rawTStore, "serviceName", "roleName", "oldComponentName", "agentName");
    TimeSeriesEntityBuilder.getOrCreateFlumeSink(rawTStore, "serviceName", "roleName", "oldComponentName", "agentName");

    // A real helper is built with limits from CMONConfiguration, so that it can track which
    // replica leads each shard.
    SolrMetricsHelper solrMetricsHelper =
      new SolrMetricsHelper(
        rawTStore,
        CMONConfiguration.getSingleton().getMaxExpectedSolrShards(),
        CMONConfiguration.getSingleton().getSolrShardValidityWindow());
    // Marks "replicaName" as the leader for shard1 only. The test therefore expects shard1 to
    // receive one NUM_DOCS point, taken from its leader replica, while shard2, which has no known
    // leader, receives none.
    solrMetricsHelper.updateShardToLeaderReplicaMap(shard1Entity.getName(), "replicaName");

    // A real manager over the store, impalaStore and profilesStore from WorkStoreTestBase, so that
    // the profiles carried by the message can be read back from it.
    ImpalaQueryManager impalaQueryManager =
        new ImpalaQueryManager(rawTStore, impalaStore, profilesStore, scmProxy);
    // Wired with the real store, proxy, manager and helper, unlike the mocks in
    // testIrrelevantMessage.
    RoleStageReceiver receiver =
        new RoleStageReceiver(rawTStore, scmProxy, impalaQueryManager, solrMetricsHelper);
    // A single call processes the whole message. Every assertion below reads its effects back from
    // rawTStore or from impalaQueryManager.
    receiver.receiveItem(new FhMessage(message, false));

    // Entities for the service and the role named in the message are expected to exist.
    Assert.assertNotNull(TimeSeriesEntityRetriever.getService(rawTStore, "serviceName"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getRole(rawTStore, "roleName"));
    // The directory path reported in the message is expected to produce a role directory entity
    // under "roleName".
    Assert.assertNotNull(
        TimeSeriesEntityRetriever.getRoleDirectory(rawTStore, "/role/dir/path", "roleName"));
    // Each Flume component is expected to exist both as a role-level entity, keyed by role and
    // component name, and as a tier entity, keyed by service, component and agent name.
    Assert.assertNotNull(TimeSeriesEntityRetriever.getFlumeSource(rawTStore, "roleName", "source"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getFlumeSourceTier(rawTStore, "serviceName", "source", "agentName"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getFlumeChannel(rawTStore, "roleName", "channel"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getFlumeChannelTier(rawTStore, "serviceName", "channel", "agentName"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getFlumeSink(rawTStore, "roleName", "sink"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getFlumeSinkTier(rawTStore, "serviceName", "sink", "agentName"));

    // Old Kafka broker topic entity should not exist.
    Assert.assertNull(
      TimeSeriesEntityBuilder.fromAttributes(
        KAFKA_BROKER_TOPIC,
        ImmutableMap.of(
          "kafkaTopicName",
          "oldTopicName",
          MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
          "serviceName",
          MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
          "roleName"
        )).get(rawTStore));

    // Bad Kafka broker topic entity should not exist.
    Assert.assertNull(
      TimeSeriesEntityBuilder.fromAttributes(
        KAFKA_BROKER_TOPIC,
        ImmutableMap.of(
          "kafkaTopicName",
          "badTopicName",
          MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
          "serviceName",
          MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
          "roleName"
        )).get(rawTStore));

    // New Kafka broker topic entity should exist.
    Assert.assertNotNull(TimeSeriesEntityBuilder.fromAttributes(
      KAFKA_BROKER_TOPIC,
      ImmutableMap.of(
        "kafkaTopicName",
        "newTopicName",
        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
        "serviceName",
        MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
        "roleName"
      )).get(rawTStore));

    // Looks up the existing topic again by the same three attributes, so that its id can be
    // compared with the one captured before processing.
    TimeSeriesMetadataStore.TimeSeriesEntity existingBrokerTopicAgain = TimeSeriesEntityBuilder.fromAttributes(
      KAFKA_BROKER_TOPIC,
      ImmutableMap.of(
        "kafkaTopicName",
        "existingTopicName",
        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
        "serviceName",
        MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
        "roleName"
      )).get(rawTStore);
    Assert.assertNotNull(existingBrokerTopicAgain);
    Assert.assertEquals(existingBrokerTopic.getId(), existingBrokerTopicAgain.getId());

    // The seeded replica is expected to survive, and the reported "newTabletId" is expected to be
    // absent, because KUDU_REPLICA turned off both deletion and creation.
    Assert.assertNotNull(TimeSeriesEntityBuilder.fromAttributes(
        KUDU_REPLICA,
        ImmutableMap.of(
            "kuduTabletId",
            "existingTabletId",
            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
            "serviceName",
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
            "roleName"
        )).get(rawTStore));
    // Without creation turned on, a reported entity that does not exist yet is expected not to be
    // stored.
    Assert.assertNull(TimeSeriesEntityBuilder.fromAttributes(
        KUDU_REPLICA,
        ImmutableMap.of(
            "kuduTabletId",
            "newTabletId",
            MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
            "serviceName",
            MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
            "roleName"
        )).get(rawTStore));

    // The pool entity is expected because its update set createNewEntities to true.
    Assert.assertNotNull(TimeSeriesEntityBuilder.fromAttributes(
      IMPALA_DAEMON_POOL,
      ImmutableMap.of(
        "poolName",
        "somePoolName",
        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
        "serviceName",
        MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
        "roleName"
      )).get(rawTStore));

    // The service-level Impala pool entity should exist as well.
    Assert.assertNotNull(TimeSeriesEntityBuilder.fromAttributes(
      MonitoringTypes.IMPALA_POOL_ENTITY_TYPE,
      ImmutableMap.of(
        "poolName",
        "somePoolName",
        MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
        "serviceName"
      )).get(rawTStore));

    // Old role dir and Flume entities should not exist.
    Assert.assertNull(
        TimeSeriesEntityRetriever.getRoleDirectory(rawTStore, "oldPath", "roleName"));
    // As with the directory above, the seeded Flume components named "oldComponentName" are
    // expected to be deleted because the message reports different component names.
    Assert.assertNull(
        TimeSeriesEntityRetriever.getFlumeSource(rawTStore, "roleName", "oldComponentName"));
    Assert.assertNull(
        TimeSeriesEntityRetriever.getFlumeChannel(rawTStore, "roleName", "oldComponentName"));
    Assert.assertNull(
        TimeSeriesEntityRetriever.getFlumeSink(rawTStore, "roleName", "oldComponentName"));

    // validate HBase region metrics
    TimeSeriesDataStore.ReadResult<MetricEnum> results =
        rawTStore.read(
            regionEntity,
            Instant.now().minus(Duration.standardMinutes(10)),
            Instant.now().plus(Duration.standardMinutes(10)),
            ImmutableSet.of(MetricEnum.STORES));
    // The read window runs from ten minutes before now to ten minutes after, which covers the
    // seconds-based timestamps taken from the message. The single STORES value in the RegionUpdate
    // is expected to give exactly one point.
    List<TimeSeriesDataStore.DataPoint> points = results.getResults().get(MetricEnum.STORES);
    Assert.assertEquals(1, points.size());

    // validate both replicas' index size and number of documents
    Iterator<TimeSeriesMetadataStore.TimeSeriesEntity> iterator =
        ImmutableList.of(shard1ReplicaEntity, shard2ReplicaEntity).iterator();
    // Runs the same check on both replica entities, since both SolrUpdate entries carried the
    // shared metric list.
    while (iterator.hasNext()) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = iterator.next();
      // Reads INDEX_SIZE and NUM_DOCS together, and each is expected to hold one point from this
      // message.
      results =
        rawTStore.read(
          entity,
          Instant.now().minus(Duration.standardMinutes(10)),
          Instant.now().plus(Duration.standardMinutes(10)),
          ImmutableSet.of(MetricEnum.INDEX_SIZE, MetricEnum.NUM_DOCS));
      points = results.getResults().get(MetricEnum.INDEX_SIZE);
      Assert.assertEquals(1, points.size());
      points = results.getResults().get(MetricEnum.NUM_DOCS);
      Assert.assertEquals(1, points.size());
    }

    // validate first shard's number of documents (its leader replica reported them)
    results =
      rawTStore.read(
        shard1Entity,
        Instant.now().minus(Duration.standardMinutes(10)),
        Instant.now().plus(Duration.standardMinutes(10)),
        ImmutableSet.of(MetricEnum.NUM_DOCS));
    // Shard1 has "replicaName" registered as its leader, so it is expected to hold one NUM_DOCS
    // point.
    points = results.getResults().get(MetricEnum.NUM_DOCS);
    Assert.assertEquals(1, points.size());

    // validate second shard's number of documents (no leader replica is known for it)
    results =
      rawTStore.read(
        shard2Entity,
        Instant.now().minus(Duration.standardMinutes(10)),
        Instant.now().plus(Duration.standardMinutes(10)),
        ImmutableSet.of(MetricEnum.NUM_DOCS));
    // Shard2 had no leader registered in solrMetricsHelper, so no NUM_DOCS point is expected for
    // it.
    points = results.getResults().get(MetricEnum.NUM_DOCS);
    Assert.assertEquals(0, points.size());

    // validate profiles were sent as items to the IQM
    Map<String, AvroImpalaRuntimeProfile> profiles =
        impalaQueryManager.getRuntimeProfiles(ImmutableList.of(queryId), "user", true);
    // The lookup passes only queryId, and the result is expected to contain exactly that one key.
    // "user" and true are passed to the lookup unchanged.
    Assert.assertEquals(1, profiles.size());
    Assert.assertNotNull(profiles.get(queryId));
  }
}
