/*
 * Tests an Impala state-store fetcher against the base class's time-series store, with a subclass
 * that replaces the HTTP metrics fetch by a classpath JSON fixture or an injected IOException.
 * Each test builds a descriptor holding an Impala service and may change the state store's status
 * or config through the spied descriptor. It then runs doWork followed by postWork, or postWork
 * alone. verifyMetrics reads back the live-backend count stored for the state store and the
 * connectivity status stored for every impalad and catalog server. getMetricsUrl keeps the last
 * requested URL so the protocol test can inspect it.
 */
package com.wellerix.cmon.firehose.polling.impala;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.impala.StateStoreMetricsWrapper;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class ImpalaServiceStateFetcherTest extends KaiserTestBase {

    /**
     * A subclass which exposes some of the internal behavior of Impala state fetcher.
     */
    private static class FetcherWithBehavior extends ImpalaServiceStateFetcher {
        /**
         * When non-null, getMetrics throws this instead of reading the fixture, which drives the
         * fetch-failure path.
         */
        public IOException throwOnGetMetrics;
        /**
         * Assigned before the exception check, so it holds the requested URL even when the call
         * then throws.
         */
        public URL getMetricsUrl;

        public FetcherWithBehavior(ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus descriptor,
                                   TimeSeriesStore tstore, CMONConfiguration config, PollingScmProxy scmProxy,
                                   HttpConnectionConfigurator httpConnectionConfigurator) {
            super(service, descriptor, tstore, config, scmProxy, httpConnectionConfigurator);
        }

        /**
         * Stands in for the network fetch: records the URL, then either throws the injected
         * exception or parses the fixture, opening and closing a fresh stream on every call.
         */
        protected StateStoreMetricsWrapper getMetrics(URL metricsUrl) throws IOException {
            getMetricsUrl = metricsUrl;
            if (null != throwOnGetMetrics) {
                throw throwOnGetMetrics;
            }

            // Fake it!
            InputStream in = null;
            try {
                in = this.getClass().getResourceAsStream("/stateStoreFetcher-fixture.json");
                return StateStoreMetricsWrapper.create(in);
            } finally {
                // closeQuietly accepts a null stream, so a missing fixture does not cause a second
                // failure here.
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Spy over the real read-only descriptor, so single tests can stub findSingletonRole,
     * getConfigForRole or getVersion while all other calls keep their real behaviour.
     */
    private ReadOnlyScmDescriptorPlus spyDescriptor;
    private ReadOnlyServiceDescriptor impalaService;
    private ReadOnlyRoleDescriptor stateStore;
    private PollingScmProxy scmProxy;
    /**
     * Credentials returned by the stubbed proxy, keyed by the string argument; it starts empty, so
     * every lookup yields null unless a test adds an entry.
     */
    private Map<String, Map<String, String>> authInfo;
    private FetcherWithBehavior fetcher;
    private FirehoseClientConfiguration firehoseClientConfiguration;

    @Before
    public void setUpImpalaServiceStateFetcher() throws Exception {
        ScmDescriptor descriptor = createScmDescriptor();
        KaiserTestBase.addImpalaServiceToDescriptor(descriptor);

        spyDescriptor = Mockito.spy(new ReadOnlyScmDescriptorPlus(descriptor));
        impalaService =  spyDescriptor.getServices().get("my_impala");
        stateStore = spyDescriptor.getRoles().get("my_statestore-1");

        scmProxy = createAndPopulateProxy();
        authInfo = Maps.newHashMap();
        // An Answer reads authInfo at call time, so entries added after setup still reach the
        // fetcher; a fixed doReturn would freeze the value.
        Mockito.doAnswer(new Answer<Map<String, String>>() {
            @Override
            public Map<String, String> answer(InvocationOnMock invocation) throws Throwable {
                return authInfo.get(invocation.getArguments()[0]);
            }
        }).when(scmProxy).getImpalaAuthCredentials(Matchers.anyString());
        
        firehoseClientConfiguration = Mockito.mock(FirehoseClientConfiguration.class);
        // The HttpConnectionConfigurator is null; the overridden getMetrics opens no connection of
        // its own.
        fetcher = new FetcherWithBehavior(impalaService, spyDescriptor,
                                          tStore, CMONConfiguration.getSingleton(), scmProxy,null);
    }

    @Test
    public void testNotRunningStateStore() throws Exception {
        // easy test, state store isn't running
        ((RoleDescriptor) stateStore).setConfiguredStatus(RoleState.STOPPED);

        fetcher.doWork(firehoseClientConfiguration, false);
        fetcher.postWork(firehoseClientConfiguration);
        verifyMetrics(0, SlaveMasterConnectivity.MASTER_NOT_RUNNING,
                      SlaveMasterConnectivity.MASTER_NOT_RUNNING);
    }

    @Test
    public void testDoWorkNotCalled() throws Exception {
        // With no preceding doWork, postWork has no fetch result: no backend point is expected,
        // and every impalad and catalog server must still get UNKNOWN.
        fetcher.postWork(firehoseClientConfiguration);
        verifyMetrics(null, SlaveMasterConnectivity.UNKNOWN, SlaveMasterConnectivity.UNKNOWN);
    }

    @Test
    public void testNoStateStore() throws Exception {
        // Simulates a service without a state store; the fetcher is rebuilt after the stub so the
        // new instance is created against the stubbed descriptor.
        Mockito.doReturn(null).when(spyDescriptor).findSingletonRole(impalaService, "STATESTORE");
        fetcher = new FetcherWithBehavior(impalaService, spyDescriptor,
                tStore, CMONConfiguration.getSingleton(), scmProxy,null);
        fetcher.doWork(firehoseClientConfiguration, false);
        fetcher.postWork(firehoseClientConfiguration);
        verifyMetrics(null, SlaveMasterConnectivity.UNKNOWN, SlaveMasterConnectivity.UNKNOWN);
    }

    @Test
    public void testStateStoreExceptionOnFetchMetrics() throws Exception {
        fetcher.throwOnGetMetrics = new IOException("Boom!");
        // Catching Exception rather than IOException lets the test accept the injected error
        // wrapped in another exception, as long as its message still contains the text.
        try {
            fetcher.doWork(firehoseClientConfiguration, false);
            Assert.fail("We should not get here");
        } catch (Exception ex) {
            Assert.assertTrue(ex.getMessage().contains("Boom!"));
        }
        // Even after a failed doWork, postWork must record UNKNOWN for both role kinds and store
        // no backend count.
        fetcher.postWork(firehoseClientConfiguration);
        verifyMetrics(null, SlaveMasterConnectivity.UNKNOWN, SlaveMasterConnectivity.UNKNOWN);
    }

    @Test
    public void testVerifyUrlProtocol() throws Exception {
        // initially no certificate file is configured, so the web server is not running on ssl
        Mockito.doReturn(null).when(spyDescriptor).getConfigForRole(stateStore.getName(), "IMPALA",
                "STATESTORE", CdhReleases.CDH4_0_0,
                "webserver_certificate_file");
        fetcher.doWork(firehoseClientConfiguration, false);
        // the URL should start with http and end with jsonmetrics (not ?json)
        Assert.assertTrue(fetcher.getMetricsUrl.toString().startsWith("http://"));
        Assert.assertTrue(fetcher.getMetricsUrl.toString().endsWith("jsonmetrics"));

        // now return something for the ssl file, the URL should then start with https
        Mockito.doReturn("some_cert").when(spyDescriptor).getConfigForRole(stateStore.getName(), "IMPALA",
                "STATESTORE", CdhReleases.CDH4_0_0,
                "webserver_certificate_file");
        fetcher.doWork(firehoseClientConfiguration, false);
        // the URL should start with https
        Assert.assertTrue(fetcher.getMetricsUrl.toString().startsWith("https://"));

        // since we're now doing version 5.4, the URL should end with ?json
        Mockito.doReturn(CdhReleases.CDH5_4_0).when(spyDescriptor).getVersion(stateStore);
        fetcher.doWork(firehoseClientConfiguration, false);
        // the URL should end with jsonmetrics?json
        Assert.assertTrue(fetcher.getMetricsUrl.toString().endsWith("jsonmetrics?json"));
    }

    @Test
    public void testGoodCollection() throws Exception {
        // The fixture reports five live backends, so a full fetch yields 5 and CONNECTED for every
        // impalad and catalog server.
        fetcher.doWork(firehoseClientConfiguration, false);
        fetcher.postWork(firehoseClientConfiguration);
        verifyMetrics(5, SlaveMasterConnectivity.CONNECTED,
                      SlaveMasterConnectivity.CONNECTED);
    }

    /**
     * Verifies metrics in the TSdb for statestore/impalad/catalogserver based on the
     * parameters.
     *
     * @param numOfBackends the expected number of backends in the statestore, or null if
     * no live backends data point is expected
     * @param impaladStatus the expected status for the Impalad entities
     * @param catalogServerStatus the expected status for the CatalogServer entities
     */
    private void verifyMetrics(Integer numOfBackends, SlaveMasterConnectivity impaladStatus,
                               SlaveMasterConnectivity catalogServerStatus) {

        // verify statestore
        Instant now = Instant.now();
        // Reads from the store over the window from getValidStartInstant(now) to now. If the
        // state-store entity was never created, the backend check is skipped entirely, whatever
        // numOfBackends is.
        TimeSeriesMetadataStore.TimeSeriesEntity tsGroupId = tStore.lookupTimeSeriesEntity(
                MonitoringTypes.STATESTORE_ENTITY_TYPE, stateStore.getName());
        // if numOfBackends is zero, it's possible that there is no data stored in the
        // metadata store, in which case tsGroupId will be null
        if (null != tsGroupId) {
            Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> metrics =
                    tStore.read(tsGroupId, MetricWindowUtil.getValidStartInstant(now), now,
                                ImmutableSet.of(MetricEnum.STATESTORE_LIVE_BACKENDS)).getResults();

            Assert.assertNotNull(metrics);
            // Only one metric is requested, so exactly one key is expected even when its point
            // list is empty; getFirst then returns the null default.
            Assert.assertEquals(1, metrics.size());
            List<TimeSeriesDataStore.DataPoint> dps = metrics.get(MetricEnum.STATESTORE_LIVE_BACKENDS);
            Assert.assertNotNull(dps);
            TimeSeriesDataStore.DataPoint dp = Iterables.getFirst(dps, null);
            if (null != numOfBackends) {
                Assert.assertNotNull(dp);
                // Points hold doubles; intValue truncates before comparing, so a stored 5.0
                // matches an expected 5.
                Assert.assertEquals(numOfBackends.intValue(), Double.valueOf(dp.getValue()).intValue());
            } else {
                // we expect no live backend, no metric was saved
                Assert.assertNull(dp);
            }
        }

        // verify impalads
        for (ReadOnlyRoleDescriptor impalad : ReadOnlyScmDescriptorPlus.getRolesByType(
                impalaService, "IMPALAD")) {
            // Unlike the state store, every impalad must have an entity, so postWork has to write
            // a status for each one even in the UNKNOWN and not-running cases.
            tsGroupId = tStore.lookupTimeSeriesEntity(MonitoringTypes.IMPALAD_ENTITY_TYPE,
                                                      impalad.getName());
            Assert.assertNotNull(tsGroupId);
            Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> metrics =
                    tStore.read(tsGroupId, MetricWindowUtil.getValidStartInstant(now), now,
                                ImmutableSet.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getResults();
            Assert.assertNotNull(metrics);
            Assert.assertEquals(1, metrics.size());

            SlaveMasterConnectivity status = SlaveMasterConnectivity.fromInt(
                    (int)Iterables.getLast(metrics.get(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getValue());
            Assert.assertEquals(impaladStatus, status);
        }

        // verify catalogservers
        for (ReadOnlyRoleDescriptor catalogServer : ReadOnlyScmDescriptorPlus.getRolesByType(
                impalaService, "CATALOGSERVER")) {
            // Same check for catalog servers, against their own expected status.
            tsGroupId = tStore.lookupTimeSeriesEntity(MonitoringTypes.CATALOGSERVER_ENTITY_TYPE,
                    catalogServer.getName());
            Assert.assertNotNull(tsGroupId);
            Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> metrics =
                    tStore.read(tsGroupId, MetricWindowUtil.getValidStartInstant(now), now,
                            ImmutableSet.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getResults();
            Assert.assertNotNull(metrics);
            Assert.assertEquals(1, metrics.size());

            SlaveMasterConnectivity status = SlaveMasterConnectivity.fromInt(
                    (int)Iterables.getLast(metrics.get(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getValue());
            Assert.assertEquals(catalogServerStatus, status);
        }
    }
}
