/*
 * Tests how CMONConfiguration resolves storage directories against a base directory, how it parses
 * name:value lists, and how it loads from named config files. Most tests share the singleton and
 * change its properties in place, so values set by one test stay visible to tests that run later.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.junit.Test;

public class TestCMONConfiguration {

  /**
   * The relative default gets joined to BASE_DIR, while the absolute override does not.
   */
  static String BASE_DIR = "/my/base/dir";
  static String CONF_SOME_STORAGE_DIR = "my.storage.dir";
  static String DEFAULT_SOME_STORAGE_DIR = "my/thing";
  static String OVERRIDE_ABSOLUTE = "/another/storage";

  @Test
  public void testGetStorageDirectory() {
    CMONConfiguration cmonConf = CMONConfiguration.getSingleton();
    Configuration config = cmonConf.getConfig();

    // test relative
    config.setProperty("firehose.storage.base.directory", BASE_DIR);
    config.setProperty(CONF_SOME_STORAGE_DIR, DEFAULT_SOME_STORAGE_DIR);
    // A relative setting is appended to the base: /my/base/dir plus my/thing gives
    // /my/base/dir/my/thing.
    assertEquals(
        FilenameUtils.concat(BASE_DIR, DEFAULT_SOME_STORAGE_DIR),
        cmonConf.getStorageDirectory(CONF_SOME_STORAGE_DIR, DEFAULT_SOME_STORAGE_DIR));

    // test absolute
    config.setProperty(CONF_SOME_STORAGE_DIR, OVERRIDE_ABSOLUTE);
    // An absolute setting is returned as is, and the base is ignored.
    assertEquals(
        OVERRIDE_ABSOLUTE,
        cmonConf.getStorageDirectory(CONF_SOME_STORAGE_DIR, DEFAULT_SOME_STORAGE_DIR));
  }

  /**
   * With no base directory and a relative setting there is nothing to resolve against, so a
   * RuntimeException is expected.
   */
  @Test(expected = RuntimeException.class)
  public void testGetStorageDirectoryNoBaseDir() {
    CMONConfiguration cmonConf = CMONConfiguration.getSingleton();
    Configuration config = cmonConf.getConfig();

    // clear the property, don't override absolute
    config.clearProperty("firehose.storage.base.directory");
    config.setProperty(CONF_SOME_STORAGE_DIR, DEFAULT_SOME_STORAGE_DIR);

    // this should result in an exception
    cmonConf.getStorageDirectory(CONF_SOME_STORAGE_DIR, DEFAULT_SOME_STORAGE_DIR);
  }

  @Test
  public void testParseConfigMap() {
    CMONConfiguration cmonConf = CMONConfiguration.getSingleton();
    // Entries are separated by semicolons, and each splits at the colon into a name and a long
    // value.
    Map<String, Long> configs = cmonConf.parseConfig("table1:100;table2:200");
    assertEquals(2, configs.size());
    assertEquals(100, configs.get("table1").longValue());
    assertEquals(200, configs.get("table2").longValue());
  }

  @Test
  public void testStringList() {
    // Builds a separate instance from the two named config files instead of using the singleton.
    CMONConfiguration config = new CMONConfiguration("cmon-string-list.conf", "cmon-cm-auth.conf");
    String empty = config.getConfig().getString("empty.string_list");
    String non_empty = config.getConfig().getString("non_empty.string_list");
    // A key with an empty value reads back as null, and a list value reads back as the raw
    // comma-separated string.
    assertEquals(null, empty);
    assertEquals("hdfs1, mr1, hdfs2, unknown", non_empty);
    Set<String> attribs = config.getImpalaSingleQueryAttributes();
    assertEquals(4, attribs.size());
    assertTrue(attribs.contains("attrib1"));
    assertTrue(attribs.contains("attrib2"));
    assertTrue(attribs.contains("attrib3"));
    assertTrue(attribs.contains("attrib4"));
  }

  @Test
  public void testLogConfigs() {
    // Passes if logging the configuration throws nothing.
    CMONConfiguration.getSingleton().logConfigs();
  }

}
