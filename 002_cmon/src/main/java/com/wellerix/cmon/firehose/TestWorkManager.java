/*
 * Checks that the admin and non-admin work-list visibility settings on an SCM descriptor decide
 * which users can see Impala queries and YARN applications, both through time-series queries and
 * through the details lookups. Each test builds a mocked proxy whose descriptor exposes a single
 * service, stores one work item, then runs verifyAllSettings twice: once with a tsquery checker
 * and once with a details checker. verifyAllSettings re-stubs the two settings for three
 * combinations and, for each user and role, tells the checker whether the item should be visible.
 * The managers and stores the checkers use are fields inherited from TimeSeriesQueryTestBase, so
 * the work item must be stored before verifyAllSettings runs.
 */
package com.wellerix.cmon.firehose;

import static org.joda.time.Instant.now;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryRequestHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryTestBase;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.Mockito;

public class TestWorkManager extends TimeSeriesQueryTestBase {

  /**
   * Expected outcomes: with ALL for admins and USER_ONLY for others, admins see everything and
   * non-admins see only their own work. With USER_ONLY and NONE, admins see only their own work
   * and non-admins see nothing. With NONE and ALL, admins see nothing and non-admins see
   * everything. A null user is visible in every case. descriptor must be a Mockito mock, because
   * it is stubbed with doReturn.
   */
  public static void verifyAllSettings(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor serviceDescriptor, Work.WorkType workType,
      PollingScmProxy scmProxy, String request, WorkVisibilityVerifyFunction function) {
    // Fails fast with a NullPointerException on any missing argument before any stubbing happens.
    Preconditions.checkNotNull(serviceDescriptor);
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(scmProxy);
    Preconditions.checkNotNull(request);

    // The stubs match only these exact name, type and version values, so the code under test must
    // look the setting up with the same ones; any other lookup gets the mock's default null.
    String serviceName = serviceDescriptor.getName();
    String serviceType = serviceDescriptor.getServiceType();
    Release serviceVersion = serviceDescriptor.getServiceVersion();

    // A later doReturn on the same arguments replaces this answer, which is how each block below
    // switches to a new pair of settings without resetting the mock.
    doReturn(Work.WorkListSetting.ALL).when(descriptor).getWorkListSettingForService(
        serviceName, serviceType, serviceVersion, workType.getAdminVisibilitySettingsKey());
    doReturn(Work.WorkListSetting.USER_ONLY).when(descriptor).getWorkListSettingForService(
        serviceName, serviceType, serviceVersion,
        workType.getNonAdminVisibilitySettingsKey());

    // admin, can see everybody
    boolean admin = true;
    // The stored item belongs to "root", so "blah" acts as a user who owns nothing; the fourth
    // argument is the expected visibility.
    function.verifyResponse(scmProxy, "root", admin, true, request);
    function.verifyResponse(scmProxy, "blah", admin, true, request);

    // non-admin, can only see root, since impala service user is "root"
    admin = false;
    function.verifyResponse(scmProxy, "root", admin, true, request);
    function.verifyResponse(scmProxy, "blah", admin, false, request);
    // null user means superuser visibility, so we still allow it
    function.verifyResponse(scmProxy, null, admin, true, request);

    // admin, can view yourself only
    doReturn(Work.WorkListSetting.USER_ONLY).when(descriptor).getWorkListSettingForService(
        serviceName, serviceType, serviceVersion, workType.getAdminVisibilitySettingsKey());
    doReturn(Work.WorkListSetting.NONE).when(descriptor).getWorkListSettingForService(
        serviceName, serviceType, serviceVersion,
        workType.getNonAdminVisibilitySettingsKey());
    admin = true;
    function.verifyResponse(scmProxy, "root", admin, true, request);
    function.verifyResponse(scmProxy, "blah", admin, false, request);

    // non-admin, can't see any request, even your own
    admin = false;
    function.verifyResponse(scmProxy, "root", admin, false, request);
    function.verifyResponse(scmProxy, "blah", admin, false, request);

    // null user means superuser visibility, so we still allow it
    function.verifyResponse(scmProxy, null, admin, true, request);

    // admin, can't see anything
    doReturn(Work.WorkListSetting.NONE).when(descriptor).getWorkListSettingForService(
        serviceName, serviceType, serviceVersion, workType.getAdminVisibilitySettingsKey());
    doReturn(Work.WorkListSetting.ALL).when(descriptor).getWorkListSettingForService(
        serviceName, serviceType, serviceVersion,
        workType.getNonAdminVisibilitySettingsKey());
    admin = true;
    // The admin and non-admin settings are applied independently: admins are refused here even
    // though non-admins may see everything.
    function.verifyResponse(scmProxy, "root", admin, false, request);
    function.verifyResponse(scmProxy, "blah", admin, false, request);

    // non-admin, can see everybody's queries
    admin = false;
    function.verifyResponse(scmProxy, "root", admin, true, request);
    function.verifyResponse(scmProxy, "blah", admin, true, request);

    // null user means superuser visibility, so we still allow it
    function.verifyResponse(scmProxy, null, admin, true, request);
  }

