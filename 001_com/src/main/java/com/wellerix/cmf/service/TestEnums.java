/*
 * Checks that every Enums.ScmHealth constant has a distinct value and that fromInt maps each value
 * back to the same constant.
 */
package com.wellerix.cmf.service;

import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestEnums {
  @Test
  public void testScmHealth() {
    Map<Enums.ScmHealth, Integer> m = Maps.newHashMap();
    for (Enums.ScmHealth h : Enums.ScmHealth.values()) {
      // Fails on a duplicate value before that value is stored.
      Assert.assertFalse(m.values().contains(h.value));
      m.put(h, h.value);
    }

    for (Enums.ScmHealth h : m.keySet()) {
      Integer i = m.get(h);
      Assert.assertTrue(h == Enums.ScmHealth.fromInt(i));
    }
  }
}
