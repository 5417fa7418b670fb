package com.wellerix.enterprise;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates english text into target locale text.
 */
public class Translator {
  // true when the translator is initialized
  private static volatile boolean initialized = false;

  // remember what bundles we've loaded, this is only to support reset.
  private static List<String> bundlesLoaded = null;

  // Locale per thread
  private static volatile ThreadLocal<SupportedLocale> threadLocale;

  // Current or past tense mode per thread
  private static volatile ThreadLocal<Boolean> currentMode;

  private static final Logger LOG = LoggerFactory.getLogger(Translator.class);
  /**
   * Translator diagnostics are repeated per key and per lookup. Each distinct message is logged at
   * most once per 30 minutes, with a skipped count.
   */
  private static final Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final String[] BUNDLES_TO_LOAD = new String[] {
    "health",
    "activity",
    "alert",
    "event",
    "common",
    "system",
    "tsquery",
    "impala",
    "yarn",
    "message.metrics",
    "work",
    "config.common",
    "config.hdfs",
    "config.impala",
    "config.zookeeper",
    "config.mgmt",
    "config.hive",
    "config.yarn",
    "config.mapreduce"
  };

  /**
   * Translations per locale. The outer map is filled once in the static
   * initializer; the per-locale maps are concurrent maps.
   */
  @VisibleForTesting
  static final Map<SupportedLocale, Map<String, String>> BUNDLES_FOR_LANGS =
      Maps.newHashMap();
  static {
    for (SupportedLocale locale : SupportedLocale.values()) {
      // Every supported locale gets a map up front, so BUNDLES_FOR_LANGS.get(locale) below never
      // returns null for a real locale. Concurrent maps let lookups run while translations are
      // added or removed.
      BUNDLES_FOR_LANGS.put(locale, Maps.<String, String>newConcurrentMap());
    }
  }

  public static List<String> getDefaultBundlesToLoad() {
    return ImmutableList.copyOf(BUNDLES_TO_LOAD);
  }

  /**
   * Initialize the Translator for the given locale. This should be called
   * before calling any of hte {@code t} methods.
   *
   * @param defaultLocale set for the translator. Must not be null.
   */
  public static void initializeMessages(SupportedLocale defaultLocale) {
    initializeMessages(defaultLocale, getDefaultBundlesToLoad());
  }

