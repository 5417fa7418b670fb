package com.wellerix.cmon.firehose.polling;

import static com.google.common.base.Preconditions.checkState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for FirehoseServicesPoller scheduling decisions, run-period updates and per-service
 * feature checks. Nothing is actually polled: tasks are recorded instead of run.
 */
public class FirehoseServicesPollerTest extends KaiserTestBase {
   private CMONConfiguration spyConfig;
   private PollerWithBehavior poller;
   private PollingScmProxy scmProxy;

   // Allows to run a custom set of tasks, while caching others in memory
   // for introspection.
   private static class PollerWithBehavior extends FirehoseServicesPoller {
      public final Map<String, Map<CdhTaskType, CdhTask>> behavior;
      public final Map<String, CdhTask> tasksScheduled;
      public ReadOnlyScmDescriptorPlus descriptorToReturn;

      public PollerWithBehavior(CMONConfiguration config,
          TimeSeriesStore tstore,
          PollingScmProxy scmProxy,
          Map<String, Map<CdhTaskType, CdhTask>> behavior) throws Exception {
        super(config, tstore, scmProxy, new AcceptAllCertificates(),
            mock(YarnApplicationManager.class),
            mock(EventStorePublishAPI.class),
            mock(SolrMetricsHelper.class));
        this.behavior = behavior;
        // Replaces the poller's thread with a mock, so the test drives the poller only through
        // direct calls such as run().
        this.thread = mock(Thread.class);
        this.tasksScheduled = Maps.newHashMap();
      }

      /**
       * Tasks registered in behavior take precedence over recorded ones. Both lookups miss on
       * first use, which the first-run tests rely on.
       */
      protected CdhTask getTask(ReadOnlyServiceDescriptor service,
          CdhTaskType type, String contextKey) {
        // behavior is keyed by service name and task type only, so the context key plays no part
        // in this lookup.
        if (behavior.containsKey(service.getName()) &&
            behavior.get(service.getName()).containsKey(type)) {
          return behavior.get(service.getName()).get(type);
        }
        // Otherwise fall back to the tasks recorded by runTask().
        return tasksScheduled.get(CdhTask.getUniqueName(type, service.getName(), contextKey));
      }

      /**
       * Records the task under the same unique name that getTask() looks up. A scheduled task is
       * then visible to later shouldScheduleTask calls.
       */
      protected <T> void runTask(CdhTaskType type, String contextKey,
          ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus descriptor,
          CdhTask.FirehoseCdhWork<T> task) throws IOException {
        // Nothing is actually run. Just store a mocked task under its unique
        // name to record the fact that the task was scheduled.
        tasksScheduled.put(CdhTask.getUniqueName(type, service.getName(), contextKey),
            mock(CdhTask.class));
      }

      @Override
      protected ReadOnlyScmDescriptorPlus getDescriptorAndHandleChanges(
          PollingScmProxy scmProxy) {
        // Leaving this null keeps the real descriptor path through the proxy. Setting it lets a
        // test inject a descriptor without touching the proxy.
        if (null != descriptorToReturn) {
          return descriptorToReturn;
        }
        return super.getDescriptorAndHandleChanges(scmProxy);
      }
   }

   @Before
   public void setUp() throws Exception {
      // A spy over the singleton, so a test can stub single config getters while the rest keep
      // their real values.
      spyConfig = spy(CMONConfiguration.getSingleton());
      // Later tests stub scmProxy with doReturn, so this proxy must support Mockito stubbing.
      this.scmProxy = createAndPopulateProxy();
      this.poller = new PollerWithBehavior(spyConfig, tStore, scmProxy,
          Maps.<String, Map<CdhTaskType, CdhTask>>newHashMap());
   }

   @Test
   public void testFirstRun() {
      for (CdhTaskType type : CdhTaskType.values()) {
        if (type.isSingleInstancePerService()) {
          String serviceType = type.getServiceType();
          for (ReadOnlyServiceDescriptor service :
              scmDescriptor.getRunningServicesByTypeAndVersion(serviceType, 0L)) {
            // Asking twice must give true both times. shouldScheduleTask only decides and records
            // nothing; recording happens in runTask.
            assertTrue(poller.shouldScheduleTask(service, type, scmDescriptor));
            assertTrue(poller.shouldScheduleTask(service, type, scmDescriptor));
          }
        }
      }
   }

