/*
 * Tests for TimeSeriesQueryMetricsTracker, which takes a map from query string to
 * TimeSeriesQueryCounters through updateQueryCounters. It reports two lists, each sorted
 * descending: queries by total execution duration and queries by estimated memory cost. The
 * helpers build counters named by the numbers 1 to n, with durations or DATA_POINTS_READ set so
 * the expected order is known. The eviction tests use a bounded tracker to show higher entries
 * displacing the lowest ones. The expiration test shows entries older than the configured duration
 * dropping out of the lists.
 */
package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

public class TestTimeSeriesQueryMetricsTracker {
  /**
   * Default-constructed tracker used by the two tests that expect all 20 queries back. JUnit
   * rebuilds it before each test.
   */
  private TimeSeriesQueryMetricsTracker tracker;

  @Before
  public void setUp() {
    tracker = new TimeSeriesQueryMetricsTracker();
  }

  @Test
  public void testLongestRunningQueries() {
    int numQueries = 20;
    // With 20 and 20, query "1" gets 19 minutes and query "20" gets 0 minutes, so the descending
    // list should read "1", "2", up to "20".
    Map<String, TimeSeriesQueryCounters> counters = generateQueryDurationMetrics(
        numQueries, numQueries);
    tracker.updateQueryCounters(counters);

    List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> longestQueries = tracker
        .getLongestRunningTsqueriesCounters();
    assertEquals(counters.size(), longestQueries.size());
    for (int ii = 0; ii < numQueries; ii++) {
      TimeSeriesQueryMetricsTracker.TsqueryCountersJson countersJson
          = longestQueries.get(ii);
      String expectedTsquery = Integer.toString(ii + 1);
      assertEquals(expectedTsquery, countersJson.tsquery);
      assertEquals(counters.get(expectedTsquery), countersJson.counters);
    }
  }

  @Test
  public void testLongestRunningQueriesEviction() {
    int cacheSize = 8;
    // Both constructor arguments are set to 8, so the first batch of eight queries fills the
    // tracker exactly.
    TimeSeriesQueryMetricsTracker testTracker
        = new TimeSeriesQueryMetricsTracker(cacheSize, cacheSize);

    int durationMin = 1000;
    // Eight queries named "8" down to "1", all at 1000 minutes. The equal durations are expected
    // back in ascending name order.
    Map<String, TimeSeriesQueryCounters> counters = generateFixedQueryDurationMetrics(
        cacheSize, durationMin);
    testTracker.updateQueryCounters(counters);

    List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> longestQueries =
        testTracker.getLongestRunningTsqueriesCounters();
    assertEquals(counters.size(), longestQueries.size());
    for (int ii = 0; ii < cacheSize; ii++) {
      TimeSeriesQueryMetricsTracker.TsqueryCountersJson countersJson
          = longestQueries.get(ii);
      String expectedTsquery = Integer.toString(ii + 1);
      assertEquals(expectedTsquery, countersJson.tsquery);
      assertEquals(counters.get(expectedTsquery), countersJson.counters);
    }

    // Longer runs of the first half of the queries push out the other half.
    counters = generateFixedQueryDurationMetrics(cacheSize / 2,
        durationMin + 1);
    // Queries "1" to "4" arrive again at 1001 minutes. The new entries sit alongside the old ones
    // for the same names rather than replacing them. The eight kept are therefore the four
    // 1001-minute runs, then the four 1000-minute runs of "1" to "4", and "5" to "8" drop out.
    testTracker.updateQueryCounters(counters);

    longestQueries = testTracker.getLongestRunningTsqueriesCounters();
    assertEquals(cacheSize, longestQueries.size());
    for (int ii = 0; ii < cacheSize; ++ii) {
      TimeSeriesQueryMetricsTracker.TsqueryCountersJson countersJson
          = longestQueries.get(ii);
      // ii % 4 + 1 maps indexes 0-3 and 4-7 both to "1" to "4". For example, index 5 expects query
      // "2" at 1000 minutes.
      String expectedTsquery = Integer.toString((ii % (cacheSize / 2)) + 1);
      assertEquals(expectedTsquery, countersJson.tsquery);
      if (ii < cacheSize / 2) {
        assertEquals(
            Duration.standardMinutes(durationMin + 1),
            countersJson.counters.getTotalDuration());
      } else {
        assertEquals(
            Duration.standardMinutes(durationMin),
            countersJson.counters.getTotalDuration());
      }
    }
  }

