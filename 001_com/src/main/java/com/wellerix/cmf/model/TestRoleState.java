/*
 * Checks that every RoleState constant has a distinct int value, collecting them in a map, and
 * that RoleState.fromInt turns each recorded value back into the identical constant.
 */
package com.wellerix.cmf.model;

import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestRoleState {

  @Test
  public void testRoleState() {
    // Verify values are unique.
    Map<RoleState, Integer> m = Maps.newHashMap();
    for (RoleState s : RoleState.values()) {
      Assert.assertFalse(m.values().contains(s.value));
      m.put(s, s.value);
    }
    // Verify roundtrip works.
    for (RoleState s : m.keySet()) {
      Integer i = m.get(s);
      Assert.assertTrue(s == RoleState.fromInt(i));
    }
  }
}
