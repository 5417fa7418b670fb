package com.wellerix.enterprise;

import com.wellerix.cmf.event.EventAttribute;

import java.util.Date;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Each humanizer falls back to the raw input when no translation is found, so unknown values come
 * back unchanged.
 */
public class MgmtHumanize extends HumanizeBase {

  /**
   * Humanize a service type string.
   */
  public static String humanizeServiceType(String serviceType) {
    HumanizeBase.PreTranslatedResult result = processServiceType(serviceType);
    // Service and role types check Translator.present, while the event humanizers below only check
    // for a null result.
    return Translator.present(result) ? Translator.t(result) : serviceType;
  }

  /**
   * Humanize a role type string.
   */
  public static String humanizeRoleType(String roleType) {
    HumanizeBase.PreTranslatedResult result = processRoleType(roleType);
    return Translator.present(result) ? Translator.t(result) : roleType;
  }

  /**
   * Humanize an event severity string.
   */
  public static String humanizeEventSeverity(String severity) {
    HumanizeBase.PreTranslatedResult result = processEventSeverity(severity);
    return result == null ? severity : Translator.t(result);
  }

  /**
   * Humanize an event category string.
   */
  public static String humanizeEventCategory(String category) {
    HumanizeBase.PreTranslatedResult result = processEventCategory(category);
    return result == null ? category : Translator.t(result);
  }

  /**
   * Humanize an event code string.
   */
  public static String humanizeEventCode(String code) {
    HumanizeBase.PreTranslatedResult result = processEventCode(code);
    return result == null ? code : Translator.t(result);
  }

  /**
   * Humanize the name of an event attribute key.
   */
  public static String humanizeEventAttributeName(String name) {
    // Names with no i18n label are shown as given.
    String i18nKey = EventAttribute.geti18nLabel(name);
    return i18nKey == null ? name : Translator.t(i18nKey);
  }

  /**
   * Only category, severity, service type, role type and event code values are translated; every
   * other attribute value is returned unchanged.
   */
  public static String humanizeEventAttributeValue(String name, String value) {
    try {
      // A null name makes valueOf throw NullPointerException and an unknown name makes it throw
      // IllegalArgumentException; both return the value as is.
      switch (EventAttribute.valueOf(name)) {
        case CATEGORY:
          return humanizeEventCategory(value);
        case SEVERITY:
          return humanizeEventSeverity(value);
        case SERVICE_TYPE:
          return humanizeServiceType(value);
        case ROLE_TYPE:
          return humanizeRoleType(value);
        case EVENTCODE:
          return humanizeEventCode(value);
        default:
          // We'll assume everything not captured in the cases above has no value translation.
          return value;
      }
    } catch (NullPointerException e) {
      return value;
    } catch (IllegalArgumentException e) {
      // Catch name is not an EventAttribute enum value
      // The given value string has no translation, so just return it.
      return value;
    }
  }

  /**
   * Use {@code prettyDurationMillis} to generate a translated description of the given {@code duration}
   */
  public static String prettyDuration(Duration duration) {
    return prettyDurationMillis(duration.getMillis());
  }

  /**
   * Pretty prints the duration in milliseconds. Thin wrapper around {@link HumanizeBase#processDuration}.
   *
   * @see HumanizeBase#processDuration processDuration for additional documentation.
   */
  public static String prettyDurationMillis(long milliseconds) {
    // Every formatter below uses the calling thread's locale, so output depends on the thread that
    // calls it.
    HumanizeBase.PreTranslatedResult result = processDuration(milliseconds, true, false, Translator.getThreadLocale().getLocale());
    return Translator.t(result);
  }

  /**
   * Generates a translated description of the given number of {@code seconds}
   */
  public static String prettyDuration(long seconds) {
    // Seconds are turned into milliseconds first; for example 90 seconds becomes 90000 ms.
    HumanizeBase.PreTranslatedResult result = processDuration(seconds * 1000L, true, false, Translator.getThreadLocale().getLocale());
    return Translator.t(result);
  }

