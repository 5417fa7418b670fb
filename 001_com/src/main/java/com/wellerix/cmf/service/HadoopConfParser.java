/*
 * Wraps a Hadoop Configuration loaded only from the given XML string, and answers raw lookups,
 * presence checks and a map of all properties from it.
 */
package com.wellerix.cmf.service;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Parser for a hadoop-compatible configuration file.
 */
public class HadoopConfParser {
  private final Configuration hadoopConf;

  public HadoopConfParser(String configXml) {
    // Passing false keeps Hadoop's default resources out, so only properties from the given XML
    // are visible.
    hadoopConf = new Configuration(false);
    hadoopConf.addResource(new ByteArrayInputStream(configXml.getBytes()));
  }

  public String getRaw(String key) {
    return hadoopConf.getRaw(key);
  }

  public boolean contains(String key) {
    return hadoopConf.getRaw(key) != null;
  }

  public Map<String, String> asMap() {
    return hadoopConf.getValByRegex(".*");
  }
}
