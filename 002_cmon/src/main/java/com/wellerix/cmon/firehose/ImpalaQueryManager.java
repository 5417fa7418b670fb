/*
 * Takes Impala query updates sent by agents, keeps a snapshot of executing queries for each host,
 * stores completed queries, and serves queries and runtime profiles back to callers. updateQueries
 * parses each compressed profile into an ImpalaRuntimeProfile and an ImpalaQuery. Executing
 * queries go into new per-host maps, which replace executingSummariesMap and executingDetailsMap
 * under the instance lock. Completed queries are persisted to the summary and details stores and
 * then dropped from that snapshot. The read methods apply visibility settings, and
 * getRuntimeProfiles looks first in the details store and then in the executing maps. Conditional
 * aggregates are built once, at the end of construction.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.handler.BooleanFilterHandler;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.event.ImpalaQueryUpdate;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.ipe.ImpalaCorruptProfileException;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements impala/query-specific parts of the query management.
 */
public class ImpalaQueryManager extends AbstractWorkManager<ImpalaQuery, ImpalaRuntimeProfile> {

  private static Logger LOG = LoggerFactory.getLogger(ImpalaQueryManager.class);
  /**
   * Acceptance-window, null end time and duplicate-id warnings go through this wrapper around LOG,
   * which is built with a 30-minute duration.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * getCompletedQueries passes the negation of this flag, which is false while it is true, to
   * getCompletedWorkInternal.
   */
  private static boolean SKIP_QUERIES_WITHOUT_PROFILES = true;

  public static final WorkResponse<ImpalaQuery> NO_CONTINUATION_INFO = null;
  // Makes it easier to use this in unit-tests
  @VisibleForTesting
  public static boolean ENFORCE_ACCEPTANCE_WINDOW = CMONConfiguration.getSingleton().getEnforceWorkItemAcceptanceWindow();

  /**
   * Read from the configuration once, when the class loads.
   */
  private final static ImmutableSet<String> INGORED_EXECUTING_QUERIES =
      ImmutableSet.<String> builder()
          .addAll(CMONConfiguration.getSingleton().getIgnoredExecutingImpalaQueries()).build();

  /**
   * Duration histograms hold milliseconds, measured from an Instant taken at the start of each
   * timed method up to the moment of the update.
   */
  private final Histogram getExecutingQueriesDurationHistogram = Metrics.newHistogram(getClass(), "impala-get-executing-queries-duration", true);
  private final Histogram getCompletedQueriesDurationHistogram = Metrics.newHistogram(getClass(), "impala-get-completed-queries-duration", true);
  private final Histogram getRuntimeProfilesDurationHistogram = Metrics.newHistogram(getClass(), "impala-get-runtime-profiles-duration", true);
  private final Histogram updateQueriesDurationHistogram = Metrics.newHistogram(getClass(), "impala-update-queries-duration", true);

  /**
   * Each ImpalaQueryUpdate records one sample here: the number of profiles in its executing list
   * or its completed list.
   */
  private final Histogram numExecutingQueriesHistogram = Metrics.newHistogram(getClass(), "impala-num-executing-queries", true);
  private final Histogram numCompletedQueriesHistogram = Metrics.newHistogram(getClass(), "impala-num-completed-queries", true);

  /**
   * Samples are the compressed profile byte lengths, recorded only after a profile has parsed
   * without error.
   */
  private final Histogram sizeCompressedCompletedProfiles  = Metrics.newHistogram(getClass(), "impala-compressed-size-completed-profiles", true);
  private final Histogram sizeCompressedExecutingProfiles  = Metrics.newHistogram(getClass(), "impala-compressed-size-executing-profiles", true);

  private final Histogram analysisTimeHistogram = Metrics.newHistogram(getClass(), "impala-analysis-time", true);
  /**
   * Counts profiles that parsed but were not well formed, on both the executing path and the
   * completed path.
   */
  private final Counter skippedProfilesCounter = Metrics.newCounter(getClass(), "impala-skipped-profiles");
  private final Histogram queriesScannedHistogram = Metrics.newHistogram(getClass(), "impala-queries-scanned", true);
  /**
   * Counts completed queries dropped because their update timestamp fell outside the acceptance
   * window.
   */
  private final Counter outsideWindowQueries = Metrics.newCounter(getClass(), "impala-outside-window-queries");

