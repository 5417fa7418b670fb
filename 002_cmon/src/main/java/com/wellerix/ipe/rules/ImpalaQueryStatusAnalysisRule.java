/*
 * Normalizes the summary's "Query Status" entry and flags out-of-memory failures by looking for
 * known messages in the result.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * The query's status ("OK", "Cancelled", or the error) and whether it ran out of memory.
 */
public class ImpalaQueryStatusAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  static final String UNKNOWN = "Unknown";
  private static final String CANCELLED = "Cancelled";
  private static final String[] OOM_MESSAGES = {
    "Memory limit exceeded",
    "Failed to get minimum memory reservation"
  };

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    String status = tree.getSummaryMap().get("Query Status");
    // A missing or blank status becomes "Unknown". Any status starting with "Cancelled" is cut
    // down to just that word, and all others are trimmed.
    if (status == null || status.trim().isEmpty()) {
      status = UNKNOWN;
    } else if (status.trim().startsWith(CANCELLED)) {
      status = CANCELLED;
    } else {
      status = status.trim();
    }
    boolean oom = false;
    for (String message : OOM_MESSAGES) {
      // The check runs on the normalized status, so a cancelled query never counts as out of
      // memory, even if its original text contained one of these messages.
      oom |= status.contains(message);
    }
    return ImmutableMap.of("query_status", status, "oom", Boolean.toString(oom));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("query_status", AttributeDataType.STRING, true, null),
        metadata("oom", AttributeDataType.BOOLEAN, true, null,
            ImmutableList.of("true", "false")));
  }
}
