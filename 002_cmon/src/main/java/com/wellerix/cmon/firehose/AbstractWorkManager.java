package com.wellerix.cmon.firehose;

import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.USER_ENTITY_TYPE;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.model.Work.WorkListSetting;
import com.wellerix.cmf.model.Work.WorkType;
import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.handler.BooleanFilterHandler;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricInfo.MetricType;
import com.wellerix.cmon.MetricInfo.SourceType;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkAggregatesMetricHelper;
import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.firehose.GenericHistograms.HistogramAttributes;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryTable;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to share the business logic for work queries among the
 * different work types we support.
 *
 * <T> is the type of the work summaries.
 * <U> is the in memory type for the details of executing objects
 */
public abstract class AbstractWorkManager<T extends Work, U> {
  /** Logger for this class. */
  private static Logger LOG = LoggerFactory.getLogger(
      AbstractWorkManager.class);

  /** Throttled logger so we don't flood the logs when we get a warning. */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  private static final boolean SKIP_QUERIES_WITHOUT_PROFILES = true;

  protected static final String ORIGINAL_USER_KEY = "original_user";

  protected static final Comparator<Work> EXECUTING_WORK_ITEMS_COMPARATOR =
      new Comparator<Work>() {
    @Override
    public int compare(Work work1, Work work2) {
      // First sort in increasing start time order
      int timeDiff = work1.getStartTime().compareTo(work2.getStartTime());
      if (timeDiff != 0) {
        return timeDiff;
      }
      // Then by Id (for a deterministic result so that we can paginate).
      return compareWorkIds(work1, work2);
    }
  };

  private static int compareWorkIds(Work work1, Work work2) {
    return work1.getId().compareTo(work2.getId());
  }

  public static final Counter WORK_WITHOUT_USER_COUNTER =
      Metrics.newCounter(AbstractWorkManager.class, "workItemWithoutUser");

  public static final Counter WORK_WITHOUT_POOL_NAME_COUNTER =
      Metrics.newCounter(AbstractWorkManager.class,
          "workItemWithoutPoolName");

  @VisibleForTesting
  FilterHandlerFactory<T> filterHandlerFactory;

  private AttributeGetter<T> getter;

  /** Limits for the executing work caches. */
  private int maxExecutingWorkInMemory;
  private Duration executingWorkExpirationDuration;

  @VisibleForTesting
  int maxPointsBeforeCalculatingBins = 1000;
  @VisibleForTesting
  int maxBins = 20;

  protected ConcurrentMap<String, Map<String, T>> executingSummariesMap;
  protected ConcurrentMap<String, Map<String, U>> executingDetailsMap;

  /** Responses kept for continuations, keyed by continuation token. */
  protected ConcurrentMap<String, WorkResponse<T>> oldResponsesMap;

  // Ids of the work stream metrics are assigned downwards from this value.
  private long maxWorkStreamMetricId = Long.MAX_VALUE;

  // The map between metric name and the metric info of the work stream metric.
  private ImmutableMap<String, MetricInfo> workStreamMetrics;

  /** Writes counter metrics; null disables counter writing. */
  private final PeriodicCounterWriter counterWriter;

  /** Metric info for the "count" metric. */
  private final MetricInfo aggregateCountMetric;

  // Time series store used to access data about entities.
  private final TimeSeriesStore tstore;
  private final WorkType workType;
  // SERVICE entity type matching the Work Type
  protected final TimeSeriesEntityType serviceEntityType;

  // Store of the work summaries.
  private LDBWorkSummaryStore<T, ?> summaryStore;

  public AbstractWorkManager(PeriodicCounterWriter counterWriter,
      TimeSeriesStore tstore, WorkType workType) {
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(workType);
    this.tstore = tstore;
    this.counterWriter = counterWriter;
    this.aggregateCountMetric =
        MetricSchema.getCurrentSchema().getMetricInfo(
            workType.getCounterMetric().getUniqueMetricId());
    this.workType = workType;
    this.serviceEntityType =
        TimeSeriesEntityType.fromString(workType.getServiceType());
  }

