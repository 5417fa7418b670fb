package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Tracks time series query related metrics.
 */
public class TimeSeriesQueryMetricsTracker {

  /**
   * The max size of cache for longest running queries.
   */
  private final int longestQueriesMaxSize;

  /**
   * The max size of cache for longest memory used queries.
   */
  private final int estimatedMemoryUsedByQueriesMaxSize;

  /**
   * The cached queries.
   */
  private final TreeSet<TimeSeriesQueryCounters> longestQueries;

  /**
   * The cached memory used queries.
   */
  private final TreeSet<TimeSeriesQueryCounters> estimatedMemoryUsedQueries;

  /**
   * How long the profiles are held before they are being
   * removed in case the cache is full.
   */
  private final Duration profilesTimeToLive;

  // Lazy initialization of singleton instances.
  private static class SingletonHolder {
    /**
     * The holder class defers reading the configuration until getSingleton is first called.
     */
    public static TimeSeriesQueryMetricsTracker SINGLETON = new TimeSeriesQueryMetricsTracker();
  }

  /**
   * Gets the singleton instance of {@link TimeSeriesQueryMetricsTracker}.
   */
  public static TimeSeriesQueryMetricsTracker getSingleton() {
    return SingletonHolder.SINGLETON;
  }

  /**
   * Helper class to serialize {@link TimeSeriesQueryCounters} to JSON.
   */
  public static class TsqueryCountersJson {
    @JsonProperty public final String tsquery;
    @JsonProperty public final TimeSeriesQueryCounters counters;

    /**
     * Constructs entry for serializing stored query tsquery and its counters into JSON.
     *
     * @param tsquery the tsquery executed.
     * @param counters the metrics cached for this query.
     */
    public TsqueryCountersJson(String tsquery, TimeSeriesQueryCounters counters) {
      Preconditions.checkNotNull(tsquery);
      Preconditions.checkNotNull(counters);

      this.tsquery = tsquery;
      this.counters = counters;
    }
  }

  /**
   * Default constructor which initializes caches from configuration.
   */
  public TimeSeriesQueryMetricsTracker() {

    this(CMONConfiguration.getSingleton().getTsqueryNumLongestQueriesToTrack(),
        CMONConfiguration.getSingleton().getTsqueryNumMemoryUsedQueriesToTrack(),
        CMONConfiguration.getSingleton().getTsqueryProfilesTimeToLive());
  }

  /**
   * Constructor which allows us to control the sizes of both types of caches.
   *
   * @param longestQueriesMaxSize the size of the cache for longest running queries.
   * @param memoryUsedByQueriesMaxSize the size of the cache for most memory used queries.
   */
  @VisibleForTesting
  TimeSeriesQueryMetricsTracker(
      int longestQueriesMaxSize,
      int memoryUsedByQueriesMaxSize) {

    this(
        longestQueriesMaxSize,
        memoryUsedByQueriesMaxSize,
        CMONConfiguration.getSingleton().getTsqueryProfilesTimeToLive());

  }

  /**
   * Constructor which allows us to control all properties of {@link TimeSeriesQueryMetricsTracker}.
   *
   * @param longestQueriesMaxSize the size of the cache for longest running queries.
   * @param memoryUsedByQueriesMaxSize the size of the cache for most memory used queries.
   * @param profilesTimeToLive how long profiles are held in the cache
   *        before being removed in case the cache is full.
   */
  @VisibleForTesting
  public TimeSeriesQueryMetricsTracker(
      int longestQueriesMaxSize,
      int memoryUsedByQueriesMaxSize,
      Duration profilesTimeToLive) {

    Preconditions.checkArgument(longestQueriesMaxSize >= 0);
    Preconditions.checkArgument(memoryUsedByQueriesMaxSize >= 0);
    // Throws NullPointerException when profilesTimeToLive is null; a zero or negative time to live
    // is rejected.
    Preconditions.checkArgument(profilesTimeToLive.getMillis() > 0);

    this.longestQueriesMaxSize = longestQueriesMaxSize;
    this.estimatedMemoryUsedByQueriesMaxSize = memoryUsedByQueriesMaxSize;

    this.longestQueries = Sets.newTreeSet(TimeSeriesQueryCounters.DURATION_COMPARATOR);
    this.estimatedMemoryUsedQueries = Sets.newTreeSet(TimeSeriesQueryCounters.MEMORY_USED_COMPARATOR);
    this.profilesTimeToLive = profilesTimeToLive;
  }

