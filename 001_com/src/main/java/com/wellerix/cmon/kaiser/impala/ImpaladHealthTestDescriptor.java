package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Default ordering of attributes in descriptor is subject type, unique name, versions
 */
public class ImpaladHealthTestDescriptor extends HealthTestDescriptor {

  /**
   * The versionScope set limits which layout versions the test applies to; the subject type is
   * always IMPALAD.
   */
  public ImpaladHealthTestDescriptor(String uniqueName,
      ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.IMPALAD_SUBJECT_TYPE, uniqueName, versionScope);
  }

}
