/*
 * Exercises RunningApplicationsQueue, which keeps running applications in a priority queue ordered
 * by next poll time and, beside it, a map of tracked application ids, and hands them out to poller
 * threads. Test subclasses set each entry's next poll instant directly and expose the protected
 * queue and map, so the tests can inspect state after each call. The usual sequence is
 * updateRunningApplications to load entries, then getRunningApplicationToPoll to take the earliest
 * due one, then rescheduleApplication to put it back or removeApplication to drop it. The threaded
 * test checks that a waiting poller wakes when an update brings in a due application.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo.Application;
import com.wellerix.cmon.firehose.polling.yarn.RunningApplicationsQueue.RunningApplication;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RunningApplicationsQueueTest {
  /**
   * The fixed seed makes the generated ids and instants the same on every run, so failures can be
   * reproduced.
   */
  private static final Random RAND = new Random(784323L);

  /**
   * Lets a test choose nextPoll instead of taking the value the base constructor assigns, and
   * nextPoll is what sets the order in the priority queue.
   */
  private static class RunningAppTestHelper extends RunningApplication<MRRunningAppPollerInfo> {
    public RunningAppTestHelper(MRRunningAppPollerInfo app, Instant nextPoll) {
      super(app);
      this.nextPoll = nextPoll;
    }
  }

  /**
   * Records each wait time passed to doWait and whether signalNewApps ran, then calls the real
   * method, so waiting and waking still happen.
   */
  private static class QueueTestHelper extends RunningApplicationsQueue<MRRunningAppPollerInfo> {
    public final List<Long> waitTimes = Lists.newArrayList();
    public boolean wasSignaled = false;

    public QueueTestHelper(String serviceName) {
      // The default capacity of 10000 is far above the ten or eleven apps any test here loads, so
      // only testQueueSize reaches the limit.
      this(serviceName, 10000);
    }

    public QueueTestHelper(String serviceName, int maxQueueSize) {
      super(serviceName, maxQueueSize, Duration.standardSeconds(10));
    }

    public PriorityBlockingQueue<RunningApplication<MRRunningAppPollerInfo>> getQueue() {
      return runningAppsQueue;
    }

    public Map<String, RunningApplication<MRRunningAppPollerInfo>> getTrackedApplications() {
      return runningAppsIds;
    }

    @Override
    protected void doWait(long waitTimeMs) throws InterruptedException {
      waitTimes.add(waitTimeMs);
      super.doWait(waitTimeMs);
    }

    @Override
    protected void signalNewApps() {
      wasSignaled = true;
      super.signalNewApps();
    }
  }


  /**
   * Calls getRunningApplicationToPoll on a separate thread and releases started just before the
   * call and done just after it returns or is interrupted, so the test thread can line up with it.
   */
  private class QueuePollerTestHelper extends Thread {
    public Semaphore started = new Semaphore(0);
    public Semaphore done = new Semaphore(0);
    private final long timeoutMs;
    public MRRunningAppPollerInfo appPolled;
    public boolean interrupted;

    public QueuePollerTestHelper(long timeoutMs) {
      this.timeoutMs = timeoutMs;
      this.appPolled = null;
    }

    @Override
    public void run() {
      try {
        started.release();
        // Stays null if the timeout expires while nothing is due.
        appPolled = queue.getRunningApplicationToPoll(timeoutMs);
      } catch (InterruptedException interrupt) {
        interrupted = true;
      }
      done.release();
    }
  }

  private QueueTestHelper queue;

  @Before
  public void setUpMrRunningAppsQueueTest() {
    queue = new QueueTestHelper("some service");
  }

  @Test
  public void testQueueSortOrder() {
    List<RunningApplication<MRRunningAppPollerInfo>> runningApps = Lists.newArrayList();

    for (int ii = 0; ii < 10; ++ii) {
      // Random instants give unsorted input, and the loop below checks that polling still yields
      // them in nondecreasing nextPoll order.
      runningApps.add(new RunningAppTestHelper(generateYarnApp(), new Instant(Math.abs(RAND.nextLong()))));
    }

    queue.updateRunningApplications(runningApps);

    PriorityBlockingQueue<RunningApplication<MRRunningAppPollerInfo>> q = queue.getQueue();
    Assert.assertEquals(10, q.size());
    Instant prev = null;
    // A raw type is enough here because only nextPoll is read.
    for (RunningApplication app = q.poll();
        null != app;
        app = q.poll()) {
      if (null != prev) {
        Assert.assertTrue(prev.getMillis() <= app.nextPoll.getMillis());
      }
      prev = app.nextPoll;
    }
  }

  @Test
  public void testUpdateRunningAppWithSameApps() {
    List<RunningApplication<MRRunningAppPollerInfo>> apps = generateRunningApps(10);
    queue.updateRunningApplications(apps);
    PriorityBlockingQueue<RunningApplication<MRRunningAppPollerInfo>> q = queue.getQueue();
    Assert.assertEquals(10, q.size());

    // Trigger the update.
    queue.updateRunningApplications(apps);
    Assert.assertEquals(10, q.size());

    // When we remove one
    q.poll();
    Assert.assertEquals(9, q.size());

    // Nine rather than ten shows that an update does not re-add an app that is already tracked,
    // even after it was taken off the queue.
    queue.updateRunningApplications(apps);
    // The queue size is still 9, it means the update didn't do anything.
    Assert.assertEquals(9, q.size());
  }


  /**
   * A timeout of zero is rejected with IllegalArgumentException, so the assertion is never
   * reached.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testNoWaitForAppToPoll() throws InterruptedException {
    Assert.assertNull(queue.getRunningApplicationToPoll(0L));
  }

  @Test
  public void testWakeUpOnNewApps() throws InterruptedException {
    // These ten apps are due an hour from now, so after the update only the app added below is
    // ready to poll.
    List<RunningApplication<MRRunningAppPollerInfo>> apps = generateRunningApps(10,
        Instant.now().plus(Duration.standardHours(1).getMillis()));
    // Thread1's 1 ms timeout runs out before any update, while thread2's 1000 ms timeout is still
    // running when the update arrives.
    QueuePollerTestHelper thread1 = new QueuePollerTestHelper(1L);
    QueuePollerTestHelper thread2 = new QueuePollerTestHelper(1000L);

    thread1.start();
    thread2.start();

    // Let threads get to their wait() call; otherwise notify() won't work as expected.
    // TODO: technically it's possible that they actually waited just now not long enough.
    thread1.started.acquire();
    thread2.started.acquire();
    // Thread1 should have timed out much sooner.
    thread1.done.tryAcquire(1, 1,
        TimeUnit.SECONDS);

    MRRunningAppPollerInfo newApp = generateYarnApp();
    // This app was due one millisecond ago, so it is the earliest entry and the one thread2 should
    // receive.
    apps.add(new RunningAppTestHelper(newApp, Instant.now().minus(1L)));
    // Nothing has been loaded yet, so no signal may have been sent before this update.
    Assert.assertFalse(queue.wasSignaled);
    queue.updateRunningApplications(apps);

    thread2.done.tryAcquire(1, 1, TimeUnit.SECONDS);
    Assert.assertNull(thread1.appPolled);
    Assert.assertNotNull(thread2.appPolled);
    Assert.assertEquals(newApp.getApplicationId(), thread2.appPolled.getApplicationId());
    Assert.assertTrue(queue.wasSignaled);
  }

  @Test
  public void testAppPolledNotifications() throws InterruptedException {
    // These apps were due one millisecond ago, so getRunningApplicationToPoll returns at once
    // instead of waiting.
    List<RunningApplication<MRRunningAppPollerInfo>> apps = generateRunningApps(10,
        Instant.now().minus(1L));
    queue.updateRunningApplications(apps);
    PriorityBlockingQueue<RunningApplication<MRRunningAppPollerInfo>> q = queue.getQueue();
    Map<String, RunningApplication<MRRunningAppPollerInfo>> allApps =
        queue.getTrackedApplications();
    Assert.assertEquals(10, q.size());

    // Taking an app removes it from the queue but not from the tracked map, so the queue goes from
    // 10 to 9.
    MRRunningAppPollerInfo app = queue.getRunningApplicationToPoll(1L);
    Assert.assertNotNull(app);
    Assert.assertEquals(9, q.size());
    // Verify it's both still tracked as one of the current apps.
    Assert.assertTrue(allApps.containsKey(app.getApplicationId()));

    // It should be added again back to the queue when polling is done
    queue.rescheduleApplication(app);
    Assert.assertEquals(10, q.size());
    Assert.assertTrue(allApps.containsKey(app.getApplicationId()));

    app = queue.getRunningApplicationToPoll(1L);
    Assert.assertNotNull(app);
    Assert.assertEquals(9, q.size());
    // Verify it's both still tracked as one of the current apps.
    Assert.assertTrue(allApps.containsKey(app.getApplicationId()));

    // It shouldn't be added back after removed.
    queue.removeApplication(app);
    Assert.assertFalse(allApps.containsKey(app.getApplicationId()));
  }

  @Test
  public void testQueueSize() throws InterruptedException {
    int maxQueueSize = 1;
    // Replaces the default queue with one of capacity 1 so the limit can be seen.
    queue = new QueueTestHelper("some service", maxQueueSize);
    List<RunningApplication<MRRunningAppPollerInfo>> apps = generateRunningApps(10,
        Instant.now().minus(1L));
    queue.updateRunningApplications(apps);
    PriorityBlockingQueue<RunningApplication<MRRunningAppPollerInfo>> q =
        queue.getQueue();
    Map<String, RunningApplication<MRRunningAppPollerInfo>> allApps =
        queue.getTrackedApplications();
    // Of the ten apps offered, only one is queued.
    Assert.assertEquals(maxQueueSize, q.size());

    MRRunningAppPollerInfo app1 = queue.getRunningApplicationToPoll(1L);
    Assert.assertNotNull(app1);

    queue.updateRunningApplications(apps);

    // Since we took the app, the leftover apps shouldn't be added
    // to the main queue if the queue capacity is full.
    Assert.assertEquals(0, q.size());

    // Verify that app1 is still tracked.
    Assert.assertTrue(allApps.containsKey(app1.getApplicationId()));

    queue.removeApplication(app1);
    // After removing app1, nothing is queued or tracked.
    Assert.assertEquals(0, q.size());
    Assert.assertEquals(0, allApps.size());

    // With nothing tracked, the update fills the queue again, but only up to the single slot.
    queue.updateRunningApplications(apps);
    // The queue size won't be greater than maxQueueSize.
    Assert.assertEquals(maxQueueSize, q.size());
  }

  private MRRunningAppPollerInfo generateYarnApp() {
    Application app = new ResourceManagerPolledAppInfo.Application();
    // Only the id is set, and a random long as a string makes clashes in the id-keyed map very
    // unlikely.
    app.id = Long.toString(RAND.nextLong());
    return new MRRunningAppPollerInfo(app);
  }

  private List<RunningApplication<MRRunningAppPollerInfo>> generateRunningApps(int numApps) {
    return generateRunningApps(numApps, Instant.now());
  }


  private List<RunningApplication<MRRunningAppPollerInfo>> generateRunningApps(int numApps,
      Instant when) {

    List<RunningApplication<MRRunningAppPollerInfo>> runningApps = Lists.newArrayList();

    // Put them at the same time but one ms after another, so we know the order
    for (int ii = 0; ii < numApps; ++ii) {
      // For example, with when = T and numApps = 3, the apps are due at T, T+1 ms and T+2 ms.
      runningApps.add(new RunningAppTestHelper(generateYarnApp(), when.plus(ii)));
    }
    return runningApps;
  }


}
