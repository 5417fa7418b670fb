package com.wellerix.cmon.domain;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.UnknownMetricException;
import com.wellerix.cmon.firehose.event.ArchiveRecord;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.StateChange;

import java.util.Date;

import javax.persistence.MappedSuperclass;

/**
 * A metric value of a context, as the daemon receives it. The value is copied when the metric is
 * built, so later changes of the message do not show here.
 */
@MappedSuperclass
public class FhMetric extends MetricContext implements Comparable<FhMetric> {

  protected FhMetric() {
  }

  public FhMetric(String contextKey, MetricValue value, Date timestamp)
      throws UnknownMetricException {
    // Without an id, the value can't be tied to a metric.
    if (value.id == null) {
      throw new UnknownMetricException("metric value without id: " + value);
    }
    this.contextKey = contextKey;
    this.metricId = value.id;
    this.timestamp = timestamp;
    Object v = value.value;
    // Exactly one value field is set, chosen by the runtime type of the value.
    if (v instanceof Double) {
      valDouble = (Double) v;
    } else if (v instanceof Long) {
      valLong = (Long) v;
    } else if (v instanceof Boolean) {
      // A boolean is stored as the long 1 or 0, so it reads back as a number.
      valLong = ((Boolean) v) ? 1L : 0L;
    } else if (v instanceof CharSequence) {
      // Any CharSequence, such as an Avro string, is stored as a String.
      valString = v.toString();
    } else if (v instanceof ArchiveRecord) {
      valArchiveRecord = new FhArchiveRecord((ArchiveRecord) v);
    } else if (v instanceof StateChange) {
      StateChange sc = (StateChange) v;
      // The change time arrives in seconds; for example, 60 gives a Date 60000 ms after the epoch.
      valStateChange = new FhStateChange(sc.state_idx, new Date(sc.ts_secs * 1000));
    } else {
      throw new UnknownMetricException("metric " + value.id + " has a value of unknown type: " + v);
    }
  }

  public FhMetric(String contextKey, int metricId, long value, Date timestamp) {
    this(contextKey, metricId, timestamp);
    this.valLong = value;
  }

  public FhMetric(String contextKey, int metricId, String value, Date timestamp) {
    this(contextKey, metricId, timestamp);
    this.valString = value;
  }

  public FhMetric(String contextKey, int metricId, FhArchiveRecord value, Date timestamp) {
    this(contextKey, metricId, timestamp);
    this.valArchiveRecord = value;
  }

  public FhMetric(String contextKey, int metricId, FhStateChange value, Date timestamp) {
    this(contextKey, metricId, timestamp);
    this.valStateChange = value;
  }

  public FhMetric(String contextKey, int metricId, long value, Date timestamp, MetricSchema schema) {
    this(contextKey, metricId, value, timestamp);
    // The schema is set after delegating, because the delegated constructor leaves it unset.
    this.schema = schema;
  }

  public FhMetric(String contextKey, int metricId, double value, Date timestamp,
      MetricSchema schema) {
    this(contextKey, metricId, timestamp);
    this.valDouble = value;
    this.schema = schema;
  }

  public FhMetric(String contextKey, int metricId, String value, Date timestamp,
      MetricSchema schema) {
    this(contextKey, metricId, value, timestamp);
    this.schema = schema;
  }

  public FhMetric(String contextKey, int metricId, FhArchiveRecord value, Date timestamp,
      MetricSchema schema) {
    this(contextKey, metricId, value, timestamp);
    this.schema = schema;
  }

  public FhMetric(String contextKey, int metricId, FhStateChange value, Date timestamp,
      MetricSchema schema) {
    this(contextKey, metricId, value, timestamp);
    this.schema = schema;
  }

  /**
   * Sets no value; each public constructor sets exactly one after calling this.
   */
  private FhMetric(String contextKey, int metricId, Date timestamp) {
    this.contextKey = contextKey;
    this.metricId = metricId;
    this.timestamp = timestamp;
  }

