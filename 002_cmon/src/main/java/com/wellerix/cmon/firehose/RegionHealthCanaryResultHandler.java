package com.wellerix.cmon.firehose;

import static com.wellerix.enterprise.Translator.t;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.HBaseRegionHealthCanaryEventBuilder;
import com.wellerix.cmf.event.InsufficientInformationException;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.RegionHealthCanary.CanaryResult;
import com.wellerix.cmon.firehose.RegionHealthCanary.RegionResult;
import com.wellerix.cmon.firehose.RegionHealthCanary.TableResult;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles saving the results of an HBase Region Health Canary run to the
 * eventstore and time series data store.
 */
public class RegionHealthCanaryResultHandler {
   private static final Logger LOG = LoggerFactory.getLogger(RegionHealthCanaryResultHandler.class);
   private static final Logger THROTTLED_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

   private final Duration slowReadThreshold;
   private final TimeSeriesHelper tsHelper;
   private final EventStorePublishAPI eventPublisher;
   private final String serviceName;
   private final int maxRegionResultsToStore;

   public RegionHealthCanaryResultHandler(TimeSeriesHelper tsHelper, EventStorePublishAPI eventPublisher, String serviceName, CMONConfiguration conf) {
     this(tsHelper, eventPublisher, serviceName, conf.getHBaseRegionHealthCanarySlowReadThreshold(), conf.getHBaseRegionHealthCanaryMaxResults());
   }

   /**
    * Constructor to inject parameters.
    *
    * @param slowReadThreshold the maximum amount of time a region read
    *        should take before the region is considered to be slow to respond
    */
   public RegionHealthCanaryResultHandler(TimeSeriesHelper tsHelper, EventStorePublishAPI eventPublisher,
           String serviceName, Duration slowReadThreshold, int maxRegionsToStore) {
      Preconditions.checkNotNull(tsHelper);
      Preconditions.checkNotNull(eventPublisher);
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(slowReadThreshold);

      this.tsHelper = tsHelper;
      this.eventPublisher = eventPublisher;
      this.serviceName = serviceName;
      this.slowReadThreshold = slowReadThreshold;
      this.maxRegionResultsToStore = maxRegionsToStore;
   }

   /**
    * Saves metrics about the CanaryResult to the time series data store and
    * also publishes an event describing the result.
    *
    * @param result the CanaryResult of running the canary
    */
   public void saveResult(RegionHealthCanary.CanaryResult result) {
      Preconditions.checkNotNull(result);

      // The size is one entry per table plus one for the service-level duration metric added after
      // the loop.
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkEntries = Lists.newArrayListWithCapacity(result.tableResults.size() + 1);
      TimeSeriesStore tstore = tsHelper.getTimeSeriesStore();
      for (TableResult tableResult : result.tableResults) {
         // Tables and the service get metrics only when the store has their entity.
         TimeSeriesEntity table = TimeSeriesEntityRetriever.getHTable(tstore, serviceName, tableResult.tableName);
         if (table != null) {
            bulkEntries.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(
                    table, result.canaryTime, makeTableMetrics(tableResult)));
         }
      }

