package com.wellerix.cmon.firehose.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.internal.verification.AtLeast;

/**
 * Test class for CdhTask, used to perform async calls to the monitored clusters.
 */
public class CdhTaskTest extends KaiserTestBase {

  private static final String CLIENT_CONFIG_1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<configuration>" +
      "<property>" +
      "<name>foo</name>" +
      "<value>foo</value>" +
      "</property>" +
      "</configuration>";

  private static final String CLIENT_CONFIG_2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<configuration>" +
      "<property>" +
      "<name>bar</name>" +
      "<value>bar</value>" +
      "</property>" +
      "</configuration>";

  private static class WorkBehavior {
    public boolean throwOnPre;
    public boolean throwOnWork;
    public boolean throwOnPost;
  }

  private static class TestWork extends AbstractFirehoseCdhWork<Void> {
    private final WorkBehavior behavior;

    public boolean preCalled;
    public boolean doCalled;
    public boolean postCalled;
    public boolean isNewClientState;

    /**
     * Constructor.
     *
     * Notice that the behavior for the work is injected, giving us the ability to have
     * exceptions thrown or not on the three phases of the work.
     *
     * @param behavior The config object describing whether we need to throw exceptions or not
     *                 on each phase of the work.
     */
    public TestWork(WorkBehavior behavior) {
      Preconditions.checkNotNull(behavior);
      this.behavior = behavior;
    }

    public void preWork(FirehoseClientConfiguration hadoopConfig) {
      preCalled = true;
      if (behavior.throwOnPre) {
        throw new RuntimeException("Boom on preWork!");
      }
    }

    @Override
    public Void doWork(FirehoseClientConfiguration hadoopConfig, boolean isNewClientState) throws Exception {
      doCalled = true;
      this.isNewClientState = isNewClientState;
      if (behavior.throwOnWork) {
        // A checked exception from doWork reaches the caller wrapped; the failure test expects the
        // message to carry the class-name prefix.
        throw new Exception("Boom on doWork!");
      } else {
        // Just sleep for 1ms to guarantee that the duration of this method is > 0
        Thread.sleep(1);
        return null;
      }
    }

    public void postWork(FirehoseClientConfiguration hadoopConfig) {
      postCalled = true;
      if (behavior.throwOnPost) {
        throw new RuntimeException("Boom on postWork!");
      }
    }

    public String getUserToImpersonate(FirehoseClientConfiguration conf) {
      return "super-duper-user";
    }
  }

  /**
   * Test the complete happy flow for CdhTaskExecution
   */
  @Test
  public void testGoodTaskExecution() throws Exception {
    TestWork work = new TestWork(new WorkBehavior());
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY,null, service, scmDescriptor, CMONConfiguration.getSingleton());
    CdhTask spyTask = spy(task);
    assertEquals(CdhTaskType.HDFS_CANARY, task.getCdhTaskType());
    assertEquals(service.getName(), task.getService().getName());

    // get() blocks until the asynchronous work finishes, so the assertions below see its final
    // state.
    spyTask.runTask(work).get();

    // Make sure that the task is finished and all phases of the TestWork
    // were invoked.
    assertFalse(spyTask.isRunning());
    assertTrue(work.preCalled);
    assertTrue(work.doCalled);
    assertTrue(work.postCalled);
    assertTrue(task.getDuration().getMillis() > 0);

