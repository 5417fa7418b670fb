/*
 * Checks that MetricPipelineUtilities.extractMetricValues maps a list of MetricValue records to
 * MetricEnum keys. A record can be matched by numeric id or by name. An empty list, an unknown id
 * or an unknown name gives an empty map rather than an error. Id 11 and the name "finish_time"
 * must both resolve to FINISH_TIME.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * Tests for utility methods of MetricPipelineUtilities
 */
public class TestMetricPipelineUtilities {

  @Test
  public void testEmptyResultsEmpty() {
    Map<MetricEnum, Double> metricValues = MetricPipelineUtilities.extractMetricValues(
        Collections.<MetricValue>emptyList());

    assertTrue(metricValues.isEmpty());
  }

  @Test
  public void testWithNonExistingId() {
    // Id -1 matches no MetricEnum, so the record is dropped without an exception.
    Map<MetricEnum, Double> metricValues = MetricPipelineUtilities.extractMetricValues(
        ImmutableList.of(MetricValue.newBuilder().setId(-1).setValue(1.0).build()));

    assertTrue(metricValues.isEmpty());
  }

  @Test
  public void testWithNonExistingName() {
    // The record sets only a name and no id; an unmatched name must be dropped in the same way as
    // an unmatched id.
    Map<MetricEnum, Double> metricValues = MetricPipelineUtilities.extractMetricValues(
        ImmutableList.of(MetricValue.newBuilder().setName("nonexisting").setValue(1.0).build()));

    assertTrue(metricValues.isEmpty());
  }

  @Test
  public void testWithExistingId() {
    // Id 11 must resolve to FINISH_TIME, the same key that the name "finish_time" gives below.
    Map<MetricEnum, Double> metricValues = MetricPipelineUtilities.extractMetricValues(
        ImmutableList.of(MetricValue.newBuilder().setId(11).setValue(1.0).build()));

    assertFalse(metricValues.isEmpty());
    assertEquals(MetricEnum.FINISH_TIME, metricValues.keySet().iterator().next());
  }

  @Test
  public void testWithExistingName() {
    // Matching by the name "finish_time" alone, with no id set, must give the same key as id 11.
    Map<MetricEnum, Double> metricValues = MetricPipelineUtilities.extractMetricValues(
        ImmutableList.of(MetricValue.newBuilder().setName("finish_time").setValue(1.0).build()));

    assertFalse(metricValues.isEmpty());
    assertEquals(MetricEnum.FINISH_TIME, metricValues.keySet().iterator().next());
  }
}
