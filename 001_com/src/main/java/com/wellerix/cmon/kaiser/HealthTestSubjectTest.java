/*
 * Checks HealthTestSubject equality and hash codes. Subjects built from the same subject type,
 * context key, release and optional config key are equal and have matching hashes. Changing any
 * one of these makes them unequal.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;

import org.junit.Test;

public class HealthTestSubjectTest {
  @Test
  public void testEqualsObject() {
    String CTX_KEY = "contextKey";
    String CONFIG_KEY = "configKey";

    HealthTestSubject subject1 = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        CTX_KEY, CdhReleases.CDH3_0_0);
    HealthTestSubject subject2 = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        CTX_KEY, CdhReleases.CDH3_0_0);
    HealthTestSubject subject3 = new HealthTestSubject(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
        CTX_KEY, CdhReleases.CDH3_0_0);
    HealthTestSubject subject4 = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        "foo", CdhReleases.CDH3_0_0);
    HealthTestSubject subject5 = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        CTX_KEY, CdhReleases.CDH4_0_0);

    HealthTestSubject subject6 = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        CTX_KEY, CONFIG_KEY, CdhReleases.CDH4_0_0);
    HealthTestSubject subject7 = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        CTX_KEY, CONFIG_KEY, CdhReleases.CDH4_0_0);
    HealthTestSubject subject8 = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        CTX_KEY, "baz", CdhReleases.CDH4_0_0);

    // Equal objects must also have equal hash codes for hash-based collections to work, so both
    // properties are asserted for each equal pair.
    assertTrue(subject1.equals(subject2));
    assertEquals(subject1.hashCode(), subject2.hashCode());

    assertTrue(subject6.equals(subject7));
    assertEquals(subject6.hashCode(), subject7.hashCode());

    // subject3, subject4 and subject5 each differ from subject1 in exactly one field: subject
    // type, context key and release, respectively.
    assertFalse(subject1.equals(subject3));
    assertFalse(subject1.equals(subject4));
    assertFalse(subject1.equals(subject5));

    // subject8 differs from subject6 only in its config key, "baz" instead of "configKey", so the
    // four-argument form compares that key as well.
    assertFalse(subject6.equals(subject8));
  }
}
