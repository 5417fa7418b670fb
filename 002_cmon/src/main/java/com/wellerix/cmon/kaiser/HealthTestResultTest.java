/*
 * Checks how Summary.summarize folds a list of summaries into one: an empty list gives DISABLED, a
 * single value comes back unchanged, RED with GREEN gives RED, and GREEN with GREEN stays GREEN.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * Test basic behavior of HealthTestResult.
 */
public class HealthTestResultTest {

  @Test
  public void testSummarization() {
    // No inputs yields DISABLED rather than GREEN.
    assertEquals(HealthTestResult.Summary.DISABLED,
        HealthTestResult.Summary.summarize(ImmutableList.<HealthTestResult.Summary>of()));
    assertEquals(HealthTestResult.Summary.RED,
        HealthTestResult.Summary.summarize(ImmutableList.of(HealthTestResult.Summary.RED)));
    assertEquals(HealthTestResult.Summary.RED,
        HealthTestResult.Summary.summarize(ImmutableList.of(HealthTestResult.Summary.RED,
                                                               HealthTestResult.Summary.GREEN)));
    assertEquals(HealthTestResult.Summary.GREEN,
        HealthTestResult.Summary.summarize(ImmutableList.of(HealthTestResult.Summary.GREEN,
                                                               HealthTestResult.Summary.GREEN)));
  }
}
