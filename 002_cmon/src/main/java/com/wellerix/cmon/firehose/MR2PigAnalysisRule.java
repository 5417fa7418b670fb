/*
 * Copies the Pig script id from a MapReduce application's job configuration into a single pig_id
 * attribute, and describes that attribute as a string filter without histograms or fixed valid
 * values.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MR2PigAnalysisRule implements YarnAnalysisRule {
  public static final String PIG_ID = "pig_id";

  @Override
  public Map<String, String> process(AvroYarnApplicationDetails details) {
    Preconditions.checkNotNull(details);

    MR2ApplicationData mr2Data = details.getMr2Data();
    if (mr2Data == null) {
      return Collections.emptyMap();
    }

    // A missing MapReduce record or configuration map returns an empty immutable map; only a null
    // details argument throws.
    Map<String, String> configs = mr2Data.getConfiguration();
    if (configs == null) {
      return Collections.emptyMap();
    }
    ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();

    // pig.script.id is taken verbatim. A blank value means no pig_id entry, so the result has
    // either one entry or none.
    String pigScriptId = configs.get("pig.script.id");
    if (StringUtils.isNotBlank(pigScriptId)) {
      builder.put(PIG_ID, pigScriptId);
    }

    return builder.build();
  }

  /**
   * The single metadata name is PIG_ID, the same key process writes.
   */
  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    AttributeMetadata pigId =
        AttributeMetadata.newBuilder()
            .setDescriptionKey("yarn.analysis.pig_id.description")
            .setDisplayNameKey("yarn.analysis.pig_id.name")
            .setFilterType(AttributeDataType.STRING)
            .setName(PIG_ID)
            .setSupportsHistograms(false)
            .setValidValues(Collections.<String> emptyList())
            .build();
    return ImmutableList.of(pigId);
  }
}
