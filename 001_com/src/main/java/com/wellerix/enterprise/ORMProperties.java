package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;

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
    // With prefix "x" ORM keys start with "x.orm." and database keys with "x.db.".
    this.ormPrefix = prefix + ".orm.";
    this.configPrefix = prefix + ".db.";
    this.properties = new Properties();
    this.properties.load(stream);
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
    // A missing or non-"true" value gives false, ignoring case.
    return Boolean.valueOf(properties.getProperty(this.configPrefix + "trace"));
  }

  public boolean getPersist() {
    return Boolean.parseBoolean(
        properties.getProperty(this.configPrefix + "persist", "false"));
  }

  public Map<String, Object> getPassthroughProperties() {
    Map<String, Object> map = new HashMap<String, Object>();
    for (String key: properties.stringPropertyNames()) {
      if (key.startsWith(ormPrefix)) {
        // The prefix is stripped, so "x.orm.hibernate.foo" is passed on as "hibernate.foo".
        map.put(key.substring(ormPrefix.length()), properties.getProperty(key));
      }
    }
    return map;
  }
}
