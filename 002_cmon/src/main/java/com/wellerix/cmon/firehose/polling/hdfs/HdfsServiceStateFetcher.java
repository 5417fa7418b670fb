/*
 * Polls every NameNode of one HDFS service over its HTTP JMX endpoint and records the service
 * state as time-series metrics. On each poll, doWorkWithClientConfig splits the service's NameNode
 * roles into those whose configured status generates metrics, which are queried through
 * getNameNodeInfo, and the rest, then hands both groups to one HdfsPolledStatus that lives as long
 * as the fetcher. postWork then turns whatever that status last stored into write entries stamped
 * with the current time and writes them in a single bulk call. A NameNode whose query fails is
 * logged and left out of both groups.
 */
package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMetricsWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.IPCLoggerChannelWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.NameNodeMXBeanWrapper;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractCdhWorkUsingClientConfigs;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.HttpBasedJMXJsonInfoRetriever;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the state of the HDFS service and its NameNodes.
 */
public class HdfsServiceStateFetcher extends AbstractCdhWorkUsingClientConfigs<Void> {
  private static final Logger LOG
          = LoggerFactory.getLogger(HdfsServiceStateFetcher.class);
  /**
   * Shared by all instances and built with a 15-minute duration, because the same JMX failure can
   * repeat on every poll.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final CMONConfiguration config;
  private final TimeSeriesStore tstore;

  /**
   * Created once and reused across polls; update writes into it and postWork reads from it, so
   * postWork reflects the latest completed doWorkWithClientConfig.
   */
  private final HdfsPolledStatus serviceStatus;

  private final HttpConnectionConfigurator httpConnectionConfigurator;