   @Test
   public void testFirstRunForMutliTask() {
     for (CdhTaskType type : CdhTaskType.values()) {
       if (!type.isSingleInstancePerService()) {
         String serviceType = type.getServiceType();
         for (ReadOnlyServiceDescriptor service :
             scmDescriptor.getRunningServicesByTypeAndVersion(serviceType, 0L)) {
           // Multi-instance task types are checked with a context key. The single-instance
           // overload rejects them, as testMustHaveContextForMultiTask shows.
           assertTrue(poller.shouldScheduleTask(service, type, "some_context", scmDescriptor));
           assertTrue(poller.shouldScheduleTask(service, type, "some_context", scmDescriptor));
         }
       }
     }
   }

  // Basic sanity test for updateCacheIfNeeded. It doesn't really test its behavior, just
  // verifies that tasks are still scheduled when updating the cache with a new
  // descriptor throws an exception.
  @Test
  public void testExceptionWhenUpdatingCache() {
    // Populate the cache
    PollingScmProxy.DescriptorAndFragmentHashes descriptorAndFragmentHashes =
        scmProxy.getDescriptorAndFragmentHashes();
    // Fills the cache with the current hashes so the next run sees a change.
    CdhTask.updateCacheIfNeeded(descriptorAndFragmentHashes);

    ReadOnlyScmDescriptorPlus mockDescriptor =
        spy(new ReadOnlyScmDescriptorPlus(scmDescriptor));
    // Throw an exception when updating the cache
    doThrow(new RuntimeException("Boom!")).when(mockDescriptor).
        getUserToImpersonateForService(anyString());

    // Hashes that differ from the cached ones, so run() must try to update the cache with the
    // throwing descriptor.
    Map<AbstractDescriptorFragment.FragmentName, String> hashes = Maps.newHashMap();
    hashes.put(AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS, "newHash1");
    hashes.put(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR, "newHash2");
    descriptorAndFragmentHashes = new PollingScmProxy.DescriptorAndFragmentHashes(
        mockDescriptor, hashes);

    doReturn(descriptorAndFragmentHashes).when(scmProxy).getDescriptorAndFragmentHashes();

    // No task is recorded before run(). Any task recorded afterwards proves scheduling went on
    // past the cache failure.
    assertTrue(poller.tasksScheduled.size() == 0);
    poller.run();
    assertTrue(poller.tasksScheduled.size() > 0);
  }

