/*
 * Reads build metadata once, at class initialization, from a properties resource resolved relative
 * to this class's package, and exposes it through static getters; any key absent from the resource
 * yields null.
 */
package com.wellerix.navigator;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version information for the Navigator services. This is determined at build
 * time.
 */
public class VersionData {
  protected static final Logger LOG = LoggerFactory.getLogger(VersionData.class);

  private static final String BUILD_NUMBER;
  private static final String GIT_HASH;
  private static final String VERSION;

  static {
    Properties props = new Properties();
    InputStream in = null;
    Reader r = null;
    try {
      in = VersionData.class.getResourceAsStream("build-info.properties");
      // A missing resource leaves props empty, so all three fields become null instead of class
      // initialization failing.
      if (in != null) {
        r = new InputStreamReader(in, Charsets.UTF_8);
        props.load(r);
      }
    } catch (IOException e) {
      LOG.warn("Could not process build properties. Some version information " +
          "unavailable.");
    } finally {
      // closeQuietly ignores null, so this cleanup also works when the resource was absent.
      IOUtils.closeQuietly(r);
      IOUtils.closeQuietly(in);
    }
    GIT_HASH = props.getProperty("hash");
    BUILD_NUMBER = props.getProperty("buildNo");
    VERSION = props.getProperty("version");
  }

  public static String getBuildNumber() {
    return BUILD_NUMBER;
  }

  public static String getGitHash() {
    return GIT_HASH;
  }

  public static String getVersion() {
    return VERSION;
  }
}
