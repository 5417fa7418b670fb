/*
 * Copies the Oozie job id from a MapReduce application's job configuration into a single oozie_id
 * attribute, and describes that attribute as a string filter without histograms.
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

public class MR2OozieAnalysisRule implements YarnAnalysisRule {
  public static final String OOZIE_ID = "oozie_id";

  @Override
  public Map<String, String> process(AvroYarnApplicationDetails details) {
    Preconditions.checkNotNull(details);

    MR2ApplicationData mr2Data = details.getMr2Data();
    if (mr2Data == null) {
      return Collections.emptyMap();
    }

    // A missing MapReduce record or configuration yields an empty immutable map rather than an
    // error; only a null details argument throws.
    Map<String, String> configs = mr2Data.getConfiguration();
    if (configs == null) {
      return Collections.emptyMap();
    }
    ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();

    // The value is copied unchanged when it has any non-whitespace character. A null, empty or
    // blank value leaves the result empty, so callers see either one entry or none.
    String oozieJobId = configs.get("oozie.job.id");
    if (StringUtils.isNotBlank(oozieJobId)) {
      builder.put(OOZIE_ID, oozieJobId);
    }

    return builder.build();
  }

  /**
   * Returns a single entry whose name matches the key process writes.
   */
  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    AttributeMetadata oozieId =
        AttributeMetadata.newBuilder()
            .setDescriptionKey("yarn.analysis.oozie_id.description")
            .setDisplayNameKey("yarn.analysis.oozie_id.name")
            .setFilterType(AttributeDataType.STRING)
            .setName(OOZIE_ID)
            .setSupportsHistograms(false)
            .setValidValues(Collections.<String> emptyList())
            .build();
    return ImmutableList.of(oozieId);
  }

}
