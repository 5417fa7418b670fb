/*
 * Polls the MapReduce application masters of running jobs in one YARN service and passes each
 * job's REST job info to YarnApplicationManager. doWork turns the calling thread into a loop. Each
 * pass reloads the SCM descriptor and exits if stop() was called or the service is gone. Otherwise
 * it takes at most one due application from the shared RunningApplicationsQueue. A successful poll
 * re-offers the application for another poll after the queue's frequency, while any failure drops
 * its id from the queue. While the service exists, stop() ends the loop by setting a volatile flag
 * and interrupting the recorded thread.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.yarn.MapReduceApplicationMasterJobInfo;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.enterprise.ThrottlingLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch information about running MapReduce applications directly from the MRAppMaster.
 * 
 * Periodically checks the runningApplicationQueue for new applications to poll and 
 * sends the information to the YarnApplicationManager.
 */
public class MapReduceRunningApplicationInfoFetcher extends AbstractYarnWork {
  private static final Logger LOG = LoggerFactory.getLogger(MapReduceRunningApplicationInfoFetcher.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * The pattern is tracking URL, optional slash, then job id; for example, tracking URL T with no
   * trailing slash and id application_1_0001 give T/ws/v1/mapreduce/jobs/job_1_0001.
   */
  private static final String AM_JOB_INFO_URL_FORMAT = "%s%sws/v1/mapreduce/jobs/%s";
  
  private final ReadOnlyServiceDescriptor service;
  private final YarnApplicationManager yarnApplicationManager;
  /**
   * Serves two purposes: the longest wait for a due application in each pass, and the timeout of
   * the job-info HTTP request.
   */
  private final Duration runningApplicationQueuePollTimeout;
  private final HttpConnectionConfigurator httpConnectionConfigurator;
  private final PollingScmProxy scmProxy;
  private final RunningApplicationsQueue<MRRunningAppPollerInfo> appsQueue;
  private final String name;
  /**
   * Set by doWork to the thread running the loop so stop() can interrupt it; it stays null until
   * doWork starts.
   */
  private Thread thread;
  /**
   * Volatile so the loop thread sees a stop() made from another thread at its next done check.
   */
  private volatile boolean shouldExit;
  
  public MapReduceRunningApplicationInfoFetcher(ReadOnlyServiceDescriptor service,                                         
                                                Duration runningApplicationQueuePollTimeout,
                                                YarnApplicationManager yarnApplicationManager,
                                                HttpConnectionConfigurator httpConnectionConfigurator,
                                                String name,
                                                RunningApplicationsQueue<MRRunningAppPollerInfo> appsQueue,
                                                PollingScmProxy scmProxy) {
    Preconditions.checkNotNull(service);
    // Only YARN services are accepted; httpConnectionConfigurator is the one argument not
    // null-checked.
    Preconditions.checkArgument("YARN".equals(service.getServiceType()));
    Preconditions.checkNotNull(runningApplicationQueuePollTimeout);
    Preconditions.checkNotNull(yarnApplicationManager);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(appsQueue);
    Preconditions.checkNotNull(scmProxy);
    
    this.service = service;
    this.yarnApplicationManager = yarnApplicationManager;
    this.runningApplicationQueuePollTimeout = runningApplicationQueuePollTimeout;
    this.httpConnectionConfigurator = httpConnectionConfigurator;
    this.name = name;
    this.appsQueue = appsQueue;
    this.scmProxy = scmProxy;
    thread = null;
    shouldExit = false;
  }
  
  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState) 
      throws Exception {
    THROTTLED_LOG.info("Running mr application info fetcher " + name + " starting.");
    
    // Recorded before the first done check, which requires it; if stop() ran before this point,
    // shouldExit is already true and the first pass exits without any interrupt.
    thread = Thread.currentThread();
    while (true) {
      // Reloaded on every pass so a deleted service is noticed on the next pass.
      ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();      
      if (done(descriptor)) {
        // notifyAll needs this object's monitor, hence the synchronized block; any thread waiting
        // on the fetcher wakes as the loop ends.
        synchronized(this) {
          notifyAll();
        }
        THROTTLED_LOG.info("Running mr application info fetcher " + name + " exited.");
        return null;
      }
      try {
        pollOneApp(descriptor);
      } catch (InterruptedException ex) {
        THROTTLED_LOG.info("Running mr application info fetcher " + name + " interrupted.");
        continue;
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Failed to poll for an mr application.", ex);
        continue;
      }
    }
  }
  
