/*
 * Tests Translator lookups from a set of loaded message bundles. Each test runs against the
 * default bundles plus "test.strings". Translator state is global, so setup saves the bundles that
 * were loaded before, and teardown reloads them. The tests cover missing keys or bundles echoing
 * the key back, current and historical message variants, overriding, French with English fallback,
 * and adding and removing translations at runtime.
 */
package com.wellerix.enterprise;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestTranslator {
  /**
   * Holds what reset() returned in setup, so teardown can put the earlier global bundles back for
   * later tests.
   */
  private List<String> previouslyLoadedBundles = null;

  @Before
  public void init() {
    // Copied into a mutable list so the test bundle can be appended after the defaults.
    List<String> bundles = Lists.newArrayList(Translator.getDefaultBundlesToLoad());
    bundles.add("test.strings");
    previouslyLoadedBundles = Translator.reset();
    Translator.initializeMessages(SupportedLocale.ENGLISH, bundles);
  }

  @After
  public void teardown() {
    Translator.reset();
    // Restores the earlier bundles only when setup recorded some.
    if (previouslyLoadedBundles != null) {
      Translator.initializeMessages(SupportedLocale.ENGLISH, previouslyLoadedBundles);
    }
  }

  @Test
  public void testNonExistentKey() {
    // An unknown key translates to the key itself, and extra arguments do not change that.
    Assert.assertEquals("health.non_existent_key",
        Translator.t("health.non_existent_key"));
    Assert.assertEquals("health.non_existent_key",
        Translator.t("health.non_existent_key", "arg1", "arg2"));
  }

  @Test
  public void testNonExistentBundle() {
    // The same fallback applies when the prefix names no loaded bundle.
    Assert.assertEquals("non_existent_bundle.non_existent_key",
        Translator.t("non_existent_bundle.non_existent_key"));
    Assert.assertEquals("non_existent_bundle.non_existent_key",
        Translator.t("non_existent_bundle.non_existent_key", "arg1", "arg2"));
  }

  @Test
  public void testCurrentMode() {
    // The flag is read back in both states before the lookups below depend on it.
    Translator.setCurrentMode(true);
    Assert.assertTrue(Translator.isCurrentMode());
    Translator.setCurrentMode(false);
    Assert.assertFalse(Translator.isCurrentMode());

    Translator.setCurrentMode(true);
    Assert.assertEquals("Test message current mode only.",
        Translator.t("health.test.test_message_current_mode_only"));
    // A key with a past variant gives different text in each mode, while a key without one gives
    // the same text in both modes.
    Assert.assertEquals("Test message with past: current mode.",
        Translator.t("health.test.test_message_with_past"));

    Translator.setCurrentMode(false);
    Assert.assertEquals("Test message current mode only.",
        Translator.t("health.test.test_message_current_mode_only"));
    Assert.assertEquals("Test message with past: historical mode.",
        Translator.t("health.test.test_message_with_past"));
  }

  @Test
  public void testOverriding() {
    // The test expects the value from the appended test.strings bundle, not the default value.
    Assert.assertEquals("Overriden User", Translator.t("yarn.filter.user.name"));
  }

  @Test
  public void testFallBacktoEnglish() {
    Translator.setThreadLocale(SupportedLocale.FRENCH);
    // The key exists only in English, so a French lookup falls back to the English text.
    Assert.assertEquals("my string", Translator.t("testingString")); // exists only in English
  }

  @Test
  public void testFrench() {
    Translator.setThreadLocale(SupportedLocale.FRENCH);
    Assert.assertEquals("Bonjour", Translator.t("testHello"));
  }

  @Test
  public void testAddAndRemoveTranslations() {
    String key = "myGreatKey";
    String value = "myValue";
    Properties p = new Properties();
    p.put(key, value);
    // Adds the key under the bundle name "test" for English only, then removes it by that same
    // bundle name.
    Translator.addTranslations("test", ImmutableMap.of(SupportedLocale.ENGLISH, p));
    Assert.assertEquals(value, Translator.t(key));
    Translator.removeTranslations("test", ImmutableSet.of(key));
    // The value of the key should fall back to the key itself
    Assert.assertEquals(key, Translator.t(key));
  }
}
