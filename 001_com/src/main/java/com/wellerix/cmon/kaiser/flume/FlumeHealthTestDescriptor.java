/*
 * Health test descriptor fixed to the Flume subject type; callers pass only the unique name and
 * scope set.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class FlumeHealthTestDescriptor extends HealthTestDescriptor {
  public FlumeHealthTestDescriptor(String uniqueName, ImmutableSet<Long> scope) {
    super(MonitoringTypes.FLUME_SUBJECT_TYPE, uniqueName, scope);
  }
}
