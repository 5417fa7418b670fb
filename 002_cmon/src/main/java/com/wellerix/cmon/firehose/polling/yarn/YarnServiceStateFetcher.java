package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.cdhclient.common.yarn.QueueMetricsMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerMetrics;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerMetricsWrapper;
import com.wellerix.cmf.cdhclient.common.yarn.SchedulerType;
import com.wellerix.cmf.cdhclient.common.yarn.SchedulerTypeInfoWrapper;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.HttpBasedJMXJsonInfoRetriever;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that fetches the state related to YARN which is exposed through the
 * ResourceManager's REST API. The YARN state consists of:
 * <ul>
 * <li>The status of each ResourceManager in the service
 * <li>Information about each queue
 * <li>Information from the ResourceManager about each NodeManager.
 * </ul>
 */
public class YarnServiceStateFetcher extends AbstractYarnWork {
  private static final Logger LOG =
      LoggerFactory.getLogger(YarnServiceStateFetcher.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  private final YarnServiceState serviceStatus;
  private final Duration timeout;
  private final HttpConnectionConfigurator httpConnectionConfigurator;

  private Instant instant = null;

  /**
   * Constructor.
   * <p>
   * @param yarnService YARN service.
   * @param descriptor SCM descriptor for the cluster.
   * @param config the management server's configuration.
   * @param tstore Time Series Store where the updated YARN state will be
   *          flushed to.
   * @param httpConnectionConfigurator connection configurator.
   */
  public YarnServiceStateFetcher(ReadOnlyServiceDescriptor yarnService,
                                 ReadOnlyScmDescriptorPlus descriptor,
                                 CMONConfiguration config,
                                 TimeSeriesStore tstore,
                                 HttpConnectionConfigurator httpConnectionConfigurator) {
    Preconditions.checkNotNull(yarnService);
    Preconditions.checkArgument("YARN".equals(yarnService.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(tstore);
    this.service = yarnService;
    this.descriptor = descriptor;
    this.tstore = tstore;
    this.serviceStatus = new YarnServiceState(descriptor, service);
    this.timeout = config.getResourceManagerRestTimeout();
    this.httpConnectionConfigurator = httpConnectionConfigurator;
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConfig, boolean isNewClientState) throws Exception {

    instant = new Instant();

    boolean secureWebUIEnabled = descriptor.isSecureWebUIEnabled(service);
    ReadOnlyRoleDescriptor activeResourceManager = null;
    // Record the HA state of each ResourceManager
    Map<ReadOnlyRoleDescriptor,ResourceManagerHAState> resourceManagerStates =
        Maps.newHashMap();
    // Each ResourceManager is probed on its own, so every one gets a map entry even when its state
    // can't be read. If more than one reports ACTIVE, the last one in iteration order wins.
    for (ReadOnlyRoleDescriptor resourceManager :
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "RESOURCEMANAGER")) {
      ResourceManagerHAState haState =
          safeGetHAState(descriptor, resourceManager, secureWebUIEnabled,
              timeout, httpConnectionConfigurator);
      if (haState == ResourceManagerHAState.ACTIVE) {
        activeResourceManager = resourceManager;
      }
      resourceManagerStates.put(resourceManager, haState);
    }
    // The ResourceManager states are recorded before the early returns below, so postWork still
    // persists them when no active ResourceManager is found.
    serviceStatus.updateResourceManagers(descriptor, resourceManagerStates);
    // An empty map means the service has no RESOURCEMANAGER roles, not that they failed to
    // respond. This case is logged at warn, while a missing active instance is only logged at
    // info.
    if (resourceManagerStates.isEmpty()) {
      THROTTLED_LOG.warn("Could not find a ResourceManager in " + service.getName());
      return null;
    } else if (activeResourceManager == null) {
      // Without an active ResourceManager there is nothing more to fetch.
      THROTTLED_LOG.info("Could not find an active ResourceManager in " + service.getName());
      return null;
    }

    // The nodes fetch and the queue fetch are in separate try blocks, so an IOException in one
    // does not prevent the other. RuntimeExceptions, such as an unresolvable URL, are not caught
    // and end doWork.
    try {
      // The startup tolerance is that of the active ResourceManager. The 5L is the fallback number
      // of minutes passed along with the config name.
      boolean isInStartupTolerance = descriptor.inStartupTolerance(activeResourceManager,
              "resourcemanager_startup_tolerance_minutes",
              5L);
      ResourceManagerMetrics nodesInfo = getNodeManagersInfo(activeResourceManager, secureWebUIEnabled);
      serviceStatus.updateNodeMangersInfo(nodesInfo, isInStartupTolerance);
    } catch (IOException e) {
      // Log the failure with throttling and carry on
      THROTTLED_LOG.warn("Could not determine NodeManager node info for service " + service.getName(), e);
    }

    try {
      YarnServiceState.QueueMetricsInfo queueMetrics = getQueueMetricsInfo(secureWebUIEnabled, activeResourceManager);
      serviceStatus.addQueueMetrics(queueMetrics);
    } catch (IOException e) {
      // Log the failure with throttling and carry on
      THROTTLED_LOG.warn("Could not retrieve queue metrics for service " + service.getName(), e);
    }

    return null;
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConfig) {
    // postWork can run without doWork having set the timestamp, so it falls back to the current
    // time rather than persisting with a null instant.
    if (instant == null) {
      instant = new Instant();
    }
    // Persisting always happens, even after an early return or a failed fetch, so whatever state
    // was gathered is flushed.
    serviceStatus.persist(tstore, instant);
  }

  private YarnServiceState.QueueMetricsInfo getQueueMetricsInfo(boolean secureWebUIEnabled,
      ReadOnlyRoleDescriptor resourceManager) throws IOException {
    // Queue metrics come from the JMX of the given (active) ResourceManager.
    Set<QueueMetricsMXBeanWrapper> queueMetrics =
        getQueueMetricBeans(resourceManager, secureWebUIEnabled);
    // Retrieve the scheduler type. This will let us know if we're in a fair scheduler
    // configuration or not.
    SchedulerType schedulerType = getSchedulerType(resourceManager,
        secureWebUIEnabled);
    // The queue metrics are tagged with the scheduler type so that consumers can tell
    // fair-scheduler queues from the others.
    return new YarnServiceState.QueueMetricsInfo(schedulerType.toString(),
        resourceManager.getServiceName(), queueMetrics);
  }

  // Open the ResourceManager's JMX REST API to get a list of all QueueMetricsMXBean
  // wrappers.
  private Set<QueueMetricsMXBeanWrapper> getQueueMetricBeans(
      ReadOnlyRoleDescriptor resourceManager, boolean secureWebUIEnabled) throws IOException {
    URL jmxUrl = descriptor.getResourceManagerWebServerUrlEndpoint(resourceManager,
        "/jmx");

    // A null URL is an unresolvable endpoint, not a transient failure. It is thrown unchecked so
    // the caller's IOException handling does not swallow it.
    if (null == jmxUrl) {
      throw new RuntimeException("Cannot determine jmx url for " +
          resourceManager.getName());
    }

    HttpBasedJMXJsonInfoRetriever jmxRetriever =
        new HttpBasedJMXJsonInfoRetriever(jmxUrl, secureWebUIEnabled, httpConnectionConfigurator);
    Map<String, String> beanMap = jmxRetriever.getMBeansByDomain("Hadoop",
        timeout.getMillis());
    Set<QueueMetricsMXBeanWrapper> queueMetrics = Sets.newHashSet();
    for (Map.Entry<String, String> entry : beanMap.entrySet()) {
      // The keys start with an escaped quote, so the match includes the leading double quote.
      // Beans that are not QueueMetrics are skipped.
      if (entry.getKey().startsWith("\"Hadoop:service=ResourceManager,name=QueueMetrics")) {
        // JSON string should hold *one QueueMetricsMXBean* bean for *one* queue
        QueueMetricsMXBeanWrapper wrapper =
            QueueMetricsMXBeanWrapper.create(entry.getValue());
        // A bean that can't be wrapped is dropped, and the rest are still reported.
        if (wrapper == null) {
          continue;
        }
        queueMetrics.add(wrapper);
      }
    }

    return queueMetrics;
  }

  // Ask the scheduler endpoint for the scheduler type, falling back to the
  // type configured in the descriptor if the endpoint can't be read.
  private SchedulerType getSchedulerType(ReadOnlyRoleDescriptor resourceManager,
      boolean secureWebUIEnabled) throws IOException {
    // The descriptor's scheduler type is resolved first so that it is ready as a fallback. An
    // unknown or null class name fails the whole call before any HTTP request is made.
    String typeString = descriptor.getConfigForRole(resourceManager.getName(),
        service.getServiceType(), resourceManager.getRoleType(), service.getServiceVersion(),
            "yarn_resourcemanager_scheduler_class");
    SchedulerType typeFromDescriptor;
    if ("org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler".equals(typeString)) {
      typeFromDescriptor = SchedulerType.FAIR;
    } else if ("org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler".equals(typeString)) {
      typeFromDescriptor = SchedulerType.FIFO;
    } else if ("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler".equals(typeString)) {
      typeFromDescriptor = SchedulerType.CAPACITY;
    } else {
      throw new RuntimeException("Cannot determine scheduler type in the descriptor: " + typeString);
    }

    URL schedulerUrl = descriptor.getResourceManagerWebServerUrlEndpoint(resourceManager,
        "/ws/v1/cluster/scheduler");
    if (null == schedulerUrl) {
      throw new RuntimeException("Cannot determine scheduler url for " +
          resourceManager.getName());
    }
    // A null stream is passed to closeQuietly if opening fails, and that call tolerates null.
    InputStream is = null;
    try {
      is = getInputStream(schedulerUrl, secureWebUIEnabled, timeout, httpConnectionConfigurator);
      SchedulerTypeInfoWrapper wrapper =
          SchedulerTypeInfoWrapper.create(is);
      // A parse failure is turned into an IOException so it takes the same fallback path as a read
      // failure.
      if (wrapper == null) {
        throw new IOException("Could not parse JSON for URL: " + schedulerUrl.toString());
      }
      return wrapper.getSchedulerType();
    } catch (IOException e) {
      // Fall back to the scheduler type from the descriptor.
      THROTTLED_LOG.info("Could not read scheduler information from the ResourceManager. This is expected " +
              "in some situations. Assuming the scheduler type is that currently configured in the management " +
              "server (" + typeFromDescriptor.toString() + ").");
      return typeFromDescriptor;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  // Read the ResourceManager's cluster/nodes REST endpoint and return the
  // ResourceManagerMetrics that its JSON represents.
  private ResourceManagerMetrics getNodeManagersInfo(ReadOnlyRoleDescriptor activeResourceManager,
      boolean secureWebUIEnabled) throws IOException {
    // Generate the REST url
    URL nodesUrl = descriptor.getResourceManagerWebServerUrlEndpoint(activeResourceManager,
        "/ws/v1/cluster/nodes");
    // This is unchecked for the same reason as the JMX URL, so the caller's IOException catch does
    // not absorb it.
    if (null == nodesUrl) {
      throw new RuntimeException("Cannot determine nodes url for " +
          activeResourceManager.getName());
    }

    // Open a connection to the endpoint
    InputStream is = null;
    try {
      is = getInputStream(nodesUrl, secureWebUIEnabled, timeout, httpConnectionConfigurator);
      // Get the resource managers' metrics
      ResourceManagerMetricsWrapper wrapper =
          ResourceManagerMetricsWrapper.create(is);
      // The IOException from a parse failure reaches doWork, which logs it and skips the
      // NodeManager update for this round.
      if (wrapper == null) {
        throw new IOException("Could not parse JSON for URL: " + nodesUrl.toString());
      }
      return wrapper.metrics;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
}
