/*
 * Checks that every ServiceState constant carries a distinct int value, recording each in a map,
 * and that ServiceState.fromInt maps each recorded value back to the identical constant.
 */
package com.wellerix.cmf.model;

import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestServiceState {

  @Test
  public void testServiceState() {
    // Verify values are unique.
    Map<ServiceState, Integer> m = Maps.newHashMap();
    for (ServiceState s : ServiceState.values()) {
      Assert.assertFalse(m.values().contains(s.value));
      m.put(s, s.value);
    }
    // Verify roundtrip works.
    for (ServiceState s : m.keySet()) {
      Integer i = m.get(s);
      Assert.assertTrue(s == ServiceState.fromInt(i));
    }
  }
}
