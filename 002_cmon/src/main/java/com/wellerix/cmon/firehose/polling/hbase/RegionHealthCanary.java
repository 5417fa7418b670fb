package com.wellerix.cmon.firehose.polling.hbase;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;
import com.wellerix.cmf.cdhclient.common.hbase.Scan;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.HBaseRegionHealthCanaryEventBuilder;
import com.wellerix.cmf.event.InsufficientInformationException;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.wellerix.enterprise.config.ConfigUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the regions of each HBase table to determine if a region is slow to respond or
 * produces errors. Each region is scanned with a batch size of one and a key-only filter, and
 * the host serving the region is recorded.
 *
 * This canary emits:
 * - TSQuery metrics that indicate the total number of regions which are healthy, slow to respond,
 * or produced errors;
 * - An event that includes the region information for any region which is slow to respond or
 * produced errors;
 * - An event if the canary itself failed to run properly.
 */
public class RegionHealthCanary extends AbstractHConnectionClientTask {

  private static final Logger LOG = LoggerFactory.getLogger(RegionHealthCanary.class);

  /**
   * Cap logging frequency to avoid flooding the log file
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  @VisibleForTesting
  static class CanaryResult {
    public final Instant canaryTime;
    public final Duration canaryDuration;
    public final int totalNumRegions;
    public final List<TableResult> tableResults;
    // This is the error which explains why the overall canary failed to run, if it did. If the
    // canary runs but cannot read a particular table or a region of a particular table null
    // will be stored here and the corresponding TableResult object will hold any
    // table/region-specific errors.
    public final Throwable error;

    // Constructor public only for test purposes.
    public CanaryResult(Instant canaryTime, Duration canaryDuration, int totalNumRegions,
        List<TableResult> tableResults, Throwable error) {
      Preconditions.checkNotNull(canaryTime);
      Preconditions.checkNotNull(canaryDuration);
      Preconditions.checkNotNull(tableResults);
      this.canaryTime = canaryTime;
      this.canaryDuration = canaryDuration;
      this.totalNumRegions = totalNumRegions;
      this.tableResults = tableResults;
      this.error = error;
    }
  }

  @VisibleForTesting
  static class TableResult {
    public final String tableName;
    public final Integer numRegions;

    /**
     * RegionResults which are actually stored in the canary. Depending upon the number of regions
     * in this table and how many regions are stored in previous tables the number of
     * RegionResults may be fewer than {@link #numRegions}.
     */
    public final List<RegionResult> regionResults;
    public final boolean disabled;

    // This is the error which occurred if we're unable to read the table's regions. Null if there
    // was no error.
    public final Throwable error;

    // Constructor public only for test purposes.
    public TableResult(String tableName, List<RegionResult> regionResults,
        Integer numRegions, Throwable error) {
      this(tableName, regionResults, numRegions, error, false);
    }

