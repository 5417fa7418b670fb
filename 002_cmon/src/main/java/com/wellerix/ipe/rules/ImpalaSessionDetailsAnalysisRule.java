/*
 * Copies six summary entries into attributes under fixed names, trimming them and leaving out any
 * that are missing or blank. The valid values of session_type come from the list given at
 * construction, not from the profile.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * The Impala version and the client session of the query (id, type, client address, connected and
 * delegated user), from the summary. Empty values are left out.
 */
public class ImpalaSessionDetailsAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  /**
   * Maps each summary key to its attribute name. ImmutableMap iterates in this insertion order.
   */
  private static final Map<String, String> SUMMARY_KEYS = ImmutableMap.<String, String>builder()
      .put("Impala Version", "impala_version")
      .put("Session ID", "session_id")
      .put("Session Type", "session_type")
      .put("Network Address", "network_address")
      .put("Connected User", "connected_user")
      .put("Delegated User", "delegated_user")
      .build();

  private final List<String> sessionTypes;

  /**
   * @param sessionTypes the session types a query can have, offered as the valid values of
   *     "session_type"
   */
  public ImpalaSessionDetailsAnalysisRule(List<String> sessionTypes) {
    Preconditions.checkNotNull(sessionTypes);
    // copyOf keeps its own copy, so later changes to the caller's list don't alter the metadata. A
    // null element makes it throw.
    this.sessionTypes = ImmutableList.copyOf(sessionTypes);
  }

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> summary = tree.getSummaryMap();
    Map<String, String> ret = Maps.newHashMap();
    for (Map.Entry<String, String> e : SUMMARY_KEYS.entrySet()) {
      // A key missing from the summary and a key with a blank value are treated alike.
      String value = summary.get(e.getKey());
      if (value != null && !value.trim().isEmpty()) {
        ret.put(e.getValue(), value.trim());
      }
    }
    return ret;
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("impala_version", AttributeDataType.STRING, true, null),
        metadata("session_id", AttributeDataType.STRING, false, null),
        metadata("session_type", AttributeDataType.STRING, true, null, sessionTypes),
        metadata("network_address", AttributeDataType.STRING, true, null),
        metadata("connected_user", AttributeDataType.STRING, true, null),
        metadata("delegated_user", AttributeDataType.STRING, true, null));
  }
}
