/*
 * Turns the MapReduce progress record attached to a YARN application into flat string attributes,
 * and describes those attributes for filtering. process copies each present field through
 * addIfNotNull, then forms map-plus-reduce totals by pairing the two values with nonNullCounters
 * and summing them in sumCounters, and last adds the retrieval time in seconds and the tracking
 * URL, which must both be set. Every write goes into one ImmutableMap.Builder, so each key may be
 * put only once or build() throws. getFilterMetadata describes most produced keys; maps_total,
 * maps_completed, reduces_total, reduces_completed and diagnostics have no metadata entry.
 */
package com.wellerix.cmon.firehose.work.yarn;

import com.wellerix.cmon.firehose.YarnAnalysisRule;
import com.wellerix.cmon.firehose.nozzle.AvroMapReduceProgressDetail;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/*
 * Turns the MapReduce progress details of an AvroYarnApplicationDetails object
 * into a map of YARN application attributes, including summed map and reduce
 * task counters.
 */
public class MR2ProgressAnalysisRule implements YarnAnalysisRule {
  
  /**
   * Output keys for the per-kind counters, the progress values and the two fields that process
   * requires; each one is also the name of an entry in getFilterMetadata.
   */
  public static final String MAP_PROGRESS = "map_progress";
  public static final String REDUCE_PROGRESS = "reduce_progress";
  public static final String MAPS_PENDING = "maps_pending";
  public static final String MAPS_RUNNING = "maps_running";
  public static final String REDUCES_PENDING = "reduces_pending";
  public static final String REDUCES_RUNNING = "reduces_running";
  public static final String UBERIZED = "uberized";
  public static final String NEW_REDUCE_ATTEMPTS = "new_reduce_attempts";
  public static final String RUNNING_REDUCE_ATTEMPTS = "running_reduce_attempts";
  public static final String FAILED_REDUCE_ATTEMPTS = "failed_reduce_attempts";
  public static final String KILLED_REDUCE_ATTEMPTS = "killed_reduce_attempts";
  public static final String SUCCESSFUL_REDUCE_ATTEMPTS = "successful_reduce_attempts";
  public static final String NEW_MAP_ATTEMPTS = "new_map_attempts";
  public static final String RUNNING_MAP_ATTEMPTS = "running_map_attempts";
  public static final String FAILED_MAP_ATTEMPTS = "failed_map_attempts";
  public static final String KILLED_MAP_ATTEMPTS = "killed_map_attempts";
  public static final String SUCCESSFUL_MAP_ATTEMPTS = "successful_map_attempts";
  public static final String RUNNING_APPLICATION_INFO_RETRIEVAL_TIME = "running_application_info_retrieval_time";
  public static final String TRACKING_URL = "tracking_url";
  
  /**
   * Output keys for totals that add the map and the reduce counterpart of one counter; only
   * sumCounters writes them, and each has its own metadata entry.
   */
  public static final String TASKS_PENDING = "tasks_pending";
  public static final String TASKS_RUNNING = "tasks_running";
  public static final String NEW_TASKS_ATTEMPTS = "new_tasks_attempts";
  public static final String RUNNING_TASKS_ATTEMPTS = "running_tasks_attempts";
  public static final String FAILED_TASKS_ATTEMPTS = "failed_tasks_attempts";
  public static final String KILLED_TASKS_ATTEMPTS = "killed_tasks_attempts";
  public static final String SUCCESSFUL_TASKS_ATTEMPTS = "successful_tasks_attempts";
  public static final String TASKS_TOTAL = "total_task_num";
  public static final String TASKS_COMPLETED = "tasks_completed";
  
