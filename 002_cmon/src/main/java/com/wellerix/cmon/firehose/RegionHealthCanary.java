package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;
import com.wellerix.cmf.cdhclient.common.hbase.Scan;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the health of HBase regions by listing the regions of each table
 * and scanning a single key from each region to check that the region is
 * available.
 */
public class RegionHealthCanary {

   private static final Logger LOG = LoggerFactory.getLogger(RegionHealthCanary.class);
   private static final Logger THROTTLED_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

   private static final Histogram canaryRunDurationHistogram =
           Metrics.newHistogram(RegionHealthCanary.class, "canary-run-duration-ms");
   private static final Histogram regionScanDurationHistogram =
           Metrics.newHistogram(RegionHealthCanary.class, "region-scan-duration-ms");
   private static final Histogram getScannerDurationHistogram =
           Metrics.newHistogram(RegionHealthCanary.class, "get-scanner-duration-ms");
   private static final Histogram getRegionsDurationHistogram =
           Metrics.newHistogram(RegionHealthCanary.class, "get-regions-duration-ms");

   private final HConnection connection;
   private final HBaseAdmin admin;
   private final List<HTable> tables;

   /**
    * Maximum number of region results to store across all tables. Regions
    * beyond this limit are not checked.
    */
   private final int maxRegionResultsToStore;

   /**
    * Constructor.
    *
    * @param admin HBaseAdmin instance
    * @param connection HConnection instance
    * @param tables the {@code List<HTable>} tables to check. This class assumes
    * that every table in the list is valid (i.e. neither null nor empty).
    * @param maxRegionResultsToStore The max number of individual region results to store.
    * The rest are skipped.
    */
   public RegionHealthCanary(HBaseAdmin admin, HConnection connection, List<HTable> tables, int maxRegionResultsToStore) {
      Preconditions.checkNotNull(admin);
      Preconditions.checkNotNull(connection);
      Preconditions.checkNotNull(tables);

      this.admin = admin;
      this.connection = connection;
      this.tables = tables;
      this.maxRegionResultsToStore = maxRegionResultsToStore;
   }

   /**
    * Check the health of each region and return the results. This will return
    * a result even if a failure occurs during canary execution (e.g. can't list
    * regions, a single region is down, no regions found) by setting the error
    * parameter in the returned {@code CanaryResult} instance.
    */
   public CanaryResult run() {
      List<TableResult> results = Lists.newArrayListWithCapacity(tables.size());
      Throwable error = null;

      Instant startTime = new Instant();
      try {
         checkTables(results);
      } catch (Exception ex) {
         THROTTLED_LOGGER.error("Error running region health canary", ex);
         error = ex;
      }

      Instant endTime = new Instant();
      Duration canaryRunDuration = new Duration(startTime, endTime);
      // Duration is measured even when the run failed, so failed runs are recorded too.
      canaryRunDurationHistogram.update(canaryRunDuration.getMillis());

      return makeCanaryResult(endTime, canaryRunDuration, results, error);
   }

   /**
    * Creates a CanaryResult from the aggregate table results.
    *
    * @param canaryTime the time of the canary
    * @param canaryDuration the time it took to run the canary
    * @param tableResults each table check result
    * @param error an error encountered running the canary
    * @return a CanaryResult instance
    */
   @VisibleForTesting
   protected CanaryResult makeCanaryResult(Instant canaryTime, Duration canaryDuration,
           List<TableResult> tableResults, Throwable error) {
      int totalNumRegions = 0;
      for (TableResult result : tableResults) {
         // Tables that are disabled, or whose regions could not be listed, have a null count and
         // are left out of the total.
         if (result.numRegions != null) {
            totalNumRegions += result.numRegions;
         }
      }

      return new CanaryResult(canaryTime, canaryDuration, totalNumRegions, tableResults, error);
   }

   /**
    * Check a single table and return the result.
    *
    * @param table the HTable to check
    * @param tableName the table name
    * @param maxRegionsToStore maximum number of regions results to store
    * @return the {@code TableResult} instance
    */
   protected TableResult checkTable(HTable table, String tableName, int maxRegionsToStore) {
      Integer numRegions = null;
      List<RegionResult> results = Lists.newLinkedList();

      try {
         // A disabled table returns before listing regions, so numRegions stays null and it adds
         // nothing to the canary total.
         if (this.admin.isTableDisabled(table.getTableName())) {
            return new TableResult(tableName, results, null, null, true);
         }
      } catch (IOException e) {
         THROTTLED_LOGGER.debug("Unable to check if table=" + tableName + " is disabled. Storing error in canary results.");
         // If the disabled state cannot be read, the regions are not listed either, so numRegions
         // is null and the result list is empty.
         return new TableResult(tableName, results, null, e);
      }

      Throwable error = null;
      try {      
         Instant getRegionsStart = Instant.now();
         List<HRegionInfo> regions = table.getRegions();
         // A null end instant in the Joda Duration constructor means now, so this measures from
         // the start until this moment.
         getRegionsDurationHistogram.update(new Duration(getRegionsStart, null).getMillis());

         // Got all the regions for this table so set numRegions here. The CanaryResult, 
         // that has a list of TableResults, overall num regions is calculated from the
         // numRegions in each TableResult.
         numRegions = regions.size();
         for (HRegionInfo region : regions) {
            // The cap is checked before each region is scanned, so regions over the limit are
            // never contacted. numRegions was already set from the full listing, so it can be
            // larger than the number of stored results.
            if (results.size() >= maxRegionsToStore) {
               break;
            }

            RegionResult regionResult = checkRegion(table, region);
            if (regionResult.error != null) {
               try {
                  // We found an error checking this table. Check to see if
                  // this table is disabled.  If it is, then the error is likely
                  // due to that and we should not store the error.
                  if (this.admin.isTableDisabled(table.getTableName())) {
                     return new TableResult(tableName, results, numRegions, null, true);
                  }
               } catch (IOException e) {
                  THROTTLED_LOGGER.debug("Unable to check if table=" + tableName + " is disabled"
                      + " after finding error checking region. Storing error in canary results.");
                  // Regions checked so far are kept, but the failing region is not added, and the
                  // failure to check the disabled state becomes the table error.
                  return new TableResult(tableName, results, numRegions, e);
               }
            }
            results.add(regionResult);
         }
      } catch (Exception ex) {
         THROTTLED_LOGGER.debug("Error checking table=" + tableName + ", storing error in canary results.", ex);
         error = ex;
      }

      return new TableResult(tableName, results, numRegions, error);
   }

