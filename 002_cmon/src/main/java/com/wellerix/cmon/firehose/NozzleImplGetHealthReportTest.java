/*
 * Checks that NozzleImpl, given a HealthReportProvider over the base class's stores, answers a
 * health report request for one HDFS subject with exactly one report whose summary is NOT_AVAIL.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.kaiser.HealthReportProvider;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.KaiserTestBase;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class NozzleImplGetHealthReportTest extends KaiserTestBase {

  @Test
  public void testGetAvroHealthReports() throws Exception {
    PollingScmProxy scmProxy = createAndPopulateProxy();

    // Only the health-report path is exercised, so the query and application managers are mocks
    // and three further arguments are null.
    NozzleImpl nozzle = new NozzleImpl(tStore,
        FirehosePipeline.PipelineType.SERVICE_MONITORING,
        new HealthReportProvider(tStore,
            ldbSubjectRecordStore,
            Mockito.mock(ImpalaQueryManager.class),
            Mockito.mock(YarnApplicationManager.class),
            scmProxy,
            Executors.newSingleThreadExecutor(),
            CMONConfiguration.getSingleton(),
            FirehosePipeline.PipelineType.SERVICE_MONITORING),
        null, null, null, scmProxy);

    // The same name serves as both context and config key, and the lowest supported release is
    // given as the subject version.
    AvroHealthSubject subject = new AvroHealthSubject();
    subject.setSubjectType(MonitoringTypes.HDFS_SUBJECT_TYPE.toString());
    subject.setContextKey("my_hdfs");
    subject.setConfigKey("my_hdfs");
    subject.setSubjectVersion(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE.toString());

    AvroHealthReportsRequest request = new AvroHealthReportsRequest();
    // The request asks for reports as of now, in English.
    request.setTimestampMillis(new Instant().getMillis());
    request.setSubjects(Collections.singletonList(subject));
    request.setLocale("en");

    AvroHealthReports response = nozzle.getAvroHealthReports(request);

    Assert.assertNotNull(response);
    List<AvroHealthReport> reports = response.getHealthReports();
    Assert.assertNotNull(reports);
    // One subject in, one report out; the report's int summary is mapped back through fromInt
    // before the comparison.
    Assert.assertEquals(1, reports.size());
    Assert.assertEquals(HealthTestResult.Summary.NOT_AVAIL,
        HealthTestResult.Summary.fromInt(reports.get(0).getSummary()));
  }
}
