/*
 * Base class that sets the JVM defaults for every test class extending it: the JDK and Joda-Time
 * time zones to America/Los_Angeles, and the locale to English. After that class's tests finish,
 * it restores the saved defaults.
 */
package com.wellerix.enterprise;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;

public class LocaleTestBase {

  private static TimeZone currentTZ;
  private static DateTimeZone currentDTZ;
  private static Locale currentLC;

  @BeforeClass
  public static void beforeClass() {
    // Use LosAngeles with English for all tests.
    currentTZ = TimeZone.getDefault();
    currentDTZ = DateTimeZone.getDefault();
    currentLC = Locale.getDefault();
    TimeZone testTZ = TimeZone.getTimeZone("America/Los_Angeles");
    TimeZone.setDefault(testTZ);
    // Joda-Time keeps its own default zone, so it is set separately from the JDK default.
    DateTimeZone.setDefault(DateTimeZone.forTimeZone(testTZ));
    Locale.setDefault(Locale.ENGLISH);
  }

  @AfterClass
  public static void afterClass() {
    TimeZone.setDefault(currentTZ);
    DateTimeZone.setDefault(currentDTZ);
    Locale.setDefault(currentLC);
  }
}
