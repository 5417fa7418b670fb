/*
 * Periodically polls every running CDH4 HDFS service in the cluster. Each run may first re-log in
 * from the keytab. Then, for each service whose security matches this poller, it reads NameNode
 * details from each NameNode's HTTP JMX endpoint, folds them into an HdfsPolledStatusCDH4, and
 * launches one HDFS canary per nameservice through a NameNodeProxyCdh4. All statuses are then
 * written to the time-series store in one bulk write stamped with a single instant. The proxy's
 * canary farm lives across runs and is stopped with the service, while the last run's Monitor and
 * a metric-gap counter feed reportState.
 */
package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CDHClientTask;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMetricsWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.IPCLoggerChannelWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.NameNodeMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HdfsPollingUtilities;
import com.wellerix.cmon.firehose.NameNodeProxy;
import com.wellerix.cmon.firehose.PollerUtils;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanary;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.HttpBasedJMXJsonInfoRetriever;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.config.NameNodeConfigBuilder;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class polls HDFS running CDH4 and collects the metrics from it.
 */
public class HdfsPollerCDH4 extends AbstractCDHVersionAwarePeriodicService {
  private static final Logger LOG = LoggerFactory
      .getLogger(HdfsPollerCDH4.class);
  /**
   * Wraps LOG with a 30-minute window; it is used for the warnings and errors that can recur on
   * every poll.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));
  /**
   * Tags every bulk write from this poller with the class's simple name.
   */
  private static final TimeSeriesSourceEvent SOURCE_EVENT =
      new TimeSeriesSourceEvent(HdfsPollerCDH4.class.getSimpleName());

  /**
   * Passed to NameNodeProxyCdh4 as its canary thread count (2) and canary cap (64).
   */
  protected static final int NUM_CANARY_THREADS = 2;
  protected static final int MAX_CANARIES = 64;

  protected final CMONConfiguration config;
  private final TimeSeriesHelper tsHelper;
  private final PollingScmProxy scmProxy;
  private final NameNodeProxy nnProxy;
  protected final boolean pollSecurely;
  /**
   * Assigned at the end of each run and read by reportState; volatile so a reader sees the latest
   * assignment.
   */
  private volatile PeriodicEnterpriseService.Monitor mostRecentMonitor;
  /**
   * Updated once per completed run with that run's instant; reportState shows its count.
   */
  private final MetricWindowUtil.GapMonitor metricGapMonitor =
      new MetricWindowUtil.GapMonitor();

  public HdfsPollerCDH4(CMONConfiguration config,
      TimeSeriesStore<TimeSeriesCategories> tstore, PollingScmProxy scmProxy,
      boolean pollSecurely) {

    super(config.getHealthCheckInterval(), HdfsPollerCDH4.class.getSimpleName(),
        CDHClientTask.CdhVersion.CDH4, pollSecurely, config);

    // A null proxy fails here rather than on the first run.
    Preconditions.checkNotNull(scmProxy);
    this.tsHelper = new TimeSeriesHelper(tstore);
    // Owns the canary executors and farm for this poller's lifetime; stopService shuts them down.
    this.nnProxy = new NameNodeProxyCdh4(NUM_CANARY_THREADS,
        MAX_CANARIES, pollSecurely);
    this.scmProxy = scmProxy;
    this.config = config;
    this.pollSecurely = pollSecurely;
  }