  /**
   * Get list of longest queries and their counters, in descending order.
   *
   * @return the ordered (descending) list of longest queries and their counters.
   */
  public synchronized List<TsqueryCountersJson> getLongestRunningTsqueriesCounters() {

    List<TsqueryCountersJson> counters = Lists.newArrayList();

    // Sets are ordered ascending by the comparator, so the descending view puts the largest first.
    for (TimeSeriesQueryCounters queryCounters : this.longestQueries.descendingSet()) {
      counters.add(new TsqueryCountersJson(queryCounters.getTsquery(), queryCounters));
    }

    return counters;
  }


  /**
   * Get list of most memory used queries and their counters, in descending order.
   *
   * @return the ordered (descending) list of most memory used queries and their counters.
   */
  public synchronized List<TsqueryCountersJson> getMostMemoryUsedTsqueriesCounters() {
    List<TsqueryCountersJson> counters = Lists.newArrayList();

    for (TimeSeriesQueryCounters queryCounters : this.estimatedMemoryUsedQueries.descendingSet()) {
      counters.add(new TsqueryCountersJson(queryCounters.getTsquery(), queryCounters));
    }

    return counters;
  }

  /**
   * Updates profile cache adding / removing queries considering the comparison of their total
   * execution duration and estimate memory cost. The intention is to allow users to view the
   * query execution plan for the longest memory used query or the query executed longest.
   *
   * @param queriesCounters the queries counters to consider for caching.
   */
  public void updateQueryCounters(Map<String, TimeSeriesQueryCounters> queriesCounters) {

    Preconditions.checkNotNull(queriesCounters);

    // Checked without the lock since the sizes are final; with both caches disabled nothing is
    // tracked.
    if (0 == this.longestQueriesMaxSize && 0 == this.estimatedMemoryUsedByQueriesMaxSize) {
      return;
    }

    synchronized (this) {

      for (Map.Entry<String, TimeSeriesQueryCounters> entry : queriesCounters.entrySet()) {
        TimeSeriesQueryCounters queryCounters = entry.getValue();

        handleQueryCache(
            queryCounters,
            this.longestQueries,
            this.longestQueriesMaxSize,
            TimeSeriesQueryCounters.DURATION_COMPARATOR);

        handleQueryCache(
            queryCounters,
            this.estimatedMemoryUsedQueries,
            this.estimatedMemoryUsedByQueriesMaxSize,
            TimeSeriesQueryCounters.MEMORY_USED_COMPARATOR);
      }
    }
  }

  // Handles cache update and insertion based on ordering.
  private void handleQueryCache(
      TimeSeriesQueryCounters queryCounters,
      TreeSet<TimeSeriesQueryCounters> orderedQueries,
      int maxSize,
      Comparator<TimeSeriesQueryCounters> comparatorToUse) {

    Preconditions.checkNotNull(queryCounters);
    Preconditions.checkNotNull(orderedQueries);

    // A cache size of zero disables that cache.
    if (0 == maxSize) {
      return;
    }

    // Clean up query profiles older that the time to live set for the profiles cache.
    if (orderedQueries.size() == maxSize) {
      Iterator<TimeSeriesQueryCounters> iter = orderedQueries.iterator();

      while (iter.hasNext()) {
        TimeSeriesQueryCounters counters = iter.next();

        // Entries older than the time to live are removed whatever their rank, making room for
        // newer queries.
        if (counters.getQueryExecutionStartTime().isBefore(
            Instant.now().minus(profilesTimeToLive))) {

          iter.remove();
        }
      }
    }

    if (orderedQueries.size() < maxSize) {
      // If an equal entry under the comparator is already present, add does nothing, so the same
      // counters object passed again does not take another slot.
      orderedQueries.add(queryCounters);
    }
    else {
      // The first element is the smallest; the new entry replaces it only when it ranks strictly
      // higher, so ties keep the existing entry.
      if (comparatorToUse.compare(orderedQueries.first(), queryCounters) < 0) {
        // Remove the smallest entry according to the comparator.
        Iterator<TimeSeriesQueryCounters> iter = orderedQueries.iterator();

        Preconditions.checkState(iter.hasNext());

        iter.next();
        iter.remove();

        Preconditions.checkState(orderedQueries.size() < maxSize);
        orderedQueries.add(queryCounters);
      }
    }
  }
}
