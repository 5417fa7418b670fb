/*
 * Tests YammerMetricExtractor against the process-wide Yammer registry, the metric schema and JSON
 * fixtures. Some tests register a metric in Metrics.defaultRegistry() under
 * YammerMetricExtractor.class and TEST_METRIC_NAME, then check how the extractor derives
 * per-statistic values or looks the metric up; clean() removes that entry after each test. Others
 * check how suffixed metric names are split and how many schema metrics match an entity type. The
 * rest decode counters, histograms, timers and gauges from classpath fixtures, with
 * verifyHistogram and verifyTimer comparing the decoded values one by one.
 */
package com.wellerix.cmon;

import com.wellerix.cmon.YammerMetricExtractor.SchemaYammerMetric;
import com.wellerix.cmon.YammerMetricExtractor.YammerCounter;
import com.wellerix.cmon.YammerMetricExtractor.YammerGauge;
import com.wellerix.cmon.YammerMetricExtractor.YammerHistogram;
import com.wellerix.cmon.YammerMetricExtractor.YammerTimer;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes.HistogramMetricType;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes.TimerMetricType;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Timer;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class YammerMetricExtractorTest {
  /**
   * Paired with YammerMetricExtractor.class, this forms the registry key that every registering
   * test uses, so a single removal in clean() is enough.
   */
  private static final String TEST_METRIC_NAME = "test_metric_name";

  @BeforeClass
  public static void beforeClass() {
    // Loads the monitoring types before any test runs.
    MonitoringTypes.touch();
  }

  @After
  public void clean() {
    // JUnit does not fix test order, so without this removal the counter from testLookupMetrics
    // could still be registered when testLookupMetricsNull expects a null lookup.
    Metrics.defaultRegistry().removeMetric(YammerMetricExtractor.class, TEST_METRIC_NAME);
  }

  @Test
  public void testExtractHistogramDetails() {
    // The true argument asks for a biased sample; the ten updates record the values 0 through 9.
    Histogram histogram = Metrics.newHistogram(YammerMetricExtractor.class, TEST_METRIC_NAME, true);
    for (int i = 0; i < 10; ++i) {
      histogram.update(i);
    }
    // The first argument is the base name that testExtractMetricNameAndType strips from its
    // suffixed forms; the result holds one entry per derived statistic, nine here.
    Map<MetricInfo, Double> histogramDetails = YammerMetricExtractor
        .extractHistogramDetails("cm_agent_heartbeats_processing_duration", histogram);
    Assert.assertNotNull(histogramDetails);
    Assert.assertEquals(9, histogramDetails.size());

  }

  @Test
  public void testExtractTimerDetails() {
    // The timer is never updated, yet extraction still yields nine entries, so the count depends
    // on the set of statistics and not on recorded samples.
    Timer timer = Metrics.newTimer(YammerMetricExtractor.class, TEST_METRIC_NAME);
    Map<MetricInfo, Double> timerDetails = YammerMetricExtractor.extractTimerDetails(
        "cm_agent_heartbeats_processing_duration", timer);
    Assert.assertNotNull(timerDetails);
    Assert.assertEquals(9, timerDetails.size());
  }

  @Test
  public void testLookupMetrics() {
    Counter counter = Metrics.newCounter(YammerMetricExtractor.class, TEST_METRIC_NAME);
    counter.inc();
    // The lookup returns the counter registered above, so the single inc() shows up as a count of
    // 1.
    counter = YammerMetricExtractor.lookupMetric(Counter.class, YammerMetricExtractor.class, TEST_METRIC_NAME);
    Assert.assertNotNull(counter);
    Assert.assertEquals(1L, counter.count());
  }

  @Test
  public void testLookupMetricsNull() {
    // Nothing is registered under the name here, and the lookup answers null.
    Counter counter = YammerMetricExtractor.lookupMetric(Counter.class, YammerMetricExtractor.class, TEST_METRIC_NAME);
    Assert.assertNull(counter);
  }

  @Test(expected = ClassCastException.class)
  public void testLookupMetricsWrongType() {
    Counter counter = Metrics.newCounter(YammerMetricExtractor.class, TEST_METRIC_NAME);
    counter.inc();
    // Requesting Histogram for a name that holds a Counter throws ClassCastException instead of
    // returning null, so a type mismatch is not confused with a missing metric.
    YammerMetricExtractor.lookupMetric(Histogram.class, YammerMetricExtractor.class, TEST_METRIC_NAME);
  }

  @Test
  public void testExtractMetricNameAndType() {
    String testMetricName = "cm_agent_heartbeats_processing_duration_max";
    YammerMetricExtractor.HistogramMetric metricNameAndType = YammerMetricExtractor
        .extractMetricNameAndType(testMetricName);
    Assert.assertNotNull(metricNameAndType);
    Assert.assertEquals(metricNameAndType.baseName, "cm_agent_heartbeats_processing_duration");
    Assert.assertEquals(metricNameAndType.type, "max");
    // The suffix may itself contain underscores: _50th_percentile splits into the base name and
    // 50th_percentile, so the split is not simply at the last underscore.
    testMetricName = "cm_agent_heartbeats_processing_duration_50th_percentile";
    metricNameAndType = YammerMetricExtractor.extractMetricNameAndType(testMetricName);
    Assert.assertNotNull(metricNameAndType);
    Assert.assertEquals(metricNameAndType.baseName, "cm_agent_heartbeats_processing_duration");
    Assert.assertEquals(metricNameAndType.type, "50th_percentile");
  }

  @Test
  public void testParseYammerMetrics() {
    // The current schema yields more than ten metrics, keyed by name, for the server entity type.
    MetricSchema schema = MetricSchema.getCurrentSchema();
    Map<String, SchemaYammerMetric> map = YammerMetricExtractor.loadMatchingMetricsFromSchema(schema,
        MonitoringTypes.CMSERVER_ENTITY_TYPE);
    Assert.assertNotNull(map);
    Assert.assertTrue(map.size() > 10);
  }

  @Test
  public void testInvalidYammerSource() throws NoSuchAlgorithmException, IOException {

    // A fresh schema is initialized from the MetricSchema_SourcesTest.json resource instead of the
    // current one. Exactly four of its metrics are kept for the server entity type, so any change
    // in which entries the extractor accepts shows up in this count.
    MetricSchema schema = new MetricSchema();
    schema.initialize("MetricSchema_SourcesTest.json");
    Assert.assertTrue(schema.isInitialized());

    Map<String, SchemaYammerMetric> map = YammerMetricExtractor.loadMatchingMetricsFromSchema(schema,
        MonitoringTypes.CMSERVER_ENTITY_TYPE);
    Assert.assertEquals(4, map.size());

  }

  @Test
  public void tetsYammerCounterJson() {
    Map<String, YammerCounter> counters;
    // The stream is declared outside the try so the finally block can close it even if decoding
    // throws; closeQuietly ignores null and swallows close errors.
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream("yammerFixtures/counters.json");
      // The anonymous TypeReference subclass keeps the generic Map<String, YammerCounter> type at
      // runtime, so each value is bound to YammerCounter.
      counters = JsonUtil2.valueFromStream(new TypeReference<Map<String, YammerCounter>>() {
      }, is);
    } finally {
      IOUtils.closeQuietly(is);
    }

    Assert.assertNotNull(counters);
    Assert.assertEquals(3, counters.size());
    Assert.assertTrue(counters.containsKey("callablequeue.executed"));
    Assert.assertEquals(1, counters.get("callablequeue.executed").count);
    Assert.assertTrue(counters.containsKey("callablequeue.queued"));
    Assert.assertEquals(1, counters.get("callablequeue.queued").count);
    Assert.assertTrue(counters.containsKey("commands.job.info.executions"));
    Assert.assertEquals(6, counters.get("commands.job.info.executions").count);
  }

  @Test
  public void tetsYammerHistogramJson() {
    Map<String, YammerHistogram> histograms;
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream("yammerFixtures/histograms.json");
      histograms = JsonUtil2.valueFromStream(new TypeReference<Map<String, YammerHistogram>>() {
      }, is);
    } finally {
      IOUtils.closeQuietly(is);
    }

    Assert.assertNotNull(histograms);
    Assert.assertEquals(3, histograms.size());

    // Arguments follow verifyHistogram's order: count, max, mean, min, p50, p75, p95, p98, p99,
    // p999, stddev. Both queue histograms are all zero apart from a count of 3371.
    verifyHistogram( histograms.get("callablequeue.queue.size.histogram"), 3371, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d);
    verifyHistogram( histograms.get("callablequeue.threads.active.histogram"), 3371, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d);
    // Read in that order: max 1.0, mean about 0.00097, min and p50 through p99 zero, p999 0.971
    // and stddev about 0.0312.
    verifyHistogram( histograms.get("jdbc.connections.active.histogram"), 3371, 1.0d, 9.727626459143969E-4d, 0.0, 0.0, 0.0, 0.0, 0.0d, 0.0d, 0.9710000000000036d, 0.031189143077590267d);
  }

  @Test
  public void tetsYammerTimerJson() {
    Map<String, YammerTimer> timers;
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream("yammerFixtures/timers.json");
      timers = JsonUtil2.valueFromStream(new TypeReference<Map<String, YammerTimer>>() {
      }, is);
    } finally {
      IOUtils.closeQuietly(is);
    }

    Assert.assertNotNull(timers);
    Assert.assertEquals(3, timers.size());

    // Here count is 336, max 25, mean about 1.52, min 1, p50 1, p75 2, p95 2, p98 3, p99 3, p999
    // 25 and stddev about 1.39, with all four rates zero.
    verifyTimer( timers.get("db.getWorkflowCountWithStatus.timer"), 336, 25.0d, 1.5238095238095237d, 1.0d, 1.0d, 2.0d, 2.0d, 3.0d, 3.0d, 25.0d, 1.39274187192727d, 0.0, 0.0, 0.0, 0.0, "milliseconds", "calls/millisecond");
    verifyTimer( timers.get("db.getWorkflowCountWithStatusInLastNSecs.timer"), 336, 11.0d, 1.8273809523809523d, 1.0d, 2.0d, 2.0d, 3.0d, 3.0d, 4.0d, 11.0d, 0.8809562227388903d, 0.0, 0.0, 0.0, 0.0, "milliseconds", "calls/millisecond");
    verifyTimer( timers.get("jpa.BundleJobsGetNeedStartJPAExecutor.timer"), 56, 80.0d, 5.589285714285714d, 3.0d, 4.0d, 5.0d, 7.049999999999989d, 70.61999999999996d, 80.0d, 80.0d, 10.235014385945897d, 0.0, 0.0, 0.0, 0.0, "milliseconds", "calls/millisecond");
  }

  /**
   * Statistics with a TimerMetricType key are read through getTimerMetrics(); p95, p98, mean_rate
   * and the unit strings come from the timer's own fields. The rate parameters run 15-, 1-, then
   * 5-minute, then mean.
   */
  private void verifyTimer(YammerTimer timer, long count, double max, double mean, double min, double p50, double p75, double p95, double p98, double p99, double p999, double stddev, double m15_rate, double m1_rate, double m5_rate, double mean_rate, String duration_units, String rate_units) {

    Assert.assertNotNull( timer );

    // The long count is widened to double and compared with a tolerance against the map value.
    Assert.assertEquals(count,  timer.getTimerMetrics().get(TimerMetricType.COUNT), 0.0001d);
    Assert.assertEquals(max,    timer.getTimerMetrics().get(TimerMetricType.MAX  ), 0.00001d);
    Assert.assertEquals(mean,   timer.getTimerMetrics().get(TimerMetricType.MEAN ), 0.00001d);
    Assert.assertEquals(min,    timer.getTimerMetrics().get(TimerMetricType.MIN  ), 0.00001d);
    Assert.assertEquals(p50,    timer.getTimerMetrics().get(TimerMetricType.MEDIAN  ), 0.00001d);
    Assert.assertEquals(p75,    timer.getTimerMetrics().get(TimerMetricType.PERCENTILE_75  ), 0.00001d);
    Assert.assertEquals(p95,    timer.p95,  0.00001d);
    Assert.assertEquals(p98,    timer.p98,  0.00001d);
    Assert.assertEquals(p99,    timer.getTimerMetrics().get(TimerMetricType.PERCENTILE_99  ), 0.00001d);
    Assert.assertEquals(p999,   timer.getTimerMetrics().get(TimerMetricType.PERCENTILE_999 ), 0.00001d);
    Assert.assertEquals(stddev, timer.getTimerMetrics().get(TimerMetricType.STDDEV), 0.00001d);
    Assert.assertEquals(m15_rate, timer.getTimerMetrics().get(TimerMetricType.FIFTEEN_MIN_RATE ), 0.00001d);
    Assert.assertEquals(m5_rate, timer.getTimerMetrics().get(TimerMetricType.FIVE_MIN_RATE ), 0.00001d);
    Assert.assertEquals(m1_rate, timer.getTimerMetrics().get(TimerMetricType.ONE_MIN_RATE ), 0.00001d);
    Assert.assertEquals(mean_rate, timer.mean_rate, 0.00001d);
    Assert.assertEquals(duration_units, timer.duration_units);
    Assert.assertEquals(rate_units, timer.rate_units);
  }

  /**
   * Mirrors verifyTimer without rates or units: map-backed statistics are checked first, then p95
   * and p98 from the histogram's own fields.
   */
  private void verifyHistogram(YammerHistogram histogram, long count, double max, double mean, double min, double p50, double p75, double p95, double p98, double p99, double p999, double stddev) {

    Assert.assertNotNull( histogram );

    Assert.assertEquals(count,  histogram.getHistogramMetrics().get(HistogramMetricType.COUNT), 0.0001d );
    Assert.assertEquals(max,    histogram.getHistogramMetrics().get(HistogramMetricType.MAX  ), 0.00001d );
    Assert.assertEquals(mean,   histogram.getHistogramMetrics().get(HistogramMetricType.MEAN ), 0.00001d );
    Assert.assertEquals(min,    histogram.getHistogramMetrics().get(HistogramMetricType.MIN  ), 0.00001d );
    Assert.assertEquals(p50,    histogram.getHistogramMetrics().get(HistogramMetricType.MEDIAN  ), 0.00001d );
    Assert.assertEquals(p75,    histogram.getHistogramMetrics().get(HistogramMetricType.PERCENTILE_75  ), 0.00001d );
    Assert.assertEquals(p99,    histogram.getHistogramMetrics().get(HistogramMetricType.PERCENTILE_99  ), 0.00001d );
    Assert.assertEquals(p999,   histogram.getHistogramMetrics().get(HistogramMetricType.PERCENTILE_999 ), 0.00001d );
    Assert.assertEquals(stddev, histogram.getHistogramMetrics().get(HistogramMetricType.STDDEV), 0.00001d );

    Assert.assertEquals(p95,    histogram.p95,  0.00001d );
    Assert.assertEquals(p98,    histogram.p98,  0.00001d );
  }

  @Test
  public void tetsYammerGaugesJson() {
    Map<String, YammerGauge> gauges;
    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream("yammerFixtures/gauges.json");
      gauges = JsonUtil2.valueFromStream(new TypeReference<Map<String, YammerGauge>>() {
      }, is);
    } finally {
      IOUtils.closeQuietly(is);
    }

    Assert.assertNotNull(gauges);
    Assert.assertEquals(3, gauges.size());

    Assert.assertTrue(gauges.containsKey("jvm.memory.heap.max"));
    // Casting to Number rather than a concrete class accepts whichever integer type the decoder
    // chose for this value.
    Assert.assertEquals(150470656l, ((Number)gauges.get("jvm.memory.heap.max").value).longValue());

    Assert.assertTrue(gauges.containsKey("jvm.memory.heap.usage"));
    // This fractional value is cast to Double, so it must decode as a Double for the test to pass.
    Assert.assertEquals(0.4644037971097833d, ((Double)gauges.get("jvm.memory.heap.usage").value).doubleValue(), 0.00001d);

    Assert.assertTrue(gauges.containsKey("jvm.memory.heap.used"));
    Assert.assertEquals(69879144l, ((Number)gauges.get("jvm.memory.heap.used").value).longValue());
  }

  @Test
  public void testLoadMatchingMetricsRoleEntity() {
    // This uses the same current schema as testParseYammerMetrics, where the server entity type
    // matched more than ten metrics, so the empty result comes from the entity type alone.
    MetricSchema schema = MetricSchema.getCurrentSchema();

    // A role entity type gets no matching metrics from the schema.
    Map<String, SchemaYammerMetric> map =
        YammerMetricExtractor.loadMatchingMetricsFromSchema(schema, MonitoringTypes.DATANODE_ENTITY_TYPE);

    Assert.assertEquals(0, map.size());
  }

}
