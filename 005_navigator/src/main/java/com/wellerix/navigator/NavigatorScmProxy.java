/*
 * Polls CM on a single daemon thread and pushes per-service audit settings to the IPC server.
 * start schedules a task that calls updateAuditEventTrackers and then updateAuditEventFilters.
 * Each of these fetches a config parameter for every service of every cluster through a fresh
 * CmApiClient and compares the result with the last map it applied. Only when they differ does it
 * hand the new map to the IPC server's tracker or filter holder. Tracker values are parsed as JSON
 * into TrackerConfig objects, while filter values are passed on as raw strings, plus one extra
 * entry from the NAVIGATORMETASERVER role. getInstance hands out a single shared instance, whose
 * trust settings are fixed when it is built.
 */
package com.wellerix.navigator;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread to poll SCM and get the trackers/filters configurations.
 */
class NavigatorScmProxy {
  private static Logger LOG =
      LoggerFactory.getLogger(NavigatorScmProxy.class);

  private final NavigatorIPCImpl ipcServer;
  private final NavigatorOptions options;
  /**
   * These are the last maps applied to the IPC server, keyed by service. They are null until the
   * first successful poll, so the first poll always applies its result, even an empty one. Only
   * the poll task reads or writes them.
   */
  private Map<ServiceInfo, String> trackers;
  private Map<ServiceInfo, String> filters;
  private ScheduledExecutorService pollCmExecutor = null;

  /**
   * This stays null when certificate validation is enabled and no client trust store is
   * configured, and that null is then passed to every CmApiClient.
   */
  private TrustManagerProvider trustManagerProvider = null;
  private static NavigatorScmProxy instance = null;

  /**
   * Returns the shared instance, creating it on first use.
   */
  public synchronized static NavigatorScmProxy
      getInstance(NavigatorOptions opts, NavigatorIPCImpl ipcServer) {
    // The instance is created lazily under synchronization. The first caller's options and IPC
    // server are kept, and later calls get that instance whatever arguments they pass.
    if (instance == null) {
      instance = new NavigatorScmProxy(opts, ipcServer);
    }
    return instance;
  }

  private NavigatorScmProxy(NavigatorOptions opts, NavigatorIPCImpl ipcServer) {
    this.options = opts;
    this.ipcServer = ipcServer;
    // Disabled validation takes precedence over a configured trust store, and the accept-all
    // manager takes any server certificate.
    if (options.isCertValidationDisabled()) {
      TrustManager[] trustManagers = new TrustManager[] {
        new NavServerUtil.AcceptAllTrustManager()
      };
      trustManagerProvider = new TrustManagerProvider(trustManagers);
    } else if (options.isClientTrustStoreConfigured()) {
      SSLFactory configurator = new SSLFactory(SSLFactory.Mode.CLIENT,
          options.getSSLConfig());
        try {
          // A failure to load the keystores is rethrown unchecked, so construction fails instead
          // of continuing without trust managers.
          configurator.init();
        } catch (GeneralSecurityException| IOException e) {
          Throwables.propagate(e);
        }
      trustManagerProvider = new TrustManagerProvider(
          configurator.getKeystoresFactory().getTrustManagers());
    }
  }