  /** Need to call initialize to properly initialize an object of this type. */
  public void initialize(TimeSeriesEntityType workStreamType,
      FilterHandlerFactory<T> filterHandlerFactory,
      AttributeGetter<T> getter, int maxPointsBeforeCalculatingBins, int maxBins,
      int maxExecutingWorkInMemory,
      Duration executingWorkExpirationDuration,
      LDBWorkSummaryStore<T, ?> summaryStore) {
    Preconditions.checkNotNull(filterHandlerFactory);
    Preconditions.checkNotNull(getter);
    Preconditions.checkNotNull(executingWorkExpirationDuration);
    Preconditions.checkNotNull(summaryStore);
    this.filterHandlerFactory = filterHandlerFactory;
    this.getter = getter;
    this.maxPointsBeforeCalculatingBins = maxPointsBeforeCalculatingBins;
    this.maxBins = maxBins;
    this.summaryStore = summaryStore;

    // Initialize the executing work at the same time to make sure we don't
    // attempt to use the maps before they have been initialized.
    @SuppressWarnings("unchecked")
    CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
    this.executingWorkExpirationDuration = executingWorkExpirationDuration;
    cacheBuilder.expireAfterWrite(executingWorkExpirationDuration.getMillis(),
        TimeUnit.MILLISECONDS);

    this.maxExecutingWorkInMemory = maxExecutingWorkInMemory;
    cacheBuilder.maximumSize(maxExecutingWorkInMemory);

    executingDetailsMap = cacheBuilder.<String, Map<String, U>>build().asMap();

    executingSummariesMap = cacheBuilder.<String, Map<String, T>>build().asMap();

    // Initialize the responses map
    @SuppressWarnings("unchecked")
    CacheBuilder<Object, Object> cacheBuilder2 = CacheBuilder.newBuilder();
    cacheBuilder2.expireAfterWrite(
        CMONConfiguration.getSingleton().getContinuationMapExpiration().getMillis(),
        TimeUnit.MILLISECONDS);
    cacheBuilder2.maximumSize(CMONConfiguration.getSingleton().getMaxContinuationMapSize());
    // Continuation responses have their own size and expiry limits taken from the configuration.
    // An expired token can no longer be continued.
    this.oldResponsesMap = cacheBuilder2.<String, WorkResponse<T>>build().asMap();

    // Initialize the metrics for this particular workstream
    ImmutableMap.Builder<String, MetricInfo> builder = new ImmutableMap.Builder<String, MetricInfo>();
    for(AttributeMetadata filter: filterHandlerFactory.getAttributeMetadata()) {
      // Only numeric filters can be used as metrics
      if (!filter.isNumeric()) {
        continue;
      }

      Units units = GenericHistograms.convertFilterTypeToUnits(
          WorkItemUtils.getAvroFilterType(filter.getFilterType()));

      String unitHint = filter.getUnitHint();
      if (unitHint == null) {
        unitHint = "items";
      }

      // We don't handle multiple numerators or multiple denominators
      String numerator = Iterables.getFirst(units.getNumerators(), unitHint);
      String denominator = null;
      if (!units.getDenominators().isEmpty()) {
        denominator = Iterables.getOnlyElement(units.getDenominators());
      }

      // Each numeric filter gets a distinct id, counting down from Long.MAX_VALUE, e.g. MAX_VALUE,
      // then MAX_VALUE - 1. The counter is never reset, so calling initialize again keeps
      // consuming ids.
      MetricInfo mInfo = new MetricInfo.Builder(
          filter.getName(), maxWorkStreamMetricId--).
          setType(MetricType.DOUBLE).
          setNumerator(numerator).
          setDenominator(denominator).
          addMetricSource(
              workStreamType,
              com.wellerix.cmf.Constants.SERVICE_VERSION_ENTERPRISE,
              SourceType.WORK_METRIC.sourcePrefix).
          setTestValue(0.0).
          setCollectionFrequency(Duration.ZERO).
          setSourceType(SourceType.WORK_METRIC).
          build();

      // Every alias of the filter maps to the same MetricInfo. A duplicate name makes
      // ImmutableMap.Builder.build throw.
      for (String name: FilterHandlerFactory.getAllNamesForFilter(filter)) {
        builder.put(name, mInfo);
      }
    }
    workStreamMetrics = builder.build();
  }

  public long getMaxWorkStreamMetricId() {
    return maxWorkStreamMetricId;
  }

  protected BooleanFilterHandler<T> parseFilterHandler(String filter) {
    // A null or empty filter string means no filtering and yields a null handler.
    if (!StringUtils.isEmpty(filter)) {
      return filterHandlerFactory.createFilterHandler(filter);
    }
    return null;
  }

  protected BooleanFilterHandler<T> createFilterHandler(Filter filter) {
    Preconditions.checkNotNull(filter);
    return filterHandlerFactory.createFilterHandler(filter);
  }

  protected GenericHistograms<T> initializeHistograms(
      AvroHistogramsRequest histogramsRequest,
      AvroHistogramsResponse oldResponse) {
    // Returns null when no histograms are requested; callers treat null as "skip histogram work."
    if (histogramsRequest != null &&
        !histogramsRequest.getHistogramRequests().isEmpty()) {
      Set<String> attributeNames = Sets.newHashSet();
      for (AvroHistogramRequest request : histogramsRequest.getHistogramRequests()) {
        attributeNames.add(request.getGroupingAttribute());
        if (request.getSummingAttribute() != null) {
          attributeNames.add(request.getSummingAttribute());
        }
      }
      // Metadata is looked up once for all grouping and summing attributes. An unknown name yields
      // a null entry in HistogramAttributes.
      Map<String, AvroFilterMetadata> metadata =
          filterHandlerFactory.getFilterMetadataForAttribute(attributeNames);
      List<HistogramAttributes> attributes = Lists.newArrayList();
      for (AvroHistogramRequest request : histogramsRequest.getHistogramRequests()) {
        AvroFilterMetadata groupingAttribute =
            metadata.get(request.getGroupingAttribute());
        AvroFilterMetadata summingAttribute = null;
        if (request.getSummingAttribute() != null) {
          summingAttribute =  metadata.get(request.getSummingAttribute());
        }
        attributes.add(new HistogramAttributes(groupingAttribute, summingAttribute));
      }
      return new GenericHistograms<T>(
          attributes,
          histogramsRequest.getNumTopItems(),
          histogramsRequest.getNumBottomItems(),
          getter,
          oldResponse,
          maxPointsBeforeCalculatingBins,
          maxBins);
    } else {
      return null;
    }
  }

