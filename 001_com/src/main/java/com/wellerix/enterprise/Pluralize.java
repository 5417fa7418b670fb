package com.wellerix.enterprise;

/**
 * Utility class to provide plural forms for different locales.
 */
public class Pluralize {
  /**
   * Returns true if the unit, when displayed in a message, should be rendered
   * in the plural form.
   */
  public static boolean isPlural(SupportedLocale locale, int number) {
    // For French the singular form is used with 0 and 1
    switch (locale) {
    // Singular covers 0 and 1 only; any negative number takes the plural, so -1 is plural here.
    case FRENCH:
      return number < 0 || number > 1;
    case SIMPLIFIED_CHINESE:
    case JAPANESE:
      // These locales have no plural form, so the result is false for every number.
      return false;
    default:
      return number != 1;
    }
  }
}
