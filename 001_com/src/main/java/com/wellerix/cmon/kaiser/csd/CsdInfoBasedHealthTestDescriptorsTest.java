/*
 * Tests how CsdInfoBasedHealthTestDescriptors turns service descriptors, their roles and their
 * health tests into health test descriptors chosen by subject type and release. Each test builds a
 * Mockito service mock with a compatibility range given as min and max release strings and fills
 * the mutable lists the mocks return. It then registers the service through addCsdDescriptor and
 * queries getApplicableTests at several releases. Subject types are built and registered in
 * before() and removed again in after(). getTestDescriptorToCsd maps each resolved descriptor back
 * to the definition it came from, which is how thresholds are checked.
 */
package com.wellerix.cmon.kaiser.csd;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.csd.MiniRoleDescriptor;
import com.wellerix.cmon.csd.MiniServiceDescriptor;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.SubjectType.Type;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.wellerix.csd.descriptors.health.CsdAggregationFunction;
import com.wellerix.csd.descriptors.health.CsdComparisonOperator;
import com.wellerix.csd.descriptors.health.EntityMetricHealthTestDescriptor;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CsdInfoBasedHealthTestDescriptorsTest {
  private static final String SERVICE_TYPE = "FOO";
  /**
   * Releases serve both as compatibility bounds for mocked services and as query points; 0.9.9 and
   * 7.0.0 are also the two ends of the range the class under test is built with.
   */
  private static final Release CDH_0_9_9 = Release.of("CDH", 0, 9, 9);
  private static final Release CDH_1_0_0 = Release.of("CDH", 1, 0, 0);
  private static final Release CDH_1_5_0 = Release.of("CDH", 1, 5, 0);
  private static final Release CDH_1_6_0 = Release.of("CDH", 1, 6, 0);
  private static final Release CDH_2_0_0 = Release.of("CDH", 2, 0, 0);
  private static final Release CDH_7_0_0 = Release.of("CDH", 7, 0, 0);
  private static final String SVC_TEST_1 = "svc-test-1";
  private static final String ROLE_TEST_1 = "role-test-1";
  /**
   * JUnit creates a new instance of the test class per test method, so each test starts with an
   * empty instance. Its closed range [0.9.9, 7.0.0] is what a missing min version falls back to,
   * as testOneCsdNoCompat expects.
   */
  private CsdInfoBasedHealthTestDescriptors csdBased =
      new CsdInfoBasedHealthTestDescriptors(Range.closed(CDH_0_9_9, CDH_7_0_0));

  /**
   * Rebuilt and registered in before() for every test, so each test sees SVC FOO, ROLE FOO/BAR and
   * ROLE FOO/BAZ.
   */
  private SubjectType svcFoo;
  private SubjectType roleBar;
  private SubjectType roleBaz;

  @Before
  public void before() {
    svcFoo = createServiceSubjectType(SERVICE_TYPE);
    roleBar = createRoleSubjectType(SERVICE_TYPE, "BAR");
    roleBaz = createRoleSubjectType(SERVICE_TYPE, "BAZ");
  }

  @After
  public void after() {
    // Unregister the subject types created in before()
    SubjectType.remove(svcFoo.toString());
    SubjectType.remove(roleBar.toString());
    SubjectType.remove(roleBaz.toString());
  }

  @Test
  public void testHostSubjectType() {
    // Both tests are defined with no compatibility bounds, so the only thing keeping them out of
    // the result is the host subject type itself.
    MiniServiceDescriptor svc = mockService(SERVICE_TYPE, null, null);
    svc.getHealthTests().add(createMetricHealthTest(SVC_TEST_1));
    // The role descriptor is named with roleBar's associated role type, BAR, so its tests match
    // roleBar and not roleBaz.
    MiniRoleDescriptor role = mockRole(roleBar.getAssociatedRoleType());
    svc.getRoles().add(role);
    role.getHealthTests().add(createMetricHealthTest(ROLE_TEST_1));
    csdBased.addCsdDescriptor(svc);
    // A host subject type gets nothing even though the service and its role each define a test.
    assertTrue(csdBased.getApplicableTests(MonitoringTypes.HOST_SUBJECT_TYPE, CDH_1_0_0)
        .isEmpty());
  }

  @Test
  public void testOneCsdNoCompat() {
    // Null min and max leave getMin and getMax unstubbed, so the mock returns null for both and
    // the instance's own range is used instead.
    MiniServiceDescriptor svc = mockService(SERVICE_TYPE, null, null);
    svc.getHealthTests().add(createMetricHealthTest(SVC_TEST_1));

    MiniRoleDescriptor role = mockRole(roleBar.getAssociatedRoleType());
    svc.getRoles().add(role);

    role.getHealthTests().add(createMetricHealthTest(ROLE_TEST_1));

    csdBased.addCsdDescriptor(svc);

    // A missing min version falls back to the lower end of the supported range (0.9.9)
    assertEquals(SERVICE_TYPE + "-" + CDH_0_9_9.getVersion().toString() + "-" + SVC_TEST_1,
        getOnlyElement(csdBased.getApplicableTests(svcFoo, CDH_1_0_0)).getUniqueName());

    // A missing min version falls back to the lower end of the supported range (0.9.9)
    assertEquals(SERVICE_TYPE + "-" + roleBar.getAssociatedRoleType() + "-"
        + CDH_0_9_9.getVersion().toString() + "-" + ROLE_TEST_1,
        getOnlyElement(csdBased.getApplicableTests(roleBar, CDH_1_0_0)).getUniqueName());
  }

  @Test
  public void testOneCsd() {
    // The service applies from 1.0.0 inclusive up to 2.0.0 exclusive, so queries at 0.9.9, 2.0.0
    // and 7.0.0 must all come back empty.
    MiniServiceDescriptor svc = mockService(SERVICE_TYPE, CDH_1_0_0, CDH_2_0_0);
    svc.getHealthTests().add(createMetricHealthTest(SVC_TEST_1));

    MiniRoleDescriptor role = mockRole(roleBar.getAssociatedRoleType());
    svc.getRoles().add(role);

    role.getHealthTests().add(createMetricHealthTest(ROLE_TEST_1));

    csdBased.addCsdDescriptor(svc);

    // SVC

    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_0_9_9).size());

    // Unique names are checked only for containing the test name, since the full format is covered
    // in testOneCsdNoCompat.
    assertEquals(1, csdBased.getApplicableTests(svcFoo, CDH_1_0_0).size());
    assertTrue(getOnlyElement(csdBased.getApplicableTests(svcFoo, CDH_1_0_0)).getUniqueName()
        .contains(SVC_TEST_1));

    // Minor versions within range apply
    assertEquals(1, csdBased.getApplicableTests(svcFoo, CDH_1_5_0).size());
    assertTrue(getOnlyElement(csdBased.getApplicableTests(svcFoo, CDH_1_5_0)).getUniqueName()
        .contains(SVC_TEST_1));

    // Max version is exclusive
    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_2_0_0).size());

    // Just some random version that is out of the range
    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_7_0_0).size());

    // ROLE

    assertEquals(0, csdBased.getApplicableTests(roleBar, CDH_0_9_9).size());

    assertEquals(1, csdBased.getApplicableTests(roleBar, CDH_1_0_0).size());
    assertTrue(getOnlyElement(csdBased.getApplicableTests(roleBar, CDH_1_0_0)).getUniqueName()
        .contains(ROLE_TEST_1));

    // Minor versions within range apply
    assertEquals(1, csdBased.getApplicableTests(roleBar, CDH_1_5_0).size());
    assertTrue(getOnlyElement(csdBased.getApplicableTests(roleBar, CDH_1_5_0)).getUniqueName()
        .contains(ROLE_TEST_1));

    // Max version is exclusive
    assertEquals(0, csdBased.getApplicableTests(roleBar, CDH_2_0_0).size());

    // Just some random version that is out of the range
    assertEquals(0, csdBased.getApplicableTests(roleBar, CDH_7_0_0).size());

    // No such role

    assertEquals(0, csdBased.getApplicableTests(roleBaz, CDH_0_9_9).size());
    // roleBaz is a registered subject type, but no role descriptor named BAZ exists in the
    // service, so every release returns nothing.
    assertEquals(0, csdBased.getApplicableTests(roleBaz, CDH_1_0_0).size());
    assertEquals(0, csdBased.getApplicableTests(roleBaz, CDH_1_5_0).size());
    assertEquals(0, csdBased.getApplicableTests(roleBaz, CDH_2_0_0).size());
    assertEquals(0, csdBased.getApplicableTests(roleBaz, CDH_7_0_0).size());

    // There are in total 2 tests (1 for the service and 1 for the role)
    assertEquals(2, csdBased.getTestDescriptorToCsd().size());
  }

  /**
   * Two definitions of the same service overlap. 1.0.0 is covered only by csd1, while 1.5.0 lies
   * in both ranges and is expected to take csd2's test. Different red thresholds (99 and 101) let
   * the check below show which definition each resolved test came from.
   */
  @Test
  public void testTwoVersionedCsd() {
    MiniServiceDescriptor csd1 = mockService(SERVICE_TYPE, CDH_1_0_0, CDH_2_0_0);
    csd1.getHealthTests().add(createMetricHealthTest(SVC_TEST_1, 99));
    csdBased.addCsdDescriptor(csd1);

    MiniServiceDescriptor csd2 = mockService(SERVICE_TYPE, CDH_1_5_0, CDH_2_0_0);
    csd2.getHealthTests().add(createMetricHealthTest(SVC_TEST_1, 101));
    csdBased.addCsdDescriptor(csd2);

    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_0_9_9).size());

    assertEquals(1, csdBased.getApplicableTests(svcFoo, CDH_1_0_0).size());
    HealthTestDescriptor resolvedCdh100Test1 =
        getOnlyElement(csdBased.getApplicableTests(svcFoo, CDH_1_0_0));
    assertTrue(resolvedCdh100Test1.getUniqueName().contains(SVC_TEST_1));

    // Minor versions within range apply
    assertEquals(1, csdBased.getApplicableTests(svcFoo, CDH_1_5_0).size());
    HealthTestDescriptor resolvedCdh150Test1 =
        getOnlyElement(csdBased.getApplicableTests(svcFoo, CDH_1_5_0));
    assertTrue(resolvedCdh150Test1.getUniqueName().contains(SVC_TEST_1));

    // Max version is exclusive
    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_2_0_0).size());

    // Just some random version that is out of the range
    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_7_0_0).size());

    // There are in total 2 tests (each version of the CSD defines 1 test)
    assertEquals(2, csdBased.getTestDescriptorToCsd().size());

    // Check that the correct CSD definitions (and thus thresholds) are used
    checkMetricTestThreshold(csdBased, resolvedCdh100Test1, 99);
    // 1.5.0 resolves to csd2, the definition with the higher min version, so the threshold is 101
    // and not csd1's 99.
    checkMetricTestThreshold(csdBased, resolvedCdh150Test1, 101);
  }

  /**
   * Three overlapping definitions check that a newer definition without tests still wins. At
   * 1.5.0, csd2 covers the release and hides csd1's test instead of falling back to it.
   */
  @Test
  public void testThreeVersionedCsd() {
    MiniServiceDescriptor csd1 = mockService(SERVICE_TYPE, CDH_1_0_0, CDH_2_0_0);
    csd1.getHealthTests().add(createMetricHealthTest(SVC_TEST_1, 99));
    csdBased.addCsdDescriptor(csd1);

    MiniServiceDescriptor csd2 = mockService(SERVICE_TYPE, CDH_1_5_0, CDH_2_0_0);
    // No test defined
    csdBased.addCsdDescriptor(csd2);

    MiniServiceDescriptor csd3 = mockService(SERVICE_TYPE, CDH_1_6_0, CDH_2_0_0);
    csd3.getHealthTests().add(createMetricHealthTest(SVC_TEST_1, 101));
    csdBased.addCsdDescriptor(csd3);

    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_0_9_9).size());

    assertEquals(1, csdBased.getApplicableTests(svcFoo, CDH_1_0_0).size());
    HealthTestDescriptor resolvedCdh100Test1 =
        getOnlyElement(csdBased.getApplicableTests(svcFoo, CDH_1_0_0));
    assertTrue(resolvedCdh100Test1.getUniqueName().contains(SVC_TEST_1));

    // CSD 2 covers 1.5.0 and defines no test
    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_1_5_0).size());

    assertEquals(1, csdBased.getApplicableTests(svcFoo, CDH_1_6_0).size());
    HealthTestDescriptor resolvedCdh160Test1 =
        getOnlyElement(csdBased.getApplicableTests(svcFoo, CDH_1_6_0));
    assertTrue(resolvedCdh160Test1.getUniqueName().contains(SVC_TEST_1));

    // Max version is exclusive
    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_2_0_0).size());

    // Just some random version that is out of the range
    assertEquals(0, csdBased.getApplicableTests(svcFoo, CDH_7_0_0).size());

    // There are in total 2 tests (CSD 1 and CSD 3 define 1 each, CSD 2 defines none)
    assertEquals(2, csdBased.getTestDescriptorToCsd().size());

    // Check that the correct CSD definitions (and thus thresholds) are used
    checkMetricTestThreshold(csdBased, resolvedCdh100Test1, 99);
    // 1.6.0 is covered by csd1, csd2 and csd3, and resolves to csd3's threshold of 101.
    checkMetricTestThreshold(csdBased, resolvedCdh160Test1, 101);
  }

  /**
   * Looks up the source definition of a resolved test and compares its red threshold with a
   * tolerance of 0.01. A missing map entry or a non-metric definition fails before the comparison.
   */
  private void checkMetricTestThreshold(CsdInfoBasedHealthTestDescriptors csdBased,
                                        HealthTestDescriptor test,
                                        double redThreshold) {
    com.wellerix.csd.descriptors.health.HealthTestDescriptor csd =
        csdBased.getTestDescriptorToCsd().get(test);
    assertNotNull(csd);
    assertTrue(csd instanceof EntityMetricHealthTestDescriptor);
    assertEquals(redThreshold,
        ((EntityMetricHealthTestDescriptor) csd).getRedThreshold().doubleValue(),
        0.01);
  }

  /**
   * The subject type covers Constants.RELEASE_RANGE_SINCE_CDH4 and has an empty health test
   * prefix; buildAndRegister adds it to the global registry that after() cleans up.
   */
  private SubjectType createServiceSubjectType(String serviceType) {
    return new SubjectType.Builder().setType(Type.SERVICE)
        .setAssociatedServiceType(serviceType)
        .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH4)
        .setHealthTestPrefix("")
        .buildAndRegister();
  }

  /**
   * Same as the service form, plus the associated role type that role descriptors are matched
   * against.
   */
  private SubjectType createRoleSubjectType(String serviceType, String roleType) {
    return new SubjectType.Builder().setType(Type.ROLE)
        .setAssociatedServiceType(serviceType)
        .setAssociatedRoleType(roleType)
        .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH4)
        .setHealthTestPrefix("")
        .buildAndRegister();
  }

  private SubjectType createHostSubjectType() {
    return new SubjectType.Builder().setType(Type.HOST)
        .setHealthTestPrefix("")
        .buildAndRegister();
  }

  /**
   * Bounds are stubbed as version strings from Release.getVersion().toString(), and only when
   * given. A null bound leaves the Mockito default of null, which the class under test sees as an
   * absent bound.
   */
  private CompatibilityDescriptor mockCompat(Release min, Release max) {
    CompatibilityDescriptor desc = mock(CompatibilityDescriptor.class);
    CompatibilityDescriptor.VersionRange versionRange =
        mock(CompatibilityDescriptor.VersionRange.class);
    if (min != null) {
      doReturn(min.getVersion().toString()).when(versionRange).getMin();
    }
    if (max != null) {
      doReturn(max.getVersion().toString()).when(versionRange).getMax();
    }
    doReturn(versionRange).when(desc).getCdhVersion();
    return desc;
  }

  /**
   * The CSD name is the same fixed string for every mock; the service type comes from getName.
   */
  private MiniServiceDescriptor mockService(String type, Release min, Release max) {
    CompatibilityDescriptor compat = mockCompat(min, max);
    MiniServiceDescriptor desc = mock(MiniServiceDescriptor.class);
    doReturn(type).when(desc).getName();
    doReturn("csd-jar-name").when(desc).getCsdName();
    doReturn(compat).when(desc).getCompatibility();
    // doReturn evaluates Lists.newArrayList() once, so every call to getRoles or getHealthTests
    // returns the same list. That is why tests can add to it after mocking and still have
    // addCsdDescriptor see the additions.
    doReturn(Lists.newArrayList()).when(desc).getRoles();
    doReturn(Lists.newArrayList()).when(desc).getHealthTests();
    return desc;
  }

  private MiniRoleDescriptor mockRole(String type) {
    MiniRoleDescriptor desc = mock(MiniRoleDescriptor.class);
    doReturn(type).when(desc).getName();
    // As with services, the one stubbed list is returned on every call, so tests added later are
    // visible.
    doReturn(Lists.newArrayList()).when(desc).getHealthTests();
    return desc;
  }

  /**
   * Uses a red threshold of 20 for tests whose threshold is never checked.
   */
  private com.wellerix.csd.descriptors.health.HealthTestDescriptor createMetricHealthTest(String name) {
    return createMetricHealthTest(name, 20);
  }

  // Creates a metric health test with fixed data and the given red threshold.
  private com.wellerix.csd.descriptors.health.HealthTestDescriptor createMetricHealthTest(String name,
      double redThreshold) {
    // The yellow threshold is fixed at 10 with a GTE comparison, and every red threshold passed in
    // (20, 99, 101) lies above it.
    EntityMetricHealthTestDescriptor desc = new EntityMetricHealthTestDescriptor();
    desc.setName(name);
    desc.setLabel(name);
    desc.setDescription(name);
    desc.setMetric("some.metric");
    desc.setAggregationFunction(CsdAggregationFunction.AVG);
    desc.setTimeWindowSec(60L);
    desc.setComparisonOperator(CsdComparisonOperator.GTE);
    desc.setGreenMessage("green");
    desc.setYellowMessage("yellow");
    desc.setYellowThreshold(10.0);
    desc.setRedMessage("red");
    // The red threshold is the only value that differs between definitions, so
    // checkMetricTestThreshold can tell which definition a resolved test came from.
    desc.setRedThreshold(redThreshold);
    return desc;
  }
}