  /**
   * Simple object to encapsulate the information about what visibility settings
   * apply.
   *
   * If ignoreMissingServices is true then any services we haven't seen
   * before will not be returned, otherwise they will be either returned or not
   * returned depending on DEFAULT_FOR_MISSING.
   *
   * settings gives the explicit settings for a subset of services (will
   * typically include all of the services running on the cluster or at least
   * all of the services we have seen records for).
   *
   */
  public static class WorkVisibilitySettings {
    private final boolean ignoreMissingServices;
    private final Map<String, WorkListSetting> settings;

    public static WorkListSetting DEFAULT_FOR_MISSING =
        CMONConfiguration.getSingleton().getDeletedServicesWorkItemsVisibility();

    public static final String SMON_USER = null;

    public WorkVisibilitySettings(boolean ignoreMissingServices,
        Map<String, WorkListSetting> settings) {
      Preconditions.checkNotNull(settings);
      this.ignoreMissingServices = ignoreMissingServices;
      this.settings = settings;
    }

    /**
     * Returns true if the work item should be included according to the
     * visibility settings.
     *
     * Note that the user is the user making the call to the webservice and
     * is compared against work.getUser().
     */
    public boolean includeWorkItem(Work work, String requestUser) {
      Preconditions.checkNotNull(work);
      WorkListSetting setting = settings.get(work.getServiceName());
      // Services missing from settings are hidden when ignoreMissingServices is set. Otherwise
      // they use the configured default.
      if (setting == null) {
        if (ignoreMissingServices) {
          return false;
        }
        setting = DEFAULT_FOR_MISSING;
      }
      if (setting.equals(WorkListSetting.NONE)) {
        return false;
      } else if (setting.equals(WorkListSetting.ALL)) {
        return true;
      } else if (setting.equals(WorkListSetting.USER_ONLY)) {
        // Under USER_ONLY, a null work user matches only a null requestUser.
        return StringUtils.equals(work.getUser(), requestUser);
      } else {
        throw new UnsupportedOperationException("Invalid setting: " +
            setting.toString());
      }
    }
  }

  /**
   * Returns the work items that are currently still executing that started
   * before endTime and have not yet ended at startTime.  Sorted by
   * start time then id and use offsets and limits to support paging.  Since
   * it's not currently possible to sort by other keys one should use
   * getCompletedWork if needing more flexibility.
   */
  public WorkResponse<T> getExecutingWork(Instant startTime, Instant endTime,
      int offset, int limit, String filter,
      WorkVisibilitySettings visibilitySettings, String user) {
    WorkResponse<T> ret = new WorkResponse<T>();

    BooleanFilterHandler<T> filterHandler;
    try {
      filterHandler = parseFilterHandler(filter);
    } catch (QueryException e) {
      ret.getErrors().add(e.getMessage(filter));
      return ret;
    }

    return getExecutingWork(startTime, endTime, offset, limit, filterHandler,
        visibilitySettings, user);
  }

