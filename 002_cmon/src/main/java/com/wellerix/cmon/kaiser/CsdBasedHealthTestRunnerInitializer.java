/*
 * Registers a runner creator with HealthTestRunnerFactory for each monitoring test descriptor,
 * keyed by its unique name and wrapping the matching CSD descriptor. Runners are built only later,
 * when the factory calls create, which picks a status or metric runner from the CSD descriptor's
 * runtime type.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.kaiser.generic.EntityMetricHealthRunner;
import com.wellerix.cmon.kaiser.generic.EntityStatusHealthRunner;
import com.wellerix.csd.descriptors.health.EntityMetricHealthTestDescriptor;
import com.wellerix.csd.descriptors.health.EntityStatusHealthTestDescriptor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers {@code HealthTestRunner}s for CSD-parsed health test descriptors.
 */
public class CsdBasedHealthTestRunnerInitializer {

  private static Logger LOG =
      LoggerFactory.getLogger(CsdBasedHealthTestRunnerInitializer.class);

  /**
   * The anonymous creator captures csd, so each registered name keeps its own CSD descriptor.
   */
  private static HealthTestRunnerFactory.HealthTestRunnerCreator buildRunnerCreator(
    final com.wellerix.csd.descriptors.health.HealthTestDescriptor csd) {
    return new HealthTestRunnerFactory.HealthTestRunnerCreator() {
      @Override
      public HealthTestRunner create(
        com.wellerix.cmon.kaiser.HealthTestDescriptor descriptor) {
        // Only status and metric CSD descriptors are handled; any other type still registers in
        // initialize and throws only when create runs.
        if (csd instanceof EntityStatusHealthTestDescriptor) {
          return new EntityStatusHealthRunner(
            descriptor,
            (EntityStatusHealthTestDescriptor) csd);
        } else if (csd instanceof EntityMetricHealthTestDescriptor) {
          return new EntityMetricHealthRunner(
            descriptor,
            (EntityMetricHealthTestDescriptor) csd);
        }

        throw new IllegalArgumentException(
          "Unknown HealthTestDescriptor type " + descriptor.getClass());
      }
    };
  }

  public void initialize(Map<com.wellerix.cmon.kaiser.HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor> test2csd) {
    for (Map.Entry<com.wellerix.cmon.kaiser.HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor> e : test2csd
      .entrySet()) {
      com.wellerix.cmon.kaiser.HealthTestDescriptor test = e.getKey();
      // One registration and one info log per map entry; an empty map registers nothing.
      HealthTestRunnerFactory.registerCreator(test.getUniqueName(),
        buildRunnerCreator(e.getValue()));
      LOG.info("Registered CSD-based HealthTestRunner for test {}",
        test.getUniqueName());
    }
  }

}
