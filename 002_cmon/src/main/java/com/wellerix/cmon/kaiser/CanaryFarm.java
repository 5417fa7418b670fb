package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide functionality for dealing with achieving consistency in the event
 * of external disasters -- for example, suppose that the API has wedged, or
 * some other component has failed, and is taking several minutes to timeout.
 * You would like to avoid:
 *
 * - The status of the system progressing rapidly out of the manager's view.
 *
 * - Uncontrollably launching thousands of requests, which gang up and
 *   overwhelm other services. Since we don't really know whether we will
 *   actually make progress, we should limit the number of outstanding
 *   requests somehow.
 *
 * You can use this class by constructing a key based on what you want to run
 * once and only once, and then launching a {@link Canary} on some
 * {@link CdhExecutor}. We limit how many canaries can be simultaneously
 * running, and if a canary is still running for the task when you ask to
 * launch it again, we don't launch it.
 *
 * @param <K> The key type. Should be equatable so that operations on it are
 *            consistent.
 */
public class CanaryFarm<K> {
  /**
   * Runs at most one canary per key on an executor and caps how many are tracked at once, so a
   * hung dependency cannot pile up requests.
   */
  private static final Logger LOG = LoggerFactory.getLogger(CanaryFarm.class);

  private final CdhExecutor executor;
  private final String name;
  private final ConcurrentMap<K, Canary> runningCanaries;
  private final int maxSize;

  /**
   * @param name A name for the farm. Used for debugging.
   * @param executor The executor to send everything into.
   * @param maxCanaries The limit on the number of canaries that may be
   *                    running simultaneously.
   */
  public CanaryFarm(String name, CdhExecutor executor, int maxCanaries) {
    this.name = name;
    this.executor = executor;
    this.maxSize = maxCanaries;
    runningCanaries = Maps.newConcurrentMap();
  }

  public int getNumInFlight() {
    return runningCanaries.size();
  }

  public synchronized boolean launch(final K key, final Canary canary) {
    // Uses ">", so up to maxSize + 1 canaries can be tracked. Finished canaries stay in the map
    // until their task removes them or the key is relaunched.
    if (runningCanaries.size() > maxSize) {
      LOG.warn("CanaryFarm " + name + " size limit reached");
      return false;
    }

    // The check and the replacement happen under the method's lock, so two launches for one key
    // cannot both start.
    Canary oldCanary = runningCanaries.get(key);

    if (oldCanary != null) {
      if (!oldCanary.isFinished()) {
        LOG.warn("Canary for " + key + " already running");

        // We want to "complain" here. Save the result of the running canary.
        // We don't want to repeat because that's out of control.

        oldCanary.saveResult();
        return false;
      }

      runningCanaries.remove(key);
    }

    runningCanaries.put(key, canary);
    try {
      executor.runTask(new Runnable() {
        @Override
        public void run() {
          canary.run();
          // Removing the key before saveResult lets a new launch for that key proceed while the
          // result is being saved.
          runningCanaries.remove(key);
          canary.saveResult();
        }
      });
    } catch (IOException e) {
      // On failure the canary never runs, so it is taken out of the map and false is returned.
      LOG.warn("Could not run canary for {}. Exception: {}", key, e);
      runningCanaries.remove(key, canary);
      return false;
    }
    return true;
  }
}