  /**
   * Applies the IMPALA analysis rules to a profile tree to produce synthetic attributes; the
   * filter handler factory is built with this same instance.
   */
  private final WorkDetailsManager<ImpalaRuntimeProfileTree> runtimeProfileManager;
  /**
   * Built from the configured pattern strings, each in JodaUtil.TZ_DEFAULT; passed to every
   * profile parse and every Avro-to-profile conversion.
   */
  private final ImmutableList<DateTimeFormatter> profileTimeFormats;

  private final PollingScmProxy scmProxy;
  /**
   * Built by initializeConditionalAggregates as the last step of construction and returned as is
   * by getConditionalAggregates.
   */
  private final List<ConditionalAggregate<ImpalaQuery>> conditionalAggregates;

  @VisibleForTesting
  LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore;

  @VisibleForTesting
  LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore;

  /**
   * For unit-testing only.
   */
  @VisibleForTesting
  public ImpalaQueryManager(TimeSeriesStore tstore,
      LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> store,
      LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore,
      PollingScmProxy scmProxy) {
    // Passes a null PeriodicCounterWriter on to the next constructor.
    this(null, tstore, store, profilesStore, scmProxy);
  }

  /**
   * For unit-testing only.
   */
  @VisibleForTesting
  public ImpalaQueryManager(PeriodicCounterWriter counterWriter,
      TimeSeriesStore tstore,
      LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> store,
      LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore,
      PollingScmProxy scmProxy) {
    // Fixed defaults: an expiration of 10 * 60 * 1000 = 600000 ms (ten minutes), 100 executing
    // queries in memory, 1000 points before histogram bins are computed, and at most 10 bins.
    this(counterWriter, tstore, store, profilesStore, scmProxy,
         new Duration(10 * 60 * 1000),
         100, // maxExecutingQueriesInMemory,
         Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS,
         Constants.DEFAULT_IMPALA_QUERY_STATES, Constants.DEFAULT_IMPALA_QUERY_TYPES,
         1000, 10, Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES, Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES);
  }

  public ImpalaQueryManager(
      PeriodicCounterWriter counterWriter,
      TimeSeriesStore tstore,
      LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> store,
      LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore,
      PollingScmProxy scmProxy,
      CMONConfiguration cmonConf) {
    // Takes every tunable from CMONConfiguration, in the same order as the parameters of the full
    // constructor.
    this(counterWriter, tstore, store, profilesStore, scmProxy,
         cmonConf.getImpalaExecutingQueriesExpirationDuration(),
         cmonConf.getMaxImpalaExecutingQueriesInMemory(),
         cmonConf.getImpalaRuntimeProfileTimeFormatStrings(),
         cmonConf.getImpalaQueryStates(),
         cmonConf.getImpalaQueryTypes(),
         cmonConf.getMaxPointsBeforeCalculatingHistogramBins(),
         cmonConf.getMaxHistogramBins(),
         cmonConf.getImpalaWorkloadAttributes(),
         cmonConf.getImpalaSingleQueryAttributes());
  }

