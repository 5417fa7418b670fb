/*
 * Checks that ConfigUtil reads XML property files from a named file and from a stream into a
 * MapConfiguration, and tests its split helpers. Both loading tests share validateConfig, so the
 * named file is expected to hold the same properties as inputString. The split tests cover empty
 * input, trimming, and kept duplicates, for the default comma and for a "||" delimiter.
 */
package com.wellerix.enterprise.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.Test;

public class TestConfigUtil {
  /**
   * Name handed to loadConfig(String); its contents must satisfy the same checks as inputString.
   */
  final static String confTestFileName = "cmon-conf-test.conf";

  /**
   * Holds nine property elements. One has an empty name, one an empty value, and "safety-override"
   * appears twice, which leaves six distinct usable keys.
   */
  final static String inputString =
      "<?xml version=\"1.0\"?>" +
          "<?xml-stylesheet type=\"text/xsl\" href=\"configuration.xsl\"?>" +
          "<configuration>" +
          "<!-- Configuration test -->" +
          "<property>" +
          "<name>string.property.test</name>" +
          "<value>foobar</value>" +
          "</property>" +
          "<property>" +
          "<name>long.property.test</name>" +
          "<value>99999999</value>" +
          "</property>" +
          "<property>" +
          "<name>true.property.test</name>" +
          "<value>true</value>" +
          "</property>" +
          "<property>" +
          "<name>false.property.test</name>" +
          "<value>false</value>" +
          "</property>" +
          "<property>" +
          "<name></name>" +
          "<value>no-name-value</value>" +
          "</property>" +
          "<property>" +
          "<name>no-value</name>" +
          "<value></value>" +
          "</property>" +
          "<property>" +
          "<name>safety-override</name>" +
          "<value>OLD</value>" +
          "</property>" +
          "<property>" +
          "<name>safety-override</name>" +
          "<value>NEW</value>" +
          "</property>" +
          "<property>" +
          "<name>multi-value.prop</name>" +
          "<value>foo,bar</value>" +
          "</property>" +
          "</configuration>";

  @Test
  public void testLoadConfigFromFile() {
    MapConfiguration config = ConfigUtil.loadConfig(confTestFileName);
    validateConfig(config);
  }

  @Test
  public void testLoadConfigFromStream() {
    // this is a hacky way to transform a String into an InputStream
    ByteArrayInputStream in = new ByteArrayInputStream(inputString.getBytes());

    MapConfiguration config = ConfigUtil.loadConfig(in);
    validateConfig(config);
  }

  private void validateConfig(MapConfiguration config) {
    // "safety-override" tests that older property values get overwritten by later ones in case of conflicts
    // the entries with an empty name or an empty value are not counted, hence why config size == 6

    assertEquals(6, config.getMap().size());
    assertEquals("foobar", config.getString("string.property.test"));
    assertEquals(99999999L, config.getLong("long.property.test"));
    assertTrue(config.getBoolean("true.property.test"));
    assertFalse(config.getBoolean("false.property.test"));
    assertEquals("NEW", config.getString("safety-override"));
    // The value is not split on the comma; getString returns the whole "foo,bar".
    assertEquals("foo,bar", config.getString("multi-value.prop"));
  }

  @Test
  public void testSplit() {
    // Empty input gives an empty array, not one empty element.
    String[] result = ConfigUtil.split("");
    assertEquals(0, result.length);

    // Spaces and the newline around each piece are trimmed, order is kept, and the repeated "x3"
    // stays.
    result = ConfigUtil.split("x1,   x2  , x3  \n,x3");

    assertEquals(4, result.length);
    assertEquals("x1", result[0]);
    assertEquals("x2", result[1]);
    assertEquals("x3", result[2]);
    assertEquals("x3", result[3]);
  }

  @Test
  public void testSplitWithDelimiter() {
    String[] result = ConfigUtil.split("", "||");
    assertEquals(0, result.length);

    // The two-character delimiter is expected to give the same four trimmed pieces as the comma
    // case.
    result = ConfigUtil.split("x1||   x2  || x3  \n||x3", "||");

    assertEquals(4, result.length);
    assertEquals("x1", result[0]);
    assertEquals("x2", result[1]);
    assertEquals("x3", result[2]);
    assertEquals("x3", result[3]);
  }
}
