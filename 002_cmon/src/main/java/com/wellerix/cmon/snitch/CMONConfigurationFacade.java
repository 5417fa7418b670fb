package com.wellerix.cmon.snitch;

import com.wellerix.cmon.firehose.CMONConfiguration;

import org.joda.time.Duration;

/**
 * The activity monitoring service's settings, read from the daemon's
 * configuration: the event server and its publishing settings, the
 * management server, and the activity expiration period as the time an
 * activity may go without an update.
 */
public class CMONConfigurationFacade implements ConfigurationFacade {
  /** Duration rule sets are kept per rules text, that is per MapReduce service. */
  private static final int RULE_ENGINE_CACHE_SIZE = 100;

  private final CMONConfiguration conf;

  public CMONConfigurationFacade(CMONConfiguration conf) {
    this.conf = conf;
  }

  @Override
  public Duration getEventStoreRetryInterval() {
    // Converts the retry period from milliseconds.
    return Duration.millis(conf.getKaiserEventPublishRetryPeriodMs());
  }

  @Override
  public Duration getActivityUpdateInterval() {
    // The expiration period serves as the update interval: both the service's run period and the
    // time an activity may go without an update.
    return conf.getActivityExpirationPeriod();
  }

  @Override
  public String getEventStoreHost() {
    return conf.getEventServerHost();
  }

  @Override
  public int getEventStorePort() {
    return conf.getEventServerPort();
  }

  @Override
  public String getScmURL() {
    return conf.getConfig().getString("scm.server.url");
  }

  @Override
  public String getScmUser() {
    return conf.getConfig().getString("scm.server.user");
  }

  @Override
  public String getScmPassword() {
    return conf.getConfig().getString("scm.server.password");
  }

  @Override
  public Duration getScmProxyTimeout() {
    return conf.getScmProxyTimeout();
  }

  @Override
  public int getEventPublishQueueSize() {
    return conf.getKaiserEventPublishQueueSize();
  }

  @Override
  public Duration getEventPublishLogSuppressionWindow() {
    // Converts the suppression window from seconds.
    return Duration.standardSeconds(conf.getKaiserEventPublishLogSuppressionWindowSeconds());
  }

  @Override
  public int getRuleEngineCacheSize() {
    // Fixed rather than read from the configuration.
    return RULE_ENGINE_CACHE_SIZE;
  }
}