  /**
   * Version of getExecutingWork which takes an already created
   * BooleanFilterHandler object.
   */
  public WorkResponse<T> getExecutingWork(Instant startTime, Instant endTime,
      int offset, int limit, BooleanFilterHandler<T> filterHandler,
      WorkVisibilitySettings visibilitySettings, String user) {
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    Preconditions.checkArgument(offset >= 0);
    Preconditions.checkArgument(limit > 0);

    // Since we do post filtering we don't know how many items we're going to
    // scan until we process them all.
    int numScanned = 0;
    WorkResponse<T> ret = new WorkResponse<T>();

    try {
      int currentIndex = 0;
      List<T> executingWork = Lists.newArrayList();

      // We'll have to go through all the objects in memory, service by
      // service, and look for executing work that is not done at the requested
      // start time but started before the requested end time.
      for (Map.Entry<String, Map<String, T>> entry : executingSummariesMap.entrySet()) {
        for (T item : entry.getValue().values()) {
          // Every in-memory item counts as scanned, including ones that are later rejected or have
          // no details map.
          numScanned++;
          // First look up the details to see synthetic attributes.
          Map<String, U> executingDetails = executingDetailsMap.get(entry.getKey());
          // The summaries and details caches evict on their own, so a service can be present in
          // one map but missing from the other; such items are skipped.
          if (executingDetails == null) {
            THROTTLED_LOG.warn(
                "Missing service in executing details map: " + entry.getKey());
            continue;
          }
          U details = executingDetails.get(item.getId());
          // Synthetic attributes are refreshed from the details before filtering, so filters on
          // those attributes see current values.
          if (details != null) {
            // We have details set the synthetic attributes
            ImmutableMap<String, String> syntheticAttributes=
                processDetailedObject(entry.getKey(), details);
            item.setSyntheticAttributes(syntheticAttributes);
          }

          if (workSatisfiesConditions(item, startTime, endTime,
              filterHandler, visibilitySettings, user,
              false)) {
            executingWork.add(item);
          }
        }
      }

      // TODO: if we implement other sorting mechanism then this will
      // need to experience the same logic as the
      // LDBWorkSummaryTable.WorkIterator
      Collections.sort(executingWork, EXECUTING_WORK_ITEMS_COMPARATOR);
      for (T work : executingWork) {
        // The list is already sorted, so the loop can stop as soon as a full page has been
        // collected.
        if (currentIndex >= offset + limit) {
          // We've already collected all the data we need.
          break;
        }
        if (currentIndex >= offset) {
          ret.getItems().add(work);
        }
        currentIndex++;
      }

      // Same rule as for completed work: skipped is capped at the number of items actually seen.
      if (currentIndex >= offset) {
        ret.setSkipped(offset);
      } else {
        // If there weren't enough items then report how many were actually
        // skipped.
        ret.setSkipped(currentIndex);
      }
      ret.setScanned(numScanned);
      ret.setTotalScanned(numScanned);
    } catch (Exception e) {
      // Something when horribly wrong, return a useful error.
      LOG.error("Error getting executing work items", e);
      ret.getErrors().add(Translator.t("common.internal_error"));
    }
    return ret;
  }

  /**
   * Returns whether the work item satisfies the supplied conditions.
   * !onlyWorkWithDetails will skip the details check.
   */
  private boolean workSatisfiesConditions(T work, Instant startTime,
      Instant endTime, BooleanFilterHandler<T> filter,
      WorkVisibilitySettings visibilitySettings, String user,
      boolean onlyWorkWithDetails) {
    Preconditions.checkNotNull(work);
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    // Details are only required for completed-work queries that ask for profiles.
    if (onlyWorkWithDetails && !work.haveDetails()) {
      return false;
    }
    // Apply the tests related to start and end time
    if (work.getStartTime().isAfter(endTime)) {
      // This item can be ignored, it started after our requested end time.
      return false;
    }
    // A null end time means the work is still running, so it overlaps any start time.
    if (work.getEndTime() != null && work.getEndTime().isBefore(startTime)) {
      // This job has already finished before our requested start time.
      return false;
    }
    // Apply visibility settings next and only if they pass actually
    // process the item.
    if (!visibilitySettings.includeWorkItem(work, user)) {
      return false;
    }
    if (filter != null) {
      return filter.satisfiesFilter(work);
    }
    return true;
  }

