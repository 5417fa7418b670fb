package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Default ordering of attributes in descriptor is subject type, unique name, versions
 */
public class ImpalaHealthTestDescriptor extends HealthTestDescriptor {

  /**
   * The versions set decides which layout versions the test applies to; the subject type is fixed
   * to IMPALA.
   */
  public ImpalaHealthTestDescriptor(String name, ImmutableSet<Long> versions) {
    super(MonitoringTypes.IMPALA_SUBJECT_TYPE, name, versions);
  }

}
