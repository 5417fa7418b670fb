/*
 * Polls the metrics of every running Impala service's StateStore once per health-check interval
 * and stores the results as time series. Each run gets the cluster descriptor and refreshes the
 * cached per-role web-server credentials before any service is polled. It then finds each
 * service's StateStore, builds an ImpalaPolledStatus for it and, where the role generates metrics
 * and the service is not skipped, fetches the StateStore's /jsonmetrics page. All statuses are
 * then written in one bulk write stamped with one instant. The single HTTP client and its
 * credentials provider are shared and changed for each service, so services are polled one after
 * another.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CDHClientTask;
import com.wellerix.cmf.cdhclient.common.impala.StateStoreMetricsWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.kaiser.impala.ImpalaThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically polls each Impala StateStore's metrics.
 */
public class ImpalaPoller extends AbstractCDHVersionAwarePeriodicService {

    private final static Logger LOG = LoggerFactory.getLogger(ImpalaPoller.class);
    /**
     * Wraps LOG with a 30-minute duration; used for the warnings and errors that can recur on
     * every poll.
     */
    private final static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
    /**
     * Source event attached to every bulk write from this poller, named after the class.
     */
    private static final TimeSeriesSourceEvent SOURCE_EVENT = new TimeSeriesSourceEvent(ImpalaPoller.class.getSimpleName());

    protected final CMONConfiguration config;
    private final TimeSeriesHelper tsHelper;
    private final PollingScmProxy scmProxy;
    private final DefaultHttpClient httpClient;
    /**
     * Keyed by role name, each value mapping a web-server config key to its value; null until the
     * first non-null map arrives from the proxy, and replaced as a whole, never merged.
     */
    private Map<String, Map<String, String>> authenticationInfoCache;

    // Visible for testing
    @VisibleForTesting
    protected volatile PeriodicEnterpriseService.Monitor mostRecentMonitor;
    /**
     * Updated with each run's instant after the bulk write; its count is shown in reportState.
     */
    private final MetricWindowUtil.GapMonitor metricGapMonitor = new MetricWindowUtil.GapMonitor();