  /** Return completed work items. */
  protected WorkResponse<T> getCompletedWorkInternal(
      Instant startTime,
      Instant endTime,
      int offset,
      int limit,
      BooleanFilterHandler<T> filterHandler,
      WorkVisibilitySettings visibilitySettings,
      String user,
      GenericHistograms<T> histograms,
      boolean onlyReturnWorkWithProfiles,
      WorkResponse<T> oldResponse,
      LDBWorkSummaryStore<T, ?> store) {
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    Preconditions.checkArgument(offset >= 0);
    Preconditions.checkArgument(limit > 0);
    Preconditions.checkNotNull(store);

    Instant start = Instant.now();

    List<T> oldWorkItems = oldResponse == null ? null : oldResponse.getItems();
    WorkResponse<T> ret = new WorkResponse<T>();

    // First adjust so we don't bother scanning over the part of the table
    // we know has no details.
    Instant adjustedStartTime = startTime;
    if (onlyReturnWorkWithProfiles) {
      Instant oldestDetails = getOldestDetailsStored();
      // With profiles only, start the scan no earlier than the oldest stored details, since
      // anything older cannot pass the haveDetails check.
      if (oldestDetails.isAfter(startTime.getMillis())) {
        // If the oldest details data is newer than our next start time then use
        // that as it will let us skip over the parts of the table with no
        // details.
        adjustedStartTime = oldestDetails;
      }
    }
    // An empty or inverted range, for instance after moving the start forward past endTime,
    // returns an empty response without opening an iterator.
    if (!adjustedStartTime.isBefore(endTime)) {
      // We can skip this query outright, there's no chance it will return any
      // data. The default WorkResponse is returned.
      return ret;
    }

    // Work still running at endTime is only included on the first call, not
    // on continuations.
    boolean includeWorkRunningAtEndTime = true;

    // End time for the next partition to scan, if the scan doesn't cover the
    // whole requested range.
    Instant firstTimeInNextPartition = null;

    int currentIndex = 0;
    int scannedThisTime = 0;
    int oldTotalScanned = 0;
    long oldScanTimeMs = 0;

    Instant adjustedEndTime = endTime;
    if (oldResponse != null) {
      // A continuation resumes the rank count where the previous page stopped. If the old response
      // skipped 20 and returned 10 items, counting starts at 30, so later matches fall past offset
      // + limit and only feed histograms.
      currentIndex = oldWorkItems.size() + oldResponse.getSkipped();
      if (oldResponse.getNextEndTime() == null) {
        // The contract is that endTime is set when there are more items. So if
        // nextEndTime is null when we're continuing then that's a coding error.
        throw new IllegalArgumentException(
            "New end time must not be null for continuations");
      }
      adjustedEndTime = oldResponse.getNextEndTime();

      // Initialize the new response with the work of the old one.
      ret.getItems().addAll(oldWorkItems);
      // Work still running at endTime was already returned by the first call, so continuations
      // leave it out to avoid returning it twice.
      includeWorkRunningAtEndTime = false;
      oldTotalScanned = oldResponse.getTotalScanned();
      oldScanTimeMs = oldResponse.getTotalScanTimeMs();
    }

    LDBWorkSummaryTable.WorkIterator<T, ?> workIterator = null;
    try{
      // Scan from adjustedStartTime to adjustedEndTime.
      workIterator = store.getSummaryIterator(
          adjustedStartTime, adjustedEndTime, includeWorkRunningAtEndTime);
      while(workIterator.hasNext()) {
        T workItem = workIterator.next();
        if (workItem == null) {
          // Skip null items returned by the iterator and try again.
          continue;
        }
        scannedThisTime++;
        if (currentIndex >= offset + limit && histograms == null) {
          // We can only break early if we don't care about histogram
          break;
        }
        if (!workSatisfiesConditions(workItem, adjustedStartTime, adjustedEndTime,
            filterHandler, visibilitySettings, user,
            onlyReturnWorkWithProfiles)) {
          continue;
        }
        // First update the histogram, so that we can have global results
        if (histograms != null && currentIndex >= offset) {
          // Note that we don't count the items skipped by the offset
          // towards our histograms.
          histograms.update(workItem);
        }

        // Now that we've processed the work item add it to the list of
        // results, and update the scan stats.
        if ((currentIndex >= offset) && (currentIndex < offset + limit)) {
          ret.getItems().add(workItem);
        }
        currentIndex++;
      }

      // Update metadata from the scanning.
      Instant earliestTime = workIterator.getEarliestTimeCovered();
      // If the scan didn't reach the requested start time, the response can
      // be continued from the earliest time covered.
      if (earliestTime.isAfter(startTime)) {
        // The next partition to be scanned spans the millisecond before this.
        // We can set the next endTime back by 1 millisecond to make sure it
        // gets included.
        firstTimeInNextPartition = earliestTime.minus(1);
      }

      // When fewer matches exist than the offset, report the number actually skipped, e.g. offset
      // 50 with 30 matches reports 30.
      if (currentIndex >= offset) {
        ret.setSkipped(offset);
      } else {
        ret.setSkipped(currentIndex);
      }
      ret.setScanned(scannedThisTime);
      ret.setTotalScanned(scannedThisTime + oldTotalScanned);
    } catch (Exception e) {
      // We can't pass on message to users, just return a useful error.
      LOG.error("Error getting completed work items", e);
      ret.getErrors().add(Translator.t("common.internal_error"));
    } finally {
      // Be sure to close the work iterator.
      if (workIterator != null) {
        workIterator.close();
      }
    }

    // The response is stored under a random token until the continuation map expires or overflows.
    // A later call then passes it back as oldResponse, which requires a non-null nextEndTime.
    if (firstTimeInNextPartition != null) {
      // In order to continue in the next range, we need to store this range.
      ret.setNextEndTime(firstTimeInNextPartition);
      // Generate the continuation token for the next region
      String token = UUID.randomUUID().toString();
      ret.setEncodedContinuationInfo(token);
      // Store the next query in the map, and ask for an expiration
      oldResponsesMap.put(token, ret);
    }

    if (histograms != null) {
      // Binning is forced only on the final partition. Intermediate responses keep raw points so
      // the next call can keep merging into them.
      boolean forceBinning = (firstTimeInNextPartition == null);
      ret.setHistograms(histograms.buildAvroResponse(forceBinning));
    }

    // Scan time accumulates across continuations. new Duration(start, null) measures up to the
    // current instant.
    ret.setTotalScanTimeMs(
        oldScanTimeMs + new Duration(start, null).getMillis());
    return ret;
  }

  public GetFilterMetadataResponse getMetadata() {
    return filterHandlerFactory.generateFilterDetails();
  }

