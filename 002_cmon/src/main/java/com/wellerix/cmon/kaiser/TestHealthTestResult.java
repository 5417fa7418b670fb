package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.service.Enums;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that the Summary enum's integer codes round-trip and that every ScmHealth value maps to a
 * Summary.
 */
public class TestHealthTestResult {
  /**
   * Verifies that the mapping from Summary to int is sane.
   */
  @Test
  public void testSummary() {
    Map<HealthTestResult.Summary, Integer> m = Maps.newHashMap();

    for (HealthTestResult.Summary s : HealthTestResult.Summary.values()) {
      // Fails if two Summary constants share the same int value, which would make fromInt
      // ambiguous.
      Assert.assertFalse(m.values().contains(s.value));
      m.put(s, s.value);
    }

    for (HealthTestResult.Summary s : m.keySet()) {
      Integer i = m.get(s);
      // Identity comparison is valid because enum constants are singletons.
      Assert.assertTrue(s == HealthTestResult.Summary.fromInt(i));
    }
  }

  /**
   * Tests that each value in Enums.ScmHealth can be converted to a Summary
   * value.
   */
  @Test
  public void testFromScmHealth() {
    for (Enums.ScmHealth h : Enums.ScmHealth.values()) {
      // Any ScmHealth value added without a mapping makes this fail.
      Assert.assertNotNull(HealthTestResult.Summary.fromScmHealth(h));
    }
  }
}
