/*
 * Tests a Kudu entity fetcher by feeding it canned JSON resources in place of network responses,
 * then checking which table, tablet and replica entities end up in the time-series store.
 * setUpTypes registers the attributes and the three entity types once before the tests run, and
 * cleanupTypes removes them afterward. Each test builds a Setup with a service, hosts and roles in
 * chosen states, wraps it in the fetcher subclass, queues fixtures, calls doWork then postWork,
 * and asserts the number of getInputStream calls and the stored entities via verifyMetrics. The
 * fixture queue and the call counter live on the fetcher instance and are shared between the
 * overridden getInputStream and the test bodies.
 */
package com.wellerix.cmon.firehose.polling.kudu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Queues;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * tStore and createScmDescriptor are not declared here; they come from KaiserTestBase.
 */
public class KuduEntitiesInfoFetcherTest extends KaiserTestBase {
  /**
   * Assigned in setUpTypes; verifyMetrics uses their categories to search the store.
   */
  private static TimeSeriesEntityType KUDU_TABLE_ENTITY_TYPE;
  private static TimeSeriesEntityType KUDU_TABLET_ENTITY_TYPE;
  private static TimeSeriesEntityType KUDU_REPLICA_ENTITY_TYPE;

  private static final String SERVICE_NAME = "KUDU_TEST_SERVICE_NAME";

  @BeforeClass
  public static void setUpTypes() {
    // Descendant types are reset both before these registrations and again at the end of
    // cleanupTypes.
    TimeSeriesEntityType.resetDescendentTypes();
    // The entity types below list these attributes by name, so the attributes are registered ahead
    // of them.
    new TimeSeriesAttribute.Builder()
        .setAttributeName("kuduTableId")
        .setValueCaseSensitive(false)
        .buildAndRegister();
    // Only the table name is registered as case-sensitive; the ids and the two state attributes
    // are not.
    new TimeSeriesAttribute.Builder()
        .setAttributeName("kuduTableName")
        .setValueCaseSensitive(true)
        .buildAndRegister();
    new TimeSeriesAttribute.Builder()
        .setAttributeName("kuduTableState")
        .setValueCaseSensitive(false)
        .buildAndRegister();
    new TimeSeriesAttribute.Builder()
        .setAttributeName("kuduTabletId")
        .setValueCaseSensitive(false)
        .buildAndRegister();
    new TimeSeriesAttribute.Builder()
        .setAttributeName("kuduTabletState")
        .setValueCaseSensitive(false)
        .buildAndRegister();

    // A table is identified by its table id plus the service name, and its name is formatted from
    // those two. Name and state are the mutable attributes, which verifyMetrics reads back as
    // kuduTableName and kuduTableState.
    KUDU_TABLE_ENTITY_TYPE =
        new TimeSeriesEntityType.Builder()
            .setNameAndCategory("KUDU_TABLE")
            .setNameForAggregateMetrics("kudu_tables")
            .setImmutableAttributesByName(ImmutableList.of("kuduTableId",
                MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString()))
            .setMutableAttributesByName(ImmutableList.of("kuduTableName", "kuduTableState"))
            .setNameFormatByName(ImmutableList.of(
                MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                "kuduTableId"))
            .setLongLived(true)
            .setCsdServiceName("KUDU")
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
            .buildAndRegister();

    // A tablet adds the tablet id to the table's identifying attributes, and its name format runs
    // service, table id, tablet id. Only its state is mutable.
    KUDU_TABLET_ENTITY_TYPE =
        new TimeSeriesEntityType.Builder()
            .setNameAndCategory("KUDU_TABLET")
            .setNameForAggregateMetrics("kudu_tablets")
            .setImmutableAttributesByName(ImmutableList.of("kuduTableId",
                "kuduTabletId",
                MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString()))
            .setMutableAttributesByName(ImmutableList.of("kuduTabletState"))
            .setNameFormatByName(ImmutableList.of(
                MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                "kuduTableId",
                "kuduTabletId"))
            .setLongLived(true)
            .setCsdServiceName("KUDU")
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .buildAndRegister();

    // A replica is keyed by tablet id, service name and role name and has no mutable attributes.
    // Its name is the role name followed by the tablet id.
    KUDU_REPLICA_ENTITY_TYPE =
        new TimeSeriesEntityType.Builder()
            .setNameAndCategory("KUDU_REPLICA")
            .setNameForAggregateMetrics("kudu_replicas")
            .setImmutableAttributesByName(ImmutableList.of(
                "kuduTabletId",
                MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
                MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString()))
            .setNameFormatByName(ImmutableList.of(
                MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString(),
                "kuduTabletId"))
            .setLongLived(true)
            .setCsdServiceName("KUDU")
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .buildAndRegister();
  }