  /**
   * Returns an immutable map of attribute name to string value. A missing source field leaves its
   * key out rather than writing a default, except the retrieval duration and tracking URL, whose
   * absence throws.
   */
  @Override
  public Map<String, String> process(AvroYarnApplicationDetails appDetails) {
    // A null record throws NullPointerException, while a record without MapReduce progress is not
    // an error.
    Preconditions.checkNotNull(appDetails);
    
    // No progress yields an empty map, so such applications contribute no attributes and also skip
    // the required-field checks further down.
    if (null == appDetails.getMrProgress()) {
      return ImmutableMap.of();
    }
    
    AvroMapReduceProgressDetail progress = appDetails.getMrProgress();
    // A key put twice makes build() throw IllegalArgumentException, so no key may be written by
    // more than one step below.
    ImmutableMap.Builder<String, String> b = new ImmutableMap.Builder<String, String>();

    // Present values are stored as their toString text and a null getter result leaves the key
    // out; these four keys are written with literal names rather than constants.
    addIfNotNull("maps_total", progress.getMapsTotal(), b);
    addIfNotNull("maps_completed", progress.getMapsCompleted(), b);
    addIfNotNull("reduces_total", progress.getReducesTotal(), b);
    addIfNotNull("reduces_completed", progress.getReducesCompleted(), b);
    // Progress values are copied as returned, with no scaling; the metadata labels them with the
    // percent unit hint.
    addIfNotNull(MAP_PROGRESS, progress.getMapProgress(), b);
    addIfNotNull(REDUCE_PROGRESS, progress.getReduceProgress(), b);
    addIfNotNull(MAPS_PENDING, progress.getMapsPending(), b);
    addIfNotNull(MAPS_RUNNING, progress.getMapsRunning(), b);
    addIfNotNull(REDUCES_PENDING, progress.getReducesPending(), b);
    addIfNotNull(REDUCES_RUNNING, progress.getReducesRunning(), b);

    // Pending and running totals combine the map and reduce counts. The sum is written if at least
    // one side is present, and a missing side counts as zero. For example, 3 pending maps and a
    // missing reduce count give tasks_pending "3". Duplicate keys in nonNullCounters make build()
    // throw IllegalArgumentException, so each pair must use distinct names.
    sumCounters(nonNullCounters(
          MAPS_PENDING, progress.getMapsPending(),
          REDUCES_PENDING, progress.getReducesPending()),
          TASKS_PENDING, b);
    sumCounters(nonNullCounters(
      MAPS_RUNNING, progress.getMapsRunning(),
      REDUCES_RUNNING, progress.getReducesRunning()),
      TASKS_RUNNING, b);

    // Stored as the value's toString text; the metadata types this key as BOOLEAN.
    addIfNotNull(UBERIZED, progress.getUberized(), b);
    
    // Unlike the counters, an empty diagnostics string is skipped too, so the key appears only
    // when there is some text.
    if (!Strings.isNullOrEmpty(progress.getDiagnostics())) {
      b.put("diagnostics", progress.getDiagnostics());
    }
    
    // Per-kind attempt counters are copied first; the totals below call the getters again rather
    // than reading back from the builder, which cannot be read.
    addIfNotNull(NEW_REDUCE_ATTEMPTS, progress.getNewReduceAttempts(), b);
    addIfNotNull(RUNNING_REDUCE_ATTEMPTS, progress.getRunningReduceAttempts(), b);
    addIfNotNull(FAILED_REDUCE_ATTEMPTS, progress.getFailedReduceAttempts(), b);
    addIfNotNull(KILLED_REDUCE_ATTEMPTS, progress.getKilledReduceAttempts(), b);
    addIfNotNull(SUCCESSFUL_REDUCE_ATTEMPTS, progress.getSuccessfulReduceAttempts(), b);
    addIfNotNull(NEW_MAP_ATTEMPTS, progress.getNewMapAttempts(), b);

    addIfNotNull(RUNNING_MAP_ATTEMPTS, progress.getRunningMapAttempts(), b);
    addIfNotNull(FAILED_MAP_ATTEMPTS, progress.getFailedMapAttempts(), b);
    addIfNotNull(KILLED_MAP_ATTEMPTS, progress.getKilledMapAttempts(), b);
    addIfNotNull(SUCCESSFUL_MAP_ATTEMPTS, progress.getSuccessfulMapAttempts(), b);
    
    // Attempt totals follow the same rule as the task totals: 2 failed map attempts and a missing
    // failed reduce count give failed_tasks_attempts "2", and two nulls write nothing.
    sumCounters(nonNullCounters(
        NEW_MAP_ATTEMPTS, progress.getNewMapAttempts(),
        NEW_REDUCE_ATTEMPTS, progress.getNewReduceAttempts()),
        NEW_TASKS_ATTEMPTS, b);
    sumCounters(nonNullCounters(
        RUNNING_MAP_ATTEMPTS, progress.getRunningMapAttempts(),
        RUNNING_REDUCE_ATTEMPTS, progress.getRunningReduceAttempts()),
        RUNNING_TASKS_ATTEMPTS, b);
    sumCounters(nonNullCounters(
        FAILED_MAP_ATTEMPTS, progress.getFailedMapAttempts(),
        FAILED_REDUCE_ATTEMPTS, progress.getFailedReduceAttempts()),
        FAILED_TASKS_ATTEMPTS, b);
    sumCounters(nonNullCounters(
        KILLED_MAP_ATTEMPTS, progress.getKilledMapAttempts(),
        KILLED_REDUCE_ATTEMPTS, progress.getKilledReduceAttempts()),
        KILLED_TASKS_ATTEMPTS, b);
    sumCounters(nonNullCounters(
        SUCCESSFUL_MAP_ATTEMPTS, progress.getSuccessfulMapAttempts(),
        SUCCESSFUL_REDUCE_ATTEMPTS, progress.getSuccessfulReduceAttempts()),
        SUCCESSFUL_TASKS_ATTEMPTS, b);

    // The key names here are literals, not constants. They are only the map keys passed to
    // sumCounters, which ignores them. They must still differ from each other, or building the map
    // throws.
    sumCounters(nonNullCounters(
        "maps_total", progress.getMapsTotal(),
        "reduces_total", progress.getReducesTotal()),
        TASKS_TOTAL, b);
    sumCounters(nonNullCounters(
        "maps_completed", progress.getMapsCompleted(),
        "reduces_completed", progress.getReducesCompleted()),
        TASKS_COMPLETED, b);

    // These checks run after the other keys were put, yet a null still throws NullPointerException
    // and the whole call fails with no partial map returned.
    Preconditions.checkNotNull(progress.getRetrievalDurationMillis());
    Preconditions.checkNotNull(progress.getTrackingUrl());
    // Convert milliseconds to seconds
    double retrievalDurationSeconds = progress.getRetrievalDurationMillis().doubleValue() / 1000.0d;
    // For example, 2500 milliseconds become 2.5 and are written as "2.5"; the metadata gives this
    // key the seconds unit hint.
    b.put(RUNNING_APPLICATION_INFO_RETRIEVAL_TIME, Double.toString(retrievalDurationSeconds));
    // Stored exactly as given; only null is rejected, so an empty URL is written as an empty
    // value.
    b.put(TRACKING_URL, progress.getTrackingUrl());

    return b.build();
  }
  
