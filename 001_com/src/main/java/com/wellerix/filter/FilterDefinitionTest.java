/*
 * Checks that a FilterDefinition survives a JSON round trip through JsonUtil. The test fills a
 * nested implementation with a property name and three compare types, writes it to a string, reads
 * it back as the same class, and compares the name, display name and compare types.
 */
package com.wellerix.filter;

import com.wellerix.enterprise.JsonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class FilterDefinitionTest {

  @Test
  public void testSerialization() {
    FilterDefinition filterDefinition = new TestFilterDefinition();
    filterDefinition.setPropertyName("testing");
    filterDefinition.setCompareTypes(Lists.newArrayList(CompareType.EQ,
        CompareType.GTE, CompareType.LT));

    String output = JsonUtil.valueAsString(filterDefinition);
    // Reads into the nested class because FilterDefinition is an interface and cannot be built
    // directly.
    FilterDefinition result = JsonUtil.valueFromString(
        TestFilterDefinition.class, output);

    Assert.assertEquals(filterDefinition.getPropertyName(),
        result.getPropertyName());
    Assert.assertEquals(filterDefinition.getDisplayName(),
        result.getDisplayName());
    Assert.assertEquals(filterDefinition.getCompareTypes().size(),
        result.getCompareTypes().size());
    // With three distinct values and equal sizes, this containment check shows both lists hold the
    // same compare types in any order.
    Assert.assertTrue(
        filterDefinition.getCompareTypes().containsAll(
            result.getCompareTypes()));
  }

  private static class TestFilterDefinition implements FilterDefinition {

    String propertyName;
    List<CompareType> compareTypes;

    @Override
    public String getDisplayName() {
      // The display name is derived from propertyName, so the display-name assertion holds
      // whenever the property name round-trips.
      return propertyName;
    }

    @VisibleForTesting
    public void setDisplayName(String displayName) {
      // Discards its argument, so setting a display name never changes state.
      return;
    }

    @Override
    public String getPropertyName() {
      return propertyName;
    }

    @Override
    public void setPropertyName(String propertyName) {
      this.propertyName = propertyName;
    }

    @Override
    public List<CompareType> getCompareTypes() {
      return compareTypes;
    }

    @Override
    public void setCompareTypes(List<CompareType> compareTypes) {
      this.compareTypes = compareTypes;
    }
  }
}
