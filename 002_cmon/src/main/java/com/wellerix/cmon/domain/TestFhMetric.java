package com.wellerix.cmon.domain;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.UnknownMetricException;
import com.wellerix.cmon.firehose.event.ArchiveRecord;
import com.wellerix.cmon.firehose.event.MetricValue;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests FhMetric.
 */
public class TestFhMetric {

  /**
   * Metric ids and schema used by these tests.
   */
  static class TestSchema {
    public static final int PROGRESS = 17;
    public static final int STRING_METRIC = 45;
    public static final int GAUGE_METRIC = 48;
    public static final int LONG_METRIC = 13;
    public static final int TIMESTAMP_METRIC = 2007;
    public static final String NAME = "TestSchema";

    /**
     * This field is not read in the tests shown; all ids come from the constants above.
     */
    protected static final MetricSchema SINGLETON = MetricSchema.getCurrentSchema();
  }
  
  @Test
  public void testUpdate() throws UnknownMetricException {
    
    // One MetricValue is filled, used to build a metric, then changed and used again. These tests
    // therefore rely on FhMetric reading the value when it is built, not keeping a live reference
    // to it.
    MetricValue val = new MetricValue();
    val.id = TestSchema.PROGRESS;
    val.value = 100.0;
    FhMetric metric = new FhMetric("my-context", val, new Date(0));
    
    val.id = TestSchema.STRING_METRIC;
    val.value = new String("hello");
    FhMetric update = new FhMetric("my-new-context", val, new Date(10));
    
    metric.update(update);
    // the context should have been updated
    Assert.assertEquals("my-new-context", metric.getContextKey());
    
    // the value should have been updated
    Assert.assertEquals("hello", metric.getValString());
    // A null long here means the update cleared the other typed slots instead of leaving old data
    // in them.
    Assert.assertEquals(null, metric.getValLong());
    Assert.assertEquals((long) TestSchema.STRING_METRIC, 
                        metric.getMetricId());

    // the other value types should hold no data
    Assert.assertEquals(0.0, metric.getValArchiveRecord().getLastValue(),
                        0.0001);
    Assert.assertEquals(null, metric.getValStateChange().getChangeTime());
  }
  
  @Test
  public void testMergeAcrossTimeDifferentMetrics() throws UnknownMetricException {
    MetricValue val = new MetricValue();
    val.id = TestSchema.PROGRESS;
    val.value = 100.0;
    FhMetric metric = new FhMetric("my-context", val, new Date(0));
    
    val.id = TestSchema.STRING_METRIC;
    val.value = new String("hello");
    FhMetric update = new FhMetric("my-new-context", val, new Date(10));
    
    // Metrics with different ids are never merged, even when the update is newer.
    Assert.assertFalse(metric.mergeAcrossTime(update));
  }

  @Test
  public void testMergeAcrossTime() throws UnknownMetricException {
    MetricValue val = new MetricValue();
    val.id = TestSchema.PROGRESS;
    val.value = 100.0;
    FhMetric metric = new FhMetric("my-context", val, new Date(0));
    
    val.id = TestSchema.PROGRESS;
    val.value = 200.0;
    FhMetric update = new FhMetric("my-context", val, new Date(10));
    
    // this method returns true when the merge happens.
    Assert.assertTrue(metric.mergeAcrossTime(update));
    // the value should be the more recent one
    Assert.assertEquals(200.0, metric.getValDouble().doubleValue(), 0.01);
    // and so should the timestamp
    Assert.assertEquals(10, metric.getTimestamp().getTime());
  }
  
  @Test
  public void testMergeAcrossTimeOlderMetric() throws UnknownMetricException {
    MetricValue val = new MetricValue();
    val.id = TestSchema.PROGRESS;
    val.value = 100.0;
    FhMetric metric = new FhMetric("my-context", val, new Date(10));
    
    val.id = TestSchema.PROGRESS;
    val.value = 200.0;
    // The update is older (0 < 10), so nothing is merged and the newer value of 100.0 is kept.
    FhMetric update = new FhMetric("my-context", val, new Date(0));
    
    // this method returns false when there is no merge
    Assert.assertFalse(metric.mergeAcrossTime(update));
    // the value should be the same (not updated)
    Assert.assertEquals(100.0, metric.getValDouble().doubleValue(), 0.01);
    // and so should the timestamp
    Assert.assertEquals(10, metric.getTimestamp().getTime());
  }
  
