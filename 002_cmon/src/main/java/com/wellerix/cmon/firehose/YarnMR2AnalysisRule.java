package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.work.yarn.MR2CommonAttributes;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of {@link YarnAnalysisRule}. This rule will create metadata
 * for these MR2 parameters:
 * <ul>
 * <li>{@code mapper_class}: the mapper class of the job</li>
 * <li>{@code reducer_class}: the reducer class of the job</li>
 * <li>{@code input_dir}: the input directory for the job</li>
 * <li>{@code output_dir}: the output directory for the job</li>
 * <li>{@code maps_total}: the total number of maps in the job</li>
 * <li>{@code maps_completed}: the total number of maps that have completed</li>
 * <li>{@code reduces_total}: the total number of reduces in the job</li>
 * <li>{@code reduces_completed}: the total number of reduces that have completed</li>
 * </ul>
 */
public class YarnMR2AnalysisRule implements YarnAnalysisRule {

  public static final String MAPPER_CLASS = "mapper_class";
  public static final String SIMPLE_MAPPER_CLASS = "simple_mapper_class";
  public static final String REDUCER_CLASS = "reducer_class";
  public static final String SIMPLE_REDUCER_CLASS = "simple_reducer_class";
  public static final String INPUT_DIR = "input_dir";
  public static final String OUTPUT_DIR = "output_dir";
  public static final String MAPS_TOTAL = "maps_total";
  public static final String MAPS_COMPLETED = "maps_completed";
  public static final String REDUCES_TOTAL = "reduces_total";
  public static final String REDUCES_COMPLETED = "reduces_completed";

  /**
   * Maps each list of candidate Hadoop property names to the synthetic attribute it fills. Within
   * a list, order is priority: the first name with a non-blank value is used.
   */
  @VisibleForTesting
  static final ImmutableMap<ImmutableList<String>, String> MR2_CONF_PROPS =
      ImmutableMap.of(Constants.MR2_CONF_MAPPER_CLASSES, MAPPER_CLASS,
        Constants.MR2_CONF_REDUCER_CLASSES, REDUCER_CLASS, Constants.MR2_CONF_INPUT_DIRS,
        INPUT_DIR, Constants.MR2_CONF_OUTPUT_DIRS, OUTPUT_DIR);

  @Override
  public Map<String, String> process(AvroYarnApplicationDetails details) {
    // Null details is a caller error and fails fast; a missing MR2 payload is treated as normal
    // and yields an empty map.
    Preconditions.checkNotNull(details);

    MR2ApplicationData mr2Data = details.getMr2Data();
    // Application is likely not MR2, or we never got the application details
    if (mr2Data == null) {
      return Collections.emptyMap();
    }
    Map<String, String> configs = mr2Data.getConfiguration();

    // should never happen, but just in case
    if (configs == null) {
      return Collections.emptyMap();
    }
    // Each synthetic name is put at most once, because the inner loop breaks after the first hit.
    // That matters since ImmutableMap.Builder rejects duplicate keys at build time.
    ImmutableMap.Builder<String, String> builder =
        new ImmutableMap.Builder<String, String>();

    for (Map.Entry<ImmutableList<String>, String> prop : MR2_CONF_PROPS.entrySet()) {
      List<String> fullPropNames = prop.getKey();
      String syntheticName = prop.getValue();

      // The first non-blank value among the candidate property names wins
      for (String fullPropName : fullPropNames) {
        String fullPropValue = configs.get(fullPropName);
        // Blank values are skipped so that an empty or whitespace-only property falls through to
        // the next candidate name. If every candidate is blank, the attribute is left out
        // entirely.
        if (StringUtils.isNotBlank(fullPropValue)) {
          builder.put(syntheticName, fullPropValue);
          break;
        }
      }
    }

    // Counters are added only when present, so a job without progress data produces no maps_total
    // or reduces_total keys rather than "null" strings.
    addIfNotNull(builder, mr2Data.getMapsTotal(), MAPS_TOTAL);
    addIfNotNull(builder, mr2Data.getMapsCompleted(), MAPS_COMPLETED);
    addIfNotNull(builder, mr2Data.getReducesTotal(), REDUCES_TOTAL);
    addIfNotNull(builder, mr2Data.getReducesCompleted(), REDUCES_COMPLETED);
    return builder.build();
  }

  /**
   * Stores the counter as a decimal string, for example 12 becomes "12". A null value adds
   * nothing.
   */
  private void addIfNotNull(ImmutableMap.Builder<String, String> builder, Integer value,
    String syntheticAttrName) {

    if (value != null) {
      builder.put(syntheticAttrName, Integer.toString(value));
    }
  }

  /**
   * Describes the four configuration-derived attributes as filterable strings with histogram
   * support. The empty valid-values list leaves them free-form. The counter attributes come from
   * the shared MR2 definitions, so their metadata stays consistent with other MR2 rules.
   */
  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    // Create the attributes we want

    AttributeMetadata mapperClassMetadata = AttributeMetadata.newBuilder()
        .setDescriptionKey("yarn.analysis.mapper_class.description")
        .setDisplayNameKey("yarn.analysis.mapper_class.name")
        .setFilterType(AttributeDataType.STRING).setName(MAPPER_CLASS)
        .setSupportsHistograms(true).setValidValues(Collections.<String> emptyList()).build();

    AttributeMetadata reducerClassMetadata = AttributeMetadata.newBuilder()
        .setDescriptionKey("yarn.analysis.reducer_class.description")
        .setDisplayNameKey("yarn.analysis.reducer_class.name")
        .setFilterType(AttributeDataType.STRING).setName(REDUCER_CLASS)
        .setSupportsHistograms(true).setValidValues(Collections.<String> emptyList()).build();

    AttributeMetadata inputDirMetadata = AttributeMetadata.newBuilder()
        .setDescriptionKey("yarn.analysis.input_dir.description")
        .setDisplayNameKey("yarn.analysis.input_dir.name")
        .setFilterType(AttributeDataType.STRING).setName(INPUT_DIR)
        .setSupportsHistograms(true).setValidValues(Collections.<String> emptyList()).build();

    AttributeMetadata outputDirMetadata
        = AttributeMetadata.newBuilder()
        .setDescriptionKey("yarn.analysis.output_dir.description")
        .setDisplayNameKey("yarn.analysis.output_dir.name")
        .setFilterType(AttributeDataType.STRING).setName(OUTPUT_DIR)
        .setSupportsHistograms(true).setValidValues(Collections.<String> emptyList()).build();

    return ImmutableList.of(mapperClassMetadata, reducerClassMetadata,
                            inputDirMetadata, outputDirMetadata,
                            MR2CommonAttributes.MAPS_TOTAL_ATTRIBUTE,
                            MR2CommonAttributes.REDUCES_TOTAL_ATTRIBUTE,
                            MR2CommonAttributes.MAPS_COMPLETED_ATTRIBUTE,
                            MR2CommonAttributes.REDUCES_COMPLETED_ATTRIBUTE);
  }

}
