package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.work.yarn.MR2CommonAttributes;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * This analysis rule puts the first part of the raw "diagnostics" string into one of the
 * analysis results, unless the mr2 progress carries its own diagnostics string.
 */
public class YarnDiagnosticsStringAnalysisRule implements YarnAnalysisRule {
  /**
   * Read once at class load from the singleton configuration; later config changes have no effect.
   */
  private static final int MAX_DIAGNOSTICS_STRING_LENGTH =
      CMONConfiguration.getSingleton().getShortYarnDiagnosticsStringLength();
  
  @Override
  public Map<String, String> process(AvroYarnApplicationDetails details) {
    Preconditions.checkNotNull(details);
    
    // Nothing to do if no diagnostics string is available
    if (Strings.isNullOrEmpty(details.getDiagnostics())) {
      // Returns an empty map rather than null, so callers can merge results without checks.
      return ImmutableMap.of();
    }
    
    // Skip when the mr2 progress has a non-empty diagnostics string of its own.
    if (null != details.getMrProgress()
        && !Strings.isNullOrEmpty(details.getMrProgress().getDiagnostics())) {
      return ImmutableMap.of();
    }
    
    // Short enough diagnostics strings are added whole
    if (details.getDiagnostics().length() <= MAX_DIAGNOSTICS_STRING_LENGTH) {
      return ImmutableMap.of("diagnostics",
          details.getDiagnostics());
    }
    
    // Put the first part of the diagnostics string
    return ImmutableMap.of("diagnostics", details
        .getDiagnostics().substring(0, MAX_DIAGNOSTICS_STRING_LENGTH));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(MR2CommonAttributes.DIAGNOSTICS_ATTRIBUTE);
  }
}
