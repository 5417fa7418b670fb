/*
 * Checks that DualThreshold.toString formats its numbers independently of the default locale. It
 * sets French as the default and looks for period-separated values.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class TestDualThreshold {
  @Test
  public void testStringFormat() {
    Locale originalLocale = Locale.getDefault();
    try {
      Locale.setDefault(Locale.FRENCH);

      // The expected strings are "10.0" and "20.0". French formatting would produce "10,0" and
      // "20,0" instead.
      DualThreshold threshold = new DualThreshold(10, 20, DualThreshold.Relation.CRITICAL_MORE);
      String thresholdString = threshold.toString();

      // The values must be formatted independently of the default locale.
      assertTrue(thresholdString.contains("20.0"));
      assertTrue(thresholdString.contains("10.0"));
    } finally {
      // Restoring the saved default in finally keeps the JVM-wide locale change from leaking into
      // later tests, even when an assertion fails.
      Locale.setDefault(originalLocale);
    }
  }
}
