/*
 * Checks the MgmtHumanize formatting helpers against the messages loaded by Translator and against
 * fixed expected strings. The severity, category and code humanizers go through helper, which
 * builds a message key from each enum string value, checks that a translation exists, and compares
 * that translation with the humanizer's output, reached through the HumanizeTestHelper callback.
 * ensureKeysInCommonPropertiesAreReachable checks the other direction: each event key in
 * common.properties must name an existing enum constant. The number, percentage, date and time
 * tests set Translator's thread locale, assert, and then set the earlier locale back, while setUp
 * loads English messages before every test.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MgmtHumanizeTest {

  /**
   * Event attribute names whose values humanizeEventAttributeValue is expected to translate. Every
   * other name in EventAttribute.STRING_VALUES must have its value returned unchanged. If another
   * attribute gains translated values, its name belongs here, or the pass-through loop may fail.
   */
  private static final ImmutableSet<String> HUMANIZED_EVENT_ATTRIBUTES =
      ImmutableSet.of("SERVICE_TYPE",
                      "ROLE_TYPE",
                      "CATEGORY",
                      "SEVERITY",
                      "ALERT",
                      "EVENTCODE",
                      "MONITOR_STARTUP");

  /**
   * Runs before every test, so Translator.t resolves against English messages even when an earlier
   * test changed the locale.
   */
  @Before
  public void setUp() throws Exception {
    Translator.initializeMessages(SupportedLocale.ENGLISH);
  }

  @BeforeClass
  public static void beforeClass() {
    // Class-level setup and teardown are delegated to LocaleTestBase, so they bracket every test
    // in this class.
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  /**
   * Parameterized tests for one of the MgmtHumanize.humanize* functions.
   *
   * @param stringValues A collection of Strings to be humanized.
   * @param baseI18nKey The base i18n key; more will be appended to the end when
   * looking up the pretty version of the string.
   * @param humanizeHelper Callback helper that actually calls the
   * MgmtHumanize.humanize* function.
   */
  private void helper(Collection<String> stringValues,
      String baseI18nKey,
      HumanizeTestHelper humanizeHelper) {
    // Both lists gather every problem before any failure is raised, so a single run reports all
    // bad keys instead of only the first.
    List<String> keysMissingFromCommonProperties = Lists.newArrayList();
    List<String> mistranslatedKeys = Lists.newArrayList();
    for (String key : stringValues) {
      // Turns the enum string into the key suffix. For example, ACTIVITY_EVENT under base
      // common.event.category. gives the key common.event.category.activityEvent.
      String i18nKeyPart =
          CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL,
              key);
      String i18nKey = baseI18nKey + i18nKeyPart;
      String mgmtmessagespropertyval = Translator.t(i18nKey);
      // The lookup is treated as missing when Translator.t hands back the key itself.
      if (i18nKey.equals(mgmtmessagespropertyval)) {
        keysMissingFromCommonProperties.add(i18nKey);
      }
      // The humanizer's result must match the translated text exactly. A missing key is compared
      // as well, so it can also appear in the mistranslated list.
      if (!humanizeHelper.getHumanizedValue(key).equals(mgmtmessagespropertyval)) {
        mistranslatedKeys.add(i18nKey);
      }
    }
    // Missing keys are reported first. fail throws, so when both lists are non-empty, the
    // mistranslation report is seen only after the missing keys are added.
    if (keysMissingFromCommonProperties.size() > 0) {
      fail("The following keys need to be added to common.properties: "
          + keysMissingFromCommonProperties);
    }
    if (mistranslatedKeys.size() > 0) {
      fail("The following keys are mistranslated in common.properties: "
          + mistranslatedKeys);
    }
  }

  @Test
  public void testHumanizeServiceType() {
    // A known type maps to its display name. Unknown values come back exactly as passed in,
    // whatever their case.
    Assert.assertEquals("Hive", MgmtHumanize.humanizeServiceType("HIVE"));
    Assert.assertEquals("Someotherthing",
        MgmtHumanize.humanizeServiceType("Someotherthing"));
    Assert.assertEquals("SOMEOTHERTHING",
        MgmtHumanize.humanizeServiceType("SOMEOTHERTHING"));
  }

  @Test
  public void testHumanizeRoleType() {
    // Role types behave like service types: DATANODE maps to DataNode, and unknown strings pass
    // through in their original case.
    Assert.assertEquals("DataNode", MgmtHumanize.humanizeRoleType("DATANODE"));
    Assert.assertEquals("Someotherthing",
        MgmtHumanize.humanizeRoleType("Someotherthing"));
    Assert.assertEquals("SOMEOTHERTHING",
        MgmtHumanize.humanizeRoleType("SOMEOTHERTHING"));
  }

  @Test
  public void testHumanizeRoleTypeWithCount() {
    // UPPER_UNDERSCORE to LOWER_CAMEL turns DATANODE into datanode, giving keys such as
    // common.role.type.datanode.singularWithCount.
    String i18nKeyPart =
        CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL,
            "DATANODE");
    String i18nKey =
        String.format("%s%s.singularWithCount", "common.role.type.", i18nKeyPart);
    // Only the singular and plural count variants are checked, and only for existence: a
    // translation exists when the returned text differs from the key.
    assertFalse(i18nKey.equals(Translator.t(i18nKey)));
    i18nKey =
        String.format("%s%s.pluralWithCount", "common.role.type.", i18nKeyPart);
    assertFalse(i18nKey.equals(Translator.t(i18nKey)));
  }

  @Test
  public void ensureKeysInCommonPropertiesAreReachable() {
    // The file is read from the context class loader's classpath, so it is the common.properties
    // the running tests see.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    InputStream commonPropertiesIs = cl.getResourceAsStream("common.properties");
    // fail throws, so load is never reached with a null stream.
    if (commonPropertiesIs == null) {
      fail("common.properties could not be loaded");
    }
    Properties p = new Properties();
    try {
      p.load(commonPropertiesIs);
    } catch (IOException ex) {
      fail(ex.getMessage());
    }
    // Keys that start with none of the three event prefixes are skipped, so other sections of the
    // file are not checked.
    for (Object key : p.keySet()) {
      if (key == null) {
        fail("null key in common.properties");
      }
      if (!(key instanceof String)) {
        fail("Non-string key: " + key);
      }
      String s = (String) key;
      // The last dot-separated segment is taken. For example, common.event.category.activityEvent
      // gives activityEvent, which the next line turns into ACTIVITY_EVENT, the name passed to
      // valueOf. A key with no dot yields the whole string.
      String keyTrailer = s.split("\\.")[s.split("\\.").length - 1];
      keyTrailer = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, keyTrailer);
      if (s.startsWith("common.event.category.")) {
        try {
          // valueOf throws IllegalArgumentException for a name with no matching constant, so any
          // key here without a constant fails the test.
          EventCategory.valueOf(keyTrailer);
        } catch (NullPointerException ex) {
          fail("Key " + s + " has null mapping");
        } catch (IllegalArgumentException ex) {
          fail("Key " + s + " refers to non-existent EventCategory " + keyTrailer);
        }
      } else if (s.startsWith("common.event.code.")) {
        try {
          EventCode.valueOf(keyTrailer);
        } catch (NullPointerException ex) {
          fail("Key " + s + " has null mapping");
        } catch (IllegalArgumentException ex) {
          fail("Key " + s + " refers to non-existent EventCode " + keyTrailer);
        }
      } else if (s.startsWith("common.event.severity.")) {
        try {
          EventSeverity.valueOf(keyTrailer);
        } catch (NullPointerException ex) {
          fail("Key " + s + " has null mapping");
        } catch (IllegalArgumentException ex) {
          fail("Key " + s + " refers to non-existent EventSeverity " + keyTrailer);
        }
      }
    }
  }

  @Test
  public void testHumanizeEventSeverity() {
    // The anonymous callback lets the shared helper drive humanizeEventSeverity, with keys built
    // under common.event.severity.
    helper(EventSeverity.STRING_VALUES,
           "common.event.severity.",
           new HumanizeTestHelper() { 
              @Override
              public String getHumanizedValue(String v) {
                return MgmtHumanize.humanizeEventSeverity(v);
              }
            });
    // Test unknown ones
    Assert.assertEquals("ASDFGHJKL", MgmtHumanize.humanizeEventSeverity("ASDFGHJKL"));
    // Unknown values pass through unchanged, whether upper case or mixed case.
    Assert.assertEquals("asdfGHJKL", MgmtHumanize.humanizeEventSeverity("asdfGHJKL"));
  }

  @Test
  public void testHumanizeEventCategory() {
    // Same check as for severity, but against EventCategory values and common.event.category.
    // keys.
    helper(EventCategory.STRING_VALUES,
           "common.event.category.",
           new HumanizeTestHelper() { 
              @Override
              public String getHumanizedValue(String v) {
                return MgmtHumanize.humanizeEventCategory(v);
              }
            });
    // Test unknown ones
    Assert.assertEquals("ASDFGHJKL", MgmtHumanize.humanizeEventCategory("ASDFGHJKL"));
    // Mixed-case unknown categories are also returned as given.
    Assert.assertEquals("asdfGHJKL", MgmtHumanize.humanizeEventCategory("asdfGHJKL"));
  }

  @Test
  public void testHumanizeEventAttributeName() {
    // Attribute names use EventAttribute.geti18nLabel for their key instead of the CaseFormat
    // conversion that helper applies.
    for (String key : EventAttribute.STRING_VALUES) {
      String i18nKey = EventAttribute.geti18nLabel(key);
      String mgmtmessagespropertyval = Translator.t(i18nKey);
      // The assertion message names the attribute whose label has no translation.
      assertFalse(key + " needs translating", i18nKey.equals(mgmtmessagespropertyval));
      Assert.assertEquals(mgmtmessagespropertyval,
          MgmtHumanize.humanizeEventAttributeName(key));
    }
  }

  @Test
  public void testHumanizeEventAttributeValue() {
    // Expected values come from the specific humanizers rather than literal text. This checks only
    // that humanizeEventAttributeValue routes SERVICE_TYPE, CATEGORY and SEVERITY to them, so
    // edits to the message text do not break it.
    Assert.assertEquals(MgmtHumanize.humanizeServiceType("MGMT"),
        MgmtHumanize.humanizeEventAttributeValue(
            EventAttribute.SERVICE_TYPE.name(), "MGMT"));

    Assert.assertEquals(
        MgmtHumanize.humanizeEventCategory(EventCategory.ACTIVITY_EVENT.name()),
        MgmtHumanize.humanizeEventAttributeValue(EventAttribute.CATEGORY.name(),
            EventCategory.ACTIVITY_EVENT.name()));

    Assert.assertEquals(
        MgmtHumanize.humanizeEventSeverity(EventSeverity.INFORMATIONAL.name()),
        MgmtHumanize.humanizeEventAttributeValue(EventAttribute.SEVERITY.name(),
            EventSeverity.INFORMATIONAL.name()));

    // Make sure we return values we do not handle as is
    for (String eventAttribute : EventAttribute.STRING_VALUES) {
      // Attributes listed in HUMANIZED_EVENT_ATTRIBUTES are skipped, since their values may be
      // translated.
      if (HUMANIZED_EVENT_ATTRIBUTES.contains(eventAttribute)) {
        continue;
      }
      // An arbitrary value, including a newline, that must come back character for character.
      String gibberishValue = "asd546546SDFSa;l;a'asdfa\n";
      Assert.assertEquals(
          gibberishValue,
          MgmtHumanize.humanizeEventAttributeValue(eventAttribute, gibberishValue));
    }
  }

  @Test
  public void testHumanizeEventCode() {
    // Unlike the severity and category tests, event codes have no pass-through check for unknown
    // values here.
    helper(EventCode.STRING_VALUES,
           "common.event.code.",
           new HumanizeTestHelper() { 
              @Override
              public String getHumanizedValue(String v) {
                return MgmtHumanize.humanizeEventCode(v);
              }
            });
  }

  @Test
  public void testHumanizeNumberPrecisionPadding() {
    // The current thread locale is saved so it can be set back at the end and later tests on this
    // thread keep it.
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // Precision 3 pads to three decimals: 1 gives 1.000, and 1.1101 rounds to 1.110 with the zero
    // kept.
    Assert.assertEquals("1.000", MgmtHumanize.humanizeNumber(1, 3));
    Assert.assertEquals("1.100", MgmtHumanize.humanizeNumber(1.1, 3));
    Assert.assertEquals("1.110", MgmtHumanize.humanizeNumber(1.11, 3));
    Assert.assertEquals("1.110", MgmtHumanize.humanizeNumber(1.1101, 3));
    // 1.11051 rounds up to 1.111, because the remainder 0.00051 is above half of the last place.
    Assert.assertEquals("1.111", MgmtHumanize.humanizeNumber(1.11051, 3));
    Assert.assertEquals("1,111.110", MgmtHumanize.humanizeNumber(1111.1101, 3));
    // German swaps the separators: the decimal mark becomes a comma and the grouping mark a dot,
    // as in 1.111,110.
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1,000", MgmtHumanize.humanizeNumber(1, 3));
    Assert.assertEquals("1,100", MgmtHumanize.humanizeNumber(1.1, 3));
    Assert.assertEquals("1,110", MgmtHumanize.humanizeNumber(1.11, 3));
    Assert.assertEquals("1,110", MgmtHumanize.humanizeNumber(1.1101, 3));
    Assert.assertEquals("1,111", MgmtHumanize.humanizeNumber(1.11051, 3));
    Assert.assertEquals("1.111,110", MgmtHumanize.humanizeNumber(1111.1101, 3));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testHumanizeNumberDefaultPrecisionPadding() {
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // Without a precision argument the result has two decimals: 1.116 rounds to 1.12 and 1 pads to
    // 1.00.
    Assert.assertEquals("1.00", MgmtHumanize.humanizeNumber(1));
    Assert.assertEquals("1.10", MgmtHumanize.humanizeNumber(1.1));
    Assert.assertEquals("1.11", MgmtHumanize.humanizeNumber(1.11));
    Assert.assertEquals("1.11", MgmtHumanize.humanizeNumber(1.111));
    Assert.assertEquals("1.12", MgmtHumanize.humanizeNumber(1.116));
    Assert.assertEquals("1,111.11", MgmtHumanize.humanizeNumber(1111.11));
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1,00", MgmtHumanize.humanizeNumber(1));
    Assert.assertEquals("1,10", MgmtHumanize.humanizeNumber(1.1));
    Assert.assertEquals("1,11", MgmtHumanize.humanizeNumber(1.11));
    Assert.assertEquals("1,11", MgmtHumanize.humanizeNumber(1.111));
    Assert.assertEquals("1,12", MgmtHumanize.humanizeNumber(1.116));
    Assert.assertEquals("1.111,11", MgmtHumanize.humanizeNumber(1111.11));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testHumanizePercentagePrecisionPadding() {
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // The value is not multiplied by 100 before formatting: 1 gives 1.000%, not 100.000%.
    Assert.assertEquals("1.000%", MgmtHumanize.humanizePercentage(1, 3));
    Assert.assertEquals("1.100%", MgmtHumanize.humanizePercentage(1.1, 3));
    Assert.assertEquals("1.110%", MgmtHumanize.humanizePercentage(1.11, 3));
    Assert.assertEquals("1.110%", MgmtHumanize.humanizePercentage(1.1101, 3));
    Assert.assertEquals("1.111%", MgmtHumanize.humanizePercentage(1.11051, 3));
    Assert.assertEquals("1,111.110%", MgmtHumanize.humanizePercentage(1111.1101, 3));
    // The percent sign follows the number directly in German too, with the same swapped separators
    // as humanizeNumber.
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1,000%", MgmtHumanize.humanizePercentage(1, 3));
    Assert.assertEquals("1,100%", MgmtHumanize.humanizePercentage(1.1, 3));
    Assert.assertEquals("1,110%", MgmtHumanize.humanizePercentage(1.11, 3));
    Assert.assertEquals("1,110%", MgmtHumanize.humanizePercentage(1.1101, 3));
    Assert.assertEquals("1,111%", MgmtHumanize.humanizePercentage(1.11051, 3));
    Assert.assertEquals("1.111,110%", MgmtHumanize.humanizePercentage(1111.1101, 3));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testHumanizePercentageDefaultPrecisionPadding() {
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // With the default precision, percentages get two decimals, just as humanizeNumber does.
    Assert.assertEquals("1.00%", MgmtHumanize.humanizePercentage(1));
    Assert.assertEquals("1.10%", MgmtHumanize.humanizePercentage(1.1));
    Assert.assertEquals("1.11%", MgmtHumanize.humanizePercentage(1.11));
    Assert.assertEquals("1.11%", MgmtHumanize.humanizePercentage(1.111));
    Assert.assertEquals("1.12%", MgmtHumanize.humanizePercentage(1.116));
    Assert.assertEquals("1,111.11%", MgmtHumanize.humanizePercentage(1111.11));
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1,00%", MgmtHumanize.humanizePercentage(1));
    Assert.assertEquals("1,10%", MgmtHumanize.humanizePercentage(1.1));
    Assert.assertEquals("1,11%", MgmtHumanize.humanizePercentage(1.11));
    Assert.assertEquals("1,11%", MgmtHumanize.humanizePercentage(1.111));
    Assert.assertEquals("1,12%", MgmtHumanize.humanizePercentage(1.116));
    Assert.assertEquals("1.111,11%", MgmtHumanize.humanizePercentage(1111.11));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testHumanizeNumberPrecisionNoPadding() {
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // Passing false drops trailing zeros after rounding, so 1 gives 1 and 1.1101 rounds to 1.110,
    // shown as 1.11.
    Assert.assertEquals("1", MgmtHumanize.humanizeNumber(1, 3, false));
    Assert.assertEquals("1.1", MgmtHumanize.humanizeNumber(1.1, 3, false));
    Assert.assertEquals("1.11", MgmtHumanize.humanizeNumber(1.11, 3, false));
    Assert.assertEquals("1.11", MgmtHumanize.humanizeNumber(1.1101, 3, false));
    Assert.assertEquals("1.111", MgmtHumanize.humanizeNumber(1.11051, 3, false));
    Assert.assertEquals("1,111.11", MgmtHumanize.humanizeNumber(1111.1101, 3, false));
    // Unpadded German output keeps the swapped separators: 1111.1101 gives 1.111,11.
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1", MgmtHumanize.humanizeNumber(1, 3, false));
    Assert.assertEquals("1,1", MgmtHumanize.humanizeNumber(1.1, 3, false));
    Assert.assertEquals("1,11", MgmtHumanize.humanizeNumber(1.11, 3, false));
    Assert.assertEquals("1,11", MgmtHumanize.humanizeNumber(1.1101, 3, false));
    Assert.assertEquals("1,111", MgmtHumanize.humanizeNumber(1.11051, 3, false));
    Assert.assertEquals("1.111,11", MgmtHumanize.humanizeNumber(1111.1101, 3, false));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testHumanizeNumberDefaultPrecisionNoPadding() {
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // The default precision of two still rounds without padding: 1.116 gives 1.12 and 1.1 stays
    // 1.1.
    Assert.assertEquals("1", MgmtHumanize.humanizeNumber(1, false));
    Assert.assertEquals("1.1", MgmtHumanize.humanizeNumber(1.1, false));
    Assert.assertEquals("1.11", MgmtHumanize.humanizeNumber(1.11, false));
    Assert.assertEquals("1.11", MgmtHumanize.humanizeNumber(1.111, false));
    Assert.assertEquals("1.12", MgmtHumanize.humanizeNumber(1.116, false));
    Assert.assertEquals("1,111.11", MgmtHumanize.humanizeNumber(1111.11, false));
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1", MgmtHumanize.humanizeNumber(1, false));
    Assert.assertEquals("1,1", MgmtHumanize.humanizeNumber(1.1, false));
    Assert.assertEquals("1,11", MgmtHumanize.humanizeNumber(1.11, false));
    Assert.assertEquals("1,11", MgmtHumanize.humanizeNumber(1.111, false));
    Assert.assertEquals("1,12", MgmtHumanize.humanizeNumber(1.116, false));
    Assert.assertEquals("1.111,11", MgmtHumanize.humanizeNumber(1111.11, false));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testHumanizePercentagePrecisionNoPadding() {
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // Without padding, whole percentages have no decimal mark, so 1 gives 1%.
    Assert.assertEquals("1%", MgmtHumanize.humanizePercentage(1, 3, false));
    Assert.assertEquals("1.1%", MgmtHumanize.humanizePercentage(1.1, 3, false));
    Assert.assertEquals("1.11%", MgmtHumanize.humanizePercentage(1.11, 3, false));
    Assert.assertEquals("1.11%", MgmtHumanize.humanizePercentage(1.1101, 3, false));
    Assert.assertEquals("1.111%", MgmtHumanize.humanizePercentage(1.11051, 3, false));
    Assert.assertEquals("1,111.11%", MgmtHumanize.humanizePercentage(1111.1101, 3, false));
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1%", MgmtHumanize.humanizePercentage(1, 3, false));
    Assert.assertEquals("1,1%", MgmtHumanize.humanizePercentage(1.1, 3, false));
    Assert.assertEquals("1,11%", MgmtHumanize.humanizePercentage(1.11, 3, false));
    Assert.assertEquals("1,11%", MgmtHumanize.humanizePercentage(1.1101, 3, false));
    Assert.assertEquals("1,111%", MgmtHumanize.humanizePercentage(1.11051, 3, false));
    Assert.assertEquals("1.111,11%", MgmtHumanize.humanizePercentage(1111.1101, 3, false));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testHumanizePercentageDefaultPrecisionNoPadding() {
    SupportedLocale originalLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
    // The two-argument percentage form with false pairs the default precision of two with no
    // padding.
    Assert.assertEquals("1%", MgmtHumanize.humanizePercentage(1, false));
    Assert.assertEquals("1.1%", MgmtHumanize.humanizePercentage(1.1, false));
    Assert.assertEquals("1.11%", MgmtHumanize.humanizePercentage(1.11, false));
    Assert.assertEquals("1.11%", MgmtHumanize.humanizePercentage(1.111, false));
    Assert.assertEquals("1.12%", MgmtHumanize.humanizePercentage(1.116, false));
    Assert.assertEquals("1,111.11%", MgmtHumanize.humanizePercentage(1111.11, false));
    Translator.setThreadLocale(SupportedLocale.GERMAN);
    Assert.assertEquals("1%", MgmtHumanize.humanizePercentage(1, false));
    Assert.assertEquals("1,1%", MgmtHumanize.humanizePercentage(1.1, false));
    Assert.assertEquals("1,11%", MgmtHumanize.humanizePercentage(1.11, false));
    Assert.assertEquals("1,11%", MgmtHumanize.humanizePercentage(1.111, false));
    Assert.assertEquals("1,12%", MgmtHumanize.humanizePercentage(1.116, false));
    Assert.assertEquals("1.111,11%", MgmtHumanize.humanizePercentage(1111.11, false));
    Translator.setThreadLocale(originalLocale);
  }

  @Test
  public void testPrettyDuration() {
    // Units that are zero are left out, and from an hour on seconds are cut off, not rounded.
    // For example, 3601 gives "1 hour(s)", dropping the 1 second, and 864005108 gives 10000 days
    // plus 5108 seconds, shown as "10000 day(s), 1 hour(s), 25 minute(s)" without the 8 seconds.
    Assert.assertEquals("0 second(s)", MgmtHumanize.prettyDuration(0));
    Assert.assertEquals("1 second(s)", MgmtHumanize.prettyDuration(1));
    Assert.assertEquals("1 minute(s)", MgmtHumanize.prettyDuration(60));
    // Below an hour, seconds are kept: 63 is 60 plus 3.
    Assert.assertEquals("1 minute(s), 3 second(s)", MgmtHumanize.prettyDuration(63));
    Assert.assertEquals("2 minute(s), 3 second(s)", MgmtHumanize.prettyDuration(123));
    Assert.assertEquals("1 hour(s)", MgmtHumanize.prettyDuration(3601));
    Assert.assertEquals("1 hour(s), 1 minute(s)", MgmtHumanize.prettyDuration(3661));
    // 7202 is 2 × 3600 plus 2, and the 2 seconds are dropped.
    Assert.assertEquals("2 hour(s)", MgmtHumanize.prettyDuration(7202));
    // 86415 is 86400 plus 15, so only the day is shown.
    Assert.assertEquals("1 day(s)", MgmtHumanize.prettyDuration(86415));
    // 864015 is 10 × 86400 plus 15.
    Assert.assertEquals("10 day(s)", MgmtHumanize.prettyDuration(864015));
    Assert.assertEquals("10000 day(s), 1 hour(s), 25 minute(s)", MgmtHumanize.prettyDuration(864005108));
  }

  @Test
  public void testHumanizeEmptyTime() {
    // A null time gives an empty string rather than an exception.
    Assert.assertEquals("", MgmtHumanize.humanizeTimeMedium(null));
  }

  @Test
  public void testHumanizeEmptyDate() {
    // A null date-time also gives an empty string.
    Assert.assertEquals("", MgmtHumanize.humanizeDateTimeMedium(null));
  }

  @Test
  public void testHumanizeTimeMedium() {
    // Date(100) is 100 ms after the epoch. The expected 4:00:00 PM on the previous day matches a
    // clock eight hours behind UTC at that instant, so these expectations depend on the time zone
    // in effect.
    testHumanizeTimeHelper(new Date(100), SupportedLocale.ENGLISH, "4:00:00 PM");
  }

  @Test
  public void testHumanizeDateTimeMedium() {
    // The English medium date-time puts the abbreviated month first and uses a 12-hour clock.
    testHumanizeDateTimeHelper(new Date(100), SupportedLocale.ENGLISH, "Dec 31, 1969 4:00:00 PM");
  }

  @Test
  public void testHumanizeDateTimeMediumInChinese() {
    // The Simplified Chinese form expected here is year-month-day with a 24-hour clock, so the
    // same instant shows as 16:00:00.
    testHumanizeDateTimeHelper(new Date(100), SupportedLocale.SIMPLIFIED_CHINESE, "1969-12-31 16:00:00");
  }

  @Test
  public void testHumanizeTimeMediumInChinese() {
    // The time-only Chinese form is the 24-hour part of the expected date-time above.
    testHumanizeTimeHelper(new Date(100), SupportedLocale.SIMPLIFIED_CHINESE, "16:00:00");
  }

  /**
   * @param ts The timestamp to humanize
   * @param locale The locale in which to run
   * @param expectedStr The expected string result
   */
  private void testHumanizeDateTimeHelper(Date ts, SupportedLocale locale, String expectedStr) {
    // The locale is switched only for the call, then set back, so the next test sees the earlier
    // locale.
    SupportedLocale currLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(locale);
    String humanizedStr = MgmtHumanize.humanizeDateTimeMedium(ts);
    assertEquals(expectedStr, humanizedStr);
    Translator.setThreadLocale(currLocale);
  }

  /**
   * @param ts The timestamp to humanize
   * @param locale The locale in which to run
   * @param expectedStr The expected string result
   */
  private void testHumanizeTimeHelper(Date ts, SupportedLocale locale, String expectedStr) {
    // Mirrors the date-time helper, but calls humanizeTimeMedium.
    SupportedLocale currLocale = Translator.getThreadLocale();
    Translator.setThreadLocale(locale);
    String humanizedStr = MgmtHumanize.humanizeTimeMedium(ts);
    assertEquals(expectedStr, humanizedStr);
    Translator.setThreadLocale(currLocale);
  }

  /**
   * Callback through which helper calls one humanize method on each enum string value. Each test
   * supplies it as an anonymous class.
   */
  private static interface HumanizeTestHelper {
    public String getHumanizedValue(String val);
  }
}
