/*
 * Shared fixture for MapReduce polling tests that builds in-memory descriptors for an HA or non-HA
 * MapReduce service and wraps them in spies. It creates spied MapReduceServiceStateFetcher pollers
 * that all share one Guava cache of JobTrackerMapLocalityCounters. setUp must run first, because
 * it fetches the context's Hadoop object factory and builds that cache. The setup methods then add
 * roles and configuration, while mockJobClient and JtHaStateBehavior stub the factory so pollers
 * receive mocked job and HA clients. Each factory stub matches any arguments, so a later stub
 * replaces the earlier one.
 */
package com.wellerix.cmon.firehose.polling.mapreduce;

import static com.google.common.base.Preconditions.checkState;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class MapReducePollingTestBase extends KaiserTestBase {
  protected static final String HA_SERVICE_NAME = "mr_ha";
  protected static final String NONHA_SERVICE_NAME = "mr_nonha";
  /**
   * Principal returned for every role lookup in secured setups, and also set as the service user
   * name key.
   */
  protected static final String PRINCIPAL_NAME = "dr_who";
  /**
   * Value written into hadoop.rpc.protection for secured setups.
   */
  protected static final String RPC_PROTECTION_STRING = "clean_wire";
  /**
   * Named argument for the isSecured parameters, so callers read as setupNonHa(state, SECURED).
   */
  protected static final boolean SECURED = true;

  /**
   * The current CdhContext's Hadoop factory; doReturn and doAnswer are used on it, so the context
   * must supply a Mockito mock or spy.
   */
  protected CdhHadoopObjectFactory mockFactory;
  /**
   * Rebuilt before each test and passed to every poller made by setupHa and setupNonHa, so all
   * pollers in one test share it; an entry expires once it goes unaccessed for the configured
   * polling-state expiration time.
   */
  protected Cache<String, JobTrackerMapLocalityCounters> jobTrackersCounters;

  /**
   * Loads the named classpath fixture on top of the base configuration, so tests start from a
   * prepared mapred-site file.
   */
  protected static class TestJtHaConfiguration extends FirehoseClientConfiguration {
    public TestJtHaConfiguration(ReadOnlyScmDescriptorPlus descriptor, String serviceName,
        CMONConfiguration config, String fixtureName) throws IOException {
      super(descriptor, serviceName, config);
      InputStream in =
          getClass().getClassLoader().getResourceAsStream(fixtureName);
      load(in);
    }
  }

  /**
   * Abstract type joining HAJobTrackerClient and Closeable, so a single Mockito mock implements
   * both interfaces.
   */
  protected static abstract class CloseableHaJobTrackerClientMock implements
      HAJobTrackerClient, Closeable {
  }

  /**
   * Holds the pieces of one test service; tts starts as an empty list so setupMrService can append
   * the task trackers.
   */
  protected static class NonHaSetup {
    MapReduceServiceStateFetcher poller;
    ServiceDescriptor service;
    RoleConfigGroupDescriptor rcg;
    RoleDescriptor jt1;
    ReadOnlyScmDescriptorPlus spyDescriptor;
    ScmDescriptor descriptor;
    FirehoseClientConfiguration hadoopConfig;
    List<RoleDescriptor> tts = Lists.newArrayList();
  }

  /**
   * Adds the second jobtracker, which exists only in HA setups.
   */
  protected static class HaSetup extends NonHaSetup {
    RoleDescriptor jt2;
  }

  @Before
  public void setUp() {
    // Used for mocking.
    mockFactory = CdhContext.getCurrentContext().getHadoopFactory();

    jobTrackersCounters =
        CacheBuilder
            .newBuilder()
            .expireAfterAccess(CMONConfiguration.getSingleton().getPollingStateExpirationTimeMs(),
            TimeUnit.MILLISECONDS).build();
  }

  /**
   * Builds the common service, then adds a second jobtracker with database id 53 and its
   * job_tracker_id config before creating the poller; jt1 uses 56.
   */
  public HaSetup setupHa(RoleState state, boolean isSecured) throws IOException {
    HaSetup ret = new HaSetup();

    setupMrService(ret, state, isSecured, HA_SERVICE_NAME);

    // HA jt
    ret.jt2 = new RoleDescriptor.Builder("JOBTRACKER-2", "JOBTRACKER", "host2",
        HA_SERVICE_NAME, "MAPREDUCE-RCG-1").setDatabaseId(53L).build();
    ret.jt2.setConfiguredStatus(state);
    ret.descriptor.addRole(ret.jt2);
    ret.descriptor.addConfig("job_tracker_id", "53",
        HA_SERVICE_NAME, ret.jt2.getName());

    // The poller is a spy, so tests can stub or verify its methods while its real logic runs.
    ret.poller = spy(new MapReduceServiceStateFetcher(ret.service, ret.spyDescriptor,
        CMONConfiguration.getSingleton(), tStore, jobTrackersCounters));

    return ret;
  }

  public NonHaSetup setupNonHa(RoleState state, boolean isSecured) throws IOException {
    NonHaSetup ret = new NonHaSetup();
    setupMrService(ret, state, isSecured, NONHA_SERVICE_NAME);

    ret.poller = spy(new MapReduceServiceStateFetcher(ret.service, ret.spyDescriptor,
        CMONConfiguration.getSingleton(), tStore, jobTrackersCounters));

    return ret;
  }

  private void setupMrService(NonHaSetup setup, RoleState state, boolean isSecured,
      String serviceName) throws IOException {
    // Create the descriptors
    ScmDescriptor descriptor = createScmDescriptor();
    // Every setup uses CDH5_0_0.
    setup.service = new ServiceDescriptor.Builder(serviceName, serviceName, "MAPREDUCE",
        CdhReleases.CDH5_0_0).build();
    descriptor.addService(setup.service);

    // RCG
    setup.rcg = new RoleConfigGroupDescriptor.Builder("MAPREDUCE-RCG-1", "JOBTRACKER",
        true, serviceName, "MAPREDUCE-RCG-1").build();
    descriptor.addRoleConfigGroup(setup.rcg);

    // Jt
    setup.jt1 = new RoleDescriptor.Builder(serviceName + "JOBTRACKER-1",
        "JOBTRACKER", "host1", serviceName, "MAPREDUCE-RCG-1").setDatabaseId(56L).build();
    // jt1's name is prefixed with the service name, so the HA and non-HA jt1 roles get distinct
    // names and distinct cache keys.
    setup.jt1.setConfiguredStatus(state);
    descriptor.addRole(setup.jt1);
    descriptor.addConfig("job_tracker_id", "56",
        serviceName, setup.jt1.getName());

    // Task trackers
    for (int ii = 1; ii <= 4; ii++) {
      // Four task trackers on host1 to host4; tests derive the ClusterStatus tracker count from
      // tts.size().
      RoleDescriptor tt = new RoleDescriptor.Builder(serviceName + "TASKTRACKER-" + ii,
          "TASKTRACKER", "host" + ii, serviceName, "MAPREDUCE-RCG-1").build();
      setup.tts.add(tt);
      descriptor.addRole(tt);
    }

    // Mocks
    setup.descriptor = descriptor;
    // Spied so that single lookups can be stubbed; doReturn is used on it so that stubbing does
    // not call the real method.
    setup.spyDescriptor = spy(new ReadOnlyScmDescriptorPlus(descriptor));
    doReturn(isSecured).when(setup.spyDescriptor).isServiceRequiresKerberosAuthentication(
        serviceName);
    setup.hadoopConfig = new TestJtHaConfiguration(setup.spyDescriptor, serviceName,
        CMONConfiguration.getSingleton(), "jtha-mapred-site.xml");

    // Secured setups add Kerberos settings to the configuration and make every principal lookup,
    // for any role and strings, return PRINCIPAL_NAME.
    if (isSecured) {
      setup.hadoopConfig.setProperty("hadoop.security.authentication",
          "kerberos");
      setup.hadoopConfig.setProperty("hadoop.security.service.user.name.key",
          PRINCIPAL_NAME);
      setup.hadoopConfig.setProperty("hadoop.rpc.protection", RPC_PROTECTION_STRING);

      doReturn(PRINCIPAL_NAME).when(setup.spyDescriptor)
          .getPrincipalForRoleWithOverrides((ReadOnlyRoleDescriptor) anyObject(), anyString(),
              anyString());
    }
  }

  /**
   * Mocks the HA job tracker clients of an HA setup, each returning its given ha state.
   * You can then modify the behavior of each of the jts - ex make them throw.
   */
  protected static class JtHaStateBehavior {
    /** The current state this JT is set to return. */
    public final HAJobTrackerClient.HAServiceState jt1State;
    public final HAJobTrackerClient.HAServiceState jt2State;

    private final CloseableHaJobTrackerClientMock jt1Client;
    private final CloseableHaJobTrackerClientMock jt2Client;

    public JtHaStateBehavior(HAJobTrackerClient.HAServiceState jt1State,
        HAJobTrackerClient.HAServiceState jt2State, final HaSetup setup) throws IOException {

      this.jt1State = jt1State;
      this.jt2State = jt2State;

      // Installs the factory stub before jt1Client and jt2Client are assigned, which works because
      // the Answer reads those fields only when getHAJobTrackerClient is later invoked.
      mockJobClient(setup);

      // Mock each jt to return the right state
      jt1Client = mock(CloseableHaJobTrackerClientMock.class);
      doReturn(jt1State).when(jt1Client).getHaServiceState();
      jt2Client = mock(CloseableHaJobTrackerClientMock.class);
      doReturn(jt2State).when(jt2Client).getHaServiceState();
    }

    private void mockJobClient(final HaSetup setup) throws IOException {
      // Read from the context here because this static nested class cannot reach the enclosing
      // test's mockFactory field.
      final CdhHadoopObjectFactory mockFactory =
          CdhContext.getCurrentContext().getHadoopFactory();
      doAnswer(new Answer<HAJobTrackerClient>() {
        @Override
        public HAJobTrackerClient answer(InvocationOnMock invocation) throws Throwable {
          // Expects exactly two arguments, the config map and an int, and casts the first to an
          // ImmutableMap.
          checkState(invocation.getArguments().length == 2);
          ImmutableMap<String, String> hadoopConfig = (ImmutableMap<String, String>) invocation.getArguments()[0];

          // The jobtracker id in the requested config picks the client. A match with jt1's HA id
          // returns jt1Client; anything else must match jt2's id, or checkState throws
          // IllegalStateException.
          String jobtrackerId = hadoopConfig.get("mapred.ha.jobtracker.id");
          // Return the client of the jt whose id is in the requested config.
          if (HadoopConfiguration.constructHaJtId(setup.jt1.getRoleId().toString()).equals(
              jobtrackerId)) {
            return jt1Client;
          } else {
            checkState(HadoopConfiguration.constructHaJtId(setup.jt2.getRoleId().toString())
                .equals(jobtrackerId));
            return jt2Client;
          }
        }
      }).when(mockFactory).getHAJobTrackerClient((ImmutableMap) anyObject(), anyInt());
    }

    /**
     * Restubs getHaServiceState on each client. true makes it throw IOException("Boom"), while
     * false restores the state given to the constructor, so tests can switch failures on and off
     * between polls.
     */
    public void setThrow(boolean throwOnJt1, boolean throwOnJt2) throws IOException {
      if (throwOnJt1) {
        doThrow(new IOException("Boom")).when(jt1Client).getHaServiceState();
      } else {
        doReturn(jt1State).when(jt1Client).getHaServiceState();
      }
      if (throwOnJt2) {
        doThrow(new IOException("Boom")).when(jt2Client).getHaServiceState();
      } else {
        doReturn(jt2State).when(jt2Client).getHaServiceState();
      }
    }
  }

  /**
   * Each call creates a new mock and points the factory's getJobClient, for any address and
   * config, at it; the mock is returned so the caller can stub jobs on it.
   */
  protected JobClient mockJobClient(ClusterStatus clusterStatus) throws IOException {
    JobClient mockJobClient = mock(JobClient.class);

    doReturn(clusterStatus).when(mockJobClient).getClusterStatus();

    doReturn(mockJobClient).when(mockFactory).getJobClient((InetSocketAddress) anyObject(),
        (ImmutableMap) anyObject());

    return mockJobClient;
  }
}