  public void start() {
      // The thread is a daemon, so it does not keep the JVM alive on its own.
      pollCmExecutor = Executors.newSingleThreadScheduledExecutor(
          new ThreadFactoryBuilder().setDaemon(true).setNameFormat(
              "CMPollThread")
              .build());
      // An initial delay of 0 runs the first poll at once. With a fixed delay, each next run
      // starts scmPollPeriodMs after the previous one ends, so a slow CM call pushes later polls
      // back instead of overlapping them. Trackers are always updated before filters.
      pollCmExecutor.scheduleWithFixedDelay(new Runnable() {
          @Override
          public void run() {
            try {
              updateAuditEventTrackers();
              updateAuditEventFilters();
            } catch (IOException e) {
              LOG.error("Unable to get information from Cloudera Manager.", e);
            }
          }
        }, 0, options.scmPollPeriodMs, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    if (pollCmExecutor != null) {
      // shutdownNow interrupts a poll in progress. Clearing the field makes a second stop a no-op
      // and lets start build a new executor.
      pollCmExecutor.shutdownNow();
      pollCmExecutor = null;
    }
  }

  /**
   * This is the key for the config maps. equals and hashCode cover both type and name and are
   * null-safe, so Map.equals in the update methods notices any added, removed or renamed service.
   */
  static public class ServiceInfo {
    private final String serviceType;
    private final String serviceName;

    public ServiceInfo(String serviceType, String serviceName) {
      this.serviceType = serviceType;
      this.serviceName = serviceName;
    }

    public String getServiceType() {
      return serviceType;
    }

    public String getServiceName() {
      return serviceName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Because the comparison uses getClass, a subclass instance never equals a ServiceInfo.
      if (o == null || getClass() != o.getClass()) return false;

      ServiceInfo that = (ServiceInfo) o;

      return Objects.equal(this.getServiceType(), that.getServiceType()) &&
          Objects.equal(this.getServiceName(), that.getServiceName());
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(getServiceType(), getServiceName());
    }

    @Override
    public String toString() {
      return "['" + serviceType + "', '" + serviceName + "']";
    }
  }

  /**
   * Get the given configs for all services in the cluster.
   * @param paramName name of the service config parameter
   * @return map of the configs by ServiceInfo
   * @throws IOException if the CM API client cannot be created
   */
  private Map<ServiceInfo, String> getConfigs(String paramName)
      throws IOException {
    Map<ServiceInfo, String> configs = Maps.newHashMap();

    // Each call gets a new client, which is closed in the finally block even when a CM call
    // throws; one poll therefore opens three clients.
    CmApiClient apiClient = getCmApiClient();
    try {
      // Get all the clusters
      Collection<ApiCluster> clusters = apiClient.getClusters();
      for (ApiCluster cluster : clusters) {
        // Get all the services
        Collection<ApiService> services = apiClient.getServices(cluster);
        for (ApiService service : services) {
          // Get the requested config
          String configValue = apiClient.getServiceConfig(service, paramName);
          // Services whose value is null or empty get no entry, so clearing the parameter in CM
          // removes that service from the map. A service with the same type and name in two
          // clusters maps to one key, and the later cluster's value wins.
          if (!Strings.isNullOrEmpty(configValue)) {
            ServiceInfo key = new ServiceInfo(service.getType(), service.getName());
            configs.put(key, configValue);
          }
        }
      }
    } finally {
      apiClient.close();
    }
    return configs;
  }

  /**
   * Get the given configs from the NavigatorMetaServer role.
   * @param paramName name of the role config parameter
   * @return map of the configs by ServiceInfo
   * @throws IOException if the CM API client cannot be created
   */
  private Map<ServiceInfo, String> getNavMetaServerConfigs(String paramName)
      throws IOException {
    Map<ServiceInfo, String> configs = Maps.newHashMap();

    CmApiClient apiClient = getCmApiClient();
    try {
      // The management role is looked up by its type string, and its value is stored under the
      // fixed key ('NAVMS', 'Navigator').
      ApiRole role = apiClient.getMgmtRoleByType("NAVIGATORMETASERVER");
      String configValue = apiClient.getRoleConfig(role, paramName);
      if (!Strings.isNullOrEmpty(configValue)) {
        // Reuse the serviceInfo object so we can use the code for services to
        // update
        ServiceInfo key = new ServiceInfo("NAVMS", "Navigator");
        configs.put(key, configValue);
      }
    } finally {
      apiClient.close();
    }
    return configs;
  }

  private void updateAuditEventTrackers() throws IOException {
    Map<ServiceInfo, String> newTrackers;
    try {
      // Any failure to fetch leaves trackers as they were, and the IPC server keeps its current
      // trackers until a later poll succeeds.
      newTrackers = getConfigs(
          "navigator_event_tracker");
    } catch (Exception e) {
      return;
    }
    if (!newTrackers.equals(trackers)) {
      LOG.info("New cluster configuration, updating event trackers.");
      Map<String, TrackerConfig> newTrackerConfigs = Maps
          .newHashMap();
      // Create the TrackerConfig objects
      for (Map.Entry<ServiceInfo, String> entry : newTrackers.entrySet()) {
        TrackerConfig config;
        try {
          ObjectMapper mapper = new ObjectMapper();
          // A parse failure drops only that service. The raw map is still recorded below, so a bad
          // value is not parsed again until some value in the map changes.
          config = mapper.readValue(entry.getValue(), TrackerConfig.class);
        } catch (Exception e) {
          LOG.warn("Invalid tracker config for service " + entry.getKey(), e);
          continue;
        }
        // Tracker configs are keyed by service name only, without the type.
        newTrackerConfigs.put(entry.getKey().getServiceName(), config);
        LOG.info("New tracker config for service " + entry.getKey());
      }
      LOG.info("Number of trackers " + newTrackerConfigs.size());
      this.ipcServer.getAuditEventTracker().setTrackers(newTrackerConfigs);
      // This is recorded after setTrackers, so if that call throws, the change is seen again and
      // retried on the next poll.
      trackers = newTrackers;
    } 
  }

  private void updateAuditEventFilters() throws IOException {
    Map<ServiceInfo, String> newFilters;
    try {

      newFilters = getConfigs(
          "navigator_audit_event_filter");
      // The metaserver entry is added after the service entries, so it replaces a service entry
      // with the same key.
      newFilters.putAll(getNavMetaServerConfigs(
          "navigator_audit_event_filter"));
   } catch (Exception e) {
      return;
    }
    if (!newFilters.equals(filters)) {
      LOG.info("New cluster configuration, updating event filters.");
      LOG.info("Number of filters " + newFilters.size());
      // Unlike trackers, filter strings go to the IPC server unparsed.
      this.ipcServer.getAuditEventFilter().setFilters(newFilters);
      filters = newFilters;
    } 
  }

  @SuppressWarnings("deprecation")
  CmApiClient getCmApiClient() throws IOException {
    // Each call builds a new client from the configured URL and credentials, and the caller owns
    // it and closes it.
    return new CmApiClient(options.scmUrl, options.scmUser, options.scmPassword,
        "", getTrustManagerProvider(), true);
  }

  private TrustManagerProvider getTrustManagerProvider() throws IOException {
    return trustManagerProvider;
  }
}
