/*
 * Tests a fetcher that reports a high-availability state for each Llama role of an Impala service.
 * newSetup builds a service with one Llama per given RoleState and wraps the descriptor in a spy
 * with HTTPS web UI and Kerberos reported as off. It then creates a subclass fetcher whose
 * getInputStream serves summary fixtures, or throws, per Llama name. Each test runs doWork then
 * postWork, checks the size of getLlamasStatusses and reads each Llama's state back through
 * KaiserSubjectRecordFactory. currentLlama is set only while getLlamaHAState runs, which is how
 * getInputStream knows which Llama a request belongs to.
 */
package com.wellerix.cmon.firehose.polling.impala;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.impala.LlamaApplicationMasterHAState;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class LlamaApplicationMasterStateFetcherTest extends KaiserTestBase {
    /**
     * Used as the service's name and display name, and as the service name the role config group
     * and every Llama role point back to.
     */
    private final static String SERVICE_NAME = "llama_test_service_name";

    private static class LlamaStateFetcherWithBehavior extends LlamaApplicationMasterStateFetcher {
        /**
         * Counts getLlamaHAState calls; testSingleLlama expects zero, so a lone running Llama must
         * get its state without a query.
         */
        public int numOfGetLlamaHAStateCalls = 0;
        // maps from llama name (String) to a 'throw on get InputStream' flag (Boolean)
        public Map<String, Boolean> throwOnGetInputStream = Maps.newHashMap();

        // maps from llama name (String) to a string holding the resource (summary_* json file)
        // that will be returned in getInputStream() invocation.
        public Map<String, String> llamaNameToResourceToReturn = Maps.newHashMap();

        /**
         * Set only for the duration of getLlamaHAState and cleared in finally, so a stream request
         * made outside that call fails the precondition below.
         */
        private ReadOnlyRoleDescriptor currentLlama = null;

        public LlamaStateFetcherWithBehavior(ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus descriptor,
                                             CMONConfiguration config, HttpConnectionConfigurator httpConnectionConfigurator) {
            super (service, descriptor, config, httpConnectionConfigurator);
        }

        @Override
        protected LlamaApplicationMasterHAState getLlamaHAState(ReadOnlyRoleDescriptor llama) {
            numOfGetLlamaHAStateCalls++;
            currentLlama = llama;
            try {
                // Delegates to the real implementation so the genuine URL building and JSON
                // parsing run against the fixtures.
                return super.getLlamaHAState(llama);
            } finally {
                currentLlama = null;
            }
        }

        /**
         * Fetch an input stream from the Llama AM. The only current usage of this call is to
         * fetch the HA State from the Llama AM (using the /json/v1/summary call).
         */
        protected InputStream getInputStream(URL url) throws IOException {
            Preconditions.checkNotNull(currentLlama);

            // Boolean.TRUE.equals treats names absent from the map, which yield null, as "do not
            // throw".
            if (Boolean.TRUE.equals(throwOnGetInputStream.get(currentLlama.getName()))) {
                throw new IOException("Boom!");
            }

            if (url.toString().contains("/json/v1/summary")) {
                // Resource names are absolute classpath paths; each running Llama that gets
                // queried needs an entry here.
                String resourceToReturn = llamaNameToResourceToReturn.get(currentLlama.getName());
                return LlamaApplicationMasterStateFetcherTest.class.getResourceAsStream(resourceToReturn);
            }

            // Any URL other than the summary call fails the test; the return only satisfies the
            // compiler.
            Assert.fail("Unexpected API call.");
            return null;
        }
    }

    /**
     * Holds everything newSetup builds, so tests can reach the Llama roles, the spied descriptor
     * and the fetcher.
     */
    protected static class Setup {
        public ServiceDescriptor service;
        public ReadOnlyScmDescriptorPlus spyDescriptor;
        public List<RoleDescriptor> llamas;
        public LlamaStateFetcherWithBehavior fetcher;
    }

    /**
     * Llamas are named by 1-based position and all sit on host1 in LLAMA-RCG-1; for [RUNNING,
     * STOPPED] this gives LLAMA-1 running and LLAMA-2 stopped.
     */
    protected Setup newSetup(List<RoleState> states) throws KeyManagementException, NoSuchAlgorithmException {
        Setup ret = new Setup();
        // The service is a spy so getRoles can be stubbed below to return exactly the Llamas
        // created here.
        ret.service = Mockito.spy(new ServiceDescriptor.Builder(SERVICE_NAME, SERVICE_NAME, "IMPALA", CdhReleases.CDH5_0_0).build());
        RoleConfigGroupDescriptor group = new RoleConfigGroupDescriptor.Builder("LLAMA-RCG-1", "LLAMA", true, SERVICE_NAME, "LLAMA-RCG-1").build();

        ScmDescriptor descriptor = createScmDescriptor();
        descriptor.addService(ret.service);
        descriptor.addRoleConfigGroup(group);

        ret.llamas = Lists.newArrayList();
        int index = 1;
        for (RoleState state : states) {
            RoleDescriptor llama = new RoleDescriptor.Builder("LLAMA-" + Integer.toString(index),"LLAMA","host1", SERVICE_NAME,"LLAMA-RCG-1").build();
            llama.setConfiguredStatus(state);
            ret.llamas.add(llama);
            descriptor.addRole(llama);
            index++;
        }

        ret.spyDescriptor = Mockito.spy(new ReadOnlyScmDescriptorPlus(descriptor));
        // A linked map keeps insertion order, so getRoles returns the Llamas in index order; keys
        // are each role's toString.
        Map<String,ReadOnlyRoleDescriptor> rolesToReturn = Maps.newLinkedHashMap();
        for (RoleDescriptor llama : ret.llamas) {
            rolesToReturn.put(llama.toString(), llama);
        }
        Mockito.doReturn(rolesToReturn).when(ret.service).getRoles();
        // Reports the HTTPS web UI and Kerberos authentication as disabled for any service passed
        // in.
        Mockito.doReturn (false).when(ret.spyDescriptor).isHttpsWebUIEnabled((ReadOnlyServiceDescriptor) Matchers.anyObject());
        Mockito.doReturn(false).when(ret.spyDescriptor).isServiceRequiresKerberosAuthentication((ReadOnlyServiceDescriptor) Matchers.anyObject());

        // The connection configurator is null; every stream request goes through the overridden
        // getInputStream.
        ret.fetcher = new LlamaStateFetcherWithBehavior(ret.service, ret.spyDescriptor,
                                                        CMONConfiguration.getSingleton(),
                                                        null);
        return ret;
    }

    /**
     * Shared unstubbed mock passed to every doWork and postWork call; its methods return Mockito
     * defaults.
     */
    private static final FirehoseClientConfiguration firehoseClientConfiguration = Mockito.mock(FirehoseClientConfiguration.class);

    @Test
    public void testNoLlamas() throws Exception {
        // With no Llama roles, the status collection must end up empty after a full cycle.
        Setup setup = newSetup(ImmutableList.<RoleState>of());
        setup.fetcher.doWork(firehoseClientConfiguration, false);
        setup.fetcher.postWork(firehoseClientConfiguration);

        Assert.assertTrue(setup.fetcher.getLlamasStatusses().isEmpty());
    }

    @Test
    public void testSingleLlama() throws Exception {
        // A single running Llama must be reported ACTIVE without any getLlamaHAState call.
        Setup setup = newSetup(ImmutableList.of(RoleState.RUNNING));
        RoleDescriptor theLlama = Iterables.getOnlyElement(setup.llamas);

        setup.fetcher.doWork(firehoseClientConfiguration, false);
        setup.fetcher.postWork(firehoseClientConfiguration);

        Assert.assertEquals(1, setup.fetcher.getLlamasStatusses().size());
        Assert.assertEquals(LlamaApplicationMasterHAState.ACTIVE, KaiserSubjectRecordFactory.getLlamaApplicationMasterHAState(theLlama.getName()));
        Assert.assertEquals(0, setup.fetcher.numOfGetLlamaHAStateCalls);
    }

    @Test
    public void testSingleLlamaNotRunning() throws Exception {
        // A stopped Llama still gets a status entry, with state NOT_RUNNING.
        Setup setup = newSetup(ImmutableList.of(RoleState.STOPPED));
        RoleDescriptor theLlama = Iterables.getOnlyElement(setup.llamas);

        setup.fetcher.doWork(firehoseClientConfiguration, false);
        setup.fetcher.postWork(firehoseClientConfiguration);

        Assert.assertEquals(1, setup.fetcher.getLlamasStatusses().size());
        Assert.assertEquals(LlamaApplicationMasterHAState.NOT_RUNNING, KaiserSubjectRecordFactory.getLlamaApplicationMasterHAState(theLlama.getName()));
    }

    @Test
    public void testMultipleLlamas() throws Exception {
        List<RoleState> states = Lists.newArrayList();
        // One RUNNING Llama per HA state value plus one STOPPING. If the enum had four values,
        // this would give five Llamas; the assertion below needs at least three.
        for (int ii = 0; ii < LlamaApplicationMasterHAState.values().length; ii++) {
            states.add(RoleState.RUNNING);
        }
        states.add(RoleState.STOPPING);

        Setup setup = newSetup(states);

        Assert.assertTrue(setup.llamas.size() > 2);

        Map<String, LlamaApplicationMasterHAState> expected = Maps.newHashMap();
        for (int ii = 0; ii < setup.llamas.size(); ii++) {
            // make the first llama unknown, second llama active and all others standby
            ReadOnlyRoleDescriptor llama = setup.llamas.get(ii);
            // Only Llamas whose configured status generates metrics get a fixture: index 0 gets
            // unknown, index 1 active, the rest standby. Any Llama whose status does not generate
            // metrics is expected as NOT_RUNNING.
            if (llama.getConfiguredStatus().generatesMetrics()) {
                if (0 == ii) {
                    setup.fetcher.llamaNameToResourceToReturn.put(llama.getName(), "/llamaFixtures/summary_unknown.json");
                    expected.put(llama.getName(), LlamaApplicationMasterHAState.UNKNOWN);
                } else if (1 == ii) {
                    setup.fetcher.llamaNameToResourceToReturn.put(llama.getName(), "/llamaFixtures/summary_active.json");
                    expected.put(llama.getName(), LlamaApplicationMasterHAState.ACTIVE);
                } else {
                    setup.fetcher.llamaNameToResourceToReturn.put(llama.getName(), "/llamaFixtures/summary_standby.json");
                    expected.put(llama.getName(), LlamaApplicationMasterHAState.STANDBY);
                }
            } else {
                expected.put(llama.getName(), LlamaApplicationMasterHAState.NOT_RUNNING);
            }
        }
        setup.fetcher.doWork(firehoseClientConfiguration, false);
        setup.fetcher.postWork(firehoseClientConfiguration);

        // Every Llama, running or not, must appear in the statuses, and each name must map to its
        // expected state.
        Assert.assertEquals(states.size(), setup.fetcher.getLlamasStatusses().size());
        for (ReadOnlyRoleDescriptor llama : setup.llamas) {
            Assert.assertEquals(llama.getName() + ":" + llama.getConfiguredStatus(),
                                expected.get(llama.getName()),
                                KaiserSubjectRecordFactory.getLlamaApplicationMasterHAState(llama.getName()));
        }
    }

    @Test
    public void testMultipleLlamasWithIOExceptions() throws Exception {
        List<RoleState> states = Lists.newArrayList();
        for (int ii = 0; ii < LlamaApplicationMasterHAState.values().length; ii++) {
            states.add(RoleState.RUNNING);
        }
        states.add(RoleState.STOPPING);

        Setup setup = newSetup(states);

        Assert.assertTrue(setup.llamas.size() > 2);

        Map<String, LlamaApplicationMasterHAState> expected = Maps.newHashMap();
        // Index 0 gets the active fixture; every other Llama whose status generates metrics fails
        // its stream request and is expected as UNKNOWN.
        for (int ii = 0; ii < setup.llamas.size(); ii++) {
            // make the first llama active, all other running llamas fail with an IOException
            ReadOnlyRoleDescriptor llama = setup.llamas.get(ii);
            if (llama.getConfiguredStatus().generatesMetrics()) {
                if (0 == ii) {
                    setup.fetcher.llamaNameToResourceToReturn.put(llama.getName(), "/llamaFixtures/summary_active.json");
                    expected.put(llama.getName(), LlamaApplicationMasterHAState.ACTIVE);
                } else {
                    setup.fetcher.throwOnGetInputStream.put(llama.getName(), Boolean.TRUE);
                    expected.put(llama.getName(), LlamaApplicationMasterHAState.UNKNOWN);
                }
            } else {
                expected.put(llama.getName(), LlamaApplicationMasterHAState.NOT_RUNNING);
            }
        }
        // There is no try/catch, so doWork must absorb the IOExceptions and keep going; one
        // failing Llama must not stop the others from being recorded.
        setup.fetcher.doWork(firehoseClientConfiguration, false);
        setup.fetcher.postWork(firehoseClientConfiguration);

        Assert.assertEquals(states.size(), setup.fetcher.getLlamasStatusses().size());
        for (ReadOnlyRoleDescriptor llama : setup.llamas) {
            Assert.assertEquals(llama.getName() + ":" + llama.getConfiguredStatus(),
                    expected.get(llama.getName()),
                    KaiserSubjectRecordFactory.getLlamaApplicationMasterHAState(llama.getName()));
        }
    }
}
