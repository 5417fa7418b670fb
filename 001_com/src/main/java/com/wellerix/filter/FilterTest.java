/*
 * Checks that Filter returns what it was given, whether it is set through the three-argument
 * constructor or through setters after the no-argument constructor.
 */
package com.wellerix.filter;

import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;

public class FilterTest {
  @Test
  public void testConstructor() {
    String propertyName = "prop";
    CompareType compareType = CompareType.LTE;
    String value = "val";
    Filter filter = new Filter(propertyName, compareType, value);

    Assert.assertEquals(propertyName, filter.getPropertyName());
    Assert.assertEquals(compareType, filter.getCompareType());
    // getOnlyElement throws unless getValues holds exactly one entry, so this also checks that the
    // single value is stored alone.
    Assert.assertEquals(value, Iterables.getOnlyElement(filter.getValues()));
  }

  @Test
  public void testMutators() {
    String propertyName = "prop";
    CompareType compareType = CompareType.LTE;
    String value = "val";
    Filter filter = new Filter();
    filter.setPropertyName(propertyName);
    filter.setCompareType(compareType);
    // A single value passed here must come back as the sole element of getValues.
    filter.setValue(value);

    Assert.assertEquals(propertyName, filter.getPropertyName());
    Assert.assertEquals(compareType, filter.getCompareType());
    Assert.assertEquals(value, Iterables.getOnlyElement(filter.getValues()));
  }
}
