/*
 * Maps the summary's "Admission result" entry, trimmed, to a single string attribute, and declares
 * that attribute with its expected values in the filter metadata.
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
 * How admission control treated the query ("Admitted immediately", "Queued", "Rejected",
 * "Timed out (queued)"), from the summary's "Admission result".
 */
public class ImpalaAdmissionResultAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    String result = tree.getSummaryMap().get("Admission result");
    // A missing or blank entry gives an empty map rather than an empty value, so the attribute is
    // absent for such queries.
    if (result == null || result.trim().isEmpty()) {
      return ImmutableMap.of();
    }
    return ImmutableMap.of("admission_result", result.trim());
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    // These values are offered as choices; process does not check the result against them.
    return ImmutableList.of(metadata("admission_result", AttributeDataType.STRING, true, null,
        ImmutableList.of("Admitted immediately", "Admitted (queued)", "Rejected",
            "Timed out (queued)")));
  }
}