  public ImpalaQueryManager(
      PeriodicCounterWriter counterWriter,
      TimeSeriesStore tstore,
      LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> store,
      LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore,
      PollingScmProxy scmProxy,
      Duration executingQueriesExpirationDuration,
      int maxExecutingQueriesInMemory,
      List<String> profileTimeFormatStrings,
      ImmutableList<String> validQueryStates,
      ImmutableList<String> validQueryTypes,
      int maxPointsBeforeCalculatingBins,
      int maxBins,
      ImmutableSet<String> defaultWorkloadAttributes,
      ImmutableSet<String> defaultSingleItemAttributes) {
    // The base class is constructed first; the null checks below run only after it.
    super(counterWriter, tstore, Work.WorkType.IMPALA_QUERY);

    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(profilesStore);
    Preconditions.checkNotNull(scmProxy);

    // One getter is shared by the filter handler factory and by super.initialize, so filtering and
    // the base class read attributes the same way.
    ImpalaQueryAttributeGetter getter = new ImpalaQueryAttributeGetter();
    ImmutableList<AnalysisRule<ImpalaRuntimeProfileTree>> analysisRules =
        WorkItemUtils.generateAnalysisRulesForIMPALA();

    runtimeProfileManager = new WorkDetailsManager<ImpalaRuntimeProfileTree>(analysisRules,
        ImpalaQueryFilterHandlerFactory.getPredefinedFilterPredicates());
    FilterHandlerFactory<ImpalaQuery> filterHandlerFactory =
        ImpalaQueryFilterHandlerFactory.buildImpalaQueryFilterHandlerFactory(
            runtimeProfileManager,
            validQueryStates,
            validQueryTypes,
            getter, defaultWorkloadAttributes, defaultSingleItemAttributes);


    // Each pattern is compiled in the default zone. An invalid pattern makes construction fail
    // with an UnsupportedOperationException that names that pattern.
    ImmutableList.Builder<DateTimeFormatter> timeFormatBuilder = ImmutableList.builder();
    for (String format : profileTimeFormatStrings) {
      try {
        timeFormatBuilder.add(
            DateTimeFormat.forPattern(format)
                .withZone(JodaUtil.TZ_DEFAULT));
      } catch (IllegalArgumentException e) {
        // TODO: better error handling
        throw new UnsupportedOperationException(
            "Invalid time format: " + format);
      }
    }

    // The fields are set before super.initialize, and the aggregates are built after it.
    this.impalaStore = store;
    this.profilesStore = profilesStore;
    this.scmProxy = scmProxy;
    this.profileTimeFormats = timeFormatBuilder.build();

    super.initialize(MonitoringTypes.IMPALA_QUERY_ENTITY_TYPE, filterHandlerFactory, getter,
        maxPointsBeforeCalculatingBins, maxBins, maxExecutingQueriesInMemory,
        executingQueriesExpirationDuration, store);
    // Runs last because the target set includes serviceEntityType, a base-class field read during
    // that call.
    conditionalAggregates = initializeConditionalAggregates();
  }

  public List<DateTimeFormatter> getTimeFormatters() {
    return profileTimeFormats;
  }

  /**
   * Builds a complete new snapshot for hostId from the updates in list order. The executing part
   * of each update runs before its completed part, so a query found in both lists ends up removed
   * from the snapshot and persisted. A host with no earlier snapshot gives previousSummaries null,
   * so no summaries are carried over.
   */
  public void updateQueries(List<ImpalaQueryUpdate> updates, String hostId) {
    Preconditions.checkNotNull(updates);

    Instant start = new Instant();
    Map<String, ImpalaQuery> summaries = Maps.newHashMap();
    Map<String, ImpalaRuntimeProfile> details = Maps.newHashMap();

    // The snapshot from this host's previous call; null on the first update from a host.
    Map<String, ImpalaQuery> previousSummaries = executingSummariesMap.get(hostId);

    for (ImpalaQueryUpdate update : updates) {
      updateExecutingQueries(update, hostId, summaries, details, previousSummaries);

      // Should be done after updateExecutingQueries because the completed queries
      // might still be there.
      updateCompletedQueries(update, hostId, summaries, details);
    }

    // Both maps are swapped under the same lock that getRuntimeProfiles holds while it scans
    // executingDetailsMap, so readers see the two new maps together.
    synchronized (this) {
      // Replace the existing state with the new state.
      executingSummariesMap.put(hostId, summaries);
      executingDetailsMap.put(hostId, details);
    }
    updateQueriesDurationHistogram.update((new Duration(start, null)).getMillis());
  }