  @Test
  public void testMostMemoryUsedQueries() {
    int numQueries = 20;
    Map<String, TimeSeriesQueryCounters> counters
        = generateQueryCounterMetrics(numQueries, numQueries);
    tracker.updateQueryCounters(counters);
    List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> mostMemoryUsedQueries =
        tracker.getMostMemoryUsedTsqueriesCounters();
    assertEquals(counters.size(), mostMemoryUsedQueries.size());
    for (int ii = 0; ii < numQueries; ii++) {
      TimeSeriesQueryMetricsTracker.TsqueryCountersJson countersJson
          = mostMemoryUsedQueries.get(ii);
      String expectedTsquery = Integer.toString(ii + 1);
      assertEquals(expectedTsquery, countersJson.tsquery);
      assertEquals(counters.get(expectedTsquery), countersJson.counters);
    }
  }

  @Test
  public void testMostUsedMemoryQueriesEviction() {
    int cacheSize = 8;
    TimeSeriesQueryMetricsTracker testTracker
        = new TimeSeriesQueryMetricsTracker(cacheSize, cacheSize);

    int value = 1000;
    Map<String, TimeSeriesQueryCounters> counters
        = generateFixedQueryCounterMetrics(cacheSize, value);
    testTracker.updateQueryCounters(counters);
    List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> mostMemoryUsedQueries =
        testTracker.getMostMemoryUsedTsqueriesCounters();
    assertEquals(counters.size(), mostMemoryUsedQueries.size());
    for (int ii = 0; ii < cacheSize; ++ii) {
      TimeSeriesQueryMetricsTracker.TsqueryCountersJson countersJson
          = mostMemoryUsedQueries.get(ii);
      String expectedTsquery = Integer.toString(ii + 1);
      assertEquals(expectedTsquery, countersJson.tsquery);
      assertEquals(counters.get(expectedTsquery), countersJson.counters);
    }

    // Larger reads for the first half of the queries push out the other half.
    counters = generateFixedQueryCounterMetrics(cacheSize / 2, value + 1);
    testTracker.updateQueryCounters(counters);
    mostMemoryUsedQueries = testTracker.getMostMemoryUsedTsqueriesCounters();
    assertEquals(cacheSize, mostMemoryUsedQueries.size());
    for (int ii = 0; ii < cacheSize; ++ii) {
      TimeSeriesQueryMetricsTracker.TsqueryCountersJson countersJson
          = mostMemoryUsedQueries.get(ii);
      String expectedTsquery = Integer.toString((ii % (cacheSize / 2)) + 1);
      assertEquals(expectedTsquery, countersJson.tsquery);
      if (ii < cacheSize / 2) {
        // Estimated memory cost is expected to be 16 bytes per data point read: 1001 points give
        // 16016 bytes and 1000 points give 16000.
        assertEquals(
            (value + 1) * 16,
            countersJson.counters.getEstimatedMemoryCostBytes());
      } else {
        assertEquals(
            value * 16,
            countersJson.counters.getEstimatedMemoryCostBytes());
      }
    }

  }

  @Test
  public void testExpiration() throws InterruptedException {
    int cacheSize = 20;
    TimeSeriesQueryMetricsTracker testTracker
        = new TimeSeriesQueryMetricsTracker(cacheSize,
        cacheSize, new Duration(1));

    int value = 1000;
    Map<String, TimeSeriesQueryCounters> counters
        = generateFixedQueryCounterMetrics(cacheSize, value);
    testTracker.updateQueryCounters(counters);
    List<TimeSeriesQueryMetricsTracker.TsqueryCountersJson> mostMemoryUsedQueries =
        testTracker.getMostMemoryUsedTsqueriesCounters();
    assertEquals(cacheSize, mostMemoryUsedQueries.size());
    for (TimeSeriesQueryMetricsTracker.TsqueryCountersJson json
        : mostMemoryUsedQueries) {
      assertEquals(value, json.counters.getCounterMetric(
          TimeSeriesQueryCounters.CounterMetric.DATA_POINTS_READ).longValue());
    }

    // Sleep past the 1 ms expiry before the second batch.
    Thread.sleep(1);

    value = 100;
    counters = generateFixedQueryCounterMetrics(cacheSize, value);
    // The new entries reuse the names "1" to "20" but read only 100 points each. Same-named
    // entries do not replace each other (see the eviction tests), so the 1000-point entries would
    // outrank them in a 20-slot list. Getting only 100s back shows the older entries expired.
    testTracker.updateQueryCounters(counters);
    mostMemoryUsedQueries = testTracker.getMostMemoryUsedTsqueriesCounters();
    assertEquals(cacheSize, mostMemoryUsedQueries.size());
    for (TimeSeriesQueryMetricsTracker.TsqueryCountersJson json
        : mostMemoryUsedQueries) {
      assertEquals(value, json.counters.getCounterMetric(
          TimeSeriesQueryCounters.CounterMetric.DATA_POINTS_READ).longValue());
    }
  }

