/*
 * Wraps a one-thread scheduler as an EnterpriseService. startService schedules an empty task,
 * first after five minutes and then every hour. stopService shuts the scheduler down, and
 * reportState writes nothing.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;

import java.io.PrintWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a keep-alive task at a fixed periodic rate.
 */
public class KeepAliveService extends EnterpriseService {

  /**
   * One thread is enough because only a single periodic task is ever scheduled here.
   */
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
  private static Logger LOG = LoggerFactory.getLogger(KeepAliveService.class);

  public KeepAliveService() {
    super("KeepAliveService");
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    final Runnable keepAliveRunnable = new Runnable() {
      @Override
      public void run() {
        // currently a no-op
      }
    };

    try {
      // Both delays are converted from Joda durations to milliseconds, matching the TimeUnit
      // passed.
      executor.scheduleAtFixedRate(keepAliveRunnable,
          Duration.standardMinutes(5).getMillis(),
          Duration.standardHours(1).getMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      LOG.info("Error occurred when running keep alive service: ", e);
      // Any scheduling failure, such as rejection, is wrapped so the service framework sees the
      // start as failed.
      throw new EnterpriseServiceException(e);
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
  }

  @Override
  public void stopService() {
    // With the default policy of a scheduled pool, shutdown stops the periodic task from running
    // again.
    executor.shutdown();
  }

}
