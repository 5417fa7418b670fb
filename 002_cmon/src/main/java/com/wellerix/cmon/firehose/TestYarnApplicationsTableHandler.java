/*
 * Checks that YarnApplicationsTableHandler resolves counter-style metric names to new metric info
 * whose id comes from the query context. With no existing work-stream metrics, each name is new
 * and takes whatever id getNextWorkStreamMetricId is stubbed to return at that moment.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class TestYarnApplicationsTableHandler {

  @Test
  public void testCounterMetricInfoGeneration() {

    TimeSeriesQueryContext context = mock(TimeSeriesQueryContext.class);

    YarnApplicationManager appManager = mock(YarnApplicationManager.class);
    // An empty map means no name is already known, so every lookup below goes to the context for
    // an id.
    when(appManager.getWorkStreamMetrics()).thenReturn(ImmutableMap.of());
    YarnApplicationsTableHandler handler = new YarnApplicationsTableHandler(appManager,
        context, new YarnApplicationAttributeGetter());

    // The id is re-stubbed before each lookup, so each prefix (counter::, map_counter::,
    // reduce_counter::) can be checked against a distinct expected id.
    when(context.getNextWorkStreamMetricId()).thenReturn(1L);
    assertEquals(1L, handler.getMetricInfoByName("counter::woohoo").getId());

    when(context.getNextWorkStreamMetricId()).thenReturn(2L);
    assertEquals(2L, handler.getMetricInfoByName("map_counter::woohoo").getId());

    when(context.getNextWorkStreamMetricId()).thenReturn(3L);
    assertEquals(3L, handler.getMetricInfoByName("reduce_counter::woohoo").getId());

    // one additional metric.
    when(context.getNextWorkStreamMetricId()).thenReturn(4L);
    // A name without a known prefix must still yield metric info; only its existence is checked,
    // not its id.
    assertNotNull(handler.getMetricInfoByName("no prefix"));
  }
}