  /**
   * Initialize the Translator for the given locale. This should be called
   * before calling any of hte {@code t} methods.
   *
   * @param defaultLocale set for the translator. Must not be null.
   * @param bundlesToLoad list of bundle files to load.
   */
  public static synchronized void initializeMessages(
      SupportedLocale defaultLocale, List<String> bundlesToLoad) {
    // A second initialization is ignored, even with a different locale or bundle list. Call
    // reset() first to change either.
    if (initialized) {
      return;
    }
    // New threads start in the default locale and in current (not past) mode until they set their
    // own.
    threadLocale = new ThreadLocal<SupportedLocale>() {
        protected SupportedLocale initialValue() {
          return defaultLocale;
        }
      };
    currentMode = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
          return true;
        }
    };

    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    for (String bundleName : bundlesToLoad) {
      Map<SupportedLocale, Properties> translations =
          loadBundlesFromClasspath(classLoader, bundleName);
      // Bundles are applied in list order, so a key defined in several bundles takes the value
      // from the last one.
      addTranslations(bundleName, translations);
    }

    // The flag is set only after every bundle is loaded. An exception during loading leaves the
    // translator uninitialized, with partial maps still filled.
    initialized = true;
    bundlesLoaded = ImmutableList.copyOf(bundlesToLoad);
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Clear this classes internal variables.
   */
  @VisibleForTesting
  public static synchronized List<String> reset() {
    List<String> previouslyLoadedBundles = bundlesLoaded;
    for (SupportedLocale locale : SupportedLocale.values()) {
      BUNDLES_FOR_LANGS.get(locale).clear();
    }
    // After reset, the thread-local accessors such as setThreadLocale, getThreadLocale and
    // isCurrentMode throw NullPointerException until the translator is initialized again. Only the
    // t and present entry points re-initialize on their own.
    threadLocale = null;
    currentMode = null;
    initialized = false;
    bundlesLoaded = null;
    return previouslyLoadedBundles;
  }

  /**
   * Add additional translations for entire locale languages.
   *
   * @param bundleName the name of the bundle file being added
   * @param localeToTranslations The new translations
   */
  public static void addTranslations(
      String bundleName,
      Map<SupportedLocale, Properties> localeToTranslations) {
    Preconditions.checkNotNull(bundleName);
    Preconditions.checkNotNull(localeToTranslations);

    for (SupportedLocale locale : SupportedLocale.values()) {
      Map<String, String> allTranslationsForLocale =
          BUNDLES_FOR_LANGS.get(locale);
      Properties translations = localeToTranslations.get(locale);
      // A locale missing from the map falls back to the English properties. If English is also
      // missing, translations stays null and the loop below throws NullPointerException.
      if (translations == null) {
        String msg = "Translations for bundle [%s] and locale [%s] are missing.";
        THROTTLED_LOG.debug(String.format(msg, bundleName, locale));
        // For the missing translations, we use English.
        translations = localeToTranslations.get(SupportedLocale.ENGLISH);
      }

      for (String key : translations.stringPropertyNames()) {
        String value = translations.getProperty(key);
        // Overrides are allowed. The later bundle wins and only a debug message records it.
        if (allTranslationsForLocale.containsKey(key)) {
          String msg = "Translation for [%s] is being overridden by bundle [%s]";
          THROTTLED_LOG.debug(String.format(msg, key, bundleName));
        }
        // The following interns help to save some memory.
        allTranslationsForLocale.put(key.intern(), value.intern());
      }
    }
  }

  /**
   * Removes the given translation keys from the bundle.
   *
   * @param bundleName the name of the bundle file from which keys
   *                   are being removed
   * @param translationKeys the set of translations keys to be removed.
   */
  public static void removeTranslations(String bundleName,
                                        Set<String> translationKeys) {
    Preconditions.checkNotNull(bundleName);
    Preconditions.checkNotNull(translationKeys);

    for (SupportedLocale locale : SupportedLocale.values()) {
      Map<String, String> allTranslationsForLocale =
          BUNDLES_FOR_LANGS.get(locale);
      for (String key : translationKeys) {
        // Keys are removed from every locale regardless of which bundle added them. bundleName is
        // used only in the log message.
        allTranslationsForLocale.remove(key);
      }
    }
    String msg = "Removed %d translations from all locales for bundle [%s]";
    THROTTLED_LOG.info(String.format(msg, translationKeys.size(), bundleName));
  }


  /**
   * Load the various locale versions for a bundle on the classpath.
   *
   * @param classLoader The class loader to load resources from
   * @param bundleName The bundle name
   * @return The "locale -> set of properties" corresponding to the bundle
   */

  private static Map<SupportedLocale, Properties> loadBundlesFromClasspath(
      ClassLoader classLoader, String bundleName) {
    Map<SupportedLocale, Properties> localeToTranslationsMap =
        Maps.newHashMap();

    for (SupportedLocale locale : SupportedLocale.values()) {
      try {
        Properties properties = loadResource(classLoader, bundleName, locale);
        localeToTranslationsMap.put(locale, properties);
      } catch (MissingResourceException e) {
        String msg = "Translations for locale [%s] are missing.";
        THROTTLED_LOG.debug(String.format(msg, locale));
        // The missing locale is left out of localeToTranslationsMap; English
        // translations are used for it.
      }
    }
    return localeToTranslationsMap;
  }

  private static Properties loadResource(ClassLoader classLoader, String bundle,
      SupportedLocale locale) {
    // The most specific name wins: language plus country, then language, then the bare name for
    // English only. Only the first stream found is read.
    for (String resourceName : generatePossibleResourceNames(bundle, locale)) {
      InputStream resource = classLoader.getResourceAsStream(resourceName);
      if (resource != null) {
        LOG.debug("Loading bundle '{}' from '{}'", bundle, resourceName);
        return buildPropertiesFromResource(resource, resourceName);
      }
    }

    throw new MissingResourceException("Can't find bundle for base name "
        + bundle + ", locale " + locale.toString(), Translator.class.getName(),
        bundle);
  }

  private static List<String> generatePossibleResourceNames(String bundle,
      SupportedLocale locale) {
    List<String> result = Lists.newArrayList();
    String language = locale.getLanguage();
    String country = locale.getCountry();

    // For example, bundle "health" with language "fr" and country "CA" tries
    // health_fr_CA.properties, then health_fr.properties. For English the list ends with
    // health.properties.
    if (country != null) {
      result.add(String.format("%s_%s_%s.properties", bundle, language,
          country));
    }

    result.add(String.format("%s_%s.properties", bundle, language));

    if (locale == SupportedLocale.ENGLISH) {
      // We borrow the java convention to have the bundle file with no locale
      // associated as being english by default.
      result.add(String.format("%s.properties", bundle));
    }

    return result;
  }

  private static Properties buildPropertiesFromResource(
      InputStream resource, String resourceName) {
    try {
      Properties result = new Properties();
      // The properties are read as UTF-8, not the ISO-8859-1 that Properties.load(InputStream)
      // assumes.
      result.load(new InputStreamReader(resource, Charset.forName("UTF-8")));
      return result;
    } catch (IOException e) {
      // Improbable. But wrap properly with MissingResourceException just in
      // case.
      THROTTLED_LOG.error("Could not load " + resourceName, e);
      throw new MissingResourceException(
          "Can't load properties from file " + resourceName,
          Translator.class.getName(),
          resourceName);
    }
  }

  private static String t(SupportedLocale locale, String key) {
    try {
      // this is supposed to be a constant time look up.
      Map<String, String> bundle = BUNDLES_FOR_LANGS.get(locale);

      // An empty map means nothing was loaded for that locale, so the key itself is returned as
      // the visible text.
      if (bundle == null || bundle.isEmpty()) {
        THROTTLED_LOG.debug("Translations missing for locale " + locale);
        return key;
      }

      // if in past mode, use past tense locale lookup
      String effectiveKey = key;
      // In past mode the ".past" variant is used only if this locale has it. Otherwise the plain
      // key is looked up.
      if (!isCurrentMode()) {
        String pastKey = key + ".past";
        if (bundle.containsKey(pastKey)) {
          effectiveKey = pastKey;
        }
      }

      String value = bundle.get(effectiveKey);
      if (value != null) {
        return value;
      }

      if (locale != SupportedLocale.ENGLISH) {
        THROTTLED_LOG.debug("Missing translation for " + key + " in locale "
            + locale.getCode());
        // The English fallback goes through the full lookup again, including the past-mode check.
        // English ends the recursion by returning the key.
        value = t(SupportedLocale.ENGLISH, key);
        return value;
      } else {
        THROTTLED_LOG.debug("Missing English translation for " + key);
        return key;
      }
    } catch (RuntimeException e) {
      THROTTLED_LOG.warn("Hit exception while looking up " + key, e);
      throw e;
    }
  }

  /**
   * Check whether a translation is present or not.
   * @param result
   * @return true if a translation is present.
   */
  public static boolean present(HumanizeBase.PreTranslatedResult result) {
    initializeTranslator();
    return present(result.key);
  }

  public static boolean present(String key) {
    initializeTranslator();
    return Translator.present(threadLocale.get(), key);
  }

  private static boolean present(SupportedLocale locale, String key) {
    try {
      // this is supposed to be a constant time look up.
      Map<String, String> bundle = BUNDLES_FOR_LANGS.get(locale);

      if (bundle == null || bundle.isEmpty()) {
        return false;
      }

      if (locale == SupportedLocale.ENGLISH) {
        return bundle.containsKey(key);
      }

      // The check falls back to English the same way t does, so present(key) is true exactly when
      // t(key) would not return the bare key because the entry is missing.
      return bundle.containsKey(key)
          || present(SupportedLocale.ENGLISH, key);
    } catch (RuntimeException e) {
      THROTTLED_LOG.warn("Hit exception while checking for " + key, e);
      // Unlike t, lookup failures here are swallowed and reported as absent.
      return false;
    }
  }

  private static String t(SupportedLocale locale, String key,
      Object... args) {
    try {
      String msg = t(locale, key);
      // With no arguments the text is returned as is, so quotes and braces in it are not processed
      // by MessageFormat.
      if (args != null && args.length != 0) {
        msg = MessageFormat.format(msg, args);
      }
      return msg;
    } catch (RuntimeException e) {
      THROTTLED_LOG.warn("Hit exception while looking up and formatting " +
          key, e);
      throw e;
    }
  }

  public static String t(HumanizeBase.PreTranslatedResult result) {
    if (result.args != null) {
      // The cast makes the array the varargs array itself, rather than a single argument.
      return Translator.t(result.key, result.args);
    } else {
      return Translator.t(result.key);
    }
  }

  /**
   * Translate the text.
   * @param key Case sensitive key to translate-lookup. Must not be null.
   * @return The translated text.
   */
  public static String t(String key) {
    initializeTranslator();
    return Translator.t(threadLocale.get(), key);
  }

  /**
   * Translate the text and format using java text format supported by
   * {@link MessageFormat}.
   * @param key Case sensitive key to translate-lookup. Must not be null.
   * @param args Remaining arguments are placed in the formatted string
   * @return The translated text.
   */
  public static String t(String key, Object... args) {
    initializeTranslator();
    return Translator.t(threadLocale.get(), key, args);
  }

  /**
   * Sets the current thread locale.
   * @param locale
   */
  public static void setThreadLocale(SupportedLocale locale) {
    threadLocale.set(locale);
  }

  /**
   * Sets the current locale.
   * @param locale
   */
  public static void setLocale(String locale) {
    Preconditions.checkNotNull(locale);
    SupportedLocale supportedLocale = SupportedLocale.fromString(locale);
    if (null == supportedLocale) {
      supportedLocale = SupportedLocale.ENGLISH;
    }
    setThreadLocale(supportedLocale);
  }

  /**
   * Gets the current locale for this thread.
   */
  public static SupportedLocale getThreadLocale() {
    return threadLocale.get();
  }

  /**
   * Sets the mode for the thread to be current or not (i.e. past).
   * @param mode True for current, false for past
   */
  public static void setCurrentMode(boolean mode) {
    Translator.currentMode.set(mode);
  }

  /**
   * Queries if the thread is in current mode.
   * If in current mode, uses same translation strings. Otherwise
   * uses ".past" strings.
   */
  public static boolean isCurrentMode() {
    return Translator.currentMode.get();
  }

  private static void initializeTranslator() {
    // Double-checked initialization. The first check is unsynchronized and relies on initialized
    // becoming visible to other threads.
    if (isInitialized()) {
      return;
    }
    synchronized (Translator.class) {
      if (isInitialized()) {
        return;
      }
      THROTTLED_LOG.warn(
          "Translator not Initialized. Initializing Translator with default locale.");
      // Reset first, so any partial state from a failed earlier initialization is cleared before
      // loading English defaults.
      Translator.reset();
      Translator.initializeMessages(SupportedLocale.ENGLISH);
    }
  }

  public static String t(HumanizeBase.PreTranslatedResultAndArgs resultAndArgs) {
    if (resultAndArgs.argKeys == null) {
      return t(resultAndArgs.key);
    }
    // Each argument key is translated in the thread's locale before being substituted into the
    // translated pattern.
    String[] translatedArgs = new String[resultAndArgs.argKeys.length];
    for (int i = 0; i < resultAndArgs.argKeys.length; i++) {
      translatedArgs[i] = t(resultAndArgs.argKeys[i]);
    }
    return t(resultAndArgs.key, translatedArgs);
  }
}
