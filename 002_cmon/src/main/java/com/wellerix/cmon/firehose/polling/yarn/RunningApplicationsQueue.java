package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue of applications that keeps track of when they should poll with
 * the queue itself being a priority queue according to the right time
 * to poll for an application. 
 *
 * @param <T> the type that identifies a running application.
 */
public class RunningApplicationsQueue<T extends RunningApplicationsQueue.ApplicationId> {
  private static final Logger LOG = LoggerFactory.getLogger(RunningApplicationsQueue.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * The priority queue orders by nextPoll, and the map is the set of live apps. Removed apps may
   * stay in the queue until they are popped.
   */
  @VisibleForTesting protected final PriorityBlockingQueue<RunningApplication<T>> runningAppsQueue;
  @VisibleForTesting protected final ConcurrentMap<String, RunningApplication<T>> runningAppsIds;
  private final Object newAppsAvaialbleSignal;
  private final int maxAppsToPoll;
  private final String serviceName;
  private final Duration applicationPollFrequency;
  private final Histogram timeInQueueDurationHistogram;

  /**
   * An interface to be implemented by all applications that want to be placed on the 
   * RunningApplicationQueue for polling.
   */
  public static interface ApplicationId {
    /**
     * @return the id of the application.
     */
    String getApplicationId();
  }
  
  /** 
   * Implementation of a running application that has a nextPoll time.
   * 
   * Note that this class is not thread safe.
   */
  public static class RunningApplication<T extends ApplicationId> implements Comparable<RunningApplication<T>>{
    private final T app;
    @VisibleForTesting protected Instant nextPoll;
    
    public RunningApplication(T app) {
      Preconditions.checkNotNull(app);
      this.app = app;
      this.nextPoll = Instant.now(); // poll immediately
    }
  
    public T getApp() {
      return app;
    }
    
    /**
     * Sets nextPoll to now + pollFrequencty.
     */
    private void setPolled(Duration pollFrequency) {
      Preconditions.checkNotNull(pollFrequency);
      nextPoll = Instant.now().plus(pollFrequency);
    }
    
    @Override
    public int compareTo(RunningApplication<T> other) {
      Preconditions.checkNotNull(other);
      return nextPoll.compareTo(other.nextPoll);
    }

  }
  
  /**
   * Constructor.
   *
   * @param serviceName the name of the service.
   * @param maxAppsToPoll the max number of applications to store in the queue.
   * @param applicationPollFrequency the frequency at which we want the 
   * underlying queue to poll.
   */
  public RunningApplicationsQueue(String serviceName,
                                  int maxAppsToPoll,
                                  Duration applicationPollFrequency) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(applicationPollFrequency);
    // A zero or negative frequency would make a rescheduled app due again immediately.
    Preconditions.checkArgument(applicationPollFrequency.isLongerThan(Duration.ZERO));

    this.serviceName = serviceName;
    this.maxAppsToPoll = maxAppsToPoll;
    this.applicationPollFrequency = applicationPollFrequency;
    
    runningAppsQueue = Queues.newPriorityBlockingQueue();
    runningAppsIds = Maps.newConcurrentMap();
    newAppsAvaialbleSignal = new Object();
    LOG.info("Starting running application queue for " + serviceName + ". Max queue size: " + maxAppsToPoll 
             + ", poll frequency: " + applicationPollFrequency.toString());
    
    Metrics.newGauge(RunningApplicationsQueue.class, serviceName + "_runningAppsWaitingInQueue", new Gauge<Integer>() {
      @Override
      public Integer value() {
        return runningAppsQueue.size();
      }
    });
    
    // Reports the same value as the gauge above: the number of entries waiting in the priority
    // queue.
    Metrics.newGauge(RunningApplicationsQueue.class, serviceName + "_allRunningAppsGauge", new Gauge<Integer>() {
      @Override
      public Integer value() {
        return runningAppsQueue.size();
      }
    });
    
    timeInQueueDurationHistogram = Metrics.newHistogram(RunningApplication.class, serviceName + "_timeInQueueMs", true);
  }

  /** 
   * Update the running applications that should be polled. Existing apps that
   * are still running are ignored (we do not want to change the pollAfter time).
   * 
   * Wakes up any client that is blocked waiting for new applications to be added
   * to the queue if we added new applications to the queue. 
   * 
   * Also note that this method will not overwhelm the runningAppsQueue. If the queue
   * is at its capacity, the applications are simply dropped and not polled for metrics.
   */
  public void updateRunningApplications(Collection<RunningApplication<T>> runningApps) {
    Preconditions.checkNotNull(runningApps);
    
    boolean newAppsAdded = false;
    for (RunningApplication<T> runningApp : runningApps) {
      // Known ids are skipped so their current nextPoll is kept.
      if (runningAppsIds.containsKey(runningApp.getApp().getApplicationId())) {
        // Already polled this application
        continue;
      }
      // Check to see if there is any room left in the queue.
      if (runningAppsIds.size() == maxAppsToPoll) {
        THROTTLED_LOG.info("Queue for " + serviceName + " is full. " 
            + "Will not schedule new apps to poll. Consider increasing the size of the queue" 
            + " by changing the derviced configs for the service.");
        // The rest of the batch is dropped, not just this app.
        break;
      }
      // We have not seen this application before and there is room in the queue. Add it.
      runningAppsIds.put(runningApp.getApp().getApplicationId(), runningApp);
      runningAppsQueue.offer(runningApp);
      newAppsAdded = true;
    }
    if (newAppsAdded) {
      signalNewApps();
    }
  }

