/*
 * Checks that every ScmHealthReason constant has a distinct value and that fromInt turns each
 * value back into the same constant.
 */
package com.wellerix.cmf.service;

import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestScmHealthReason {
  @Test
  public void testScmHealthReason() {
    Map<ScmHealthReason, Integer> m = Maps.newHashMap();

    for (ScmHealthReason r : ScmHealthReason.values()) {
      // Fails as soon as a value repeats.
      Assert.assertFalse(m.values().contains(r.value));
      m.put(r, r.value);
    }

    for (ScmHealthReason r : m.keySet()) {
      Integer i = m.get(r);
      Assert.assertTrue(r == ScmHealthReason.fromInt(i));
    }

  }
}
