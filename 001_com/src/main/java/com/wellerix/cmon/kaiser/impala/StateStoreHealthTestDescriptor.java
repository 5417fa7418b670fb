package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Default ordering of attributes in descriptor is subject type, unique name, versions
 */
public class StateStoreHealthTestDescriptor extends HealthTestDescriptor {

  /**
   * The versionScope set decides which layout versions the test covers; the subject type is always
   * STATESTORE.
   */
  public StateStoreHealthTestDescriptor(String uniqueName,
      ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.STATESTORE_SUBJECT_TYPE, uniqueName, versionScope);
  }

}