    public ImpalaPoller(CMONConfiguration config, TimeSeriesStore<TimeSeriesCategories> tstore, PollingScmProxy scmProxy) {
        // The period comes from the configured health-check interval, and the service name is the
        // class name plus "-All-Cdh-Versions".
        super(config.getHealthCheckInterval(), ImpalaPoller.class.getSimpleName() + "-All-Cdh-Versions", CDHClientTask.CdhVersion.CDH3, false, config);
        Preconditions.checkNotNull(scmProxy);
        tsHelper = new TimeSeriesHelper(tstore);
        this.scmProxy = scmProxy;
        this.config = config;

        // We want to set timeout params for the HTTP Client we are going to use to make requests
        httpClient = new DefaultHttpClient();
        final HttpParams httpClientParams = httpClient.getParams();
        // Connect and socket-read timeouts share one configured millisecond value, so an
        // unresponsive StateStore fails with an IOException instead of holding up the loop over
        // services.
        HttpConnectionParams.setConnectionTimeout(httpClientParams, this.config.getStateStoreMetricsTimeoutMs());
        HttpConnectionParams.setSoTimeout(httpClientParams, this.config.getStateStoreMetricsTimeoutMs());

        // We want to allow for https Monitoring of Impala
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null arguments make JSSE use its default key managers, trust managers and random
            // source.
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new SSLSocketFactory(ctx);

            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = httpClient.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // Port 443 is only the scheme default; the URL built in handleService always carries
            // the configured web-server port.
            sr.register(new Scheme("https", ssf, 443));

        } catch (Exception e) {
            THROTTLED_LOG.error("Failed to setup TLS handling", e);
            // A TLS setup failure aborts construction, so no poller exists without https support.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        final PeriodicEnterpriseService.Monitor monitor = new PeriodicEnterpriseService.Monitor();
        final ReadOnlyScmDescriptorPlus cluster = scmProxy.getScmDescriptor();
        // Without a descriptor the run ends here: nothing is written, and neither the gap monitor
        // nor mostRecentMonitor is updated.
        if (cluster == null) {
            return;
        }
        // Must run before the loop so that handleService reads the newest credentials from the
        // cache.
        updateAuthenticationInfo();

        // One timestamp for every entry written in this run.
        final Instant instant = new Instant();
        final List<ImpalaPolledStatus> serviceStatuses = Lists.newArrayList();

        // Okay, we have the cluster instance, let's poll all the Impala services we can find.
        for (ReadOnlyServiceDescriptor service : cluster.getRunningServicesByTypeAndVersion("IMPALA", 0L)) {
            // First, we need to find the host for the Statestore.
            ReadOnlyRoleDescriptor stateStore = cluster.findSingletonRole(service, "STATESTORE");
            // A service without a StateStore gets no status, so it contributes no write entries.
            if (stateStore == null) {
                THROTTLED_LOG.warn("Failed to find a StateStore in " + service.getName());
                continue;
            }

            // The status is added before the checks below, so services with a non-running
            // StateStore or a skipped service still reach the persisting step.
            final ImpalaPolledStatus serviceStatus = new ImpalaPolledStatus(cluster, service, stateStore);
            serviceStatuses.add(serviceStatus);

            // A StateStore whose configured status produces no metrics is marked as not running
            // and is not contacted.
            if (!stateStore.getConfiguredStatus().generatesMetrics()) {
                serviceStatus.updateForNonRunningStateStore();
                continue;
            }
            if (PollerUtils.skipService(service, config)) {
                continue;
            }

            monitor.open("polling " + service.getName());
            // Failures are caught per service, so one unreachable StateStore does not stop the
            // others; its status stays as built and is still written.
            try {
                handleService(cluster, service, stateStore, serviceStatus);
            } catch (Exception e) {
                THROTTLED_LOG.warn("Failed to poll {}:", service.getName(), e);
                captureException(e);
            }
            monitor.close();
        }

        // Now that we have statuses from the entire cluster, let's persist them.
        monitor.open("persisting");
        // Gathers the entries of all statuses so the store receives a single bulk write per run.
        final List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals = Lists.newArrayList();
        for (ImpalaPolledStatus serviceStatus : serviceStatuses) {
            serviceStatus.addWriteEntries(tsHelper, instant, bulkVals);
        }
        tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
        monitor.close();

        metricGapMonitor.update(instant, LOG);
        // Published only after the whole run has finished, so reportState never sees a half-filled
        // monitor.
        mostRecentMonitor = monitor;
    }

    @Override
    public synchronized void reportState(PrintWriter writer) {
        super.reportState(writer);
        // Output is HTML, hence the break tags.
        writer.println("<br>Metric gaps observed: " + metricGapMonitor.count.get());
        if (mostRecentMonitor != null) {
            writer.println("<br>Most recent monitor:" + mostRecentMonitor.message());
        }
    }

    @VisibleForTesting
    protected void handleService(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor stateStore, ImpalaPolledStatus serviceStatus) throws IOException {
        // The port is read from the role's statestore_webserver_port setting.
        final int webPort = cluster.getInt(stateStore, "statestore_webserver_port");

        final String hostname = cluster.getHostnameForRole(stateStore);
        final URL metricsUrl;

        // BEGIN: Metrics username/password retrieval
        String protocol = "http";
        String username = null;
        String password = null;
        // Use cached authentication info if it exists.
        if (authenticationInfoCache != null && authenticationInfoCache.containsKey(stateStore.getName())) {
            username = authenticationInfoCache.get(stateStore.getName()).get("webserver_htpassword_user");
            password = authenticationInfoCache.get(stateStore.getName()).get("webserver_htpassword_password");
            if (authenticationInfoCache.get(stateStore.getName()).containsKey("webserver_certificate_file")) {
                protocol = "https";
            }
        }

        // Adding credentials for the username and password
        if (username != null && password != null) {
            // Credentials are scoped to this host and port; the else branch clears every stored
            // credential so none carried over from an earlier service is sent.
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(hostname, webPort),
                    new UsernamePasswordCredentials(username, password));
        } else {
            // Clearing the credentials if authentication was not enabled for this deployment
            httpClient.getCredentialsProvider().clear();
        }

