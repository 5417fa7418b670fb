/*
 * Checks three things. Two kinds of monitor parameters, built over SUPPORTED_RELEASE_RANGE, must
 * apply only inside that range. Service and role subject types must follow the health test prefix
 * naming rules. Every subject type must round-trip through JSON, and JSON with unknown properties
 * must still parse. MonitoringTypes.touch() runs once before the tests.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableSet;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class SubjectTypeTest {

  @BeforeClass
  public static void setupSubjectTypeTest() {
    MonitoringTypes.touch();
  }

  @Test
  public void testSingletonRoleMonitorParamsApplicableRange() {
    // Built over SUPPORTED_RELEASE_RANGE. The assertions below expect that range to include the
    // lowest supported CDH release and CDH5_2_0, and to exclude CDH4_1_0, the unreleased service
    // version and the management release.
    SingletonRoleMonitorParams testParams =
        new SingletonRoleMonitorParams("TEST", "test_attribute", Constants.SUPPORTED_RELEASE_RANGE);

    assertTrue(testParams.isApplicableFor(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
    assertTrue(testParams.isApplicableFor(CdhReleases.CDH5_2_0));
    assertTrue(!testParams.isApplicableFor(CdhReleases.CDH4_1_0));
    assertTrue(!testParams.isApplicableFor(Constants.SERVICE_CDH_UNRELEASED_VERSION));
    assertTrue(!testParams.isApplicableFor(CmReleases.MGMT));

    // The returned range map gives null for releases outside the range, here CDH4_0_0 and MGMT,
    // and a value for releases inside it, here CDH5_0_0.
    ReleaseRangeMap<String> versions = testParams.getApplicableReleaseRange();
    assertNull(versions.get(CdhReleases.CDH4_0_0));
    assertNotNull(versions.get(CdhReleases.CDH5_0_0));
    assertNull(versions.get(CmReleases.MGMT));
  }

  @Test
  public void testRoleTypeMonitorParamsApplicableRange() {
    // The range checks below match those of the previous test. The threshold arguments 99.0 and
    // 51.0 are not examined by any assertion.
    RoleTypeMonitorParams testParams =
        new RoleTypeMonitorParams("WEBHCAT",
            "hive_webhcats_healthy_thresholds",
            "HIVE_WEBHCATS_HEALTHY", 99.0, 51.0,
            Constants.SUPPORTED_RELEASE_RANGE);

    assertTrue(testParams.isApplicableFor(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
    assertTrue(testParams.isApplicableFor(CdhReleases.CDH5_2_0));
    assertTrue(!testParams.isApplicableFor(CdhReleases.CDH4_1_0));
    assertTrue(!testParams.isApplicableFor(Constants.SERVICE_CDH_UNRELEASED_VERSION));
    assertTrue(!testParams.isApplicableFor(CmReleases.MGMT));

    ReleaseRangeMap<String> versions = testParams.getApplicableReleaseRange();
    assertNull(versions.get(CdhReleases.CDH4_0_0));
    assertNotNull(versions.get(CdhReleases.CDH5_0_0));
    assertNull(versions.get(CmReleases.MGMT));
  }

  @Test
  public void testHealthPrefixConvention() {
    // A service type's prefix must equal its own toString form exactly.
    for (SubjectType service : SubjectType.getServiceTypes()) {
      assertEquals(service.toString() + " has bad health test prefix", service.toString(),
          service.getHealthTestPrefix());
    }
    for (SubjectType role : SubjectType.getRoleTypes()) {
      // Roles of these services are not checked.
      if (ImmutableSet.of(
          MonitoringTypes.HUE_SUBJECT_TYPE,
          MonitoringTypes.HIVE_SUBJECT_TYPE,
          MonitoringTypes.FLUME_SUBJECT_TYPE,
          MonitoringTypes.OOZIE_SUBJECT_TYPE,
          MonitoringTypes.KEYSTORE_INDEXER_SUBJECT_TYPE,
          MonitoringTypes.SOLR_SUBJECT_TYPE,
          MonitoringTypes.SQOOP_SUBJECT_TYPE,
          MonitoringTypes.HBASE_SUBJECT_TYPE,
          MonitoringTypes.IMPALA_SUBJECT_TYPE,
          MonitoringTypes.YARN_SUBJECT_TYPE,
          MonitoringTypes.MGMT_SUBJECT_TYPE,
          MonitoringTypes.HDFS_SUBJECT_TYPE,
          MonitoringTypes.MAPREDUCE_SUBJECT_TYPE,
          MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE,
          MonitoringTypes.SENTRY_SUBJECT_TYPE
      ).contains(role.getAssociatedServiceSubjectType())) {
        continue;
      }
      assertEquals(role.toString() + " has bad health test prefix",
          SubjectType.toRoleHealthTestPrefix(role.getAssociatedServiceType(), role.getAssociatedRoleType()),
          role.getHealthTestPrefix());
      // The prefix must also contain no hyphen, even where the built prefix matched.
      assertFalse(role.getHealthTestPrefix().contains("-"));
    }
  }

  /**
   * Make sure that all SubjectType instances serialize and deserialize correctly into JSON.
   */
  @Test
  public void testSerialization() {
    for (SubjectType subjectType : SubjectType.getAllTypes()) {
      // Each subject type is serialized, deserialized, verified, compared with the original and
      // serialized again. A field dropped or renamed in either direction breaks the object
      // equality or the string comparison.
      String serialized = JsonUtil2.valueAsString(subjectType);
      SubjectType deserialized = JsonUtil2.valueFromString(SubjectType.class, serialized);
      SubjectType.verify(deserialized);
      assertEquals(subjectType, deserialized);
      String serializedAgain = JsonUtil2.valueAsString(deserialized);
      assertEquals(serialized, serializedAgain);
    }
  }

  /**
   * SubjectType JSON objects should be parsed correctly if they contain additional unknown
   * properties.
   */
  @Test
  public void testUnknownProperties() {
    final String path = "monitoringTypes/subject_type_with_unknown_properties.json";
    // ClassLoader resource paths take no leading slash and are resolved from the classpath root.
    final InputStream in = getClass().getClassLoader().getResourceAsStream(path);
    try {
      // The test passes as long as parsing does not throw; the parsed value is not inspected.
      JsonUtil2.valueFromStream(SubjectType.class, in);
    } finally {
      // Closing in finally releases the stream even when parsing throws. closeQuietly ignores
      // errors from close and accepts a null stream.
      IOUtils.closeQuietly(in);
    }
  }
}
