package com.wellerix.ipe.rules;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Helpers shared by the Impala analysis rules.
 */
final class ImpalaAttributes {
  private ImpalaAttributes() {
  }

  /**
   * Metadata of an attribute whose message keys are "impala.analysis.NAME.name" and
   * "impala.analysis.NAME.description".
   */
  static AttributeMetadata metadata(String name, AttributeDataType type,
      boolean supportsHistograms, String unitHint, String... aliases) {
    // No valid values are listed, and the aliases are copied as given.
    return metadata(name, type, supportsHistograms, unitHint, ImmutableList.<String>of(),
        aliases);
  }

  static AttributeMetadata metadata(String name, AttributeDataType type,
      boolean supportsHistograms, String unitHint, List<String> validValues,
      String... aliases) {
    return AttributeMetadata.newBuilder()
        .setName(name)
        .setDisplayNameKey("impala.analysis." + name + ".name")
        .setDescriptionKey("impala.analysis." + name + ".description")
        .setFilterType(type)
        .setSupportsHistograms(supportsHistograms)
        .setUnitHint(unitHint)
        .setValidValues(validValues)
        .setAliases(ImmutableList.copyOf(aliases))
        .build();
  }

  /**
   * Whole percentage of part in total, or null if total is not positive.
   */
  static Long percentage(double part, double total) {
    // A zero or negative total gives null instead of a division.
    if (total <= 0) {
      return null;
    }
    // Rounds half up: 1 of 8 is 12.5, which gives 13. A part larger than the total gives more than
    // 100.
    return Math.round(100.0 * part / total);
  }

  /**
   * Sums a counter over the execution nodes (see
   * {@link ImpalaRuntimeProfileTree#getExecutionNodes()}) with the given name prefix; null if no
   * such node has it.
   */
  static Long sum(ImpalaRuntimeProfileTree tree, String nodePrefix, String counterName) {
    return tree.sumCounter(nodePrefix, counterName);
  }

  /**
   * Whether an execution node with the given name prefix exists.
   */
  static boolean hasNode(ImpalaRuntimeProfileTree tree, String nodePrefix) {
    for (ImpalaRuntimeProfileNode node : tree.getExecutionNodes()) {
      // A prefix match, so any node whose name begins with nodePrefix counts.
      if (node.getName().startsWith(nodePrefix)) {
        return true;
      }
    }
    return false;
  }

  static long nanosToMillis(long nanos) {
    // Truncates toward zero: 1,999,999 ns gives 1 ms, and -1,500,000 ns gives -1 ms.
    return nanos / 1000000L;
  }
}
