/*
 * Unit tests for the tree Oozie poller: each test builds its own TreeOoziePoller from the pipeline
 * prepared before it, a mocked entity manager factory and a mocked or spied SCM proxy, then
 * exercises one poller entry point. JSON payloads in the shape of Oozie REST responses go through
 * mapJsonResponse to check parsing of workflow lists, single workflows, action configurations and
 * timestamps. Cluster descriptors from the test base are extended with Oozie services to check
 * which services count as active under different security, version and MapReduce dependency
 * settings. A job-tracker store built from the cluster is used to check how a workflow's actions
 * resolve to a MapReduce service name, and static helpers build mock workflows and linked
 * parent/child sub-workflow pairs.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.OozieWorkflow.OozieAction;
import com.wellerix.cmon.firehose.OozieWorkflow.OozieActionType;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.pipeline.PipelineStage;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inherited rawTStore, ldbSubjectRecordStore, createScmDescriptor and addRoleWrapper come from
 * KaiserTestBase; the resolution tests expect the cluster from createScmDescriptor to already hold
 * a MapReduce service named my_mapreduce reachable by one hostname key and one IP key.
 */
public class OozieTest extends KaiserTestBase {

  /**
   * Reassigned by initializePipeline before every test and handed to every poller constructor, so
   * no test sees pipeline state left by another.
   */
  FirehosePipeline pipeline;

  /**
   * Stage with a fixed label and a capacity read from the configuration singleton's pipeline queue
   * size at construction of each test instance.
   */
  final PipelineStage<FhMessage> stage = new PipelineStage<FhMessage>(
      "debugStage",
      CMONConfiguration.getSingleton().getPipelineQueueSize());

  /**
   * Mockito mock passed to every poller; nothing stubs it here, so any call the poller makes on it
   * gets Mockito's default answers (null, zero or empty).
   */
  private final EntityManagerFactory emf = mock(EntityManagerFactory.class);
  
  /**
   * Used by the static mock builders to log the ids they generate, which helps match a failing
   * assertion to the random workflow id involved.
   */
  static final Logger LOG = LoggerFactory.getLogger(OozieTest.class);

  /**
   * Evaluated once when the class initializes, so every workflow from mockOozieWorkflow shares the
   * same created, start and last-modified instant no matter when it is built.
   */
  static final Date NOW = new Date();
  static final String APPNAME = "oozie_app_foo";
  static final String USER = "jdoe";
  static final String GROUP = "engineering";
  /**
   * Prefix for the child MapReduce action's external id; mockOozieWorkflow appends an underscore
   * and the workflow id so each mock workflow gets a distinct child job id.
   */
  static final String MR_ACTION_ID = "job_oozie_child";
  
  /**
   * Passed to every poller; in testSecurityMigration the test expects a running CDH6_0_0 Oozie
   * service to be left out while the two CDH5_0_0 services are counted.
   */
  private static final CdhVersion TEST_VERSION = CdhVersion.CDH5;

  /**
   * JUnit runs this before each test, so every test starts with a freshly built pipeline field.
   */
  @Before
  public void initializePipeline() throws Exception {
    // The pipeline is built on the base class's stores with the activity-monitoring-tree type, a
    // null fourth argument and an all-certificates trust setting; its Impala query manager gets
    // mocked work summary and detail stores plus the mock SCM proxy from TestImpalaQueryManager,
    // and the Solr metrics helper is mocked too.
    pipeline = new FirehosePipeline(
        rawTStore,
        ldbSubjectRecordStore,
        FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE,
        null,
        new AcceptAllCertificates(), 
        new ImpalaQueryManager(rawTStore, 
            mock(LDBWorkSummaryStore.class), 
            mock(LDBWorkDetailsStore.class), 
            TestImpalaQueryManager.getMockScmProxy()),
        mock(SolrMetricsHelper.class));
  }