  public FhMetric(FhMetric other) {
    update(other);
  }

  public void setContextKey(String contextKey) {
    this.contextKey = contextKey;
  }

  /** Takes over all of the other metric: context, id, time and value. */
  public void update(FhMetric other) {
    this.contextKey = other.contextKey;
    this.schema = other.schema;
    this.metricId = other.metricId;
    this.timestamp = other.timestamp;
    this.valLong = other.valLong;
    this.valDouble = other.valDouble;
    this.valString = other.valString;
    this.valStateChange = other.valStateChange;
    // The archive record is copied, so later adds to it don't reach the other metric. The state
    // change is shared.
    this.valArchiveRecord = new FhArchiveRecord(other.valArchiveRecord);
  }

  /**
   * Takes the value of a later reading of the same metric.
   * @return false, changing nothing, when the ids differ or the other reading is older
   */
  public boolean mergeAcrossTime(FhMetric other) {
    // A reading with the same time still replaces this one, because before() is false for equal
    // times.
    if (other.metricId != metricId || other.timestamp.before(timestamp)) {
      return false;
    }
    update(other);
    return true;
  }

  /**
   * Adds the value of the same metric of another context to this one. A plain value takes the
   * later time; a gauge keeps its own time, as its record carries the times of the step.
   * @return false, changing nothing, when the ids differ or the values can't be added
   */
  public boolean addAcrossContext(FhMetric other) {
    if (other.metricId != metricId) {
      return false;
    }
    // Doubles and longs only add to their own kind. A mix of the two, or any string, returns
    // false.
    if (valDouble != null && other.valDouble != null) {
      valDouble = valDouble + other.valDouble;
    } else if (valLong != null && other.valLong != null) {
      valLong = valLong + other.valLong;
    } else if (valDouble == null && valLong == null && valString == null
        && other.valDouble == null && other.valLong == null && other.valString == null) {
      // Returns before the timestamp update below, so the gauge's time stays unchanged.
      valArchiveRecord.add(other.valArchiveRecord);
      return true;
    } else {
      return false;
    }
    if (other.timestamp.after(timestamp)) {
      timestamp = other.timestamp;
    }
    return true;
  }

  /** The value as a number: a gauge gives its last value, a state its index. */
  public double getValAsDouble() {
    if (valDouble != null) {
      return valDouble;
    }
    if (valLong != null) {
      return valLong;
    }
    if (valString != null) {
      // Throws NumberFormatException for a string that is not a number.
      return Double.parseDouble(valString);
    }
    // A record with samples gives its last value; otherwise the state index is used.
    if (valArchiveRecord.getNumSamples() > 0) {
      return valArchiveRecord.getLastValue();
    }
    return valStateChange.getStateIdx();
  }

  public MetricValue toMetricValue() {
    MetricValue mv = new MetricValue();
    mv.id = metricId;
    if (valDouble != null) {
      mv.value = valDouble;
    } else if (valLong != null) {
      mv.value = valLong;
    } else if (valString != null) {
      mv.value = valString;
    } else if (valStateChange.getChangeTime() != null) {
      mv.value = new StateChange(valStateChange.getStateIdx(),
          valStateChange.getChangeTime().getTime() / 1000);
    } else {
      mv.value = valArchiveRecord.toArchiveRecord();
    }
    return mv;
  }

  /** Orders by time, then by metric id. */
  @Override
  public int compareTo(FhMetric other) {
    // Metrics with the same time and id compare as equal, whatever their context or value.
    int c = timestamp.compareTo(other.timestamp);
    return c != 0 ? c : Integer.compare(metricId, other.metricId);
  }

  @Override
  public String toString() {
    return contextKey + "/" + metricId + "@" + timestamp + "=" + (valDouble != null ? valDouble
        : valLong != null ? valLong : valString != null ? valString
        : valStateChange.getChangeTime() != null ? valStateChange : valArchiveRecord);
  }
}