    // Make sure that the task started and finished messages were wired
    verify(spyTask).taskStarting();
    verify(spyTask).taskFinished();
    // On success the error callback must not run at all.
    verify(spyTask, times(0)).taskError();
  }

  /**
   * Make sure that placing an exception in the preWork() phase of a TestWork results in
   * the expected behaviors: an ExecutionException in the Future, and various callbacks
   * being called.
   */
  @Test
  public void testTaskExecutionFailureOnPre() throws Exception {
    WorkBehavior behavior = new WorkBehavior();
    behavior.throwOnPre = true;
    TestWork work = new TestWork(behavior);
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY,null, service, scmDescriptor, CMONConfiguration.getSingleton());
    CdhTask spyTask = spy(task);

    try {
      spyTask.runTask(work).get();
      // get() must throw; reaching this line means the failure was swallowed.
      fail();
    } catch (ExecutionException ex) {
      // We expect the test code to generate an exception
      assertNotNull(ex.getCause());
      assertEquals("Boom on preWork!", ex.getCause().getMessage());
    }

    // We should have bailed in the preWork phase
    assertFalse(spyTask.isRunning());
    assertTrue(work.preCalled);
    assertFalse(work.doCalled);
    // A failure in preWork stops the remaining phases, so postWork does not run.
    assertFalse(work.postCalled);

    // The started, finished and error messages should all have been sent
    verify(spyTask).taskStarting();
    verify(spyTask).taskFinished();
    verify(spyTask).taskError();
  }

  /**
   * Make sure that placing an exception in the doWork() phase of a TestWork results in
   * the expected behaviors: an ExecutionException in the Future, and various callbacks
   * being called.
   */
  @Test
  public void testTaskExecutionFailureOnDoWork() throws Exception {
    WorkBehavior behavior = new WorkBehavior();
    behavior.throwOnWork = true;
    TestWork work = new TestWork(behavior);
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY,null, service, scmDescriptor, CMONConfiguration.getSingleton());
    CdhTask spyTask = spy(task);

    try {
      spyTask.runTask(work).get();
      fail();
    } catch (ExecutionException ex) {
      // We expect the test code to generate an exception
      assertNotNull(ex.getCause());
      // The message includes "java.lang.Exception: ", so the checked exception from doWork is
      // wrapped once more before it reaches the Future.
      assertEquals("java.lang.Exception: Boom on doWork!", ex.getCause().getMessage());
    }

    // Make sure that the task is finished and all phases of the TestWork
    // were invoked.
    assertFalse(spyTask.isRunning());
    assertTrue(work.preCalled);
    assertTrue(work.doCalled);
    // postWork still runs after doWork throws.
    assertTrue(work.postCalled);

    // The started, finished and error messages should all have been sent
    verify(spyTask).taskStarting();
    verify(spyTask).taskFinished();
    verify(spyTask).taskError();
  }

  /**
   * Make sure that placing an exception in the postWork() phase of a TestWork results in
   * the expected behaviors: an ExecutionException in the Future, and various callbacks
   * being called.
   */
  @Test
  public void testTaskExecutionFailureOnPost() throws Exception {
    WorkBehavior behavior = new WorkBehavior();
    behavior.throwOnPost = true;
    TestWork work = new TestWork(behavior);
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY,null, service, scmDescriptor, CMONConfiguration.getSingleton());
    CdhTask spyTask = spy(task);

    try {
      spyTask.runTask(work).get();
      fail();
    } catch (ExecutionException ex) {
      // We expect the test code to generate an exception
      assertNotNull(ex.getCause());
      assertEquals("Boom on postWork!", ex.getCause().getMessage());
    }

    // Make sure that the task is finished and all phases of the TestWork
    // were invoked.
    assertFalse(spyTask.isRunning());
    assertTrue(work.preCalled);
    assertTrue(work.doCalled);
    assertTrue(work.postCalled);

    // The started, finished and error messages should all have been sent
    verify(spyTask).taskStarting();
    verify(spyTask).taskFinished();
    verify(spyTask).taskError();
  }

  /**
   * Builds fragment hashes from the prefix. For example, "old" yields "old_defaults" and
   * "old_scmDescriptor". A different prefix makes updateCacheIfNeeded see changed hashes, and the
   * same prefix makes them equal.
   */
  private PollingScmProxy.DescriptorAndFragmentHashes newDescriptorAndHashes(ScmDescriptor descriptor, String hashPrefix) {
    Map<AbstractDescriptorFragment.FragmentName, String> hashes = Maps.newHashMap();
    hashes.put(AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS, hashPrefix + "_defaults");
    hashes.put(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR, hashPrefix + "_scmDescriptor");
    return new PollingScmProxy.DescriptorAndFragmentHashes(new ReadOnlyScmDescriptorPlus(descriptor), hashes);
  }

  /**
   * Make sure that reset state is not reset when none of the client configs or
   * userToImpersonate changes
   */
  @Test
  public void testClientStateNoReset() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // The first update has no cached clients to compare against, so it must not read from the
    // descriptor at all.
    verifyZeroInteractions(spyDescriptor);
    // Nothing in cache when updating for first time, no calls into descriptor
    CdhTask.updateCacheIfNeeded(descAndHash);
    // With the same hashes, the second update returns early without touching the descriptor.
    verifyZeroInteractions(spyDescriptor);
    // Nothing in cache should have been reset again because hashes are the same
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, new ReadOnlyScmDescriptorPlus(spyDescriptor), CMONConfiguration.getSingleton());
    // Constructing a CdhTask fills CLIENT_CACHE for its service; no run is needed.
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    // need to have called getClientConfig and getConfigForService["hdfs_user_to_impersonate"], and at least one getServices()
    verify(spyDescriptor).getClientConfigForService("my_hdfs");
    verify(spyDescriptor, new AtLeast(1)).getServices();
    verify(spyDescriptor, new AtLeast(1)).getConfigForService(anyString(), anyString(), any(Release.class), anyString());
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Unchanged hashes must skip every descriptor lookup, so no calls follow beyond those made
    // when the cache entry was built.
    verifyNoMoreInteractions(spyDescriptor);
  }

  /**
   * Make sure that reset state is reset when userToImpersonate changes
   */
  @Test
  public void testClientStateResetOnUserToImpersonate() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    // The stubbed impersonation user becomes part of the cached client state for "my_hdfs".
    doReturn("foo").when(spyDescriptor).getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "hdfs_user_to_impersonate");
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    CdhTask.updateCacheIfNeeded(descAndHash);
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, new ReadOnlyScmDescriptorPlus(spyDescriptor), CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // The spy is made from scmDescriptor again, so only the stubbed user differs from the first
    // round.
    spyDescriptor = spy(scmDescriptor);
    doReturn("bar").when(spyDescriptor).getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "hdfs_user_to_impersonate");
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // userToImpersonate changed, should reset
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Change the service version. Notice in that case that there's no
   * hash for the client configs so we rely on the ScmDescriptor objects
   * changing.
   */
  @Test
  public void testClientStateResetOnServiceVersionChange() throws Exception {
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    // This test does not use a spy; the version is set directly on the real service descriptor.
    service.setServiceVersion(CdhReleases.CDH5_0_0);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(scmDescriptor, "old");
    CdhTask.updateCacheIfNeeded(descAndHash);
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, new ReadOnlyScmDescriptorPlus(scmDescriptor), CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    scmDescriptor = createScmDescriptor();
    service = scmDescriptor.getServices().get("my_hdfs");
    service.setServiceVersion(CdhReleases.CDH6_0_0);
    descAndHash = newDescriptorAndHashes(scmDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // version changed, should reset
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
  }

  @Test
  public void testClientStateNoResetWithNewService() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Create and spy a descriptorPlus so we can override the user to impersonate
    ReadOnlyScmDescriptorPlus spyPlus = spy(new ReadOnlyScmDescriptorPlus(spyDescriptor));
    doReturn("foo").when(spyPlus).getUserToImpersonateForService("my_hdfs");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    // Add a new service. This won't reset the client config hash for "my_hdfs" because they
    // didn't change.
    ServiceDescriptor newHdfsService = new ServiceDescriptor.Builder("new_and_imporved_hdfs",
        "new_and_imporved_hdfs", "HDFS", CdhReleases.CDH5_0_0).build();
    // The added service changes the descriptor but not the client state of "my_hdfs".
    spyDescriptor.addService(newHdfsService);
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Hashes of client configs didn't change, but  services hash changed so we should not have
    // any new cached client configs and config hashes yet.
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    // Create and submit a task for this new service. This should make the client state's
    // cached client configs and config hashes be non-zero because the new service has
    // new client configs that need to be cached.
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, newHdfsService, spyPlus, CMONConfiguration.getSingleton());
    // Each service has its own cache entry, so the count grows to 2.
    assertEquals(2, CdhTask.CLIENT_CACHE.size());
    // Refresh the cache and we shouldn't have reset the client state because the service
    // hash and everything else should be the same.
    CdhTask.updateCacheIfNeeded(descAndHash);
    assertEquals(2, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Make sure that the cache is reset when the client configs are flagged as bad
   */
  @Test
  public void testClientStateWithBadClientFlag() throws Exception {
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    // The bad-client-configs flag is expected to clear the cache on every hash change while it
    // stays set.
    service.setBadClientConfigs(true);
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Create and spy a descriptorPlus so we can override the user to impersonate
    ReadOnlyScmDescriptorPlus spyPlus = spy(new ReadOnlyScmDescriptorPlus(spyDescriptor));
    doReturn("foo").when(spyPlus).getUserToImpersonateForService("my_hdfs");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    ScmDescriptor newScmDescriptor = createScmDescriptor();
    ScmDescriptor newSpyDescriptor = spy(newScmDescriptor);
    ReadOnlyScmDescriptorPlus newSpyPlus = spy(new ReadOnlyScmDescriptorPlus(newSpyDescriptor));
    doReturn("foo").when(newSpyPlus).getUserToImpersonateForService("my_hdfs");
    // newSpyPlus is built above but is not passed on; the update still uses spyDescriptor, where
    // the flag is set.
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
    // Create a new task to reinitialize cache
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    // New hash still says client configs are bad.
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new-new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // The flag is still set, so another hash change clears the cache again.
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
  }



  /**
   * Make sure that adding a new service with its own client configs doesn't reset
   * the cached client state of the existing service.
   */
  @Test
  public void testClientStateNoResetWithExactSameClientConfigs() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Create and spy a descriptorPlus so we can override getClientConfigForService
    ReadOnlyScmDescriptorPlus spyPlus = spy(new ReadOnlyScmDescriptorPlus(spyDescriptor));
    Map<String, String> clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    byte[] zipCc1 = ZipUtil.toZip(clientConfigs1);
    Map<String, String> clientConfigs2 = Maps.newHashMap();
    clientConfigs2.put("a.xml", CLIENT_CONFIG_2);
    byte[] zipCc2 = ZipUtil.toZip(clientConfigs2);
    // Stubbing is on spyPlus, so the task reads the zip through the descriptorPlus, not the
    // underlying descriptor.
    doReturn(zipCc1).when(spyPlus).getClientConfigForService("my_hdfs");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    String newServiceName = "new_and_imporved_hdfs";
    ServiceDescriptor newHdfsService = new ServiceDescriptor.Builder(newServiceName,
        newServiceName, "HDFS", CdhReleases.CDH5_0_0).build();
    spyDescriptor.addService(newHdfsService);
    doReturn(zipCc2).when(spyPlus).getClientConfigForService(newServiceName);
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // The bytes from getClientConfigForService are different but that's ok because they're
    // for a different service and the hashes are different.
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, newHdfsService, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(2, CdhTask.CLIENT_CACHE.size());
    CdhTask.updateCacheIfNeeded(descAndHash);
    // A repeated update with the same hashes keeps both entries.
    assertEquals(2, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Make sure that the client config hasn't changed when when overrides has exactly same contents.
   */
  @Test
  public void testClientStateNoResetWithExactSameClientConfigsOverrides() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    doReturn("overrides_for_old_hdfs_service").when(spyDescriptor).getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "smon_client_config_overrides");
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");

    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Create a spied descriptorPlus
    ReadOnlyScmDescriptorPlus spyPlus = spy(new ReadOnlyScmDescriptorPlus(spyDescriptor));
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    String newServiceName = "new_and_imporved_hdfs";
    ServiceDescriptor newHdfsService = new ServiceDescriptor.Builder(newServiceName,
        newServiceName, "HDFS", CdhReleases.CDH5_0_0).build();
    spyDescriptor.addService(newHdfsService);
    // The stub uses the new service's name, type and version, so the overrides for "my_hdfs" are
    // unchanged.
    doReturn("overrides_for_new_hdfs_service").when(spyDescriptor).getConfigForService(newServiceName, "HDFS", CdhReleases.CDH5_0_0, "smon_client_config_overrides");
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Overrides for a service that is not yet cached do not clear the existing entry.
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, newHdfsService, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(2, CdhTask.CLIENT_CACHE.size());
    CdhTask.updateCacheIfNeeded(descAndHash);
    assertEquals(2, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Make sure that the client config has changed when client configs overrides are different.
   */
  @Test
  public void testClientStateResetWithDifferentClientConfigsOverrides() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    doReturn("overrides_for_old_hdfs_service").when(spyDescriptor).getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "smon_client_config_overrides");
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");

    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Create a spied descriptorPlus
    ReadOnlyScmDescriptorPlus spyPlus = spy(new ReadOnlyScmDescriptorPlus(spyDescriptor));
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    ScmDescriptor spyDescriptor2 = spy(createScmDescriptor());
    service = (ReadOnlyServiceDescriptor) spyDescriptor2.getServices().get("my_hdfs");
    // The overrides for "my_hdfs" change, which is expected to clear the cache.
    doReturn("and_now_for_something_completely_different").when(spyDescriptor2).getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "smon_client_config_overrides");
    descAndHash = newDescriptorAndHashes(spyDescriptor2, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Helper method to make a zip
   */
  private static byte[] toZip(Map<String, String> data, Instant when) {
    try {
      ZipUtil.ByteBackedZipFile zip = new ZipUtil.ByteBackedZipFile();
      ZipOutputStream zos = zip.getZipOutputStream();

      for (Map.Entry<String, String> e : data.entrySet()) {
        ZipEntry ze = new ZipEntry(e.getKey());
        // Setting a fixed entry time lets a test produce zips with the same content but different
        // bytes.
        ze.setTime(when.getMillis());
        zos.putNextEntry(ze);
        zos.write(e.getValue().getBytes(Charsets.UTF_8));
      }
      return zip.getBytes();
    } catch (IOException e) {
      // IOException is wrapped so the helper can be called without a checked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Make sure that the client config hasn't changed when the returned zipped map
   * has exactly the same contents.
   *
   * ZipOutputStreams in java write in the timestamp of whenever the zip was
   * created. If we compressed the same set of files, at two different times,
   * the bytes would be different. We compare the unzipped contents so that
   * we can deal with this.
   */
  @Test
  public void testClientStateNoResetWithSameClientConfigsNewTimestamps() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Create a spied descriptorPlus
    ReadOnlyScmDescriptorPlus spyPlus = spy(new ReadOnlyScmDescriptorPlus(spyDescriptor));
    Map<String, String> clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    Instant now = Instant.now();
    Instant then = now.minus(Duration.standardMinutes(1));

    // The same content is zipped with entry times one minute apart, so the raw bytes differ only
    // in their timestamps.
    byte[] zipCc1 = toZip(clientConfigs1, then);
    byte[] zipCc2 = toZip(clientConfigs1, now);
    boolean different = false;
    // Equal length with differing bytes shows the zips differ in their stored metadata, not their
    // content.
    assertEquals(zipCc1.length, zipCc2.length);
    for (int ii = 0; ii < zipCc1.length; ++ii) {
      if (zipCc1[ii] != zipCc2[ii]) {
        different = true;
        break;
      }
    }
    // Guards the premise of the test: if the bytes were identical, the no-reset assertion at the
    // end would prove nothing.
    assertTrue(different);

    // The stub is placed on spyDescriptor, the object that spyPlus wraps, so the cached client
    // state is built from zipCc1.
    doReturn(zipCc1).when(spyDescriptor).getClientConfigForService("my_hdfs");

    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, spyPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    doReturn(zipCc2).when(spyDescriptor).getClientConfigForService("my_hdfs");
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // The cache is kept because the unzipped contents match even though the zip bytes and fragment
    // hashes changed.
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Don't reset when the only change to the client configs is for a file with a different
   * file name (e.g. xml -> conf).
   */
  @Test
  public void testClientStateNoResetWithNonRelvantFiles() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");

    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);

    Map<String, String> clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    // Per the test, a file under a non-.xml name is not part of the parsed state, so only a.xml
    // counts when comparing.
    clientConfigs1.put("a.conf", CLIENT_CONFIG_2);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash =
        newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "old");

    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Nothing in cache (and therefore nothing reset) when updating for first time, no calls into descriptor
    verifyZeroInteractions(spyDescriptor);
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Change the second file's name to b.conf. The hashes will be different since they
    // hash the zip, but our parsed versions should be effectively the same.
    clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    clientConfigs1.put("b.conf", CLIENT_CONFIG_2);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new1");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // The hashes changed ("old" to "new1"), yet the cache stays because the parsed content, a.xml,
    // is the same.
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Add it back, again it hashes should be different but our parsed versions are the same
    clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    clientConfigs1.put("a.conf", CLIENT_CONFIG_2);
    clientConfigs1.put("b.conf", CLIENT_CONFIG_2);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new2");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Adding b.conf again changes only non-.xml files, so no reset happens.
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Change the names of the files so that the cache is reset if the compared client_configs
   * have different number of files.
   */
  @Test
  public void testClientStateResetWithDifferentFileList() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");

    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    CdhTask.updateCacheIfNeeded(descAndHash);

    Map<String, String> clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new1");
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    // The fragment hashes move from "old" to "new1" and the client configs differ from the cached
    // state, so the cache is cleared.
    CdhTask.updateCacheIfNeeded(descAndHash);
    // The hashes changed, so the cache should have been reset
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
    // Now should have this key cached.
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Add a new file
    clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    // A second .xml file changes the file list, and this is expected to clear the cache.
    clientConfigs1.put("b.xml", CLIENT_CONFIG_1);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new2");
    CdhTask.updateCacheIfNeeded(descAndHash);
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
    // Same as above. Re-seed
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Back to one file
    clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new3");
    CdhTask.updateCacheIfNeeded(descAndHash);
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
    // Same as above
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Replace a.xml with a.conf which changes the key
    clientConfigs1 = Maps.newHashMap();
    // Renaming to a.conf removes the only .xml file, so the parsed set changes and the cache is
    // reset.
    clientConfigs1.put("a.conf", CLIENT_CONFIG_1);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new4");
    CdhTask.updateCacheIfNeeded(descAndHash);
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
  }

  private PollingScmProxy.DescriptorAndFragmentHashes newDescAndHashForClientConfigs(Map<String, String> clientConfigsMap, ScmDescriptor descriptorToSpy, String hashToUse) {
    byte[] clientConfigs = ZipUtil.toZip(clientConfigsMap);
    // A fresh spy is created on each call, so the stub for "my_hdfs" applies only to the
    // descriptor returned here.
    ScmDescriptor spyDescriptor = spy(descriptorToSpy);
    // Only "my_hdfs" is stubbed; other services keep the client configs of the underlying
    // descriptor.
    doReturn(clientConfigs).when(spyDescriptor).getClientConfigForService("my_hdfs");
    return newDescriptorAndHashes(spyDescriptor, hashToUse);
  }

  /**
   * Repeat testClientStateResetWithDifferentFileList but check for change in contents of files.
   */
  @Test
  public void testClientStateResetWithDifferentFiles() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");

    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);

    Map<String, String> clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new1");

    // Seed the cache for this key
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Change the already-existing file.
    clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_2);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new2");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Same file name with different content is a real change, so the cache is reset.
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
    // Same as above. Re-seed
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Back to what it was originally
    clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    descAndHash = newDescAndHashForClientConfigs(clientConfigs1, scmDescriptor, "new3");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Going back to the earlier content still counts as a change from the state cached just
    // before, so the cache is reset again.
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
    // Same as above. Re-seed
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Check that we don't buckle in the face of a corrupted zip file: if we can't
   * parse it it's not the same as what we had before.
   */
  @Test
  public void testClientStateResetWithErrors() throws Exception {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");

    CdhTask.updateCacheIfNeeded(descAndHash);
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, descAndHash.descriptorPlus, CMONConfiguration.getSingleton());
    assertEquals(1, CdhTask.CLIENT_CACHE.size());

    // Make a weird descriptor
    Map<String, String> clientConfigs1 = Maps.newHashMap();
    clientConfigs1.put("a.xml", CLIENT_CONFIG_1);
    byte[] clientConfigs = ZipUtil.toZip(clientConfigs1);
    // Index 6 is written below, so the zip must be longer than 6 bytes or the write would throw.
    Preconditions.checkState(clientConfigs.length > 6);
    // Overwrite a header byte so that the zip can no longer be parsed.
    clientConfigs[6] = 1;
    try {
      // Check that we bail out if a zip file is not valid. This should
      // be very rare but it's good to check that we do the right thing.
      ZipUtil.unzip(clientConfigs);
      // Reached only if the damaged bytes still unzip; the corruption is then not strong enough
      // for the reset check below.
      assertTrue(false);
    } catch (Exception ex) {}
    // Change the already-existing file.
    spyDescriptor = spy(scmDescriptor);
    doReturn(clientConfigs).when(spyDescriptor).getClientConfigForService("my_hdfs");
    descAndHash = newDescriptorAndHashes(spyDescriptor, "new");
    CdhTask.updateCacheIfNeeded(descAndHash);
    // Bytes that cannot be unzipped are treated as changed client configs, so the cache is
    // cleared.
    assertEquals(0, CdhTask.CLIENT_CACHE.size());
  }

  /**
   * Tests the client state becoming "new" -- i.e. doWork() getting called and getting a flag
   * to distinguish the clientConfigs that it was created with.
   */
  @Test
  public void testNewClientStateNotification() throws InterruptedException, ExecutionException, IOException {
    ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
    ScmDescriptor scmDescriptor = createScmDescriptor();
    ScmDescriptor spyDescriptor = spy(scmDescriptor);
    PollingScmProxy.DescriptorAndFragmentHashes descAndHash = newDescriptorAndHashes(spyDescriptor, "old");
    // Seed the cache
    CdhTask.updateCacheIfNeeded(descAndHash);
    verifyZeroInteractions(spyDescriptor);
    // Nothing in cache when updating for first time, no calls into descriptor
    CdhTask.updateCacheIfNeeded(descAndHash);
    verifyZeroInteractions(spyDescriptor);

    // Create, submit task. The newly cached client config should have isNewClientState == true;
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, new ReadOnlyScmDescriptorPlus(spyDescriptor), CMONConfiguration.getSingleton());
    TestWork work = new TestWork(new WorkBehavior());
    CdhTask spyTask = spy(task);
    spyTask.runTask(work).get();
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    // The first run after caching reports a new client state to doWork.
    assertTrue(work.isNewClientState);

    // Refresh with the same hashes; nothing else changes.
    CdhTask.updateCacheIfNeeded(descAndHash);

    // Create a new task. Nothing should have been reset.
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, new ReadOnlyScmDescriptorPlus(spyDescriptor), CMONConfiguration.getSingleton());
    work = new TestWork(new WorkBehavior());
    spyTask = spy(task);
    spyTask.runTask(work).get();
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    // Reusing the cached state reports false.
    assertFalse(work.isNewClientState);

    // Clearing the cache makes the next task build a fresh state, so doWork is told it is new
    // again.
    CdhTask.resetCache();

    // Create a new task. Everything should have been reset.
    task = new CdhTask(CdhTaskType.HDFS_CANARY, null, service, new ReadOnlyScmDescriptorPlus(spyDescriptor), CMONConfiguration.getSingleton());
    work = new TestWork(new WorkBehavior());
    spyTask = spy(task);
    spyTask.runTask(work).get();
    assertEquals(1, CdhTask.CLIENT_CACHE.size());
    assertTrue(work.isNewClientState);
  }

  /**
   * A Work class that can be used to synchronize on method states
   */
  private static class SynchronizedTestWork extends AbstractFirehoseCdhWork<Void> {

    /**
     * Both semaphores start with zero permits, so each acquire blocks until the other side
     * releases.
     */
    public final Semaphore inDoMethodMethodSignal = new Semaphore(0);
    public final Semaphore finishDoWorkSignal = new Semaphore(0);

    public void preWork(FirehoseClientConfiguration hadoopConf) {
      // No-Op
    }

    /**
     * This uses the two semaphores initialized above to coordinate the state of this test.
     * The method simply releases a permit from the inDoMethodMethodSignal semaphore, and then
     * waits for a permit from the finishDoWorkSignal semaphore. This creates a case where we can
     * make assertions on the state of a CdhTask when a newly spawned thread is inside the doWork()
     * method.
     */
    @Override
    public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState) throws Exception {
      // Lets the test thread know doWork has been entered; this must come before the acquire
      // below, or both sides would block forever.
      inDoMethodMethodSignal.release();
      // Holds the worker thread inside doWork until the test releases a permit, so the test can
      // assert on the task's state mid-run.
      finishDoWorkSignal.acquire();
      return null;
    }

    public void postWork(FirehoseClientConfiguration hadoopConf) {
      // No-op
    }

    public String getUserToImpersonate(FirehoseClientConfiguration conf)  {
      return null;
    }
  }

  @Test
  public void testNoPermitDrainForPeriodicTasks() throws Exception {
    SynchronizedTestWork work = new SynchronizedTestWork();
    CdhTask task = new CdhTask(CdhTaskType.HDFS_CANARY, null, scmDescriptor.getServices().get("my_hdfs"), scmDescriptor, CMONConfiguration.getSingleton());
    int availablePermits = CdhTask.adHocTaskSemaphore.availablePermits();
    Future<Void> future = task.runTask(work);
    assertNotNull(future);
    // Wait until the task is inside doWork()
    work.inDoMethodMethodSignal.acquire();
    // Checked while doWork is blocked: a periodic task such as HDFS_CANARY must not take a permit
    // from the ad-hoc semaphore, even while it is running.
    assertEquals(availablePermits, CdhTask.adHocTaskSemaphore.availablePermits());
    work.finishDoWorkSignal.release();
    future.get();
    // After completion the count must still match, so nothing was taken or released in excess.
    assertEquals(availablePermits, CdhTask.adHocTaskSemaphore.availablePermits());
  }

  @Test
  public void testNoSchedulingAdHocAddWhenOutOfPermits() throws Exception {
    SynchronizedTestWork work = new SynchronizedTestWork();
    // Get an available semaphore type that is an ad-hoc task. This is easier than mocking...
    CdhTask task = new CdhTask(CdhTaskType.MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER, null, scmDescriptor.getServices().get("my_yarn"), scmDescriptor, CMONConfiguration.getSingleton());
    int oldPermitCount = CdhTask.adHocTaskSemaphore.availablePermits();
    try {
      // With zero permits, submitting the ad-hoc task must throw AdHocCdhTaskLimitReached instead
      // of returning a Future.
      CdhTask.adHocTaskSemaphore.drainPermits();
      Future<Void> future = task.runTask(work);
      fail("We should not reach here");
    } catch (AdHocCdhTaskLimitReached reached) {
      // We correctly received an exception
    } finally {
      // The drain took every permit, so releasing the count recorded beforehand puts the shared
      // static semaphore back for the tests that follow; without this, every later ad-hoc
      // submission in the run would fail.
      CdhTask.adHocTaskSemaphore.release(oldPermitCount);
    }
  }

  @Test
  public void testSchedulingAdHocTasks() throws Exception {
    SynchronizedTestWork work1 = new SynchronizedTestWork();
    SynchronizedTestWork work2 = new SynchronizedTestWork();
    // Get an available semaphore type that is an ad-hoc task. This is easier than mocking...
    CdhTask task1 = new CdhTask(CdhTaskType.MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER, null, scmDescriptor.getServices().get("my_yarn"), scmDescriptor, CMONConfiguration.getSingleton());
    int oldPermitCount = CdhTask.adHocTaskSemaphore.availablePermits();
    try {
      // Set permit count to 1
      CdhTask.adHocTaskSemaphore.drainPermits();
      CdhTask.adHocTaskSemaphore.release(1);

      Future<Void> future = task1.runTask(work1);
      assertNotNull(future);
      // The permit is taken at submission time, before doWork runs, so the count is already 0
      // here.
      assertEquals(0, CdhTask.adHocTaskSemaphore.availablePermits());
      // Waiting until work1 is inside doWork keeps its permit held while task2 is tried; otherwise
      // work1 could finish first and task2 would be accepted.
      work1.inDoMethodMethodSignal.acquire();

      // Make sure second one fails because we have no available permits
      CdhTask task2 = new CdhTask(CdhTaskType.MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER, null, scmDescriptor.getServices().get("my_yarn"), scmDescriptor, CMONConfiguration.getSingleton());
      try {
        task2.runTask(work2);
        fail("We should not get here");
      } catch (AdHocCdhTaskLimitReached reached) {
        // Perfect, this is what we want
      }

      // Wait for first one to finish.
      work1.finishDoWorkSignal.release();
      // Waiting on the future ensures work1 has completed and its permit has been handed back
      // before task2 is submitted again.
      future.get();

      // Submit it again, this time it'll succeed
      task2 = new CdhTask(CdhTaskType.MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER, null, scmDescriptor.getServices().get("my_yarn"), scmDescriptor, CMONConfiguration.getSingleton());
      future = task2.runTask(work2);
      assertNotNull(future);
      work2.inDoMethodMethodSignal.acquire();
      work2.finishDoWorkSignal.release();
      future.get();
    } finally {
      // Restores the count read before the drain; release adds permits, so the count ends where it
      // started only because the try block ends with both ad-hoc runs finished and their permits
      // returned.
      CdhTask.adHocTaskSemaphore.release(oldPermitCount);
    }
  }

  @Test
  public void testApplicableRangeForLlamaFetcher() {
    // The fetcher applies to the older release but not to the newer one.
    assertFalse(CdhTaskType.LLAMA_APPLICATION_MASTER_FETCHER.isApplicable(CdhReleases.CDH6_0_0));
    assertTrue(CdhTaskType.LLAMA_APPLICATION_MASTER_FETCHER.isApplicable(CdhReleases.CDH5_13_0));
  }
}