  @AfterClass
  public static void cleanupTypes() {
    // Undoes every attribute and entity type registered in setUpTypes, by the same names.
    TimeSeriesAttribute.remove("kuduTableName");
    TimeSeriesAttribute.remove("kuduTableId");
    TimeSeriesAttribute.remove("kuduTableState");
    TimeSeriesAttribute.remove("kuduTabletId");
    TimeSeriesAttribute.remove("kuduTabletState");

    TimeSeriesEntityType.remove("KUDU_TABLE");
    TimeSeriesEntityType.remove("KUDU_TABLET");
    TimeSeriesEntityType.remove("KUDU_REPLICA");

    TimeSeriesEntityType.resetDescendentTypes();
  }

  /**
   * Holds one test's fake cluster. master1 and tserver1 are on host1 and master2 is on host2. The
   * fetcher reads the cluster through spyDescriptor.
   */
  protected static class Setup {
    public ServiceDescriptor service;
    public ReadOnlyScmDescriptorPlus spyDescriptor;
    public HostDescriptor host1;
    public HostDescriptor host2;
    public RoleDescriptor master1;
    public RoleDescriptor master2;
    public RoleDescriptor tserver1;
    public PollingScmProxy scmProxy;
  }
  /**
   * Rebuilt before every test, and replaced again by tests that need other role states.
   * verifyMetrics filters the store by this service's name.
   */
  protected Setup setup;

  // A subclass of KuduEntitiesInfoFetcher that serves provided JSON fixtures instead of network calls.
  // The class also informs the caller how many times getInputStream was called which lets the
  // caller make assertions about iterations of the fetching loop.
  private static class KuduEntitiesFetcherWithBehavior extends KuduEntitiesInfoFetcher {
    public KuduEntitiesFetcherWithBehavior(Setup setup,
        TimeSeriesStore tstore,
        CMONConfiguration conf,
        @Nullable HttpConnectionConfigurator httpConnectionConfigurator) {
      // The fetcher gets the spied descriptor, so it sees the roles, states and stubbed ports from
      // newSetup.
      super(setup.service,
          setup.spyDescriptor,
          tstore,
          conf,
          httpConnectionConfigurator);
    }

    // A queue of responses that the fetcher should return 'through the network'. Each item is
    // the path to a fixture, or the special value "throw" which triggers an exception.
    public Queue<String> fixturesToReturn = Queues.newArrayDeque();

    // Each call of getInputStream increments this counter.
    public int numOfGetInputStreamCalled;

    @Override
    protected InputStream getInputStream(String url) throws Exception {
      // The counter goes up before the queue is polled, so an empty queue and a "throw" entry each
      // count as an attempt.
      numOfGetInputStreamCalled++;
      String fixture = fixturesToReturn.poll();
      if (null != fixture) {
        // Any entry that starts with "throw" raises the exception, not only the exact word.
        if (fixture.startsWith("throw")) {
          throw new Exception("BOOM!");
        }
        // Fixtures load from the test classpath. ClassLoader.getResourceAsStream returns null for
        // a missing resource, which looks the same to the fetcher as an empty queue.
        return getClass().getClassLoader().getResourceAsStream(fixture);
      }
      // With nothing queued the fetcher gets null. testNoInputStream relies on this to produce
      // failed attempts.
      return null;
    }
  }
  /**
   * Recreated for each test, so the queue starts empty and the counter starts at zero.
   */
  protected KuduEntitiesFetcherWithBehavior fetcher;

