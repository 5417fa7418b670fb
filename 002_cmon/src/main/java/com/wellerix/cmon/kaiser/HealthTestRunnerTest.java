/*
 * Checks how HealthTestRunnerFactory resolves a runner for a descriptor through creators
 * registered under a test's unique name. A descriptor whose name has no registered creator gets
 * null. Once a creator is registered under that name, the factory returns whatever that creator
 * builds for the descriptor.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the {@link HealthTestRunnerFactory} class.
 */
public class HealthTestRunnerTest {
  /**
   * A name for which no creator is registered unless a test registers one.
   */
  private static final String UNIQUE_NAME = "some-non-existent-test-name";

  private HealthTestRunnerFactory.HealthTestRunnerCreator creator =
      mock(HealthTestRunnerFactory.HealthTestRunnerCreator.class);
  private HealthTestRunner runner = mock(HealthTestRunner.class);
  private SubjectType subjectScope = MonitoringTypes.HDFS_SUBJECT_TYPE;
  private HealthTestDescriptor descriptor = new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectScope)
      .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setUniqueName(UNIQUE_NAME).build();

  @Before
  public void before() {
    // Stub the mocked creator to return the mocked runner for this exact descriptor, so the test
    // can check that the factory passes it through.
    doReturn(runner).when(creator).create(descriptor);
  }

  @Test
  public void testNoRunner() {
    assertNull(HealthTestRunnerFactory.getRunner(descriptor));
  }

  @Test
  public void testFallbackToCreator() {
    try {
      HealthTestRunnerFactory.registerCreator(UNIQUE_NAME, creator);
      assertEquals(runner, HealthTestRunnerFactory.getRunner(descriptor));
      verify(creator).create(descriptor);
    } finally {
      // Deregister in finally so the registration made through the statically called factory does
      // not outlive this test, even when an assertion fails; otherwise testNoRunner could see it.
      HealthTestRunnerFactory.deregisterCreator(UNIQUE_NAME);
    }
  }
}