  /**
   * Adds every non-null value in counters and writes the sum under sumCounterName, but only when
   * at least one value was present. For example, maps_total 10 and reduces_total 2 give
   * total_task_num "12", and an empty map writes nothing. Addition is plain long arithmetic, so
   * totals past Long.MAX_VALUE wrap to negative.
   */
  private void sumCounters(ImmutableMap<String, Long> counters, String sumCounterName,
      ImmutableMap.Builder<String, String> builder) {
    Preconditions.checkNotNull(counters);
    Preconditions.checkNotNull(sumCounterName);
    Preconditions.checkNotNull(builder);

    // The flag separates having no values from a real zero sum: counts of 0 and 0 still write "0".
    boolean foundNonNullValue = false;
    long sumCounter = 0L;
    for (Map.Entry<String, Long> entry : counters.entrySet()) {
      if (null != entry.getValue()) {
        foundNonNullValue = true;
        sumCounter += entry.getValue();
      }
    }
    if (foundNonNullValue) {
      builder.put(sumCounterName, Long.toString(sumCounter));
    }
  }
  
  /**
   * Builds a map of the two counters, leaving out any whose value is null.
   */
  private static ImmutableMap<String, Long> nonNullCounters(String k1, Long v1, String k2, Long v2) {
    // Guava's builder throws NullPointerException on a null value, which the checks below avoid;
    // an empty result is valid and makes sumCounters write nothing.
    ImmutableMap.Builder<String, Long> m = new ImmutableMap.Builder<String, Long>();
    if (null != v1) {
      m.put(k1, v1);
    }
    if (null != v2) {
      m.put(k2, v2);
    }
    return m.build();
  }

