/*
 * Keeps one runner per health test descriptor in a HashMap keyed by descriptor equality;
 * registrations chain through add, and get looks a runner up by its descriptor.
 */
package com.wellerix.cmon.kaiser;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for looking up a health test runner based on the test descriptor.
 * 
 */
public class HealthTestRunnerRegistry {

  @VisibleForTesting
  protected final Map<HealthTestDescriptor, HealthTestRunner> registry = new HashMap<HealthTestDescriptor, HealthTestRunner>();

  public HealthTestRunnerRegistry add(HealthTestDescriptor desc,
      HealthTestRunner runner) {
    // A second add with an equal descriptor throws IllegalStateException, so a registered runner
    // is never replaced.
    Preconditions.checkState(!registry.containsKey(desc),
        "Duplicate HealthTestDescriptor registration for " + desc);

    registry.put(desc, runner);
    return this;
  }

  public HealthTestRunner get(HealthTestDescriptor desc) {
    // Returns null for a descriptor that was never added.
    return registry.get(desc);
  }

}