      Map<MetricEnum, Double> serviceMetrics = ImmutableMap.of(MetricEnum.CANARY_DURATION, (double) result.canaryDuration.getMillis());
      TimeSeriesEntity service = TimeSeriesEntityRetriever.getService(tstore, serviceName);
      if (service != null) {
         bulkEntries.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(service, result.canaryTime, serviceMetrics));
      }

      // The time series are written before the event is published, so a failed publish never loses
      // the metrics. Publish errors are logged, not thrown.
      tsHelper.getTimeSeriesStore().writeBulk(bulkEntries);

      // Publish event
      try {
         eventPublisher.publishEvent(makeCanaryEvent(result));
      } catch (InsufficientInformationException e) {
         THROTTLED_LOGGER.error("Unable to get region health event for service " + serviceName, e);
      } catch (IOException e) {
         THROTTLED_LOGGER.error("Unable to publish region health event for service " + serviceName, e);
      }
   }

   /**
    * Gets the time series metrics to be saved to the data store for a single
    * table.
    *
    * @param tableResult the table result
    * @return a Map of metrics
    */
   @VisibleForTesting
   protected Map<MetricEnum, Double> makeTableMetrics(TableResult tableResult) {
      Preconditions.checkNotNull(tableResult);
      
      // Build the time series data to save
      ImmutableMap.Builder<MetricEnum, Double> b = ImmutableMap.builder();

      // The region count is written only when it is known, so a missing value is left as a gap
      // rather than written as zero.
      if (tableResult.numRegions != null) {
         b.put(MetricEnum.REGIONS, (double) tableResult.numRegions);
      }

      // Only compute slow/healthy/error regions if we got region results.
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

         int numRegionResults = tableResult.regionResults.size();
         // Error takes priority over slow, so each region falls into exactly one bucket. For
         // example, 10 results with 2 errors and 3 slow give 5 healthy. These counts cover stored
         // results only, not every region.
         b.put(MetricEnum.REGIONS_HEALTHY, (double) (numRegionResults - numErrorRegions - numSlowRegions));
         b.put(MetricEnum.REGIONS_SLOW_TO_RESPOND, (double) numSlowRegions);
         b.put(MetricEnum.REGIONS_WITH_ERRORS, (double) numErrorRegions);
      }

      return b.build();
   }

   /**
    * Gets the RegionHealthCanaryEvent for a CanaryResult. Note that the CanaryResult
    * may contain errors for each table and for each region in each table.
    *
    * @param result the CanaryResult
    * @return the HBaseRegionHealthCanaryEvent
    */
   @VisibleForTesting
   protected Event makeCanaryEvent(CanaryResult result) throws InsufficientInformationException {
      HBaseRegionHealthCanaryEventBuilder builder = new HBaseRegionHealthCanaryEventBuilder();
      builder.setCanaryDuration(result.canaryDuration);
      builder.setService(serviceName);
      builder.setTimestamp(result.canaryTime.getMillis());

      long numUnhealthyRegions = 0;

      StringBuilder eventContentBuilder = new StringBuilder();

      // When not null, result.error will be a catch-all for anything went wrong
      // that prevented us from getting all the results.
      if (result.error != null) {
         // A failed run raises the event to IMPORTANT even if every region result it did collect
         // looked healthy.
         builder.addCanaryExecutionError(result.error);
         eventContentBuilder.append(t("event.hbase.canary.errorRunningCanary", new Object[] {result.error.toString()}));
         eventContentBuilder.append(System.getProperty("line.separator"));
         builder.setSeverity(EventSeverity.IMPORTANT);
      }

      for (TableResult tableResult : result.tableResults) {
         if (tableResult.disabled) {
            // Disabled tables are flagged but are not treated as errors and do not change
            // severity.
            builder.setTableDisabled(tableResult.tableName);
         }

         if (tableResult.error != null) {
            builder.addCanaryExecutionError(tableResult.error);
            eventContentBuilder.append(
                    t("event.hbase.canary.errorReadingTable",
                            new Object[] {
                              tableResult.tableName,
                              tableResult.error.toString()}) + "\n");
            builder.setSeverity(EventSeverity.IMPORTANT);
         }

         if (tableResult.regionResults == null) {
            // No region results for this table, so there is nothing more to report.
            continue;
         }

         for (RegionResult regionResult : tableResult.regionResults) {
            // Only unhealthy regions are added to the event, and numUnhealthyRegions counts only
            // stored results.
            if (isRegionUnhealthy(regionResult)) {
               // If this region was slow or had an error then add it to the event
               builder.addRegionResult(tableResult.tableName, regionResult.regionName, regionResult.hostname,
                       makeRegionResultContent(regionResult), regionResult.error);
               numUnhealthyRegions++;
            }
         }
      }

      builder.setTotalNumRegions(result.totalNumRegions);
      builder.setNumUnhealthyRegions(numUnhealthyRegions);

      eventContentBuilder.append(t("event.hbase.canary.resultSummary", new Object[] {numUnhealthyRegions}) + "\n");

      // Add text at the end that explains that the event is missing a certain number
      // of results due to the max results cap if there is going to be truncation.
      int numRegionsSkipped = numRegionsNotStored(result);
      if (numRegionsSkipped > 0) {
         // The named configuration key is shown to the reader alongside the cap, so they know
         // which setting caused the truncation.
         String configName = "hbase.region.canary.max.results";
         eventContentBuilder.append(t("event.hbase.canary.reportTruncated", new Object[] { numRegionsSkipped, maxRegionResultsToStore, configName }) + "\n");
      }

      builder.setContent(eventContentBuilder.toString());
      return builder.build();
   }

   /**
    * Gets the number of regions whose results won't be stored.
    */
   protected int numRegionsNotStored(CanaryResult canaryResult) {
      // Only regions beyond the cap are counted, and the total leaves out tables with no region
      // count. For example, with 25 regions and a cap of 20 the result is 5; with 15 regions it is
      // 0.
      return Math.max(canaryResult.totalNumRegions - maxRegionResultsToStore, 0);
   }

   /**
    * @param regionResult the RegionResult to check
    * @return true if the result had an error or was slow, false otherwise
    */
   @VisibleForTesting
   protected boolean isRegionUnhealthy(RegionResult regionResult) {
      return isRegionError(regionResult) || isRegionSlowToRespond(regionResult);
   }

   /**
    * @param regionResult the RegionResult to check
    * @return true if the result was too slow, or false otherwise
    */
   @VisibleForTesting
   protected boolean isRegionSlowToRespond(RegionResult regionResult) {
      Preconditions.checkNotNull(regionResult);
      // A missing read time means the read failed. That case is reported as an error, not as slow.
      if (regionResult.readDuration == null) {
         return false;
      }

      // Strictly longer than the threshold, so a read that takes exactly the threshold is not
      // counted as slow.
      return regionResult.readDuration.isLongerThan(slowReadThreshold);
   }

   /**
    * @param regionResult the RegionResult to check
    * @return true if the result had an error, or false otherwise
    */
   @VisibleForTesting
   protected boolean isRegionError(RegionResult regionResult) {
      Preconditions.checkNotNull(regionResult);
      return regionResult.error != null;
   }

   /**
    * Creates a human-readable message from a region result.
    *
    * @param regionResult the RegionResult
    * @return the message
    */
   @VisibleForTesting
   protected static String makeRegionResultContent(RegionResult regionResult) {
      Preconditions.checkNotNull(regionResult);
      String regionContent = null;

      if (regionResult.error != null) {
         regionContent = t("event.hbase.canary.regionReadError", new Object[]{ regionResult.error.toString() });
      } else {
         // This branch assumes readDuration is present. That holds in checkRegion, where a null
         // error means the read completed and its duration was set.
         regionContent = t("event.hbase.canary.regionReadDuration", new Object[]{ regionResult.readDuration.getMillis() });
      }

      return regionContent;
   }
}
