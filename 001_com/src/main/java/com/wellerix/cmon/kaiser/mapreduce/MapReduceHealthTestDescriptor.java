package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Metadata for a health test belonging to a mapreduce subject.
 *
 */
public class MapReduceHealthTestDescriptor extends HealthTestDescriptor {
  /**
   * The subject type is fixed to MAPREDUCE, so only the unique name and version scope vary between
   * descriptors.
   */
  public MapReduceHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
