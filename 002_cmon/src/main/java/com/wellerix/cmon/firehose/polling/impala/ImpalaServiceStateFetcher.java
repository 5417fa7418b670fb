/*
 * Polls an Impala service's STATESTORE role over HTTP and folds the metrics it returns into an
 * ImpalaServiceState, which postWork then writes to the time-series store. The constructor looks
 * the role up once. doWork stamps the cycle time and skips the fetch when the role is missing or
 * not configured to generate metrics. Otherwise it builds the metrics URL, registers or removes
 * basic-auth credentials for that URL, and reads it with timeouts. The timestamp and the state
 * object are shared between doWork and postWork; postWork persists whatever state doWork left,
 * using the current time if doWork never set one.
 */
package com.wellerix.cmon.firehose.polling.impala;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.impala.StateStoreMetricsWrapper;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.impala.ImpalaThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.enterprise.authentication.HttpAuthenticator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Poll the Statestore metrics to determine the Impala service state.
 */
public class ImpalaServiceStateFetcher extends AbstractFirehoseCdhWork<Void> {
  private static final Logger LOG = LoggerFactory
    .getLogger(ImpalaServiceStateFetcher.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final ReadOnlyRoleDescriptor stateStore;
  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  private final HttpConnectionConfigurator httpConnectionConfigurator;
  private final CMONConfiguration config;
  private final PollingScmProxy scmProxy;

  /**
   * Created even when stateStore is null, so postWork always has a state to persist.
   */
  private ImpalaServiceState serviceStatus;
  /**
   * Time of the latest doWork call, persisted together with the state in postWork.
   */
  private Instant when;

  public ImpalaServiceStateFetcher(ReadOnlyServiceDescriptor service,
      ReadOnlyScmDescriptorPlus descriptor, TimeSeriesStore tstore,
      CMONConfiguration config, PollingScmProxy scmProxy,
      HttpConnectionConfigurator httpConnectionConfigurator) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(scmProxy);

    // A null result leaves the fetcher usable: doWork returns early and postWork still persists
    // the initial state.
    stateStore =
      descriptor.findSingletonRole(service, "STATESTORE");
    if (stateStore == null) {
      THROTTLED_LOG.warn("Failed to find a StateStore for " + service.getName());
    }
    this.service = service;
    this.descriptor = descriptor;
    this.tstore = tstore;
    this.config = config;
    this.scmProxy = scmProxy;
    this.httpConnectionConfigurator = httpConnectionConfigurator;
    serviceStatus = new ImpalaServiceState(descriptor, service, stateStore);
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // empty
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState)
    throws Exception {
    Preconditions.checkNotNull(hadoopConf);

    // Stamped before the early returns so that postWork uses this cycle's time even when no fetch
    // happens.
    when = Instant.now();

    if (stateStore == null) {
      return null;
    }

    // A StateStore that is not configured to produce metrics is recorded as not running instead of
    // being polled.
    if (!stateStore.getConfiguredStatus().generatesMetrics()) {
      serviceStatus.updateForNonRunningStateStore();
      return null;
    }

    StateStoreMetricsWrapper metrics = fetchMetrics(stateStore);
    // Passes whether the StateStore is still inside the startup tolerance set by the named
    // threshold or its default. An IOException from fetchMetrics leaves doWork before update runs,
    // so serviceStatus keeps its previous contents.
    serviceStatus.update(metrics, descriptor.inStartupTolerance(stateStore,
      ImpalaThresholdConstants.STATESTORE_STARTUP_TOLERANCE_NAME,
      ImpalaThresholdConstants.STATESTORE_STARTUP_TOLERANCE_DEFAULT));

    return null;
  }

  private StateStoreMetricsWrapper fetchMetrics(final ReadOnlyRoleDescriptor stateStore)
    throws IOException {
    Preconditions.checkNotNull(stateStore);
    // Credentials may be absent; a missing map or a missing key gives null, which turns
    // authentication off below.
    final Map<String, String> authenticationInfo =
      scmProxy.getImpalaAuthCredentials(stateStore.getName());
    final String username;
    final String password;

    if (authenticationInfo != null) {
      username =
        authenticationInfo
          .get("webserver_htpassword_user");
      password =
        authenticationInfo
          .get("webserver_htpassword_password");
    } else {
      username = null;
      password = null;
    }

    String endpoint;
    // Releases older than CDH 5.4.0 serve metrics at the bare path, while newer ones are asked for
    // the json query form.
    if (descriptor.getVersion(stateStore).lessThan(CdhReleases.CDH5_4_0)) {
      endpoint = "/jsonmetrics";
    } else {
      endpoint = "/jsonmetrics?json";
    }

    final URL metricsUrl = descriptor.getStateStoreUrl(stateStore, endpoint);

    // Thrown so that doWork fails this cycle rather than reading from a null URL.
    if (null == metricsUrl) {
      throw new IOException("Could not determine StateStore " + stateStore.getName()
          + " metrics url");
    }

    // Credentials are registered for this exact URL only when both are present. Otherwise any
    // provider left from an earlier cycle for the URL is removed, so a cleared password stops
    // being sent.
    if (username != null && password != null) {
      // register HTTP auth configs
      config.getHttpAuthenticator().registerUrlCredentialProvider(
        new HttpAuthenticator.UrlCredentialProvider() {
          @Override
          public URL getAuthenticatedUrl() {
            return metricsUrl;
          }

          @Override
          public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password.toCharArray());
          }
        });
    } else {
      // un-register HTTP auth configs
      config.getHttpAuthenticator().unRegisterUrlCredentialProvider(metricsUrl);
    }

    return getMetrics(metricsUrl);
  }

  @VisibleForTesting
  protected StateStoreMetricsWrapper getMetrics(URL metricsUrl) throws IOException {
    Preconditions.checkNotNull(metricsUrl);

    InputStream in = null;
    try {
      in =
        UrlUtil.readUrlWithTimeouts(metricsUrl.toString(),
          new Duration(config.getStateStoreMetricsTimeoutMs()), new Duration(
            config.getStateStoreMetricsTimeoutMs()), httpConnectionConfigurator,
          UrlUtil.EMPTY_REQUEST_PROPERTIES, descriptor.isSecureWebUIEnabled(service));
      return StateStoreMetricsWrapper.create(in);
    } finally {
      IOUtils.closeQuietly(in);
    }

  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    if (null == when) {
      when = Instant.now();
    }
    // Runs even when doWork returned early or threw, persisting the last known state.
    serviceStatus.persist(tstore, when);
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    return null;
  }
}