  /**
   * Generic so getters of any type share one path, storing the value's toString text. Name and
   * builder must be non-null, while a null value simply writes nothing.
   */
  private <T> void addIfNotNull(String attrName, T value, ImmutableMap.Builder<String, String> builder) {
    Preconditions.checkNotNull(attrName);
    Preconditions.checkNotNull(builder);
    if (null != value) {
      builder.put(attrName, value.toString());
    }
  }

  /**
   * Builds a new immutable list on each call, in the order the entries are added. Numeric entries
   * have no fixed valid values, support histograms and carry a unit hint; the boolean and string
   * entries disable histograms and set no unit hint.
   */
  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    ImmutableList.Builder<AttributeMetadata> b = new ImmutableList.Builder<AttributeMetadata>();

    // Each entry's display and description keys are yarn.analysis. followed by a word and then
    // .name or .description; that word equals the output key everywhere except the total_task_num
    // entry, which uses tasks_total.
    b.add(AttributeMetadata.newBuilder()
        .setName(MAP_PROGRESS)
        .setDisplayNameKey("yarn.analysis.map_progress.name")
        .setDescriptionKey("yarn.analysis.map_progress.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("percent")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(REDUCE_PROGRESS)
        .setDisplayNameKey("yarn.analysis.reduce_progress.name")
        .setDescriptionKey("yarn.analysis.reduce_progress.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("percent")
        .build());

    // Count entries, including every attempt counter and total, use the tasks unit hint.
    b.add(AttributeMetadata.newBuilder()
        .setName(MAPS_RUNNING)
        .setDisplayNameKey("yarn.analysis.maps_running.name")
        .setDescriptionKey("yarn.analysis.maps_running.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(MAPS_PENDING)
        .setDisplayNameKey("yarn.analysis.maps_pending.name")
        .setDescriptionKey("yarn.analysis.maps_pending.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(REDUCES_RUNNING)
        .setDisplayNameKey("yarn.analysis.reduces_running.name")
        .setDescriptionKey("yarn.analysis.reduces_running.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(REDUCES_PENDING)
        .setDisplayNameKey("yarn.analysis.reduces_pending.name")
        .setDescriptionKey("yarn.analysis.reduces_pending.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    // The only BOOLEAN entry; like the tracking URL it has no unit hint and no histograms.
    b.add(AttributeMetadata.newBuilder()
        .setName(UBERIZED)
        .setDisplayNameKey("yarn.analysis.uberized.name")
        .setDescriptionKey("yarn.analysis.uberized.description")
        .setFilterType(AttributeDataType.BOOLEAN)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(false)
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(NEW_MAP_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.new_map_attempts.name")
        .setDescriptionKey("yarn.analysis.new_map_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(NEW_REDUCE_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.new_reduce_attempts.name")
        .setDescriptionKey("yarn.analysis.new_reduce_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(RUNNING_REDUCE_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.running_reduce_attempts.name")
        .setDescriptionKey("yarn.analysis.running_reduce_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(FAILED_REDUCE_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.failed_reduce_attempts.name")
        .setDescriptionKey("yarn.analysis.failed_reduce_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(KILLED_REDUCE_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.killed_reduce_attempts.name")
        .setDescriptionKey("yarn.analysis.killed_reduce_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(SUCCESSFUL_REDUCE_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.successful_reduce_attempts.name")
        .setDescriptionKey("yarn.analysis.successful_reduce_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(RUNNING_MAP_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.running_map_attempts.name")
        .setDescriptionKey("yarn.analysis.running_map_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(FAILED_MAP_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.failed_map_attempts.name")
        .setDescriptionKey("yarn.analysis.failed_map_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(KILLED_MAP_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.killed_map_attempts.name")
        .setDescriptionKey("yarn.analysis.killed_map_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(SUCCESSFUL_MAP_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.successful_map_attempts.name")
        .setDescriptionKey("yarn.analysis.successful_map_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());
    
    // The seconds hint matches process, which divides the millisecond duration by 1000 before
    // storing it.
    b.add(AttributeMetadata.newBuilder()
          .setName(RUNNING_APPLICATION_INFO_RETRIEVAL_TIME)
          .setDisplayNameKey("yarn.analysis.running_application_info_retrieval_time.name")
          .setDescriptionKey("yarn.analysis.running_application_info_retrieval_time.description")
          .setFilterType(AttributeDataType.NUMBER)
          .setValidValues(ImmutableList.<String> of())
          .setSupportsHistograms(true)
          .setUnitHint("seconds")
          .build());
    
    // Tracking URLs are free text, so the filter type is STRING and histograms are off.
    b.add(AttributeMetadata.newBuilder()
        .setName(TRACKING_URL)
        .setDisplayNameKey("yarn.analysis.tracking_url.name")
        .setDescriptionKey("yarn.analysis.tracking_url.description")
        .setFilterType(AttributeDataType.STRING)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(false)
        .build());
    
    // Entries from here on describe the summed keys, which process writes only when at least one
    // side of the pair was present.
    b.add(AttributeMetadata.newBuilder()
        .setName(NEW_TASKS_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.new_tasks_attempts.name")
        .setDescriptionKey("yarn.analysis.new_tasks_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(RUNNING_TASKS_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.running_tasks_attempts.name")
        .setDescriptionKey("yarn.analysis.running_tasks_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(FAILED_TASKS_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.failed_tasks_attempts.name")
        .setDescriptionKey("yarn.analysis.failed_tasks_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(KILLED_TASKS_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.killed_tasks_attempts.name")
        .setDescriptionKey("yarn.analysis.killed_tasks_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(SUCCESSFUL_TASKS_ATTEMPTS)
        .setDisplayNameKey("yarn.analysis.successful_tasks_attempts.name")
        .setDescriptionKey("yarn.analysis.successful_tasks_attempts.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(TASKS_PENDING)
        .setDisplayNameKey("yarn.analysis.tasks_pending.name")
        .setDescriptionKey("yarn.analysis.tasks_pending.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(TASKS_RUNNING)
        .setDisplayNameKey("yarn.analysis.tasks_running.name")
        .setDescriptionKey("yarn.analysis.tasks_running.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    // Named by TASKS_TOTAL, so the filter name is total_task_num even though the display and
    // description keys say tasks_total.
    b.add(AttributeMetadata.newBuilder()
        .setName(TASKS_TOTAL)
        .setDisplayNameKey("yarn.analysis.tasks_total.name")
        .setDescriptionKey("yarn.analysis.tasks_total.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    b.add(AttributeMetadata.newBuilder()
        .setName(TASKS_COMPLETED)
        .setDisplayNameKey("yarn.analysis.tasks_completed.name")
        .setDescriptionKey("yarn.analysis.tasks_completed.description")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String> of())
        .setSupportsHistograms(true)
        .setUnitHint("tasks")
        .build());

    return b.build();
  }
}