  // Generates a fake service and roles with the requested statuses, backed by a mocked
  // PollingScmProxy.
  protected Setup newSetup(RoleState master1State,
      RoleState master2State,
      RoleState tserver1State) throws Exception {
    Setup ret = new Setup();
    // All of the service's identifiers use the same constant, which verifyMetrics later uses as
    // the search filter.
    ret.service = new ServiceDescriptor.Builder(SERVICE_NAME,
        SERVICE_NAME, "KUDU", CdhReleases.CDH5_0_0).build();
    RoleConfigGroupDescriptor group1 = new RoleConfigGroupDescriptor.Builder("KUDU-MASTER-RCG-1",
        "KUDU_MASTER", true, SERVICE_NAME, "KUDU-MASTER-RCG-1").build();
    RoleConfigGroupDescriptor group2 = new RoleConfigGroupDescriptor.Builder("KUDU-TSERVER-RCG-1",
        "KUDU_TSERVER", true, SERVICE_NAME, "KUDU-TSERVER-RCG-1").build();

    // Each role points to its host by host id: hostid1 carries MASTER-1 and TSERVER-1, and hostid2
    // carries MASTER-2.
    ret.host1 = new HostDescriptor.Builder("hostid1", "devhost1.example", "ipAddress1").build();
    ret.host2 = new HostDescriptor.Builder("hostid2", "hostname2", "ipAddress2").build();
    ret.master1 = new RoleDescriptor.Builder("MASTER-1", "KUDU_MASTER", "hostid1",
        SERVICE_NAME, "KUDU-MASTER-RCG-1").build();
    ret.master2 = new RoleDescriptor.Builder("MASTER-2", "KUDU_MASTER", "hostid2",
        SERVICE_NAME, "KUDU-MASTER-RCG-1").build();
    ret.tserver1 = new RoleDescriptor.Builder("TSERVER-1", "KUDU_TSERVER", "hostid1",
        SERVICE_NAME, "KUDU-TSERVER-RCG-1").build();

    // These configured states decide which masters the fetcher contacts. testStoppedMasters shows
    // zero requests when both masters are STOPPED, even though the tserver is still running.
    ret.master1.setConfiguredStatus(master1State);
    ret.master2.setConfiguredStatus(master2State);
    ret.tserver1.setConfiguredStatus(tserver1State);

    // The descriptor gets hosts, the service and role config groups before the roles that name
    // them.
    ScmDescriptor descriptor = createScmDescriptor();
    descriptor.addHost(ret.host1);
    descriptor.addHost(ret.host2);
    descriptor.addService(ret.service);
    descriptor.addRoleConfigGroup(group1);
    descriptor.addRoleConfigGroup(group2);
    descriptor.addRole(ret.master1);
    descriptor.addRole(ret.master2);
    descriptor.addRole(ret.tserver1);

    // TODO having to spy like this is a code smell indeed.
    ret.spyDescriptor = spy(new ReadOnlyScmDescriptorPlus(descriptor));
    doReturn(8051).when(ret.spyDescriptor).getInt(ret.master1, "webserver_port");
    doReturn(8051).when(ret.spyDescriptor).getInt(ret.master2, "webserver_port");

    // The mocked proxy hands back the same spied descriptor from getScmDescriptor.
    ret.scmProxy = mock(PollingScmProxy.class);
    doReturn(ret.spyDescriptor).when(ret.scmProxy).getScmDescriptor();

    return ret;
  }

  /**
   * Passed to every doWork and postWork call without any stubbing, so all of its methods return
   * Mockito's default values.
   */
  protected FirehoseClientConfiguration mockConf = mock(FirehoseClientConfiguration.class);

  @Before
  public void setupKuduEntitiesFetcherTest() throws Exception {
    // By default all three roles are RUNNING. Tests that need stopped roles rebuild both setup and
    // fetcher.
    setup = newSetup(RoleState.RUNNING, RoleState.RUNNING, RoleState.RUNNING);

    // AcceptAllCertificates goes in as the HttpConnectionConfigurator argument.
    fetcher = new KuduEntitiesFetcherWithBehavior(setup,
        tStore,
        CMONConfiguration.getSingleton(),
        new AcceptAllCertificates());
  }

  /**
   * A value holder for an expected table. equals and hashCode cover name, id and state, so
   * verifyMetrics can match stored entities with Set.contains.
   */
  private static class Table {
    String name;
    String id;
    String state;

    Table(String name, String id, String state) {
      this.name = name;
      this.id = id;
      this.state = state;
    }

    @Override public boolean equals(Object o) {
      if (!(o instanceof Table)) return false;
      Table other = (Table)o;
      return Objects.equals(name, other.name) &&
          Objects.equals(id, other.id) &&
          Objects.equals(state, other.state);
    }

    @Override public int hashCode() {
      return Objects.hash(name, id, state);
    }
  }