  public void reportState(PrintWriter writer,
      LDBWorkSummaryStore<?, ?> summaryStore,
      LDBWorkDetailsStore<?> detailsStore) {
    Preconditions.checkNotNull(writer);
    Preconditions.checkNotNull(summaryStore);
    Preconditions.checkNotNull(detailsStore);

    writer.println("<br> Executing queries in memory: " +
        executingSummariesMap.size());
    writer.println("<br> Max executing queries we can store in memory: " +
        maxExecutingWorkInMemory);
    writer.println(
        "<br> Executing queries expiration in seconds: " +
            executingWorkExpirationDuration.getStandardSeconds());

    writer.println("<br> Oldest summary stored: " +
        summaryStore.getOldestWorkSummaryStored());
    writer.println("<br> Oldest details stored: " +
        detailsStore.getOldestDetailsStored());
  }

  /** Return the aggregation metrics we have for work streams. */
  public ImmutableMap<String, MetricInfo> getWorkStreamMetrics() {
    return workStreamMetrics;
  }

  /**
   * Updates counter metrics for the given work item on its user, pool,
   * pool user, service and cluster entities.
   */
  protected void updateWorkCounters(T workItem) {
    Preconditions.checkNotNull(workItem);

    // Short-circuit if counter writing is disabled.
    if (counterWriter == null) {
      return;
    }

    // List of (metric, value) pairs to increment for the various entity
    // types.
    Map<MetricInfo, Double> userValues = Maps.newHashMap();
    Map<MetricInfo, Double> poolUserValues = Maps.newHashMap();
    Map<MetricInfo, Double> poolValues = Maps.newHashMap();
    Map<MetricInfo, Double> serviceValues = Maps.newHashMap();
    Map<MetricInfo, Double> clusterValues = Maps.newHashMap();

    Map<TimeSeriesEntityType, Map<MetricInfo, Double>> type2entityValues =
        Maps.newHashMap();
    type2entityValues.put(USER_ENTITY_TYPE, userValues);
    type2entityValues.put(workType.getPoolUserType(), poolUserValues);
    type2entityValues.put(workType.getPoolType(), poolValues);
    type2entityValues.put(serviceEntityType, serviceValues);
    type2entityValues.put(CLUSTER_ENTITY_TYPE, clusterValues);

    for (AttributeMetadata metadata: filterHandlerFactory.getAttributeMetadata()) {
      // We only handle metrics that are numeric
      if (!metadata.isNumeric()) {
        continue;
      }

      String attributeName = metadata.getName();
      String metricName =
          WorkAggregatesMetricHelper.generateMetricName(workType, attributeName);
      MetricInfo info = MetricSchema.getCurrentSchema().
          getMetricInfoByName(metricName);

      // Attributes without a schema metric, or with a null value, add nothing.
      if (info == null) {
        continue;
      }

      Double value = getter.getNumericAttribute(workItem, attributeName);
      if (null == value) {
        continue;
      }
      addEntriesForTypeIfNecessary(
          USER_ENTITY_TYPE, userValues, info, attributeName, value);
      addEntriesForTypeIfNecessary(
          workType.getPoolUserType(), poolUserValues, info, attributeName, value);
      addEntriesForTypeIfNecessary(
          workType.getPoolType(), poolValues, info, attributeName, value);
      addEntriesForTypeIfNecessary(
          serviceEntityType, serviceValues, info, attributeName, value);
      addEntriesForTypeIfNecessary(
          CLUSTER_ENTITY_TYPE, clusterValues, info, attributeName, value);
    }

    // Aggregate counts.
    userValues.put(aggregateCountMetric, 1.0);
    poolUserValues.put(aggregateCountMetric, 1.0);
    poolValues.put(aggregateCountMetric, 1.0);
    serviceValues.put(aggregateCountMetric, 1.0);
    clusterValues.put(aggregateCountMetric, 1.0);

    // Conditional aggregates: e.g. the value depends on if attr == None or attr != None.
    for (ConditionalAggregate<T> agg : getConditionalAggregates()) {
      boolean satisfied = agg.condition.satisfied(workItem, getter);
      for (TimeSeriesEntityType target : agg.aggTargets) {
        Map<MetricInfo, Double> values = type2entityValues.get(target);
        // Every aggregation target must be one of the five entity types in type2entityValues; any
        // other type fails here.
        Preconditions.checkNotNull(values);
        // A conditional aggregate always writes a value, 1.0 or 0.0, so the counter still receives
        // a sample when the condition fails.
        values.put(agg.metric, satisfied ? 1.0 : 0.0);
      }
    }

    // Figure out which entity to increment counter for.
    TimeSeriesEntity serviceEntity = TimeSeriesEntityRetriever.getService(
        tstore, workItem.getServiceName());
    // Cluster counters are only updated when the service entity exists and carries a cluster id.
    if (serviceEntity != null) {
      counterWriter.incrementCounters(serviceEntity, serviceValues);

      // If this is a service, we can also increment CLUSTER-specific counters
      TimeSeriesEntity clusterEntity = null;
      String clusterId = serviceEntity.getAttributes().get(
          CLUSTER_ID_ATTRIBUTE.toString());
      if (clusterId != null) {
        clusterEntity = TimeSeriesEntityRetriever.getCluster(
            tstore, clusterId);
      }

      if (clusterEntity != null) {
        counterWriter.incrementCounters(clusterEntity, clusterValues);
      } else if (clusterId != null) {
        // Log when the cluster of the service can't be found.
        THROTTLED_LOG.info("Couldn't find cluster: {}", clusterId);
      }
    } else {
      THROTTLED_LOG.info("Couldn't find service: {}", workItem.getServiceName());
    }

    // User entities are created on demand. Items without a user only bump a diagnostic counter.
    if (workItem.getUser() != null) {
      TimeSeriesEntity userEntity = TimeSeriesEntityBuilder.getOrCreateUser(
          tstore, workItem.getUser());
      counterWriter.incrementCounters(userEntity, userValues);
    } else {
      WORK_WITHOUT_USER_COUNTER.inc();
      THROTTLED_LOG.debug("No user for work item: {}", workItem.getId());
    }

    if (workItem.getPool() != null) {
      TimeSeriesEntity poolEntity = findPoolEntity(workItem, tstore);
      if (poolEntity != null) {
        counterWriter.incrementCounters(poolEntity, poolValues);
        // Pool-user counters additionally require both a found pool and a user.
        if (workItem.getUser() != null) {
          TimeSeriesEntity poolUserEntity =
              TimeSeriesEntityBuilder.getOrCreatePoolUser(tstore,
                  workType.getPoolUserType(), workItem.getServiceName(), workItem.getPool(),
                  workItem.getUser());
          counterWriter.incrementCounters(poolUserEntity, poolUserValues);
        }
      } else {
        THROTTLED_LOG.info("Couldn't find work pool: {}", workItem.getPool());
      }
    } else {
      WORK_WITHOUT_POOL_NAME_COUNTER.inc();
      THROTTLED_LOG.debug("No pool name for work item: {}", workItem.getId());
    }
  }