  /**
   * Fills summaries and details for one update's executing profiles, then adds the queries the
   * agent marked as unchanged. A corrupt profile that is not listed as unchanged is missing from
   * the new snapshot.
   */
  private void updateExecutingQueries(ImpalaQueryUpdate update, String hostId,
      Map<String, ImpalaQuery> summaries, Map<String, ImpalaRuntimeProfile> details,
      Map<String, ImpalaQuery> previousSummaries) {
    Preconditions.checkNotNull(update);
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(summaries);
    Preconditions.checkNotNull(details);

    numExecutingQueriesHistogram.update(update.getExecutingQueryProfiles().size());
    for (AgentAvroImpalaRuntimeProfile avroProfile :
        update.getExecutingQueryProfiles()) {
      ImpalaRuntimeProfile profile;
      try {
        // The update time in seconds is turned into milliseconds (42 becomes 42000). The following
        // argument is null here, while the completed path passes the same instant in that place.
        profile = new ImpalaRuntimeProfile(
            avroProfile.getCompressedRuntimeProfile().array(),
            update.getServiceName(),
            hostId, new Instant(update.getTsSecs() * 1000), null,
            profileTimeFormats,
            ImpalaRuntimeProfileTree.MILLISECOND_TIME_FORMATTER);
        sizeCompressedExecutingProfiles.update(avroProfile.getCompressedRuntimeProfile().array().length);
      } catch (ImpalaCorruptProfileException e) {
        // The raw compressed bytes are logged in URL-safe Base64 and the profile is skipped, so it
        // adds no summary and no details.
        LOG.warn("Corrupt executing impala profile: " + Base64.encodeBase64URLSafeString(avroProfile.getCompressedRuntimeProfile().array()), e);
        continue;
      }

      ImpalaQuery impalaQuery = ImpalaQuery.fromProfile(profile);

      // processProfile stores the synthetic attributes on the profile and then clears its trees,
      // so the profile kept in details holds attributes only.
      processProfile(profile);

      String queryId = impalaQuery.getQueryId();
      // Only a well-formed profile gets a details entry, so getRuntimeProfiles can return it while
      // the query runs.
      if (profile.isWellFormed()) {
        summaries.put(queryId, impalaQuery);
        details.put(queryId, profile);
      } else {
        // The profile is not well formed, so charts and summary information
        // may be wrong. Re-use the old summary values from the previous
        // iteration.
        ImpalaQuery previous = null;
        // A query seen for the first time falls back to its freshly parsed summary, and it gets no
        // details entry either way.
        if (previousSummaries != null) {
          previous = previousSummaries.get(queryId);
        }
        summaries.put(queryId, previous == null ? impalaQuery : previous);
        skippedProfilesCounter.inc();
      }
    }

    // Manually add any "unchanged" queries back from the previous iteration.
    if (previousSummaries != null) {
      // The agent sends only the ids of queries whose profiles did not change. Their summaries are
      // copied from the previous snapshot, and entries already filled from a fresh profile in this
      // update are not overwritten. Their details are copied along with them when present.
      Map<String, ImpalaRuntimeProfile> previousDetails = executingDetailsMap.get(hostId);
      // An id that is absent from the previous snapshot is dropped, because there is no summary to
      // carry over.
      for (String queryId :
        update.getUnchangedExecutingQueryProfileIds()) {
        ImpalaQuery previous = previousSummaries.get(queryId);
        if (previous != null && !summaries.containsKey(queryId)) {
          summaries.put(queryId, previous);
          // The details are carried over only when the previous snapshot had them, for example not
          // for a query whose last profile was not well formed.
          if (previousDetails != null && previousDetails.get(queryId) != null) {
            details.put(queryId, previousDetails.get(queryId));
          }
        }
      }
    }
  }

