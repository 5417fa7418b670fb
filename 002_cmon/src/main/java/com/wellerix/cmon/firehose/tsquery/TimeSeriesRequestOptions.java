package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Immutable bundle of per-query limits, rollup choice, stream options and the slice to return;
 * every field is set once in the main constructor.
 */
public class TimeSeriesRequestOptions {
  public static final int NO_LINE_LIMIT = Integer.MAX_VALUE;
  private final int streamLimit;
  private final int maxNumberOfPoints;
  private final LDBTimeSeriesRollup desiredRollup;
  private final boolean mustUseDesiredRollup;
  private final boolean returnFilteredOutStreams;
  private final boolean returnImpliedStreams;
  private final int totalSlices;
  private final int currentSlice;

  /** A single slice */
  public static final int NO_TOTAL_SLICES = 1;
  public static final int NO_CURRENT_SLICE = 0;


  /**
   *
   * @param request The query request supplying the point limit, rollup and stream options
   * @param streamLimit The limit - >0
   *
   * @param totalSlices Used to slice the set of streams for pagination. The stream identifier is consistently
   * hashed and we'll slice based on this number of slices. Must be > 0. 1 indicates that a single slice
   * containing all will be generated.
   * @param currentSlice The slice to take. This must be >= 0 && < totalSlices
   */
  public TimeSeriesRequestOptions(TimeSeriesQueryRequest request, int streamLimit, int totalSlices, int currentSlice) {
    this(request.getMaxNumPoints(), request.getDesiredRollup(), request.getMustUseDesiredRollup(),
        streamLimit, request.getReturnFilteredOutStreams(), request.getReturnImpliedStreams(), totalSlices,
        currentSlice);
  }

  @VisibleForTesting
  public TimeSeriesRequestOptions(int streamLimit) {
    // Integer.MAX_VALUE becomes the point limit unchanged, so the test-only form has no per-stream
    // point cap and asks for raw data.
    this (Integer.MAX_VALUE, LDBTimeSeriesRollup.RAW.name(), streamLimit);
  }

  /**
   * Creates options without slicing, filtered out streams or implied streams.
   */
  public TimeSeriesRequestOptions(Integer maxNumPoints, String desiredRollup, int streamLimit) {
    // One slice at index zero means no pagination: the single slice holds every stream.
    this(maxNumPoints, desiredRollup, false, streamLimit, false, false, NO_TOTAL_SLICES, NO_CURRENT_SLICE);
  }

  /**
   *
   * @param maxNumPoints The maximum number of points to return for a single stream
   * @param desiredRollup The desired rollup to use. May be null.
   * @param mustUseDesiredRollup Whether or not the desired rollup must be used - if true then it really is the
   * desired rollup and if it's not available no data is returned
   * @param streamLimit The limit - >0
   * @param returnUnmatchedStreams If true we will return streams we filtered as well (e.g. "Unmatched")
   * @param returnImpliedStreams if true we will return streams which can be implied from the result streams
   * (e.g. host for a roleType)
   *
   * @param totalSlices Used to slice the set of streams for pagination. The stream identifier is consistently
   * hashed and we'll slice based on this number of slices. Must be > 0. 1 indicates that a single slice
   * containing all will be generated.
   * @param currentSlice The slice to take. This must be >= 0 && < totalSlices
   */
  public TimeSeriesRequestOptions(Integer maxNumPoints, String desiredRollup, boolean mustUseDesiredRollup,
      int streamLimit, boolean returnUnmatchedStreams, boolean returnImpliedStreams, int totalSlices, int currentSlice) {
    // checkState throws IllegalStateException rather than IllegalArgumentException when a slice
    // argument is out of range. For example, totalSlices 4 accepts currentSlice 0 to 3 only.
    Preconditions.checkState(totalSlices > 0);
    Preconditions.checkState(currentSlice >= 0);
    Preconditions.checkState(currentSlice < totalSlices);

    // The stream limit is stored as given and is not range checked here, even though the
    // documented rule is greater than zero.
    this.streamLimit = streamLimit;
    this.mustUseDesiredRollup = mustUseDesiredRollup;
    // A null, zero or negative point limit all mean no limit and become Integer.MAX_VALUE, so
    // callers never see a non-positive value.
    if (null != maxNumPoints && maxNumPoints > 0) {
      this.maxNumberOfPoints = maxNumPoints;
    } else {
      this.maxNumberOfPoints = Integer.MAX_VALUE;
    }
    // The rollup name goes through safeFromString because the string may be null.
    this.desiredRollup = LDBTimeSeriesRollup.safeFromString(desiredRollup);
    this.returnFilteredOutStreams = returnUnmatchedStreams;
    this.returnImpliedStreams = returnImpliedStreams;
    this.totalSlices = totalSlices;
    this.currentSlice = currentSlice;
  }

  public int getStreamLimit() {
    return streamLimit;
  }

  /*
   * @return The maximum number of points we'll return per unique ts id. if no limit was set in the
   * request this will be Integer.MAX_VALUE.
   */
  public int getMaxNumberOfPoints() {
    return maxNumberOfPoints;
  }

  public LDBTimeSeriesRollup getDesiredRollup() {
    return desiredRollup;
  }

  public boolean getMustUseDesiredRollup() {
    return mustUseDesiredRollup;
  }

  public boolean returnFilteredOutStreams() {
    return returnFilteredOutStreams;
  }

  public boolean returnImpliedStreams() {
    return returnImpliedStreams;
  }

  public int getTotalSlices() {
    return totalSlices;
  }

  public int getCurrentSlice() {
    return currentSlice;
  }

  @Override
  public String toString() {
    // A null parsed rollup is printed as "null".
    return String.format("Stream limit: %d, max points: %d, desired rollup: %s, mustUseRollup: %s, returnFilteredOutStreams: %s, returnImpliedStreams: %s, totalSlices: %d, currentSlice: %d",
        streamLimit, maxNumberOfPoints, desiredRollup == null ? null : desiredRollup.name(), Boolean.toString(mustUseDesiredRollup),
        Boolean.toString(returnFilteredOutStreams), Boolean.toString(returnImpliedStreams), totalSlices,
        currentSlice);
  }
}
