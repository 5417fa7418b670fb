/*
 * Checks the static parsing helpers that turn event attribute strings into typed values: a region
 * name into its table name, a spoken duration into milliseconds, and a file size with a unit
 * suffix into bytes. Each helper returns null for null, empty or malformed input rather than
 * throwing.
 */
package com.wellerix.cmf.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EventAttributeConvertersTest {

  @Test
  public void testGetTableNameFromRegionName() {
    // The table name is the text before the first comma of the region name.
    assertEquals("usertable", EventAttributeConverters.getTableNameFromRegionName(
      "usertable,user14204250000,1343664921158.46031339fc09660ec799839e848bb129."));
    assertNull(EventAttributeConverters.getTableNameFromRegionName(null));
    assertNull(EventAttributeConverters.getTableNameFromRegionName(""));
    assertNull(EventAttributeConverters.getTableNameFromRegionName("blah!"));
    // Commas alone are not enough: a string that does not have the full region-name shape still
    // yields null.
    assertNull(EventAttributeConverters.getTableNameFromRegionName("blah!, blah!, blah!, blah!, blah!"));
  }

  @Test
  public void testGetMsFromDuration() {
    assertEquals(new Long(2888), EventAttributeConverters.getMsFromDuration("2888ms"));
    assertEquals(new Long(10000), EventAttributeConverters.getMsFromDuration("10sec"));
    // Units add up: 32 * 60000 + 10 * 1000 = 1930000.
    assertEquals(new Long(1930000), EventAttributeConverters.getMsFromDuration("32mins, 10sec"));
    // 2 * 3600000 + 46 * 60000 + 40 * 1000 = 7200000 + 2760000 + 40000 = 10000000.
    assertEquals(new Long(10000000), EventAttributeConverters.getMsFromDuration("2hrs, 46mins, 40sec"));
    assertNull(EventAttributeConverters.getMsFromDuration(null));
    assertNull(EventAttributeConverters.getMsFromDuration(""));
    assertNull(EventAttributeConverters.getMsFromDuration("blah!"));
    // A days unit is not accepted, so the whole string is rejected rather than partly parsed.
    assertNull(EventAttributeConverters.getMsFromDuration("6days, 2hrs, 46mins, 40sec"));
  }

  @Test
  public void testGetBytesFromFileSize() {
    // The m suffix is binary megabytes: 94.0 * 1048576 = 98566144.
    assertEquals(new Long(98566144), EventAttributeConverters.getBytesFromFileSize("94.0m"));
    // Only the leading size is used and the bracketed breakdown is ignored; 1011.7 * 1048576 =
    // 1060844339.2, which becomes 1060844339.
    assertEquals(new Long(1060844339), EventAttributeConverters.getBytesFromFileSize(
      "1011.7m (806.0m, 103.5m, 38.7m, 32.7m, 30.8m)"));
    assertNull(EventAttributeConverters.getBytesFromFileSize(null));
    assertNull(EventAttributeConverters.getBytesFromFileSize(""));
    assertNull(EventAttributeConverters.getBytesFromFileSize("blah!"));
    // One unknown unit suffix anywhere makes the result null.
    assertNull(EventAttributeConverters.getBytesFromFileSize("94.0m, 5p"));
  }

}