  /**
   * Parses each completed profile, checks it, persists it, updates the work counters and removes
   * the query from this update's snapshot. Profiles skipped by a continue stay in the snapshot if
   * the executing part put them there.
   */
  private void updateCompletedQueries(ImpalaQueryUpdate update, String hostId, Map<String, ImpalaQuery> summaries, Map<String, ImpalaRuntimeProfile> details) {
    Preconditions.checkNotNull(update);
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(summaries);
    Preconditions.checkNotNull(details);

    numCompletedQueriesHistogram.update(update.getCompletedQueryProfiles().size());
    for (AgentAvroImpalaRuntimeProfile avroProfile :
        update.getCompletedQueryProfiles()) {
      ImpalaRuntimeProfile profile;
      try {
        // Both instants are the update time, which is what makes this a completed profile for
        // ImpalaQuery.fromProfile.
        profile = new ImpalaRuntimeProfile(
            avroProfile.getCompressedRuntimeProfile().array(),
            update.getServiceName(),
            hostId, new Instant(update.getTsSecs() * 1000),
            new Instant(update.getTsSecs() * 1000),
            profileTimeFormats,
            ImpalaRuntimeProfileTree.MILLISECOND_TIME_FORMATTER);
        // Parsed here only so the acceptance-window warning can show the id and the end time.
        ImpalaQuery impalaQuery = ImpalaQuery.fromProfile(profile);
        Instant updateTs = new Instant(update.getTsSecs() * 1000);
        // Only when enforcement is on. A rejected profile is counted and skipped before its size
        // is recorded, and it is neither persisted nor removed from the snapshot.
        if (ENFORCE_ACCEPTANCE_WINDOW && AgentMessageServiceHandler.isOutsideAcceptanceWindow(updateTs)) {
          THROTTLED_LOG.warn("Impala query: "
              + impalaQuery.getId()
              + " with endTime " + impalaQuery.getEndTime() + " and update TS " + updateTs + " is outside acceptance window.");
          outsideWindowQueries.inc();
          continue;
        }
        sizeCompressedCompletedProfiles.update(avroProfile.getCompressedRuntimeProfile().array().length);
      } catch (ImpalaCorruptProfileException e) {
        // Corrupt bytes are logged in URL-safe Base64 and the profile is skipped.
        LOG.warn("Corrupt completed impala profile: " + Base64.encodeBase64URLSafeString(avroProfile.getCompressedRuntimeProfile().array()), e);
        continue;
      }

      // Rebuilt because the instance inside the try block is out of scope here.
      ImpalaQuery impalaQuery = ImpalaQuery.fromProfile(profile);
      String queryId = impalaQuery.getQueryId();

      // Without an end time nothing is persisted and the query is not removed from the snapshot.
      if (impalaQuery.getEndTime() == null) {
        THROTTLED_LOG.warn("Completed query has a null end time {}",
                           queryId);
        continue;
      }
      // Computes the synthetic attributes at most once per profile and records the analysis time.
      ImmutableMap<String, String> syntheticAttributes =
          processDetailedObject(hostId, profile);

      // This can rewrite the user on the Avro query in place before it is persisted, so the stored
      // summary carries the shortened user name.
      syntheticAttributes = updateUserIfNeeded(impalaQuery.getAvroImpalaQuery(),
          syntheticAttributes);
      impalaQuery.setSyntheticAttributes(syntheticAttributes);

      // If persistSummary throws UnsupportedOperationException, persistDetails is skipped. The
      // exception is logged as a repeated queryId, and the work counters are still updated below.
      try {
        impalaStore.persistSummary(impalaQuery);
        if (profile.isWellFormed()) {
          profilesStore.persistDetails(impalaQuery,
              CmonAvroUtil.toAvroImpalaRuntimeProfile(profile));
        } else {
          // The summary is stored, but no details are kept for a profile that is not well formed.
          skippedProfilesCounter.inc();
        }
      } catch (UnsupportedOperationException e) {
        THROTTLED_LOG.warn("Tried to set the same queryId, {} more than once", queryId);
      }
      updateWorkCounters(impalaQuery);

      // It's completed, just remove it.
      summaries.remove(queryId);
      // Removing both entries means a query finished in this update is not also reported as
      // executing.
      details.remove(queryId);
    }
  }

  /**
   * If the user name contains an "@", strip everything from the last "@" on
   * and save the original user name as the "original_user" synthetic attribute.
   */
  @VisibleForTesting
  ImmutableMap<String, String> updateUserIfNeeded(AvroImpalaQuery impalaQuery,
      ImmutableMap<String, String> syntheticAttributes) {
    // For example, "u@x@y" becomes user "u@x" with original_user "u@x@y". The Avro object is
    // changed in place, and the returned map is a new one. The incoming map must not already hold
    // an original_user key, because ImmutableMap.Builder rejects duplicate keys when it builds.
    if (!impalaQuery.getUser().contains("@")) return syntheticAttributes;
    String originalUser = impalaQuery.getUser();
    impalaQuery.setUser(originalUser.substring(0, originalUser.lastIndexOf("@")));
    return ImmutableMap.<String, String>builder()
      .putAll(syntheticAttributes)
      .put("original_user", originalUser)
      .build();
  }

