/*
 * Polls each running Oozie server of one service for metrics and stores them as time series. The
 * constructor fixes the set of servers and gives each one a metrics accumulator. doWork fills each
 * accumulator over HTTP: from the metrics endpoint or the instrumentation endpoint, plus
 * shared-lib data on newer releases. postWork then writes one entry per server and one service
 * entry in a single bulk write. doWork sets the shared timestamp `when`, and postWork reuses it so
 * every entry of a round carries the same instant.
 */
package com.wellerix.cmon.firehose.polling.oozie;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.WebMetricsCollectionStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the oozie server metrics across one Oozie service and stores it in the
 * timeseries data store.
 */
public class OozieServerStateFetcher implements CdhTask.FirehoseCdhWork<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(OozieServerStateFetcher.class);

    private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15L));

    // Logger for once-a-day messages.
    private static final ThrottlingLogger ONCE_A_DAY_LOGGER = new ThrottlingLogger(LOG, Duration.standardDays(1L));

    private final ReadOnlyServiceDescriptor oozieService;
    private final ReadOnlyScmDescriptorPlus descriptor;
    private final TimeSeriesStore tstore;

    /**
     * Keys are the OOZIE_SERVER roles that were running when this instance was built; servers
     * started later are not polled by it. doWork mutates the values in place, postWork and
     * reloginFailureNotification read or update them, and the map itself never changes.
     */
    @VisibleForTesting
    final ImmutableMap<ReadOnlyRoleDescriptor, OozieMetricsFetcher.OozieMetrics> oozieServersMetrics;

    private final Duration timeout;
    /**
     * Set at the start of each doWork and read by postWork; it stays null only if postWork runs
     * before any doWork.
     */
    private Instant when;
    private final HttpConnectionConfigurator httpConnectionConfigurator;
    private final CMONConfiguration config;

    /**
     * @param oozieServer The oozie server in question
     * @param serviceVersion The version of the oozie service in question
     * @param scmDescriptor A descriptor of the mirrored data
     * @return whether the current server can connect directly to the probe oozie server to gather metrics in HA+Kerberos
     * mode
     */
    @VisibleForTesting
    static boolean canConnectToOozieServerDirectly(ReadOnlyRoleDescriptor oozieServer, Release serviceVersion,
            ReadOnlyScmDescriptorPlus scmDescriptor, CMONConfiguration config) {
        Preconditions.checkNotNull(oozieServer);
        Preconditions.checkNotNull(serviceVersion);
        Preconditions.checkNotNull(scmDescriptor);

        boolean isHaConfigurationWithKerberos;
        // Need to be able to connect via the API
        if (!scmDescriptor.isServiceRequiresKerberosAuthentication(oozieServer.getServiceName())) {
            // Without Kerberos every server is reachable, so neither the override nor the base
            // URLs are consulted.
            return true;
        }

        // The safety valve, when set, takes precedence over the HA check.
        Boolean oozieCollectionOverride = scmDescriptor.getPollOozieMetricsOverride(
                oozieServer.getServiceName(),
                "smon_derived_configs_safety_valve");

        // A non-null override wins over everything below, so it can force false even on releases
        // that would otherwise return true.
        if (null != oozieCollectionOverride) {
            ONCE_A_DAY_LOGGER.info("Overriding oozie collection with to: " + oozieCollectionOverride.toString()
                    + " for oozie server " + oozieServer.getName());
            return oozieCollectionOverride;
        }

        // From CDH 5.1.0 on, a Kerberized server is always treated as directly reachable.
        if (serviceVersion.atLeast(CdhReleases.CDH5_1_0)) {
            return true;
        }

        SubjectType subjectType = MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE;

        // This point is reached only for Kerberized services older than 5.1.0 without an override;
        // the service-wide base URL is looked up here.
        String serviceBaseUrl = scmDescriptor.getConfigForService(oozieServer.getServiceName(),
                subjectType.getAssociatedServiceType(),
                serviceVersion,
                "oozie.base.url");

        String serverBaseUrl = scmDescriptor.getConfigForRole(oozieServer.getName(),
                subjectType.getAssociatedServiceType(),
                subjectType.getAssociatedRoleType(),
                serviceVersion,
                "oozie.base.url");

        // The server is reachable only when its own base URL equals the service-wide one. For
        // example, a role URL that names its own host differs from a service URL that names a
        // shared address, so the server is skipped.
        isHaConfigurationWithKerberos = serviceBaseUrl.equals(serverBaseUrl);

        return isHaConfigurationWithKerberos;
    }

    /**
     * config must be non-null even though it is not checked, because its timeout is read below.
     * httpConnectionConfigurator is stored unchecked and passed straight to every fetcher.
     */
    public OozieServerStateFetcher(ReadOnlyServiceDescriptor oozieService,
                                   ReadOnlyScmDescriptorPlus descriptor,
                                   TimeSeriesStore tstore,
                                   CMONConfiguration config,
                                   HttpConnectionConfigurator httpConnectionConfigurator) {
        Preconditions.checkNotNull(oozieService);
        Preconditions.checkNotNull(descriptor);
        Preconditions.checkNotNull(tstore);

        this.oozieService = oozieService;
        this.descriptor = descriptor;
        this.tstore = tstore;

        this.httpConnectionConfigurator = httpConnectionConfigurator;

        ImmutableMap.Builder<ReadOnlyRoleDescriptor, OozieMetricsFetcher.OozieMetrics> b = ImmutableMap
                .builder();
        for (ReadOnlyRoleDescriptor oozieServer : ReadOnlyScmDescriptorPlus.getRunningRolesByType(oozieService,
                "OOZIE_SERVER")) {
            // Each accumulator is keyed by the role descriptor and named after the role, so
            // postWork can map results back to the right role entity.
            b.put(oozieServer, new OozieMetricsFetcher.OozieMetrics(oozieServer.getName()));
        }

        this.oozieServersMetrics = b.build();

        // The same timeout applies to every HTTP fetch this instance makes: metrics,
        // instrumentation and shared-lib.
        this.timeout = config.getOozieRESTNonWorkflowTimeout();
        this.config = config;
    }

    @Override
    public void preWork(FirehoseClientConfiguration hadoopConf) {
    }

    @Override
    public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState) throws Exception {
        Preconditions.checkNotNull(hadoopConf);
        // Kerberos is decided once per round for the whole service and passed to every server's
        // fetch.
        final boolean requiresAuthentication = descriptor.isServiceRequiresKerberosAuthentication(oozieService);

        when = Instant.now();

        for (Iterator<Map.Entry<ReadOnlyRoleDescriptor, OozieMetricsFetcher.OozieMetrics>> it = oozieServersMetrics
                .entrySet().iterator(); it.hasNext();) {
            Map.Entry<ReadOnlyRoleDescriptor, OozieMetricsFetcher.OozieMetrics> entry = it.next();

            ReadOnlyRoleDescriptor oozieServer = entry.getKey();
            OozieMetricsFetcher.OozieMetrics metrics = entry.getValue();

            // The reachability rule is re-evaluated every round, so a config or override change
            // takes effect without rebuilding this instance.
            if (!canConnectToOozieServerDirectly(oozieServer, oozieService.getServiceVersion(), descriptor, config)) {
                ONCE_A_DAY_LOGGER.info("Cannot connect to " + oozieServer.getName() + " in HA + Kerberos mode");
                // A skipped server gets no HTTP request; only its accumulator is told it was
                // skipped.
                metrics.updateForSkippedHaOozieServer();
                continue;
            }

            // updateOozieMetrics handles JSON and I/O errors itself; anything else lands here and
            // is logged, so one failing server does not stop the loop.
            try {
                updateOozieMetrics(oozieServer, metrics, requiresAuthentication);
            } catch (Exception ex) {
                THROTTLED_LOG.warn("Could not collect metrics from " + oozieServer.getName(), ex);
            }
        }

        // The loop above does nothing for an empty map; this is the only trace left in that case.
        if (oozieServersMetrics.isEmpty()) {
            THROTTLED_LOG.info("No oozie servers found for service " + oozieService.getName());
        }
        return null;
    }

    private boolean metricsServiceEnabled(ReadOnlyRoleDescriptor oozieServer) {
        Preconditions.checkNotNull(oozieServer);

        // Reads the role-level oozie.services.ext plugin list. The result is true only if the list
        // contains the metrics service class name as a substring, and false when the setting is
        // absent.
        String plugins = descriptor.getConfigForRole(
                oozieServer.getName(), oozieService.getServiceType(), oozieServer.getRoleType(),
                oozieService.getServiceVersion(), "oozie.services.ext");

        if (null == plugins) {
            return false;
        }
        return plugins.contains("org.apache.oozie.service.MetricsInstrumentationService");
    }

    // If an error returns early, the collectionStatus is expected to already be set accordingly.
    private void updateOozieMetrics(ReadOnlyRoleDescriptor oozieServer,
                                                  OozieMetricsFetcher.OozieMetrics metrics,
                                                  boolean requiresAuthentication)
            throws IOException {
        Preconditions.checkNotNull(oozieServer);
        Preconditions.checkNotNull(metrics);
        // Start of the timing recorded in the finally block, so the duration covers every fetch
        // below.
        Instant readStart = Instant.now();
        // Stays UNKNOWN if an exception other than a JSON or I/O error escapes. The finally block
        // still records it, and the exception then propagates to doWork.
        WebMetricsCollectionStatus collectionStatus = WebMetricsCollectionStatus.UNKNOWN;

        try {
            String baseUrl = descriptor.getOozieServerBaseUrlWithOverrides(
                    oozieServer, "smon_derived_configs_safety_valve");

            ReadOnlyServiceDescriptor oozie = descriptor.getService(oozieServer);
            String hadoopConfDirPropName = descriptor.getOozieHadoopConfDirPropNameWithOverrides(oozie,
                    "smon_derived_configs_safety_valve");

            // Try the MetricsInstrumentationService, falling back to the Instrumentation Service.
            if (metricsServiceEnabled(oozieServer)) {
                // A metrics service that is enabled but not yet answering can still fall back to
                // the instrumentation endpoint.
                tryFetchFromBothEndPoints(oozieServer, baseUrl, requiresAuthentication, metrics);
            } else {
                // The instrumentation endpoint has no fallback, so its I/O errors go straight to
                // the catch below.
                OozieMetricsFetcher fetcher = getInstrumentationServiceFetcher();
                fetcher.fetch(baseUrl, timeout, httpConnectionConfigurator, requiresAuthentication,
                        descriptor.getVersion(oozieServer), metrics);
            }

            // Resolved on every round, although only releases from CDH 5.0.0 use it.
            String mr1SharedLibSubstring = descriptor.getOozieMr1SharedLibSubstringWithOverrides(oozie,
                    "smon_derived_configs_safety_valve");

            // Fetch data about shared lib presence.
            if (oozieService.getServiceVersion().atLeast(CdhReleases.CDH5_0_0)) {
                // Shared-lib data goes into the same accumulator, after the main fetch. If the
                // main fetch throws, this step is skipped and the round is reported as a failure.
                OozieMetricsFetcher sharedLibFetcher = getSharedLibInfoFetcher(
                        hadoopConfDirPropName, mr1SharedLibSubstring);

                sharedLibFetcher.fetch(baseUrl, timeout, httpConnectionConfigurator, requiresAuthentication,
                        descriptor.getVersion(oozieServer), metrics);
            }

            // Reached only when every fetch above has completed without throwing.
            collectionStatus = WebMetricsCollectionStatus.GOOD;
        } catch (JsonUtil2.JsonRuntimeException ex) {
            THROTTLED_LOG.warn("Could not parse oozie metrics for " + oozieServer.getName(), ex);
            collectionStatus = WebMetricsCollectionStatus.PARSE_FAILURE;
            // The finally block below still executes.
        } catch (IOException ex) {
            THROTTLED_LOG.warn("Could not retrieve oozie metrics for " + oozieServer.getName(), ex);
            collectionStatus = WebMetricsCollectionStatus.COMMUNICATION_FAILURE;
            // The finally block below still executes.
        } finally {
            // Joda reads a null end instant as now, so this records the time elapsed since
            // readStart whether the collection succeeded or failed.
            metrics.updateWebMetricCollectionMetrics(collectionStatus, new Duration(readStart, null));
        }
    }

    private void tryFetchFromBothEndPoints(ReadOnlyRoleDescriptor oozieServer,
                                                         String baseUrl,
                                                         boolean requiresAuthentication,
                                                         OozieMetricsFetcher.OozieMetrics metrics)
            throws IOException {
        Preconditions.checkNotNull(oozieServer);
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(metrics);

        // Attempt Metrics Service fetch.
        OozieMetricsFetcher fetcher = getMetricsServiceFetcher();

        try {
            // A failure with any message other than a 503 is rethrown unchanged. A failure in the
            // fallback fetch also propagates to updateOozieMetrics as an I/O error.
            fetcher.fetch(baseUrl, timeout, httpConnectionConfigurator, requiresAuthentication,
                    descriptor.getVersion(oozieServer), metrics);
        } catch (IOException ex) {
            THROTTLED_LOG.info("Could not access Oozie Server " + oozieServer.getName() +
                    " MetricsInstrumentationService.", ex);

            // Retry with different endpoint if it's a 503 error.
            if (ex.getMessage() != null && ex.getMessage().contains(" 503 ")) {
                // The match needs spaces on both sides. A message like "Server returned HTTP
                // response code: 503 for URL" triggers the fallback, while a null message or a
                // 5030 does not.
                THROTTLED_LOG.info("Will attempt to access Instrumentation Service end-point.");
                fetcher = getInstrumentationServiceFetcher();
                fetcher.fetch(baseUrl, timeout, httpConnectionConfigurator, requiresAuthentication,
                        descriptor.getVersion(oozieServer), metrics);
            } else {
                throw ex; /* Re throw the exception. */
            }
        }
    }

    // Methods provided for mocking, must not be final.
    @VisibleForTesting
    protected OozieMetricsFetcher getMetricsServiceFetcher() {
        // A new fetcher is built on each call, using the schema current at that moment.
        return new OozieMetricsServiceFetcher(MetricSchema.getCurrentSchema());
    }

    @VisibleForTesting
    protected OozieMetricsFetcher getInstrumentationServiceFetcher() {
        return new OozieInstrumentationServiceFetcher();
    }

    @VisibleForTesting
    protected OozieMetricsFetcher getSharedLibInfoFetcher(
            String hadoopConfDirPropName,
            String mr1SharedLibSubstr) {
        Preconditions.checkNotNull(mr1SharedLibSubstr);
        Preconditions.checkNotNull(hadoopConfDirPropName);
        // Both arguments must be non-null, which is why the call site checks the release before
        // asking for this fetcher.
        return new OozieSharedLibInfoFetcher(hadoopConfDirPropName, mr1SharedLibSubstr);
    }

    @Override
    public void postWork(FirehoseClientConfiguration hadoopConfig) {
        // Collects every entry so the store gets one write per round.
        final List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();

        if (null == when) {
            when = Instant.now();
        }

        // With no servers nothing is written, not even an empty service entry.
        if (oozieServersMetrics.isEmpty()) {
            return;
        }

        // Created once, before the loop, because at most one service-level entry is written per
        // round.
        TimeSeriesMetadataStore.TimeSeriesEntity serviceEntity = TimeSeriesEntityBuilder.getOrCreateService(
                tstore, oozieService);
        Map<MetricEnum, Double> serviceMetrics = null;

        for (Iterator<Map.Entry<ReadOnlyRoleDescriptor, OozieMetricsFetcher.OozieMetrics>> it = oozieServersMetrics
                .entrySet().iterator(); it.hasNext();) {
            Map.Entry<ReadOnlyRoleDescriptor, OozieMetricsFetcher.OozieMetrics> entry = it.next();
            ReadOnlyRoleDescriptor oozieServer = entry.getKey();
            OozieMetricsFetcher.OozieMetrics metrics = entry.getValue();

            try {
                // If entity creation fails, this server's entry is dropped and it cannot supply
                // serviceMetrics. Its shared-lib info is still published below.
                TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore,
                        oozieServer, oozieService, descriptor.getHost(oozieServer));

                // Written whether the server was collected, skipped or failed in doWork; the entry
                // holds whatever its accumulator currently contains.
                bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, when, metrics.serverMetrics));

                // The service metrics are taken from the last server that succeeds.
                serviceMetrics = metrics.serviceMetrics;
            } catch (Exception ex) {
                THROTTLED_LOG.warn("Could not add write entry for " + oozieServer.getName());
            }

            // Runs for every server, even one whose entity creation failed above.
            KaiserSubjectRecordFactory.setOozieSharedLibInfo(oozieServer.getName(), metrics.sharedLibInfo);
        }

        // Stays null when entity creation failed for every server, and then no service entry is
        // written.
        if (null != serviceMetrics) {
            bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(serviceEntity, when, serviceMetrics));
        }

        // Errors from the bulk write are not caught here and propagate to the caller.
        tstore.writeBulk(bulkVals);
    }

    @Override
    public String getUserToImpersonate(FirehoseClientConfiguration conf) {
        return null;
    }

    @Override
    public void reloginFailureNotification(Throwable throwable) {
        // Marks every accumulator, including servers that doWork would skip as unreachable.
        for (OozieMetricsFetcher.OozieMetrics metrics : oozieServersMetrics.values()) {
            metrics.updateForLoginFailure();
        }
    }
}
