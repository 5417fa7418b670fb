/*
 * Loads a properties stream and answers settings under two prefixes built from one name:
 * prefix.db. for connection settings, and prefix.orm. for settings passed through unchanged. With
 * prefix "app", getHost reads "app.db.host", and "app.orm.x" is passed through as "x". A
 * configured password script runs once, in the constructor, and its output is stored as the
 * password key.
 */
package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class that reads database and ORM settings from a properties stream.
 */
public class ORMProperties {
  Properties properties;

  private final String ormPrefix;
  private final String configPrefix;

  public ORMProperties(String prefix, InputStream stream) throws IOException {
    this.ormPrefix = prefix + ".orm.";
    this.configPrefix = prefix + ".db.";
    this.properties = new Properties();
    this.properties.load(stream);
    // Script output overrides any password value already loaded from the stream.
    String script = properties.getProperty(this.configPrefix + "password_script");
    if (script != null) {
      properties.setProperty(this.configPrefix + "password", runPasswordScript(script));
    }
  }

  /**
   * Runs the script through the shell; its output, without the line end, is the password. A
   * script that fails gives an IOException with its exit code and error output.
   */
  private static String runPasswordScript(String script) throws IOException {
    Process process = new ProcessBuilder("/bin/sh", "-c", script).start();
    // Closing the script's standard input gives it end of input at once, so it cannot wait for
    // input.
    process.getOutputStream().close();
    String out = new String(ByteStreams.toByteArray(process.getInputStream()), Charsets.UTF_8);
    String err = new String(ByteStreams.toByteArray(process.getErrorStream()), Charsets.UTF_8);
    int exitCode;
    try {
      exitCode = process.waitFor();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into an IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted running password script: " + script, e);
    }
    if (exitCode != 0) {
      throw new IOException(String.format(
          "Password script [%s] failed with exit code %d: %s", script, exitCode, err.trim()));
    }
    // Only one trailing newline is removed: "secret\n" gives "secret".
    return out.endsWith("\n") ? out.substring(0, out.length() - 1) : out;
  }

  public DbType getType() {
    String dbProperty = properties.getProperty(this.configPrefix + "type");
    return DbType.getDbTypeFromPropertyValue(dbProperty);
  }

  public String getHost() {
    return properties.getProperty(this.configPrefix + "host");
  }

  public String getName() {
    return properties.getProperty(this.configPrefix + "name");
  }

  public String getUser() {
    return properties.getProperty(this.configPrefix + "user");
  }

  public String getPassword() {
    return properties.getProperty(this.configPrefix + "password");
  }

  public boolean getTracing() {
    // Boolean.valueOf gives true only for "true" in any letter case, and gives false when the key
    // is absent.
    return Boolean.valueOf(properties.getProperty(this.configPrefix + "trace"));
  }

  public boolean getPersist() {
    // An absent persist key falls back to "false".
    return Boolean.parseBoolean(
        properties.getProperty(this.configPrefix + "persist", "false"));
  }

  public String getDbProperty(String key) {
    return properties.getProperty(this.configPrefix + key);
  }

  public Map<String, String> getPassthroughProperties() {
    Map<String, String> map = new HashMap<String, String>();
    for (String key: properties.stringPropertyNames()) {
      if (key.startsWith(ormPrefix)) {
        // Strips the ORM prefix so the returned keys are relative to it.
        map.put(key.substring(ormPrefix.length()), properties.getProperty(key));
      }
    }
    return map;
  }
}
