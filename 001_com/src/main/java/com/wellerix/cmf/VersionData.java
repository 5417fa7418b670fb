/*
 * Reads this build's version, build number and source hash once, when the class is loaded. Every
 * getter then returns those fixed values.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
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
 * Version information of this build, read from build-info.properties beside this class.
 */
public class VersionData {
  protected static final Logger LOG = LoggerFactory.getLogger(VersionData.class);

  public enum ProductType {
    EXPRESS,
    ENTERPRISE
  }

  private static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";

  private static final String BUILD_NUMBER;
  private static final String GIT_HASH;
  private static final String VERSION;
  private static final Release RELEASE;

  static {
    Properties props = new Properties();
    InputStream in = null;
    Reader r = null;
    try {
      in = VersionData.class.getResourceAsStream("build-info.properties");
      r = new InputStreamReader(in, Charsets.UTF_8);
      props.load(r);
    } catch (IOException | NullPointerException e) {
      LOG.warn("Could not process build properties. Some version information unavailable.");
    } finally {
      // closeQuietly ignores null streams, so this is safe when opening failed partway.
      IOUtils.closeQuietly(r);
      IOUtils.closeQuietly(in);
    }
    GIT_HASH = props.getProperty("hash", "unknown");
    BUILD_NUMBER = props.getProperty("buildNo", "unknown");
    VERSION = props.getProperty("version", "unknown");
    // The snapshot suffix is removed before parsing, so "5.1.0-SNAPSHOT" is parsed as "5.1.0".
    RELEASE = Release.parse(CdhReleases.PRODUCT, VERSION.replace(SNAPSHOT_SUFFIX, ""));
  }

  private VersionData() {
  }

  public static String getVersion() {
    return VERSION;
  }

  public static String getBuildNumber() {
    return BUILD_NUMBER;
  }

  public static String getGitHash() {
    return GIT_HASH;
  }

  /** The version with its build number and source hash. */
  public static String getLongVersion() {
    return String.format("%s (#%s, git: %s)", VERSION, BUILD_NUMBER, GIT_HASH);
  }

  /** The version as a CDH release: the build's CDH line. */
  public static Release getRelease() {
    return RELEASE;
  }

  public static boolean isSnapshot() {
    // This tests the unstripped version string, so it stays true for snapshot builds even though
    // the release was parsed without the suffix.
    return VERSION.endsWith(SNAPSHOT_SUFFIX);
  }

  /** The product type does not depend on the license state. */
  public static ProductType getProductType() {
    // Always ENTERPRISE.
    return ProductType.ENTERPRISE;
  }
}
