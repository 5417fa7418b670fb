package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.firehose.cdh3.HbaseProxyCdh3;
import com.wellerix.cmon.firehose.cdh4.HbaseProxyCdh4;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs HBase region health canary as a new task, and saves region health
 * result.
 * 
 */
public class HBaseRegionHealthCanaryPoller extends AbstractHBasePoller {

  private static final Logger LOG = LoggerFactory
      .getLogger(HBaseRegionHealthCanaryPoller.class);
  /** Lets us avoid spamming the logs. */
  protected static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /** Helps us post any canary events to the Event Store. */
  private final EventStorePublishAPI eventPublisher;

  private final HbaseProxy hbaseProxy;

  public HBaseRegionHealthCanaryPoller(CMONConfiguration config,
      TimeSeriesStore tstore,
      PollingScmProxy scmProxy, CdhVersion cdhVersion, boolean pollSecurly,
      EventStorePublishAPI eventPublisher) {
    // Runs on the region canary interval rather than the health check interval, so it keeps its
    // own polling schedule.
    super(config, config.getHBaseRegionHealthCanaryInterval(), tstore,
        scmProxy, cdhVersion, pollSecurly,
        HBaseRegionHealthCanaryPoller.class.getSimpleName());

    this.eventPublisher = eventPublisher;

    // Unlike HBasePoller, CDH3U4X is not accepted here and fails with
    // UnsupportedOperationException.
    switch (cdhVersion) {
    case CDH3:
      // Secure polling is not supported for CDH3.
      Preconditions.checkState(!pollSecurly);
      this.hbaseProxy = new HbaseProxyCdh3();
      break;
    case CDH4:
    case CDH5:
    case CDH6:
    case CDH7:
      // Later clients take the same settings as the CDH4 one.
      this.hbaseProxy = new HbaseProxyCdh4();
      break;
    default:
      throw new UnsupportedOperationException("Unsupported CDH version.");
    }
  }

  @Override
  protected HbasePolledStatus createPolledStatus(
      ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    // We don't need to keep any status information between runs, but
    // AbstractHBasePoller is used as it already has logic needed to run HBase
    // Canary
    return new TrivialHbasePolledStatus();
  }

  @Override
  protected void startSlowRunTiming(long runId,
      ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service) {
    // The slow-run event message quotes the configured period and the property that sets it, so
    // the user knows which setting to raise.
    scheduleSlowRunEvent(runId, descriptor, service, Translator.t(
        "event.hbase.canary.slowRun",
        MgmtHumanize.prettyDurationMillis(period.getMillis()),
        "hbase.region.canary.interval.ms"),
        EventCode.EV_HBASE_REGION_HEALTH_CANARY_SLOW_RUN, eventPublisher);
  }

  @Override
  protected void performPoll(final ReadOnlyScmDescriptorPlus cluster,
      final ReadOnlyServiceDescriptor service,
      final HbasePolledStatus serviceStatus,
      final ImmutableMap<String, String> hbaseConf) throws IOException,
      InterruptedException {

    final String serviceName = service.getName();
    final Set<String> excludeTables = getExcludedTables(cluster, service);
    final String userToImpersonate = cluster.getConfigForService(
        service.getName(), service.getServiceType(), service.getServiceVersion(),
        "hbase_user_to_impersonate");
    final int maxResultsToStore = config
        .getHBaseRegionHealthCanaryMaxResults();
    // Built per poll, so excluded tables and the result limit follow any config change by the next
    // run.
    final CanaryPollerRunnable runnable = new CanaryPollerRunnable(hbaseProxy,
        serviceName, hbaseConf, excludeTables, maxResultsToStore);

    // Run as another user if we have HBase impersonation enabled
    RegionHealthCanary.CanaryResult canaryResult = hbaseProxy.impersonateUser(userToImpersonate,
        pollSecurely).doAs(runnable);

    // A new handler is made each poll; the canary result is stored only if the impersonated run
    // returns without throwing.
    new RegionHealthCanaryResultHandler(tsHelper, eventPublisher,
        service.getName(), config).saveResult(canaryResult);
  }

  @Override
  protected HbaseProxy getHbaseProxy() {
    return hbaseProxy;
  }

  @Override
  protected boolean isPollerEnabled(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    final String enabledString = cluster.getConfigForService(service.getName(),
        service.getServiceType(), service.getServiceVersion(), "hbase_region_health_canary_enabled");

    // A missing setting turns the canary off and logs a warning, throttled to once per 30 minutes.
    if (enabledString == null) {
      THROTTLED_LOG.warn("Invalid configuration for {}: {}", service.getName(),
          "hbase_region_health_canary_enabled");
      return false;
    }

    // Any text other than "true", ignoring case, turns the canary off.
    return Boolean.valueOf(enabledString);
  }