   @Test
   public void testUpdateFrequencyIfNeeded() {
      // Sets the baseline period from the unmodified descriptor before any frequencies are
      // stubbed.
      poller.updateRunFrequencyIfNeeded(scmDescriptor);

      Duration base = poller.getPeriod();

      ReadOnlyScmDescriptorPlus mockDescriptor = spy(scmDescriptor);
      ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
      // Both HDFS canary and HDFS service state tasks have the same window. Since
      // they both slightly more than the period, the period doesn't need to change
      doReturn(base.plus(Duration.standardMinutes(1))).when(mockDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CANARY.name().toLowerCase(),
          service, CdhTaskType.HDFS_CANARY.getDefaultFrequency(),
          "smon_derived_configs_safety_valve");
      doReturn(base.plus(Duration.standardMinutes(1))).when(mockDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_SERVICE_STATE_TASK.name().toLowerCase(),
          service, CdhTaskType.HDFS_SERVICE_STATE_TASK.getDefaultFrequency(),
          "smon_derived_configs_safety_valve");

      poller.updateRunFrequencyIfNeeded(mockDescriptor);
      // Frequencies longer than the current period leave the period unchanged.
      assertEquals(base.getMillis(), poller.getPeriod().getMillis());

      // A zero frequency for the HDFS Cache State task doesn't change the period.
      doReturn(new Duration(0)).when(mockDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CACHE_STATE_TASK.name().
              toLowerCase(), service, CdhTaskType.HDFS_CACHE_STATE_TASK.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");
      poller.updateRunFrequencyIfNeeded(mockDescriptor);
      assertEquals(base.getMillis(), poller.getPeriod().getMillis());
   }

   @Test
   public void testUpdateFrequencyIfNeededDisabledTasks() {
      poller.updateRunFrequencyIfNeeded(scmDescriptor);

      Duration base = poller.getPeriod();
      // Slightly shorter than the current period
      Duration shorterThanBase = base.minus(1);
      ReadOnlyScmDescriptorPlus mockDescriptor = spy(scmDescriptor);
      ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");

      // HDFS Canary task is disabled now
      doReturn(new Duration(0)).when(mockDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CANARY.name().
              toLowerCase(), service, CdhTaskType.HDFS_CANARY.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");
      // HDFS Service State task is disabled now too
      doReturn(new Duration(-1000)).when(mockDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_SERVICE_STATE_TASK.name().
              toLowerCase(), service, CdhTaskType.HDFS_SERVICE_STATE_TASK.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");

      poller.updateRunFrequencyIfNeeded(mockDescriptor);
      // Disabled tasks don't change the polling period
      assertEquals(base.getMillis(), poller.getPeriod().getMillis());

      // HDFS Cache State task runs slightly more often than the period. The new
      // period is half of its frequency.
      doReturn(shorterThanBase).when(mockDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CACHE_STATE_TASK.name().
              toLowerCase(), service, CdhTaskType.HDFS_CACHE_STATE_TASK.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");
      poller.updateRunFrequencyIfNeeded(mockDescriptor);
      // The new period is half the shortest enabled frequency, using integer division. For
      // example, a base of 60000 ms gives 59999 ms, so the period becomes 29999 ms.
      assertEquals(shorterThanBase.getMillis() / 2, poller.getPeriod().getMillis());
   }

   @Test
   public void testUpdateFrequencyIfNeededLongerPeriod() {
      ReadOnlyScmDescriptorPlus clusterDescriptor = createClusterDescriptorWithAllServicesWithTasks();
      // The period is read before any update, so it is the poller's initial value.
      Duration base = poller.getPeriod();
      // First update to read all tasks
      poller.updateRunFrequencyIfNeeded(clusterDescriptor);
      ReadOnlyScmDescriptorPlus mockDescriptor = spy(clusterDescriptor);
      // With every task one minute slower than base, the period rises to half of that. For a 60 s
      // base that is 120 s / 2 = 60 s.
      Duration newFrequency = base.plus(Duration.standardMinutes(1));
      // All tasks of all services use the same, longer frequency
      doReturn(newFrequency).when(mockDescriptor).
          getPollingTaskFrequencyForService(anyString(), anyObject(),
              anyObject(), anyString());

      poller.updateRunFrequencyIfNeeded(mockDescriptor);
   // Consistently with the other cases, the new period is half the smallest interval
      assertEquals(newFrequency.getMillis() / 2, poller.getPeriod().getMillis());
   }

   @Test
   public void testUpdateFrequencyIfNeededNoServices() {
      Duration base = poller.getPeriod();

      ReadOnlyScmDescriptorPlus mockDescriptor = spy(scmDescriptor);
      // With no running services of any type there are no frequencies to use, so the period must
      // stay as it was.
      doReturn(ImmutableSet.<ReadOnlyServiceDescriptor>of()).when(mockDescriptor).
          getRunningServicesByTypeAndVersion(anyString(), anyLong());

      poller.updateRunFrequencyIfNeeded(mockDescriptor);
      assertEquals(base.getMillis(), poller.getPeriod().getMillis());
   }

   // Test that it doesn't schedule a task if one is already running. This task is based
   // on the HDFS canary.
   @Test
   public void testNoSchedulingIfStillRunning() {
      ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
      // There is no prior task here, so it is schedulable. The running task below is what blocks
      // it.
      assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, scmDescriptor));

      CdhTask task = mock(CdhTask.class);
      doReturn("test_task_name").when(task).getName();
      doReturn(true).when(task).isRunning();
      doReturn(Instant.now()).when(task).getStartTime();
      // A running task that started just now; scheduling must be refused.
      poller.behavior.put(service.getName(), ImmutableMap.of(CdhTaskType.HDFS_CANARY, task));

      assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, scmDescriptor));

      ReadOnlyScmDescriptorPlus spyDescriptor = spy(scmDescriptor);
      Duration taskFrequency = Duration.standardMinutes(5);
      doReturn(taskFrequency).when(spyDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CANARY.name().
              toLowerCase(), service, CdhTaskType.HDFS_CANARY.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");

      // Running for an hour more than the required frequency
      Instant taskStartTime = Instant.now().minus(taskFrequency.plus(Duration.standardHours(1)));
      doReturn(taskStartTime).when(task).getStartTime();
      // Joda reads a null end instant as now, so this is the elapsed time since the start.
      doReturn(new Duration(taskStartTime, null)).when(task).getDuration();

      // The task is still running, so it is not scheduled again.
      assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, spyDescriptor));
   }

   /**
    * Single-instance task types must not be given a context key.
    */
   @Test (expected = IllegalArgumentException.class)
   public void testNoContextForSingleInstanceTask() {
     ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
     poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, "some-context", scmDescriptor);
   }

   /**
    * Multi-instance task types must be given a context key.
    */
   @Test (expected = IllegalArgumentException.class)
   public void testMustHaveContextForMultiTask() {
     ReadOnlyScmDescriptorPlus clusterDescriptor = createClusterDescriptorWithAllServicesWithTasks();
     ReadOnlyServiceDescriptor service = clusterDescriptor.getServices().get("HIVE-1");
     poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, clusterDescriptor);
   }

   // Test that it doesn't schedule a task if one is already running. This task is based
   // on the HIVE metastore canary.
   @Test
   public void testNoSchedulingIfStillRunningMultiTask() {
     ReadOnlyScmDescriptorPlus clusterDescriptor = createClusterDescriptorWithAllServicesWithTasks();
     ReadOnlyServiceDescriptor service = clusterDescriptor.getServices().get("HIVE-1");
     String contextKey = "metastore-1";
     // Nothing is recorded for this context yet, so it is schedulable.
     assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey, clusterDescriptor));
     CdhTask task = mock(CdhTask.class);
     doReturn(true).when(task).isRunning();
     // The task's name is the unique name built from type, service and context key.
     doReturn(CdhTask.getUniqueName(CdhTaskType.HIVE_METASTORE_CANARY, service.getName(), contextKey)).
         when(task).getName();;
     doReturn(Instant.now()).when(task).getStartTime();
     poller.behavior.put(service.getName(), ImmutableMap.of(CdhTaskType.HIVE_METASTORE_CANARY, task));

     assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey, clusterDescriptor));

     ReadOnlyScmDescriptorPlus spyDescriptor = spy(clusterDescriptor);
     Duration taskFrequency = Duration.standardMinutes(5);
     doReturn(taskFrequency).when(spyDescriptor).
         getPollingTaskFrequencyForService(CdhTaskType.HIVE_METASTORE_CANARY.name().
             toLowerCase(), service, CdhTaskType.HIVE_METASTORE_CANARY.getDefaultFrequency(),
             "smon_derived_configs_safety_valve");

     // Running for an hour more than the required frequency
     Instant taskStartTime = Instant.now().minus(taskFrequency.plus(Duration.standardHours(1)));
     doReturn(taskStartTime).when(task).getStartTime();
     doReturn(new Duration(taskStartTime, null)).when(task).getDuration();

     // The task is still running, so it is not scheduled again.
     assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey, spyDescriptor));
   }

   // Test that if the last run was at the right frequency window, then a new run will
   // be scheduled. This task is based on the HDFS canary.
   @Test
   public void testSchedulingFrequency() {
      ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
      assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, scmDescriptor));

      Instant now = Instant.now();
      CdhTask task = mock(CdhTask.class);
      doReturn(false).when(task).isRunning();
      // Last started 4 minutes ago against a 5-minute frequency, so it is not due yet.
      doReturn(now.minus(Duration.standardMinutes(4))).when(task).getStartTime();

      Duration taskFrequency = Duration.standardMinutes(5);
      ReadOnlyScmDescriptorPlus spyDescriptor = spy(scmDescriptor);
      doReturn(taskFrequency).when(spyDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CANARY.name().
              toLowerCase(), service, CdhTaskType.HDFS_CANARY.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");

      poller.behavior.put(service.getName(), ImmutableMap.of(CdhTaskType.HDFS_CANARY, task));
      // Ran only 4 minutes ago
      assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, spyDescriptor));

      // Now process ran 6 minutes ago
      doReturn(now.minus(Duration.standardMinutes(6))).when(task).getStartTime();
      // 6 minutes is past the 5-minute frequency, so it is due.
      assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, spyDescriptor));
   }

   // Test that if the last run was at the right frequency window, then a new run will
   // be scheduled. This task is based on the HIVE metastore canary.
   @Test
   public void testSchedulingFrequencyMultiTask() {
     ReadOnlyScmDescriptorPlus clusterDescriptor = createClusterDescriptorWithAllServicesWithTasks();
     String contextKey1 = "metastore-1";
     String contextKey2 = "metastore-2";
     ReadOnlyServiceDescriptor service = clusterDescriptor.getServices().get("HIVE-1");

     // Each context key is scheduled independently; both are schedulable with no history.
     assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY,
         contextKey1, clusterDescriptor));

     assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY,
         contextKey2, clusterDescriptor));

     Instant now = Instant.now();
     CdhTask task1 = mock(CdhTask.class);
     CdhTask task2 = mock(CdhTask.class);

     doReturn(false).when(task1).isRunning();
     doReturn(now.minus(Duration.standardMinutes(4))).when(task1).getStartTime();

     Duration taskFrequency = Duration.standardMinutes(5);
     ReadOnlyScmDescriptorPlus spyDescriptor = spy(clusterDescriptor);
     doReturn(taskFrequency).when(spyDescriptor).
         getPollingTaskFrequencyForService(CdhTaskType.HIVE_METASTORE_CANARY.name().
             toLowerCase(), service, CdhTaskType.HIVE_METASTORE_CANARY.getDefaultFrequency(),
             "smon_derived_configs_safety_valve");

     // Only task1 is registered. Because behavior ignores the context key, lookups for both
     // contexts return task1.
     poller.behavior.put(service.getName(),
         ImmutableMap.of(CdhTaskType.HIVE_METASTORE_CANARY, task1));
     // Ran only 4 minutes ago
     assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey1, spyDescriptor));

     // Now process ran 6 minutes ago
     doReturn(now.minus(Duration.standardMinutes(6))).when(task1).getStartTime();

     // task1 last started 6 minutes ago against a 5-minute frequency, so it is due.
     assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey1, spyDescriptor));

     // Task for metastore-2 ran 6 minutes ago
     doReturn(now.minus(Duration.standardMinutes(6))).when(task2).getStartTime();

     assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey2, spyDescriptor));

     // Modify the polling task so that the frequency configuration for this
     // metastore role is much higher (7 min)
     String taskConfigName = FirehoseServicesPoller.getMultiTaskFrequencyConfigName(CdhTaskType.HIVE_METASTORE_CANARY, contextKey2);

     // 7 minutes is longer than the 6 minutes since the last start, so only contextKey2 becomes
     // not due.
     doReturn(Duration.standardMinutes(7)).when(spyDescriptor).
     getPollingTaskFrequencyForService(taskConfigName, service, taskFrequency,
     "smon_derived_configs_safety_valve");

     // Metastore 1 is still ready to run
     assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey1, spyDescriptor));
     // However Metastore 2 is not ready to run
     assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HIVE_METASTORE_CANARY, contextKey2, spyDescriptor));
   }

   @Test
   public void testNonApplicableTask() {
      ReadOnlyServiceDescriptor mockSvc = mock(ReadOnlyServiceDescriptor.class);
      // This task type does not apply to this service version. A null descriptor is passed, so the
      // version check has to reject the task before the descriptor is used.
      doReturn(CdhReleases.CDH6_0_0).when(mockSvc).getServiceVersion();
      assertFalse(poller.shouldScheduleTask(mockSvc,
         CdhTaskType.LLAMA_APPLICATION_MASTER_FETCHER, null));
   }

   // Test that if the configuration changes to disable the polling task, then the
   // scheduling is honored. This task is based on the HDFS canary.
   @Test
   public void testDisabledTask() {
      ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get("my_hdfs");
      assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, scmDescriptor));

      Instant now = Instant.now();
      CdhTask task = mock(CdhTask.class);
      doReturn(false).when(task).isRunning();
      doReturn(now.minus(Duration.standardMinutes(6))).when(task).getStartTime();

      Duration taskFrequency = Duration.standardMinutes(5);
      ReadOnlyScmDescriptorPlus spyDescriptor = spy(scmDescriptor);
      // This stub matches only when the default passed equals the poller's current period.
      doReturn(taskFrequency).when(spyDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CANARY.name().
              toLowerCase(), service, poller.getPeriod(), "smon_derived_configs_safety_valve");

      poller.behavior.put(service.getName(), ImmutableMap.of(CdhTaskType.HDFS_CANARY, task));
      // Task was last run 6 minutes ago. This should be ready to run now that the threshold is
      // 5 minutes.
      assertTrue(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, spyDescriptor));

      // The task is now disabled. Even though enough time has elapsed since the last run,
      // it shouldn't be ready to run.
      doReturn(new Duration(-1)).when(spyDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CANARY.name().
              toLowerCase(), service, CdhTaskType.HDFS_CANARY.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");
      doReturn(now.minus(Duration.standardMinutes(6))).when(task).getStartTime();

      assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, spyDescriptor));

      // A repeated check of the disabled task gives the same result.
      doReturn(new Duration(-1)).when(spyDescriptor).
          getPollingTaskFrequencyForService(CdhTaskType.HDFS_CANARY.name().
              toLowerCase(), service, CdhTaskType.HDFS_CANARY.getDefaultFrequency(),
              "smon_derived_configs_safety_valve");
      doReturn(now.minus(Duration.standardMinutes(6))).when(task).getStartTime();

      assertFalse(poller.shouldScheduleTask(service, CdhTaskType.HDFS_CANARY, spyDescriptor));
   }

   @Test
   public void testCacheStateTaskForFederation() {
      // Sets the poller period before the cache-state checks.
      poller.updateRunFrequencyIfNeeded(scmDescriptor);

      // Test that the Cache State task is scheduled even if
      // there are no name services at all.
      ReadOnlyScmDescriptorPlus mockDescriptor = spy(scmDescriptor);
      ReadOnlyServiceDescriptor service = mock(ReadOnlyServiceDescriptor.class);
      doReturn(CdhReleases.CDH5_0_0).when(service).getServiceVersion();
      doReturn("HDFS").when(service).getServiceType();
      // An empty name-service map must still allow the Cache State task.
      doReturn(ImmutableMap.of()).when(mockDescriptor).getNameNodesByNameService(service);
      assertTrue(poller.canRunCacheStateTaskForService(mockDescriptor, service));

      // Test that the Cache State task is scheduled even if
      // there is no name service for HDFS services and HDFS HA is not enabled
      ImmutableMap<String, Set<ReadOnlyRoleDescriptor>> nameServices = ImmutableMap.<String, Set<ReadOnlyRoleDescriptor>>builder()
          .put(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE, ImmutableSet.<ReadOnlyRoleDescriptor>of())
          .build();
      doReturn(nameServices).when(mockDescriptor).getNameNodesByNameService(service);
      assertTrue(poller.canRunCacheStateTaskForService(mockDescriptor, service));

      // Test that the Cache State task is scheduled even if
      // there is no name service for HDFS services and HDFS HA is enabled
      nameServices = ImmutableMap.<String, Set<ReadOnlyRoleDescriptor>>builder()
          .put(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE, ImmutableSet.<ReadOnlyRoleDescriptor>of())
          .put("foo", ImmutableSet.<ReadOnlyRoleDescriptor>of())
          .build();
      doReturn(nameServices).when(mockDescriptor).getNameNodesByNameService(service);
      assertTrue(poller.canRunCacheStateTaskForService(mockDescriptor, service));

      // Test that if there is only a single name service, that is scheduled
      nameServices = ImmutableMap.<String, Set<ReadOnlyRoleDescriptor>>builder()
          .put("foo", ImmutableSet.<ReadOnlyRoleDescriptor>of())
          .build();
      doReturn(nameServices).when(mockDescriptor).getNameNodesByNameService(service);
      assertTrue(poller.canRunCacheStateTaskForService(mockDescriptor, service));
   }

   @Test
   public void testNoKafkaTasksIfTypesNotRegistered() {
      // The Kafka entity types must not be registered for this test.
      checkState(null == TimeSeriesEntityType.fromString("KAFKA_TOPIC"));

      ScmDescriptor scmDescriptor = createScmDescriptor();
      KaiserTestBase.addKafkaServiceToDescriptor(scmDescriptor);
      // Injected directly so run() uses a descriptor containing the Kafka service, bypassing the
      // proxy.
      poller.descriptorToReturn = spy(new ReadOnlyScmDescriptorPlus(scmDescriptor));
      poller.run();
      // Without the Kafka entity types, no Kafka task is scheduled.
      String kafakPollingTaskName = CdhTask.getUniqueName(CdhTaskType.KAFKA_ENTITIES_INFO_FETCHER, "KAFKA-1", null);
      assertTrue("Kafak task scheduled!", null == poller.tasksScheduled.get(kafakPollingTaskName));
   }

   private ReadOnlyScmDescriptorPlus createClusterDescriptorWithAllServicesWithTasks() {
     String s1 = "solr";
     String sdn1 = "solr display name";
     String h1 = "hostX1";
     String ip1 = "192.168.0.1";
     String rack1 = "/default";
     String r1 = "solr_server_1";
     // The role config group name, here "solr-SOLR_SERVER-BASE", which the group and the role
     // below both refer to.
     String cf1 = s1 + '-' + "SOLR_SERVER" + '-' + "BASE";

     // The service is configured as RUNNING so it shows up among running services when tasks are
     // chosen.
     ServiceDescriptor solrService1 =
        new ServiceDescriptor.Builder(s1, sdn1, "SOLR", CdhReleases.CDH5_0_0).
                      setClusterId(1L).
                      setClusterName("Cluster 1").
                      setConfiguredStatus(ServiceState.RUNNING).build();
      ScmDescriptor cluster = createScmDescriptor();
      cluster.addService(solrService1);
      // The service and host are added before the group and role that refer to them by name.
      cluster.addHost(new HostDescriptor.Builder(h1,
          h1, ip1).setRackId(rack1).setHealth(Enums.ScmHealth.UNKNOWN).setNumCores(2L).build());

      cluster.addRoleConfigGroup(
          new RoleConfigGroupDescriptor.Builder(cf1, "SOLR_SERVER", true, s1, cf1).build());
      cluster.addRole(new RoleDescriptor(1L, r1, "SOLR_SERVER",
          h1, s1, cf1, RoleState.RUNNING, ProcessState.RUNNING,
          ScmHealthAndReason.good(), CommissionState.COMMISSIONED,
          ConfigStalenessStatus.FRESH, false, false, 0L));

      // Adds the other service types that have polling tasks, including HIVE-1, which the
      // multi-task tests use.
      KaiserTestBase.addHiveServiceToDescriptor(cluster);
      KaiserTestBase.addOozieServiceToDescriptor(cluster);
      KaiserTestBase.addImpalaServiceToDescriptor(cluster);
      KaiserTestBase.addKafkaServiceToDescriptor(cluster);
      KaiserTestBase.addKuduServiceToDescriptor(cluster);

      return new ReadOnlyScmDescriptorPlus(cluster);
   }

   // Test replication peer metadata collection
   @Test
   public void testReplicationPeerMetadataCollection() {
      // Collection needs both the monitor config flag and the per-service descriptor setting.
      ReadOnlyScmDescriptorPlus mockDescriptor = spy(scmDescriptor);
      ReadOnlyServiceDescriptor service = spy(scmDescriptor.getServices().get("my_hbase"));
      // The config should be false
      doReturn(false).when(spyConfig).isHbaseRelicationPeerMetadataCollectionEnabled();
      doReturn(true).when(mockDescriptor).isReplicationPeerCollectionEnabled(service);

      assertFalse(poller.isReplicationPeerCollectionEnabledForService(mockDescriptor, service));

      // The config should be true
      doReturn(true).when(spyConfig).isHbaseRelicationPeerMetadataCollectionEnabled();
      assertTrue(poller.isReplicationPeerCollectionEnabledForService(mockDescriptor, service));

      // The config flag alone is not enough either.
      doReturn(false).when(mockDescriptor).isReplicationPeerCollectionEnabled(service);
      assertFalse(poller.isReplicationPeerCollectionEnabledForService(mockDescriptor, service));

      // The unstubbed descriptor is used from here on, so the result depends on the service
      // version: CDH5 is allowed.
      doReturn(CdhReleases.CDH5_0_0).when(service).getServiceVersion();
      assertTrue(poller.isReplicationPeerCollectionEnabledForService(scmDescriptor, service));

      // The latest CDH4 release is not allowed.
      doReturn(CdhReleases.LATEST_CDH4_RELEASE).when(service).getServiceVersion();
      assertFalse(poller.isReplicationPeerCollectionEnabledForService(scmDescriptor, service));
   }
}