  /**
   * Builds numQueries counters named numQueries down to "1", each with the same total execution
   * duration in minutes.
   */
  private Map<String, TimeSeriesQueryCounters> generateFixedQueryDurationMetrics(
      int numQueries, int durationMin) {
    Map<String, TimeSeriesQueryCounters> ret = Maps.newHashMap();
    for (int ii = 0; ii < numQueries; ii++) {
      String tsquery = Integer.toString(numQueries - ii);
      TimeSeriesQueryCounters counters = newTimeSeriesQueryCounters(tsquery);
      counters.addDurationMetric(
          TimeSeriesQueryCounters.DurationMetric.TOTAL_EXECUTION_DURATION,
          Duration.standardMinutes(durationMin));
      ret.put(tsquery, counters);
    }
    return ret;
  }

  /**
   * Counters for a ten-minute window ending now, tagged with the given query string.
   */
  private TimeSeriesQueryCounters newTimeSeriesQueryCounters(
      String tsquery) {
    Instant now = Instant.now();
    return new TimeSeriesQueryCounters(
        tsquery, Duration.standardMinutes(10),
        now.minus(Duration.standardMinutes(10)),
        now);
  }

  /**
   * The query named longestQueryMinutes - ii runs ii minutes, so the smallest name gets the
   * longest duration. With 20 and 20 the names span "1" to "20".
   */
  private Map<String, TimeSeriesQueryCounters> generateQueryDurationMetrics(
      int numQueries, int longestQueryMinutes) {
    Map<String, TimeSeriesQueryCounters> ret = Maps.newHashMap();
    for (int ii = 0; ii < numQueries; ii++) {
      String tsquery = Integer.toString(longestQueryMinutes - ii);
      TimeSeriesQueryCounters counters = newTimeSeriesQueryCounters(tsquery);
      counters.addDurationMetric(
          TimeSeriesQueryCounters.DurationMetric.TOTAL_EXECUTION_DURATION,
          Duration.standardMinutes(ii));
      ret.put(tsquery, counters);
    }
    return ret;
  }

  /**
   * Same naming as the fixed-duration helper, but every query records value as DATA_POINTS_READ.
   */
  private Map<String, TimeSeriesQueryCounters> generateFixedQueryCounterMetrics(
      int numQueries, int value) {
    Map<String, TimeSeriesQueryCounters> ret = Maps.newHashMap();
    for (int ii = 0; ii < numQueries; ii++) {
      String tsquery = Integer.toString(numQueries - ii);
      TimeSeriesQueryCounters counters = newTimeSeriesQueryCounters(tsquery);
      counters.addCounter(
          TimeSeriesQueryCounters.CounterMetric.DATA_POINTS_READ, value);
      ret.put(tsquery, counters);
    }
    return ret;
  }

  /**
   * The query named longestQueryMinutes - ii reads ii data points. Here the second parameter only
   * offsets the names.
   */
  private Map<String, TimeSeriesQueryCounters> generateQueryCounterMetrics(
      int numQueries, int longestQueryMinutes) {
    Map<String, TimeSeriesQueryCounters> ret = Maps.newHashMap();
    for (int ii = 0; ii < numQueries; ii++) {
      String tsquery = Integer.toString(longestQueryMinutes - ii);
      TimeSeriesQueryCounters counters = newTimeSeriesQueryCounters(tsquery);
      counters.addCounter(
          TimeSeriesQueryCounters.CounterMetric.DATA_POINTS_READ, ii);
      ret.put(tsquery, counters);
    }
    return ret;
  }
}