  @Test
  public void testImpalaQueryVisibility() throws IOException {
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    // Every descriptor lookup the managers make through the proxy reaches the descriptor mock
    // stubbed in verifyAllSettings.
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    SortedMap<String, ReadOnlyServiceDescriptor> services = Maps.newTreeMap();
    ReadOnlyServiceDescriptor impalaService = mock(ReadOnlyServiceDescriptor.class);
    services.put("IMPALA-TEST-SERVICE", impalaService);
    doReturn("IMPALA-TEST-SERVICE").when(impalaService).getName();
    doReturn(MonitoringTypes.IMPALA_SUBJECT_TYPE.toString()).when(impalaService).
        getServiceType();
    // The version is stubbed because it is part of the key used to look up the visibility
    // settings.
    doReturn(CdhReleases.CDH5_0_0).when(impalaService).getServiceVersion();
    doReturn(services).when(descriptor).getServices();

    // A random id keeps this query's identity distinct from any other data in the stores.
    String queryId = UUID.randomUUID().toString();

    // Builds one runtime profile whose two times are both the current time and whose user is
    // "root".
    AgentAvroImpalaRuntimeProfile update =
        TestImpalaQueryManager.createQueryUpdate(now().getMillis(),
            now().getMillis(),
            queryId, "root");
    queryManager = TestImpalaQueryManager.createTestQueryManager(scmProxy);
    // Stores the single profile with an empty first list, reported from host "myHost".
    queryManager
        .updateQueries(TestImpalaQueryManager.createQueryUpdate(ImmutableList.of(),
                ImmutableList.<AgentAvroImpalaRuntimeProfile>of(update)),
            "myHost");

    queryManager = TestImpalaQueryManager.createTestQueryManager(scmProxy);

    // The same settings matrix is checked first through a time-series query over the query table,
    // then through the details lookup by query id.
    verifyAllSettings(descriptor, impalaService, Work.WorkType.IMPALA_QUERY, scmProxy,
        "select query_duration from IMPALA_QUERIES", new TsqueryVerifyResponse());

    verifyAllSettings(descriptor, impalaService, Work.WorkType.IMPALA_QUERY, scmProxy, queryId,
        new ImpalaDetailsVerifyResponse());
  }

  @Test
  public void testYarnApplicationVisibility() {
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    doReturn(descriptor).when(scmProxy).getScmDescriptor();

    SortedMap<String, ReadOnlyServiceDescriptor> services = Maps.newTreeMap();
    ReadOnlyServiceDescriptor yarnService = mock(ReadOnlyServiceDescriptor.class);
    services.put("YARN-1", yarnService);
    doReturn("YARN-1").when(yarnService).getName();
    doReturn(MonitoringTypes.YARN_SUBJECT_TYPE.toString()).when(yarnService).
        getServiceType();
    doReturn(CdhReleases.CDH5_0_0).when(yarnService).getServiceVersion();
    doReturn(services).when(descriptor).getServices();

    // The manager uses the base-class stores, with a mocked usage manager so no real usage store
    // is needed.
    yarnApplicationManager = new YarnApplicationManager(rawTStore, applicationsStore,
        appDetailsStore, scmProxy, Mockito.mock(LDBYarnUsageManager.class));

    // Records one completed application, reported by the resource manager, under the service name
    // "YARN-1" that the descriptor stubs use.
    yarnApplicationManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(TestYarnApplicationManager.createAppDetails("test1", 150L, 200L, false)),
        YarnApplicationManager.CompletedAppSource.RESOURCEMANAGER, false);