  /**
   * An expected tablet, compared on table id, tablet id and state.
   */
  private static class Tablet {
    String tableId;
    String tabletId;
    String state;

    Tablet(String tableId, String tabletId, String state) {
      this.tableId = tableId;
      this.tabletId = tabletId;
      this.state = state;
    }

    @Override public boolean equals(Object o) {
      if (!(o instanceof Tablet)) return false;
      Tablet other = (Tablet)o;
      return Objects.equals(tableId, other.tableId) &&
          Objects.equals(tabletId, other.tabletId) &&
          Objects.equals(state, other.state);
    }

    @Override public int hashCode() {
      return Objects.hash(tableId, tabletId, state);
    }
  }

  /**
   * An expected replica, compared on tablet id alone. The role name attribute is never checked.
   */
  private static class Replica {
    String tabletId;

    Replica(String tabletId) {
      this.tabletId = tabletId;
    }

    @Override public boolean equals(Object o) {
      if (!(o instanceof Replica)) return false;
      Replica other = (Replica)o;
      return Objects.equals(tabletId, other.tabletId);
    }

    @Override public int hashCode() {
      return Objects.hash(tabletId);
    }
  }

  @Test
  public void testNoInputStream() throws Exception {
    // With no input streams, we should get nothing, but two attempts.
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyMetrics(ImmutableSet.<Table>of(),
        ImmutableSet.<Tablet>of(),
        ImmutableSet.<Replica>of());
    assertEquals(2, fetcher.numOfGetInputStreamCalled);
  }

  /**
   * These are the entities that kuduFixtures/dump-entities.json must produce: one table, one
   * tablet of that table, and one replica of that tablet.
   */
  private void verifyMetricsFromFixture() {
    verifyMetrics(ImmutableSet.of(
        new Table("twitter", "c1f96e725b524e0ba389f18a0813de5f", "RUNNING")),
        ImmutableSet.of(
        new Tablet("c1f96e725b524e0ba389f18a0813de5f",
        "40ce97e59ac54a8ab942c817deb0f9b7", "RUNNING")),
        ImmutableSet.of(
        new Replica("40ce97e59ac54a8ab942c817deb0f9b7")
        ));

  }

  @Test
  public void testExpectedEntities() throws Exception {
    fetcher.fixturesToReturn.offer("kuduFixtures/dump-entities.json");
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyMetricsFromFixture();
    // The first response succeeds, so no second request is made.
    assertEquals(1, fetcher.numOfGetInputStreamCalled);
  }

  @Test
  public void testTriesUntilSuccessfulFetch() throws Exception {
    // Expect to try to fetch twice. On the first attempt, we get a bad fixture. On the second
    // attempt, we get a good fixture.
    fetcher.fixturesToReturn.offer("kuduFixtures/unexpected.json");
    fetcher.fixturesToReturn.offer("kuduFixtures/dump-entities.json");
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    // The count shows the unreadable first response was followed by a retry in the same doWork
    // call, and that the retry's data was stored.
    assertEquals(2, fetcher.numOfGetInputStreamCalled);
    verifyMetricsFromFixture();
  }

  @Test
  public void testWithExceptionTriesUntilSuccessful() throws Exception {
    // Expect to try to fetch twice. On the first attempt, we simulate an exception thrown during
    // getInputStream. On the second attempt, we return a good fixture.
    fetcher.fixturesToReturn.offer("throw");
    fetcher.fixturesToReturn.offer("kuduFixtures/dump-entities.json");
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    // The exception thrown from getInputStream is handled inside doWork rather than escaping the
    // test, and the next queued fixture is used.
    assertEquals(2, fetcher.numOfGetInputStreamCalled);
    verifyMetricsFromFixture();
  }

  @Test
  public void testDeletion() throws Exception {
    // Get an initial set of entities.
    fetcher.fixturesToReturn.offer("kuduFixtures/dump-entities.json");
    // Both fixtures are queued at the start. The first round succeeds after one call and leaves
    // dump-fewer-entities.json for the second round.
    fetcher.fixturesToReturn.offer("kuduFixtures/dump-fewer-entities.json");
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    assertEquals(1, fetcher.numOfGetInputStreamCalled);
    verifyMetricsFromFixture();

    // Now get a partial set of entities.
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    // After the second round the store holds only what the second fixture reports: the table from
    // the first fixture and its replica are gone. The remaining table and tablet carry STOPPED and
    // DELETED states.
    verifyMetrics(ImmutableSet.of(new Table("mastodon",
        "905a1fd51d234a7eb18b54544d37790a", "STOPPED")),
        ImmutableSet.of(new Tablet("905a1fd51d234a7eb18b54544d37790a",
            "ff04e9791a6c1f1e9e44b3fcf7eaaa42", "DELETED")),
        ImmutableSet.<Replica>of());
  }

