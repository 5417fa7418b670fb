/*
 * Checks that an unusual JVM default locale does not change which properties initializeMessages
 * loads for English. The original default is restored in finally, whatever the outcome.
 */
package com.wellerix.enterprise;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Assert;
import org.junit.Test;

public class TestTranslatorLocale {
  @Test
  public void testMissingLocale() {
    Locale origLocale = Locale.getDefault();
    try {
      Locale.setDefault(new Locale("gobbledygook"));
      Translator.initializeMessages(SupportedLocale.ENGLISH);
    } catch (MissingResourceException e) {
      Assert.fail("Default locale should not influence which properties are loaded");
      return;
    } finally {
      Locale.setDefault(origLocale);
    }
  }
}
