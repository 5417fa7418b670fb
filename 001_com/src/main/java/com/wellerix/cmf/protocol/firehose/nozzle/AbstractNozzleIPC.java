/*
 * Gives thirteen NozzleIPC calls a body that throws at once, so a concrete nozzle has to implement
 * only the remaining calls of the interface, which stay abstract here. No method reads its request
 * or touches any state, so a null request fails the same way as a real one.
 * UnsupportedOperationException is unchecked and is not an AvroRemoteException, so a caller that
 * catches only the declared exception will not catch it. A subclass serves a call by overriding
 * that one method; every call it leaves alone keeps throwing.
 */
package com.wellerix.cmf.protocol.firehose.nozzle;

import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;

import org.apache.avro.AvroRemoteException;

/**
 * Base of nozzles that serve only part of NozzleIPC, such as the activity monitor's: the work,
 * Impala, YARN, subject status and time-series query calls throw UnsupportedOperationException
 * unless a subclass serves them.
 */
public abstract class AbstractNozzleIPC implements NozzleIPC {

  /**
   * Overriding one Impala call does not enable the others: stored query info and filter metadata
   * below each throw on their own until overridden too.
   */
  @Override
  public GetImpalaQueryProfilesResponse getImpalaQueryProfiles(GetImpalaQueryProfilesRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public GetStoredWorkInfoResponse getImpalaStoredQueryInfo() throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  /**
   * Takes no parameter, so nothing about its input matters; it throws on every call until a
   * subclass overrides it.
   */
  @Override
  public GetStoredWorkInfoResponse getYarnStoredApplicationInfo() throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public GetFilterMetadataResponse getImpalaFilterMetadata(GetFilterMetadataRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public GetFilterMetadataResponse getYarnFilterMetadata(GetFilterMetadataRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public GetYarnApplicationDetailsResponse getYarnApplicationDetails(GetYarnApplicationDetailsRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  /**
   * Executing and completed work share GetWorkRequest but are separate methods, so a subclass that
   * serves only one still throws for the other.
   */
  @Override
  public GetWorkResponse getExecutingWork(GetWorkRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public GetWorkResponse getCompletedWork(GetWorkRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  /**
   * The four time-series query calls are independent: a subclass that answers queryTimeSeries
   * still throws for histograms, density plots and multi queries unless it overrides them as well.
   */
  @Override
  public TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TimeSeriesHistogramsResponse queryTimeSeriesHistograms(TimeSeriesHistogramsRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(TimeSeriesDensityPlotsRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public TimeSeriesMultiQueryResponse queryMultiTimeSeries(TimeSeriesMultiQueryRequest multiRequest) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws whatever the request holds, including null.
   */
  @Override
  public SubjectStatusResponse getSubjectStatus(SubjectStatusRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }
}
