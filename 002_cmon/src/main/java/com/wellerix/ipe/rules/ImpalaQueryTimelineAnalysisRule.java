/*
 * Measures the admission wait from the query timeline. Only the first event labelled "Submit for
 * admission" is used, paired with the first later event whose label starts with one of
 * ADMISSION_ENDS.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;
import static com.wellerix.ipe.rules.ImpalaAttributes.nanosToMillis;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileEventSequence;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * The time the query waited in admission control, from its "Submit for admission" event to the
 * event that ended the wait, in milliseconds.
 */
public class ImpalaQueryTimelineAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  private static final String SUBMIT = "Submit for admission";
  private static final String[] ADMISSION_ENDS = {
    "Completed admission", "Admitted", "Admission result", "Rejected", "Timed out"
  };

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    ImpalaRuntimeProfileEventSequence timeline = tree.getQueryTimeline();
    if (timeline == null) {
      return ImmutableMap.of();
    }
    List<ImpalaRuntimeProfileEventSequence.Event> events = timeline.getEvents();
    for (int i = 0; i < events.size(); i++) {
      if (!events.get(i).getLabel().startsWith(SUBMIT)) {
        continue;
      }
      ImpalaRuntimeProfileEventSequence.Event end = null;
      // The scan stops at the first matching end event, so later end events are ignored.
      for (int j = i + 1; j < events.size() && end == null; j++) {
        for (String prefix : ADMISSION_ENDS) {
          if (events.get(j).getLabel().startsWith(prefix)) {
            end = events.get(j);
            break;
          }
        }
      }
      // With no labelled end event, the event right after the submit is used instead. A submit
      // that is the last event gives no attribute.
      if (end == null && i + 1 < events.size()) {
        end = events.get(i + 1);
      }
      if (end == null) {
        return ImmutableMap.of();
      }
      // A submit at 1000000000 ns and "Admitted" at 1250000000 ns give 250 ms. A negative gap from
      // out-of-order timestamps is written as 0.
      long wait = nanosToMillis(end.getTimestamp() - events.get(i).getTimestamp());
      return ImmutableMap.of("admission_wait", Long.toString(Math.max(0, wait)));
    }
    // Reached only when no event starts with the submit label.
    return ImmutableMap.of();
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("admission_wait", AttributeDataType.MILLISECONDS, true, null));
  }
}
