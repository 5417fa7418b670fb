package com.wellerix.navigator;

import com.wellerix.enterprise.ssl.SSLFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.Duration;

/**
 * The settings of the audit server, read from a properties file (see
 * stubs/navigator/navigator.properties for every key and its default).
 */
public class NavigatorOptions {
  /** The prefix of the HTTPS settings of the server's port (properties of Jetty's factory). */
  static final String SSL_PREFIX = "nav.ssl";
  /** The key of the client trust store of HTTPS connections to the management server. */
  static final String CLIENT_TRUSTSTORE = SSLFactory.PREFIX + "client.truststore.location";

  private final Configuration conf;

  /**
   * Read once when constructed; later changes to the configuration do not reach these fields.
   */
  public final int serverPort;
  public final int serverMaxThreads;
  public final int serverIdleTimeMs;
  public final int maxConnectionIdleTimeout;
  public final int debugPort;
  public final int batchSize;
  public final String partitionRollup;
  public final Duration expirationInterval;
  public final Duration hoursRetained;
  public final boolean analyticsEnabled;
  public final Duration analyticsLoadInterval;
  public final Duration analyticsLoadWindowSize;
  public final int analyticsLoadDataLimit;
  public final int minAnalyticsDbConnectionPoolSize;
  public final int maxAnalyticsDbConnectionPoolSize;
  public final int analyticsDbConnectionIdleTestPeriod;
  public final String scmUrl;
  public final String scmUser;
  public final String scmPassword;
  public final long scmPollPeriodMs;
  public final String dbConfigDir;
  public final String dbConfigFile;
  public final boolean skipMysqlEngineCheck;
  public final boolean skipCharacterSetCheck;
  public final boolean streamBatchedAudits;

  public NavigatorOptions(Configuration conf) {
    this.conf = conf;
    serverPort = conf.getInt("navigator.server.port", 7186);
    serverMaxThreads = conf.getInt("navigator.server.max_threads", 100);
    serverIdleTimeMs = conf.getInt("navigator.server.idle_time_ms", 60000);
    maxConnectionIdleTimeout = conf.getInt("navigator.server.connection_idle_timeout_ms", 30000);
    debugPort = conf.getInt("navigator.debug.port", 8089);
    batchSize = conf.getInt("navigator.batch_size", 1000);
    partitionRollup = conf.getString("navigator.partition.rollup", "DAILY");
    // In minutes: 60 gives one hour.
    expirationInterval = Duration.standardMinutes(
        conf.getLong("navigator.partition.expiration_interval_minutes", 60));
    // In hours: 2160 is 90 days.
    hoursRetained = Duration.standardHours(conf.getLong("navigator.audit.hours_retained", 2160));
    analyticsEnabled = conf.getBoolean("navigator.analytics.enabled", false);
    analyticsLoadInterval = Duration.standardMinutes(
        conf.getLong("navigator.analytics.load_interval_minutes", 60));
    analyticsLoadWindowSize = Duration.standardHours(
        conf.getLong("navigator.analytics.load_window_hours", 24));
    analyticsLoadDataLimit = conf.getInt("navigator.analytics.load_data_limit", 1000000);
    minAnalyticsDbConnectionPoolSize = conf.getInt("navigator.analytics.db.min_pool_size", 1);
    maxAnalyticsDbConnectionPoolSize = conf.getInt("navigator.analytics.db.max_pool_size", 10);
    analyticsDbConnectionIdleTestPeriod =
        conf.getInt("navigator.analytics.db.idle_test_period_seconds", 300);
    scmUrl = conf.getString("navigator.scm.url", "http://localhost:7180/");
    scmUser = conf.getString("navigator.scm.user", "");
    scmPassword = conf.getString("navigator.scm.password", "");
    // In milliseconds: 60000 is one minute.
    scmPollPeriodMs = conf.getLong("navigator.scm.poll_period_ms", 60000);
    dbConfigDir = conf.getString("navigator.db.config_dir", ".");
    dbConfigFile = conf.getString("navigator.db.config_file", "db.navigator.properties");
    skipMysqlEngineCheck = conf.getBoolean("navigator.db.skip_mysql_engine_check", false);
    skipCharacterSetCheck = conf.getBoolean("navigator.db.skip_character_set_check", false);
    streamBatchedAudits = conf.getBoolean("navigator.audit.stream_batched", false);
  }

  /** The options of a properties file. */
  public static NavigatorOptions fromFile(String path) throws ConfigurationException {
    PropertiesConfiguration conf = new PropertiesConfiguration();
    // With delimiter parsing off, a value containing commas stays one string instead of becoming a
    // list.
    conf.setDelimiterParsingDisabled(true);
    conf.load(path);
    return new NavigatorOptions(conf);
  }

  /** Whether the server's port speaks HTTPS (set up by the nav.ssl.* settings). */
  public boolean isSSLEnabled() {
    // Read on every call, unlike the fields set in the constructor.
    return conf.getBoolean("navigator.server.ssl.enabled", false);
  }

  /** The names of the nav.ssl.* settings. */
  public Iterator<String> getSSLServiceConfigs() {
    // Keys starting with the prefix, "nav.ssl" itself included when set.
    return conf.getKeys(SSL_PREFIX);
  }

  /** The value of a setting; of a setting given more than once, the last one. */
  public Object getLastConfig(String name) {
    List<Object> values = conf.getList(name);
    // Example: a key given as "a" and then "b" gives "b"; a key not set gives null.
    return values.isEmpty() ? null : values.get(values.size() - 1);
  }

  /** Whether the management server's certificate is accepted unchecked. */
  public boolean isCertValidationDisabled() {
    return conf.getBoolean("navigator.scm.cert_validation_disabled", false);
  }

  public boolean isClientTrustStoreConfigured() {
    // Set but empty counts as not configured.
    return !conf.getString(CLIENT_TRUSTSTORE, "").isEmpty();
  }

  /** The TLS settings ({@link SSLFactory#PREFIX}) of HTTPS connections to the management server. */
  public Configuration getSSLConfig() {
    return SSLFactory.getSSLFactoryConfiguration(conf);
  }
}
