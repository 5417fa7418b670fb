/*
 * Pulls Hive query details from the job configuration of a MapReduce application record and
 * exposes them as string filter attributes. process reads three configuration keys, skips any
 * value that is null, empty or whitespace, and URL-decodes the query text. getFilterMetadata lists
 * the same three attribute names.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MR2HiveAnalysisRule implements YarnAnalysisRule {
  public static final String HIVE_QUERY_ID = "hive_query_id";
  public static final String HIVE_QUERY_STRING = "hive_query_string";
  public static final String HIVE_SENTRY_SUBJECT_NAME = "hive_sentry_subject_name";

  @Override
  public Map<String, String> process(AvroYarnApplicationDetails details) {
    Preconditions.checkNotNull(details);
    MR2ApplicationData mr2Data = details.getMr2Data();
    if (mr2Data == null) {
      return Collections.emptyMap();
    }

    Map<String, String> configs = mr2Data.getConfiguration();
    if (configs == null) {
      return Collections.emptyMap();
    }
    // The ImmutableMap builder rejects repeated keys when built; that cannot happen here, because
    // each of the three names is put at most once.
    ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();

    String queryId = configs.get("hive.query.id");
    if (StringUtils.isNotBlank(queryId)) {
      builder.put(HIVE_QUERY_ID, queryId);
    }
    String queryString = configs.get("hive.query.string");
    if (StringUtils.isNotBlank(queryString)) {
      // The query text is decoded as UTF-8 URL encoding, so SELECT+*+FROM+t%3B becomes SELECT *
      // FROM t;. A malformed escape such as a lone % makes the decoder throw, and the catch then
      // keeps the undecoded text instead of dropping the attribute.
      try {
        queryString = URLDecoder.decode(queryString, "UTF-8");
      } catch (Exception e) {
        // no-op, if we can't decode the query string proceed
        // with the original.
      }
      builder.put(HIVE_QUERY_STRING, queryString);
    }
    // The subject name is stored verbatim, with no decoding.
    String sentrySubject = configs.get("hive.sentry.subject.name");
    if (StringUtils.isNotBlank(sentrySubject)) {
      builder.put(HIVE_SENTRY_SUBJECT_NAME, sentrySubject);
    }

    return builder.build();
  }

  /**
   * Only the query id is marked without histogram support; the query string and subject name
   * support histograms. None of the three restricts its valid values.
   */
  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    AttributeMetadata hiveQueryId =
        AttributeMetadata.newBuilder()
            .setDescriptionKey("yarn.analysis.hive_query_id.description")
            .setDisplayNameKey("yarn.analysis.hive_query_id.name")
            .setFilterType(AttributeDataType.STRING)
            .setName(HIVE_QUERY_ID)
            .setSupportsHistograms(false)
            .setValidValues(Collections.<String> emptyList())
            .build();

    AttributeMetadata hiveQueryString =
        AttributeMetadata.newBuilder()
            .setDescriptionKey("yarn.analysis.hive_query_string.description")
            .setDisplayNameKey("yarn.analysis.hive_query_string.name")
            .setFilterType(AttributeDataType.STRING)
            .setName(HIVE_QUERY_STRING)
            .setSupportsHistograms(true)
            .setValidValues(Collections.<String> emptyList())
            .build();

    AttributeMetadata hiveSentrySubjectName = AttributeMetadata.newBuilder()
        .setDescriptionKey("yarn.analysis.hive_sentry_subject_name.description")
        .setDisplayNameKey("yarn.analysis.hive_sentry_subject_name.name")
        .setFilterType(AttributeDataType.STRING)
        .setName(HIVE_SENTRY_SUBJECT_NAME)
        .setSupportsHistograms(true)
        .setValidValues(Collections.<String> emptyList())
        .build();

    return ImmutableList.of(hiveQueryId, hiveQueryString, hiveSentrySubjectName);
  }

}
