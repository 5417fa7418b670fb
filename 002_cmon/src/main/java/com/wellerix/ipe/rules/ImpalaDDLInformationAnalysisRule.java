/*
 * Turns the summary's "DDL Type" entry into the string attribute ddl_type, and declares histogram
 * support for it in the metadata.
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
 * The kind of DDL statement ("SHOW_TABLES", "CREATE_TABLE", ...) from the summary's "DDL Type".
 */
public class ImpalaDDLInformationAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    String ddlType = tree.getSummaryMap().get("DDL Type");
    // A missing or blank entry gives an empty map; a present value is stored trimmed, so "
    // CREATE_TABLE " becomes "CREATE_TABLE".
    if (ddlType == null || ddlType.trim().isEmpty()) {
      return ImmutableMap.of();
    }
    return ImmutableMap.of("ddl_type", ddlType.trim());
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    // No list of valid values is given, so any type string is accepted.
    return ImmutableList.of(metadata("ddl_type", AttributeDataType.STRING, true, null));
  }
}