  /**
   * Get a running application from the running applications queue that 
   * is OK to poll. This method will wait up until the passed in
   * timeout in ms to see if a new running application is available
   * (e.g., if the queue was signaled).
   * 
   * If no application is available to be polled (for example the timeout was
   * lower than any poll time for an application), return null.
   * 
   * @param timeoutMs the duration of time which the caller wants to wait for a 
   * return element.
   * @return null if no application is available to be polled for metrics, or 
   * the application that should be polled.
   * @throws InterruptedException thrown if we are interrupted 
   * while waiting for an application to be available.
   */
  public T getRunningApplicationToPoll(long timeoutMs) throws InterruptedException {
    // Positive timeout only; zero would never enter the wait loop.
    Preconditions.checkArgument(timeoutMs > 0);
    
    Instant instantClientWillingToWaitUntil = Instant.now().plus(timeoutMs);
    RunningApplication<T> possibleRet = runningAppsQueue.poll();

    Instant now = Instant.now();
    // Loop while time remains and there is either no entry or the head is not yet due. An entry
    // whose nextPoll equals now counts as not due.
    while (instantClientWillingToWaitUntil.isAfter(now) && // Can still wait for a result.
           (null == possibleRet || // Found no ret, or the ret I found is not ready to be polled.
            !possibleRet.nextPoll.isBefore(now))) {

      synchronized (newAppsAvaialbleSignal) {
        Instant waitUntil = instantClientWillingToWaitUntil;
        if (null != possibleRet) {
          // Wake at the earlier of the caller's deadline and the head's due time. For example,
          // with a deadline of now+5000 ms and the head due at now+200 ms, wait 200 ms.
          if (waitUntil.isAfter(possibleRet.nextPoll)) {
            waitUntil = possibleRet.nextPoll;
          }
          // Put back under the lock, so a new app that arrives meanwhile can still signal the
          // waiter.
          runningAppsQueue.offer(possibleRet);
        }
        long actualTimeout = waitUntil.getMillis() - now.getMillis();
        if (actualTimeout > 0) {
          doWait(actualTimeout);
        }
      }
      
      possibleRet = runningAppsQueue.poll();
      now = Instant.now();
    } 
    // After the deadline the head may still not be due, so it is requeued and null is returned.
    if (null != possibleRet && possibleRet.nextPoll.isAfterNow()) {
      // Not ready to be polled. 
      runningAppsQueue.offer(possibleRet);
      possibleRet = null;
    } else if (null != possibleRet) {
      // We are giving something to poll. Report the time in queue.
      timeInQueueDurationHistogram.update(now.getMillis() - possibleRet.nextPoll.getMillis());
    }
    return null == possibleRet ? null : possibleRet.getApp();
  }
  
  /**
   * Update the polled appliation to not be polled until the next
   * poll frequency period. 
   * 
   * @param app the app that should not be polled until the next
   * polling frequency period.
   */
  public void rescheduleApplication(T app) {
    Preconditions.checkNotNull(app);
    // The app must still be registered; rescheduling after removeApplication fails this check.
    Preconditions.checkState(runningAppsIds.containsKey(app.getApplicationId()));
    
    RunningApplication<T> runningApplication = runningAppsIds.get(app.getApplicationId());
    Preconditions.checkNotNull(runningApplication);
    
    runningApplication.setPolled(applicationPollFrequency);
    // The entry is re-offered only after setPolled changes nextPoll. Entries already in the heap
    // are never mutated, which keeps the heap order valid.
    runningAppsQueue.offer(runningApplication);
  }
  
  /**
   * Removes the application form the queue. This method should be called
   * when there is an issue with polling for an application and we want
   * to stop polling that application.
   * 
   * @param app the app to remove from this queue.
   */
  public void removeApplication(T app) {
    // Only the id is unregistered. The stale queue entry is still returned once by
    // getRunningApplicationToPoll, so callers cannot rely on a removed app never coming back.
    runningAppsIds.remove(app.getApplicationId());
    // No need to remove from queue. It will be poppped as needed
    // by getRunningApplicationToPoll.
  }
  
  /**
   * Reset the state of the queue.
   */
  public void clear() {
    runningAppsQueue.clear();
    runningAppsIds.clear();
  }
  
  /**
   * @return true if no running applications.
   */
  public boolean isEmpty() {
    return runningAppsIds.isEmpty();    
  }
  
  /**
   * @return size of the queue.
   */
  public int size() {
    // Counts registered apps, not queue entries; the two can differ after removals.
    return runningAppsIds.size();
  }
  
  /** 
   * Must hold newAppAvailableSignal lock.
   */
  @VisibleForTesting
  protected void doWait(long waitTimeMs) throws InterruptedException {
    // Object.wait needs the monitor, so this fails fast when called without the lock.
    Preconditions.checkState(Thread.holdsLock(newAppsAvaialbleSignal));
    newAppsAvaialbleSignal.wait(waitTimeMs);
  }
  
  /**
   * Wakes up all clients that are currently waiting for a running 
   * application to poll in getRunningApplicationToPoll.
   */
  @VisibleForTesting
  protected void signalNewApps() {
    synchronized (newAppsAvaialbleSignal) {
      newAppsAvaialbleSignal.notifyAll();
    }    
  }
  
}