        // END: Metrics username/password retrieval
        metricsUrl = new URL(protocol, hostname, webPort, "/jsonmetrics");

        final StateStoreMetricsWrapper metrics = getMetrics(metricsUrl);
        // A failed fetch leaves the status unchanged; it is still written during persisting.
        if (metrics == null) {
            THROTTLED_LOG.warn("Failed to get statestore metrics for " + service.getName() + " at " + metricsUrl.toString());
            return;
        }
        // Also passes whether the StateStore started within its startup tolerance window.
        serviceStatus.update(metrics, inStartupTolerance(cluster, stateStore));
    }

    /**
     * Get service metrics. Null will be returned if there is a failure.
     */
    @VisibleForTesting
    protected StateStoreMetricsWrapper getMetrics(URL metricsUrl) throws IOException {
        final HttpGet getRequest = new HttpGet(metricsUrl.toString());
        getRequest.addHeader("accept", "application/json");
        // Connection failures and timeouts throw IOException, which reaches the catch in run.
        final HttpResponse response = httpClient.execute(getRequest);
        final HttpEntity entity = response.getEntity();
        try {
            // Any status other than 200, redirects included, yields null.
            if (response.getStatusLine().getStatusCode() != 200) {
                THROTTLED_LOG.error("Request to " + metricsUrl.toString() + " failed: " + response.getStatusLine());
                return null;
            }
            if (entity == null) {
                THROTTLED_LOG.error("No data in response response from " + metricsUrl.toString());
                return null;
            }

            // The whole body is read into a string and then parsed.
            return StateStoreMetricsWrapper.create(EntityUtils.toString(entity));
        } finally {
            // Runs on every path, the early returns included, so the response is always consumed;
            // EntityUtils.consume does nothing for a null entity.
            EntityUtils.consume(entity);
        }
    }

    /**
     * Return true if the state store started recently enough.
     */
    public static boolean inStartupTolerance(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor stateStore) {
        // -1 means the start time is unknown
        if (stateStore.getStartTimeMs() != -1L) {
            // The tolerance in minutes comes from the role's setting or the default; with a
            // 5-minute tolerance and a start 3 minutes ago, start is after now minus 5 minutes, so
            // true, while a start 6 minutes ago gives false.
            final Instant start = new Instant(stateStore.getStartTimeMs());
            final Duration tolerance = Duration.standardMinutes(cluster.safeGetLong(stateStore,
                    ImpalaThresholdConstants.STATESTORE_STARTUP_TOLERANCE_NAME,
                    ImpalaThresholdConstants.STATESTORE_STARTUP_TOLERANCE_DEFAULT));
            return start.isAfter(new Instant().minus(tolerance));
        }
        // An unknown start time (-1) counts as outside the window.
        return false;
    }

    /**
     * Update the Authentication Information for the monitor, if we've successfully
     * retrieved new credentials.
     */
    protected void updateAuthenticationInfo() {
        try {
            // Update the authenticationInfo if it is not null
            Map<String, Map<String, String>> authenticationInfo = scmProxy.getImpalaAuthCredentials();
            // A null result, like an exception, keeps the previous cache, so earlier credentials
            // are still used.
            if (authenticationInfo != null) {
                authenticationInfoCache = authenticationInfo;
            }
        } catch (Exception e) {
            // Do not exit if this fails, just update our log and move on
            THROTTLED_LOG.error("Error getting Jmx auth map for ZooKeeper servers ", e);
            // Not rethrown, so the run goes on polling with whatever cache it had.
            captureException(e);
        }
    }
}