   /**
    * Check a single region and return the result.
    *
    * @param table the HTable to check
    * @param region the HRegionInfo to check
    * @return the {@code RegionResult} instance
    */
   protected RegionResult checkRegion(HTable table, HRegionInfo region) {
      Scan scan = new Scan(region.getStartKey(), region.getEndKey());
      // Batch of one, no block caching and a key-only filter keep the probe to a single
      // lightweight read. This avoids disturbing the region server's cache.
      scan.setBatch(1);
      scan.setCacheBlocks(false);
      scan.setKeyOnlyFilter(true);

      ResultScanner rs = null;
      Duration readDuration = null;
      Throwable error = null;

      try {
         Instant getScannerStart = Instant.now();
         rs = table.getScanner(scan);
         getScannerDurationHistogram.update(new Duration(getScannerStart, null).getMillis());

         Instant readStart = Instant.now();
         // Only the first next() is timed and its result is ignored. A region with no rows still
         // counts as reachable.
         rs.next();
         readDuration = new Duration(readStart, null);
      } catch (IOException ex) {
         THROTTLED_LOGGER.debug("Unable to scan region=" + region.getRegionNameStr() + ", storing error in canary results." , ex);
         error = ex;
      } finally {
         // rs stays null if getScanner threw, so close is called only on a scanner that was
         // opened.
         if (rs != null) {
            IOUtils.closeQuietly(rs);
         }
      }

      // readDuration is null when the scan failed, so failed reads never enter the scan histogram.
      if (readDuration != null) {
         regionScanDurationHistogram.update(readDuration.getMillis());
      }

      // The host is looked up even when the scan failed, so error results still carry a hostname.
      String hostname = connection.safeGetRegionHost(table.getTableName(), table.getTableNameAsString(), region);
      return new RegionResult(region.getRegionNameStr(), readDuration, hostname, error);
   }

   /**
    * Check each of the tables in the {@code List<HTable>} tables and add the
    * results to the results list.  Note that we enforce that only
    * maxRegionResultsToStore region results are stored in the aggregate results.
    *
    * @param results a list to store all the results
    */
   @VisibleForTesting
   protected void checkTables(List<TableResult> results) {
      Preconditions.checkNotNull(results);

      int remainingRegionsToStore = maxRegionResultsToStore;

      for (HTable table : tables) {
         String tableName = table.safeGetTableName();
         // Tables whose name could not be resolved are skipped without any TableResult, so they do
         // not appear in the results at all.
         if ("__CM_UNKNOWN_TABLE_NAME__".equals(tableName)) {
            THROTTLED_LOGGER.warn("Skipping checking table because name is unknown.");
            continue;
         }

         TableResult tableResult = checkTable(table, tableName, remainingRegionsToStore);
         // Subtracts what this table actually stored, so the cap is shared across tables in list
         // order. For example, with a cap of 10 and tables of 6 and 8 regions, the first stores 6
         // and the second only 4; later tables get 0 and store no region results.
         remainingRegionsToStore -= tableResult.regionResults.size();
         results.add(tableResult);
      }
   }

   /**
    * Holds the results of a whole canary run over all checked tables.
    */
   public static class CanaryResult {

      public final Instant canaryTime;
      public final Duration canaryDuration;
      public final int totalNumRegions;
      public final List<TableResult> tableResults;
      public final Throwable error;

      public CanaryResult(Instant canaryTime, Duration canaryDuration,
              int totalNumRegions, List<TableResult> tableResults,
              Throwable error) {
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

   /**
    * Holds the results of all the region checks for a single HBase table.
    * Note that this contains at most maxRegionsToStore.
    */
   public static class TableResult {

      public final String tableName;
      public final Integer numRegions;
      public final List<RegionResult> regionResults;
      public final boolean disabled;
      public final Throwable error;

      public TableResult(String tableName, List<RegionResult> regionResults, Integer numRegions, Throwable error) {
         this(tableName, regionResults, numRegions, error, false);
      }

      public TableResult(String tableName, List<RegionResult> regionResults, Integer numRegions, Throwable error, boolean disabled) {
         Preconditions.checkNotNull(tableName);
         Preconditions.checkNotNull(regionResults);

         this.tableName = tableName;
         // numRegions is null if the regions of the table could not be listed
         this.numRegions = numRegions;
         this.regionResults = regionResults;
         this.error = error;
         this.disabled = disabled;
      }
   }

   /**
    * Holds the result of a single region test.
    */
   public static class RegionResult {

      public final String regionName;
      public final String hostname;
      public final Duration readDuration;
      public final Throwable error;

      public RegionResult(String regionName, Duration readDuration, String hostname, Throwable error) {
         this.regionName = regionName;
         this.readDuration = readDuration;
         this.hostname = hostname;
         this.error = error;
      }
   }
}
