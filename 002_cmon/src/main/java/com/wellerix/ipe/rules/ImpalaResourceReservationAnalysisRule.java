/*
 * Reports the trimmed "Request Pool" entry when it is not blank, and the wait for resource
 * reservation taken from the query timeline. The wait is the gap from the previous event to the
 * first event, from the second on, whose lower-cased label contains "reserv". The query's duration
 * comes from the tree's getDuration, using the formats given at construction.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;
import static com.wellerix.ipe.rules.ImpalaAttributes.nanosToMillis;
import static com.wellerix.ipe.rules.ImpalaAttributes.percentage;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileEventSequence;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;

/**
 * The resource pool of the query ("Request Pool"), and how long it waited for its resources to be
 * reserved: from the timeline event before the reservation event to that event, in milliseconds
 * and as a share of the query's duration.
 */
public class ImpalaResourceReservationAnalysisRule
    implements AnalysisRule<ImpalaRuntimeProfileTree> {
  /**
   * Formats passed to getDuration to read the query's start and end times.
   */
  private final List<DateTimeFormatter> timeFormats;

  public ImpalaResourceReservationAnalysisRule(List<DateTimeFormatter> timeFormats) {
    Preconditions.checkNotNull(timeFormats);
    this.timeFormats = timeFormats;
  }

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> ret = Maps.newHashMap();
    String pool = tree.getSummaryMap().get("Request Pool");
    if (pool != null && !pool.trim().isEmpty()) {
      ret.put("pool", pool.trim());
    }
    ImpalaRuntimeProfileEventSequence timeline = tree.getQueryTimeline();
    if (timeline == null) {
      return ret;
    }
    List<ImpalaRuntimeProfileEventSequence.Event> events = timeline.getEvents();
    // Starts at the second event because the wait needs the event before it, so a matching first
    // event is skipped.
    for (int i = 1; i < events.size(); i++) {
      String label = events.get(i).getLabel().toLowerCase();
      if (label.contains("reserv")) {
        // Neighbouring events 750000000 ns apart give 750 ms. The stored value is clamped at 0,
        // but the percentage uses the unclamped wait.
        long wait = nanosToMillis(events.get(i).getTimestamp() - events.get(i - 1).getTimestamp());
        ret.put("resources_reserved_wait_time", Long.toString(Math.max(0, wait)));
        Duration duration = tree.getDuration(timeFormats);
        // The percentage is left out when the duration can't be read or when percentage returns
        // null.
        Long pct = duration == null ? null : percentage(wait, duration.getMillis());
        if (pct != null) {
          ret.put("resources_reserved_wait_time_percentage", Long.toString(pct));
        }
        // Only the first matching event is used.
        break;
      }
    }
    return ret;
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("pool", AttributeDataType.STRING, true, null),
        metadata("resources_reserved_wait_time", AttributeDataType.MILLISECONDS, true, null),
        metadata("resources_reserved_wait_time_percentage", AttributeDataType.NUMBER, true,
            "percent"));
  }
}