    verifyAllSettings(descriptor, yarnService, Work.WorkType.YARN_APPLICATION, scmProxy,
        "select application_duration from YARN_APPLICATIONS", new TsqueryVerifyResponse());

    // "test1" is passed as the application id, so the record created above must carry that id for
    // the visible cases to return it.
    verifyAllSettings(descriptor, yarnService, Work.WorkType.YARN_APPLICATION, scmProxy, "test1",
        new YARNDetailsVerifyResponse());

  }

  /**
   * Checks visibility through the time-series query path: a hidden item gives an empty result, not
   * an error.
   */
  private class TsqueryVerifyResponse implements WorkVisibilityVerifyFunction {
    public void verifyResponse(PollingScmProxy scmProxy, String user, boolean admin,
        boolean expectedResult, String tsquery) {
      TimeSeriesQueryRequestHandler handler;
      TimeSeriesQueryResponse response;
      // The window runs from 5 ms after the epoch up to now, and the user and admin flag travel on
      // the request.
      TimeSeriesQueryRequest request =
          newTimeSeriesQueryRequest(new Instant(5), now(), user, admin);

      request.setQuery(tsquery);
      handler = createRequestHandler(request, scmProxy);
      response = handler.getResponse();
      // One query statement must produce exactly one single-query response with no errors or
      // warnings, whatever the visibility.
      assertEquals(0, response.getErrors().size());
      assertEquals(0, response.getWarnings().size());
      assertEquals(1, response.getResponses().size());

      TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
      // Visibility shows only in the series count: 1 when the single stored item may be seen, 0
      // otherwise.
      assertEquals(expectedResult ? 1 : 0, singleResponse.getTimeSeries().size());
    }
  }

  /**
   * Checks visibility through the Impala profile lookup, with the id of the one stored query.
   */
  private class ImpalaDetailsVerifyResponse implements WorkVisibilityVerifyFunction {
    public void verifyResponse(PollingScmProxy scmProxy, String user, boolean admin,
        boolean expectedResult, String impalaQueryId) {

      GetImpalaQueryProfilesResponse response =
          queryManager.getRuntimeProfilesWithQueries(
              GetImpalaQueryProfilesRequest.newBuilder()
                  .setQueryIds(ImmutableList.of(impalaQueryId))
                  .setUser(user)
                  .setIsAdmin(admin)
                  .build());
      // Both the profiles and the query summaries are expected to be filtered the same way.
      assertEquals(expectedResult ? 1 : 0, response.getProfiles().size());
      assertEquals(expectedResult ? 1 : 0, response.getQueries().size());
    }
  }

  /**
   * Checks visibility through the YARN details lookup.
   */
  private class YARNDetailsVerifyResponse implements WorkVisibilityVerifyFunction {
    public void verifyResponse(PollingScmProxy scmProxy, String user, boolean admin,
        boolean expectedResult, String appId) {

      Map<String, AvroYarnApplicationDetails> details =
          yarnApplicationManager.getApplicationDetails(Lists.newArrayList(appId), user, admin);
      // The returned map holds an entry only for applications the user may see, so its size is 1
      // or 0.
      assertEquals(expectedResult ? 1 : 0, details.size());
    }
  }

  /**
   * Lets verifyAllSettings drive either lookup path; the last argument is a tsquery string or a
   * work item id, depending on the implementation.
   */
  public interface WorkVisibilityVerifyFunction {
    void verifyResponse(PollingScmProxy scmProxy, String user, boolean admin,
        boolean expectedResult, String olapRequest);
  }
}
