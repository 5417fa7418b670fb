/*
 * Runs polling work for one service through a per-task-name client (an executor plus its client
 * configuration) that is built once, cached and shared by later tasks with the same unique name.
 * The constructor looks up or builds that client, and runTask wraps the caller's work in
 * InstrumentedWork (and optionally an impersonation wrapper) before handing it to the executor.
 * Periodic tasks always run and feed duration histograms and error counters. Ad-hoc tasks run only
 * while a shared semaphore has a permit, which taskFinished later returns. updateCacheIfNeeded is
 * the other entry point: it compares descriptor fragment hashes with the last seen set and evicts
 * cached clients of services whose configs, version, overrides or impersonated user changed.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.util.ImpersonatingTaskWrapper;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.ThrowablesUtil;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a task that will run in a thread pool.
 * In order to make instances of this class cheaper, metrics are maintained and
 * managed separately from instances of this class.
 */
public class CdhTask {

  private static final Logger LOG = LoggerFactory.getLogger(CdhTask.class);
  // Throttle the warning logs to avoid generating too much logs
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(15));

  /**
   * Duration histograms keyed by unique task name; like every cache built by buildCache, an entry
   * is dropped once it goes unaccessed for the polling-state expiration time, and its size counter
   * then goes down.
   */
  private static final Cache<String, Histogram> UNIQUE_TASK_DURATION_HISTOGRAMS;
  private static final Counter UNIQUE_TASK_DURATION_HISTOGRAMS_SIZE_COUNTER = Metrics
      .newCounter(CdhTask.class, "uniqueTaskDurationHistogramsSize");
  /**
   * Duration histograms keyed by task type rather than by task name, so all tasks of one type
   * share a single histogram.
   */
  private static final Cache<CdhTaskType, Histogram> TASK_TYPE_DURATION_HISTOGRAMS;
  private static final Counter TASK_TYPE_DURATION_HISTOGRAMS_SIZE_COUNTER;
  /**
   * Error counters per unique task name, incremented only for periodic tasks by taskError.
   */
  private static final Cache<String, Counter> UNIQUE_TASK_ERROR_COUNTERS;
  private static final Counter UNIQUE_TASK_ERROR_COUNTERS_SIZE_COUNTER;

  /**
   * Counts, per cache key, how many times invalidateCacheForService evicted that client.
   */
  private static final Cache<String, Counter> UNIQUE_TASK_INVALIDATION_COUNTERS;
  private static final Counter UNIQUE_TASK_INVALIDATION_COUNTERS_SIZE_COUNTER;

  /**
   * Time from task construction until its preWork starts, i.e. how long it waited for the
   * executor.
   */
  private static final Histogram QUEUE_WAIT_TIME_HISTOGRAM;
  private static final Counter CLIENT_STATE_CACHE_SIZE;
  /**
   * Incremented each time an ad-hoc task is refused because no semaphore permit was free.
   */
  private static final Counter AD_HOC_CDHTASK_LIMIT_REACHED;

  static {
    UNIQUE_TASK_DURATION_HISTOGRAMS = buildCache(
        "Removed duration histogram for task: ",
        UNIQUE_TASK_DURATION_HISTOGRAMS_SIZE_COUNTER);
    TASK_TYPE_DURATION_HISTOGRAMS_SIZE_COUNTER = Metrics.newCounter(
        CdhTask.class, "taskTypeDurationHistogramsSize");
    TASK_TYPE_DURATION_HISTOGRAMS = buildCache(
        "Removed task type duration histogram for task type: ",
        TASK_TYPE_DURATION_HISTOGRAMS_SIZE_COUNTER);
    UNIQUE_TASK_ERROR_COUNTERS_SIZE_COUNTER = Metrics.newCounter(
        CdhTask.class, "uniqueTaskErrorCountersSize");
    UNIQUE_TASK_ERROR_COUNTERS = buildCache(
        "Removed error counter for task: ",
        UNIQUE_TASK_ERROR_COUNTERS_SIZE_COUNTER);
    QUEUE_WAIT_TIME_HISTOGRAM = Metrics.newHistogram(CdhTask.class,
        "queueWaitTimeDurationMs", true);

    UNIQUE_TASK_INVALIDATION_COUNTERS_SIZE_COUNTER = Metrics.newCounter(
        CdhTask.class, "uniqueTaskInvalidationCountersSize");
    UNIQUE_TASK_INVALIDATION_COUNTERS = buildCache(
        "Removed invalidataion counter for task: ",
        UNIQUE_TASK_INVALIDATION_COUNTERS_SIZE_COUNTER);
    CLIENT_STATE_CACHE_SIZE = Metrics.newCounter(CdhTask.class,
        "ClientStateCacheSize");
    AD_HOC_CDHTASK_LIMIT_REACHED = Metrics.newCounter(CdhTask.class,
        "adHocCdhTaskLimitReached");
  }

  /*
   * Client state per unique task name. Each client has its own executor,
   * which is disposed when the entry is removed from the cache.
   */
  // Visible for testing.
  @VisibleForTesting
  static final Cache<String, ClientState> CLIENT_CACHE = CacheBuilder
      .newBuilder()
      .expireAfterAccess(
          CMONConfiguration.getSingleton().getPollingStateExpirationTimeMs(),
          TimeUnit.MILLISECONDS)
      .removalListener(new RemovalListener<String, ClientState>() {
        // Guava calls this for every removal, whether from expiry, invalidate, invalidateAll or
        // cleanUp, so each evicted client's executor is disposed and the size counter incremented
        // in ClientStateFactory.call goes back down.
        @Override
        public void onRemoval(RemovalNotification<String, ClientState> notification) {
          notification.getValue().cleanup();
          CLIENT_STATE_CACHE_SIZE.dec();
        }
      }).build();

  /*
   * Limits the number of concurrently running ad-hoc (non-periodic) tasks.
   * When no permit is available, the task is not scheduled.
   */
  @VisibleForTesting
  public static final Semaphore adHocTaskSemaphore = new Semaphore(
      CMONConfiguration.getSingleton().getMaxAdHocConcurrentCdhTask());

  /**
   * True unless the task never got a permit; taskFinished reads it so that a refused ad-hoc task
   * does not return a permit it never took, which would let the semaphore grow past its configured
   * limit.
   */
  private boolean releaseNonPeriodicTaskSemaphore;

  /**
   * The removal listener logs the message followed by the key and decrements the caller's size
   * counter, pairing with the increment done wherever an entry is created.
   */
  private static <K, V> Cache<K, V> buildCache(final String removalMessage,
      final Counter cacheSizeCounter) {
    Preconditions.checkNotNull(removalMessage);
    Preconditions.checkNotNull(cacheSizeCounter);

    long histogramsExpirationTimeMs = CMONConfiguration.getSingleton()
        .getPollingStateExpirationTimeMs();
    return CacheBuilder.newBuilder()
        .expireAfterAccess(histogramsExpirationTimeMs, TimeUnit.MILLISECONDS)
        .removalListener(new RemovalListener<K, V>() {
          @Override
          public void onRemoval(RemovalNotification<K, V> notification) {
            LOG.info(removalMessage + notification.getKey());
            cacheSizeCounter.dec();
          }
        }).build();
  }

  /**
   * InstrumentedWork calls preWork, doWork and postWork in that order; runTask calls
   * getUserToImpersonate before any of them to decide whether to wrap the work.
   */
  public interface FirehoseCdhWork<T> {
    /**
     * This is called once before scheduling the doWork call.
     */
    void preWork(FirehoseClientConfiguration conf);

    /**
     * This is run in a thread pool
     */
    T doWork(FirehoseClientConfiguration conf, boolean newClientState)
        throws Exception;

    /**
     * This is called once after doWork has finished
     */
    void postWork(FirehoseClientConfiguration conf);

    /**
     * This returns the user to impersonate, or null if no impersonation should
     * be performed.
     */
    String getUserToImpersonate(FirehoseClientConfiguration conf);

    /**
     * This is invoked when there was a re-login failure during an impersonation
     * attempt. This is an error condition which needs to be reported.
     */
    void reloginFailureNotification(Throwable t);
  }

  /**
   * Non-static so each callback can reach the enclosing task's clientState, newClientState and
   * name; it adds metrics and logging around the caller's work before the executor sees it.
   */
  private class InstrumentedWork<T> implements CdhExecutor.Work<T> {
    private final FirehoseCdhWork<T> work;

    public InstrumentedWork(FirehoseCdhWork<T> cdhTask) {
      Preconditions.checkNotNull(cdhTask);
      work = cdhTask;
    }

    @Override
    public T doWork() throws Exception {
      try {
        // newClientState tells the work whether this task built the client, so it can do one-time
        // setup on a fresh executor.
        return work.doWork(clientState.conf, newClientState);
      } catch (Throwable ex) {
        // Warnings go through a logger throttled over a 15-minute window, so a task that fails
        // every poll does not flood the log; Throwables.propagate rethrows unchecked throwables as
        // they are and wraps checked ones in RuntimeException.
        THROTTLED_LOG.warn("Exception in doWork for task: " + name, ex);
        taskError();
        throw Throwables.propagate(ex);
      }
    }

    @Override
    public void preWork() {
      try {
        // Records the queue wait before the caller's preWork so that the wait does not include
        // time spent in preWork.
        taskStarting();
        work.preWork(clientState.conf);
      } catch (Throwable ex) {
        THROTTLED_LOG.warn("Exception in preWork for task: " + name, ex);
        taskError();
        // When preWork fails, the task is finished here, because the success path that finishes it
        // runs only from postWork; this ends the duration measurement and returns an ad-hoc
        // permit.
        taskFinished();
        throw Throwables.propagate(ex);
      }
    }

    @Override
    public void postWork() {
      try {
        work.postWork(clientState.conf);
      } catch (Throwable ex) {
        THROTTLED_LOG.warn("Exception in postWork for task: " + name, ex);
        taskError();
        throw Throwables.propagate(ex);
      } finally {
        // In finally so the duration is recorded and the ad-hoc permit is released even when
        // postWork throws.
        taskFinished();
      }
    }

    @Override
    public void reloginFailureNotification(Throwable t) {
      // Passed straight through, with no error counting.
      work.reloginFailureNotification(t);
    }
  }

  /**
   * The executor is created per cache entry and must be disposed once the entry leaves
   * CLIENT_CACHE, which the removal listener does through cleanup.
   */
  private static class ClientState {
    final CdhExecutor executor;
    final FirehoseClientConfiguration conf;

    private ClientState(CdhExecutor executor, FirehoseClientConfiguration conf) {
      Preconditions.checkNotNull(executor);
      Preconditions.checkNotNull(conf);
      this.executor = executor;
      this.conf = conf;
    }

    void cleanup() {
      executor.dispose();
    }
  }

  private static class ClientStateFactory implements Callable<ClientState> {
    /**
     * Set only after call() returns a client, so the constructor can tell whether this lookup
     * built the entry or found an existing one.
     */
    private boolean wasUsed;
    private final ReadOnlyServiceDescriptor service;
    private final ReadOnlyScmDescriptorPlus descriptor;
    private final CMONConfiguration config;
    private final CdhTaskType taskType;

    public ClientStateFactory(ReadOnlyServiceDescriptor service,
        ReadOnlyScmDescriptorPlus descriptor, CMONConfiguration config,
        CdhTaskType taskType) {
      Preconditions.checkNotNull(descriptor);
      Preconditions.checkNotNull(service);
      Preconditions.checkNotNull(config);
      Preconditions.checkNotNull(taskType);

      this.descriptor = descriptor;
      this.service = service;
      this.config = config;
      this.taskType = taskType;
      wasUsed = false;
    }

    @Override
    public ClientState call() throws Exception {
      // The size counter is incremented only after newClient succeeds; if it throws, nothing is
      // cached and the counter is unchanged.
      ClientState ret = newClient(service, descriptor, config);
      CLIENT_STATE_CACHE_SIZE.inc();
      wasUsed = true;
      return ret;
    }

    /**
     * Creates the client configuration and executor for the given service.
     */
    private ClientState newClient(ReadOnlyServiceDescriptor service,
        ReadOnlyScmDescriptorPlus descriptor, CMONConfiguration config)
        throws IOException {
      FirehoseClientConfiguration hadoopConf = new FirehoseClientConfiguration(
          descriptor, service.getName(), config);
      CdhVersion cdhVersion = CdhVersionUtils.getCdhClientVersionForService(
          service.getServiceType(), service.getServiceVersion());
      // The executor takes the CDH version derived from service type and version, a flag that is
      // true only for the service type "YARN", the principal and keytab values read from the
      // client configuration, and a thread-pool size looked up by the lowercased task type name
      // with the type's default as fallback.
      CdhExecutor executor = config
          .getExecutorFactory()
          .createExecutor(
              cdhVersion,
              service.getServiceType().equals("YARN"),
              hadoopConf,
              hadoopConf.getString(config
                  .getEnterpriseServicePrincipalKey()),
              hadoopConf.getString(config
                  .getEnterpriseServiceKeytabFileKey()),
              descriptor.getThreadPoolSizeForTask(service,
                  taskType.name().toLowerCase(),
                  taskType.getDefaultNumOfExectorThreads(),
                  "smon_derived_configs_safety_valve"));
      return new ClientState(executor, hadoopConf);
    }
  }

  /**
   * Returns the name that should be used for the specified tasks. This name is
   * based on the arguments, and can be used as a key to store task instances in
   * a structure. The returned name is unique unless two tasks of the same type
   * and against the same service share the context key.
   */
  public static String getUniqueName(CdhTaskType type, String serviceName,
      String contextKey) {
    // contextKey may be null; type and serviceName may not.
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(serviceName);

    // Example: service "svc", type T and context "ctx" give "svc_T_ctx", and a null context gives
    // "svc_T"; because the service name always comes first, invalidateCacheForService can find a
    // service's entries by prefix.
    if (null == contextKey) {
      return String.format("%s_%s", serviceName, type);
    }
    return String.format("%s_%s_%s", serviceName, type, contextKey);
  }

  private final Instant start;
  private Instant end;
  private final CdhTaskType type;
  private final String name;
  private final ReadOnlyServiceDescriptor service;
  /**
   * Shared with every other task with the same unique name until the cache entry is evicted.
   */
  private final ClientState clientState;
  private final boolean newClientState;

  /**
   * The descriptor and fragment hashes from the last update that changed anything; null until the
   * first updateCacheIfNeeded call and again after resetCache.
   */
  private static PollingScmProxy.DescriptorAndFragmentHashes cacheStateDescriptorAndHashes;

  public CdhTask(CdhTaskType type, String contextKey,
      ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus descriptor,
      CMONConfiguration config) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(config);

    this.type = type;
    this.service = service;
    this.releaseNonPeriodicTaskSemaphore = true;
    // Construction time is the start of both the queue-wait measurement and the task duration.
    start = Instant.now();
    end = null;
    name = getUniqueName(type, service.getName(), contextKey);
    try {
      ClientStateFactory factory = new ClientStateFactory(service, descriptor,
          config, type);
      // Taken on the class monitor, which updateCacheIfNeeded also holds, so a client cannot be
      // built while that method is invalidating entries.
      synchronized (CdhTask.class) {
        clientState = CLIENT_CACHE.get(name, factory);
      }
      // Read after the lock is released, which is fine because the factory is local to this call.
      newClientState = factory.wasUsed;
      if (newClientState) {
        if (config.getEnableCdhClientConfigurationLogging()) {
          THROTTLED_LOG.info("Created new client state for task " + name
              + ". Using configuration: {}", clientState.conf.asStringMap()
              .toString());
        } else {
          THROTTLED_LOG.info("Created new client state for task " + name
              + ". ");
        }
      }
      // Runs pending expirations now, and with them the removal listener that disposes expired
      // executors, instead of waiting for later cache activity.
      CLIENT_CACHE.cleanUp();
    } catch (ExecutionException ex) {
      // A failure in ClientStateFactory.call reaches here wrapped in ExecutionException and is
      // rethrown from its cause.
      throw ThrowablesUtil.propagateExecutionException(ex);
    }
  }

  public <T> Future<T> runTask(FirehoseCdhWork<T> cdhTask) throws IOException {
    return runTask(cdhTask, false);
  }

  /**
   * When impersonation applies, the impersonating wrapper is the outer layer, so InstrumentedWork
   * and its metrics run inside it.
   */
  public <T> Future<T> runTask(FirehoseCdhWork<T> cdhTask, boolean useRealUserToImpersonate) throws IOException {
    Preconditions.checkNotNull(cdhTask);
    CdhExecutor.Work<T> work = new InstrumentedWork<T>(cdhTask);
    // A null user means no impersonation, and the work runs as InstrumentedWork alone.
    if (null != cdhTask.getUserToImpersonate(getConfig())) {
      work = new ImpersonatingTaskWrapper(work,
          cdhTask.getUserToImpersonate(getConfig()), clientState.conf.isSecure(), useRealUserToImpersonate);
    }

    // Periodic tasks bypass the semaphore; they never take a permit and taskFinished never
    // releases one for them.
    if (getCdhTaskType().isPeriodic()) {
      return clientState.executor.runTask(work);
    }
    // tryAcquire does not block, so an ad-hoc task is either accepted now or refused; an acquired
    // permit is returned in taskFinished, from postWork or from a failed preWork.
    if (adHocTaskSemaphore.tryAcquire()) {
      return clientState.executor.runTask(work);
    }
    // we reached the ad-hoc limit
    abortNonPeriodicTaskTask();
    // abortNonPeriodicTaskTask has already finished the task, so the caller only needs to handle
    // this exception.
    throw new AdHocCdhTaskLimitReached(getName());
  }

  /**
   * Finishes a non-periodic task that could not acquire the semaphore, without
   * releasing a permit it never got.
   */
  private void abortNonPeriodicTaskTask() {
    // Cleared before taskFinished so that it skips the release for a permit this task never
    // acquired.
    this.releaseNonPeriodicTaskSemaphore = false;
    taskFinished();
    AD_HOC_CDHTASK_LIMIT_REACHED.inc();
    THROTTLED_LOG.warn("Reached concurrent ad-hoc polling"
        + " task limit of "
        + CMONConfiguration.getSingleton().getMaxAdHocConcurrentCdhTask()
        + ". Will not schedule task: {} to run.", getName());
  }

  public String getName() {
    return name;
  }

  public CdhTaskType getCdhTaskType() {
    return type;
  }

  public ReadOnlyServiceDescriptor getService() {
    return service;
  }

  @VisibleForTesting
  void taskStarting() {
    // Joda reads a null end instant as now, so this records the milliseconds from construction to
    // this call.
    QUEUE_WAIT_TIME_HISTOGRAM.update(new Duration(start, null).getMillis());
  }

  @VisibleForTesting
  void taskFinished() {
    // Finishing twice throws IllegalStateException, so each task must reach taskFinished exactly
    // once: from postWork, a failed preWork or the ad-hoc abort.
    Preconditions.checkState(isRunning());
    end = Instant.now();
    // Ad-hoc tasks only return their permit; no duration is recorded for them.
    if (!type.isPeriodic()) {
      if (this.releaseNonPeriodicTaskSemaphore) {
        adHocTaskSemaphore.release();
      }
    } else {
      // One duration feeds two histograms, the one shared by all tasks of this type and the one
      // for this unique task name.
      Duration duration = new Duration(start, end);
      updateHistogramForTask(type, TASK_TYPE_DURATION_HISTOGRAMS, duration,
          TASK_TYPE_DURATION_HISTOGRAMS_SIZE_COUNTER);
      updateHistogramForTask(name, UNIQUE_TASK_DURATION_HISTOGRAMS, duration,
          UNIQUE_TASK_DURATION_HISTOGRAMS_SIZE_COUNTER);
    }
  }

  @VisibleForTesting
  void taskError() {
    // Do not keep error metrics and stats for non-periodic ones
    if (!type.isPeriodic()) {
      // Returns before touching the counter cache, so failing ad-hoc tasks create no per-name
      // counters.
      return;
    }
    incCounter(this.name, "Errors", UNIQUE_TASK_ERROR_COUNTERS,
        UNIQUE_TASK_ERROR_COUNTERS_SIZE_COUNTER);
  }

  /**
   * The counter is named key plus suffix, e.g. key "svc_T" with suffix "Errors" gives
   * "svc_TErrors"; the size counter goes up only when the loader creates a counter, and the
   * buildCache listener brings it down on removal.
   */
  private static void incCounter(final String key, final String nameSuffix,
      final Cache<String, Counter> counters, final Counter countersSizeCounter) {
    try {
      Counter counter = counters.get(key, new Callable<Counter>() {
        @Override
        public Counter call() throws Exception {
          Counter ret = Metrics.newCounter(CdhTask.class, key + nameSuffix);
          countersSizeCounter.inc();
          return ret;
        }
      });
      counter.inc();
      // Runs pending expirations so stale counters and their size accounting are released
      // promptly.
      counters.cleanUp();
    } catch (ExecutionException ex) {
      // A loader failure is logged and this increment is lost; it is not rethrown to the task.
      THROTTLED_LOG.warn("Could not create counter for : " + key,
          ThrowablesUtil.getUnderlyingCause(ex));
    }
  }

  /**
   * Same pattern as incCounter, with histograms named from the key's toString plus "_DurationMs";
   * the key may be a task type or a task name.
   */
  private <K> void updateHistogramForTask(final K key,
      final Cache<K, Histogram> histograms, final Duration duration,
      final Counter histogramsSizeCounter) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(histograms);
    Preconditions.checkNotNull(histogramsSizeCounter);

    try {
      Histogram histo = histograms.get(key, new Callable<Histogram>() {
        @Override
        public Histogram call() throws Exception {
          Histogram ret = Metrics.newHistogram(CdhTask.class,
              key.toString() + "_DurationMs", true);
          histogramsSizeCounter.inc();
          return ret;
        }
      });
      histo.update(duration.getMillis());
      histograms.cleanUp();
    } catch (ExecutionException ex) {
      THROTTLED_LOG.warn("Could not create histogram for : " + key.toString(),
          ThrowablesUtil.getUnderlyingCause(ex));
    }
  }

  public Duration getDuration() {
    // While end is still null Joda reads it as now, so a running task reports its elapsed time so
    // far.
    return new Duration(start, end);
  }

  public boolean isRunning() {
    // end is set only by taskFinished, so a task counts as running from construction until it is
    // finished.
    return null == end;
  }

  public Instant getStartTime() {
    return start;
  }

  /**
   * This checks if we need to invalidate the cache.
   */
  public synchronized static void updateCacheIfNeeded(
      PollingScmProxy.DescriptorAndFragmentHashes descriptorAndFragmentHashes) {
    Preconditions.checkNotNull(descriptorAndFragmentHashes);
    // The first call only records a baseline and invalidates nothing, since there is nothing to
    // compare against yet.
    if (cacheStateDescriptorAndHashes == null) {
      cacheStateDescriptorAndHashes = descriptorAndFragmentHashes;
      return;
    }
    // Check if any fragment hash differs from the one seen at the last cache
    // update
    boolean descriptorChanged = false;
    // Stops at the first fragment whose hash differs; Objects.equal also counts a hash present on
    // one side and null on the other as a change.
    for (AbstractDescriptorFragment.FragmentName fragmentName : AbstractDescriptorFragment.FragmentName.values()) {
      String existingHash = cacheStateDescriptorAndHashes.fragmentHashes
          .get(fragmentName);
      String newHash = descriptorAndFragmentHashes.fragmentHashes
          .get(fragmentName);
      if (!Objects.equal(existingHash, newHash)) {
        descriptorChanged = true;
        break;
      }
    }

    // With no change the baseline is kept as it was, so later calls still compare against the last
    // update that changed something.
    if (!descriptorChanged) {
      return;
    }
    ReadOnlyScmDescriptorPlus newDescriptor = descriptorAndFragmentHashes.descriptorPlus;
    ReadOnlyScmDescriptorPlus oldDescriptor = cacheStateDescriptorAndHashes.descriptorPlus;

    // Only services present in the new descriptor and of a supported type are checked.
    for (ReadOnlyServiceDescriptor service : newDescriptor.getServices()
        .values()) {
      if (!CdhTaskType.SUPPORTED_SERVICE_TYPES.contains(service
          .getServiceType())) {
        continue;
      }
      // All four checks run for every such service, each able to evict the same keys; a later
      // check finds already-evicted keys gone and does nothing further for them.
      checkUserToImpersonate(newDescriptor, service, oldDescriptor);
      checkClientConfigs(newDescriptor, service, oldDescriptor);
      checkServiceVersion(newDescriptor, service, oldDescriptor);
      checkClientConfigOverrides(newDescriptor, service, oldDescriptor);

    }
    // The new descriptor becomes the baseline only after all services have been checked against
    // the old one.
    cacheStateDescriptorAndHashes = descriptorAndFragmentHashes;
    CLIENT_CACHE.cleanUp();
    // Resets the size counter to the cache's real entry count after cleanUp, so any drift between
    // increments and removal-listener decrements is corrected here.
    CLIENT_STATE_CACHE_SIZE.clear();
    CLIENT_STATE_CACHE_SIZE.inc(CLIENT_CACHE.size());
  }

  private static void checkClientConfigOverrides(
      ReadOnlyScmDescriptorPlus newDescriptor,
      ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus oldDescriptor) {
    Preconditions.checkNotNull(newDescriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(oldDescriptor);

    // Both lookups use the name, type and version of the service from the new descriptor, so only
    // the descriptor differs between them.
    String oldCliengConfigsOverrides = oldDescriptor.getConfigForService(
        service.getName(), service.getServiceType(),
        service.getServiceVersion(), "smon_client_config_overrides");
    String newCliengConfigsOverrides = newDescriptor.getConfigForService(
        service.getName(), service.getServiceType(),
        service.getServiceVersion(), "smon_client_config_overrides");
    // Any difference, including null on one side only, evicts every client of the service.
    if (!Objects.equal(oldCliengConfigsOverrides, newCliengConfigsOverrides)) {
      invalidateCacheForService(service, "smon client config overrides "
          + "are different.");
    }
  }

  private static void checkClientConfigs(ReadOnlyScmDescriptorPlus newDescriptor,
      ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus oldDescriptor) {
    Preconditions.checkNotNull(newDescriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(oldDescriptor);

    String serviceName = service.getName();
    ReadOnlyServiceDescriptor oldService = oldDescriptor.getServices().get(
        serviceName);

    ReadOnlyServiceDescriptor newService = newDescriptor.getServices().get(
        serviceName);
    // The order matters: a service with no old entry has no client to evict, and old bad configs
    // evict regardless of what the new descriptor holds.
    if (null == oldService) {
      // new service does not have an old entry, we are fine
      return;
    }
    if (oldService.hasBadClientConfigs()) {
      // we always clean up cache for a service with bad client configs
      invalidateCacheForService(oldService,
          "clean up old service with bad client configs.");
      return;
    }
    if (null == newService) {
      // we need to clean up the oldService with good client config and
      // service is deleted
      invalidateCacheForService(oldService,
          "service not exists in new descriptor.");
      return;
    }
    if (newService.hasBadClientConfigs()) {
      invalidateCacheForService(oldService,
          "service in new descriptor does not have good client configs.");
      return;
    }
    // The client configs arrive as zip archives; when both are missing nothing changed, and when
    // only one is missing the cache is invalidated.
    byte[] oldClientConfigsZip = oldDescriptor
        .getClientConfigForService(serviceName);
    byte[] newClientConfigsZip = newDescriptor
        .getClientConfigForService(serviceName);
    if (null == oldClientConfigsZip && null == newClientConfigsZip) {
      // we are fine here
      return;
    }
    if (null == oldClientConfigsZip) {
      invalidateCacheForService(oldService, "old client configs is null.");
      return;
    }
    if (null == newClientConfigsZip) {
      invalidateCacheForService(oldService, "new client configs is null.");
      return;
    }
    // Files are compared in three steps: client-config files removed, then added, then changed
    // content of the old files that HadoopConfiguration counts as client config, evicting on the
    // first difference found.
    try {
      Map<String, String> oldFiles = ZipUtil.unzip(oldClientConfigsZip);
      Map<String, String> newFiles = ZipUtil.unzip(newClientConfigsZip);
      // check if no config file has been removed
      if (checkFileDifference(oldFiles.keySet(), newFiles.keySet())) {
        invalidateCacheForService(oldService, "new client configs (file removed)");
        return;
      }
      // check if no config file has been added
      if (checkFileDifference(newFiles.keySet(), oldFiles.keySet())) {
        invalidateCacheForService(oldService, "new client configs (file added)");
        return;
      }
      // for each of the hadoop client config files, their content should have
      // not changed
      for (Map.Entry<String, String> entry : oldFiles.entrySet()) {
        // Files outside the client config are ignored, so a change to them alone does not evict
        // the client.
        if (!HadoopConfiguration.isFilePartOfClientConfig(entry.getKey()))
          // skip the file other than client config
          continue;
        // A file missing from the new map yields null and counts as different, although the
        // removed-file check above normally catches that case first.
        if (!Objects.equal(entry.getValue(), newFiles.get(entry.getKey()))) {
          invalidateCacheForService(oldService, "new different client configs");
          return;
        }
      }
    } catch (IOException ex) {
      // An archive that cannot be unzipped is treated as a change, so the service's clients are
      // evicted and rebuilt.
      THROTTLED_LOG.warn("Could not unzip client configs for service "
          + serviceName + ". Invalidating cache.", ex);
      invalidateCacheForService(oldService, "bad client configs");
    }
  }

  /**
   * Returns true if set1 contains a client config file that is not in set2.
   */
  private static boolean checkFileDifference(final Set<String> set1,
      final Set<String> set2) {
    Preconditions.checkNotNull(set1);
    Preconditions.checkNotNull(set2);

    // Sets.difference is a view of the files in set1 but not set2; the result is true only if one
    // of them passes isFilePartOfClientConfig, so extra non-client files do not count as a
    // difference.
    Set<String> differentFiles = Sets.difference(set1, set2);
    // if there is at least one file in client configs between the two sets that
    // can generate hadoop configuration, then we consider there is a difference
    for (String fileName : differentFiles) {
      if (!HadoopConfiguration.isFilePartOfClientConfig(fileName))
        continue;
      return true;
    }
    return false;
  }

  /**
   * Invalidates the cache for the service if its version changed.
   */
  private static void checkServiceVersion(ReadOnlyScmDescriptorPlus newDescriptor,
      ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus oldDescriptor) {
    Preconditions.checkNotNull(newDescriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(oldDescriptor);

    ReadOnlyServiceDescriptor oldService = oldDescriptor.getServices().get(
        service.getName());
    if (null == oldService) {
      // we just created this service, nothing else to do
      return;
    }
    // Compares the version from the old descriptor with the one from the new; any inequality is
    // taken as an upgrade and evicts the service's clients.
    if (oldService.getServiceVersion().equals(service.getServiceVersion())) {
      // we are fine here, the service did not upgrade
      return;
    }
    // the service got upgraded and thus we need to update the client cache
    invalidateCacheForService(service, "new service version. old: "
        + oldService.getServiceVersion() + " new: "
        + service.getServiceVersion());
  }

  private static void checkUserToImpersonate(ReadOnlyScmDescriptorPlus newDescriptor,
      ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus oldDescriptor) {
    Preconditions.checkNotNull(newDescriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(oldDescriptor);

    ReadOnlyServiceDescriptor oldService = oldDescriptor.getServices().get(
        service.getName());
    if (null == oldService) {
      // we just created this service, nothing else to do
      return;
    }
    String oldUserToImpersonate = oldDescriptor
        .getUserToImpersonateForService(oldService.getName());
    String newUserToImpersonate = newDescriptor
        .getUserToImpersonateForService(oldService.getName());
    // Objects.equal treats two nulls as equal, so a service that never impersonates keeps its
    // cached client.
    if (Objects.equal(oldUserToImpersonate, newUserToImpersonate)) {
      // we are fine here, the user to impersonate did not change
      return;
    }
    // the user to impersonate changed and need to update the cache
    invalidateCacheForService(service, "new user to impersonate. old: "
        + oldUserToImpersonate + " new: " + newUserToImpersonate);
  }

  /**
   * Removes all the cache entries for all the tasks for the given service
   */
  private static void invalidateCacheForService(ReadOnlyServiceDescriptor service,
      final String reason) {
    Preconditions.checkNotNull(service);

    // Matches by prefix, so every key beginning with the service name is evicted, one key for each
    // task type and context built for that service.
    for (String key : CLIENT_CACHE.asMap().keySet()) {
      if (!key.startsWith(service.getName()))
        continue;
      THROTTLED_LOG.info("Invalidating cache for " + key + ". Reason: "
          + reason);
      // cleanup is done in the removal listener
      CLIENT_CACHE.invalidate(key);
      // Counted per evicted key, so a service with several cached tasks adds one invalidation to
      // each of their counters.
      incCounter(key, "invalidations",
          UNIQUE_TASK_INVALIDATION_COUNTERS,
          UNIQUE_TASK_INVALIDATION_COUNTERS_SIZE_COUNTER);
    }
  }

  // Visible for testing
  public FirehoseClientConfiguration getConfig() {
    // Returns the configuration of the shared cached client, not a copy made for this task.
    return clientState.conf;
  }

  /**
   * Resets the underlying cache used by this class.
   */
  @VisibleForTesting
  public static void resetCache() {
    // invalidateAll runs the removal listener for every entry, so executors are disposed and the
    // size counter is decremented.
    CLIENT_CACHE.invalidateAll();
    // With the baseline cleared, the next updateCacheIfNeeded call only records the new
    // descriptor.
    cacheStateDescriptorAndHashes = null;
  }
}
