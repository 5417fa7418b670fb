package com.wellerix.cmon.firehose.work;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;

import java.util.Collections;

/**
 * Attributes that describe the resources a work item used, the same for every kind of work.
 */
public class WorkResourcesAttributesMetadata {
  /** CPU time of the work item, in milliseconds. */
  public static final AttributeMetadata CPU_TIME_METADATA = AttributeMetadata.newBuilder()
      .setName("cm_cpu_milliseconds")
      .setDisplayNameKey("work.analysis.cm_cpu_milliseconds.name")
      .setDescriptionKey("work.analysis.cm_cpu_milliseconds.description")
      .setFilterType(AttributeDataType.MILLISECONDS)
      .setSupportsHistograms(true)
      .setValidValues(Collections.<String>emptyList())
      .build();
}
