/*
 * Tests for YarnJobHistoryFetcher.doWork, run against an in-memory SCM descriptor with a mocked
 * YarnApplicationManager and a mocked YarnPollerSlidingWindowManager. Tests that need network data
 * override getInputStream in an anonymous subclass, so each requested URL is answered from a
 * classpath JSON fixture or fails with an IOException. The tests check three things. Nothing
 * reaches either mock unless a running JOBHISTORY role exists. An IOException from the job list
 * escapes doWork. Each successful run reports completed applications with the JOBHISTORY source
 * and advances the window once.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.matches;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.YarnApplicationManager.CompletedAppSource;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class TestYarnJobHistoryFetcher extends KaiserTestBase {
  /**
   * Both service names are used as descriptor keys and again as regex patterns in matches(...), so
   * they must contain no regex metacharacters that change their meaning.
   */
  private final String HDFS_SERVICE_NAME = "HDFS-TEST";
  private final String YARN_SERVICE_NAME = "YARN-TEST";
  /**
   * Never stubbed, so every method the fetcher calls on it returns Mockito defaults (null, false
   * or zero).
   */
  private final FirehoseClientConfiguration mockConf =
      mock(FirehoseClientConfiguration.class);

  @Test
  public void testNoJobHistoryServer() throws Exception {
    // A bare YARN service with no roles and no hdfs_service link, so the descriptor has no
    // JOBHISTORY role for the fetcher to contact.
    ServiceDescriptor service =
        new ServiceDescriptor.Builder(YARN_SERVICE_NAME, YARN_SERVICE_NAME, "YARN",
            CdhReleases.CDH5_0_0).build();
    ScmDescriptor descriptor = createScmDescriptor();
    descriptor.addService(service);

    YarnApplicationManager applicationManager = mock(YarnApplicationManager.class);
    YarnPollerSlidingWindowManager windowManager = mock(YarnPollerSlidingWindowManager.class);

    YarnJobHistoryFetcher fetcher = new YarnJobHistoryFetcher(service, new ReadOnlyScmDescriptorPlus(descriptor),
        CMONConfiguration.getSingleton(), applicationManager, windowManager, new AcceptAllCertificates());
    fetcher.doWork(mockConf, false);
    // The fetcher is expected to return quietly, without reporting applications or reading or
    // moving the window.
    verifyZeroInteractions(applicationManager);
    verifyZeroInteractions(windowManager);
  }

  /**
   * Holder for what setup builds: the whole descriptor and the YARN service the fetcher is created
   * for.
   */
  private static class Setup {
    ScmDescriptor descriptor;
    ServiceDescriptor service;
  }

  /**
   * Defaults to the older release with container usage aggregation off, the case where the update
   * flag is expected to be false.
   */
  private Setup setup(RoleState state) {
    return setup(state, CdhReleases.CDH5_0_0, false);
  }

  /**
   * Builds HDFS and YARN services of the given release, plus one JOBHISTORY role on host1 inside
   * its own role config group. The role takes the requested configured state, and YARN is linked
   * to HDFS.
   */
  private Setup setup(RoleState state, Release cdhVersion, boolean enableUsageAggregation) {
    ServiceDescriptor hdfs =
        new ServiceDescriptor.Builder(HDFS_SERVICE_NAME, HDFS_SERVICE_NAME,
            "HDFS", cdhVersion).build();
    ServiceDescriptor yarn =
        new ServiceDescriptor.Builder(YARN_SERVICE_NAME, YARN_SERVICE_NAME, "YARN", cdhVersion).
            build();
    RoleConfigGroupDescriptor group = new RoleConfigGroupDescriptor.Builder(
        "YARN-RCG-1", "JOBHISTORY", true, YARN_SERVICE_NAME, "YARN-RCG-1").build();
    RoleDescriptor role = new RoleDescriptor.Builder("JOBHISTORY-1",
        "JOBHISTORY", "host1", YARN_SERVICE_NAME, "YARN-RCG-1").build();
    // This state is what separates the STOPPED test, which expects no interaction, from the
    // RUNNING tests, which expect a fetch.
    role.setConfiguredStatus(state);
    ScmDescriptor descriptor = createScmDescriptor();
    descriptor.addService(hdfs);
    descriptor.addService(yarn);
    // The aggregation config is added only on request. checkFetchJobHistory pairs it with CDH5_7_0
    // and expects the last argument of updateCompletedApplications to equal withAggregation.
    if (enableUsageAggregation) {
      descriptor.addConfig(
          "cm_yarn_enable_container_usage_aggregation", "true", YARN_SERVICE_NAME);
    }
    // Points the YARN service at the HDFS service by name; it is set in every setup case.
    descriptor.addConfig("hdfs_service", HDFS_SERVICE_NAME, YARN_SERVICE_NAME);
    descriptor.addRoleConfigGroup(group);
    descriptor.addRole(role);
    Setup setup = new Setup();
    setup.descriptor = descriptor;
    setup.service = yarn;
    return setup;
  }

  @Test
  public void testNonRunningJobHistoryServer() throws Exception {
    // The role exists but is STOPPED, so this checks the role-state gate rather than the role
    // lookup.
    Setup setup = setup(RoleState.STOPPED);
    YarnApplicationManager applicationManager = mock(YarnApplicationManager.class);
    YarnPollerSlidingWindowManager windowManager = mock(YarnPollerSlidingWindowManager.class);

    YarnJobHistoryFetcher fetcher = new YarnJobHistoryFetcher(setup.service, new ReadOnlyScmDescriptorPlus(setup.descriptor),
        CMONConfiguration.getSingleton(), applicationManager, windowManager, new AcceptAllCertificates());
    fetcher.doWork(mockConf, false);
    verifyZeroInteractions(applicationManager);
    verifyZeroInteractions(windowManager);
  }

  @Test(expected = IOException.class)
  public void testIOErrorFetchingJobHistory() throws Exception {
    Setup setup = setup(RoleState.RUNNING);
    YarnApplicationManager applicationManager = mock(YarnApplicationManager.class);
    YarnPollerSlidingWindowManager windowManager = mock(YarnPollerSlidingWindowManager.class);
    // Gives the fetcher a window start one day before now for the YARN service. Any Instant passed
    // as the second argument matches.
    when(windowManager.getWindowStart(matches(YARN_SERVICE_NAME), any(Instant.class)))
      .thenReturn(new Instant().minus(Duration.standardDays(1)));

    YarnJobHistoryFetcher fetcher = new YarnJobHistoryFetcher(setup.service, new ReadOnlyScmDescriptorPlus(setup.descriptor),
        CMONConfiguration.getSingleton(), applicationManager, windowManager, new AcceptAllCertificates()) {
      // Every request fails, including the first job-list request. The expected IOException shows
      // that doWork lets this failure escape.
      @Override protected InputStream getInputStream(URL url, boolean secureWebUIEnabled,
          Duration timeout, HttpConnectionConfigurator httpConnectionConfigurator) throws IOException {
        throw new IOException("BOOM!");
      }
    };
    fetcher.doWork(mockConf, false);
  }


  @Test
  public void testFetchingJobHistory() throws Exception {
    checkFetchJobHistory(false);
  }

  @Test
  public void testFetchingJobHistoryWithAggregation() throws Exception {
    checkFetchJobHistory(true);
  }

  /**
   * Runs three fetchers in a row against the same mocks, each serving more endpoints. Verification
   * counts therefore add up across runs (1, 2, 3), while each captor's getValue reflects only the
   * latest call.
   */
  private void checkFetchJobHistory(boolean withAggregation) throws Exception {
    Setup setup = withAggregation ?
        setup(RoleState.RUNNING, CdhReleases.CDH5_7_0, true) :
        setup(RoleState.RUNNING);
    YarnApplicationManager applicationManager = mock(YarnApplicationManager.class);
    YarnPollerSlidingWindowManager windowManager = mock(YarnPollerSlidingWindowManager.class);
    when(windowManager.getWindowStart(matches(YARN_SERVICE_NAME), any(Instant.class)))
        .thenReturn(new Instant().minus(Duration.standardDays(1)));

    YarnJobHistoryFetcher fetcher = new YarnJobHistoryFetcher(setup.service, new ReadOnlyScmDescriptorPlus(setup.descriptor),
        CMONConfiguration.getSingleton(), applicationManager, windowManager, new AcceptAllCertificates()) {
      @Override protected InputStream getInputStream(URL url, boolean secureWebUIEnabled,
          Duration timeout, HttpConnectionConfigurator httpConnectionConfigurator) throws IOException {
        // Only the job-list query, marked by "jobs?", is served. Every per-job request throws.
        if (url.toString().contains("/ws/v1/history/mapreduce/jobs?")) {
          return TestYarnJobHistoryFetcher.class.getResourceAsStream("/yarn-jh-jobs-fixture.json");
        } else {
          throw new IOException("BOOM!");
        }
      }
    };
    // Unlike the list failure above, the per-job failures must not escape here, because the
    // verifications below expect a normal report.
    fetcher.doWork(mockConf, false);

    ArgumentCaptor<String> serviceCaptor = ArgumentCaptor.forClass(String.class);
    // A raw cast is needed because forClass(List.class) cannot express
    // List<AvroYarnApplicationDetails>; it is an unchecked conversion.
    ArgumentCaptor<List<AvroYarnApplicationDetails>> applicationsCaptor = (ArgumentCaptor) ArgumentCaptor.forClass(List.class);
    ArgumentCaptor<CompletedAppSource> sourceCaptor = ArgumentCaptor.forClass(CompletedAppSource.class);
    ArgumentCaptor<Boolean> updateCaptor = ArgumentCaptor.forClass(Boolean.class);
    verify(applicationManager).updateCompletedApplications(
        serviceCaptor.capture(), applicationsCaptor.capture(), sourceCaptor.capture(), updateCaptor.capture());
    assertEquals(YARN_SERVICE_NAME, serviceCaptor.getValue());
    // With every detail request failing, the report is still made but holds no applications.
    assertTrue(applicationsCaptor.getValue().isEmpty());
    assertEquals(CompletedAppSource.JOBHISTORY, sourceCaptor.getValue());
    assertEquals(withAggregation, updateCaptor.getValue());
    // The window is still advanced after an empty report.
    verify(windowManager).put(matches(YARN_SERVICE_NAME), any(Instant.class));
    // The second fetcher also serves per-job detail URLs ("jobs/"). The counters and conf
    // exclusions keep those sub-resource requests failing, so this run covers details without
    // counters or configuration.
    fetcher = new YarnJobHistoryFetcher(setup.service, new ReadOnlyScmDescriptorPlus(setup.descriptor),
        CMONConfiguration.getSingleton(), applicationManager, windowManager, new AcceptAllCertificates()) {
      @Override protected InputStream getInputStream(URL url, boolean secureWebUIEnabled,
          Duration timeout, HttpConnectionConfigurator httpConnectionConfigurator) throws IOException {
        if (url.toString().contains("/ws/v1/history/mapreduce/jobs?")) {
          return TestYarnJobHistoryFetcher.class.getResourceAsStream("/yarn-jh-jobs-fixture.json");
        } else if (url.toString().contains("/ws/v1/history/mapreduce/jobs/") &&
                   !url.toString().contains("counters") &&
                   !url.toString().contains("conf")) {
          return TestYarnJobHistoryFetcher.class.getResourceAsStream("/yarn-jh-job-details-fixture.json");
        } else {
          throw new IOException("BOOM!");
        }
      }
    };
    fetcher.doWork(mockConf, false);

    serviceCaptor = ArgumentCaptor.forClass(String.class);
    applicationsCaptor = (ArgumentCaptor) ArgumentCaptor.forClass(List.class);
    sourceCaptor = ArgumentCaptor.forClass(CompletedAppSource.class);
    updateCaptor = ArgumentCaptor.forClass(Boolean.class);
    // times(2) includes the first run's call. The captors are recreated so that getValue returns
    // the second run's arguments.
    verify(applicationManager, times(2)).updateCompletedApplications(
        serviceCaptor.capture(), applicationsCaptor.capture(), sourceCaptor.capture(),
        updateCaptor.capture());
    assertEquals(YARN_SERVICE_NAME, serviceCaptor.getValue());
    assertEquals(withAggregation, updateCaptor.getValue());
    assertEquals(CompletedAppSource.JOBHISTORY, sourceCaptor.getValue());
    // Served details are enough to produce a non-empty list, even though the counters and conf
    // requests still fail.
    assertFalse(applicationsCaptor.getValue().isEmpty());
    verify(windowManager, times(2)).put(matches(YARN_SERVICE_NAME), any(Instant.class));

    // The third fetcher serves all four endpoints. Branch order matters: the details branch must
    // exclude counters and conf URLs so they reach their own fixtures.
    fetcher = new YarnJobHistoryFetcher(setup.service, new ReadOnlyScmDescriptorPlus(setup.descriptor),
        CMONConfiguration.getSingleton(), applicationManager, windowManager, new AcceptAllCertificates()) {
      @Override protected InputStream getInputStream(URL url, boolean secureWebUIEnabled,
          Duration timeout, HttpConnectionConfigurator httpConnectionConfigurator) throws IOException {
        if (url.toString().contains("/ws/v1/history/mapreduce/jobs?")) {
          return TestYarnJobHistoryFetcher.class.getResourceAsStream("/yarn-jh-jobs-fixture.json");
        } else if (url.toString().contains("/ws/v1/history/mapreduce/jobs/") &&
            !url.toString().contains("counters") &&
            !url.toString().contains("conf")) {
          return TestYarnJobHistoryFetcher.class.getResourceAsStream("/yarn-jh-job-details-fixture.json");
        } else if (url.toString().contains("counters")) {
          return TestYarnJobHistoryFetcher.class.getResourceAsStream("/yarn-jh-job-counters-fixture.json");
        } else if (url.toString().contains("conf")) {
          return TestYarnJobHistoryFetcher.class.getResourceAsStream("/yarn-jh-job-conf-fixture.json");
        } else {
          // Any URL outside the four known shapes fails the test, which also limits which
          // endpoints the fetcher may call.
          fail("Unexpected API call.");
        }
        return null; // To make the compiler happy
      }
    };
    fetcher.doWork(mockConf, false);

    serviceCaptor = ArgumentCaptor.forClass(String.class);
    applicationsCaptor = (ArgumentCaptor) ArgumentCaptor.forClass(List.class);
    sourceCaptor = ArgumentCaptor.forClass(CompletedAppSource.class);
    updateCaptor = ArgumentCaptor.forClass(Boolean.class);
    // Third cumulative call. The assertions below check the fully served run.
    verify(applicationManager, times(3)).updateCompletedApplications(
            serviceCaptor.capture(), applicationsCaptor.capture(), sourceCaptor.capture(),
            updateCaptor.capture());
    assertEquals(YARN_SERVICE_NAME, serviceCaptor.getValue());
    List<AvroYarnApplicationDetails> list = applicationsCaptor.getValue();
    assertFalse(list.isEmpty());
    assertEquals(withAggregation, updateCaptor.getValue());
    assertEquals(CompletedAppSource.JOBHISTORY, sourceCaptor.getValue());
    // The window is advanced once per run, three times in total.
    verify(windowManager, times(3)).put(matches(YARN_SERVICE_NAME), any(Instant.class));
  }
}
