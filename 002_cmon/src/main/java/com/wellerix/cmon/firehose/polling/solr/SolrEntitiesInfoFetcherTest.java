/*
 * Tests the Solr entity fetcher by running its doWork pass over a two-host cluster descriptor with
 * two running Solr server roles, using spies whose anonymous-subclass overrides replace the REST
 * lookup. One test feeds a mocked tree of one collection, one shard and one replica, then checks
 * that each update step runs once and that stale-entity cleanup gets the collection, shard and
 * replica keys in that order. The other test makes the lookup throw and checks that no entity
 * update follows. Both fetchers share the tStore inherited from the test base and the mocked
 * configuration, whose unstubbed getters return Mockito defaults.
 */
package com.wellerix.cmon.firehose.polling.solr;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.cdhclient.common.solr.SolrEntities;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class SolrEntitiesInfoFetcherTest extends KaiserTestBase {
  private static final String HOST_1 = "hostX1";
  private static final String HOST_2 = "hostX2";
  private static final String IP_1 = "192.168.0.1";
  private static final String IP_2 = "192.168.0.2";
  private static final String RACK_DEFAULT = "/default";

  private static final String SOLR_DISPLAY_NAME = "solr display name";
  private static final String SOLR = "solr";
  private static final String SOLR_SERVER_1 = "solr_server_1";
  private static final String SOLR_SERVER_2 = "solr_server_2";
  private static final String SOLR_SERVER_GROUP = "solr-SOLR_SERVER-BASE";

  // FH configuration settings.
  private final FirehoseClientConfiguration mockConf =
      mock(FirehoseClientConfiguration.class);

  /**
   * Builds the cluster both fetchers read: the given service, two hosts in the default rack, and
   * two Solr server roles in one role config group, one role on each host.
   */
  private ScmDescriptor createClusterDescriptor(ServiceDescriptor solrService) {

    ScmDescriptor cluster = createScmDescriptor();
    cluster.addService(solrService);
    cluster.addHost(new HostDescriptor.Builder(HOST_1, HOST_1, IP_1)
        .setRackId(RACK_DEFAULT)
        .setHealth(Enums.ScmHealth.UNKNOWN)
        .setNumCores(2)
        .build());
    cluster.addHost(new HostDescriptor.Builder(HOST_2, HOST_2, IP_2)
        .setRackId(RACK_DEFAULT)
        .setHealth(Enums.ScmHealth.UNKNOWN)
        .setNumCores(4)
        .build());

    // Add Solr roles
    cluster.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder(
                                   SOLR_SERVER_GROUP, "SOLR_SERVER", true, SOLR,
                                   SOLR_SERVER_GROUP).build());
    // Both roles name SOLR as their service and SOLR_SERVER_GROUP as their group, so they link to
    // the service descriptor built with the name "solr" in each create method.
    cluster.addRole(new RoleDescriptor(1L, SOLR_SERVER_1, "SOLR_SERVER", HOST_1,
                                       SOLR, SOLR_SERVER_GROUP,
                                       RoleState.RUNNING, ProcessState.RUNNING,
                                       ScmHealthAndReason.good(),
                                       CommissionState.COMMISSIONED,
                                       ConfigStalenessStatus.FRESH, false,
                                       false, 0));
    cluster.addRole(new RoleDescriptor(2L, SOLR_SERVER_2, "SOLR_SERVER", HOST_2,
                                       SOLR, SOLR_SERVER_GROUP,
                                       RoleState.RUNNING, ProcessState.RUNNING,
                                       ScmHealthAndReason.good(),
                                       CommissionState.COMMISSIONED,
                                       ConfigStalenessStatus.FRESH, false,
                                       false, 0));

    return cluster;
  }

  @Test
  public void testSolrEntitiesInfoFetcher() throws Exception {
    TimeSeriesHelper mockTsHelper = mock(TimeSeriesHelper.class);
    // The mocked helper returns the test base's real store, so code that reads the store through
    // the helper still gets a working one.
    doReturn(tStore).when(mockTsHelper).getTimeSeriesStore();
    // Set<String>.class is not legal Java, so the raw Set class is cast to the generic type the
    // captor needs, and the unchecked warning is suppressed.
    @SuppressWarnings({"unchecked", "rawtypes"})
    Class<Set<String>> setClass = (Class<Set<String>>) (Class) Set.class;
    ArgumentCaptor<Set<String>> setCaptor =
        ArgumentCaptor.forClass(setClass);
    // Stubbing with doNothing keeps the cleanup from touching the store, while the captor records
    // every set passed in, in call order.
    doNothing().when(mockTsHelper).
      deleteOldEntitiesWithinService(anyString(), setCaptor.capture(),
            anyString());

    SolrEntitiesInfoFetcher fetcher = createFetcher(mockTsHelper);
    fetcher.doWork(mockConf, false);

    // Verify the calls during work.
    verify(fetcher, times(1)).getActiveSolrInfo(any(Release.class),
        (String)anyObject(), anyBoolean());
    // Verifying on the spy works because Mockito intercepts calls the spy makes on itself, so
    // calls made inside doWork are counted. Each step is expected exactly once, although the
    // cluster has two Solr servers.
    verify(fetcher, times(1)).updateActiveSolrInfo(
        (String)anyObject(),
        (SolrEntities)anyObject(),
        (IpAndHostnameKeyedStore<String>)anyObject());
    verify(fetcher, times(1)).updateCollections(anyString(),
        (SolrEntities)anyObject());
    verify(fetcher, times(1)).updateShards(anyString(),
        (SolrEntities)anyObject());
    verify(fetcher, times(1)).updateReplicas(anyString(),
        (SolrEntities)anyObject(), (IpAndHostnameKeyedStore<String>)anyObject());
    // Three cleanups are expected, one for each level of the mocked tree: collections, shards and
    // replicas.
    verify(fetcher.getTimeSeriesHelper(), times(3))
        .deleteOldEntitiesWithinService(anyString(), (Set<String>)anyObject(),
                                        anyString());
    List<Set<String>> captured = setCaptor.getAllValues();
    // Each key is the service name and the entity path joined by colons. For example, service
    // "solr", collection "collection_1" and shard "shard_1" give "solr:collection_1:shard_1".
    assertEquals(3, captured.size());
    assertEquals(ImmutableSet.of("solr:collection_1"), captured.get(0));
    assertEquals(ImmutableSet.of("solr:collection_1:shard_1"), captured.get(1));
    // The replica key ends with the core name "some_core", not the map key "replica_1".
    assertEquals(ImmutableSet.of("solr:collection_1:shard_1:some_core"),
            captured.get(2));

    // atMost(1) passes whether postWork ran once or not at all.
    verify(fetcher, atMost(1)).postWork(
        (FirehoseClientConfiguration)anyObject());
  }

  /**
   * Verify that nothing is written out if getActiveSolrInfo() throws an
   * exception.
   */
  @Test
  public void testThrowOnGetSolrEntities() throws Exception {
    // This fetcher's lookup always throws, so doWork must carry on without any entity data.
    SolrEntitiesInfoFetcher fetcher = createExceptingFetcher();
    fetcher.doWork(mockConf, false);
    // Up to two lookups are accepted; the cluster has two Solr server roles.
    verify(fetcher, atMost(2)).getActiveSolrInfo(any(Release.class),
        (String)anyObject(), anyBoolean());
    // Because the lookup failed, doWork must never pass entities on for an update.
    verify(fetcher, never()).updateActiveSolrInfo(
        (String)anyObject(),
        (SolrEntities)anyObject(),
        (IpAndHostnameKeyedStore<String>)anyObject());
    verify(fetcher, atMost(1)).postWork(
        (FirehoseClientConfiguration)anyObject());
  }

  /**
   * This creates the SolrEntitiesInfoFetcher to be used for
   * testThrowOnGetSolrEntities.
   */
  private SolrEntitiesInfoFetcher createExceptingFetcher() throws Exception {

    // The service is named "solr", the same name the roles in createClusterDescriptor use as their
    // service, so the roles attach to it.
    ServiceDescriptor service = new ServiceDescriptor.Builder("solr",
        SOLR_DISPLAY_NAME, "SOLR", CdhReleases.CDH5_0_0)
        .setClusterId(1L)
        .setClusterName("Cluster 1")
        .setConfiguredStatus(ServiceState.RUNNING)
        .build();

    ScmDescriptor cluster = createClusterDescriptor(service);

    SolrMetricsHelper solrMetricsHelper = mock(SolrMetricsHelper.class);

    // The spy wraps an anonymous subclass, so the overridden methods run in place of the real ones
    // and calls to them can still be verified.
    SolrEntitiesInfoFetcher fetcher = spy(
        new SolrEntitiesInfoFetcher(service, new ReadOnlyScmDescriptorPlus(
          cluster), tStore, solrMetricsHelper, new AcceptAllCertificates()) {
      @Override
      protected SolrEntities getActiveSolrInfo(Release release,
          String solrServerRestAPIBaseUrl, boolean secureWebUIEnabled)
          throws IOException {
        // The IOException stands for a failed REST request to a Solr server.
        throw new IOException("BOOM!");
      }

      // The empty override means nothing would be written even if this were reached; the test
      // checks that it is never called.
      @Override
      protected void updateActiveSolrInfo(String serviceName,
          SolrEntities entities, IpAndHostnameKeyedStore<String>
          urlToRolenameStore) {
      }
    });

    return fetcher;
  }

  /**
   * This creates the SolrEntitiesInfoFetcher to be used for
   * testSolrEntitiesInfoFetcher.
   */
  private SolrEntitiesInfoFetcher createFetcher(
          final TimeSeriesHelper tsHelper) throws Exception {
    final ServiceDescriptor service = new ServiceDescriptor.Builder("solr",
        SOLR_DISPLAY_NAME, "SOLR", CdhReleases.CDH5_0_0)
        .setClusterId(1L)
        .setClusterName("Cluster 1")
        .setConfiguredStatus(ServiceState.RUNNING)
        .build();

    ScmDescriptor cluster = createClusterDescriptor(service);

    SolrMetricsHelper solrMetricsHelper = mock(SolrMetricsHelper.class);

    // Unlike the failing fetcher, this one also routes its time-series helper through the
    // override, so the captor-backed mock gets the cleanup calls.
    SolrEntitiesInfoFetcher fetcher = spy(
        new SolrEntitiesInfoFetcher(service, new ReadOnlyScmDescriptorPlus(
          cluster), tStore, solrMetricsHelper, new AcceptAllCertificates()) {
      @Override
      protected SolrEntities getActiveSolrInfo(Release release,
          String solrServerRestAPIBaseUrl, boolean secureWebUIEnabled)
          throws IOException {
        // Every lookup returns a freshly built mock tree, whatever release, URL or security flag
        // is passed.
        return getMockSolrEntities();
      }

      @Override
      protected TimeSeriesHelper getTimeSeriesHelper() {
        // Returning the captured parameter lets the test both stub and verify the helper's cleanup
        // calls.
        return tsHelper;
      }
    });

    return fetcher;
  }

  /**
   * Builds a single chain: one collection "collection_1" holds shard "shard_1", which holds one
   * replica. The three expected cleanup keys come from this chain.
   */
  private SolrEntities getMockSolrEntities() {
    SolrEntities mock = Mockito.mock(SolrEntities.class);
    // Collection names and collection objects are stubbed separately, and both give
    // "collection_1".
    doReturn(ImmutableSet.of("collection_1")).
      when(mock).getCollectionNames();
    SolrEntities.CollectionStruct mockColl =
            Mockito.mock(SolrEntities.CollectionStruct.class);
    doReturn(Lists.newArrayList(mockColl)).when(mock).getCollections();
    doReturn("collection_1").when(mockColl).getName();

    SolrEntities.ShardStruct mockShard =
            Mockito.mock(SolrEntities.ShardStruct.class);
    doReturn("shard_1").when(mockShard).getName();
    // Shards come back as a map keyed by shard name. Here the key matches the shard mock's own
    // name.
    doReturn(ImmutableMap.of("shard_1", mockShard))
            .when(mockColl).getShards();

    SolrEntities.ReplicaStruct mockReplica =
            Mockito.mock(SolrEntities.ReplicaStruct.class);
    doReturn(ImmutableMap.of("replica_1", mockReplica))
            .when(mockShard).getReplicas();
    // The base URL "some_url" does not belong to either role. The core name is what ends up in the
    // replica key.
    doReturn("some_url").when(mockReplica).getBaseUrl();
    doReturn("some_core").when(mockReplica).getCore();

    return mock;
  }
}
