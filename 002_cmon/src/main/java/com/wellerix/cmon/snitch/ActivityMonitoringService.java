/*
 * Keeps a concurrent map from activity ID to MonitoredActivity that processActivityUpdate fills
 * and run prunes. The base class is given the activity update interval. Per-service settings come
 * from the SCM descriptor through getServiceConfig, falling back to defaults. Parsed duration
 * rules are cached per rules text, and all slow-activity timers share one daemon thread.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the running MapReduce activities: an activity that runs longer than
 * the duration rules of its service allow, or that fails, is reported to the
 * event publisher, as the service's alert settings say. Finished activities
 * and those without updates for too long are dropped periodically.
 */
public class ActivityMonitoringService extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(ActivityMonitoringService.class);

  static final String FAILURE_ALERT_CONFIG = "firehose_activity_failure_alert";
  static final String SLOW_ALERT_CONFIG = "firehose_activity_slow_alert";
  static final String DURATION_RULES_CONFIG = "firehose_activity_duration_rules";

  private final ConfigurationFacade config;
  private final ActivityEventPublisher eventPublisher;
  private final PollingScmProxy scmProxy;
  /**
   * processActivityUpdate adds entries with putIfAbsent, so two first updates for one ID end up
   * sharing a single entry.
   */
  private final ConcurrentMap<String, MonitoredActivity> currentActivities =
      Maps.newConcurrentMap();
  /**
   * Keyed by the whole rules text, so services with identical rules share one parsed engine;
   * entries past getRuleEngineCacheSize may be evicted and are parsed again on the next lookup.
   */
  private final LoadingCache<String, ActivityDurationRuleEngine> ruleEngines;
  private final ScheduledExecutorService timerExecutor;

  public ActivityMonitoringService(ConfigurationFacade config,
      ActivityEventPublisher eventPublisher, PollingScmProxy scmProxy) {
    super(config.getActivityUpdateInterval(), "ActivityMonitoringService");
    this.config = config;
    this.eventPublisher = eventPublisher;
    this.scmProxy = scmProxy;
    this.ruleEngines = CacheBuilder.newBuilder()
        .maximumSize(config.getRuleEngineCacheSize())
        .build(new CacheLoader<String, ActivityDurationRuleEngine>() {
          @Override
          public ActivityDurationRuleEngine load(String rules) {
            return new ActivityDurationRuleEngine(rules);
          }
        });
    // Daemon threads do not keep the JVM alive, and with one thread the slow-activity callbacks
    // run one after another.
    this.timerExecutor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("ActivityTimer-%d").build());
  }

  /**
   * Applies a status update; the first update of an activity starts watching
   * it, with a timer if a duration rule of its service matches its name.
   */
  public void processActivityUpdate(MonitoredActivityUpdate update) {
    MonitoredActivity activity = currentActivities.get(update.getActivityID());
    if (activity == null) {
      String service = update.getServiceName();
      activity = new MonitoredActivity(eventPublisher, update.getActivityName(),
          update.getActivityID(), service,
          Boolean.parseBoolean(getServiceConfig(service, FAILURE_ALERT_CONFIG, "false")), null);
      // If another caller stored an activity first, that one is used and no second timer is set
      // up.
      MonitoredActivity prev = currentActivities.putIfAbsent(update.getActivityID(), activity);
      if (prev != null) {
        activity = prev;
      } else if (!MonitoredActivity.isExitState(update.getActivityStatus())
          && Boolean.parseBoolean(getServiceConfig(service, SLOW_ALERT_CONFIG, "false"))) {
        // Only a newly stored, still running activity of a service with slow alerts on gets a
        // timer; none is set when no rule gives a duration for the name.
        Duration maxDuration = ruleEngines.getUnchecked(
            getServiceConfig(service, DURATION_RULES_CONFIG, ""))
            .getMaxDuration(update.getActivityName());
        if (maxDuration != null) {
          activity.setDurationMonitor(
              newMonitoredActivityTimer(activity, maxDuration, timerExecutor));
        }
      }
    }
    try {
      // Every update, the first included, goes through here; a move out of a final status or back
      // to SUBMITTED is logged and dropped.
      activity.processActivityStatus(update);
    } catch (IllegalActivityStateException e) {
      LOG.warn("Ignoring activity update {}: {}", update, e.getMessage());
    }
  }

  private String getServiceConfig(String serviceName, String key, String defaultValue) {
    // Returns the default when the proxy is null, it has no descriptor, or the service name is
    // null or unknown.
    ReadOnlyScmDescriptorPlus descriptor = scmProxy == null ? null : scmProxy.getScmDescriptor();
    ReadOnlyServiceDescriptor service =
        descriptor == null || serviceName == null ? null : descriptor.getServices().get(serviceName);
    if (service == null) {
      return defaultValue;
    }
    return descriptor.getConfigForService(serviceName, service.getServiceType(),
        service.getServiceVersion(), key, defaultValue);
  }

  protected MonitoredActivityTimer newMonitoredActivityTimer(MonitoredActivity monitoredActivity,
      Duration maxDuration, ScheduledExecutorService timerExecutor) {
    return new MonitoredActivityTimer(monitoredActivity, maxDuration, timerExecutor);
  }

  /** Drops the activities that have finished. */
  @VisibleForTesting
  void cleanupExitedTasks() {
    for (Iterator<MonitoredActivity> it = currentActivities.values().iterator(); it.hasNext(); ) {
      // Finished activities already had their timer cancelled when they reached that status, so
      // none is cancelled here.
      if (MonitoredActivity.isExitState(it.next().getStatus())) {
        it.remove();
      }
    }
  }

  /** Drops the activities without an update for longer than the update interval. */
  @VisibleForTesting
  void cleanOldActivities(Instant now) {
    Duration interval = config.getActivityUpdateInterval();
    for (Iterator<MonitoredActivity> it = currentActivities.values().iterator(); it.hasNext(); ) {
      MonitoredActivity activity = it.next();
      // With a 10-minute interval, an activity last updated at minute 0 is dropped by the first
      // run after minute 10; its timer is cancelled first so it cannot later report the dropped
      // activity as slow.
      if (activity.getLastUpdate().plus(interval).isBefore(now)) {
        activity.cancelDurationMonitor();
        it.remove();
      }
    }
  }

  @Override
  public void run() {
    // Both sweeps run each period, and the current time is read once for the stale check.
    cleanupExitedTasks();
    cleanOldActivities(new Instant());
  }

  @VisibleForTesting
  Map<String, MonitoredActivity> getCurrentActivities() {
    // Returns the live map rather than a copy, so tests see the service's state as it changes.
    return currentActivities;
  }
}