  protected Set<String> getExcludedTables(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    String excludeTablesValue = cluster.getConfigForService(service.getName(),
        service.getServiceType(), service.getServiceVersion(), "hbase_region_health_canary_exclude_tables");
    // Entries are not trimmed, so "a, b" excludes "a" and " b"; an empty value gives a set holding
    // the empty string, which excludes nothing.
    return excludeTablesValue == null ? ImmutableSet.<String> of() : Sets
        .newHashSet(Splitter.on(',').split(excludeTablesValue));
  }

  @Override
  protected boolean monitorMetricGap() {
    // do not monitor metric gap for HBaseRegionHealthCanary
    return false; 
  }

  /**
   * The PrivilegedExceptionAction instance that is run from the
   * HBaseRegionHealthCanaryPoller as the impersonated user.
   * 
   * It is publicly visible - although it is a private implementation detail
   * that needs testing.
   * 
   */
  public static final class CanaryPollerRunnable implements
      PrivilegedExceptionAction<RegionHealthCanary.CanaryResult> {

    private final HbaseProxy hbaseProxy;
    private final String serviceName;
    private final ImmutableMap<String, String> hbaseConf;
    private final Set<String> excludeTables;
    private final int maxRegionResultsToStore;

    /**
     * Create a new canary poller runnable
     * 
     * @param hbaseProxy the proxy
     * @param serviceName the name of the HBase service
     * @param hbaseConf The HBase configuration to use
     * @param excludeTables The tables to exclude from the check
     * @param maxRegionResultsToStore The maximum number of region check
     *        results (per-region) that should be returned
     */
    public CanaryPollerRunnable(HbaseProxy hbaseProxy, String serviceName,
        ImmutableMap<String, String> hbaseConf, Set<String> excludeTables,
        int maxRegionResultsToStore) {
      // serviceName is used in error logging and the other three in run(), so all are checked up
      // front; maxRegionResultsToStore is not checked.
      Preconditions.checkNotNull(hbaseProxy);
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(hbaseConf);
      Preconditions.checkNotNull(excludeTables);

      this.hbaseProxy = hbaseProxy;
      this.serviceName = serviceName;
      this.hbaseConf = hbaseConf;
      this.excludeTables = excludeTables;
      this.maxRegionResultsToStore = maxRegionResultsToStore;
    }

    @Override
    public RegionHealthCanary.CanaryResult run() throws Exception {
      HConnection connection = null;
      HBaseAdmin admin = null;
      List<HTable> tables = null;
      try {
        connection = hbaseProxy.getHbaseObjectFactory()
            .getConnection(hbaseConf);

        admin = hbaseProxy.getHbaseObjectFactory().createAdmin(hbaseConf);
        HTableDescriptor[] tableInfos = admin.listTables(false);
        // Sized for every listed table, though excluded tables are skipped.
        tables = Lists.newArrayListWithCapacity(tableInfos.length);
        for (HTableDescriptor tableInfo : tableInfos) {
          if (!excludeTables.contains(tableInfo.getNameAsString())) {
            // Tables are opened before the canary runs; the finally block closes each one, even
            // when a later step throws.
            tables.add(hbaseProxy.getHbaseObjectFactory().createTable(hbaseConf,
                tableInfo.getName()));
          }
        }

        RegionHealthCanary canary = new RegionHealthCanary(admin, connection,
            tables, maxRegionResultsToStore);
        return canary.run();

      } catch (Exception ex) {
        // If there are connection or rpc issue, the connection may be in some
        // unhealthy state. Closing the invalid connection to force
        // reconnection and delete this invalid connection from the cache.
        if (null != connection) {
          // Not graceful closing since connection is in some unhealthy state.
          try {
            connection.close();
          } catch (IOException e) {
            THROTTLED_LOG.error("Failed to close connection to " + serviceName,
                e);
            // Ignore exception
          }
          // Only the connection is evicted; admin and tables are closed in finally, so each table
          // is closed at most once.
          hbaseProxy.getHbaseObjectFactory().deleteConnection(hbaseConf, true);
        }

        // Re-throw exception
        throw ex;
      } finally {
        // tables is null if getConnection, createAdmin or listTables threw, so the null check
        // keeps finally from masking that exception.
        if (null != tables) {
          for (HTable table : tables) {
            try {
              table.close();
            } catch (IOException ex) {
              THROTTLED_LOG.error(
                  "Error closing table " + table.safeGetTableName(), ex);
            }
          }
        }
        if (null != admin) {
          try {
            admin.close();
          } catch (IOException ex) {
            THROTTLED_LOG.error("Error closing HBaseAdmin", ex);
          }
        }
      }
    }
  }
}
