package com.wellerix.enterprise;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/** Canonical places for holding the mapping between supported locales and local-specific information. */
public enum SupportedLocale {
  /**
   * The first field is both the lookup key for fromString and the source of the Java Locale; the
   * last is the hyphenated language tag.
   */
  ENGLISH("en", "English", "en"),
  GERMAN("de", "Deutsch", "de"),
  SPANISH("es", "Español", "es"),
  FRENCH("fr", "Français", "fr"),
  PORTUGUESE("pt_PT", "Português", "pt-PT"),
  PORTUGUESE_BR("pt_BR", "Português do Brasil", "pt-BR"),
  JAPANESE("ja", "日本語", "ja"),
  KOREAN("ko", "한국어", "ko"),
  SIMPLIFIED_CHINESE("zh_CN", "简体中文", "zh-CN");

  private final String displayLanguage;
  private final String code;
  private final Locale locale;
  private final String languageTag;

  SupportedLocale(String code, String displayLanguage, String languageTag) {
    // A code such as "pt_BR" splits into language "pt" and country "BR"; "de" has no underscore
    // and yields a language-only locale.
    String[] localeParts = code.split("_");
    if (localeParts.length > 1) {
      this.locale = new Locale(localeParts[0], localeParts[1]);
    } else {
      this.locale = new Locale(code);
    }
    this.displayLanguage = displayLanguage;
    this.code = code;
    this.languageTag = languageTag;
  }

  /** @return Get the official Java locale. */
  public Locale getLocale() {
    return locale;
  }

  /** @return A ISO-639 lowercase two-letter language code. */
  public String getLanguage() {
    return locale.getLanguage();
  }

  /** @return An ISO-3166 uppercase two-letter country code, or an empty string if the language does not require one. */
  public String getCountry() {
    return locale.getCountry();
  }

  /** @return A user-visible string in the native language appropriate for this install, e.g., "日本語". */
  public String getDisplayLanguage() {
    return displayLanguage;
  }

  /** @return The locale code this constant was defined with, e.g., "zh_CN". */
  public String getCode() {
    return code;
  }

  /** @return The language tag of this locale, e.g., "zh-CN". */
  public String getLanguageTag() {
    return languageTag;
  }

  @Override
  public String toString() {
    return locale.toString();
  }

  private static final ImmutableMap<String, SupportedLocale> LANGS_TO_SUPPORTED_LOCALES;
  static {
    ImmutableMap.Builder<String, SupportedLocale> builder = new ImmutableMap.Builder<String, SupportedLocale>();
    // ImmutableMap.Builder throws on a duplicate key when built, so every code must be unique or
    // class loading fails.
    for (SupportedLocale locale : SupportedLocale.values()) {
      builder.put(locale.getCode(), locale);
    }
    LANGS_TO_SUPPORTED_LOCALES = builder.build();
  }

  /**
   * Returns the {@code SupportedLocale} corresponding to a passed-in string.
   *
   * @param str String representation of the desired locale name, e.g. "zh_CN"
   * @return A matching {@code SupportedLocale}, or {@code null} if none exists.
   */
  public static SupportedLocale fromString(String str) {
    // The match is exact and case-sensitive: "zh_CN" is found, "zh-CN" and "zh_cn" are not. A null
    // argument also yields no match.
    return LANGS_TO_SUPPORTED_LOCALES.get(str);
  }

  /**
   * Returns the {@code SupportedLocale} corresponding to a passed-in
   * {@code Locale}.
   *
   * @param l The {@code Locale} whose equivalent {@code SupportedLocale} is
   *     being asked for.
   * @return A {@code SupportedLocale} matching the passed-in locale, or
   *     {@code null} if one does not exist.
   */
  public static SupportedLocale fromLocale(Locale l) {
    if (l == null) {
      return null;
    }

    // The bare language is tried first, so "fr_CA" maps to FRENCH and any "de" locale to GERMAN.
    String key = l.getLanguage();
    SupportedLocale result = LANGS_TO_SUPPORTED_LOCALES.get(key);
    if (result != null) {
      return result;
    }

    // Only then is language plus country tried, which is how "pt_BR" and "zh_CN" are found. "pt"
    // alone or "zh_TW" still give null.
    key += "_" + l.getCountry();
    return LANGS_TO_SUPPORTED_LOCALES.get(key);
  }

  /**
    * Returns the {@code SupportedLocale} corresponding to the host's default locale.
    *
    * @return The {@code SupportedLocale} corresponding to the JVM's locale, if it
    *     is supported by the UI, {@code SupportedLocale.ENGLISH} otherwise.
    */
  public static SupportedLocale getDefault() {
    // Default locale configured on a given host.
    Locale locale = Locale.getDefault();
    SupportedLocale supportedLocale = SupportedLocale.fromLocale(locale);
    if (supportedLocale != null) {
      return supportedLocale;
    }
    // Any host locale that matches no constant falls back to English rather than null.
    return SupportedLocale.ENGLISH;
  }
}
