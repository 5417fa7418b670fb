/*
 * Defines attribute names and AttributeMetadata for MapReduce job task counts and diagnostics, all
 * built once when the class loads. The four count attributes share one shape: NUMBER filter type,
 * histograms enabled, unit hint "tasks" and an empty list of valid values. Diagnostics is a STRING
 * attribute with histograms off and no unit hint. ALL_COMMON_ATTRIBUTES gathers the five entries
 * for callers that need them together.
 */
package com.wellerix.cmon.firehose.work.yarn;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

/**
 * Common MapReduce job attributes.
 */
public class MR2CommonAttributes {

  /**
   * Each name constant is also passed to setName on its metadata, so renaming one changes the
   * metadata's name as well.
   */
  public static final String MAPS_TOTAL = "maps_total";
  public static final String MAPS_COMPLETED = "maps_completed";
  public static final String REDUCES_TOTAL = "reduces_total";
  public static final String REDUCES_COMPLETED = "reduces_completed";
  
  public static final String DIAGNOSTICS =  "diagnostics";

  /**
   * Description and display keys follow the pattern yarn.analysis.<name>.description and
   * yarn.analysis.<name>.name; a new attribute should keep that pattern.
   */
  public static final AttributeMetadata MAPS_TOTAL_ATTRIBUTE =
      AttributeMetadata
          .newBuilder().setDescriptionKey("yarn.analysis.maps_total.description")
          .setDisplayNameKey("yarn.analysis.maps_total.name")
          .setFilterType(AttributeDataType.NUMBER).setName(MAPS_TOTAL)
          .setSupportsHistograms(true).setUnitHint("tasks")
          .setValidValues(Collections.<String> emptyList()).build();

  public static final AttributeMetadata REDUCES_TOTAL_ATTRIBUTE =
      AttributeMetadata
          .newBuilder().setDescriptionKey("yarn.analysis.reduces_total.description")
          .setDisplayNameKey("yarn.analysis.reduces_total.name")
          .setFilterType(AttributeDataType.NUMBER).setName(REDUCES_TOTAL)
          .setSupportsHistograms(true).setUnitHint("tasks")
          .setValidValues(Collections.<String> emptyList()).build();

  public static final AttributeMetadata MAPS_COMPLETED_ATTRIBUTE =
      AttributeMetadata
          .newBuilder()
          .setDescriptionKey("yarn.analysis.maps_completed.description")
          .setDisplayNameKey("yarn.analysis.maps_completed.name")
          .setFilterType(AttributeDataType.NUMBER).setName(MAPS_COMPLETED)
          .setSupportsHistograms(true).setUnitHint("tasks")
          .setValidValues(Collections.<String> emptyList()).build();

  public static final AttributeMetadata REDUCES_COMPLETED_ATTRIBUTE =
      AttributeMetadata
          .newBuilder()
          .setDescriptionKey("yarn.analysis.reduces_completed.description")
          .setDisplayNameKey("yarn.analysis.reduces_completed.name")
          .setFilterType(AttributeDataType.NUMBER).setName(REDUCES_COMPLETED)
          .setSupportsHistograms(true).setUnitHint("tasks")
          .setValidValues(Collections.<String> emptyList()).build();
  
  /**
   * setUnitHint is never called here, unlike for the four count attributes, because diagnostics is
   * free text.
   */
  public static final AttributeMetadata DIAGNOSTICS_ATTRIBUTE =
      AttributeMetadata
          .newBuilder()
          .setDescriptionKey("yarn.analysis.diagnostics.description")
          .setDisplayNameKey("yarn.analysis.diagnostics.name")
          .setFilterType(AttributeDataType.STRING).setName(DIAGNOSTICS)
          .setSupportsHistograms(false)
          .setValidValues(Collections.<String> emptyList()).build();

  /**
   * Static fields are initialized in textual order, so this list must stay below the five fields
   * it references. If it were moved above them, they would still be null and ImmutableList.of
   * would throw at class load. The list order differs from the field order: maps total, maps
   * completed, reduces total, reduces completed, then diagnostics.
   */
  public static final ImmutableList<AttributeMetadata> ALL_COMMON_ATTRIBUTES =
      ImmutableList.of(MAPS_TOTAL_ATTRIBUTE, MAPS_COMPLETED_ATTRIBUTE,
          REDUCES_TOTAL_ATTRIBUTE, REDUCES_COMPLETED_ATTRIBUTE, DIAGNOSTICS_ATTRIBUTE);

}