  @Override
  protected ImmutableMap<String, String> processDetailedObject(String hostId, ImpalaRuntimeProfile profile) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(profile);

    Instant start = Instant.now();
    // Parse runtime profile and extract attributes here
    if (profile.getSyntheticAttributes() == null) {
      processProfile(profile);
    }
    analysisTimeHistogram.update((new Duration(start, null)).getMillis());
    return profile.getSyntheticAttributes();
  }

  /**
   * Callers must not need the parsed tree afterwards, because clearTrees discards it once the
   * attributes are set.
   */
  private void processProfile(ImpalaRuntimeProfile profile) {
    ImmutableMap<String, String> syntheticAttributes =
        runtimeProfileManager.process(profile.getImpalaRuntimeProfileTree());
    profile.setSyntheticAttributes(syntheticAttributes);
    profile.clearTrees();
  }

  /**
   * Does no argument checks of its own. The user and service name become visibility settings, and
   * the base class does the filtering and paging.
   */
  public WorkResponse<ImpalaQuery> getExecutingQueries(Instant startTime, Instant endTime, int offset, int limit, String filterQuery, String serviceName, String user) {
    Instant start = new Instant();

    WorkVisibilitySettings visibilitySettings = convertNozzleCallParamsToVisibilitySettings(user, serviceName);
    WorkResponse<ImpalaQuery> ret = super.getExecutingWork(startTime, endTime, offset, limit, filterQuery, visibilitySettings, user);

    getExecutingQueriesDurationHistogram.update((new Duration(start, null)).getMillis());
    return ret;
  }

  /**
   * Continuation info is a key into oldResponsesMap. A miss or a null key means no old response,
   * so the scan and the histograms start fresh.
   */
  public WorkResponse<ImpalaQuery> getCompletedQueries(Instant startTime, Instant endTime, int offset, int limit, String filterQuery, String serviceName, String user, AvroHistogramsRequest histogramsRequest, String encodedContinuationInfo) {
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    Preconditions.checkArgument(offset >= 0);
    Preconditions.checkArgument(limit > 0);

    GenericHistograms<ImpalaQuery> histograms = null;
    WorkResponse<ImpalaQuery> oldResponse = null;

    if (encodedContinuationInfo != null) {
      oldResponse = oldResponsesMap.get(encodedContinuationInfo);
    }

    Instant start = new Instant();
    BooleanFilterHandler<ImpalaQuery> filterHandler = null;
    // A bad filter or histogram request is returned as an error in the response instead of being
    // thrown.
    try {
      filterHandler = parseFilterHandler(filterQuery);
      histograms = initializeHistograms(histogramsRequest, oldResponse == null
          ? null : oldResponse.getHistograms());
    } catch (QueryException e) {
      WorkResponse<ImpalaQuery> ret = new WorkResponse<ImpalaQuery>();
      ret.getErrors().add(e.getMessage(filterQuery));
      return ret;
    }

    WorkVisibilitySettings visibilitySettings = convertNozzleCallParamsToVisibilitySettings(user, serviceName);
    WorkResponse<ImpalaQuery> response = getCompletedWorkInternal(
        startTime,
        endTime,
        offset,
        limit,
        filterHandler,
        visibilitySettings,
        user,
        histograms,
        !SKIP_QUERIES_WITHOUT_PROFILES,
        oldResponse,
        impalaStore);
    getCompletedQueriesDurationHistogram.update((new Duration(start, null)).getMillis());
    // Records how many stored summaries the scan read, which can exceed the number returned.
    queriesScannedHistogram.update(response.getScanned());
    return response;
  }

  /**
   * A query with no profile flag returns false. A query with no end time is still executing and
   * returns true. Otherwise its end time must be no older than the oldest stored details: an end
   * of 5000 ms against an oldest of 6000 ms gives false.
   */
  public boolean runtimeProfileAvailable(ImpalaQuery query) {
    if (!query.getRuntimeProfileAvailable()) {
      return false;
    }
    if (query.getEndTime() == null) {
      return true;
    } else {
      GetStoredWorkInfoResponse storedInfo = getStoredQueryInfo();
      return query.getEndTime().getMillis() >= storedInfo.getOldestDetailsTimeMs();
    }
  }

  /**
   * Both newest times are the current time; the oldest times come from the two stores.
   */
  public GetStoredWorkInfoResponse getStoredQueryInfo() {
    GetStoredWorkInfoResponse ret = new GetStoredWorkInfoResponse();
    ret.setNewestSummaryTimeMs(new Instant().getMillis());
    ret.setNewestDetailsTimeMs(new Instant().getMillis());
    ret.setOldestSummaryTimeMs(impalaStore.getOldestWorkSummaryStored().getMillis());
    ret.setOldestDetailsTimeMs(profilesStore.getOldestDetailsStored().getMillis());

    return ret;
  }

  /**
   * Looks up each id in the details store first, then in the executing snapshots of every host. An
   * id that is found nowhere, or that fails the visibility check, is left out of the result.
   * Visibility is checked on an ImpalaQuery rebuilt from the profile.
   */
  public Map<String, AvroImpalaRuntimeProfile> getRuntimeProfiles(Collection<String> queryIds, String user, boolean isAdminUser) {
    Instant start = new Instant();
    WorkVisibilitySettings visibilitySettings = getVisibilitySettings(user, isAdminUser, scmProxy.getScmDescriptor());
    Map<String, AvroImpalaRuntimeProfile> profiles = Maps.newHashMap();

    for (String queryId :  queryIds) {
      AvroImpalaRuntimeProfile profile = profilesStore.getDetails(queryId);
      if (profile != null) {
        ImpalaRuntimeProfile p = CmonAvroUtil.toImpalaRuntimeProfile(
            profile, profileTimeFormats);
        ImpalaQuery query = ImpalaQuery.fromProfile(p);
        if (visibilitySettings.includeWorkItem(query, user)) {
          profiles.put(queryId, profile);
        }
      } else {
        // The same lock as the snapshot swap in updateQueries. The search stops at the first host
        // holding the id, whether or not that query is visible.
        synchronized (this) {
          for (Map<String, ImpalaRuntimeProfile> hostSpecificMap : executingDetailsMap.values()) {
            ImpalaRuntimeProfile executingProfile = hostSpecificMap.get(queryId);
            if (executingProfile != null) {
              ImpalaQuery query = ImpalaQuery.fromProfile(executingProfile);
              if (visibilitySettings.includeWorkItem(query, user)) {
                profiles.put(queryId,
                    CmonAvroUtil.toAvroImpalaRuntimeProfile(executingProfile));
              }
              break;
            }
          }
        }
      }
    }

    getRuntimeProfilesDurationHistogram.update((new Duration(start, null)).getMillis());
    return profiles;
  }

  /**
   * Builds each query again from the profiles returned by getRuntimeProfiles, so only visible ids
   * appear, keyed by the query id taken from the profile.
   */
  public GetImpalaQueryProfilesResponse getRuntimeProfilesWithQueries(
      GetImpalaQueryProfilesRequest request) {
    Preconditions.checkNotNull(request);

    Map<String, AvroImpalaQuery> queries = Maps.newHashMap();
    Map<String, AvroImpalaRuntimeProfile> profiles =
        getRuntimeProfiles(
            request.getQueryIds(), request.getUser(), request.getIsAdmin());

    for (AvroImpalaRuntimeProfile profile : profiles.values()) {
      ImpalaRuntimeProfile p = CmonAvroUtil.toImpalaRuntimeProfile(
          profile, profileTimeFormats);
      ImpalaQuery query = ImpalaQuery.fromProfile(p);

      // Fetch synthetic attributes from profiles.
      ImmutableMap<String, String> syntheticAttributes =
          runtimeProfileManager.process(p.getImpalaRuntimeProfileTree());
      // Drops the parsed tree once the attributes have been taken from it.
      p.clearTrees();
      query.setSyntheticAttributes(syntheticAttributes);

      queries.put(query.getQueryId(), query.getAvroImpalaQuery());
    }

    return GetImpalaQueryProfilesResponse.newBuilder()
        .setQueries(queries)
        .setProfiles(profiles)
        .build();
  }

  public void reportState(PrintWriter writer) {
    reportState(writer, impalaStore, profilesStore);
  }

  /**
   * Builds the whole stored-info response, which queries both stores, but reads only the oldest
   * details time.
   */
  @Override
  protected Instant getOldestDetailsStored() {
    GetStoredWorkInfoResponse storedInfo = getStoredQueryInfo();
    return new Instant(storedInfo.getOldestDetailsTimeMs());
  }

  @Override
  protected List<ConditionalAggregate<ImpalaQuery>> getConditionalAggregates() {
    return conditionalAggregates;
  }

  /**
   * Five aggregates share one target set: the cluster, the pool-user pair, the pool, the user, and
   * this service's entity type. The first three match an attribute against a fixed value; the last
   * two use custom conditions.
   */
  private List<ConditionalAggregate<ImpalaQuery>> initializeConditionalAggregates() {
    MetricSchema schema = MetricSchema.getCurrentSchema();

    Set<TimeSeriesEntityType> targets = ImmutableSet.of(
        MonitoringTypes.CLUSTER_ENTITY_TYPE,
        MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE,
        MonitoringTypes.IMPALA_POOL_ENTITY_TYPE,
        MonitoringTypes.USER_ENTITY_TYPE,
        serviceEntityType);
    ImmutableList.Builder<ConditionalAggregate<ImpalaQuery>> aggs = ImmutableList.builder();

    aggs.add(new ConditionalAggregate<ImpalaQuery>(
        schema.getMetricInfoByName("queries_rejected"),
        "admission_result",
        targets,
        "Rejected"));

    aggs.add(new ConditionalAggregate<ImpalaQuery>(
        schema.getMetricInfoByName("queries_timed_out"),
        "admission_result",
        targets,
        "Timed out (queued)"));

    // Matches when the oom attribute equals Boolean.TRUE.toString(), which is "true".
    aggs.add(new ConditionalAggregate<ImpalaQuery>(
        schema.getMetricInfoByName("queries_oom"),
        "oom",
        targets,
        Boolean.TRUE.toString()));

    aggs.add(new ConditionalAggregate<ImpalaQuery>(
        schema.getMetricInfoByName("queries_successful"),
        targets,
        new ConditionalAggregate.Condition<ImpalaQuery>() {
          @Override
          public boolean satisfied(ImpalaQuery q, AttributeGetter<ImpalaQuery> getter) {
            // Count finished queries with OK status as "successful".
            String status =
                getter.getAttributeAsString(q, "query_status");
            // Both must hold: a query with status OK in any state other than FINISHED is not
            // counted.
            return "OK".equals(status) && "FINISHED".equals(q.getQueryState());
          }
        }));
    aggs.add(new ConditionalAggregate<ImpalaQuery>(
        schema.getMetricInfoByName("queries_spilled_memory"),
        targets,
        new ConditionalAggregate.Condition<ImpalaQuery>() {
          @Override
          public boolean satisfied(
              ImpalaQuery q, AttributeGetter<ImpalaQuery> getter) {
            // A missing or non-numeric value, or one of "0" or below, is not counted; "2048" is
            // counted.
            String memSpilledStr = getter.getAttributeAsString(q, "memory_spilled");
            if (memSpilledStr == null) {
              return false;
            }
            try {
              long memSpilled = Long.parseLong(memSpilledStr);
              return memSpilled > 0;
            } catch (NumberFormatException e) {
              return false;
            }
          }
        }));
    return aggs.build();
  }

  @Override
  protected TimeSeriesMetadataStore.TimeSeriesEntity findPoolEntity(ImpalaQuery query, TimeSeriesStore tstore) {
    // Looks up or creates the pool entity for this query's service and pool in tstore.
    return TimeSeriesEntityBuilder.getOrCreateImpalaPool(tstore, query.getServiceName(),
        query.getPool());
  }
}
