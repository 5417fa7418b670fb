package com.wellerix.cmon;

import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

/**
 * One page of work items (Impala queries, YARN applications) found for a request, with the errors
 * and warnings met, how many items were skipped and scanned, the histograms, and what a follow-up
 * request needs to continue where this one stopped.
 */
public class WorkResponse<T> {
  /**
   * The lists are final and never null; callers fill them through the getters.
   */
  private final List<T> items = Lists.newArrayList();
  private final List<String> errors = Lists.newArrayList();
  private final List<String> warnings = Lists.newArrayList();
  /**
   * The counters start at 0 and stay there until set.
   */
  private int skipped;
  private int scanned;
  private int totalScanned;
  private long totalScanTimeMs;
  private Instant nextEndTime;
  private String encodedContinuationInfo;
  private AvroHistogramsResponse histograms;

  public List<T> getItems() {
    return items;
  }

  public List<String> getErrors() {
    return errors;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  /** The number of matching items skipped before the first returned one. */
  public int getSkipped() {
    return skipped;
  }

  public void setSkipped(int skipped) {
    this.skipped = skipped;
  }

  /** The number of items scanned by this request. */
  public int getScanned() {
    return scanned;
  }

  public void setScanned(int scanned) {
    this.scanned = scanned;
  }

  /** The number of items scanned by this request and the ones it continues. */
  public int getTotalScanned() {
    return totalScanned;
  }

  public void setTotalScanned(int totalScanned) {
    this.totalScanned = totalScanned;
  }

  public long getTotalScanTimeMs() {
    return totalScanTimeMs;
  }

  public void setTotalScanTimeMs(long totalScanTimeMs) {
    this.totalScanTimeMs = totalScanTimeMs;
  }

  /** Where a continuing request starts scanning backwards; null when all was scanned. */
  public Instant getNextEndTime() {
    return nextEndTime;
  }

  public void setNextEndTime(Instant nextEndTime) {
    this.nextEndTime = nextEndTime;
  }

  /**
   * Null until set. A follow-up request needs it, along with getNextEndTime, to continue where
   * this one stopped.
   */
  public String getEncodedContinuationInfo() {
    return encodedContinuationInfo;
  }

  public void setEncodedContinuationInfo(String encodedContinuationInfo) {
    this.encodedContinuationInfo = encodedContinuationInfo;
  }

  public AvroHistogramsResponse getHistograms() {
    return histograms;
  }

  /**
   * Null until set.
   */
  public void setHistograms(AvroHistogramsResponse histograms) {
    this.histograms = histograms;
  }
}
