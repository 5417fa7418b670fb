package com.wellerix.cmon.firehose.tsquery;

import static com.wellerix.cmon.MetricSchema.getCurrentSchema;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Unit test for TimeSeriesQueryRequestHandler
 */
@SuppressWarnings("unchecked")
public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  /**
   * Carries a host id, a role id and a value for a host fact. The test that uses it takes it
   * through a getScmProxyWithBehavior overload whose body is not in this file.
   */
  static class GetHostFactBehavior {
    public String hostId;
    public String roleId;
    public Long getHostFactReturnVal;

    public GetHostFactBehavior(String hostId, String roleId,
        Long getHostFactReturnVal) {
      this.hostId = hostId;
      this.roleId = roleId;
      this.getHostFactReturnVal = getHostFactReturnVal;
    }
  }

  /**
   * Describes one entity and whether the mocked SCM should report it as active.
   * attributeNameToPredicateOn is set only when activity should come from a parent host, role or
   * service named by an attribute of the entity.
   */
  static class IsActiveBehavior {
    public final TimeSeriesEntity entity;
    public final boolean shouldBeActive;
    public final String attributeNameToPredicateOn;

    public IsActiveBehavior(TimeSeriesEntity tsid,
        boolean shouldBeActive,
        String attributeNameToPredicateOn) {
      this.entity = tsid;
      this.shouldBeActive = shouldBeActive;
      this.attributeNameToPredicateOn = attributeNameToPredicateOn;
    }
  }

  @Test
  public void testIsActiveQuery() {
    // Uses a fixed past instant so the generated metric points fall inside the request window of
    // start plus 30000 ms, that is 30 seconds.
    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(namenodeTsId),
        testInstance, getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE and active=true");
    // This proxy stubs only host-fact behaviour and no role lookups, yet the first query still
    // expects the namenode to come back with active=true.
    PollingScmProxy hostFactProxy = getScmProxyWithBehavior(new GetHostFactBehavior("hostX",
        "role_x", 10L));
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, hostFactProxy);
    TimeSeriesQueryResponse response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);
    assertEquals("true",
        sresponse.getTimeSeries().get(0).getMetadata()
            .getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));
    // Without an active filter the handler itself adds active=true to the result metadata. Exactly
    // one namenode series matches.
    assertEquals(1, sresponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());

    // run the same query but for inactive roles
    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE and active=false");
    handler =
        createRequestHandler(request, hostFactProxy);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);
    // The same data filtered on active=false yields nothing, because the role is reported active.
    assertEquals(0, sresponse.getTimeSeries().size());

    // run the same query against an inactive role
    PollingScmProxy scmProxy = getScmProxyWithBehavior(
        new IsActiveBehavior(namenodeTsId, false, null));
    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE and active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();

    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());

    request.setQuery("SELECT jvm_heap_used_mb "
        + "WHERE category = ROLE and roleType=NAMENODE");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);
    // A query with no active predicate behaves as if active=true, so inactive entities are hidden
    // by default.
    assertEquals(0, sresponse.getTimeSeries().size());
  }

  @Test
  public void testIsActiveForNameService() {
    String serviceName = "service-1";
    // Name-service entities use a composite TSID name. The query on line 140 addresses it as
    // "service-1:ns-1".
    String nameserviceName = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(serviceName, "ns-1");

    TimeSeriesEntity nameServiceEntity = TimeSeriesEntityBuilder.getOrCreateService(
        tsStore, nameserviceName, nameserviceName, "HDFS", TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(nameServiceEntity),
        testInstance, getCurrentSchema().getMetricInfoByName("blocks_total"));

    PollingScmProxy scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(nameServiceEntity, true, null));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\"");
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);

    assertEquals(1, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\""
        + "AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // repeat the test with an inactive service
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\"");
    // With the name service inactive, the result flips: the default query returns nothing and
    // active=false returns the series.
    scmProxy = getScmProxyWithBehavior(new IsActiveBehavior(nameServiceEntity, false, null));
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT blocks_total "
        + "WHERE entityName = \"service-1:ns-1\""
        + "AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(1, sresponse.getTimeSeries().size()); 
  }

  @Test
  public void testIsActiveForHostAttribute() {
    String hostId = "testIsActiveHost";

    TimeSeriesEntity hostEntity = TimeSeriesEntityBuilder.getOrCreateHost(
        tsStore, hostId, hostId, TimeSeriesEntityBuilder.NO_RACK_ID, TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    // Create disk and setup the behavior so that that the host is active
    TimeSeriesEntity diskEntity = TimeSeriesEntityBuilder.getOrCreateDisk(
        tsStore, "testIsActiveSda1", false, hostId);

    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(diskEntity),
        testInstance, getCurrentSchema().getMetricInfoByName("read_bytes"));

    // The disk's activity is taken from its host, found through the hostId attribute set by
    // getOrCreateDisk.
    PollingScmProxy scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(diskEntity, true, MonitoringTypes.HOST_ID_ATTRIBUTE.toString()));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK");
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);

    assertEquals(1, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // setup behavior so that that the host is not active
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK");
    // Stubbing the host entity as inactive makes its disks inactive too. This works because the
    // host is absent from the mocked hosts map, whatever the behaviour's own branch stubs.
    scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(hostEntity, false, null));
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT read_bytes_rate "
        + "WHERE category = DISK AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(1, sresponse.getTimeSeries().size());
  }

  @Test
  public void testLastFunction() {
    // check to make sure the last function works, just pick one entity type for
    // simplicity
    Instant now = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId,
        secondarynamenodeTsId, journalnodeTsId),
        now, getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(now,
        now.plus(30000L));
    // jvm_gc_rate is derived from jvm_gc_count. last() must collapse the series to a single point.
    // Only the datanode of the four generated roles matches.
    request.setQuery("SELECT last(jvm_gc_rate) WHERE roleType=DATANODE");
    TimeSeriesQueryRequestHandler handler1 = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler1.getResponse();
    assertEquals(0, response.getErrors().size());
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());
    assertEquals(1, sresponse.getTimeSeries().get(0).getData().size());
  }

  @Test
  public void testIsActiveForRoleAttribute() {
    TimeSeriesEntity roleDirEntity = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(
        tsStore, "/var/foo/bar", namenodeTsId.getName());

    Instant testInstance = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    generateMetrics(ImmutableList.of(roleDirEntity),
        testInstance, getCurrentSchema().getMetricInfoByName("capacity_used"));

    // The directory's activity follows its owning role, found through the roleName attribute.
    PollingScmProxy scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(roleDirEntity, true, MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString()));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(testInstance,
        testInstance.plus(30000L));
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler =
        createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);

    assertEquals(1, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // setup behavior so that that the role is not active
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE");
    // Marking the namenode inactive hides its directory, because the directory resolves its role
    // through the roles map.
    scmProxy =
        getScmProxyWithBehavior(new IsActiveBehavior(namenodeTsId, false, null));
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(0, sresponse.getTimeSeries().size());

    // check active=false
    request.setQuery("SELECT capacity_used "
        + "WHERE category = DIRECTORY and roleType=NAMENODE AND active=false");
    handler =
        createRequestHandler(request, scmProxy);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    sresponse = response.getResponses().get(0);

    assertEquals(1, sresponse.getTimeSeries().size());
  }

  // Test that the active attribute stored on an entity itself is reported in
  // the results and used for filtering
  @Test
  public void testIsActiveAttributeDirectly() {
    Instant now = Instant.now();

    TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateYarnPool(tsStore, "yarn", "fail", "queue");

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000L));
    // SELECT 1 needs no stored metric data, so the series appears from entity metadata alone. The
    // pool has no active attribute yet and defaults to "true".
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    // Must have a response, no attrib filter and it's always in effect
    TimeSeriesSingleQueryResponse sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());
    TimeSeriesMetadata metadata = sresponse.getTimeSeries().get(0).getMetadata();
    assertEquals("true",
        metadata.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));

    // get the latest attributes and append active -> true
    Map<String, String> newAttributes = Maps.newHashMap(entity.getAttributes());
    newAttributes.put(MonitoringTypes.ACTIVE_ATTRIBUTE.toString(), "true");
    new TimeSeriesHelper(tsStore).updateAttributesIfNecessary(entity, newAttributes);

    // this should result in a response now
    request = newTimeSeriesQueryRequest(now, now.plus(30000L));
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    // Must have a response, no attrib filter and it's always in effect
    sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());
    metadata = sresponse.getTimeSeries().get(0).getMetadata();
    assertEquals("true",
        metadata.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));

    // append active -> false and make sure the default queries don't get
    // a response

    // get the latest attributes and append active -> false
    newAttributes.put(MonitoringTypes.ACTIVE_ATTRIBUTE.toString(), "false");
    new TimeSeriesHelper(tsStore).updateAttributesIfNecessary(entity, newAttributes);

    // first query without explicit active filter doesn't get a response
    request = newTimeSeriesQueryRequest(now, now.plus(30000L));
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    sresponse = response.getResponses().get(0);
    // An entity whose own active attribute is "false" is excluded unless the query asks for
    // active=false explicitly.
    assertEquals(0, sresponse.getTimeSeries().size());

    // but if you filter explicitly on active=false, you get a response
    request = newTimeSeriesQueryRequest(now, now.plus(30000L));
    request.setQuery("SELECT 1 " + "WHERE category = YARN_POOL and active = false");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    // Must have a response
    sresponse = response.getResponses().get(0);
    assertEquals(1, sresponse.getTimeSeries().size());
    metadata = sresponse.getTimeSeries().get(0).getMetadata();
    assertEquals("false",
        metadata.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));
  }

  /**
   * Builds a proxy whose descriptor answers "is it active?" for exactly one entity, chosen by the
   * entity's type or, failing that, by one of its attributes. Every lookup not stubbed here
   * returns the mock default, so any other host, role or service is treated as absent.
   */
  static PollingScmProxy getScmProxyWithBehavior(IsActiveBehavior behavior) {

    Preconditions.checkNotNull(behavior);

    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    // The maps are Mockito mocks, not real TreeMaps, so get() on an unstubbed key returns null
    // rather than throwing. That null is what makes unlisted roles and hosts read as inactive.
    SortedMap<?, ?> hosts = mock(TreeMap.class);
    SortedMap<?, ?> roles = mock(TreeMap.class);
    SortedMap<?, ?> services = mock(TreeMap.class);

    doReturn(roles).when(descriptor).getRoles();
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(services).when(descriptor).getServices();

    TimeSeriesEntity entity = behavior.entity;
    // Service and name-service entities are stubbed through isActiveServiceOrNameService by entity
    // name, not through the services map.
    if (entity.getType().isServiceType()) {
        when(descriptor.isActiveServiceOrNameService(entity.getName())).thenReturn(behavior.shouldBeActive);
    } else if (entity.getType().isRoleType()) {
      ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
      // A role counts as active only when roles.get returns a descriptor. Stubbing null keeps the
      // inactive case explicit, even though the mock would return null anyway.
      if (behavior.shouldBeActive) {
        doReturn(role).when(roles).get(entity.getName());
      } else {
        doReturn(null).when(roles).get(entity.getName());
      }
    } else if (MonitoringTypes.HOST_ENTITY_TYPE.equals(entity.getType())) {
      ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
      if (behavior.shouldBeActive) {
        // eq() is used here and plain values elsewhere. Both forms match by equality, so behaviour
        // is the same.
        doReturn(host).when(hosts).get(eq(entity.getName()));
      } else {
        doReturn(null).when(hosts).get(entity.getName());
      }
    } else if (null != behavior.attributeNameToPredicateOn) {
      if (MonitoringTypes.HOST_ID_ATTRIBUTE.toString().equalsIgnoreCase(
          behavior.attributeNameToPredicateOn)) {
        String hostId = entity.getAttributes().get(MonitoringTypes.HOST_ID_ATTRIBUTE.toString());
        // The entity must carry the attribute, or the stub would be keyed on null. This check
        // fails fast instead of silently making the entity inactive.
        Preconditions.checkNotNull(hostId);
        ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
        if (behavior.shouldBeActive) {
          doReturn(host).when(hosts).get(eq(hostId));
        } else {
          doReturn(null).when(hosts).get(eq(hostId));
        }
      } else if (MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString().equalsIgnoreCase(
          behavior.attributeNameToPredicateOn)) {
        String roleName =
            entity.getAttributes().get(MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString());
        Preconditions.checkNotNull(roleName);
        ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
        if (behavior.shouldBeActive) {
          doReturn(role).when(roles).get(roleName);
        } else {
          doReturn(null).when(roles).get(roleName);
        }
      } else if (MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString().equalsIgnoreCase(
          behavior.attributeNameToPredicateOn)) {
        String serviceName =
            entity.getAttributes().get(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString());
        Preconditions.checkNotNull(serviceName);
        when(descriptor.isActiveServiceOrNameService(serviceName)).thenReturn(behavior.shouldBeActive);
      } else {
        // unhandled attributeNameToPredicateOn
        Preconditions.checkState(false);
      }
    }
    return scmProxy;
  }
}
