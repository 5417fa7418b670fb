package com.wellerix.ipe.rules;

import java.util.List;
import java.util.Map;

/**
 * Derives searchable attributes (name to value) from the details of one work item, such as an
 * Impala runtime profile tree or a YARN application's details.
 *
 * @param <T> the type of details the rule reads
 */
public interface AnalysisRule<T> {

  /**
   * Returns the attributes this rule finds in the given details; empty if none apply.
   */
  Map<String, String> process(T details);

  /**
   * Describes every attribute that {@link #process} can return.
   */
  List<AttributeMetadata> getFilterMetadata();
}
