/*
 * Tests how a single MonitoredActivity moves between states and how it flags slowness. An
 * ActivityEvent carries either a status update or a slow-timer signal. playEvents applies a list
 * of events in order to one activity. The overloads without an activity argument create a new
 * activity for each list, so every transition check starts from the initial state. The timer tests
 * attach a MonitoredActivityTimer backed by a single-thread scheduled executor. One waits on a
 * latch for the observer's slow callback; the other cancels the monitor and sleeps to confirm that
 * no slow flag appears.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmon.domain.ActivityStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestMonitoredActivity {
    private static Logger LOG = LoggerFactory.getLogger(TestMonitoredActivity.class);

    private final String MOCK_ACTIVITY_NAME = "mock_activity_name";
    private final String MOCK_ACTIVITY_ID = "mock_activity_id";
    private final String MOCK_MR_SERVICE = "marpreduce1";

    /**
     * Default observer, used by every test except the latch-based one.
     */
    private final LoggingObserver loggingObserver = new LoggingObserver();
    /**
     * JUnit 4 creates a new test-class instance per test method, so each test gets its own
     * scheduler thread.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    ActivityEvent newStatusEvent(ActivityStatus status) {
        return new ActivityEvent(status);
    }

    ActivityEvent newSlowEvent() {
        return new ActivityEvent(true);
    }

    /**
     * Wraps one event to send to an activity: either a status update or a slow-job signal.
     */
    private class ActivityEvent {
        private final MonitoredActivityUpdate update;
        private final boolean slowJobEvent;
        /**
         * Every status event uses the same mock name, service and id, so all updates in one list
         * target the same activity.
         */
        public ActivityEvent(ActivityStatus status) {
            update = new MonitoredActivityUpdate(MOCK_ACTIVITY_NAME, MOCK_MR_SERVICE,
                    MOCK_ACTIVITY_ID, status);
            this.slowJobEvent = false;
        }
        /**
         * A slow event carries no update, so handle only sends the slow-monitor signal.
         */
        public ActivityEvent(boolean slowJob) {
            this.update = null;
            this.slowJobEvent = slowJob;
        }
        /**
         * Checks the slow flag before the update. With the two constructors, only one of them is
         * ever set.
         */
        public void handle(MonitoredActivity activity) throws IllegalActivityStateException {
            if (slowJobEvent) {
                LOG.info("Sending a slow job timer event");
                activity.handleSlowActivityMonitorEvent();
            }
            if (update != null) {
                LOG.info("Sending an update=" + update + " event");
                activity.processActivityStatus(update);
            }
        }
    }

    /**
     * Builds an activity with failure alerts enabled and a null last argument. A duration timer is
     * attached only when maxDuration is non-null.
     */
    private MonitoredActivity createActivity(Duration maxDuration, MonitoredActivitiesObserver observer) {
        MonitoredActivity activity = new MonitoredActivity(observer,
                MOCK_ACTIVITY_NAME, MOCK_ACTIVITY_ID, MOCK_MR_SERVICE, true /* enableFailureAlerts */,
                null);
        if (maxDuration != null) {
            MonitoredActivityTimer activityMonitor = new MonitoredActivityTimer(activity, maxDuration, executorService);
            activity.setDurationMonitor(activityMonitor);
        }
        return activity;
    }
    private MonitoredActivity createActivity(Duration maxDuration) {
        return createActivity(maxDuration, loggingObserver);
    }

    /**
     * Without a timer, the slow flag can change only through explicit slow events.
     */
    private MonitoredActivity createActivity() {
        return createActivity(null);
    }

    private static void playEvents(MonitoredActivity activity, List<ActivityEvent> events)
            throws IllegalActivityStateException {
        for (ActivityEvent event : events) {
            event.handle(activity);
        }
    }

    private void playEvents(List<ActivityEvent> events)
            throws IllegalActivityStateException {
        // Each call creates a new activity, so separate lists never share state.
        playEvents(createActivity(), events);
    }

    private void playEvent(ActivityEvent event) throws IllegalActivityStateException {
        playEvents(Arrays.asList(event));
    }

    @Test
    public void testInitialState() throws IllegalActivityStateException {
        // Each status is sent as the first update to a new activity. The test passes only if no
        // status throws IllegalActivityStateException from the initial state.
        for (ActivityStatus status : ActivityStatus.values()) {
            playEvent(newStatusEvent(status));
        }
    }

    @Test
    public void testTerminalStates() {
        // Checks every ordered pair of terminal states. Repeating the same terminal status must be
        // accepted; moving to a different one must throw IllegalActivityStateException.
        for (ActivityStatus statusA : MonitoredActivity.TERMINAL_STATES) {
            for (ActivityStatus statusB : MonitoredActivity.TERMINAL_STATES) {
                try {
                    playEvents(Arrays.asList(
                            newStatusEvent(statusA),
                            newStatusEvent(statusB)));
                    if (statusA != statusB) {
                        Assert.fail("Shouldn't by allowed to jump from " + statusA + " to " + statusB);
                    }
                } catch (IllegalActivityStateException e) {
                    if (statusA == statusB) {
                        Assert.fail("Unexpected state exception for duplicate terminate status=" + statusA);
                    }
                }
            }
        }
    }

    @Test
    public void testSuspendedJobs() {
        //Can go from suspended to anything but submitted
        for (ActivityStatus status : ActivityStatus.values()) {
            try {
                // For each status sent after SUSPENDED, only SUBMITTED is expected to throw. Every
                // other target is expected to succeed.
                playEvents(Arrays.asList(
                        newStatusEvent(ActivityStatus.SUSPENDED),
                        newStatusEvent(status)));
                if (status == ActivityStatus.SUBMITTED) {
                    Assert.fail("Unexpected success changing to submitted state");
                }
            } catch (IllegalActivityStateException e) {
                if (status != ActivityStatus.SUBMITTED) {
                    Assert.fail("Unexpected illegal state exception");
                }
            }
        }
    }

    @Test
    public void testStartedSuspendedKilled() throws IllegalActivityStateException {
        playEvents(Arrays.asList(
                newStatusEvent(ActivityStatus.SUBMITTED),
                newStatusEvent(ActivityStatus.STARTED),
                newStatusEvent(ActivityStatus.SUSPENDED),
                newStatusEvent(ActivityStatus.KILLED)));
    }

    @Test
    public void testSuspendedStarted() throws IllegalActivityStateException {
        playEvents(Arrays.asList(
                newStatusEvent(ActivityStatus.SUBMITTED),
                newStatusEvent(ActivityStatus.SUSPENDED),
                newStatusEvent(ActivityStatus.STARTED)));
    }

    @Test
    public void testSuspendedRestarted() throws IllegalActivityStateException {
        playEvents(Arrays.asList(
                newStatusEvent(ActivityStatus.STARTED),
                newStatusEvent(ActivityStatus.SUSPENDED),
                newStatusEvent(ActivityStatus.STARTED),
                newStatusEvent(ActivityStatus.SUCCEEDED)));
    }

    @Test
    public void testSlowJobHandling() throws IllegalActivityStateException {
        // First checks a slow signal on a new activity. Then, for each non-terminal status, it
        // sends that status followed by a slow signal, and each case is expected to end up flagged
        // slow.
        MonitoredActivity activity = createActivity();
        playEvents(activity, Arrays.asList(
            newSlowEvent()));
        Assert.assertTrue(activity.isRunningSlowly());

        for (ActivityStatus status : ActivityStatus.values()) {
            if (!MonitoredActivity.TERMINAL_STATES.contains(status)) {
                activity = createActivity();
                playEvents(activity, Arrays.asList(newStatusEvent(status), newSlowEvent()));
                Assert.assertTrue(activity.isRunningSlowly());
            }
        }
    }

    @Test
    public void testSlowFalseNegative() throws IllegalActivityStateException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);

        // The observer releases the latch when it is told the activity is running slowly.
        // Failed-update callbacks are ignored.
        MonitoredActivitiesObserver observer = new MonitoredActivitiesObserver() {
            @Override
            public void activityRunningSlowly(MonitoredActivity activity) {
                latch.countDown();
            }

            @Override
            public void activityFailedUpdate(MonitoredActivity activity) {
                // ignored
            }
        };
        // The 100 ms timer starts with no status updates sent. The test waits up to 15 s, then
        // checks the slow flag directly, whether or not the latch was released.
        MonitoredActivity activity = createActivity(new Duration(100), observer);
        latch.await(15, TimeUnit.SECONDS);

        Assert.assertTrue("Slow job false negative", activity.isRunningSlowly());
    }

    @Test
    public void testSlowFalsePositive() throws IllegalActivityStateException, InterruptedException {
        long activityDurationMS = 1000;
        MonitoredActivity activity = createActivity(new Duration(activityDurationMS));
        // STARTED and then SUCCEEDED complete the activity right away, and the monitor is
        // cancelled.
        activity.processActivityStatus(
                new MonitoredActivityUpdate(MOCK_ACTIVITY_NAME, MOCK_MR_SERVICE,
                        MOCK_ACTIVITY_ID, ActivityStatus.STARTED));
        activity.processActivityStatus(
                new MonitoredActivityUpdate(MOCK_ACTIVITY_NAME, MOCK_MR_SERVICE,
                        MOCK_ACTIVITY_ID, ActivityStatus.SUCCEEDED));
        activity.cancelDurationMonitor();
        // Sleeps 3000 ms, three times the 1000 ms limit, so a timer that still ran would have had
        // time to mark the activity slow.
        Thread.sleep(activityDurationMS * 3);

        Assert.assertTrue("Slow job false positive", activity.hasSucceeded() &&
            !activity.isRunningSlowly());
    }
}
