package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of event server health tests.
 */
public class EventServerHealthTestDescriptor extends HealthTestDescriptor {
  public EventServerHealthTestDescriptor(String uniqueName) {
    // Registers the test under the event server subject with the single id -1.
    super(HealthTestSubject.SubjectType.EVENTSERVER, uniqueName, ImmutableSet.of(-1L));
  }
}