    // Constructor public only for test purposes.
    public TableResult(String tableName, List<RegionResult> regionResults,
        Integer numRegions, Throwable error, boolean disabled) {
      Preconditions.checkNotNull(tableName);
      Preconditions.checkNotNull(regionResults);
      this.tableName = tableName;
      this.numRegions = numRegions;
      this.regionResults = regionResults;
      this.error = error;
      this.disabled = disabled;
    }
  }

  @VisibleForTesting
  static class RegionResult {
    // This is null if we were unable to read a row from the region.
    public final Duration readDuration;
    public final Throwable error;
    public final String regionName;
    public final String hostname;

    // Constructor public only for test purposes.
    public RegionResult(String regionName, Duration readDuration, String hostname,
        Throwable error) {
      this.regionName = regionName;
      this.readDuration = readDuration;
      this.hostname = hostname;
      this.error = error;
    }
  }

  private static final Histogram getRegionsDurationHistogram =
      Metrics.newHistogram(RegionHealthCanary.class, "get-regions-duration-ms", true);
  private static final Histogram regionScanDurationHistogram =
      Metrics.newHistogram(RegionHealthCanary.class, "region-scan-duration-ms", true);
  private static final Histogram getScannerDurationHistogram =
      Metrics.newHistogram(RegionHealthCanary.class, "get-scanner-duration-ms", true);

  private CanaryResult result;
  private final EventStorePublishAPI eventPublisher;

  /**
   * Construct a task for running the canary.
   *
   * @param descriptor is the CM-internal representation of the current cluster's setup
   * @param service is the CM-internal representation of the hbase service for the current cluster
   * @param config contains the current CM configuration
   */
  public RegionHealthCanary(ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service,
      CMONConfiguration config, TimeSeriesStore tstore,
      HBaseConnectionManager connectionManager, EventStorePublishAPI eventPublisher) {
    super(descriptor, service, config, tstore, connectionManager);
    this.eventPublisher = eventPublisher;
  }

  @VisibleForTesting
  protected static String makeRegionResultContent(RegionResult regionResult) {
    Preconditions.checkNotNull(regionResult);
    String regionContent = null;
    if (regionResult.error != null) {
      regionContent = Translator.t("event.hbase.canary.regionReadError", regionResult.error.toString());
    } else {
      // Only reached when there is no error; a region result with neither error nor duration would
      // fail here. checkRegion always sets one of the two.
      regionContent =
          Translator.t("event.hbase.canary.regionReadDuration", regionResult.readDuration.getMillis());
    }
    return regionContent;
  }

  /**
   * Runs the canary against the cluster.
   *
   * Failures of individual tables or regions are stored in the result rather than thrown.
   * If this method throws an exception, the canary itself failed to run; the error is also
   * stored in the result. Both sorts of failures result in an event being generated during the
   * publish stage.
   * @throws Exception if the canary failed to RUN (which is different from the canary came back
   * with a failure result).
   */
  @Override
  public void doWork(ImmutableMap<String, String> hbaseConf, HConnection connection)
      throws Exception {
    Preconditions.checkNotNull(hbaseConf);
    Preconditions.checkNotNull(connection);

    Set<String> excludeTables = getExcludedTables();

    int maxResultsToStore = config.getHBaseRegionHealthCanaryMaxResults();
    HBaseAdmin admin = null;
    List<TableResult> tableResults = null;
    pollingStart = Instant.now();
    try {
      admin = connection.getAdmin();
      HTableDescriptor[] tableInfos = admin.listTables(false);
      List<HTableDescriptor> tablesToCheck = Lists.newArrayListWithCapacity(tableInfos.length);
      for (HTableDescriptor tableInfo : tableInfos) {
        if (!excludeTables.contains(tableInfo.getNameAsString())) {
          tablesToCheck.add(tableInfo);
        }
      }
      tableResults = Lists.newArrayListWithCapacity(tablesToCheck.size());
      checkTables(connection, hbaseConf, admin, tablesToCheck, tableResults, maxResultsToStore);
      setCanaryResult(tableResults, null);
    } catch (Throwable ex) {
      // A failure before the table list was built leaves tableResults null; an empty list keeps
      // CanaryResult's non-null requirement. A failure inside checkTables keeps the tables already
      // collected.
      if (null == tableResults) {
        tableResults = Lists.newArrayList();
      }
      setCanaryResult(tableResults, ex);
      // The error is stored before rethrowing so postWork can still publish an event describing
      // why the canary did not run.
      throw Throwables.propagate(ex);
    } finally {
      // Runs on both paths; admin may still be null if getAdmin itself failed.
      IOUtils.closeQuietly(admin);
    }
  }

  @VisibleForTesting
  void checkTables(HConnection connection, ImmutableMap<String, String> hbaseConf, HBaseAdmin admin,
      List<HTableDescriptor> tables, List<TableResult> tableResults, int maxResultsToStore) {
    int remainingRegionsToStore = maxResultsToStore;
    CdhHbaseObjectFactory hbaseFactory = CdhContext.getCurrentContext().getHbaseFactory();
    for (HTableDescriptor tableInfo : tables) {
      HTable table = null;
      try {
        table = getHTable(tableInfo, hbaseFactory, hbaseConf, connection);
      } catch (Exception e) {
        // This can happen when a table is being dropped and doesn't exist any more
        THROTTLED_LOG.warn("Could not create table " + tableInfo.getNameAsString(), e);
        continue;
      }

      try {
        String tableName = table.safeGetTableName();
        // A table whose name cannot be resolved is skipped with no result, so it neither uses the
        // budget nor appears in the event.
        if ("__CM_UNKNOWN_TABLE_NAME__".equals(tableName)) {
          continue;
        }
        TableResult tableResult = checkTable(connection, table, tableName, remainingRegionsToStore);
        // The budget is shared across tables: a table's stored results reduce what later tables
        // may store, so once it reaches zero later tables still get a TableResult but with no
        // region results.
        remainingRegionsToStore -= tableResult.regionResults.size();
        tableResults.add(tableResult);
      } finally {
        // Closed even when the table is skipped by the continue above.
        IOUtils.closeQuietly(table);
      }
    }
  }

  /**
   * Creates a CanaryResult from the tableResults and an error (if any).
   *
   * @param tableResults for each table the canary found
   * @param error if the canary itself errored
   */
  private void setCanaryResult(List<TableResult> tableResults, Throwable error) {
    Preconditions.checkNotNull(tableResults);
    Instant endTime = Instant.now();
    // pollingStart may be unset if the caller never set it, in which case the duration falls back
    // to zero.
    if (null == pollingStart) {
      pollingStart = endTime;
    }
    int totalNumRegions = 0;
    // Tables whose region list could not be read have a null numRegions and add nothing, so the
    // total can undercount regions in the cluster.
    for (TableResult result : tableResults) {
      if (result.numRegions != null) {
        totalNumRegions += result.numRegions;
      }
    }
    this.result =
        new CanaryResult(endTime, new Duration(pollingStart, endTime), totalNumRegions, tableResults,
            error);
  }

  /**
   * Returns details about a specific table and any regions recorded as part of the health canary
   * for this table.
   *
   * @param table for which to check the regions and return results
   * @param maxRegionsToStore the maximum number of regions that the returned TableResult
   * will contain (regardless of the actual number of regions in the table).
   * @return a TableResult object containing per-region results
   */
  protected TableResult checkTable(HConnection connection, HTable table, String tableName,
      int maxRegionsToStore) {
    Integer numRegions = null;
    List<RegionResult> results = Lists.newLinkedList();
    Throwable error = null;
    HBaseAdmin admin = null;
    try {
      admin = connection.getAdmin();
      // numRegions is still null here, so a table found disabled before listing regions reports no
      // region count and adds nothing to the canary total.
      TableResult tableResult = checkIsTableDisabled(admin, table, results, numRegions);
      if (null != tableResult) {
        return tableResult;
      }

      Instant getRegionsStart = Instant.now();
      List<HRegionInfo> regions = table.getRegions();
      getRegionsDurationHistogram.update(new Duration(getRegionsStart, null).getMillis());
      numRegions = regions.size();
      for (HRegionInfo region : regions) {
        // Regions past the budget are counted in numRegions but never scanned, so the event
        // reports them as truncated rather than healthy.
        if (results.size() >= maxRegionsToStore) {
          break;
        }
        RegionResult regionResult = checkRegion(connection, table, region);
        // A region error may mean the table has been disabled meanwhile; if so, stop
        // checking its remaining regions.
        if (regionResult.error != null) {
          // The region result that triggered this check is not added before returning, so a
          // disabled table's result holds only the regions read before the failing one.
          tableResult = checkIsTableDisabled(admin, table, results, numRegions);
          if (null != tableResult) {
             return tableResult;
          }
        }
        results.add(regionResult);
      }
    } catch (Exception ex) {
      // The error is stored in the table result, so it is only logged at debug level.
      THROTTLED_LOG.debug("Error checking table=" + tableName + ", storing error in canary results.", ex);
      error = ex;
    } finally {
      IOUtils.closeQuietly(admin);
    }
    return new TableResult(tableName, results, numRegions, error);
  }

  /**
   * Checks if a table has been disabled and if so, creates a table result marked as disabled
   * that includes the regions checked so far and possibly the number of table
   * regions (if we got this far). If the check itself fails, the returned result holds
   * that error instead.
   * @param admin  to check if the table is disabled
   * @param table whose name is used for status/error messages
   * @param regions a list of region results to store
   * @param numRegions total number of regions in the table (may be null)
   * @return Non-null result if the table was disabled or there was an error to signify same.
   *
   */
  private TableResult checkIsTableDisabled(HBaseAdmin admin, HTable table, List<RegionResult> regions,
      @Nullable Integer numRegions) {
    Preconditions.checkNotNull(admin);
    Preconditions.checkNotNull(table);
    Preconditions.checkNotNull(regions);
    try {
      if (!admin.isTableDisabled(table.getTableName())) {
        return null;
      }
    } catch (IOException e) {
      // This error will get reported as the table error result.
      THROTTLED_LOG.debug("Unable to check if table=" + table.safeGetTableName() +
          " is disabled. Storing error in canary results.");
      return new TableResult(table.safeGetTableName(), regions, numRegions, e);
    }
    return new TableResult(table.safeGetTableName(), regions, numRegions, null, true);
  }

  /**
   * Get the duration it takes this canary to scan a specified region and the server hosting that
   * region. Measures the duration of reading the first result of a key-only scan over the
   * region with a batch size of 1.
   *
   * @param table is the hbase table
   * @param region is the region where the canary will re-read data
   * @return a RegionResult containing the duration of the scan and the hostname of the server
   * hosting the region if no errors were encountered or an error if the region could not
   * be read.
   */
  protected RegionResult checkRegion(HConnection connection, HTable table, HRegionInfo region) {

    Scan scan = new Scan(region.getStartKey(), region.getEndKey());
    scan.setBatch(1);                   // return a minimal element
    scan.setCacheBlocks(false);         // Don't pollute the block cache
    // Together with a batch of one, this keeps each probe to a single key so the measured time
    // reflects region responsiveness rather than data volume.
    scan.setKeyOnlyFilter(true);
    ResultScanner rs = null;
    String hostname = null;
    Duration readDuration = null;
    Throwable error = null;
    try {
      Instant getScannerStart = Instant.now();
      rs = table.getScanner(scan);
      getScannerDurationHistogram.update(new Duration(getScannerStart, null).getMillis());
      Instant readStart = Instant.now();
      rs.next();
      // Measures only the first next() call, excluding scanner creation, which has its own
      // histogram. next() may return nothing for an empty region; that still counts as a
      // successful read.
      readDuration = new Duration(readStart, null);
    } catch (IOException ex) {
      THROTTLED_LOG.debug("Unable to scan region=" + region.getRegionNameStr() + ", storing error in canary results.", ex);
      error = ex;
    } finally {
      IOUtils.closeQuietly(rs);
    }
    // Looked up even when the scan failed: the event names the host of each unhealthy region.
    hostname = connection.safeGetRegionHost(table.getTableName(), table.getTableNameAsString(), region);
    // readDuration is null when the scan failed, so failed regions never skew the histogram.
    if (readDuration != null) {
      // Only log successful region scans
      regionScanDurationHistogram.update(readDuration.getMillis());
    }
    return new RegionResult(region.getRegionNameStr(), readDuration, hostname, error);
  }

  @VisibleForTesting
  Set<String> getExcludedTables() {
    String excludeTablesValue =
        descriptor.getConfigForService(service.getName(), service.getServiceType(),
            service.getServiceVersion(), "hbase_region_health_canary_exclude_tables");
    // With no configured value, no table is excluded.
    return excludeTablesValue == null ? ImmutableSet.<String> of() : Sets
        .newHashSet(ConfigUtil.split(excludeTablesValue));
  }

  /**
   * Stores the results from the canary execution and publishes an event describing them.
   *
   * @param hadoopConf is the connection configuration, not used
   */
  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {

    // If the canary initialization failed for some reason, create an empty result
    // and add an exception explaining the initialization failure.
    if (null == result) {
      setCanaryResult(Lists.<TableResult>newArrayList(),
          new Exception("Canary initialization failed. Canary did not run"));
    }
    // One entry per table plus one for the service-level metrics.
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkEntries =
        Lists.newArrayListWithCapacity(result.tableResults.size() + 1);

    // Store data for each table in the TStore
    for (TableResult tableResult : result.tableResults) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityRetriever.getHTable(
          tstore, service.getName(), tableResult.tableName);
      // Tables with no time-series entity get no table metrics, but they are still described in
      // the event.
      if (entity != null) {
        bulkEntries.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, result.canaryTime,
            makeTableMetrics(tableResult)));
      } else if (LOG.isDebugEnabled()) {
        // This can happen often, e.g. for tables that were created and dropped shortly after.
        THROTTLED_LOG.debug("Region canary couldn't find entity for table: " + tableResult.tableName);
      }
    }

    // Store the service-level metrics
    Map<MetricEnum, Double> serviceMetrics =
        ImmutableMap.of(MetricEnum.CANARY_DURATION, (double) result.canaryDuration.getMillis());
    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateService(tstore, service);
    bulkEntries.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, result.canaryTime,
        serviceMetrics));

    tstore.writeBulk(bulkEntries);
    // Publish an event describing the canary results
    try {
      // With no publisher, metrics are still written but no event is sent.
      if (null != eventPublisher) {
        eventPublisher.publishEvent(makeCanaryEvent(result));
      }
    } catch (InsufficientInformationException e) {
      THROTTLED_LOG.error("Unable to get region health event for service " + service.getName(), e);
    } catch (IOException e) {
      THROTTLED_LOG.error("Unable to publish region health event for service " + service.getName(),
          e);
    }
  }

  @VisibleForTesting
  protected Map<MetricEnum, Double> makeTableMetrics(TableResult tableResult) {
    Preconditions.checkNotNull(tableResult);
    // All counts are written every time, even when they are zero.
    ImmutableMap.Builder<MetricEnum, Double> b = ImmutableMap.builder();
    // regionResults is always non-null by TableResult's constructor check, so this branch always
    // runs and all three counts are always written.
    if (tableResult.regionResults != null) {
      int numSlowRegions = 0;
      int numErrorRegions = 0;
      for (RegionResult regionResult : tableResult.regionResults) {
        if (isRegionError(regionResult)) {
          numErrorRegions++;
        } else if (isRegionSlowToRespond(regionResult)) {
          numSlowRegions++;
        }
      }
      int numRegions = tableResult.regionResults.size();
      // Counts only stored region results, so unscanned regions beyond the cap appear in no
      // bucket. Errors take precedence over slowness, so each region falls into exactly one bucket
      // and the three values sum to the stored count.
      b.put(MetricEnum.REGIONS_HEALTHY, (double)numRegions - numErrorRegions - numSlowRegions);
      b.put(MetricEnum.REGIONS_SLOW_TO_RESPOND, (double)numSlowRegions);
      b.put(MetricEnum.REGIONS_WITH_ERRORS, (double)numErrorRegions);
    }
    return b.build();
  }

  @VisibleForTesting
  protected boolean isRegionSlowToRespond(RegionResult regionResult) {
    Preconditions.checkNotNull(regionResult);
    if (regionResult.readDuration == null) {
      // This means that we could not scan the region and so would not characterize it as
      // slow to respond, rather as a region with an error.
      return false;
    }
    // A duration exactly equal to the threshold is not slow, because isLongerThan is strict.
    return regionResult.readDuration.isLongerThan(config.getHBaseRegionHealthCanarySlowReadThreshold());
  }

  @VisibleForTesting
  protected boolean isRegionError(RegionResult regionResult) {
    Preconditions.checkNotNull(regionResult);
    return regionResult.error != null;
  }

  @VisibleForTesting
  protected boolean isRegionUnhealthy(RegionResult regionResult) {
    return isRegionError(regionResult) || isRegionSlowToRespond(regionResult);
  }

  /**
   * Generates an event describing the canary results, including any unhealthy regions and errors.
   *
   * @param result is the canary result to describe
   * @return the event to be published
   */
  @VisibleForTesting
  protected Event makeCanaryEvent(CanaryResult result) throws InsufficientInformationException {
    Event event = null;
    HBaseRegionHealthCanaryEventBuilder builder = new HBaseRegionHealthCanaryEventBuilder();
    builder.setCanaryDuration(result.canaryDuration);
    builder.setService(service.getName());
    builder.setTimestamp(result.canaryTime.getMillis());
    long numUnhealthyRegions = 0;
    StringBuilder eventContentBuilder = new StringBuilder();
    if (result.error != null) {
      builder.addCanaryExecutionError(result.error);
      eventContentBuilder.append(
          Translator.t("event.hbase.canary.errorRunningCanary", result.error.toString()));
      eventContentBuilder.append(System.getProperty("line.separator"));
      // Severity is only raised here and for table errors; unhealthy regions alone leave the
      // builder's default severity.
      builder.setSeverity(EventSeverity.IMPORTANT);
    }
    for (TableResult tableResult : result.tableResults) {
      // A table may be both disabled and carry region results read before it was disabled; both
      // are reported.
      if (tableResult.disabled) {
        builder.setTableDisabled(tableResult.tableName);
      }
      if (tableResult.error != null) {
        builder.addCanaryExecutionError(tableResult.error);
        eventContentBuilder.append(Translator.t("event.hbase.canary.errorReadingTable",
            tableResult.tableName, tableResult.error.toString()) + "\n");
        builder.setSeverity(EventSeverity.IMPORTANT);
      }

      if (tableResult.regionResults == null) {
        continue;
      }
      for (RegionResult regionResult : tableResult.regionResults) {
        if (isRegionUnhealthy(regionResult)) {
          builder.addRegionResult(tableResult.tableName, regionResult.regionName,
              regionResult.hostname, makeRegionResultContent(regionResult), regionResult.error);
          numUnhealthyRegions += 1;
        }
      }
    }
    builder.setTotalNumRegions(result.totalNumRegions);
    builder.setNumUnhealthyRegions(numUnhealthyRegions);
    // The summary counts only stored region results, so regions skipped by the cap are never
    // counted as unhealthy.
    eventContentBuilder.append(Translator.t("event.hbase.canary.resultSummary", numUnhealthyRegions) + "\n");
    int numRegionsSkipped = numRegionsNotStored(result);
    if (numRegionsSkipped > 0) {
      String configName = "hbase.region.canary.max.results";
      eventContentBuilder.append(Translator.t("event.hbase.canary.reportTruncated",
          numRegionsSkipped, config.getHBaseRegionHealthCanaryMaxResults(), "hbase.region.canary.max.results") + "\n");
    }
    builder.setContent(eventContentBuilder.toString());
    event = builder.build();
    return event;
  }

  /**
   * @return the number of RegionResults that were not stored in the CanaryResults during this run.
   */
  protected int numRegionsNotStored(CanaryResult canaryResult) {
    // Derived from totalNumRegions and the configured cap alone, e.g. 1200 regions with a cap of
    // 1000 gives 200; it does not look at how many results each table actually stored.
    return Math.max(canaryResult.totalNumRegions
        - config.getHBaseRegionHealthCanaryMaxResults(), 0);
  }

  // This is package protected so that the test can verify the contents of the CanaryResult
  // object for accuracy directly.
  @VisibleForTesting
  CanaryResult getCanaryResult() {
    return result;
  }

}
