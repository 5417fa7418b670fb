/*
 * Tests an HDFS canary that writes, reads back, verifies and deletes a test file, all against a
 * mocked DistributedFileSystem. setUp gives the canary one non-federated path keyed by
 * NO_NAMESERVICE, returns mocked streams from create and open on that path, and makes readFully
 * fill the caller's buffer with the expected test text. Each failure test breaks one step (path,
 * permission lookup, mkdir, create, write, open, content check or delete) and checks the recorded
 * result. The federated tests stub a nameservice map, run postWork, and read per-nameservice
 * health and duration back. The After method clears KaiserSubjectRecordFactory caches so health
 * values do not carry over between tests.
 */
package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * scmDescriptor, tStore and cdhContext are not declared here, so they are inherited from
 * KaiserTestBase; the tests read canary health back through KaiserSubjectRecordFactory and
 * durations through tStore.
 */
public class TestHdfsCanary extends KaiserTestBase {

  /**
   * Single-path map keyed by NO_NAMESERVICE; setUp stubs create and open on exactly this value, so
   * the canary must use it unchanged for those stubs to match.
   */
  private static final Map<String, String> TEST_CANARY_PATH = ImmutableMap.of(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE,
      "/tmp/test_canary_path");
  /**
   * Returned as the service's canary permission string in setUp; testInvalidCanaryPath replaces it
   * with "-rwrw".
   */
  private static final String TEST_CANARY_PATH_PERMISSION = "-rwxrwxrwx";
  private static final String NAMESERVICE1 = "ns1";
  private static final String NAMESERVICE2 = "ns2";
  /**
   * Two nameservices with different paths; only testResultsPerNameserviceWhenCanarySucceeded uses
   * this map, and it stubs create and open for both entries.
   */
  private static final Map<String, String> TEST_CANARY_PATH_FEDERATED = ImmutableMap.of(NAMESERVICE1,
      "/tmp/test_canary_path", NAMESERVICE2, "/ns2/tmp/test_canary_path");

  /**
   * Answer that returns the empty string for every unstubbed call, so code under test that
   * works with the returned strings does not run into a NullPointerException.
   */
  private Answer<String> mockDefaultAnswer = new Answer<String>() {
    @Override
    public String answer(InvocationOnMock invocationOnMock) {
      return "";
    }
  };

  /**
   * Role descriptor mocks share the empty-string answer; tests stub only getName on them and put
   * them into the nameservice map handed to the canary.
   */
  private final ReadOnlyRoleDescriptor nameNodeDesc =
      Mockito.mock(ReadOnlyRoleDescriptor.class, mockDefaultAnswer);
  private final ReadOnlyRoleDescriptor nameNodeDesc1 =
      Mockito.mock(ReadOnlyRoleDescriptor.class, mockDefaultAnswer);
  private final ReadOnlyRoleDescriptor nameNodeDesc2 =
      Mockito.mock(ReadOnlyRoleDescriptor.class, mockDefaultAnswer);
  private ReadOnlyServiceDescriptor service;
  private FirehoseClientConfiguration hadoopConfig;
  private HdfsCanary canary;
  private DistributedFileSystem dfs;
  private OutputStream out;
  private FSDataInputStream in;

  @Before
  public void setUp() throws IOException {
    // The "my_hdfs" service from the base descriptor; testGoodCanary later looks up its time
    // series entity by that same name.
    service = scmDescriptor.getServices().get("my_hdfs");
    hadoopConfig = Mockito.mock(FirehoseClientConfiguration.class);
    dfs = Mockito.mock(DistributedFileSystem.class);

    // A spy keeps the real descriptor behaviour except for the two stubbed methods; doReturn is
    // used because when() on a spy would call the real method while stubbing.
    ReadOnlyScmDescriptorPlus spyDescriptor = Mockito.spy(scmDescriptor);
    Mockito.doReturn(TEST_CANARY_PATH).when(spyDescriptor).getCanaryTestPathByNameService(service);
    Mockito.doReturn(TEST_CANARY_PATH_PERMISSION).when(spyDescriptor).getCanaryTestPathPermissions(service);

    // The canary gets the spied descriptor, so it sees TEST_CANARY_PATH and the permissive
    // permission string rather than the real configuration.
    canary = Mockito.spy(new HdfsCanary(service, spyDescriptor, tStore));

    out = Mockito.mock(OutputStream.class);
    // create(path, true) returns the mocked stream, whose write calls do nothing unless a test
    // stubs them, so the write step succeeds by default.
    Mockito.doReturn(out).when(dfs).create(TEST_CANARY_PATH.get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE),
        true);

