/*
 * Tests JobTrackerExecutor.killJob against a mocked PollingScmProxy and a mocked Hadoop object
 * factory. setupFactory wires the factory so that its user object runs privileged actions inline.
 * It also makes getJobClient hand out a JobClient chosen by the job tracker's host name from a map
 * that each test builds. Two tests check that killJob returns without a checked exception when the
 * descriptor is null or names no such service. The others register a running MR service on a given
 * host and verify which JobClient was asked for the job and that the job was killed.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.MrJob;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class TestJobTrackerAccessorAndExecutor extends KaiserTestBase {
  /**
   * These are the service names and the JT role name used in the descriptor. The role name is
   * built from the first service name, and testJobTrackerVersions reuses it for both services.
   */
  public static final String JOBKILLER_SERVICE_NAME_MAPREDUCE = "job_killer_mapreduce";
  public static final String JOBKILLER_SERVICE_NAME_MAPREDUCE2 = "another_job_killer_mapreduce";
  public static final String JOBKILLER_HOST_NAME_HOST1 = "jobkiller.org";
  public static final String JOBKILLER_ROLE_NAME_JT = JOBKILLER_SERVICE_NAME_MAPREDUCE + "-JT-1";

  /**
   * Switch for the mocked user's doAs: when throwOnDoAs is true, every privileged action fails
   * with an IOException instead of running. A new instance leaves it false.
   */
  private class FactoryBehavior {
    boolean throwOnDoAs;
  }
  
  /**
   * Returns a fresh factory mock configured by setupFactory; getCdh5Factory builds one the same
   * way.
   */
  public CdhHadoopObjectFactory getFactory(
      @SuppressWarnings("deprecation")
      final FactoryBehavior behavior,
      final Map<String, JobClient> jobClientMap) throws IOException, InterruptedException {
    CdhHadoopObjectFactory factory=Mockito.mock(CdhHadoopObjectFactory.class);
    setupFactory(behavior, factory, jobClientMap);
    return factory;
  }

  public CdhHadoopObjectFactory getCdh5Factory(
      @SuppressWarnings("deprecation")
      final FactoryBehavior behavior,
      final Map<String, JobClient> jobClientMap) throws IOException, InterruptedException {
    CdhHadoopObjectFactory factory=Mockito.mock(CdhHadoopObjectFactory.class);
    setupFactory(behavior, factory, jobClientMap);
    return factory;
  }

  @SuppressWarnings("deprecation")
  private void setupFactory(final FactoryBehavior behavior,
      CdhHadoopObjectFactory factory, final Map<String, JobClient> jobClientMap)
      throws IOException, InterruptedException {
    // Mock a ugi
    UserGroupInformation ugi = Mockito.mock(UserGroupInformation.class);
    // doAs is answered by running the passed PrivilegedExceptionAction on the calling thread, so
    // the code under test gets the action's own result unless throwOnDoAs is set.
    Mockito.doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) throws Throwable {
        if(behavior.throwOnDoAs) {
          throw new IOException("Must throw an exception. Must");
        }
        return ((PrivilegedExceptionAction<?>)invocation.getArguments()[0]).run();
      }
    }).when(ugi).doAs(Matchers.<PrivilegedExceptionAction<Object>>anyObject()); 
    
    // Current-user and remote-user lookups both yield the same mock, so either path reaches the
    // doAs behavior above.
    Mockito.doReturn(ugi).when(factory).getCurrentUser();
    Mockito.doReturn(ugi).when(factory).createRemoteUser(Matchers.anyString());
    Mockito.doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) throws Throwable {
        InetSocketAddress jtAddress = (InetSocketAddress)invocation.getArguments()[0];
        // Lookup uses the host name of the requested job tracker address, and a host absent from
        // the map gets null. Which map entry a test fills therefore decides which client killJob
        // can reach.
        return jobClientMap.get(jtAddress.getHostName());
      }
    }).when(factory).getJobClient(Matchers.<InetSocketAddress>anyObject(), Matchers.<ImmutableMap<String, String>>anyObject());
  }
  
  /**
   * is the tracker resilient to a null scm descriptor?
   */
  @Test
  public void testNullScmDescriptor() {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    // With a null descriptor, killJob must return quietly. Either checked exception fails the
    // test, and an unchecked one would fail it by escaping.
    Mockito.doReturn(null).when(scmProxy).getScmDescriptor();
    JobTrackerExecutor jobKiller = new JobTrackerExecutor(scmProxy);
    try {
      jobKiller.killJob("job", "mrService");
    } catch (IOException e) {
      Assert.assertTrue(false);
    } catch (InterruptedException e) {
      Assert.assertTrue(false);
    }
  }

  /**
   * is the tracker resilient to a bad mrService name?
   */
  @Test
  public void testNonExistingMrServiceDescriptor() {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    // createScmDescriptor comes from the base class, and no service named no-such-mr-service is
    // added, so killJob must handle the missing service without throwing.
    Mockito.doReturn(new ReadOnlyScmDescriptorPlus(descriptor)).when(scmProxy).getScmDescriptor();
    JobTrackerExecutor jobKiller = new JobTrackerExecutor(scmProxy);
    try {
      jobKiller.killJob("job", "no-such-mr-service");
    } catch (IOException e) {
      Assert.assertTrue(false);
    } catch (InterruptedException e) {
      Assert.assertTrue(false);
    }
  }

  /**
   * the normal case of killing the job
   */
  @Test
  public void testKillJob() throws IOException, InterruptedException {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    // A spy keeps the real descriptor behavior while the Kerberos check for the MR service is
    // forced to answer false.
    ReadOnlyScmDescriptorPlus mockDescriptor = Mockito.spy(new ReadOnlyScmDescriptorPlus(descriptor));
    Mockito.doReturn(mockDescriptor).when(scmProxy).getScmDescriptor();
    Mockito.doReturn(false).when(mockDescriptor).
        isServiceRequiresKerberosAuthentication(JOBKILLER_SERVICE_NAME_MAPREDUCE);
    // Registers a running MR service whose JT role is on host2. The verify calls below expect that
    // tracker to be reached through the client keyed hostname2.foo.com.
    TestJobTrackerPoller.addMrService(descriptor, JOBKILLER_SERVICE_NAME_MAPREDUCE,
        300002L, JOBKILLER_ROLE_NAME_JT, "host2", ServiceState.RUNNING, CdhReleases.CDH5_0_0);

    JobTrackerExecutor jobKiller = new JobTrackerExecutor(scmProxy);

    Map<String, JobClient> jobClientMap = Maps.newHashMap();
    JobClient jobClient1 = Mockito.mock(JobClient.class);
    JobClient jobClient2 = Mockito.mock(JobClient.class);

    MrJob goodJob = Mockito.mock(MrJob.class);

    Mockito.doReturn(goodJob).when(jobClient1).getJob(Matchers.anyString());
    // jobClient2 would throw if asked; only jobClient1, which returns goodJob, is verified.
    Mockito.doThrow(IOException.class).when(jobClient2).getJob(Matchers.anyString());

    jobClientMap.put("hostname2.foo.com", jobClient1);
    jobClientMap.put("hostname3.foo.com", jobClient2);

    CdhHadoopObjectFactory hadoopFactory = getFactory(new FactoryBehavior(), jobClientMap);
    // cdhContext, supplied by the base class, must return this factory so killJob takes its
    // clients from the map above.
    Mockito.when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    jobKiller.killJob("useless_job", JOBKILLER_SERVICE_NAME_MAPREDUCE);
    
    Mockito.verify(jobClient1, Mockito.times(1)).getJob(Matchers.anyString());
    // Exactly one lookup and one killJob on the returned job show that the kill went to the single
    // registered tracker.
    Mockito.verify(goodJob, Mockito.times(1)).killJob();
  }
  
  @Test
  public void testMultipleJobTrackerKillJob() throws IOException, InterruptedException {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    ReadOnlyScmDescriptorPlus cluster = Mockito.spy(new ReadOnlyScmDescriptorPlus(descriptor));
    Mockito.doReturn(cluster).when(scmProxy).getScmDescriptor();
    Mockito.doReturn(false).when(cluster).
        isServiceRequiresKerberosAuthentication(JOBKILLER_SERVICE_NAME_MAPREDUCE);

    JobTrackerExecutor jobKiller = new JobTrackerExecutor(scmProxy);

    Map<String, JobClient> jobClientMap = Maps.newHashMap();
    JobClient jobClient1 = Mockito.mock(JobClient.class);
    // Here the client keyed hostname2.foo.com fails. With the JT on host3, the verify calls
    // require that it is never asked and that the host3 client is asked once.
    Mockito.doThrow(new IOException("no job for you")).when(jobClient1).getJob(Matchers.anyString());

    JobClient jobClient2 = Mockito.mock(JobClient.class);
    MrJob goodJob = Mockito.mock(MrJob.class);
    Mockito.doReturn(goodJob).when(jobClient2).getJob(Matchers.anyString());

    TestJobTrackerPoller.addMrService(descriptor, JOBKILLER_SERVICE_NAME_MAPREDUCE,
        300002L, JOBKILLER_ROLE_NAME_JT, "host3", ServiceState.RUNNING, CdhReleases.CDH5_0_0);

    jobClientMap.put("hostname2.foo.com", jobClient1);
    jobClientMap.put("hostname3.foo.com", jobClient2);

    CdhHadoopObjectFactory hadoopFactory = getFactory(new FactoryBehavior(), jobClientMap);
    Mockito.when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    jobKiller.killJob("useless_job_too", JOBKILLER_SERVICE_NAME_MAPREDUCE);

    Mockito.verify(jobClient1, Mockito.times(0)).getJob(Matchers.anyString());
    Mockito.verify(jobClient2, Mockito.times(1)).getJob(Matchers.anyString());
  }
  
  @Test
  public void testJobTrackerVersions() throws IOException, InterruptedException {
    PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
    ScmDescriptor descriptor = createScmDescriptor();
    ReadOnlyScmDescriptorPlus cluster = Mockito.spy(new ReadOnlyScmDescriptorPlus(descriptor));
    Mockito.doReturn(cluster).when(scmProxy).getScmDescriptor();
    Mockito.doReturn(false).when(cluster).
      isServiceRequiresKerberosAuthentication(JOBKILLER_SERVICE_NAME_MAPREDUCE);

    JobTrackerExecutor jobKiller = new JobTrackerExecutor(scmProxy);

    Map<String, JobClient> jobClientMap = Maps.newHashMap();

    JobClient jobClient1 = Mockito.mock(JobClient.class); // this mock throws exception
    Mockito.doThrow(new IOException("no job for you")).when(jobClient1).getJob(Matchers.anyString());
    JobClient jobClient2 = Mockito.mock(JobClient.class);
    MrJob goodJob = Mockito.mock(MrJob.class);
    Mockito.doReturn(goodJob).when(jobClient2).getJob(Matchers.anyString());

    TestJobTrackerPoller.addMrService(descriptor, JOBKILLER_SERVICE_NAME_MAPREDUCE,
      300002L, JOBKILLER_ROLE_NAME_JT, "host3", ServiceState.RUNNING, CdhReleases.CDH5_0_0);

    // A second service reuses the same role name and host under a different service name. killJob
    // targets only the first service, and the host3 client must still be asked exactly once.
    TestJobTrackerPoller.addMrService(descriptor, JOBKILLER_SERVICE_NAME_MAPREDUCE2,
      300002L, JOBKILLER_ROLE_NAME_JT, "host3", ServiceState.RUNNING, CdhReleases.CDH5_0_0);

    jobClientMap.put("hostname2.foo.com", jobClient1);
    jobClientMap.put("hostname3.foo.com", jobClient2);
    
    CdhHadoopObjectFactory hadoopFactory = getFactory(new FactoryBehavior(), jobClientMap);
    Mockito.when(cdhContext.getHadoopFactory()).thenReturn(hadoopFactory);

    jobKiller.killJob("useless_job_too", JOBKILLER_SERVICE_NAME_MAPREDUCE);

    // The client keyed hostname2.foo.com is never used, so the lookup followed the registered
    // host.
    Mockito.verify(jobClient1, Mockito.times(0)).getJob(Matchers.anyString());
    Mockito.verify(jobClient2, Mockito.times(1)).getJob(Matchers.anyString());
  }

}