  public void run() {
    PeriodicEnterpriseService.Monitor monitor =
        new PeriodicEnterpriseService.Monitor();
    ReadOnlyScmDescriptorPlus cluster = scmProxy.getScmDescriptor();
    // No cluster descriptor yet: the run ends here and leaves mostRecentMonitor and the gap
    // monitor untouched.
    if (cluster == null) {
      return;
    }
    boolean poll = true;
    // A failed keytab relogin only clears poll. Services are still listed and their statuses still
    // written, but no NameNode is queried and no canary is started this run.
    if (pollSecurely) {
      monitor.open("relogin");
      try {
        SecurityUtil.reloginFromKeytab();
      } catch (Exception loginException) {
        THROTTLED_LOG.warn("Failed to relogin:", loginException);
        captureException(loginException);
        poll = false;
      }
      monitor.close();
    }

    // One timestamp for the whole run, so every service's entries share it in the bulk write.
    Instant instant = new Instant();
    List<HdfsPolledStatusCDH4> serviceStatuses =
        Lists.newArrayList();
    for (ReadOnlyServiceDescriptor service : PollerUtils
        .getRunningServicesForPoller(cluster, "HdfsPollerCDH4", version)) {
      // Services whose security setting differs from how this poller was built are skipped without
      // a status.
      if (!securityMatching(
          HdfsPollingUtilities.serviceIsSecured(cluster, service))) {
        // there is a mismatch between the service being secured and
        // we are not correctly configured.
        if (HdfsPollingUtilities.serviceIsSecured(cluster, service) &&
            !config.getSecurityEnabled()) {
          // Logged only when a secured service meets a configuration with security off; the
          // message asks for a daemon restart.
          THROTTLED_LOG.error(
              "Please restart Service Monitoring daemon. Cannot poll secure " +
                  "HDFS service " + service.getName());
        }
        // skip this service if polling securely doesn't match service security
        // or if a service is secured but we think we are in a non-secure cluster
        continue;
      }
      HdfsPolledStatusCDH4 serviceStatus =
          new HdfsPolledStatusCDH4(cluster, service);
      // Added before polling, so skipped or failed services still contribute entries to the bulk
      // write.
      serviceStatuses.add(serviceStatus);
      // PollerUtils.skipService can exclude a service, and a failed relogin excludes every
      // service; their statuses are still added to the bulk write.
      if (!PollerUtils.skipService(service, config) && poll) {
        monitor.open("polling " + service.getName());
        try {
          handleHdfsService(cluster, service, serviceStatus);
        } catch (Exception e) {
          THROTTLED_LOG.warn("Failed to poll {}:", service.getName(), e);
          captureException(e);
        }
        monitor.close();
      }
    }
    monitor.open("persisting");
    // bulk write all the metric data for each HDFS polled status just once
    List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals =
        Lists.newArrayList();
    for (HdfsPolledStatusCDH4 serviceStatus : serviceStatuses) {
      serviceStatus.addWriteEntries(tsHelper, instant, bulkVals);
    }
    // Exactly one writeBulk per run, made even when no service matched and the list is empty.
    tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
    monitor.close();

    metricGapMonitor.update(instant, LOG);

    // Set only when a run reaches its end, so an exception from the bulk write leaves the previous
    // monitor in place.
    mostRecentMonitor = monitor;
  }

  @Override
  public final synchronized void stopService() throws EnterpriseServiceException {
    super.stopService();
    nnProxy.stopExecutors();
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    super.reportState(writer);
    // Reports the number of canaries currently in flight, not the cap of 64.
    writer.println("<br>Canary farm size: " +
        nnProxy.getCanaryFarm().getNumInFlight());
    writer.println("<br>Metric gaps observed: " +
        metricGapMonitor.count.get());
    if (mostRecentMonitor != null) {
      writer.println("<br>Most recent monitor:" +
          mostRecentMonitor.message());
    }
  }