    in = Mockito.mock(FSDataInputStream.class);
    Mockito.doReturn(in).when(dfs).open(TEST_CANARY_PATH.get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE));
    // readFully at offset 0 copies the expected text into the buffer, so the canary's comparison
    // passes; checkArgument also requires the buffer length to equal the text length, so a buffer
    // of any other size fails inside the mock.
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        // Guards the cast below: readFully is expected to receive exactly a position and a byte
        // array.
        Preconditions.checkState(invocation.getArguments().length == 2);
        byte[] out = (byte[]) invocation.getArguments()[1];
        byte[] testString = "Test file created by the Service Monitor for HDFS health monitoring".getBytes();
        Preconditions.checkArgument(out.length == "Test file created by the Service Monitor for HDFS health monitoring".length());
        // Equivalent to System.arraycopy(testString, 0, out, 0, testString.length);
        for (int ii = 0; ii < out.length; ii++) {
          out[ii] = testString[ii];
        }
        return null;
      }}).when(in).readFully(Matchers.eq(0l), (byte[]) Matchers.anyObject());
  }

  @After
  public void cleanUpHdfsCanaryTests() {
    // Health results are kept in KaiserSubjectRecordFactory caches, so without this a result from
    // one test could satisfy verifyCanaryHealthValue in the next.
    KaiserSubjectRecordFactory.clearCaches();
  }

  @Test
  public void testInvalidCanaryPath() throws Exception {
    // A fresh spy and canary are built because the one from setUp already holds the valid path.
    ReadOnlyScmDescriptorPlus spyDescriptor = Mockito.spy(scmDescriptor);
    Mockito.doReturn(ImmutableMap.of(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE, "foobar"))
        .when(spyDescriptor).getCanaryTestPathByNameService(service);
    // Both the path "foobar" and the permission "-rwrw" are invalid, and the expected outcome is
    // FAIL_INVALID_PATH.
    Mockito.doReturn("-rwrw").when(spyDescriptor).getCanaryTestPathPermissions(service);

    canary = Mockito.spy(new HdfsCanary(service, spyDescriptor, tStore));
    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_INVALID_PATH, canary);
  }

  @Test
  public void testNoRunResult() throws Exception {
    // Without any doWork call, the result map already has an entry for NO_NAMESERVICE, set to
    // UNKNOWN with no start or end time.
    Assert.assertEquals(HdfsCanaryResult.UNKNOWN, canary.getHdfsCanaryResult().
        get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).result);
    Assert.assertNull(canary.getHdfsCanaryResult().get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).startTime);
    Assert.assertNull(canary.getHdfsCanaryResult().get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).endTime);
  }

  @Test
  public void testInvalidCanaryPermissions() throws Exception {
    CdhHadoopObjectFactory factory = cdhContext.getHadoopFactory();
    // Stubbing through Mockito means the factory from cdhContext is a mock or spy; any permission
    // lookup now throws, which should produce FAIL_INVALID_PERMISSIONS.
    Mockito.doThrow(new RuntimeException("Boom Bad Permisions")).when(factory).getFsPermission(Matchers.anyString());

    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_INVALID_PERMISSIONS, canary);
  }

  @Test
  public void testMkdirFailure() throws Exception {
    // exists returning false sends the canary down the directory-creation path, where mkdirs then
    // throws.
    Mockito.doReturn(false).when(dfs).exists(Matchers.anyString());
    Mockito.doThrow(new IOException("Boom failed mkdir")).
        when(dfs).mkdirs(Matchers.anyString(), Matchers.anyString());

    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_MKDIR, canary);
  }

  @Test
  public void testCreateFailure() throws Exception {
    Mockito.doThrow(new IOException("Boom failed mkdir")).
        when(dfs).create(TEST_CANARY_PATH.get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE),
            true);

    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_CREATE, canary);
  }

  @Test
  public void testFailedWrite() throws Exception {
    // The stub matches only a write of exactly these bytes, so the canary has to write the whole
    // test text in a single call for the failure to fire.
    Mockito.doThrow(new IOException("Boom fail write")).
        when(out).write("Test file created by the Service Monitor for HDFS health monitoring".getBytes());

    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_WRITE, canary);
  }

  @Test
  public void testFailedRead() throws Exception {
    // Overrides the open stub from setUp, so the read step fails before readFully is reached.
    Mockito.doThrow(new IOException("Boom fail read")).
        when(dfs).open(TEST_CANARY_PATH.get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE));

    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_READ, canary);
  }

  @Test
  public void testBadRead() throws Exception {
    // This answer checks the buffer size but copies nothing, leaving the buffer all zero bytes, so
    // the content comparison fails and FAIL_VERIFY is expected.
    Mockito.doAnswer(new Answer<Void>() {

      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Preconditions.checkState(invocation.getArguments().length == 2);
        byte[] out = (byte[]) invocation.getArguments()[1];
        Preconditions.checkArgument(out.length == "Test file created by the Service Monitor for HDFS health monitoring".length());
        return null;
      }}).when(in).readFully(Matchers.eq(0l), (byte[]) Matchers.anyObject());

    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_VERIFY, canary);
  }

  @Test
  public void testFailedDelete() throws Exception {
    // Delete is matched with recursive false; a failure here after a successful write and read
    // should still be reported as FAIL_DELETE.
    Mockito.doThrow(new IOException("Boom fail delete")).
        when(dfs).delete(TEST_CANARY_PATH.get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE), false);

    canary.doWork(dfs);
    verifyFailure(HdfsCanaryResult.FAIL_DELETE, canary);
  }

  @Test
  public void testGoodCanary() throws Exception {
    // postWork publishes the result; without it the health value read below would not be in the
    // factory cache.
    canary.doWork(dfs);
    canary.postWork(hadoopConfig);

    Assert.assertEquals(HdfsCanaryResult.OK, canary.getHdfsCanaryResult().
        get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).result);
    Assert.assertNotNull(canary.getHdfsCanaryResult().get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).startTime);
    Assert.assertNotNull(canary.getHdfsCanaryResult().get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).endTime);

    // The entity is only needed for its name, which verifyCanaryHealthValue uses as the lookup
    // key.
    TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateService(tStore, "my_hdfs", "my_hdfs", "HDFS",
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    verifyCanaryHealthValue(HdfsCanaryResult.OK, entity);
  }

  @Test
  public void testResultsPerNameserviceWhenCanaryFailed() throws Exception {
    // Captured before postWork so the read window of five minutes each side includes the points it
    // writes.
    Instant now = Instant.now();

    Map<String, Set<ReadOnlyRoleDescriptor>> nameservices = Maps.newHashMap();
    // Both nameservices map to the same name node descriptor, whose name is NO_NAMESERVICE.
    Mockito.doReturn(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).when(nameNodeDesc).getName();
    TimeSeriesEntity foo = TimeSeriesEntityBuilder.getOrCreateService(tStore,
        ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName("my_hdfs", NAMESERVICE1),
        NAMESERVICE1, "HDFS", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntity bar = TimeSeriesEntityBuilder.getOrCreateService(tStore,
        ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName("my_hdfs", NAMESERVICE2),
        NAMESERVICE2, "HDFS", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    nameservices.put(NAMESERVICE1, ImmutableSet.of(nameNodeDesc));
    nameservices.put(NAMESERVICE2, ImmutableSet.of(nameNodeDesc));

    ReadOnlyScmDescriptorPlus mockDesc = Mockito.spy(scmDescriptor);
    Mockito.doReturn(nameservices).when(mockDesc).getNameNodesByNameService(
        (ReadOnlyServiceDescriptor) Matchers.anyObject());
    // Makes the service report dfs.is_federation as "true", so results are kept per nameservice
    // instead of under NO_NAMESERVICE.
    Mockito.doReturn(Boolean.TRUE.toString()).when(mockDesc).getConfigForService(service.getName(),
        service.getServiceType(), service.getServiceVersion(), "dfs.is_federation",
        Boolean.FALSE.toString());

    canary = Mockito.spy(new HdfsCanary(service, mockDesc, tStore));
    // doWork is never called, so both nameservices stay UNKNOWN and each gets one duration point
    // with value 0.
    canary.postWork(hadoopConfig);

    Map<TimeSeriesEntity, ReadResult<MetricEnum>> result = tStore.read(
        ImmutableList.of(foo, bar), now.minus(Duration.standardMinutes(5l)), now.plus(Duration.standardMinutes(5l)),
        ImmutableSet.of(MetricEnum.CANARY_HEALTH, MetricEnum.CANARY_DURATION));
    // Canary health and canary duration should be available for two namespaces.
    Assert.assertEquals(2, result.size());

    verifyCanaryHealthValue(HdfsCanaryResult.UNKNOWN, bar);
    verifyCanaryHealthValue(HdfsCanaryResult.UNKNOWN, foo);

    verifyCanaryDurationValue(0, result.get(bar).getResults());
    verifyCanaryDurationValue(0, result.get(foo).getResults());
  }

  @Test
  public void testResultsPerNameserviceWhenCanarySucceeded() throws Exception {
    // The same streams serve both federated paths, and the readFully answer ignores the path, so
    // both nameservices pass verification.
    Mockito.doReturn(out).when(dfs).create(TEST_CANARY_PATH_FEDERATED.get(NAMESERVICE1), true);
    Mockito.doReturn(in).when(dfs).open(TEST_CANARY_PATH_FEDERATED.get(NAMESERVICE1));
    Mockito.doReturn(out).when(dfs).create(TEST_CANARY_PATH_FEDERATED.get(NAMESERVICE2), true);
    Mockito.doReturn(in).when(dfs).open(TEST_CANARY_PATH_FEDERATED.get(NAMESERVICE2));
    Instant now = Instant.now();

    Map<String, Set<ReadOnlyRoleDescriptor>> nameservices = Maps.newHashMap();
    // Distinct name node names, one per nameservice, unlike the failure test where a single
    // descriptor is shared.
    Mockito.doReturn("my_hdfs-NAMENODE-3").when(nameNodeDesc1).getName();
    Mockito.doReturn("my_hdfs-NAMENODE-27").when(nameNodeDesc2).getName();
    TimeSeriesEntity nameservice1 = TimeSeriesEntityBuilder.getOrCreateService(tStore,
        ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName("my_hdfs", NAMESERVICE1),
        NAMESERVICE1, "HDFS", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntity nameservice2 = TimeSeriesEntityBuilder.getOrCreateService(tStore,
        ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName("my_hdfs", NAMESERVICE2),
        NAMESERVICE2, "HDFS", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    nameservices.put(NAMESERVICE1, ImmutableSet.of(nameNodeDesc1));
    nameservices.put(NAMESERVICE2, ImmutableSet.of(nameNodeDesc2));

    ReadOnlyScmDescriptorPlus mockDesc = Mockito.spy(scmDescriptor);
    Mockito.doReturn(nameservices).when(mockDesc).getNameNodesByNameService(
        (ReadOnlyServiceDescriptor) Matchers.anyObject());
    Mockito.doReturn(TEST_CANARY_PATH_FEDERATED).when(mockDesc).getCanaryTestPathByNameService(
        service);

    canary = Mockito.spy(new HdfsCanary(service, mockDesc, tStore));
    canary.doWork(dfs);
    canary.postWork(hadoopConfig);

    // Canary duration should be available for two namespaces.
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> result = tStore.read(
        ImmutableList.of(nameservice1, nameservice2), now.minus(Duration.standardMinutes(5l)), now.plus(Duration.standardMinutes(5l)),
        ImmutableSet.of(MetricEnum.CANARY_DURATION));
    Assert.assertEquals(2, result.size());

    verifyCanaryHealthValue(HdfsCanaryResult.OK, nameservice1);
    verifyCanaryHealthValue(HdfsCanaryResult.OK, nameservice2);

    // Durations are rebuilt from the recorded start and end times and cut to int milliseconds;
    // they must equal the stored CANARY_DURATION points exactly, e.g. a 12 ms run gives 12.
    int durationNS1 = (int) new Duration(canary.getHdfsCanaryResult().get(NAMESERVICE1).startTime,
        canary.getHdfsCanaryResult().get(NAMESERVICE1).endTime).getMillis();
    int durationNS2 = (int) new Duration(canary.getHdfsCanaryResult().get(NAMESERVICE2).startTime,
        canary.getHdfsCanaryResult().get(NAMESERVICE2).endTime).getMillis();
    verifyCanaryDurationValue(durationNS1, result.get(nameservice1).getResults());
    verifyCanaryDurationValue(durationNS2, result.get(nameservice2).getResults());
  }

  /**
   * Health is not read from tStore but from the factory cache, keyed by the entity's name.
   */
  private void verifyCanaryHealthValue(HdfsCanaryResult expected, TimeSeriesEntity entity) {
    String serviceName = entity.getName();
    Assert.assertEquals(expected, KaiserSubjectRecordFactory.getHdfsCanaryResult(serviceName));
  }

  /**
   * Exactly one duration point is expected in the window; its value is cast to int before the
   * comparison.
   */
  private void verifyCanaryDurationValue(int expected, Map<MetricEnum, List<DataPoint>> metrics) {
    Assert.assertNotNull(metrics);
    List<DataPoint> dps = metrics.get(MetricEnum.CANARY_DURATION);
    Assert.assertEquals(1, dps.size());
    Assert.assertEquals(expected, (int) Iterables.getLast(dps).getValue());
  }

  /**
   * A failed run keeps its start time but never sets an end time, which is what tells it apart
   * from the OK case in testGoodCanary.
   */
  private void verifyFailure(HdfsCanaryResult hdfsCanaryResult, HdfsCanary canary) {
    Assert.assertEquals(hdfsCanaryResult, canary.getHdfsCanaryResult().
        get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).result);
    Assert.assertNotNull(canary.getHdfsCanaryResult().get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).startTime);
    Assert.assertNull(canary.getHdfsCanaryResult().get(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE).endTime);
  }
}
