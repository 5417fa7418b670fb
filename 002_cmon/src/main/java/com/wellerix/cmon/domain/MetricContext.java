package com.wellerix.cmon.domain;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;

import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * One value of one metric of a context (host, activity, attempt) at a time. Exactly one of the
 * typed values is set; the others stay empty.
 */
@MappedSuperclass
public class MetricContext {

  /**
   * Which of the typed value fields below holds the value depends on the metric; see the class
   * comment.
   */
  protected String contextKey;
  protected int metricId;
  protected Date timestamp;
  protected Long valLong;
  protected Double valDouble;
  protected String valString;
  @Embedded
  protected FhStateChange valStateChange = new FhStateChange();
  @Embedded
  protected FhArchiveRecord valArchiveRecord = new FhArchiveRecord();
  /** The schema the metric was built against; null means the current one. */
  @Transient
  protected MetricSchema schema;

  public String getContextKey() {
    return contextKey;
  }

  public int getMetricId() {
    return metricId;
  }

  @Transient
  public MetricInfo getMetricInfo() {
    // A null schema is resolved on every call, so the same metricId can map to different info
    // after the current schema changes.
    return (schema != null ? schema : MetricSchema.getCurrentSchema()).getMetricInfo(metricId);
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public Long getValLong() {
    return valLong;
  }

  public Double getValDouble() {
    return valDouble;
  }

  public String getValString() {
    return valString;
  }

  public FhStateChange getValStateChange() {
    return valStateChange;
  }

  public FhArchiveRecord getValArchiveRecord() {
    return valArchiveRecord;
  }
}