  @Test
  public void testParseOozieWorkflowList() throws Exception {
    // Three workflows in SUCCEEDED, KILLED and PREP states; the PREP entry has null startTime and
    // endTime, and each actions array is empty, so parsing must accept both nulls and empty lists.
    String json = 
      "{\"total\":3,\"workflows\":[{\"appPath\":null,\"status\":\"SUCCEEDED\"," +
      "\"createdTime\":\"Fri, 03 Sep 2010 22:16:52 GMT\",\"conf\":null," +
      "\"lastModTime\":\"Fri, 03 Sep 2010 22:17:27 GMT\"," +
      "\"endTime\":\"Fri, 03 Sep 2010 22:17:27 GMT\",\"run\":0," +
      "\"externalId\":null,\"appName\":\"streaming-wf\",\"id\":\"0000002-100903150951127-oozie-test-W\",\"" +
      "startTime\":\"Fri, 03 Sep 2010 22:16:52 GMT\",\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/localhost:8080\\/" +
      "oozie?job=0000002-100903150951127-oozie-test-W\",\"user\":\"testuser\",\"actions\":[]},{\"appPath\":null," +
      "\"status\":\"KILLED\",\"createdTime\":\"Fri, 03 Sep 2010 22:15:47 GMT\",\"conf\":null,\"lastModTime\":\"Fri, " +
      "03 Sep 2010 22:16:10 GMT\",\"endTime\":\"Fri, 03 Sep 2010 22:16:10 GMT\",\"run\":0,\"externalId\":null,\"" +
      "appName\":\"pig-wf\",\"id\":\"0000001-100903150951127-oozie-test-W\",\"startTime\":\"Fri, 03 Sep 2010 22:15:47 GMT\"" +
      ",\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/localhost:8080\\/oozie?job=0000001-100903150951127-oozie-test-W\"," +
      "\"user\":\"testuser\",\"actions\":[]},{\"appPath\":null,\"status\":\"PREP\",\"createdTime\":\"Fri, 03 Sep 2010 22:13:38 GMT\"" +
      ",\"conf\":null,\"lastModTime\":\"Fri, 03 Sep 2010 22:13:38 GMT\",\"endTime\":null,\"run\":0,\"externalId\":null," +
      "\"appName\":\"map-reduce-wf\",\"id\":\"0000000-100903150951127-oozie-test-W\",\"startTime\":null," +
      "\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/localhost:8080\\/oozie?job=0000000-100903150951127-oozie-test-W\"," +
      "\"user\":\"testuser\",\"actions\":[]}],\"len\":50,\"offset\":1}";

    // Left unstubbed: parsing is checked here without any cluster, and getScmDescriptor on this
    // mock would return null.
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);    
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(), 
                                             pipeline, scmProxy, 
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    // mapJsonResponse takes a stream and a target class and returns an untyped result, hence the
    // cast; the payload is plain ASCII, so the default charset of getBytes does not change the
    // bytes.
    OozieWorkflowList wfList = (OozieWorkflowList) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflowList.class);
    // total and len are copied from the payload header rather than counted: len is 50 while only 3
    // workflows are present.
    assertEquals(3, wfList.total);
    assertEquals(50, wfList.len);
    assertEquals(3, wfList.workflows.size());
    // Taking the first element expects the workflows collection to keep the JSON order, where
    // streaming-wf comes first.
    OozieWorkflow wf = wfList.workflows.iterator().next();
    // The status text in the JSON is expected to map onto the ActivityStatus enum rather than stay
    // a string.
    assertEquals(ActivityStatus.SUCCEEDED, wf.status);
    assertEquals("streaming-wf", wf.appName);
    assertEquals("0000002-100903150951127-oozie-test-W", wf.id);
    assertEquals("users", wf.group);
    // The startTime text uses the day-name, day, month, year, time and zone layout that Oozie
    // emits, and must parse into a non-null Date.
    assertNotNull(wf.startTime);
  }

  @Test
  public void testParseOozieWorkflow() throws Exception {
    // Both the workflow conf and the action conf are XML documents carried as JSON strings with
    // escaped CR/LF pairs and slashes, so the mapper must unescape them while reading the rest of
    // the object.
    String json = 
      "{\"appPath\":\"hdfs:\\/\\/localhost:8020\\/tmp\\/testuser\\/workflows\\/streaming\"," +
      "\"status\":\"SUCCEEDED\",\"createdTime\":\"Fri, 03 Sep 2010 22:16:52 GMT\"," +
      "\"conf\":\"<configuration>\\r\\n  <property>\\r\\n    <name>outputDir<\\/name>\\r\\n    " +
      "<value>hdfs:\\/\\/localhost:8020\\/user\\/testuser\\/output-data\\/streaming<\\/value>\\r\\n  " +
      "<\\/property>\\r\\n  <property>\\r\\n    <name>group.name<\\/name>\\r\\n    <value>users<\\/value>" +
      "\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>user.name<\\/name>\\r\\n    <value>testuser" +
      "<\\/value>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>inputDir<\\/name>\\r\\n    " +
      "<value>hdfs:\\/\\/localhost:8020\\/user\\/testuser\\/input-data<\\/value>\\r\\n  <\\/property" +
      ">\\r\\n  <property>\\r\\n    <name>queueName<\\/name>\\r\\n    <value>default<\\/value>\\r\\n  " +
      "<\\/property>\\r\\n  <property>\\r\\n    <name>nameNode<\\/name>\\r\\n    <value>hdfs:\\/\\/local" +
      "host:8020<\\/value>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>mapreduce.jobtracker.ke" +
      "rberos.principal<\\/name>\\r\\n    <value \\/>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>" +
      "jobTracker<\\/name>\\r\\n    <value>localhost:8021<\\/value>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n" +
      "    <name>oozie.wf.application.path<\\/name>\\r\\n    <value>hdfs:\\/\\/localhost:8020\\/tmp\\/testuser\\/wor" +
      "kflows\\/streaming<\\/value>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>dfs.namenode.kerberos." +
      "principal<\\/name>\\r\\n    <value \\/>\\r\\n  <\\/property>\\r\\n<\\/configuration>\"," +
      "\"lastModTime\":\"Fri, 03 Sep 2010 22:17:27 GMT\",\"endTime\":\"Fri, 03 Sep 2010 22:" +
      "17:27 GMT\",\"run\":0,\"externalId\":null,\"appName\":\"streaming-wf\",\"id\":\"0000002" +
      "-100903150951127-oozie-test-W\",\"startTime\":\"Fri, 03 Sep 2010 22:16:52 GMT\",\"group" +
      "\":\"users\",\"consoleUrl\":\"http:\\/\\/localhost:8080\\/oozie?job=0000002-100903150951" +
      "127-oozie-test-W\",\"user\":\"testuser\",\"actions\":[{\"errorMessage\":null,\"status\":" +
      "\"OK\",\"data\":null,\"transition\":\"end\",\"externalStatus\":\"SUCCEEDED\",\"conf\":" +
      "\"<map-reduce xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>localhost:8021" +
      "<\\/job-tracker>\\r\\n  <name-node>hdfs:\\/\\/localhost:8020<\\/name-node>\\r\\n  <streaming" +
      ">\\r\\n    <mapper>\\/bin\\/cat<\\/mapper>\\r\\n    <reducer>\\/usr\\/bin\\/wc<\\/reducer>" +
      "\\r\\n  <\\/streaming>\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred." +
      "input.dir<\\/name>\\r\\n      <value>hdfs:\\/\\/localhost:8020\\/user\\/testuser\\/input" +
      "-data<\\/value>\\r\\n    <\\/property>\\r\\n    <property>\\r\\n      <name>mapred.outp" +
      "ut.dir<\\/name>\\r\\n      <value>hdfs:\\/\\/localhost:8020\\/user\\/testuser\\/output-" +
      "data\\/streaming\\/streaming-output<\\/value>\\r\\n    <\\/property>\\r\\n    <propert" +
      "y>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default" +
      "<\\/value>\\r\\n    <\\/property>\\r\\n  <\\/configuration>\\r\\n<\\/map-reduce>" +
      "\",\"type\":\"map-reduce\",\"endTime\":\"Fri, 03 Sep 2010 22:17:26 GMT\",\"" +
      "externalId\":\"job_201008271546_0020\",\"id\":\"0000002-100903150951127-oozie" +
      "-test-W@streaming1\",\"startTime\":\"Fri, 03 Sep 2010 22:17:08 GMT\",\"name" +
      "\":\"streaming1\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"localhost:" + 
      "8021\",\"consoleUrl\":\"http:\\/\\/localhost:50030\\/jobdetails.jsp?jobid=job_" + 
      "201008271546_0020\"}]}";
    
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);    
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(), 
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    // Same mapping call as the list test, now targeting OozieWorkflow directly.
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflow.class);
    assertEquals(ActivityStatus.SUCCEEDED, wf.status);
    assertEquals("testuser", wf.user);
    assertEquals("streaming-wf", wf.appName);
    final OozieAction action = wf.actions.iterator().next();
    // Unlike the workflow status, the action status is expected to stay as the raw text from the
    // payload.
    assertEquals("OK", action.status);
    // The action's externalId carries the Hadoop job id of the MapReduce job the action launched,
    // which is what links the Oozie action to MapReduce activity.
    assertEquals("job_201008271546_0020", action.externalId);
    assertEquals("0000002-100903150951127-oozie-test-W@streaming1", action.id);
    // Action endTime parses like the workflow timestamps; the action ends one second before the
    // workflow does in this payload.
    assertNotNull(action.endTime);
  }

  /**
   * Builds an in-memory workflow without touching the poller: fixed app, user and group, the
   * shared NOW timestamps, run 1, and one MAP_REDUCE child action. If nextInt returns 123, the id
   * is oozie_123 and the child's externalId is job_oozie_child_oozie_123; a negative draw yields
   * ids such as oozie_-5. The child's id and name are the same constant for every workflow, and
   * its status, times and the workflow's endTime stay unset.
   */
  public static OozieWorkflow mockOozieWorkflow(ActivityStatus status) {
    OozieWorkflow res = new OozieWorkflow();
    // A random suffix keeps workflows built in the same test apart, because the child job id is
    // derived from this id.
    res.id = "oozie_" + (new Random()).nextInt();
    res.appName = APPNAME;
    res.user = USER;
    res.group = GROUP;
    res.status = status;
    res.createdTime = NOW;
    res.startTime = NOW;
    res.lastModTime = NOW;
    res.run = 1;
    // A mutable list is needed because mockOozieSubWorkflow appends a second action to the parent
    // after this returns.
    res.actions = new ArrayList<OozieAction>();
    OozieAction child = new OozieAction();
    child.id = "oozie_action";
    child.name = "oozie_action";
    child.type = OozieActionType.MAP_REDUCE;
    // Joining the prefix with the workflow id makes each child MapReduce job id unique to its
    // workflow.
    child.externalId = MR_ACTION_ID + "_" + res.id;
    res.actions.add(child);
    
    LOG.info("Mock Oozie wf " + res.id + " with child " + child.externalId);
    return res;
  }
  
  /**
   * Builds two independent mock workflows and links them: the parent gains a SUB_WORKFLOW action
   * whose externalId is the child's id, so a consumer can walk from parent to child. The parent
   * ends with two actions, its own MapReduce child first and the sub-workflow second.
   */
  public static OozieWorkflow[] mockOozieSubWorkflow(ActivityStatus status) {
    // The child is built first so its id and start time exist when the linking action is filled
    // in; each call draws its own random id.
    OozieWorkflow child = mockOozieWorkflow(status);
    OozieWorkflow parent = mockOozieWorkflow(status);
    final OozieAction action = new OozieAction();
    // Follows the workflow-id, at-sign, action-name pattern that real action ids in the JSON
    // fixtures use.
    action.id = parent.id + "@blah";
    action.name = "sub-wf";
    action.type = OozieActionType.SUB_WORKFLOW;
    action.startTime = child.startTime;
    action.status = "OK";
    action.externalId = child.id;
    // A retry count of 1 differs from the 0 seen in the parsed fixtures, so code that reads
    // retries sees a non-default value.
    action.retries = 1;
    parent.actions.add(action);
    LOG.info("Mock wf " + parent.id + " is the parent of " + child.id);
    // Callers get the parent at index 0 and the child at index 1.
    return new OozieWorkflow[] {parent, child};
  }
  
  /**
   * Registers an Oozie service on the mutable cluster in three steps: a service descriptor of type
   * OOZIE whose name doubles as its display name, with the given version and configured state; an
   * OOZIE_SERVER role on the given host via the base helper; and the mapreduce_yarn_service
   * setting for that service set to mrDependency. The tests expect the poller to read all three
   * when deciding which services are active.
   */
  private void addOozieService(ScmDescriptor cluster, String serviceName, Long roleId,
      String roleName, String hostId, ServiceState state, Release version, String mrDependency) {
    cluster.addService(new ServiceDescriptor.Builder(serviceName, serviceName, "OOZIE", version).
            setConfiguredStatus(state).build());
    addRoleWrapper(cluster, roleName, "OOZIE_SERVER", serviceName, hostId);
    cluster.addConfig("mapreduce_yarn_service", mrDependency, serviceName);
  }
  
  /**
   * Defaults the MapReduce dependency to my_mapreduce, the same name the job-tracker store
   * resolves to, so services added this way depend on the base cluster's MapReduce service.
   */
  private void addOozieService(ScmDescriptor cluster, String serviceName, Long roleId,
      String roleName, String hostId, ServiceState state, Release version) {
    addOozieService(cluster, serviceName, roleId, roleName, hostId, state, version, "my_mapreduce");
  }
  
  
  @Test
  public void testActiveOozies() throws Exception {
    // 0 Services so no active oozie services
    ScmDescriptor cluster = createScmDescriptor();
    
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);    
    // Stubbed with doReturn so the proxy hands back a read-only view of the same cluster the test
    // keeps mutating.
    doReturn(new ReadOnlyScmDescriptorPlus(cluster)).when(scmProxy).getScmDescriptor();
    
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(), 
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    
    // A fresh read-only view is built for each call, so every check sees the cluster as it stands
    // at that moment.
    Set<ReadOnlyServiceDescriptor> activeOozies = poller.getActiveOozieServices(new ReadOnlyScmDescriptorPlus(cluster));
    assertTrue("No oozie service was defined", activeOozies.size() == 0);
    
    // one CDH5.0 Oozie service, running.
    addOozieService(cluster, "oozie-cdh5", 100714L, "oozie-cdh5-server", "host2", ServiceState.RUNNING, CdhReleases.CDH5_0_0);
    activeOozies = poller.getActiveOozieServices(new ReadOnlyScmDescriptorPlus(cluster));
    assertEquals(1, activeOozies.size());
    
    // now change oozie state to stopped
    ServiceDescriptor service = cluster.getServices().get("oozie-cdh5");
    service.setConfiguredStatus(ServiceState.STOPPED);
    
    activeOozies = poller.getActiveOozieServices(new ReadOnlyScmDescriptorPlus(cluster));
    assertEquals(0, activeOozies.size());
  }
  
  @Test
  public void testSecurityMigration() throws Exception {
    // 0 Services so no active oozie services
    ScmDescriptor cluster = createScmDescriptor();
    
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    
    // A spy, so setSecurityForService can override getConfigForService for chosen arguments while
    // every other call reaches the real read-only view; the assertions rely on this view seeing
    // services added to cluster after it was wrapped.
    ReadOnlyScmDescriptorPlus spyCluster = spy(new ReadOnlyScmDescriptorPlus(cluster));
        
    doReturn(spyCluster).when(scmProxy).getScmDescriptor();

    // Unsecured poller: the real configuration singleton and false as the final constructor
    // argument.
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(), 
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    
    // Mockito's spy works on a copy of the singleton, so stubbing getSecurityEnabled here leaves
    // the singleton seen by the other poller unchanged.
    CMONConfiguration config = spy(CMONConfiguration.getSingleton());
    
    doReturn(true).when(config).getSecurityEnabled();
    
    // Secured poller: the spied configuration reporting security enabled, and true as the final
    // constructor argument.
    OoziePoller securedPoller = new TreeOoziePoller(emf, config, 
        pipeline, scmProxy,
        new AcceptAllCertificates(),
        TEST_VERSION, true);
    
    Set<ReadOnlyServiceDescriptor> activeOozies = poller.getActiveOozieServices(spyCluster);
    Set<ReadOnlyServiceDescriptor> securedOozies = securedPoller.getActiveOozieServices(spyCluster);
    assertTrue("No oozie service was defined", activeOozies.size() == 0);
    assertTrue("No oozie service was defined", securedOozies.size() == 0);
    
    String oozieServiceCdh5a = "oozie-cdh5-first";
    String oozieCdh5aRoleName = "oozie-cdh5-first-server";
    addOozieService(cluster, oozieServiceCdh5a, 100713L, oozieCdh5aRoleName, "host1", ServiceState.RUNNING, CdhReleases.CDH5_0_0);
    
    String oozieServiceCdh5b = "oozie-cdh5-second";
    String oozieCdh5bRoleName = "oozie-cdh5-second-server";
    addOozieService(cluster, oozieServiceCdh5b, 100714L, oozieCdh5bRoleName, "host2", ServiceState.RUNNING, CdhReleases.CDH5_0_0);
    
    // A third running Oozie service on a newer release; the following assertion of 2 shows it is
    // not counted alongside the CDH5_0_0 services for this poller.
    addOozieService(cluster, "oozie-cdh6", 100715L, "oozie-cdh6-server", "host3", ServiceState.RUNNING, CdhReleases.CDH6_0_0);
    
    // So we have 2 active oozie (no security set)
    activeOozies = poller.getActiveOozieServices(spyCluster);
    assertEquals(2, activeOozies.size());
    
    securedOozies = securedPoller.getActiveOozieServices(spyCluster);
    // No secured oozie is now active
    assertEquals("No oozie service was defined", 0, securedOozies.size());
    
    // Mark the 2 CDH5 oozie services as secured
    setSecurityForService(spyCluster, oozieServiceCdh5a, CdhReleases.CDH5_0_0, true);
    setSecurityForService(spyCluster, oozieServiceCdh5b, CdhReleases.CDH5_0_0, true);
    
    // Now the secured poller will have more oozie
    activeOozies = poller.getActiveOozieServices(spyCluster);
    securedOozies = securedPoller.getActiveOozieServices(spyCluster);
    
    assertEquals(0, activeOozies.size());
    assertEquals(2, securedOozies.size());
    
    // Disable security for one service
    setSecurityForService(spyCluster, oozieServiceCdh5a, CdhReleases.CDH5_0_0, false); // Security is disabled for first oozie
    activeOozies = poller.getActiveOozieServices(spyCluster);
    securedOozies = securedPoller.getActiveOozieServices(spyCluster);
    
    assertEquals(1, activeOozies.size());
    assertEquals(1, securedOozies.size());
  }
  
  /**
   * Stubs the spied view so getConfigForService for this service name, the OOZIE type, the given
   * release and the requires_authentication key returns "true" or "false"; calls with any other
   * arguments still reach the real view. doReturn is used because calling when(...) on a spy would
   * run the real method while setting up the stub.
   */
  private void setSecurityForService(ReadOnlyScmDescriptorPlus cluster, String oozieServiceName, Release serviceVersion, boolean secured) {
    doReturn(Boolean.toString(secured)).when(cluster).getConfigForService(oozieServiceName, "OOZIE", 
        serviceVersion, "requires_authentication");    
  }

  @Test
  public void testMrServiceResolutionByName() throws Exception {
    // Three actions: an fs action whose trackerUri and externalId are just a dash, a pig action
    // whose job tracker is a host the store does not know, and a map-reduce action whose
    // job-tracker element and trackerUri name the known hostname; the workflow conf's own
    // jobTracker property is also an unknown host. The extra toString keys must not stop parsing.
    String json =
      "{\"appPath\":\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml\"," +
      "\"status\":\"FAILED\",\"createdTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"conf\":\"<configuration>\\r\\n  <property>\\r\\n    <name>examplesRoot<\\/name>\\r\\n    <value>examples<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>group.name<\\/name>\\r\\n    <value>users<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>user.name<\\/name>\\r\\n    <value>systest<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>sshAction<\\/name>\\r\\n    <value>rename<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.libpath<\\/name>\\r\\n    <value>\\/user\\/systest\\/examples\\/apps\\/examples-lib<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>queueName<\\/name>\\r\\n    <value>default<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>nameNode<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>mapreduce.jobtracker.kerberos.principal<\\/name>\\r\\n    <value>mapred\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>jobTracker<\\/name>\\r\\n    <value>http:\\/\\/buildhost.example:8021<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.wf.application.path<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>dfs.namenode.kerberos.principal<\\/name>\\r\\n    <value>hdfs\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n<\\/configuration>\",\"lastModTime\":\"Wed, 21 Mar 2012 15:51:13 GMT\",\"endTime\":null,\"run\":0," +
      "\"externalId\":null,\"appName\":\"demo-wf\",\"id\":\"0000864-120320120321163-oozie-oozi-W\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\",\"toString\":\"Workflow id[0000864-120320120321163-oozie-oozi-W] status[FAILED]\"," +
      "\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/buildhost.example:11000\\/oozie?job=0000864-120320120321163-oozie-oozi-W\"," +
      "\"user\":\"systest\",\"actions\":[" +
      "{\"errorMessage\":null,\"status\":\"OK\",\"data\":null,\"transition\":\"fork-node\",\"externalStatus\":\"OK\"," +
      "\"conf\":\"<fs xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\\" \\/>\\r\\n<\\/fs>\"," +
      "\"type\":\"fs\",\"endTime\":\"Tue, 20 Mar 2012 21:10:53 GMT\",\"externalId\":\"-\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@cleanup-node\",\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"name\":\"cleanup-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"-\"," +
      "\"toString\":\"Action name[cleanup-node] status[OK]\",\"consoleUrl\":\"-\"}," +
      "{\"errorMessage\":null,\"status\":\"FAILED\",\"data\":null,\"transition\":null,\"externalStatus\":\"FAILED\"," +
      "\"conf\":\"<pig xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>http:\\/\\/hostname3.foo.com:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.map.output.compress<\\/name>\\r\\n      <value>false<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n  <script>id.pig<\\/script>" +
      "\\r\\n  <param>INPUT=\\/user\\/systest\\/examples\\/input-data\\/text<\\/param>" +
      "\\r\\n  <param>OUTPUT=\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node<\\/param>\\r\\n<\\/pig>\"," +
      "\"type\":\"pig\",\"endTime\":null,\"externalId\":\"job_201203201201_0602\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@pig-node\",\"startTime\":\"Tue, 20 Mar 2012 21:11:00 GMT\"," +
      "\"name\":\"pig-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"http:\\/\\/hostname3.foo.com:8021\"," +
      "\"toString\":\"Action name[pig-node] status[FAILED]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0602\"}," +
      "{\"errorMessage\":null,\"status\":\"RUNNING\",\"data\":null,\"transition\":null,\"externalStatus\":\"RUNNING\"," +
      "\"conf\":\"<map-reduce xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>http:\\/\\/hostname2.foo.com:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <streaming>\\r\\n    <mapper>\\/bin\\/cat<\\/mapper>\\r\\n    <reducer>\\/usr\\/bin\\/wc<\\/reducer>\\r\\n  <\\/streaming>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.input.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/input-data\\/text<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.output.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n<\\/map-reduce>\",\"type\":\"map-reduce\",\"endTime\":null," +
      "\"externalId\":\"job_201203201201_0605\",\"id\":\"0000864-120320120321163-oozie-oozi-W@streaming-node\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:11:08 GMT\",\"name\":\"streaming-node\",\"errorCode\":null,\"retries\":0," +
      "\"trackerUri\":\"http:\\/\\/hostname2.foo.com:8021\",\"toString\":\"Action name[streaming-node] status[RUNNING]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0605\"}]}";
    // Unlike the parsing tests, this cluster is real, because the job-tracker store is derived
    // from it.
    ScmDescriptor cluster = createScmDescriptor();
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(new ReadOnlyScmDescriptorPlus(cluster)).when(scmProxy).getScmDescriptor();
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(),
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    // Builds the lookup from job-tracker host, by name or IP, to MapReduce service name out of the
    // cluster view.
    IpAndHostnameKeyedStore<String> jobTracker2ServiceName =
      poller.getJobTracker2ServiceNameStore(new ReadOnlyScmDescriptorPlus(cluster));
    // Two entries, one keyed by hostname and one by IP, both pointing at my_mapreduce; checking
    // both keys first makes a later failure point at resolution rather than at store construction.
    assertEquals(2, jobTracker2ServiceName.values().size());
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("hostname2.foo.com"));
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("1.2.3.6"));
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflow.class);
    // Resolution has to skip the fs action with no tracker and the pig action with an unknown
    // tracker and still find the map-reduce action's known host.
    String serviceName = poller.resolveMrServiceFromWorkflow(wf, jobTracker2ServiceName);
    assertEquals("my_mapreduce", serviceName);
  }

  @Test
  public void testMrServiceResolutionByNameBadUri() throws Exception {
    // Identical to the previous payload apart from the map-reduce job-tracker element, which drops
    // the http scheme; trackerUri still carries the full URI.
    String json =
      "{\"appPath\":\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml\"," +
      "\"status\":\"FAILED\",\"createdTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"conf\":\"<configuration>\\r\\n  <property>\\r\\n    <name>examplesRoot<\\/name>\\r\\n    <value>examples<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>group.name<\\/name>\\r\\n    <value>users<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>user.name<\\/name>\\r\\n    <value>systest<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>sshAction<\\/name>\\r\\n    <value>rename<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.libpath<\\/name>\\r\\n    <value>\\/user\\/systest\\/examples\\/apps\\/examples-lib<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>queueName<\\/name>\\r\\n    <value>default<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>nameNode<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>mapreduce.jobtracker.kerberos.principal<\\/name>\\r\\n    <value>mapred\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>jobTracker<\\/name>\\r\\n    <value>http:\\/\\/buildhost.example:8021<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.wf.application.path<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>dfs.namenode.kerberos.principal<\\/name>\\r\\n    <value>hdfs\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n<\\/configuration>\",\"lastModTime\":\"Wed, 21 Mar 2012 15:51:13 GMT\",\"endTime\":null,\"run\":0," +
      "\"externalId\":null,\"appName\":\"demo-wf\",\"id\":\"0000864-120320120321163-oozie-oozi-W\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\",\"toString\":\"Workflow id[0000864-120320120321163-oozie-oozi-W] status[FAILED]\"," +
      "\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/buildhost.example:11000\\/oozie?job=0000864-120320120321163-oozie-oozi-W\"," +
      "\"user\":\"systest\",\"actions\":[" +
      "{\"errorMessage\":null,\"status\":\"OK\",\"data\":null,\"transition\":\"fork-node\",\"externalStatus\":\"OK\"," +
      "\"conf\":\"<fs xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\\" \\/>\\r\\n<\\/fs>\"," +
      "\"type\":\"fs\",\"endTime\":\"Tue, 20 Mar 2012 21:10:53 GMT\",\"externalId\":\"-\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@cleanup-node\",\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"name\":\"cleanup-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"-\"," +
      "\"toString\":\"Action name[cleanup-node] status[OK]\",\"consoleUrl\":\"-\"}," +
      "{\"errorMessage\":null,\"status\":\"FAILED\",\"data\":null,\"transition\":null,\"externalStatus\":\"FAILED\"," +
      "\"conf\":\"<pig xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>http:\\/\\/hostname3.foo.com:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.map.output.compress<\\/name>\\r\\n      <value>false<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n  <script>id.pig<\\/script>" +
      "\\r\\n  <param>INPUT=\\/user\\/systest\\/examples\\/input-data\\/text<\\/param>" +
      "\\r\\n  <param>OUTPUT=\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node<\\/param>\\r\\n<\\/pig>\"," +
      "\"type\":\"pig\",\"endTime\":null,\"externalId\":\"job_201203201201_0602\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@pig-node\",\"startTime\":\"Tue, 20 Mar 2012 21:11:00 GMT\"," +
      "\"name\":\"pig-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"http:\\/\\/hostname3.foo.com:8021\"," +
      "\"toString\":\"Action name[pig-node] status[FAILED]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0602\"}," +
      "{\"errorMessage\":null,\"status\":\"RUNNING\",\"data\":null,\"transition\":null,\"externalStatus\":\"RUNNING\"," +
      "\"conf\":\"<map-reduce xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>hostname2.foo.com:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <streaming>\\r\\n    <mapper>\\/bin\\/cat<\\/mapper>\\r\\n    <reducer>\\/usr\\/bin\\/wc<\\/reducer>\\r\\n  <\\/streaming>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.input.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/input-data\\/text<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.output.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n<\\/map-reduce>\",\"type\":\"map-reduce\",\"endTime\":null," +
      "\"externalId\":\"job_201203201201_0605\",\"id\":\"0000864-120320120321163-oozie-oozi-W@streaming-node\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:11:08 GMT\",\"name\":\"streaming-node\",\"errorCode\":null,\"retries\":0," +
      "\"trackerUri\":\"http:\\/\\/hostname2.foo.com:8021\",\"toString\":\"Action name[streaming-node] status[RUNNING]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0605\"}]}";
    ScmDescriptor cluster = createScmDescriptor();
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(new ReadOnlyScmDescriptorPlus(cluster)).when(scmProxy).getScmDescriptor();
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(),
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    IpAndHostnameKeyedStore<String> jobTracker2ServiceName =
      poller.getJobTracker2ServiceNameStore(new ReadOnlyScmDescriptorPlus(cluster));
    assertEquals(2, jobTracker2ServiceName.values().size());
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("hostname2.foo.com"));
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("1.2.3.6"));
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflow.class);
    // Expecting the same service name shows resolution must accept a host-and-port value without a
    // scheme as well as a full URI.
    String serviceName = poller.resolveMrServiceFromWorkflow(wf, jobTracker2ServiceName);
    assertEquals("my_mapreduce", serviceName);
  }

  @Test
  public void testMrServiceResolutionByIp() throws Exception {
    // Here both actions' trackerUri values point at a host the store does not know, and only the
    // map-reduce action's job-tracker element holds the IP, so a match can come only from the
    // action configuration.
    String json =
      "{\"appPath\":\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml\"," +
      "\"status\":\"FAILED\",\"createdTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"conf\":\"<configuration>\\r\\n  <property>\\r\\n    <name>examplesRoot<\\/name>\\r\\n    <value>examples<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>group.name<\\/name>\\r\\n    <value>users<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>user.name<\\/name>\\r\\n    <value>systest<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>sshAction<\\/name>\\r\\n    <value>rename<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.libpath<\\/name>\\r\\n    <value>\\/user\\/systest\\/examples\\/apps\\/examples-lib<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>queueName<\\/name>\\r\\n    <value>default<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>nameNode<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>mapreduce.jobtracker.kerberos.principal<\\/name>\\r\\n    <value>mapred\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>jobTracker<\\/name>\\r\\n    <value>http:\\/\\/buildhost.example:8021<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.wf.application.path<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>dfs.namenode.kerberos.principal<\\/name>\\r\\n    <value>hdfs\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n<\\/configuration>\",\"lastModTime\":\"Wed, 21 Mar 2012 15:51:13 GMT\",\"endTime\":null,\"run\":0," +
      "\"externalId\":null,\"appName\":\"demo-wf\",\"id\":\"0000864-120320120321163-oozie-oozi-W\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\",\"toString\":\"Workflow id[0000864-120320120321163-oozie-oozi-W] status[FAILED]\"," +
      "\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/buildhost.example:11000\\/oozie?job=0000864-120320120321163-oozie-oozi-W\"," +
      "\"user\":\"systest\",\"actions\":[" +
      "{\"errorMessage\":null,\"status\":\"OK\",\"data\":null,\"transition\":\"fork-node\",\"externalStatus\":\"OK\"," +
      "\"conf\":\"<fs xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\\" \\/>\\r\\n<\\/fs>\"," +
      "\"type\":\"fs\",\"endTime\":\"Tue, 20 Mar 2012 21:10:53 GMT\",\"externalId\":\"-\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@cleanup-node\",\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"name\":\"cleanup-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"-\"," +
      "\"toString\":\"Action name[cleanup-node] status[OK]\",\"consoleUrl\":\"-\"}," +
      "{\"errorMessage\":null,\"status\":\"FAILED\",\"data\":null,\"transition\":null,\"externalStatus\":\"FAILED\"," +
      "\"conf\":\"<pig xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>http:\\/\\/hostname3.foo.com:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.map.output.compress<\\/name>\\r\\n      <value>false<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n  <script>id.pig<\\/script>" +
      "\\r\\n  <param>INPUT=\\/user\\/systest\\/examples\\/input-data\\/text<\\/param>" +
      "\\r\\n  <param>OUTPUT=\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node<\\/param>\\r\\n<\\/pig>\"," +
      "\"type\":\"pig\",\"endTime\":null,\"externalId\":\"job_201203201201_0602\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@pig-node\",\"startTime\":\"Tue, 20 Mar 2012 21:11:00 GMT\"," +
      "\"name\":\"pig-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"http:\\/\\/blah.com:8021\"," +
      "\"toString\":\"Action name[pig-node] status[FAILED]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0602\"}," +
      "{\"errorMessage\":null,\"status\":\"RUNNING\",\"data\":null,\"transition\":null,\"externalStatus\":\"RUNNING\"," +
      "\"conf\":\"<map-reduce xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>http:\\/\\/1.2.3.6:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <streaming>\\r\\n    <mapper>\\/bin\\/cat<\\/mapper>\\r\\n    <reducer>\\/usr\\/bin\\/wc<\\/reducer>\\r\\n  <\\/streaming>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.input.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/input-data\\/text<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.output.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n<\\/map-reduce>\",\"type\":\"map-reduce\",\"endTime\":null," +
      "\"externalId\":\"job_201203201201_0605\",\"id\":\"0000864-120320120321163-oozie-oozi-W@streaming-node\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:11:08 GMT\",\"name\":\"streaming-node\",\"errorCode\":null,\"retries\":0," +
      "\"trackerUri\":\"http:\\/\\/blah.com:8021\",\"toString\":\"Action name[streaming-node] status[RUNNING]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0605\"}]}";
    ScmDescriptor cluster = createScmDescriptor();
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(new ReadOnlyScmDescriptorPlus(cluster)).when(scmProxy).getScmDescriptor();
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(),
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    IpAndHostnameKeyedStore<String> jobTracker2ServiceName =
      poller.getJobTracker2ServiceNameStore(new ReadOnlyScmDescriptorPlus(cluster));
    assertEquals(2, jobTracker2ServiceName.values().size());
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("hostname2.foo.com"));
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("1.2.3.6"));
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflow.class);
    // Returning my_mapreduce confirms the lookup consulted the job-tracker element inside the
    // action conf and matched it through the store's IP key.
    String serviceName = poller.resolveMrServiceFromWorkflow(wf, jobTracker2ServiceName);
    assertEquals("my_mapreduce", serviceName);
  }

  @Test
  public void testMrServiceResolutionByIpBadUri() throws Exception {
    // Same as the by-IP payload except the map-reduce job-tracker element lacks a scheme;
    // trackerUri values still name an unknown host.
    String json =
      "{\"appPath\":\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml\"," +
      "\"status\":\"FAILED\",\"createdTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"conf\":\"<configuration>\\r\\n  <property>\\r\\n    <name>examplesRoot<\\/name>\\r\\n    <value>examples<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>group.name<\\/name>\\r\\n    <value>users<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>user.name<\\/name>\\r\\n    <value>systest<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>sshAction<\\/name>\\r\\n    <value>rename<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.libpath<\\/name>\\r\\n    <value>\\/user\\/systest\\/examples\\/apps\\/examples-lib<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>queueName<\\/name>\\r\\n    <value>default<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>nameNode<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>mapreduce.jobtracker.kerberos.principal<\\/name>\\r\\n    <value>mapred\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>jobTracker<\\/name>\\r\\n    <value>http:\\/\\/buildhost.example:8021<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>oozie.wf.application.path<\\/name>\\r\\n    <value>hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/apps\\/demo\\/workflow.xml<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n  <property>\\r\\n    <name>dfs.namenode.kerberos.principal<\\/name>\\r\\n    <value>hdfs\\/_HOST@LOCALHOST<\\/value>\\r\\n  <\\/property>" +
      "\\r\\n<\\/configuration>\",\"lastModTime\":\"Wed, 21 Mar 2012 15:51:13 GMT\",\"endTime\":null,\"run\":0," +
      "\"externalId\":null,\"appName\":\"demo-wf\",\"id\":\"0000864-120320120321163-oozie-oozi-W\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\",\"toString\":\"Workflow id[0000864-120320120321163-oozie-oozi-W] status[FAILED]\"," +
      "\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/buildhost.example:11000\\/oozie?job=0000864-120320120321163-oozie-oozi-W\"," +
      "\"user\":\"systest\",\"actions\":[" +
      "{\"errorMessage\":null,\"status\":\"OK\",\"data\":null,\"transition\":\"fork-node\",\"externalStatus\":\"OK\"," +
      "\"conf\":\"<fs xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\\" \\/>\\r\\n<\\/fs>\"," +
      "\"type\":\"fs\",\"endTime\":\"Tue, 20 Mar 2012 21:10:53 GMT\",\"externalId\":\"-\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@cleanup-node\",\"startTime\":\"Tue, 20 Mar 2012 21:10:52 GMT\"," +
      "\"name\":\"cleanup-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"-\"," +
      "\"toString\":\"Action name[cleanup-node] status[OK]\",\"consoleUrl\":\"-\"}," +
      "{\"errorMessage\":null,\"status\":\"FAILED\",\"data\":null,\"transition\":null,\"externalStatus\":\"FAILED\"," +
      "\"conf\":\"<pig xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>http:\\/\\/hostname3.foo.com:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.map.output.compress<\\/name>\\r\\n      <value>false<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n  <script>id.pig<\\/script>" +
      "\\r\\n  <param>INPUT=\\/user\\/systest\\/examples\\/input-data\\/text<\\/param>" +
      "\\r\\n  <param>OUTPUT=\\/user\\/systest\\/examples\\/output-data\\/demo\\/pig-node<\\/param>\\r\\n<\\/pig>\"," +
      "\"type\":\"pig\",\"endTime\":null,\"externalId\":\"job_201203201201_0602\"," +
      "\"id\":\"0000864-120320120321163-oozie-oozi-W@pig-node\",\"startTime\":\"Tue, 20 Mar 2012 21:11:00 GMT\"," +
      "\"name\":\"pig-node\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"http:\\/\\/blah.com:8021\"," +
      "\"toString\":\"Action name[pig-node] status[FAILED]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0602\"}," +
      "{\"errorMessage\":null,\"status\":\"RUNNING\",\"data\":null,\"transition\":null,\"externalStatus\":\"RUNNING\"," +
      "\"conf\":\"<map-reduce xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>1.2.3.6:8021<\\/job-tracker>" +
      "\\r\\n  <name-node>hdfs:\\/\\/buildhost.example:8020<\\/name-node>\\r\\n  <prepare>" +
      "\\r\\n    <delete path=\\\"hdfs:\\/\\/buildhost.example:8020\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node\\\" \\/>\\r\\n  <\\/prepare>" +
      "\\r\\n  <streaming>\\r\\n    <mapper>\\/bin\\/cat<\\/mapper>\\r\\n    <reducer>\\/usr\\/bin\\/wc<\\/reducer>\\r\\n  <\\/streaming>" +
      "\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.input.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/input-data\\/text<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n    <property>\\r\\n      <name>mapred.output.dir<\\/name>\\r\\n      <value>\\/user\\/systest\\/examples\\/output-data\\/demo\\/streaming-node<\\/value>\\r\\n    <\\/property>" +
      "\\r\\n  <\\/configuration>\\r\\n<\\/map-reduce>\",\"type\":\"map-reduce\",\"endTime\":null," +
      "\"externalId\":\"job_201203201201_0605\",\"id\":\"0000864-120320120321163-oozie-oozi-W@streaming-node\"," +
      "\"startTime\":\"Tue, 20 Mar 2012 21:11:08 GMT\",\"name\":\"streaming-node\",\"errorCode\":null,\"retries\":0," +
      "\"trackerUri\":\"http:\\/\\/blah.com:8021\",\"toString\":\"Action name[streaming-node] status[RUNNING]\"," +
      "\"consoleUrl\":\"http:\\/\\/buildhost.example:50030\\/jobdetails.jsp?jobid=job_201203201201_0605\"}]}";
    ScmDescriptor cluster = createScmDescriptor();
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(new ReadOnlyScmDescriptorPlus(cluster)).when(scmProxy).getScmDescriptor();
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(),
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    IpAndHostnameKeyedStore<String> jobTracker2ServiceName =
      poller.getJobTracker2ServiceNameStore(new ReadOnlyScmDescriptorPlus(cluster));
    assertEquals(2, jobTracker2ServiceName.values().size());
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("hostname2.foo.com"));
    assertEquals("my_mapreduce", jobTracker2ServiceName.get("1.2.3.6"));
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflow.class);
    // The result must match the scheme-bearing IP case, so the IP key is found whether or not a
    // scheme is present.
    String serviceName = poller.resolveMrServiceFromWorkflow(wf, jobTracker2ServiceName);
    assertEquals("my_mapreduce", serviceName);
  }

  @Test
  public void testIgnoreOozieForYarn() throws Exception {
    // Cluster
    ScmDescriptor cluster = createScmDescriptor();
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    ReadOnlyScmDescriptorPlus spyCluster = spy(new ReadOnlyScmDescriptorPlus(cluster));
    doReturn(spyCluster).when(scmProxy).getScmDescriptor();
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(),
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    CMONConfiguration config = spy(CMONConfiguration.getSingleton());
    doReturn(true).when(config).getSecurityEnabled();

    // 0 Services so no active oozie services
    Set<ReadOnlyServiceDescriptor> activeOozies = poller.getActiveOozieServices(spyCluster);
    assertTrue("No oozie service was defined", activeOozies.size() == 0);

    String oozieServiceCdh5 = "oozie-cdh5";
    String oozieCdh5RoleName = "oozie-cdh5-server";
    // The dependency is passed explicitly here to mirror the later resets, though it equals the
    // overload's default.
    addOozieService(cluster, oozieServiceCdh5, 100713L, oozieCdh5RoleName, "host1", ServiceState.RUNNING, CdhReleases.CDH5_0_0, "my_mapreduce");
    activeOozies = poller.getActiveOozieServices(spyCluster);
    assertEquals(1, activeOozies.size());

    // Pointing the dependency at any other name removes the service from the active set; the
    // assertion relies on the later value replacing the earlier one for the same service and key.
    setYarnForService(cluster, oozieServiceCdh5, "anything_but_mapreduce");
    activeOozies = poller.getActiveOozieServices(spyCluster);
    assertEquals(0, activeOozies.size());

    // Switching back restores the count to one, so the decision is recomputed from current config
    // on every call.
    setYarnForService(cluster, oozieServiceCdh5, "my_mapreduce");
    activeOozies = poller.getActiveOozieServices(spyCluster);
    assertEquals(1, activeOozies.size());
  }

  @Test
  public void testIgnoringOldWorkflows() throws Exception {
    // The %s slot is createdTime; startTime, endTime and lastModTime stay at the same fixed past
    // values in both payloads, so the opposite results can come only from the created time.
    String jsonFormat =
      "{\"appPath\":\"hdfs:\\/\\/localhost:8020\\/tmp\\/testuser\\/workflows\\/streaming\"," +
      "\"status\":\"SUCCEEDED\",\"createdTime\":\"%s\",\"conf\":\"<configuration>" +
      "\\r\\n  <property>\\r\\n    <name>outputDir<\\/name>\\r\\n    <value>hdfs:" +
      "\\/\\/localhost:8020\\/user\\/testuser\\/output-data\\/streaming<\\/value>" +
      "\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>group.name<\\/name>\\r\\n    " +
      "<value>users<\\/value>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    " +
      "<name>user.name<\\/name>\\r\\n    <value>testuser<\\/value>\\r\\n  <\\/property" +
      ">\\r\\n  <property>\\r\\n    <name>inputDir<\\/name>\\r\\n    <value>hdfs:\\/" +
      "\\/localhost:8020\\/user\\/testuser\\/input-data<\\/value>\\r\\n  <\\/property" +
      ">\\r\\n  <property>\\r\\n    <name>queueName<\\/name>\\r\\n    <value>" +
      "default<\\/value>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>nameNode" +
      "<\\/name>\\r\\n    <value>hdfs:\\/\\/localhost:8020<\\/value>\\r\\n  <\\/property" +
      ">\\r\\n  <property>\\r\\n    <name>mapreduce.jobtracker.kerberos.principal<\\/name>" +
      "\\r\\n    <value \\/>\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>jobTracker" +
      "<\\/name>\\r\\n    <value>localhost:8021<\\/value>\\r\\n  <\\/property>\\r\\n  <property" +
      ">\\r\\n    <name>oozie.wf.application.path<\\/name>\\r\\n    <value>" +
      "hdfs:\\/\\/localhost:8020\\/tmp\\/testuser\\/workflows\\/streaming<\\/value>" +
      "\\r\\n  <\\/property>\\r\\n  <property>\\r\\n    <name>dfs.namenode.kerberos." +
      "principal<\\/name>\\r\\n    <value \\/>\\r\\n  <\\/property>\\r\\n<\\/configuration>" +
      "\",\"lastModTime\":\"Fri, 03 Sep 2010 22:17:27 GMT\",\"endTime\":\"Fri, 03 Sep 2010" +
      " 22:17:27 GMT\",\"run\":0,\"externalId\":null,\"appName\":\"streaming-wf\",\"id\"" +
      ":\"0000002-100903150951127-oozie-test-W\",\"startTime\":\"Fri, 03 Sep 2010 22:16:5" +
      "2 GMT\",\"group\":\"users\",\"consoleUrl\":\"http:\\/\\/localhost:8080\\/oozie?job" +
      "=0000002-100903150951127-oozie-test-W\",\"user\":\"testuser\",\"actions\":[{\"err" +
      "orMessage\":" +
      "null,\"status\":\"OK\",\"data\":null,\"transition\":\"end\",\"externalStatus\":\"SUCCEEDED\"" +
      ",\"conf\":\"<map-reduce xmlns=\\\"uri:oozie:workflow:0.1\\\">\\r\\n  <job-tracker>localhost:8021<\\/" +
      "job-tracker>\\r\\n  <name-node>hdfs:\\/\\/localhost:8020<\\/name-node>\\r\\n  <streaming>\\r\\n    " +
      "<mapper>\\/bin\\/cat<\\/mapper>\\r\\n    <reducer>\\/usr\\/bin\\/wc<\\/reducer>\\r\\n  <\\/" +
      "streaming>\\r\\n  <configuration>\\r\\n    <property>\\r\\n      <name>mapred.input.dir" +
      "<\\/name>\\r\\n      <value>hdfs:\\/\\/localhost:8020\\/user\\/testuser\\/input-data<\\/value>" +
      "\\r\\n    <\\/property>\\r\\n    <property>\\r\\n      <name>mapred.output.dir<\\/name>\\r\\n      " +
      "<value>hdfs:\\/\\/localhost:8020\\/user\\/testuser\\/output-data\\/streaming\\/streaming-output<" +
      "\\/value>\\r\\n    <\\/property>\\r\\n    <property>\\r\\n      <name>mapred.job.queue.name<\\/name>" +
      "\\r\\n      <value>default<\\/value>\\r\\n    <\\/property>\\r\\n  <\\/configuration>\\r\\n<\\/map-reduce>" +
      "\",\"type\":\"map-reduce\",\"endTime\":\"Fri, 03 Sep 2010 22:17:26 GMT\",\"externalId\":\"job_20100" +
      "8271546_0020\",\"id\":\"0000002-100903150951127-oozie-test-W@streaming1\",\"startTime\":\"Fri, 03 " +
      "Sep 2010 22:17:08 GMT\",\"name\":\"streaming1\",\"errorCode\":null,\"retries\":0,\"trackerUri\":\"" +
      "localhost:8021\",\"consoleUrl\":\"http:\\/\\/localhost:50030\\/jobdetails.jsp?jobid=job_201008271546" +
      "_0020\"}]}";
    // Calculate the time stamps
    Date date1 = new Date();
    Instant now = new Instant(date1.getTime());
    // A one-hour window keeps the fixture small; the spied configuration below returns it as the
    // purge duration.
    final Duration retentionPeriod = Duration.standardHours(1);
    // Joda's Duration.plus(long) adds milliseconds, so tooOld lies 3,600,001 ms before now, one
    // millisecond past the window.
    Instant tooOld = now.minus(retentionPeriod.plus(1));
    Date date2 = new Date(tooOld.getMillis()); // just past the retention period
    // Normal workflow
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    CMONConfiguration config = spy(CMONConfiguration.getSingleton());
    // The poller reads its retention window from this spy instead of the real configured purge
    // duration.
    doReturn(retentionPeriod).when(config).getActivityPurgeDuration();
    
    OoziePoller poller = new TreeOoziePoller(emf, config,
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    // The pattern keeps whole seconds only, so formatting rounds each instant down by up to 999
    // ms. If now is 10:00:00.750, date1 parses back as 10:00:00.000, still inside the hour, while
    // date2 can only move further back, so neither outcome changes.
    final DateFormat oozieDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    String json = String.format(jsonFormat, oozieDateFormat.format(date1));
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflow.class);
    // A workflow created within the window must be reported as inside the retention period.
    assertTrue("Workflow should not be too old", poller.isWorkflowInRetentionPeriod(wf));

    // Created just before the retention period
    json = String.format(jsonFormat, oozieDateFormat.format(date2));
    wf = (OozieWorkflow) poller.mapJsonResponse(
      new ByteArrayInputStream(json.getBytes()), OozieWorkflow.class);
    // Created just past the window, the workflow must be reported as outside the retention period.
    assertFalse("Workflow should be too old", poller.isWorkflowInRetentionPeriod(wf));
  }

  @Test
  public void tetsNullActionConf() throws Exception {
    // Loaded from the test classpath; if the resource is missing, getResourceAsStream returns null
    // instead of throwing.
    final InputStream fixture = getClass().getClassLoader()
                                    .getResourceAsStream("oozieFixtures/oozie_workflow_null_action_conf.xml");
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);    
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(), 
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    // Passing the id check shows the whole object was mapped despite the null action
    // configuration.
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(fixture, OozieWorkflow.class);
    assertEquals("0000039-140205141106748-oozie-oozi-W", wf.id);
  }

  @Test
  public void tetsNoActionConf() throws Exception {
    final InputStream fixture = getClass().getClassLoader()
                                    .getResourceAsStream("oozieFixtures/oozie_workflow_action_no_conf.xml");
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(),
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    // Same poller setup and id as the null-conf case, so any failure here comes from the absent
    // conf field alone.
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(fixture, OozieWorkflow.class);
    assertEquals("0000039-140205141106748-oozie-oozi-W", wf.id);
  }

  @Test
  public void tetsActionBadConf() throws Exception {
    final InputStream fixture = getClass().getClassLoader()
                                    .getResourceAsStream("oozieFixtures/oozie_workflow_action_bad_conf.xml");
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    OoziePoller poller = new TreeOoziePoller(emf, CMONConfiguration.getSingleton(),
                                             pipeline, scmProxy,
                                             new AcceptAllCertificates(),
                                             TEST_VERSION, false);
    // The test passes only if a malformed action conf does not abort mapping of the surrounding
    // workflow.
    OozieWorkflow wf = (OozieWorkflow) poller.mapJsonResponse(fixture, OozieWorkflow.class);
    assertEquals("0000039-140205141106748-oozie-oozi-W", wf.id);
  }

  /**
   * Overwrites the mapreduce_yarn_service setting for one Oozie service through the same addConfig
   * call addOozieService uses, so testIgnoreOozieForYarn can switch the dependency after the
   * service exists.
   */
  private void setYarnForService(ScmDescriptor cluster, String oozieService, String mrDependency) {
    cluster.addConfig("mapreduce_yarn_service", mrDependency, oozieService);
  }
}
