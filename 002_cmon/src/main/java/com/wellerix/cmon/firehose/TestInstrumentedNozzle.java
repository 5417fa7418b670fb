/*
 * Drives InstrumentedNozzle, which wraps a mocked NozzleImpl, by calling each of its listed
 * request methods once. With TRACE logging captured, it checks that every call writes a params
 * line tagged with a numeric call id, followed by a returned line. setUp stubs getActivities on
 * the delegate to throw UnsupportedOperationException, so callAllMethods also checks that this
 * exception reaches the caller through the wrapper. Both tests share callAllMethods, and the
 * tracing test matches the captured log with the regular expressions in verifyMethodInOutput.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.enterprise.LogStreamCapture;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.AvroRemoteException;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class TestInstrumentedNozzle {

  private NozzleImpl mockNozzle;

  @Before
  public void setUp() throws AvroRemoteException {
    mockNozzle = Mockito.mock(NozzleImpl.class);

    // The doThrow form stubs a void-agnostic call on the mock; the other delegate methods keep
    // Mockito's default answers.
    Mockito.doThrow(UnsupportedOperationException.class).
        when(mockNozzle).getActivities(Matchers.<GetActivitiesRequest>anyObject());
  }

  @Test
  public void testInstrumentedNozzle() throws AvroRemoteException {
    InstrumentedNozzle nozzle = new InstrumentedNozzle(mockNozzle);
    callAllMethods(nozzle);
  }

  @Test
  public void testInstrumentedNozzleWithTracing() throws AvroRemoteException {
    InstrumentedNozzle nozzle = new InstrumentedNozzle(mockNozzle);
    // Captures the wrapper's logger at TRACE so the per-call params and returned lines are written
    // and can be read back; the finally block closes the capture even when an assertion fails.
    LogStreamCapture capture = LogStreamCapture.create(
        LogManager.getLogger(InstrumentedNozzle.class).getName(), Level.TRACE);

    try {
      Set<String> calledMethods = callAllMethods(nozzle);
      String logMessages = capture.read();
      for (String methodName : calledMethods) {
        boolean expectReturn = !"getActivities".equals(methodName);
        verifyMethodInOutput(logMessages, methodName, expectReturn);
      }
    } finally {
      capture.close();
    }
  }

  private void verifyMethodInOutput(
      String logMessages, String methodName, boolean expectReturn) {
    String methodPrefix = "Method " + methodName;
    // For getSubjectStatus the two patterns match text such as "Method getSubjectStatus(call id:
    // 17), params:" and "Method getSubjectStatus(call id: 17) returned:"; the parentheses are
    // escaped because they are regex metacharacters.
    Pattern paramsPattern =
        Pattern.compile(methodPrefix + "\\(call id: [0-9]+\\), params:");
    Pattern returnPattern =
        Pattern.compile(methodPrefix + "\\(call id: [0-9]+\\) returned:");
    Matcher matcher = paramsPattern.matcher(logMessages);
    Assert.assertTrue(methodName, matcher.find());
    int paramMatchEndIndex = matcher.end();
    // A second params match would mean the method was logged twice, though callAllMethods calls it
    // once.
    Assert.assertFalse(matcher.find());
    if (expectReturn) {
      matcher = returnPattern.matcher(logMessages);
      // Check a return happened after the params.
      Assert.assertTrue(matcher.find(paramMatchEndIndex));
      // find() resumes after the first returned match, so this rejects a second returned line for
      // the same method.
      Assert.assertFalse(matcher.find());
    }
  }

  private Set<String> callAllMethods(InstrumentedNozzle nozzle) throws AvroRemoteException {
    // Each name is added only after its call returns, so the set holds the methods that completed
    // normally; the tracing test checks the log against it.
    Set<String> ret = Sets.newHashSet();

    nozzle.findTimeSeriesGroups(
        Mockito.mock(FindTimeSeriesGroupsRequest.class));
    ret.add("findTimeSeriesGroups");

    nozzle.getAvroHealthReport(
        Mockito.mock(AvroHealthReportRequest.class));
    ret.add("getAvroHealthReport");

    nozzle.getAvroHealthReports(
        Mockito.mock(AvroHealthReportsRequest.class));
    ret.add("getAvroHealthReports");

    nozzle.getCompletedWork(Mockito.mock(GetWorkRequest.class));
    ret.add("getCompletedWork");

    nozzle.getExecutingWork(Mockito.mock(GetWorkRequest.class));
    ret.add("getExecutingWork");

    // Summary calls take a name, an empty list, 4 and the current time in milliseconds; the
    // unstubbed mock delegate returns its default whatever they are.
    nozzle.getHBaseSummary("hbase", Lists.newArrayList(), 4, Instant.now().getMillis());
    ret.add("getHBaseSummary");

    nozzle.getHdfsSummary("hdfs", Lists.newArrayList(), 4, Instant.now().getMillis());
    ret.add("getHdfsSummary");

    nozzle.getImpalaFilterMetadata(Mockito.mock(GetFilterMetadataRequest.class));
    ret.add("getImpalaFilterMetadata");

    nozzle.getImpalaQueryProfiles(
        Mockito.mock(GetImpalaQueryProfilesRequest.class));
    ret.add("getImpalaQueryProfiles");

    nozzle.getImpalaStoredQueryInfo();
    ret.add("getImpalaStoredQueryInfo");

    nozzle.getMapredSummary("mapred", Lists.newArrayList(), 4, Instant.now().getMillis());
    ret.add("getMapredSummary");

    nozzle.getSubjectStatus(
        Mockito.mock(SubjectStatusRequest.class));
    ret.add("getSubjectStatus");

    nozzle.getTimeSeries2(Mockito.mock(AvroTimeSeries2Request.class));
    ret.add("getTimeSeries2");

    nozzle.getYarnApplicationDetails(
        Mockito.mock(GetYarnApplicationDetailsRequest.class));
    ret.add("getYarnApplicationDetails");

    nozzle.getYarnFilterMetadata(
        Mockito.mock(GetFilterMetadataRequest.class));
    ret.add("getYarnFilterMetadata");

    nozzle.getYarnStoredApplicationInfo();
    ret.add("getYarnStoredApplicationInfo");

    nozzle.getZooKeeperSummary("zookeeper", Lists.newArrayList(), 4, Instant.now().getMillis());
    ret.add("getZooKeeperSummary");

    nozzle.queryMultiTimeSeries(
        Mockito.mock(TimeSeriesMultiQueryRequest.class));
    ret.add("queryMultiTimeSeries");

    nozzle.queryTimeSeries(Mockito.mock(TimeSeriesQueryRequest.class));
    ret.add("queryTimeSeries");

    nozzle.queryTimeSeriesHistograms(
        Mockito.mock(TimeSeriesHistogramsRequest.class));
    ret.add("queryTimeSeriesHistograms");

    // getActivities goes last so its exception cannot cut the other calls short. Reaching
    // Assert.fail means no exception came back through the wrapper. The name is added only on that
    // path, so a passing run leaves it out of the returned set.
    try {
      nozzle.getActivities(Mockito.mock(GetActivitiesRequest.class));
      ret.add("getActivities");
      Assert.fail("getActivities is not supported");
    } catch (UnsupportedOperationException ex) {
      // expected
    }

    return ret;
  }

}
