/*
 * Uses reflection to check that every static MetricEnum constant has a schema metric named after
 * it in lower case, with an id equal to the constant's private id field.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class MetricEnumTest {

  /*
   * For each static MetricEnum in MetricEnum makes sure a Metric with that name exists in
   * the schema and that the id matches.
   */
  @Test
  public void testMetricEnumNamesAndIds() throws Exception {
    int metricCount = 0;
    for (Field f : MetricEnum.class.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers())) {
        f.setAccessible(true);
        Object value = f.get(null);
        if (value instanceof MetricEnum) {
          metricCount++;
          Field idField = MetricEnum.class.getDeclaredField("id");
          idField.setAccessible(true);
          int id = idField.getInt(value);
          // The field name is lower-cased for the lookup, so a constant READ_IOS must match the
          // schema metric read_ios.
          MetricInfo matchingInfo = MetricSchema.getCurrentSchema().
                  getMetricInfoByName(f.getName().toLowerCase());
          assertNotNull(f.getName().toLowerCase() + " does not exist in the schema!", matchingInfo);
          assertEquals(id, matchingInfo.getId());
        }
      }
    }
    // Ensures the loop found real constants, so the test cannot pass with nothing checked.
    assertTrue(metricCount > 10);
  }

}