  /**
   * Pretty prints a number of bytes.
   *
   * @return a humanized value as a String.
   */
  public static String humanizeBytes(long bytes) {
    HumanizeBase.PreTranslatedResult result = processBytes(bytes, true, Translator.getThreadLocale().getLocale());
    return Translator.t(result);
  }

  /**
   * Pretty prints a bytesPerSec.
   *
   * @return a humanized value as a String.
   */
  public static String humanizeBytesPerSec(long bytesPerSec) {
    HumanizeBase.PreTranslatedResult result = processBytesPerSec(bytesPerSec, Translator.getThreadLocale().getLocale());
    return Translator.t(result);
  }

  /**
   * Reduces multiple precision numbers to a more readable format.
   *
   * @param number a Number instance, or null.
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizeNumber(T number) {
    return HumanizeBase.humanizeNumber(number, Translator.getThreadLocale().getLocale());
  }

  /**
   * Reduces multiple precision numbers to a more readable format.
   *
   * @param number a Number instance, or null.
   * @param pad    whether whole numbers are padded with decimal places.
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizeNumber(T number, boolean pad) {
    return HumanizeBase.humanizeNumber(number, pad, Translator.getThreadLocale().getLocale());
  }

  /**
   * Reduces multiple precision numbers to a more readable format.
   *
   * @param number    a Number instance, or null.
   * @param precision number of decimal places
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizeNumber(T number, int precision) {
    return HumanizeBase.humanizeNumber(number, precision, Translator.getThreadLocale().getLocale());
  }

  /**
   * Reduces multiple precision numbers to a more readable format.
   *
   * @param number    a Number instance, or null.
   * @param precision number of decimal places
   * @param pad       whether whole numbers are padded with decimal places.
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizeNumber(T number, int precision, boolean pad) {
    return HumanizeBase.humanizeNumber(number, precision, pad, Translator.getThreadLocale().getLocale());
  }

  /**
   * Returns a String representation of a Number as a percentage.
   *
   * @param number a Number instance, or null.
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizePercentage(T number) {
    return HumanizeBase.humanizePercentage(number, Translator.getThreadLocale().getLocale());
  }

  /**
   * Returns a String representation of a Number as a percentage.
   *
   * @param number a Number instance, or null.
   * @param pad    whether whole numbers are padded with decimal places.
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizePercentage(T number, boolean pad) {
    return HumanizeBase.humanizePercentage(number, pad, Translator.getThreadLocale().getLocale());
  }

  /**
   * Returns a String representation of a Number as a percentage.
   *
   * @param number    a Number instance, or null.
   * @param precision number of decimal places
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizePercentage(T number, int precision) {
    return HumanizeBase.humanizePercentage(number, precision, Translator.getThreadLocale().getLocale());
  }

  /**
   * Returns a String representation of a Number as a percentage.
   *
   * @param number    a Number instance, or null.
   * @param precision number of decimal places
   * @param pad       whether whole numbers are padded with decimal places.
   *
   * @return A rounded, readable String representation of the value.
   */
  public static <T extends Number> String humanizePercentage(T number, int precision, boolean pad) {
    return HumanizeBase.humanizePercentage(number, precision, pad, Translator.getThreadLocale().getLocale());
  }

  /**
   * Returns a String representation of the time of day in medium format.
   *
   * @param timestamp  a Date instance
   *
   * @return A useful String representation of the time, or an empty string if timestamp is null
   */
  public static String humanizeTimeMedium(Date timestamp) {
    if (timestamp == null) {
      return "";
    }
    // "-M" is a Joda style code: no date part, medium time part.
    return humanizeDateTime(new Instant(timestamp.getTime()), "-M", Translator.getThreadLocale().getLocale());
  }

  /**
   * Returns a String representation of a Date/Time in medium format.
   *
   * @param timestamp a Date instance
   *
   * @return A useful String representation of the date/time, or an empty string if timestamp is null
   */
  public static String humanizeDateTimeMedium(Date timestamp) {
    if (timestamp == null) {
      return "";
    }
    // "MM" asks for medium date and medium time.
    return humanizeDateTime(new Instant(timestamp.getTime()), "MM", Translator.getThreadLocale().getLocale());
  }
}
