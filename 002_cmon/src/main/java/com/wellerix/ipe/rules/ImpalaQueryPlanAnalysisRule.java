/*
 * Flags whether the plan text in the summary warns about missing or corrupt table statistics, and
 * extracts the planner's per-host memory estimate in bytes. The estimate comes from the summary's
 * "Estimated Per-Host Mem" entry when that parses as a whole number. Otherwise it comes from the
 * first MEMORY_ESTIMATE match in the plan, scaled by multiplier.
 */
package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the query plan says: whether the planner warned about missing or corrupt table statistics,
 * and its estimate of the peak memory per node.
 */
public class ImpalaQueryPlanAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  private static final String STATS_MISSING =
      "missing relevant table and/or column statistics";
  private static final String STATS_CORRUPT = "potentially corrupt table statistics";
  /** "Estimated Per-Host Requirements: Memory=192.00MB" or "Per-Host Resource Estimates: ...". */
  private static final Pattern MEMORY_ESTIMATE = Pattern.compile(
      "(?:Estimated Per-Host Requirements|Per-Host Resource Estimates):\\s*Memory=([0-9.]+)\\s*([KMGTP]?B)",
      Pattern.CASE_INSENSITIVE);

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> summary = tree.getSummaryMap();
    String plan = summary.get("Plan");
    Map<String, String> ret = Maps.newHashMap();
    // Both flags are always written, as "false" when the summary has no plan.
    ret.put("stats_missing", Boolean.toString(plan != null && plan.contains(STATS_MISSING)));
    ret.put("stats_corrupt", Boolean.toString(plan != null && plan.contains(STATS_CORRUPT)));

    Long estimate = null;
    String perHostMem = summary.get("Estimated Per-Host Mem");
    if (perHostMem != null) {
      try {
        // The entry must be a plain whole number. Any other text, such as "192.00MB", leaves the
        // estimate null, so the plan is searched instead.
        estimate = Long.parseLong(perHostMem.trim());
      } catch (NumberFormatException e) {
        estimate = null;
      }
    }
    if (estimate == null && plan != null) {
      Matcher m = MEMORY_ESTIMATE.matcher(plan);
      if (m.find()) {
        // "Memory=192.00MB" gives 192.0 times 1024 squared, which is 201326592, and the cast drops
        // any fraction of a byte. The unit is upper-cased because the pattern matches any case,
        // but multiplier looks up capital letters.
        estimate = (long) (Double.parseDouble(m.group(1))
            * multiplier(m.group(2).toUpperCase(Locale.ROOT)));
      }
    }
    if (estimate != null) {
      ret.put("estimated_per_node_peak_memory", Long.toString(estimate));
    }
    return ret;
  }

  /**
   * Raises 1024 to the position of the unit's first letter in "BKMGTP": "B" gives 1, "KB" gives
   * 1024 and "GB" gives 1024 cubed.
   */
  private static double multiplier(String unit) {
    return Math.pow(1024, "BKMGTP".indexOf(unit.charAt(0)));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("stats_missing", AttributeDataType.BOOLEAN, true, null,
            ImmutableList.of("true", "false")),
        metadata("stats_corrupt", AttributeDataType.BOOLEAN, true, null,
            ImmutableList.of("true", "false")),
        metadata("estimated_per_node_peak_memory", AttributeDataType.BYTES, true, null));
  }
}
