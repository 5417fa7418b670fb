/*
 * Checks the registry of health test descriptors returned by AllTestDescriptors. The list must be
 * non-empty, and the position and name lookup maps must agree with it. Applicability must depend
 * on release, and every description key must have a translation. Translated short names are split
 * on spaces and hyphens. Each word passes if it starts with a digit or upper-case letter and the
 * rest is lower case, or if it appears in a fixed exceptions set.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class AllTestDescriptorsTest {
  @Test
  public void testAll() {
    List<HealthTestDescriptor> all = AllTestDescriptors.getAll();
    assertTrue(all.size() > 0);
  }

  /**
   * Make sure that test2listPosition is generated successfully by AllTestDescritpors
   */

  @Test
  public void testAll2ListPosition() {
    List<HealthTestDescriptor> all = AllTestDescriptors.getAll();

    for (int i = 0; i < all.size(); i++) {
      HealthTestDescriptor healthTest = all.get(i);
      // Each descriptor must map to its own index in the list. A descriptor missing from the map
      // gives a NullPointerException on intValue rather than an assertion failure.
      assertEquals(i, AllTestDescriptors.getTest2listPosition().get(healthTest).intValue());
    }
  }

  @Test
  public void testName2Test() {
    List<HealthTestDescriptor> all = AllTestDescriptors.getAll();
    for (HealthTestDescriptor healthTest : all) {
      // Looking a descriptor up by its unique name must return an equal descriptor, so two
      // descriptors sharing a unique name would fail here.
      assertEquals(healthTest, AllTestDescriptors.getName2Test().get(healthTest.getUniqueName()));
    }
  }

  @Test
  public void testApplicableDescriptors() {
    // The expected result is that this NodeManager recovery-directory free-space check applies at
    // CDH5_3_0 but not at CDH5_1_0. Its applicable range must therefore start after 5.1.0 and no
    // later than 5.3.0.
    HealthTestDescriptor d = CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
        MonitoringTypes.NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS);
    assertTrue(AllTestDescriptors.getApplicableDescriptors(
        new HealthTestSubject(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
            "contextKey",
            CdhReleases.CDH5_3_0))
        .contains(d));
    assertFalse(AllTestDescriptors.getApplicableDescriptors(
        new HealthTestSubject(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
            "contextKey",
            CdhReleases.CDH5_1_0))
        .contains(d));
  }

  /**
   * Every test's description has a text: disabled and unavailable results show it after their
   * reason.
   */
  @Test
  public void testAllDescriptionsHaveText() {
    List<String> missing = Lists.newArrayList();
    for (HealthTestDescriptor healthTest : AllTestDescriptors.getAll()) {
      // Every missing key is collected before the assertion, so a single failure lists them all,
      // one per line.
      if (!Translator.present(healthTest.getDescriptionKey())) {
        missing.add(healthTest.getDescriptionKey().key);
      }
    }
    assertTrue(Joiner.on("\n").join(missing), missing.isEmpty());
  }

  /**
   * Words that may keep upper-case letters after the first character. Matching is exact and
   * case-sensitive, so plurals such as "DataNodes" need their own entry.
   */
  private static final ImmutableSet<String> CAPITALIZATION_EXCEPTIONS = ImmutableSet.of(
      "NameNode",
      "HDFS",
      "JournalNode",
      "RPC",
      "HBase",
      "JobTracker",
      "DNS",
      "ZooKeeper",
      "StateStore",
      "ResourceManager",
      "API",
      "GC",
      "TaskTracker",
      "TaskTrackers",
      "NodeManager",
      "RegionServer",
      "RegionServers",
      "ApplicationMaster",
      "ApplicationMasters",
      "NodeManagers",
      "HiveServer2",
      "HiveServer2s",
      "WebHCat",
      "DataNode",
      "DataNodes",
      "JobHistory",
      "YARN",
      "LLAP",
      "LDAP",
      "KDC"
  );

  /**
   * Every word of each test's translated short name must start with a capital letter or digit,
   * and be otherwise lower case unless it is a known exception.
   */
  @Test
  public void testAllShortNamesAreCapitalizedCorrectly() {
    List<String> badShortNames = Lists.newArrayList();
    for (HealthTestDescriptor healthTest : AllTestDescriptors.getAll()) {
      String shortName = Translator.t(healthTest.getShortDescriptionKey());
      // The separator argument is a set of characters, and empty tokens are dropped. For example,
      // "Host-Agent Status" yields "Host", "Agent" and "Status".
      String[] shortNameParts = StringUtils.split(shortName, " -");
      for (String namePart : shortNameParts) {
        if (!isWordCapitalizedCorrectly(namePart)) {
          badShortNames.add(shortName);
          // One bad word is enough to flag the name, and breaking here keeps a short name from
          // being listed more than once.
          break;
        }
      }
    }
    assertTrue(Joiner.on("\n").join(badShortNames), badShortNames.isEmpty());
  }

  private boolean isWordCapitalizedCorrectly(String namePart) {
    // Tokens from split are non-empty, so charAt(0) exists. For example, "GC" passes this check on
    // 'G', but its remaining "C" is not lower case, so it passes only through the exceptions set.
    if (!(Character.isDigit(namePart.charAt(0)) || Character.isUpperCase(namePart.charAt(0)))) {
      return false;
    }
    if (namePart.length() == 1) return true;

    // "Free" passes here because "ree" is already lower case. "DataNode" fails this comparison and
    // is accepted only through CAPITALIZATION_EXCEPTIONS.
    if (namePart.substring(1).equals(namePart.substring(1).toLowerCase())) {
      return true;
    } else if (CAPITALIZATION_EXCEPTIONS.contains(namePart)) {
      return true;
    }
    return false;
  }
}