  @VisibleForTesting
  protected void handleHdfsService(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service, HdfsPolledStatusCDH4 serviceStatus)
      throws IOException {

    // A NameNode whose JMX fetch fails lands in neither collection, so update receives it as
    // neither running nor non-running.
    Set<ReadOnlyRoleDescriptor> nonRunningNameNodes = Sets.newHashSet();
    Map<ReadOnlyRoleDescriptor, HdfsPolledStatusCDH4.NameNodeInfo>
        runningNameNodes = Maps.newHashMap();
    String secureWebUIString = cluster.getConfigForService(
        service.getName(), service.getServiceType(),
        service.getServiceVersion(), "hadoop_secure_web_ui");
    // Boolean.valueOf gives true only for "true" in any letter case; a missing setting (null) or
    // any other text means false.
    boolean isWebUISecurityEnabled = Boolean.valueOf(secureWebUIString);

    for (ReadOnlyRoleDescriptor nameNode :
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "NAMENODE")) {
      // Only roles whose configured status generates metrics are queried; the rest are recorded as
      // non-running.
      if (nameNode.getConfiguredStatus().generatesMetrics()) {
        try {
          runningNameNodes.put(nameNode,
              getNameNodeInfo(cluster, nameNode, isWebUISecurityEnabled));
        } catch (Exception e) {
          THROTTLED_LOG.error("Failed to collect information on NameNode " +
              nameNode.getName(), e);
          captureException(e);
        }
      } else {
        nonRunningNameNodes.add(nameNode);
      }
    }
    serviceStatus.update(cluster, runningNameNodes, nonRunningNameNodes);
    // Canaries start even when some or all NameNode fetches failed; an exception here propagates
    // to run, which logs it against this service.
    startCanaries(cluster, service);
  }

  private HdfsPolledStatusCDH4.NameNodeInfo getNameNodeInfo(
      ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyRoleDescriptor nameNode, boolean isWebUISecurityEnabled)
      throws IOException {
    int webPort = cluster.getInt(nameNode, "dfs_http_port");
    String hostname = cluster.getHostnameForRole(nameNode);
    URL url = new URL("http", hostname, webPort, "/jmx");
    HttpBasedJMXJsonInfoRetriever jmxRetriever =
        new HttpBasedJMXJsonInfoRetriever(url, isWebUISecurityEnabled);
    // Fetches all MBeans in the Hadoop domain in one request, bounded by the configured JMX query
    // timeout; keys are object names wrapped in double quotes, as the lookups below expect.
    Map<String, String> beanMap =
        jmxRetriever.getMBeansByDomain("Hadoop",
            config.getNameNodeJmxQueryTimeoutMs());
    // Three beans are required; a missing bean or one that fails to parse throws IOException, so
    // the NameNode is reported as failed rather than partly filled.
    String json = beanMap.get("\"Hadoop:service=NameNode,name=NameNodeInfo\"");
    if (json == null) {
      THROTTLED_LOG.error("JMX did not contain NameNodeInfo for NameNode " +
          nameNode.getName());
      throw new IOException("Invalid JMX for NameNode.");
    }
    NameNodeMXBeanWrapper nameNodeMXBean = NameNodeMXBeanWrapper.create(json);
    if (nameNodeMXBean == null) {
      throw new IOException("Failed to parse NameNodeMXBean from JSON: " +
          json);
    }

    json = beanMap
        .get("\"Hadoop:service=NameNode,name=FSNamesystemState\"");
    if (json == null) {
      THROTTLED_LOG
          .error("JMX did not contain FSNamesystemState for NameNode "
              + nameNode.getName());
      throw new IOException("Invalid JMX for NameNode.");
    }
    FsNamesystemMXBeanWrapper fsNamesystemMXBean =
        FsNamesystemMXBeanWrapper.create(json);
    if (fsNamesystemMXBean == null) {
      throw new IOException("Failed to parse FsNamesystemMXBean from " +
          "JSON: " + json);
    }

    json = beanMap.get("\"Hadoop:service=NameNode,name=FSNamesystem\"");
    if (json == null) {
      THROTTLED_LOG
          .error("JMX did not contain FSNamesystem for NameNode "
              + nameNode.getName());
      throw new IOException("Invalid JMX for NameNode.");
    }
    FsNamesystemMetricsWrapper fsNamesystemMetrics =
        FsNamesystemMetricsWrapper.create(json);
    if (fsNamesystemMetrics == null) {
      throw new IOException("Failed to parse FsNamesystemMetrics from " +
          "JSON: " + json);
    }

    // IPCLoggerChannel beans are matched by key prefix and may number zero or more; none gives an
    // empty set, but a single unparseable one fails the whole NameNode.
    Set<IPCLoggerChannelWrapper> ipcLoggerChannels = Sets.newHashSet();
    for (Map.Entry<String, String> entry : beanMap.entrySet()) {
      if (entry.getKey().startsWith(
          "\"Hadoop:service=NameNode,name=IPCLoggerChannel")) {
        IPCLoggerChannelWrapper ipcLoggerChannelWrapper =
            IPCLoggerChannelWrapper.create(entry.getValue());
        if (ipcLoggerChannelWrapper == null) {
          throw new IOException("Failed to parse IPCLoggerChannel from " +
              "JSON: " + entry.getValue());
        }
        ipcLoggerChannels.add(ipcLoggerChannelWrapper);
      }
    }

    return new HdfsPolledStatusCDH4.NameNodeInfo(nameNodeMXBean,
        fsNamesystemMXBean, fsNamesystemMetrics, ipcLoggerChannels);
  }

  private void startCanaries(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) throws IOException {
    // Canaries are enabled per service; when disabled, nothing is launched.
    if (!HdfsPollingUtilities.isCanaryEnabled(cluster, service)) {
      return;
    }

    // One canary per nameservice, built from the configs of all NameNodes in it.
    for (Map.Entry<String, Set<ReadOnlyRoleDescriptor>> entry :
        cluster.getNameNodesByNameService(service).entrySet()) {
      String nameService = entry.getKey();
      // Combines the service name and nameservice into the ID under which the canary runs and
      // reports.
      String nameServiceID = ReadOnlyScmDescriptorPlus.
          constructNameServiceTSIDName(service.getName(), nameService);

      Set<ReadOnlyRoleDescriptor> nameNodes = entry.getValue();
      String principal = null;
      List<NameNodeConfigs> nameNodeConfigs = Lists.newArrayList();
      for (ReadOnlyRoleDescriptor nameNode : nameNodes) {
        nameNodeConfigs.add(cluster.getNameNodeConfigs(service, nameNode));
        // When polling securely, the principal comes from the first NameNode in set iteration
        // order that yields one; otherwise it stays null.
        if (pollSecurely && principal == null) {
          principal = cluster.getPrincipalForRole(nameNode.getName(),
              "kerberos_principal_role");
        }
      }
      ImmutableMap.Builder<String, String> builder =
          NameNodeConfigBuilder.getConfigBuilder(
              service.getServiceVersion(), pollSecurely, principal,
              nameService, nameNodeConfigs);

      // Timeout settings are added after the builder's own entries. ImmutableMap.Builder.build
      // throws IllegalArgumentException on a duplicate key, so the two key sets must not overlap.
      builder.putAll(nnProxy.getTimeoutConfigs(config));
      ImmutableMap<String, String> hadoopConfig = builder.build();
      String fsDefaultName = hadoopConfig.get("fs.defaultFS");
      // The built config must contain fs.defaultFS; without it, a NullPointerException ends this
      // service's poll in run's catch block.
      Preconditions.checkNotNull(fsDefaultName);
      String userToImpersonate = cluster.getConfigForService(
          service.getName(), service.getServiceType(),
          service.getServiceVersion(),
          "hdfs_user_to_impersonate");
      // A proxy user when polling securely, or a remote user otherwise, as chosen by the proxy.
      UserGroupInformation impersonatedUser =
          nnProxy.impersonateUser(userToImpersonate, pollSecurely);
      HdfsCanary canary = nnProxy.newHdfsCanary(tsHelper,
          nameServiceID, hadoopConfig, fsDefaultName,
          HdfsPollingUtilities.getCanaryTestPath(cluster, service),
          HdfsPollingUtilities.getCanaryTestPathPermissions(cluster, service),
          pollSecurely, impersonatedUser);
      // Handed to the shared farm under nameServiceID; the farm's in-flight count appears in
      // reportState.
      nnProxy.getCanaryFarm().launch(nameServiceID, canary);
    }
  }
}