  @VisibleForTesting
  void pollOneApp(ReadOnlyScmDescriptorPlus descriptor) 
      throws InterruptedException, IOException {
    Preconditions.checkNotNull(descriptor);
    
    // Waits up to the timeout in milliseconds; null means nothing became due in that time, and the
    // pass ends without touching the queue. A zero Duration fails the queue's timeoutMs > 0 check.
    MRRunningAppPollerInfo mrApp = 
        appsQueue.getRunningApplicationToPoll(runningApplicationQueuePollTimeout.getMillis());
    if (null == mrApp) {
      return;
    }
    
    // Starts false so that any exception, including the null checks below, leads to removal in
    // finally.
    boolean polledSuccessfully = false;
    try {
      MapReduceApplicationMasterJobInfo jobInfo = retrieveJobInfo(mrApp, descriptor);
      Preconditions.checkNotNull(jobInfo);
      Preconditions.checkNotNull(jobInfo.job);
      
      yarnApplicationManager.updateExecutingApplication(service.getName(), mrApp.getApplicationId(), jobInfo);
      
      polledSuccessfully = true;     
    } catch (Exception ex) {
      THROTTLED_LOG.debug("Exception when polling " + mrApp.getApplicationId(), ex);
    } finally {
      // The application left the priority queue when it was handed out, so exactly one of these
      // calls settles it. Reschedule re-offers it with nextPoll set to now plus the queue's
      // frequency. Remove only drops its id, which frees a slot that updateRunningApplications may
      // fill again.
      if (polledSuccessfully) {
        appsQueue.rescheduleApplication(mrApp);
      } else {
        appsQueue.removeApplication(mrApp);
      }
    }
  }

  @VisibleForTesting
  protected boolean done(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);
    // done may only be called after doWork has recorded the thread.
    Preconditions.checkNotNull(thread);
    if (shouldExit) {
      return true;
    }
    if (wasServiceDeleted(descriptor)) {
      return true;
    }
    return false;
  }

  @VisibleForTesting
  protected boolean wasServiceDeleted(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);
    // The service counts as deleted when the descriptor's service map no longer holds its name.
    return null == descriptor.getServices().get(service.getName());
  }
  
  public void stop() {
    // Repeated calls return early, so only the first call logs and interrupts.
    if (shouldExit) {
      return;
    }
    THROTTLED_LOG.info("Notifying " + name + " to stop polling for running mr applications.");
    shouldExit = true;
    // The interrupt breaks a wait inside getRunningApplicationToPoll, so the loop reaches its done
    // check without waiting out the timeout.
    if (null != thread) {
      thread.interrupt();
    }
  }

  private MapReduceApplicationMasterJobInfo retrieveJobInfo(MRRunningAppPollerInfo mrApp,
                                                            ReadOnlyScmDescriptorPlus descriptor)
                                                                throws IOException {
    Preconditions.checkNotNull(mrApp);
    Preconditions.checkNotNull(descriptor);
    
    Instant start = Instant.now();
    // Read from the current descriptor on each call, so a change in secure web UI setting applies
    // to the next request.
    boolean secureWebUIEnabled = descriptor.isSecureWebUIEnabled(service);
    
    // Avoids a doubled slash when the tracking URL already ends with one.
    String optionalSlash = mrApp.getTrackingUrl().endsWith("/") ? "" : "/";
    // The job id comes from replacing application_ with job_ in the application id; String.replace
    // rewrites every occurrence.
    URL url = new URL(String.format(AM_JOB_INFO_URL_FORMAT, mrApp.getTrackingUrl(), optionalSlash,
        mrApp.getApplicationId().replace("application_", "job_")));
    
    InputStream is = null;
    try {
      is = getInputStream(url, secureWebUIEnabled, runningApplicationQueuePollTimeout, 
          httpConnectionConfigurator);
      
      MapReduceApplicationMasterJobInfo ret = createJobInfo(is, mrApp);
      // A Joda Duration with a null end runs to now, so this records the time taken to connect,
      // read and parse.
      ret.retrievalDuration = new Duration(start, null);
      ret.trackingUrl = mrApp.getTrackingUrl();
      return ret;
    } catch (IOException ex) {
      THROTTLED_LOG.debug("Could not retrieve application info from " + url.toString(), ex);
      throw ex;
    } finally {
      IOUtils.closeQuietly(is);
    }
 }

  private MapReduceApplicationMasterJobInfo createJobInfo(InputStream is, MRRunningAppPollerInfo mrApp) {
    ObjectMapper mapper = new ObjectMapper();
    
    try {
      return mapper.readValue(is, MapReduceApplicationMasterJobInfo.class);
    } catch (Exception e) {
      try {
        // Logs whatever the failed parse left unread in the stream; reading it can fail too, hence
        // the fallback that logs without the content.
        THROTTLED_LOG.debug("Failed to parse app " + mrApp.getApplicationId() + 
          " info from InputStream: {}", 
        IOUtils.toString(is), e);
      } catch (Exception ex) {
        THROTTLED_LOG.debug("Failed to parse app " + mrApp.getApplicationId() + 
            " info from InputStream", e);
      }
      // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in a
      // RuntimeException, which pollOneApp treats like any other failure.
      throw Throwables.propagate(e);
    }
  }

  @VisibleForTesting
  protected boolean getShouldExit() {
    return shouldExit;
  }
    
}