  @Test
  public void testAddAcrossContext() throws UnknownMetricException {
    MetricValue val = new MetricValue();
    val.id = TestSchema.PROGRESS;
    val.value = 100.0;
    FhMetric metric = new FhMetric("my-context", val, new Date(0));
    
    val.id = TestSchema.PROGRESS;
    val.value = 200.0;
    // Both metrics use the same id, so adding them sums the values: 100.0 + 200.0 = 300.0.
    FhMetric update = new FhMetric("my-context", val, new Date(10));
    
    // this method returns true and modifies the object
    Assert.assertTrue(metric.addAcrossContext(update));
    // the timestamp is the newer one
    Assert.assertEquals(10, metric.getTimestamp().getTime());
    // the value is the summation of the two
    Assert.assertEquals(300.0, metric.getValDouble().doubleValue(), 0.01);
  }

  @Test
  public void testAddAcrossContextGauge() throws UnknownMetricException {
    ArchiveRecord ar = new ArchiveRecord();
    ar.nsamples = 1L;
    ar.last_value = 100.0;

    MetricValue val = new MetricValue();
    // The same ArchiveRecord instance is reused for the update below, so after line 145 both
    // metrics were built from one object whose last_value is 200.0.
    val.id = TestSchema.GAUGE_METRIC;
    val.value = ar;
    FhMetric metric = new FhMetric("my-context", val, new Date(0));
    
    val.id = TestSchema.GAUGE_METRIC;
    ar.nsamples = 1L;
    ar.last_value = 200.0;
    val.value = ar;
    FhMetric update = new FhMetric("my-context", val, new Date(10));
    
    // this method returns true and modifies the object
    Assert.assertTrue(metric.addAcrossContext(update));
    // the timestamp is the older one
    Assert.assertEquals(0, metric.getTimestamp().getTime());
    // the value is the summation of the two
    Assert.assertEquals(300.0f, metric.getValArchiveRecord().getLastValue(), 0.0f);
  }
  
  @Test
  public void testAddAcrossContextDifferentMetrics() throws UnknownMetricException {
    MetricValue val = new MetricValue();
    val.id = TestSchema.PROGRESS;
    val.value = 100.0;
    FhMetric metric = new FhMetric("my-context", val, new Date(0));
    
    val.id = TestSchema.STRING_METRIC;
    val.value = "string";
    FhMetric update = new FhMetric("my-context", val, new Date(10));
    
    // this method returns false and doesn't modify the object if the
    // metric ids don't match up
    Assert.assertFalse(metric.addAcrossContext(update));
  }

  /**
   * Builds a metric with the given id and timestamp in seconds. A gauge gets a one-step
   * ArchiveRecord whose min, average, max and last value are all the given value. Any other id
   * gets the value truncated to a long, so 100.9 is stored as 100.
   */
  protected FhMetric createMetric(long now, double value, int metricId) 
      throws UnknownMetricException {
    
    long step = 20L;

    MetricValue val = new MetricValue();
    val.id = metricId;

    if (metricId == TestSchema.GAUGE_METRIC) {
      ArchiveRecord ar = new ArchiveRecord();
      ar.start_ts_secs = now;
      ar.end_ts_secs = now + step;
      // With now=0 and step=20 the record spans 0 to 20 and was last updated at 19.
      ar.last_update_ts_secs = now + step - 1;
      ar.step_secs = step;
      ar.last_value = value;
      ar.minimum = value;
      ar.average = value;
      ar.maximum = value;
      ar.nsamples = 1L;
      ar.deviation = 0.0;
      val.value = ar;
    } else {
      val.value = (long)value;
    }

    // FhMetric takes a Date in milliseconds while the record fields are in seconds, so now=5 gives
    // start_ts_secs=5 and a Date of 5000 ms.
    return new FhMetric("nts-context", val, new Date(now * 1000));
  }

  @Test
  public void testGetValAsDouble() throws UnknownMetricException {
    FhMetric gaugeMetric = createMetric(0L, 100.0, TestSchema.GAUGE_METRIC);
    FhMetric longMetric = createMetric(0L, 100.0, TestSchema.LONG_METRIC);
    FhMetric timestampMetric = createMetric(0L, 100.0, 
        TestSchema.TIMESTAMP_METRIC);
    
    // Each metric type is built from 100.0 and read back as a double, so all three should give
    // 100.0.
    Assert.assertEquals(longMetric.getValAsDouble(), 100.0, 0.0001);
    Assert.assertEquals(timestampMetric.getValAsDouble(), 100.0, 0.0001);
    Assert.assertEquals(gaugeMetric.getValAsDouble(), 100.0, 0.0001);
  }
}
