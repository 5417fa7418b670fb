/*
 * Tests TreeJobTrackerPoller against a mocked job tracker client and a mocked SCM descriptor
 * proxy. getFactory builds a CdhHadoopObjectFactory mock whose job client answers are driven by a
 * mutable FactoryBehavior, and each test installs it on the inherited cdhContext mock. The tests
 * then edit the ScmDescriptor with the static helpers, call poller.run() and check either the
 * poller's active client and polled tracker counts or the FhMessages captured from a mocked
 * FirehosePipeline. createEmf runs before each test, so every test gets fresh persistence and, on
 * databases that support it, partitions around WHEN.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobCounterGroup;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobId;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobInProgress;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobProfile;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobStatus;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tree.ActivityMonitoringTree;
import com.wellerix.cmon.tree.ActivityTreeWalkerAndPersister;
import com.wellerix.cmon.tree.AttemptTreeData;
import com.wellerix.cmon.tree.BaseActivityTreeTest;
import com.wellerix.cmon.tree.JobTreeData;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class TestJobTrackerPoller extends KaiserTestBase {

  private static final String JT_FOR_TEST1 = "jt-for-test1";
  private static final String MR_FOR_TEST1 = "mr-for-test1";
  /**
   * Static, but rebuilt by createEmf before every test on that test's EntityManagerFactory.
   */
  private static ActivityAndAttemptStore activityAndAttemptStore;
  /**
   * Tolerance used by validateDoubleMetric, so progress values that went through floating point
   * scaling still compare equal.
   */
  final static double EPSILON = 1e-12;
  /**
   * Fixed once, three hours before class load; createEmf builds database partitions around this
   * instant.
   */
  private final static Instant WHEN = new Instant().minus(Duration.standardHours(3));
  /**
   * Stays the default designator unless the database supports partitioning, in which case
   * createEmf replaces it with the partition service's designator.
   */
  protected static PartitionDesignator partitionDesignator = new PartitionDesignator();
  private EntityManagerFactory emf;
  /**
   * Passed to every poller built here.
   */
  private static final CdhVersion TEST_VERSION = CdhVersion.CDH5;

  /**
   * Gives each test a new EntityManagerFactory and store, so rows persisted by one test's tree
   * walker are not shared with the next test through the same factory.
   */
  @Before
  public void createEmf() {
    emf = FirehoseEntityManagerUtils.setupPersistence();
    activityAndAttemptStore = new ActivityAndAttemptStore(emf, CMONConfiguration.getSingleton());

    // Partitions are created only when DbType reports that the database can partition; otherwise
    // no partitions are made.
    if (DbType.canHandlePartitioning(DbType.getDatabaseType(emf))) {
      PartitionService srv = activityAndAttemptStore.createPartitionService();
      partitionDesignator = srv.getDesignator();
      BaseActivityTreeTest.createPartitionsForTime(WHEN, emf, partitionDesignator);
    }
  }

  /**
   * Flags read by the mock answers at call time, so changing a field after getFactory changes
   * later calls on the same mocks. The exception is isConnected, which getFactory reads once when
   * it stubs the client.
   */
  private class FactoryBehavior {
    /**
     * Counts how many getHueJobClient calls have thrown so far; it lives on the behavior object,
     * so it carries over when getFactory is called again with the same behavior.
     */
    AtomicInteger throwOnGetJobClientCounter = new AtomicInteger();
    /**
     * Number of getHueJobClient calls that throw before the client is returned; with 2, the first
     * two calls throw IOException and the third returns the client.
     */
    int throwOnGetJobClientCount;
    /**
     * When true, every getHueJobClientSecure call throws IOException instead of returning the
     * client.
     */
    boolean throwOnGetJobClientSecure;
    /**
     * Read once in getFactory; changing it later needs a new getFactory call to take effect.
     */
    boolean isConnected;
    /**
     * Makes getJobConfXML throw a plain Exception rather than an IOException.
     */
    boolean throwOnGetJobXml;
    /**
     * Makes getJobCounters throw a plain Exception; otherwise an empty counter group list is
     * returned.
     */
    boolean throwOnGetCounters;
    /**
     * When true, the job configuration XML carries a hive.access.subject.name property whose value
     * is foo, which verifyJobUser expects as the USER metric.
     */
    boolean setSubmittingUser;
  }

  /**
   * Every job client call funnels into one HueJobClient mock, reached through getHueJobClient or
   * getHueJobClientSecure; the Answer objects keep a reference to behavior and read its fields on
   * each call.
   */
  private CdhHadoopObjectFactory getFactory(final FactoryBehavior behavior, final List<HueJobInProgress> pollResults)
      throws IOException, InterruptedException {
    CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
    UserGroupInformation ugi = Mockito.mock(UserGroupInformation.class);
    // doAs just runs the PrivilegedExceptionAction on the calling thread, so code wrapped in doAs
    // runs with no identity switch, and its result or exception passes straight back to the
    // caller.
    Mockito.doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) throws Throwable {
        return ((PrivilegedExceptionAction) invocation.getArguments()[0]).run();
      }
    }).when(ugi).doAs(Matchers.anyObject());

    Mockito.doReturn(ugi).when(factory).getCurrentUser();
    final HueJobClient jobClient = Mockito.mock(HueJobClient.class);
    // The same pollResults list instance is returned on every getJobs call.
    Mockito.doReturn(pollResults).when(jobClient).getJobs();

    Mockito.doAnswer(new Answer<HueJobClient>() {
      @Override
      public HueJobClient answer(InvocationOnMock invocation) throws Throwable {
        // Checks before incrementing, so exactly throwOnGetJobClientCount calls fail in total. A
        // count of 0 never throws.
        if (behavior.throwOnGetJobClientCounter.get() < behavior.throwOnGetJobClientCount) {
          behavior.throwOnGetJobClientCounter.incrementAndGet();
          throw new IOException("Must throw exception. Must.");
        } else {
          return jobClient;
        }
      }
    }).when(factory).getHueJobClient(Matchers.anyObject());

    Mockito.doAnswer(new Answer<HueJobClient>() {
      @Override
      public HueJobClient answer(InvocationOnMock invocation) throws Throwable {
        if (behavior.throwOnGetJobClientSecure) {
          throw new IOException("Must throw exception. Must.");
        } else {
          return jobClient;
        }
      }
    }).when(factory).getHueJobClientSecure(Matchers.anyObject());

    Mockito.doAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        // The error check comes before the user check, so when throwOnGetJobXml is true,
        // setSubmittingUser has no effect.
        if (behavior.throwOnGetJobXml) {
          throw new Exception("Must throw exception. Must.");
        } else {
          if (behavior.setSubmittingUser) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
                + "<configuration>"
                + "<property><name>hive.access.subject.name</name><value>foo</value><source>mapred-default.xml</source></property>"
                + "</configuration>";
          } else {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><configuration></configuration>";
          }
        }
      }
    }).when(jobClient).getJobConfXML(Matchers.anyObject());

    Mockito.doAnswer(new Answer<List<HueJobCounterGroup>>() {
      @Override
      public List<HueJobCounterGroup> answer(InvocationOnMock invocation) throws Throwable {
        if (behavior.throwOnGetCounters) {
          throw new Exception("Must throw exception. Must");
        } else {
          return Lists.newArrayList();
        }
      }
    }).when(jobClient).getJobCounters(Matchers.anyObject());

    // The value of isConnected is fixed here at stub time, unlike the flags read inside the
    // Answers above.
    Mockito.doReturn(behavior.isConnected).when(jobClient).isConnected();
    return factory;
  }

  @Test
  public void testNullScmDescriptor() throws Exception {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    Mockito.doReturn(null).when(scmProxy).getScmDescriptor();
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    TreeJobTrackerPoller poller =
        new TreeJobTrackerPoller(emf, CMONConfiguration.getSingleton(), pipeline, scmProxy,
            new AcceptAllCertificates(), TEST_VERSION, false);
    poller.run();
    assertEquals(0, poller.activeHueJobClients.size());
  }

  @Ignore
  @Test
  public void testMultipleJobTrackersHandling() throws Exception {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    CMONConfiguration config = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.doReturn(true).when(config).getSecurityEnabled();

    Mockito.doReturn(new ReadOnlyScmDescriptorPlus(descriptor)).when(scmProxy).getScmDescriptor();
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    TreeJobTrackerPoller poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy,
            new AcceptAllCertificates(), TEST_VERSION, false);

    final FactoryBehavior behavior = new FactoryBehavior();
    final List<HueJobInProgress> pollResults = Lists.newArrayList();
    CdhHadoopObjectFactory hadoopFactory = getFactory(behavior, pollResults);
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    // createScmDescriptor already holds my_mapreduce with this role; setting the plugin port is
    // what makes the poller pick it up.
    enableJobTrackerForService(descriptor, "my_mapreduce", "my_hbase-JT-7");
    poller.run();
    assertEquals(1,
        poller.activeHueJobClients.size());
    assertEquals(1, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);

    // addMrService also enables the plugin port, so the next run should see two trackers and
    // create two clients.
    addMrService(descriptor, MR_FOR_TEST1, 200001L, JT_FOR_TEST1, "host3", ServiceState.RUNNING,
        CdhReleases.CDH4_0_0);
    poller.run();
    assertEquals(2,
        poller.activeHueJobClients.size());
    assertEquals(2, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);

    // A STOPPED configured status takes the second tracker out of polling, and its client leaves
    // activeHueJobClients.
    setJobTrackerState(descriptor, MR_FOR_TEST1, JT_FOR_TEST1, RoleState.STOPPED);
    poller.run();
    assertEquals(1, poller.activeHueJobClients.size());
    assertEquals(1, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);

    // Switch to user case of JT not being connected
    behavior.throwOnGetJobClientCount = 2;
    // The counter is still 0 here because it only increments when a call throws, so two creation
    // failures are now budgeted on the shared behavior object. A fresh factory and client mock are
    // installed before the run.
    hadoopFactory = getFactory(behavior, pollResults);
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    // The asserts expect no tracker polled on this run, and one polled after the second tracker is
    // set back to RUNNING, when the remaining failure budget and a successful creation are split
    // across the two trackers.
    poller.run();
    assertEquals(0, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);

    setJobTrackerState(descriptor, MR_FOR_TEST1, JT_FOR_TEST1, RoleState.RUNNING);
    poller.run();
    assertEquals(1, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);
  }

  @Ignore
  @Test
  public void testSecurityMigration() throws Exception {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    CMONConfiguration config = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.doReturn(true).when(config).getSecurityEnabled();

    Mockito.doReturn(new ReadOnlyScmDescriptorPlus(descriptor)).when(scmProxy).getScmDescriptor();
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    TreeJobTrackerPoller poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy,
            new AcceptAllCertificates(), TEST_VERSION, false);
    TreeJobTrackerPoller securedPoller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy,
            new AcceptAllCertificates(), TEST_VERSION, true);

    final FactoryBehavior behavior = new FactoryBehavior();
    final List<HueJobInProgress> pollResults = Lists.newArrayList();
    CdhHadoopObjectFactory hadoopFactory = getFactory(behavior, pollResults);
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    enableJobTrackerForService(descriptor, "my_mapreduce", "my_hbase-JT-7");
    poller.run();
    securedPoller.run();
    assertEquals(1,
        poller.activeHueJobClients.size());
    assertEquals(1, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);
    assertEquals(0,
        securedPoller.activeHueJobClients.size());
    assertEquals(0, securedPoller.mostRecentReportData.mostRecentJobTrackerPolledCount);

    // The second service is created with the CDH3 release here, while the multiple tracker test
    // uses CDH4.
    addMrService(descriptor, MR_FOR_TEST1, 200001L, JT_FOR_TEST1, "host3", ServiceState.RUNNING,
        CdhReleases.CDH3_0_0);
    poller.run();
    securedPoller.run();
    assertEquals(2,
        poller.activeHueJobClients.size());
    assertEquals(2, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);
    assertEquals(0,
        securedPoller.activeHueJobClients.size());
    assertEquals(0, securedPoller.mostRecentReportData.mostRecentJobTrackerPolledCount);

    // Adding a principal for JT_FOR_TEST1 moves that tracker from the plain poller (2 to 1) to the
    // secured one (0 to 1).
    enableJobTrackerSecurityForService(descriptor, MR_FOR_TEST1, JT_FOR_TEST1);
    poller.run();
    securedPoller.run();
    assertEquals(1, poller.activeHueJobClients.size());
    assertEquals(1, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);
    assertEquals(1, securedPoller.activeHueJobClients.size());
    assertEquals(1, securedPoller.mostRecentReportData.mostRecentJobTrackerPolledCount);

    // Clearing the service's role principals moves the tracker back: the plain poller returns to 2
    // and the secured poller to 0.
    disableJobTrackerSecurityForService(descriptor, MR_FOR_TEST1);

    poller.run();
    securedPoller.run();
    assertEquals(2, poller.activeHueJobClients.size());
    assertEquals(2, poller.mostRecentReportData.mostRecentJobTrackerPolledCount);
    assertEquals(0, securedPoller.activeHueJobClients.size());
    assertEquals(0, securedPoller.mostRecentReportData.mostRecentJobTrackerPolledCount);
  }

  @Ignore
  @Test
  public void testHandlingPollResults() throws Exception {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    CMONConfiguration config = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.doReturn(true).when(config).getSecurityEnabled();
    Mockito.doReturn(new ReadOnlyScmDescriptorPlus(descriptor)).when(scmProxy).getScmDescriptor();

    final List<FhMessage> actualActivityUpdates = Lists.newArrayList();
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        FhMessage fhMessage = (FhMessage) invocation.getArguments()[0];
        actualActivityUpdates.add(fhMessage);
        return null;
      }
    }).when(pipeline).receiveEvent(Matchers.anyObject());

    // Keyed by the job id string so each captured update can be matched back by its activity id.
    Map<String, HueJobInProgress> pollResults = Maps.newHashMap();
    for (int ii = 0; ii < 3; ii++) {
      HueJobInProgress aJob = generateHueJob("my_hbase-JT-7", ii, HueJobStatus.State.RUNNING);
      pollResults.put(aJob.getJobId().getAsString(), aJob);
    }

    TreeJobTrackerPoller poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy, new AcceptAllCertificates(),
            TEST_VERSION, false);

    final FactoryBehavior behavior = new FactoryBehavior();
    // First run: the configuration XML fetch throws for every job.
    behavior.throwOnGetJobXml = true;
    CdhHadoopObjectFactory hadoopFactory =
        getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    enableJobTrackerForService(descriptor, "my_mapreduce", "my_hbase-JT-7");
    poller.run();
    verifyJobs(pollResults, actualActivityUpdates, HueJobStatus.State.RUNNING);

    behavior.throwOnGetJobXml = false;
    behavior.throwOnGetCounters = true;
    // Captured updates are cleared between runs, so verifyJobs counts only the second run's
    // messages.
    actualActivityUpdates.clear();
    hadoopFactory = getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);
    poller.run();
    verifyJobs(pollResults, actualActivityUpdates, HueJobStatus.State.RUNNING);
  }

  @Ignore
  @Test
  public void testUser() throws Exception {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    CMONConfiguration config = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.doReturn(true).when(config).getSecurityEnabled();
    Mockito.doReturn(true).when(config).useHiveAuthSubmittingUser();
    // somebody matches the username that generateHueJobAt puts in every job profile.
    Mockito.doReturn("somebody").when(config).getHiveAuthKerberosPrincipalUser();
    Mockito.doReturn(new ReadOnlyScmDescriptorPlus(descriptor)).when(scmProxy).getScmDescriptor();

    final List<FhMessage> actualActivityUpdates = Lists.newArrayList();
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        FhMessage fhMessage = (FhMessage) invocation.getArguments()[0];
        actualActivityUpdates.add(fhMessage);
        return null;
      }
    }).when(pipeline).receiveEvent(Matchers.anyObject());

    Map<String, HueJobInProgress> pollResults = Maps.newHashMap();
    for (int ii = 0; ii < 3; ii++) {
      HueJobInProgress aJob = generateHueJob("my_hbase-JT-7", ii, HueJobStatus.State.RUNNING);
      pollResults.put(aJob.getJobId().getAsString(), aJob);
    }

    TreeJobTrackerPoller poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy, new AcceptAllCertificates(),
            TEST_VERSION, false);

    final FactoryBehavior behavior = new FactoryBehavior();
    behavior.throwOnGetJobXml = false;
    behavior.throwOnGetCounters = false;
    behavior.setSubmittingUser = false;
    // No submitting user in the configuration XML, so USER and PROCESS_USER should both be
    // somebody.
    actualActivityUpdates.clear();
    CdhHadoopObjectFactory hadoopFactory =
        getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    enableJobTrackerForService(descriptor, "my_mapreduce", "my_hbase-JT-7");
    poller.run();
    verifyJobUser(pollResults, actualActivityUpdates, behavior.setSubmittingUser,
        HueJobStatus.State.RUNNING);

    behavior.throwOnGetJobXml = false;
    behavior.throwOnGetCounters = false;
    // The XML now names foo, and the config enables the feature with a matching principal user, so
    // USER should be foo.
    behavior.setSubmittingUser = true;
    actualActivityUpdates.clear();
    hadoopFactory = getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);
    poller.run();
    verifyJobUser(pollResults, actualActivityUpdates, behavior.setSubmittingUser,
        HueJobStatus.State.RUNNING);

    // The feature is now off, so a new poller built on the re-stubbed config should report
    // somebody as USER even though the XML names foo.
    Mockito.doReturn(false).when(config).useHiveAuthSubmittingUser();
    poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy, new AcceptAllCertificates(),
            TEST_VERSION, false);
    behavior.throwOnGetJobXml = false;
    behavior.throwOnGetCounters = false;
    behavior.setSubmittingUser = true;
    actualActivityUpdates.clear();
    hadoopFactory = getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);
    poller.run();
    verifyJobUser(pollResults, actualActivityUpdates, false, HueJobStatus.State.RUNNING);

    Mockito.doReturn(true).when(config).useHiveAuthSubmittingUser();
    // The feature is back on, but nobody differs from the job user somebody, so USER is expected
    // to stay the profile user.
    Mockito.doReturn("nobody").when(config).getHiveAuthKerberosPrincipalUser();
    poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy, new AcceptAllCertificates(),
            TEST_VERSION, false);
    behavior.throwOnGetJobXml = false;
    behavior.throwOnGetCounters = false;
    behavior.setSubmittingUser = true;
    actualActivityUpdates.clear();
    hadoopFactory = getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);
    poller.run();
    verifyJobUser(pollResults, actualActivityUpdates, false, HueJobStatus.State.RUNNING);
  }

  /**
   * Requires exactly one update per polled job and an activity id that matches a job. It then
   * checks USER and PROCESS_USER against either foo or the job profile's username, depending on
   * setSubmittingUser.
   */
  private void verifyJobUser(Map<String, HueJobInProgress> pollResults,
      List<FhMessage> actualActivityUpdates, boolean setSubmittingUser,
      HueJobStatus.State expectedJobState) {
    assertEquals(pollResults.size(), actualActivityUpdates.size());

    for (FhMessage msg : actualActivityUpdates) {
      ActivityUpdate update = msg.getActivityUpdate();
      assertTrue(pollResults.containsKey(update.getActivityId()));
      HueJobInProgress hueJob = pollResults.get(update.getActivityId());

      Map<Integer, FhMetric> metricMap = getMetricMap(update);
      if (setSubmittingUser) {
        validateStringMetric(MetricEnum.USER.getUniqueMetricId(), metricMap, "foo");
        validateStringMetric(MetricEnum.PROCESS_USER.getUniqueMetricId(),
            metricMap, hueJob.getProfile().getUsername());
      } else {
        validateStringMetric(MetricEnum.USER.getUniqueMetricId(), metricMap,
            hueJob.getProfile().getUsername());
        validateStringMetric(MetricEnum.PROCESS_USER.getUniqueMetricId(),
            metricMap, hueJob.getProfile().getUsername());
      }
    }
  }

  /**
   * Requires exactly one update per polled job, each matching a job by activity id, and compares
   * the core metrics with the values the job was built from.
   */
  private void verifyJobs(Map<String, HueJobInProgress> pollResults,
      List<FhMessage> actualActivityUpdates, HueJobStatus.State expectedJobState) {
    assertEquals(pollResults.size(), actualActivityUpdates.size());

    for (FhMessage msg : actualActivityUpdates) {
      ActivityUpdate update = msg.getActivityUpdate();
      assertTrue(pollResults.containsKey(update.getActivityId()));
      HueJobInProgress hueJob = pollResults.get(update.getActivityId());

      Map<Integer, FhMetric> metricMap = getMetricMap(update);

      // These metrics should always be there.
      validateStringMetric(MetricEnum.ACTIVITY_NAME.getUniqueMetricId(), metricMap,
          hueJob.getProfile().getJobName());
      validateStringMetric(MetricEnum.QUEUE_NAME.getUniqueMetricId(), metricMap,
          hueJob.getProfile().getQueueName());
      validateJobStateMetric(metricMap, hueJob.getJobStatus().getJobState());
      validateStringMetric(MetricEnum.PRIORITY.getUniqueMetricId(), metricMap,
          hueJob.getPriority().toString());
      validateLongMetric(MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId(), metricMap,
          Long.valueOf(hueJob.getDesiredMaps()));
      validateLongMetric(MetricEnum.NUM_DESIRED_REDUCES.getUniqueMetricId(), metricMap,
          Long.valueOf(hueJob.getDesiredReduces()));

      // Progress comes from the job status scaled by 100, so a status progress of 0.5 would be
      // expected as 50.0.
      validateDoubleMetric(MetricEnum.MAP_PROGRESS.getUniqueMetricId(), metricMap,
          hueJob.getJobStatus().getMapProgress() * 100.0);
      validateDoubleMetric(MetricEnum.REDUCE_PROGRESS.getUniqueMetricId(), metricMap,
          hueJob.getJobStatus().getReduceProgress() * 100.0);

      // SUBMIT_TIME is compared with the job's start time and START_TIME with its launch time;
      // generateHueJobAt sets these 10 and 5 seconds before the end instant.
      validateLongMetric(MetricEnum.SUBMIT_TIME.getUniqueMetricId(), metricMap,
          Long.valueOf(hueJob.getStartTime()));
      validateLongMetric(MetricEnum.START_TIME.getUniqueMetricId(), metricMap,
          Long.valueOf(hueJob.getLaunchTime()));
      // Jobs passed here are running, so they are expected to carry no FINISH_TIME metric at all.
      assertFalse(metricMap.containsKey(MetricEnum.FINISH_TIME.getUniqueMetricId()));
    }
  }

  private void validateDoubleMetric(int metricId, Map<Integer, FhMetric> metricMap,
      double excpectedDoubleValue) {
    assertTrue(metricMap.containsKey(metricId));
    FhMetric metric = metricMap.get(metricId);
    // Compared within EPSILON rather than for exact equality.
    assertEquals(excpectedDoubleValue, metric.getValDouble(), EPSILON);
  }

  private void validateLongMetric(int metricId, Map<Integer, FhMetric> metricMap,
      Long expectedLongValue) {
    assertTrue(metricMap.containsKey(metricId));
    FhMetric metric = metricMap.get(metricId);
    // Compares boxed values with equals, so the expected value's type and the metric's long value
    // must match.
    assertEquals(expectedLongValue, metric.getValLong());
  }

  /**
   * The status metric holds a state change, so the check compares its state index with the ordinal
   * of the ActivityStatus that fromThrift maps the job state to.
   */
  private void validateJobStateMetric(Map<Integer, FhMetric> metricMap,
      HueJobStatus.State jobState) {
    assertTrue(metricMap.containsKey(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()));
    FhMetric metric = metricMap.get(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId());
    FhStateChange actualState = metric.getValStateChange();
    assertEquals(ActivityStatus.fromThrift(jobState).ordinal(), actualState.getStateIdx());
  }

  private void validateStringMetric(int metricId, Map<Integer, FhMetric> metricMap,
      String expectedStringValue) {
    assertTrue(metricMap.containsKey(metricId));
    FhMetric metric = metricMap.get(metricId);
    assertEquals(expectedStringValue, metric.getValString());
  }

  /**
   * Indexes metrics by id for lookup; if an update held the same id twice, the later metric would
   * replace the earlier one.
   */
  private Map<Integer, FhMetric> getMetricMap(ActivityUpdate update) {
    Map<Integer, FhMetric> ret = Maps.newHashMap();
    for (FhMetric metric : update.getMetrics()) {
      ret.put(metric.getMetricId(), metric);
    }
    return ret;
  }

  /**
   * Uses the current instant as the end time, so the job's start and launch times fall 10 and 5
   * seconds in the past.
   */
  private HueJobInProgress generateHueJob(String jobTrackerName, int jobId,
      HueJobStatus.State jobState) {
    return generateHueJobAt(jobTrackerName, jobId, jobState, new Instant());
  }

  /**
   * Builds a job whose string id joins tracker name and number, so tracker my_hbase-JT-7 and id 2
   * give my_hbase-JT-7-2. A running job keeps finish time 0 and partial progress; any other state
   * gets full progress and endTime as its finish time.
   */
  private HueJobInProgress generateHueJobAt(String jobTrackerName, int jobId,
      HueJobStatus.State jobState, Instant endTime) {
    HueJobId hueJobId = new HueJobId(jobTrackerName, jobId,
        String.format("%s-%d", jobTrackerName, jobId));
    HueJobProfile profile = new HueJobProfile("somejob", "somebody", "somequeue");
    HueJobStatus status;
    long finishTime = 0;
    if (jobState == HueJobStatus.State.RUNNING) {
      status = new HueJobStatus(100.0, 70.0, 30.0, 0.0, jobState);
    } else {
      status = new HueJobStatus(100.0, 100.0, 100.0, 100.0, jobState);
      finishTime = endTime.getMillis();
    }

    // Start time is endTime minus 10000 ms and launch time is endTime minus 5000 ms. The priority
    // and the counts 5 and 6 are what verifyJobs later reads back through the job's getters.
    HueJobInProgress theJob = new HueJobInProgress(hueJobId, profile, status,
        HueJobInProgress.HueJobPriority.VERY_HIGH, 5, 6,
        endTime.minus(10000).getMillis(),
        endTime.minus(5000).getMillis(),
        finishTime);
    return theJob;

  }

  /**
   * Throws NullPointerException if the service or role name is not in the descriptor, and assumes
   * the role map holds RoleDescriptor values.
   */
  public static void setJobTrackerState(ScmDescriptor descriptor,
      String serviceName, String roleName, RoleState state) {
    ServiceDescriptor service = descriptor.getServices().get(serviceName);
    RoleDescriptor role = (RoleDescriptor) service.getRoles().get(roleName);
    role.setConfiguredStatus(state);
  }

  /**
   * Adds a MAPREDUCE service using serviceName as both of its names, a JOBTRACKER role on hostId,
   * and the plugin port config, so the new tracker is ready to be polled.
   */
  public static void addMrService(ScmDescriptor descriptor, String serviceName, Long roleId,
      String roleName, String hostId, ServiceState state, Release version) {
    descriptor.addService(new ServiceDescriptor.Builder(serviceName, serviceName,
        "MAPREDUCE", version).setConfiguredStatus(state).build());
    addRoleWrapper(descriptor, roleName, "JOBTRACKER",
        serviceName, hostId);
    enableJobTrackerForService(descriptor, serviceName, roleName);
  }

  /**
   * Sets the Hue thrift plugin port to 9290 for the given role; in these tests, this config is
   * what makes a job tracker eligible for polling.
   */
  public static void enableJobTrackerForService(ScmDescriptor descriptor,
      String mrServiceName, String jtRoleName) {
    descriptor.addConfig("mapred_jobtracker_hue_thrift_plugin_port", "9290", mrServiceName, jtRoleName);
  }

  /**
   * Registers a Kerberos principal for the role, which the security test shows moving the tracker
   * to the secured poller.
   */
  public static void enableJobTrackerSecurityForService(ScmDescriptor descriptor,
      String mrServiceName, String jtRoleName) {
    descriptor.addKerberosPrincipal("kerberos_principal_role", "kerb_rose", mrServiceName,
        jtRoleName);
  }

  /**
   * Replaces the service's role principals with an empty map, dropping every principal the service
   * had.
   */
  public static void disableJobTrackerSecurityForService(ScmDescriptor descriptor,
      String mrServiceName) {
    ServiceDescriptor service = descriptor.getServices().get(mrServiceName);
    service.setRolePrincipals(new TreeMap<String, String>());
  }

  @Ignore
  @Test
  public void testMissingJobs() throws Exception {
    Instant now = new Instant();
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    CMONConfiguration config = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.doReturn(true).when(config).getSecurityEnabled();
    Mockito.doReturn(new ReadOnlyScmDescriptorPlus(descriptor)).when(scmProxy).getScmDescriptor();

    final List<FhMessage> actualActivityUpdates = Lists.newArrayList();
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        FhMessage fhMessage = (FhMessage) invocation.getArguments()[0];
        actualActivityUpdates.add(fhMessage);
        return null;
      }
    }).when(pipeline).receiveEvent(Matchers.anyObject());

    Map<String, HueJobInProgress> pollResults = Maps.newHashMap();

    TreeJobTrackerPoller poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy, new AcceptAllCertificates(),
            TEST_VERSION, false);

    final FactoryBehavior behavior = new FactoryBehavior();
    ActivityMonitoringTree tree = new ActivityMonitoringTree("missing-test");
    String earlyBirdJobId = "job_earlybird";
    // getAttemptData creates the job and attempt nodes under my_mapreduce as needed.
    AttemptTreeData ad1 = tree.getAttemptData("my_mapreduce", earlyBirdJobId, "job__earlybird_attempt1");

    // This metric is exactly at the cutoff. It should not be used for missing job computation.
    ad1.receiveMetrics(now.minus(config.getActivityExpirationPeriod()),
        ImmutableList.of(
            CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, MetricSchema.TaskType.MAP.ordinal()),
            CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
            CmonAvroUtil.mv(MetricEnum.START_TIME,
                now.minus(config.getActivityExpirationPeriod().getMillis() + 1000))
        ));

    String justInTimeJobId = "job_just_in_time";
    AttemptTreeData ad2 = tree.getAttemptData("my_mapreduce", justInTimeJobId, "job_just_in_time_attempt1");
    ad2.receiveMetrics(now, ImmutableList.of(
            CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, MetricSchema.TaskType.MAP.ordinal()),
            CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis())
        ));
    // Persists the tree built so far through the shared store, so the poller can see these jobs in
    // the database.
    ActivityTreeWalkerAndPersister walker =
      new ActivityTreeWalkerAndPersister("missing-test", emf, tree, null, activityAndAttemptStore);
    walker.run();

    CdhHadoopObjectFactory hadoopFactory =
        getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    enableJobTrackerForService(descriptor, "my_mapreduce", "my_hbase-JT-7");
    // The tracker reports no jobs yet, and neither stored job is old enough, so nothing is
    // published.
    poller.run();
    // Now only the jobs from JT should be published.
    assertEquals(0, actualActivityUpdates.size());

    JobTreeData job1 = tree.getJobData("my_mapreduce", earlyBirdJobId);
    JobTreeData job2 = tree.getJobData("my_mapreduce", justInTimeJobId);
    // These metrics are a little older than the cutoff. This job should be missing.
    job1.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME,
            now.minus(config.getActivityExpirationPeriod().getMillis() + 1000))));
    // This metric is new. It should not be marked as missing.
    job2.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, now)));

    // Persists the new submit times so the next poll sees the early bird job as older than the
    // cutoff.
    walker.run();
    
    // Three running tracker jobs plus the early bird job give the four expected updates; the just
    // in time job is not among them.
    for (int ii = 0; ii < 3; ii++) {
      HueJobInProgress aJob = generateHueJob("my_hbase-JT-7", ii, HueJobStatus.State.RUNNING);
      pollResults.put(aJob.getJobId().getAsString(), aJob);
    }
    hadoopFactory = getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);
    poller.run();
    assertEquals(4, actualActivityUpdates.size());

    // Make sure that one of the updates is for the early bird job.
    boolean foundEarlyBird = false;
    for (FhMessage msg : actualActivityUpdates) {
      ActivityUpdate update = msg.getActivityUpdate();
      if (earlyBirdJobId.equals(update.getActivityId())) {
        foundEarlyBird = true;
        break;
      }
    }
    assertTrue(foundEarlyBird);

  }
  
  @Test
  public void testHandlingOldJobs() throws Exception {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    CMONConfiguration config = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.doReturn(true).when(config).getSecurityEnabled();
    Mockito.doReturn(Duration.standardHours(1)).when(config).getActivityPurgeDuration();
    Mockito.doReturn(new ReadOnlyScmDescriptorPlus(descriptor)).when(scmProxy).getScmDescriptor();

    final List<FhMessage> actualActivityUpdates = Lists.newArrayList();
    FirehosePipeline pipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        FhMessage fhMessage = (FhMessage) invocation.getArguments()[0];
        actualActivityUpdates.add(fhMessage);
        return null;
      }
    }).when(pipeline).receiveEvent(Matchers.anyObject());

    Map<String, HueJobInProgress> pollResults = Maps.newHashMap();

    Instant now = new Instant();
    // One millisecond beyond the purge duration, so end time is now minus 3600001 ms and start and
    // launch times are even older.
    Instant tooOld = now.minus(Duration.standardHours(1).getMillis() + 1);

    for (int ii = 0; ii < 3; ii++) {
      HueJobInProgress aJob =
          generateHueJobAt("my_hbase-JT-7", ii, HueJobStatus.State.RUNNING, tooOld);
      pollResults.put(aJob.getJobId().getAsString(), aJob);
    }

    TreeJobTrackerPoller poller =
        new TreeJobTrackerPoller(emf, config, pipeline, scmProxy, new AcceptAllCertificates(),
            TEST_VERSION, false);

    final FactoryBehavior behavior = new FactoryBehavior();
    behavior.throwOnGetJobXml = false;
    behavior.throwOnGetCounters = false;
    CdhHadoopObjectFactory hadoopFactory =
        getFactory(behavior, Lists.newArrayList(pollResults.values()));
    when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    enableJobTrackerForService(descriptor, "my_mapreduce", "my_hbase-JT-7");
    poller.run();

    // None of the three jobs may reach the pipeline, since all are older than the purge window.
    assertEquals("All jobs are too old", 0, actualActivityUpdates.size());
  }
}