  @Test
  public void testStoppedMasters() throws Exception {
    // Construct a new mock where both masters are stopped.
    setup = newSetup(RoleState.STOPPED, RoleState.STOPPED, RoleState.RUNNING);
    fetcher = new KuduEntitiesFetcherWithBehavior(setup,
        tStore,
        CMONConfiguration.getSingleton(),
        new AcceptAllCertificates());

    // No request is attempted since the masters are stopped.
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    // The store contents are not checked in this case.
    assertEquals(0, fetcher.numOfGetInputStreamCalled);
  }

  @Test
  public void testStoppedMaster1() throws Exception {
    // Construct a new mock where only master1 is stopped.
    setup = newSetup(RoleState.STOPPED, RoleState.RUNNING, RoleState.RUNNING);
    fetcher = new KuduEntitiesFetcherWithBehavior(setup,
        tStore,
        CMONConfiguration.getSingleton(),
        new AcceptAllCertificates());

    // Fetch responses just like if neither were stopped.
    fetcher.fixturesToReturn.offer("kuduFixtures/dump-entities.json");
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    assertEquals(1, fetcher.numOfGetInputStreamCalled);
    verifyMetricsFromFixture();
  }

  private void verifyMetrics(Set<Table> expectedTables,
      Set<Tablet> expectedTablets,
      Set<Replica> expectedReplicas) {
    {
      // The -1 argument is passed as is to the store search. The filter keeps only entities whose
      // service name attribute equals this test's service.
      List<TimeSeriesEntity> tables = tStore.searchTimeSeriesEntities(
          KUDU_TABLE_ENTITY_TYPE.getCategory(),
          ImmutableMap.of(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
              setup.service.getName()), -1);
      // Checking the count first catches extra stored entities that the per-entity contains checks
      // below would never look at.
      assertEquals(expectedTables.size(), tables.size());
      for (TimeSeriesEntity table : tables) {
        String tableName = table.getAttributes().get("kuduTableName");
        assertNotNull(tableName);
        String tableId = table.getAttributes().get("kuduTableId");
        assertNotNull(tableId);
        String tableState = table.getAttributes().get("kuduTableState");
        assertNotNull(tableState);
        // The entity's toString is the failure message, so a mismatch shows the full stored
        // entity.
        assertTrue(table.toString(),
            expectedTables.contains(new Table(tableName, tableId, tableState)));
      }
    }
    {
      List<TimeSeriesEntity> tablets = tStore.searchTimeSeriesEntities(
          KUDU_TABLET_ENTITY_TYPE.getCategory(),
          ImmutableMap.of(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
              setup.service.getName()), -1);
      // Tablets get the same count-then-membership check, using table id, tablet id and state.
      assertEquals(expectedTablets.size(), tablets.size());
      for (TimeSeriesEntity tablet : tablets) {
        String tableId = tablet.getAttributes().get("kuduTableId");
        assertNotNull(tableId);
        String tabletId = tablet.getAttributes().get("kuduTabletId");
        assertNotNull(tabletId);
        String tabletState = tablet.getAttributes().get("kuduTabletState");
        assertNotNull(tabletState);
        assertTrue(tablet.toString(),
            expectedTablets.contains(new Tablet(tableId, tabletId, tabletState)));
      }
    }
    {
      List<TimeSeriesEntity> replicas = tStore.searchTimeSeriesEntities(
        KUDU_REPLICA_ENTITY_TYPE.getCategory(),
        ImmutableMap.of(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(), setup.service.getName()),
            -1);
      // Replicas are matched on tablet id alone, so two replicas of one tablet on different roles
      // both match one expected Replica.
      assertEquals(expectedReplicas.size(), replicas.size());
      for (TimeSeriesEntity replica : replicas) {
        String tabletId = replica.getAttributes().get("kuduTabletId");
        assertNotNull(tabletId);
        assertTrue(replica.toString(), expectedReplicas.contains(new Replica(tabletId)));
      }
    }
  }
}