  /** Conditional aggregates. */
  protected static class ConditionalAggregate<T> {

    /** A condition evaluated on a work item. */
    interface Condition<T> {
      boolean satisfied(T workItem, AttributeGetter<T> getter);
    }

    /** A condition based on attr == expectedValue. */
    class SingleAttrCondition implements Condition<T> {
      private final String attr;
      private final String expectedValue;
      SingleAttrCondition(String attr, String expectedValue) {
        this.attr = attr;
        this.expectedValue = expectedValue;
      }
      public boolean satisfied(T workItem, AttributeGetter<T> getter) {
        String value = getter.getAttributeAsString(workItem, attr);
        // A null value never equals expectedValue, so an absent attribute fails the condition.
        return expectedValue.equals(value);
      }
    }

    final MetricInfo metric;
    final Set<TimeSeriesEntityType> aggTargets;
    final Condition<T> condition;

    /** Will aggregate metric for the given targets, based on the value of attr. */
    ConditionalAggregate(MetricInfo metric, String attribute,
        Set<TimeSeriesEntityType> aggTargets, String expectedValue) {
      this.metric = Preconditions.checkNotNull(metric);
      this.aggTargets = Preconditions.checkNotNull(aggTargets);
      this.condition = new SingleAttrCondition(attribute, expectedValue);
    }

    /** Will aggregate metric for the given targets, based on the condition. */
    ConditionalAggregate(MetricInfo metric,
        Set<TimeSeriesEntityType> aggTargets, Condition<T> condition) {
      this.metric = Preconditions.checkNotNull(metric);
      this.aggTargets = Preconditions.checkNotNull(aggTargets);
      this.condition = condition;
    }
  }

  /** You should override this if you implement conditional aggregates. */
  protected List<ConditionalAggregate<T>> getConditionalAggregates() {
    return ImmutableList.of();
  }

  /**
   * Adds entries to the provided map only if the metric has an aggregate
   * source for the corresponding entity type.
   *
   * @param type      Entity type to potentially aggregate data for.
   * @param values    Map of (metric to value) pairs for the entity type.
   * @param metricInfo MetricInfo for the current metric we're computing values
   *                  for.
   * @param attrName  Attribute corresponding to the current metric.
   * @param attrValue Value of the current attribute.
   */
  private void addEntriesForTypeIfNecessary(TimeSeriesEntityType type,
      Map<MetricInfo, Double> values, MetricInfo metricInfo,
      String attrName, double attrValue) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(values);
    Preconditions.checkNotNull(metricInfo);
    Preconditions.checkNotNull(attrName);

    ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> sources =
        metricInfo.getVersionedMetricSources();

    ReleaseRangeMap<String> sourceMap = sources.get(type);
    if (sourceMap == null) {
      return;
    }

    // Only the first release range's source is consulted.
    String source = Iterables.getFirst(sourceMap.asMapOfRanges().values(), null);
    if (source == null) {
      return;
    }

    // Only metrics sourced as work-metric aggregates for this entity type receive values.
    if (!source.equals(SourceType.WORK_METRIC_AGGREGATE.sourcePrefix)) {
      // Ignore this aggregate for this particular entity type.
      THROTTLED_LOG.warn("Metric doesn't have aggregate source: {}",
          metricInfo.getName());
      return;
    }

