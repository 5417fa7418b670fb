package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Default ordering of attributes in descriptor is host, unique name, versions
 */
public class HostHealthTestDescriptor extends HealthTestDescriptor {

  /**
   * Host tests are not tied to a layout version, so the version scope is always the single entry
   * -1.
   */
  public HostHealthTestDescriptor(String name) {
    // Host tests apply to all versions (-1)
    super(MonitoringTypes.HOST_SUBJECT_TYPE, name, ImmutableSet.of(Long.valueOf(-1L)));
  }

}
