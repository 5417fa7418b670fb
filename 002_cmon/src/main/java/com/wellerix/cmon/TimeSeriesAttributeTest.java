/*
 * Checks every attribute returned by TimeSeriesAttribute.getAllAttributes. Each must have a
 * resolved display name and description and must survive a JsonUtil2 round trip. A JSON resource
 * with unknown properties must still deserialize.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeSeriesAttributeTest {

  @BeforeClass
  public static void beforeClass() {
    // Called once, before any test reads the attribute list.
    MonitoringTypes.touch();
  }

  /**
   * If time series attributes are missing display names, they are referenced
   * as a message key like 'common.entity.attribute.blah.blah.blah.blah' instead
   * of a nice display name.
   */
  @Test
  public void testAllTimeSeriesAttributesHaveDisplayNames() {
    List<String> missing = Lists.newArrayList();
    for (TimeSeriesAttribute attr : TimeSeriesAttribute.getAllAttributes()) {
      String displayName = attr.getDisplayName();
      // Unresolved text still holds its message key, so the "common.entity." prefix marks a
      // missing entry, and the printed line is a blank key= entry ready to fill in.
      if (displayName.contains("common.entity.")) {
        System.out.println(displayName + "=");
        missing.add(attr.toString());
      }
    }
    // Sorted so the failure message lists the names in a stable order.
    Collections.sort(missing);
    Assert.assertTrue("The following attributes are missing display names: " + Joiner.on(", ").join(missing),
      missing.isEmpty());
  }

  /**
   * If time series attributes are missing descriptions, they are referenced
   * as a message key like 'common.entity.attribute.blah.blah.blah.blah' instead
   * of a nice description.
   */
  @Test
  public void testAllTimeSeriesAttributesHaveDescriptions() {
    List<String> missing = Lists.newArrayList();
    for (TimeSeriesAttribute attr : TimeSeriesAttribute.getAllAttributes()) {
      String description = attr.getDescription();
      if (description.contains("common.entity.")) {
        System.out.println(description + "=");
        // Unlike the display-name test, this collects the unresolved key itself rather than the
        // attribute's toString.
        missing.add(description);
      }
    }
    Collections.sort(missing);
    Assert.assertTrue("The following attributes are missing descriptions: " + Joiner.on(", ").join(missing),
      missing.isEmpty());
  }

  /**
   * Test that serialization and deserialization works.
   */
  @Test
  public void testAttributeSerialization() {
    for (TimeSeriesAttribute attr : TimeSeriesAttribute.getAllAttributes()) {
      String valueAsString = JsonUtil2.valueAsString(attr);
      TimeSeriesAttribute fromStringAttr = JsonUtil2.valueFromString(TimeSeriesAttribute.class, valueAsString);
      // The equality check compares the decoded value, and re-serializing checks that the JSON
      // text stays the same after a round trip.
      Assert.assertEquals(attr, fromStringAttr);
      String valueAsStringAgain = JsonUtil2.valueAsString(fromStringAttr);
      Assert.assertEquals(valueAsString, valueAsStringAgain);
    }
  }

  @Test
  public void testUnknownProperties() {
    InputStream in = getClass().getClassLoader().getResourceAsStream(
      "monitoringTypes/attribute_with_unknown_properties.json");
    try {
      // Passes if deserialization throws nothing; closeQuietly in the finally block releases the
      // stream even when parsing fails.
      JsonUtil2.valueFromStream(TimeSeriesAttribute.class, in);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }
}
