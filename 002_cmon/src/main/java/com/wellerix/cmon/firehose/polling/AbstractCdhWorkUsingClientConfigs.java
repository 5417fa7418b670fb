package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Firehose abstract work definition
 * that uses client configs and handles bad configs.
 *
 * @param <T> - the type of data the task returns
 */
public abstract class AbstractCdhWorkUsingClientConfigs<T>
  extends AbstractFirehoseCdhWork<T> {

  private static final Logger LOG =
    LoggerFactory.getLogger(AbstractCdhWorkUsingClientConfigs.class);

  private static final ThrottlingLogger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Written on each doWork call and read through isLastRunSkipped(); no synchronization is
   * applied.
   */
  private boolean lastRunSkipped;
  private final ReadOnlyServiceDescriptor service;

  public AbstractCdhWorkUsingClientConfigs(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    this.service = service;
    this.lastRunSkipped = false;
  }

  /**
   * Skips the work if the service has bad client configs, otherwise
   * delegates to {@link #doWorkWithClientConfig}.
   */
  @Override
  public T doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState)
    throws Exception {
    // Recheck if the configs aren't bad yet.
    if(service.hasBadClientConfigs()) {
      // The flag is set before returning so isLastRunSkipped() reports this run; callers cannot
      // tell a skip from a null result by the return value alone.
      lastRunSkipped = true;
      // Throttled to one message per 15 minutes, since the check repeats on every scheduled run
      // while configs stay bad.
      THROTTLED_LOG.warn(String.format(
          "Work for service %s requires client config but has bad client configs, skipped.",
          this.getClass().getSimpleName() + service.getName()));
      // Null is the skip result for every T, so subclasses of Void-typed tasks and others alike
      // must tolerate it.
      return null;
    }

    // Reset before delegating, so a run that throws still counts as not skipped.
    lastRunSkipped = false;
    return doWorkWithClientConfig(hadoopConf, isNewClientState);
  }

  /**
   * This is the function that subclasses implement instead of doWork(...).
   *
   * The arguments are the same, but this function is guaranteed to not be
   * called if we have bad client configs.
   *
   * @param hadoopConf The client configs, already loaded.
   * @param isNewClientState If this task uses class threads to store client
   *  connections/state, this boolean will indicate if a new set of class
   *  threads have been created.
   * @return Task's result.
   */
  protected abstract T doWorkWithClientConfig(FirehoseClientConfiguration hadoopConf,
                                              boolean isNewClientState)
    throws Exception;

  /**
   * This function tells us if the work last run was skipped because of bad
   * client configuration.
   *
   * @return whether the last run was skipped or not.
   */
  public boolean isLastRunSkipped() {
    return lastRunSkipped;
  }

}
