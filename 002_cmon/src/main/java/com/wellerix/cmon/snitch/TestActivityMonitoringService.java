/*
 * Tests ActivityMonitoringService by feeding it activity status updates and checking how many
 * activities it still tracks. The service runs as a subclass whose duration timers are never
 * scheduled; each timer is recorded in slowTimers so a test can fire it by hand. TestSupport
 * builds a mock SCM proxy with two clusters, each with one MAPREDUCE service. One service has slow
 * alerts on with the duration rule ".*=0"; the other has every alert off. It also builds an event
 * publisher that only logs. Its methods return the same TestSupport, so a test chains updates and
 * count checks in the order they must run.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestActivityMonitoringService extends KaiserTestBase {
    final static Logger LOG =
        LoggerFactory.getLogger(TestActivityMonitoringService.class);

    /**
     * Alert settings that addClusterAndService writes into a service's config map. With the
     * defaults, both alerts are on and the duration rule string is empty.
     */
    public static class TestSupportBehavior {
        public boolean enableSlowAlert = true;
        public String durationRulesString = "";
        public boolean enableAlertOnFailure = true;
    }

    /**
     * Used for MR_SERVICE_NAME, the service that status updates go to by default.
     * testSlowActivityFalseNegative relies on it to get a duration timer for a started activity.
     */
    public static TestSupportBehavior constructTriggeringSlowAlertBehavior() {
        TestSupportBehavior behavior = new TestSupportBehavior();
        behavior.enableSlowAlert = true;
        behavior.durationRulesString = ".*=0";
        return behavior;
    }

    /**
     * Used for SILENT_SERVICE_NAME on the second cluster. Both alert flags are false and there are
     * no duration rules.
     */
    public static TestSupportBehavior constructSilentBehavior() {
        TestSupportBehavior behavior = new TestSupportBehavior();
        behavior.enableSlowAlert = false;
        behavior.enableAlertOnFailure = false;
        behavior.durationRulesString = "";
        return behavior;
    }

    /**
     * Timer built on a mock scheduler, so creating it schedules nothing real. A test calls trigger
     * to run the timer body on the test thread at a point it chooses.
     */
    private static class NonTimerBasedMonitoredActivityTimer extends MonitoredActivityTimer {
        /**
         * One mock is shared by every instance. Calls on it only record interactions and return
         * Mockito defaults.
         */
        private static final ScheduledExecutorService DUD_SCHEDULER = Mockito.mock(ScheduledExecutorService.class);

        public NonTimerBasedMonitoredActivityTimer(
                MonitoredActivity monitoredActivity, Duration maxDuration) {
            super(monitoredActivity, maxDuration, DUD_SCHEDULER);
        }

        /**
         * Calls the superclass run directly, which is the same body a real scheduler would run
         * when the timer expired.
         */
        public void trigger() {
            super.run();
        }

        @Override
        void cancel() {
            // A no-op, since timers are not being fired.
        }
    }

    /**
     * Overrides the timer factory so that slow-activity checks happen only when a test triggers
     * them, which makes slow-alert tests deterministic.
     */
    private class ActivityMonitoringServiceNoTimers extends ActivityMonitoringService {
        // Since slow job timers are not being fired, record them so they can be fired on
        // demand.
        public final List<NonTimerBasedMonitoredActivityTimer> slowTimers;

        public ActivityMonitoringServiceNoTimers(
                TestConfig testConfig, ActivityEventPublisher eventPublisher,
                PollingScmProxy scmProxy) {
            super(testConfig, eventPublisher, scmProxy);
            // The checked EnterpriseServiceException is rethrown unchecked, so neither this
            // constructor nor TestSupport needs a throws clause.
            try {
                // Make sure the service isn't running
                stopService();
            } catch (EnterpriseServiceException e) {
                throw new RuntimeException(e);
            }
            slowTimers = Lists.newArrayList();
        }

        @Override
        protected MonitoredActivityTimer newMonitoredActivityTimer(
                MonitoredActivity monitoredActivity, Duration maxDuration,
                ScheduledExecutorService timerExecutor) {
            // The timerExecutor argument is ignored. Each timer is appended in creation order, so
            // slowTimers.get(0) belongs to the first activity that got a timer.
            NonTimerBasedMonitoredActivityTimer ret = new NonTimerBasedMonitoredActivityTimer(monitoredActivity, maxDuration);
            slowTimers.add(ret);
            return ret;
        }
    }

    /**
     * Per-test fixture that owns one service instance. Activities are addressed by a small integer
     * that is formatted into both the name and the id.
     */
    private class TestSupport {
        /**
         * For num 3 the name is "activity_name_3" and the id is "activity_id_3". getActivity
         * formats ids the same way, so its lookups match what sendStatusUpdate sent.
         */
        private final String nameFormat = "activity_name_%d";
        private final String idFormat = "activity_id_%d";

        public static final String MR_SERVICE_NAME = "mapreduce1_alert_test";
        private final static long CLUSTER_ID = 1;
        private final static String CLUSTER_NAME = "mycluster";
        private static final String CLUSTER_NAME_2 = "mycluster2";
        private static final String SILENT_SERVICE_NAME = "Silent_MR_SERVICE";
        private static final long CLUSTER_ID_2 = 2L;

        private final ActivityMonitoringServiceNoTimers service;
        private TestSupport(Duration activityUpdateDuration) {
            // The proxy must exist before the service, because the service constructor takes it.
            PollingScmProxy scmProxy = createMockScmProxy();
            // The publisher's sink logs each event and reports success, so no event store
            // connection is needed.
            ActivityEventPublisher eventPublisher = new ActivityEventPublisher(new EventStorePublishAPI() {
                @Override
                public boolean publishEvent(Event event) throws IOException {
                    LOG.info("Publishing event: " + event);
                    return true;
                }
                @Override
                public void closePublishAPI() throws IOException {
                    // ignored
                }
            });
            service = new ActivityMonitoringServiceNoTimers(
                    new TestConfig(activityUpdateDuration), eventPublisher, scmProxy);
        }

        /**
         * Registers a cluster and a MAPREDUCE service under the given ids and names. It overwrites
         * the three firehose alert keys from the behavior; Boolean.toString yields "true" or
         * "false".
         */
        private void addClusterAndService(ScmDescriptor descriptor, long clusterId, String clusterName,
                                          String serviceName, TestSupportBehavior behavior) {
            ClusterDescriptor cluster = new ClusterDescriptor(clusterId, clusterName,
                    CdhReleases.CDH6_0_0, false);

            ServiceDescriptor mrService = new ServiceDescriptor(
                    serviceName, serviceName, "MAPREDUCE", CdhReleases.CDH4_0_0,
                    cluster.getId(), cluster.getName(), ServiceState.RUNNING, ConfigStalenessStatus.FRESH,
                    false, false);
            // Copies the service's current configs into a new sorted map, so the three keys can be
            // added before the map is set back.
            SortedMap<String,String> configs = Maps.newTreeMap(mrService.getServiceConfigs());

            configs.put("firehose_activity_failure_alert",
                    Boolean.toString(behavior.enableAlertOnFailure));
            configs.put("firehose_activity_slow_alert",
                    Boolean.toString(behavior.enableSlowAlert));
            configs.put("firehose_activity_duration_rules",
                    behavior.durationRulesString);
            mrService.setServiceConfigs(configs);
            descriptor.addCluster(cluster);
            descriptor.addService(mrService);
        }

        private PollingScmProxy createMockScmProxy() {
            ScmDescriptor scmDescriptor = new ScmDescriptor();
            addClusterAndService(scmDescriptor, CLUSTER_ID, CLUSTER_NAME, MR_SERVICE_NAME,
                    constructTriggeringSlowAlertBehavior());
            addClusterAndService(scmDescriptor, CLUSTER_ID_2, CLUSTER_NAME_2, SILENT_SERVICE_NAME,
                    constructSilentBehavior());

            // thenReturn hands back the same ReadOnlyScmDescriptorPlus wrapper on every
            // getScmDescriptor call, built from the descriptor with both services.
            PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
            Mockito.when(scmProxy.getScmDescriptor())
                    .thenReturn(new ReadOnlyScmDescriptorPlus(scmDescriptor));
            return scmProxy;
        }

        /**
         * Sends to the alerting service.
         */
        TestSupport sendStatusUpdate(int num, ActivityStatus status) {
            return sendStatusUpdate(num, status, MR_SERVICE_NAME);
        }

        /**
         * The name and id both come from num, so repeated calls with the same num update the same
         * activity. A new num starts a new one.
         */
        TestSupport sendStatusUpdate(int num, ActivityStatus status, String mrServiceName) {
            service.processActivityUpdate(new MonitoredActivityUpdate(
                    String.format(nameFormat, num),
                    mrServiceName,
                    String.format(idFormat, num),
                    status));
            return this;
        }

        /**
         * cleanupExitedTasks runs before counting, so activities that reached an exit state are
         * dropped first. testAllStatesOnce expects 0 for exit states because of this.
         */
        TestSupport assertNumActivities(int expectedNumActivities) {
            service.cleanupExitedTasks();
            Assert.assertEquals("Expected number of activities", expectedNumActivities, service.getCurrentActivities().size());
            return this;
        }

        /**
         * Reads the service's current activity map by formatted id, for example num 1 gives
         * "activity_id_1".
         */
        MonitoredActivity getActivity(int num) {
            return service.getCurrentActivities().get(String.format(idFormat, num));
        }
    }

    /**
     * Default update interval of one day, so time-based cleanup does not remove activities during
     * a test.
     */
    private TestSupport newTestSupport() {
        return newTestSupport(new Duration(TimeUnit.DAYS.toMillis(1)));
    }

    private TestSupport newTestSupport(Duration activityUpdateDuration) {
        return new TestSupport(activityUpdateDuration);
    }

    /**
     * Only the retry interval, the activity update interval and the rule engine cache size (100)
     * have real values. The other settings return null or 0.
     */
    private class TestConfig implements ConfigurationFacade {
        private final Duration activityUpdateInterval;
        TestConfig(Duration activityUpdateInterval) {
            this.activityUpdateInterval = activityUpdateInterval;
        }
        @Override
        public Duration getEventStoreRetryInterval() {
            return Duration.standardSeconds(1);
        }
        @Override
        public Duration getActivityUpdateInterval() {
            return activityUpdateInterval;
        }
        @Override
        public String getEventStoreHost() {
            return null;
        }
        @Override
        public int getEventStorePort() {
            return 0;
        }
        @Override
        public String getScmURL() {
            return null;
        }
        @Override
        public String getScmUser() {
            return null;
        }
        @Override
        public String getScmPassword() {
            return null;
        }
        @Override
        public Duration getScmProxyTimeout() {
            return null;
        }
        @Override
        public int getEventPublishQueueSize() {
            return 0;
        }
        @Override
        public Duration getEventPublishLogSuppressionWindow() {
            return null;
        }
        @Override
        public int getRuleEngineCacheSize() {
            return 100;
        }
    }

    @Test
    public void testSingleStarted() {
        newTestSupport().sendStatusUpdate(1, ActivityStatus.STARTED).assertNumActivities(1);
    }

    @Test
    public void testMultiStarted() {
        // Ids 0 to 9 are distinct, so ten STARTED updates are expected to yield ten activities.
        final int numStarted = 10;
        TestSupport testBuilder = newTestSupport();
        for (int i = 0; i < numStarted; ++i) {
            testBuilder.sendStatusUpdate(i, ActivityStatus.STARTED);
        }
        testBuilder.assertNumActivities(numStarted);
    }

    @Test
    public void testSingleStartedSucceeded() {
        // STARTED then SUCCEEDED on the same id is expected to leave nothing once exited tasks are
        // cleaned up.
        newTestSupport().sendStatusUpdate(1, ActivityStatus.STARTED)
                .sendStatusUpdate(1, ActivityStatus.SUCCEEDED).assertNumActivities(0);
    }

    // Include all the terminal status values in order
    @Test
    public void testOnlyTerminalUpdate() {
        // Each terminal status goes to a new id with no earlier STARTED, and the test expects none
        // of them to be retained.
        int i = 0;
        TestSupport testSupport = newTestSupport();
        for (ActivityStatus status : MonitoredActivity.TERMINAL_STATES) {
            testSupport.sendStatusUpdate(i, status);
            ++i;
        }
        testSupport.assertNumActivities(0);
    }

    @Test
    public void testStartedSucceededTwoJobs() {
        newTestSupport().sendStatusUpdate(1, ActivityStatus.STARTED)
                .sendStatusUpdate(1, ActivityStatus.SUCCEEDED)
                .sendStatusUpdate(2, ActivityStatus.STARTED)
                .sendStatusUpdate(2, ActivityStatus.SUCCEEDED).assertNumActivities(0);
    }

    @Test
    public void testAllStatesOnce() {
        int i = 0;
        // A new TestSupport per status keeps each check independent. The expected count is 0 for
        // exit states and 1 for every other status.
        for (ActivityStatus status : ActivityStatus.values()) {
            TestSupport testSupport = newTestSupport().sendStatusUpdate(i, status);
            ++i;
            testSupport.assertNumActivities(MonitoredActivity.isExitState(status) ? 0 : 1);
        }
    }

    @Test
    public void testSlowActivityFalseNegative() throws InterruptedException {
        // Starts one activity on the alerting service and expects exactly one recorded timer. It
        // fires that timer by hand and expects the activity to be marked as running slowly.
        TestSupport testSupport = newTestSupport(new Duration(TimeUnit.DAYS.toMillis(1)));
        testSupport.sendStatusUpdate(1, ActivityStatus.STARTED);
        testSupport.assertNumActivities(1);
        Assert.assertEquals(1, testSupport.service.slowTimers.size());

        testSupport.service.slowTimers.get(0).trigger();

        MonitoredActivity activity = testSupport.getActivity(1);
        Assert.assertNotNull(activity);
        Assert.assertTrue(activity.isRunningSlowly());
    }

    @Test
    public void testActivityCleanup() throws InterruptedException {
        // Uses a 10 ms update interval, so the activity counts as old relative to the cleanup
        // instant.
        TestSupport testSupport = newTestSupport(Duration.millis(10))
                .sendStatusUpdate(1, ActivityStatus.STARTED).assertNumActivities(1);

        // Cleanup is given a time 5000 ms in the future, well past the 10 ms interval, so both
        // rounds expect every started activity to be removed.
        testSupport.service.cleanOldActivities(Instant.now().plus(5000));
        Thread.sleep(1);

        // After the first cleanup, two new ids start and the count is expected to be 2 before the
        // second cleanup.
        testSupport.assertNumActivities(0).sendStatusUpdate(2, ActivityStatus.STARTED)
                .sendStatusUpdate(3, ActivityStatus.STARTED).assertNumActivities(2);

        testSupport.service.cleanOldActivities(Instant.now().plus(5000));

        testSupport.assertNumActivities(0);
    }
}