  public HdfsServiceStateFetcher(
      ReadOnlyServiceDescriptor hdfsService,
      ReadOnlyScmDescriptorPlus descriptor,
      CMONConfiguration config,
      TimeSeriesStore tstore,
      HttpConnectionConfigurator httpConnectionConfigurator) {
    super(hdfsService);
    Preconditions.checkNotNull(hdfsService);
    // Any service type other than exactly "HDFS" is rejected with IllegalArgumentException.
    Preconditions.checkArgument("HDFS".equals(hdfsService.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(tstore);
    this.service = hdfsService;
    this.descriptor = descriptor;
    this.config = config;
    this.tstore = tstore;

    this.serviceStatus = new HdfsPolledStatus(descriptor, service);

    this.httpConnectionConfigurator = httpConnectionConfigurator;
  }

  @Override
  public Void doWorkWithClientConfig(
      FirehoseClientConfiguration hadoopConfig, boolean isNewClientState)
          throws Exception {
    // Rebuilt on every poll, so a role's placement depends only on its current configured status
    // and on this poll's JMX result.
    Set<ReadOnlyRoleDescriptor> nonRunningNameNodes = Sets.newHashSet();
    Map<ReadOnlyRoleDescriptor, HdfsPolledStatus.NameNodeInfo> runningNameNodes
        = Maps.newHashMap();
    // Read once per poll and applied to the JMX connection of every NameNode below.
    boolean isWebUISecurityEnabled = descriptor.isSecureWebUIEnabled(service);

    for (ReadOnlyRoleDescriptor nameNode : ReadOnlyScmDescriptorPlus.getRolesByType(service,
        "NAMENODE")) {
      // Roles whose configured status does not generate metrics are never contacted and are
      // reported only as not running.
      if (nameNode.getConfiguredStatus().generatesMetrics()) {
        try {
          runningNameNodes.put(nameNode, getNameNodeInfo(nameNode, isWebUISecurityEnabled));
        } catch (Exception e) {
          THROTTLED_LOG.error("Failed to collect information on NameNode "
                + nameNode.getName(), e);
        }
      } else {
        nonRunningNameNodes.add(nameNode);
      }
    }

    // Runs even when every NameNode failed, in which case both collections can be empty.
    serviceStatus.update(descriptor, runningNameNodes, nonRunningNameNodes);

    return null;
  }

  /**
   * Fetches the whole "Hadoop" JMX domain in one request and builds NameNodeInfo from it;
   * NameNodeInfo, FSNamesystemState and FSNamesystem are all required, and any missing or
   * unparsable one ends in an IOException that the caller catches.
   */
  private HdfsPolledStatus.NameNodeInfo getNameNodeInfo(ReadOnlyRoleDescriptor nameNode,
      boolean isWebUISecurityEnabled) throws IOException {
    // A null URL means the descriptor could not work out an endpoint, which is treated the same as
    // a failed query.
    URL url = descriptor.getNameNodeJmxUrl(nameNode);
    if (null == url) {
      throw new IOException("Cannot determine jmx url for " + nameNode
          .getName());
    }
    HttpBasedJMXJsonInfoRetriever jmxRetriever = new HttpBasedJMXJsonInfoRetriever(
        url,
        isWebUISecurityEnabled,
        httpConnectionConfigurator);

    // The query is bounded by the configured NameNode JMX timeout, so one slow NameNode cannot
    // hold the loop indefinitely.
    Map<String, String> beanMap = jmxRetriever.getMBeansByDomain(
        "Hadoop",
        config.getNameNodeJmxQueryTimeoutMs());

    // Keys in the returned map include the surrounding double quotes, so every lookup and prefix
    // test here must quote the bean name as well.
    String json = beanMap.get("\"Hadoop:service=NameNode,name=NameNodeInfo\"");
    if (json == null) {
      THROTTLED_LOG.error("JMX did not contain NameNodeInfo"
                + " for NameNode " + nameNode.getName());
      throw new IOException("Invalid JMX for NameNode.");
    }
    NameNodeMXBeanWrapper nameNodeMXBean = NameNodeMXBeanWrapper.create(json);
    if (nameNodeMXBean == null) {
      throw new IOException("Failed to parse NameNodeMXBean from JSON: " + json);
    }

    json = beanMap.get("\"Hadoop:service=NameNode,name=FSNamesystemState\"");
    if (json == null) {
      THROTTLED_LOG.error("JMX did not contain FSNamesystemState"
          + " for NameNode " + nameNode.getName());
      throw new IOException("Invalid JMX for NameNode.");
    }
    FsNamesystemMXBeanWrapper fsNamesystemMXBean = FsNamesystemMXBeanWrapper.create(json);
    if (fsNamesystemMXBean == null) {
      throw new IOException("Failed to parse FsNamesystemMXBean from JSON: " + json);
    }

    json = beanMap.get("\"Hadoop:service=NameNode,name=FSNamesystem\"");
    if (json == null) {
        THROTTLED_LOG.error("JMX did not contain FSNamesystem"
                + " for NameNode " + nameNode.getName());
        throw new IOException("Invalid JMX for NameNode.");
    }
    FsNamesystemMetricsWrapper fsNamesystemMetrics = FsNamesystemMetricsWrapper.create(json);
    if (fsNamesystemMetrics == null) {
      throw new IOException("Failed to parse FsNamesystemMetrics from JSON: " + json);
    }

    // IPCLoggerChannel beans are optional: zero matches gives an empty set, but one bean that
    // fails to parse fails the whole NameNode.
    Set<IPCLoggerChannelWrapper> ipcLoggerChannels = Sets.newHashSet();
    for (Map.Entry<String, String> entry : beanMap.entrySet()) {
      // A prefix match, so every bean whose name continues past "IPCLoggerChannel" is collected,
      // however many there are.
      if (!entry.getKey().startsWith(
          "\"Hadoop:service=NameNode,name=IPCLoggerChannel")) {
        continue;
      }
      IPCLoggerChannelWrapper ipcLoggerChannelWrapper = IPCLoggerChannelWrapper.create(entry.getValue());
      if (ipcLoggerChannelWrapper == null) {
        throw new IOException("Failed to parse IPCLoggerChannel from JSON: " + entry.getValue());
      }
      ipcLoggerChannels.add(ipcLoggerChannelWrapper);
    }
    return new HdfsPolledStatus.NameNodeInfo(nameNodeMXBean, fsNamesystemMXBean, fsNamesystemMetrics, ipcLoggerChannels);
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConfig) {
    // Do nothing
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConfig) {
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();
    // One timestamp is shared by all entries of this flush.
    serviceStatus.addWriteEntries(tstore, Instant.now(), bulkVals);
    tstore.writeBulk(bulkVals);
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    // Always returns null, whatever the configuration.
    return null;
  }
}