    values.put(metricInfo, attrValue);
  }

  /**
   * Return the earliest time for which we have details stored.
   */
  protected abstract Instant getOldestDetailsStored();

  /**
   * Return all work matching the tsquery context. Note that this
   * doesn't support returning histogram data or continuations.
   *
   * @param context The tsquery context that the query must match.
   * @param offset  Number of work items to skip before filling up the response.
   * @param limit   Maximum number of work items to return.
   * @param user    User running the query.
   * @param visibilitySettings   Visibility settings for the query.
   * @param getExecuting If true, only return executing work. If false, return
   *                     completed work.
   * @return A WorkResponse with the matching work items.
   */
  public WorkResponse<T> getWorkForTsquery(
      TimeSeriesQueryContext context,
      int offset, int limit,
      String user,
      WorkVisibilitySettings visibilitySettings,
      boolean getExecuting) {
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(offset >= 0);
    Preconditions.checkArgument(limit > 0);
    BooleanFilterHandler<T> filterHandler = null;

    // A null root filter means no filtering.
    if (context.getQueryRootFilter() != null) {
      filterHandler = createFilterHandler(context.getQueryRootFilter());
    }
    WorkResponse<T> ret;
    if (getExecuting) {
      ret = getExecutingWork(
          context.getQueryStartTime(),
          context.getQueryEndTime(),
          offset,
          limit,
          filterHandler,
          visibilitySettings,
          user);
    } else {
      // We specify no histograms, no continuation state, and request only
      // return profiles.
      ret = getCompletedWorkInternal(
          context.getQueryStartTime(),
          context.getQueryEndTime(),
          offset,
          limit,
          filterHandler,
          visibilitySettings,
          user,
          null,
          true,
          null,
          summaryStore);
    }
    return ret;
  }

  /** Return the work type of this manager. */
  public WorkType getWorkType() {
    return workType;
  }

  /**
   * Given the old nozzle call parameters called user and serviceName
   * translates them to WorkVisibilitySettings for that single service.
   */
  protected WorkVisibilitySettings convertNozzleCallParamsToVisibilitySettings(
      String user, String serviceName) {
    Preconditions.checkNotNull(serviceName);
    Map<String, WorkListSetting> visibilitySettings = Maps.newHashMap();
    // In the old nozzle calls either user was not specified, in which
    // case the setting was ALL or user was specified and
    // the setting allowed only user to see their own items.
    if (user != null) {
      visibilitySettings.put(
          serviceName, WorkListSetting.USER_ONLY);
    } else {
      visibilitySettings.put(serviceName, WorkListSetting.ALL);
    }
    // Services other than the named one are hidden, because missing services are ignored.
    return new WorkVisibilitySettings(true, visibilitySettings);
  }

  /**
   * Process the detailedObj to adjust the synthetic attributes of the work
   * summary.
   */
  protected abstract ImmutableMap<String, String> processDetailedObject(
      String serviceName, U detailedObj);

  /**
   * Translate the work list settings from the descriptor of the services of
   * this manager's service type into visibility settings.
   */
  public WorkVisibilitySettings getVisibilitySettings(String user,
      boolean isAdminUser, ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);
    Map<String, WorkListSetting> visibilitySettings = Maps.newHashMap();

    for ( ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      if (!service.getServiceType().equals(workType.getServiceType())) {
        // Skip this service
        continue;
      }
      // With SMON_USER null, a null user is treated as the monitoring user and sees all.
      if (StringUtils.equals(user, WorkVisibilitySettings.SMON_USER)) {
        // The request is made by the monitoring user, which can access
        // everything.
        visibilitySettings.put(
            service.getName(), WorkListSetting.ALL);
      } else {
        // Get the setting from the descriptor.
        String key = workType.getVisibilitySettingsKey(isAdminUser);
        WorkListSetting setting = descriptor.getWorkListSettingForService(
            service.getName(), service.getServiceType(), service.getServiceVersion(), key);
        visibilitySettings.put(service.getName(), setting);
      }
    }
    // Services absent from the descriptor fall back to DEFAULT_FOR_MISSING rather than being
    // hidden.
    return new WorkVisibilitySettings(false, visibilitySettings);
  }

  /**
   * Creates a new executing work item cache with this manager's default
   * eviction parameters.
   */
  protected <D> Cache<String, D> newExecutingWorkItemCache() {
    // Uses the same limits as the executing maps, so it is only valid after initialize.
    CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
    cacheBuilder.expireAfterWrite(
        executingWorkExpirationDuration.getMillis(),
        TimeUnit.MILLISECONDS);
    cacheBuilder.maximumSize(maxExecutingWorkInMemory);
    return cacheBuilder.build();
  }

  /**
   * Returns the TimeSeriesEntity corresponding to the job's pool.
   */
  protected abstract TimeSeriesEntity findPoolEntity(
      T workItem, TimeSeriesStore store);
}
