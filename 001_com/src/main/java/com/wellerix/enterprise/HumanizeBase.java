package com.wellerix.enterprise;

import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

/**
 * Turns values (types, codes, numbers, durations, sizes) into translation keys with their
 * arguments. {@link Translator} turns those into text.
 */
public class HumanizeBase {
  static final String SERVICE_TYPE_PREFIX = "common.service.type.";
  static final String ROLE_TYPE_PREFIX = "common.role.type.";
  static final String EVENT_SEVERITY_PREFIX = "common.event.severity.";
  static final String EVENT_CATEGORY_PREFIX = "common.event.category.";
  static final String EVENT_CODE_PREFIX = "common.event.code.";
  static final String DURATION_PREFIX = "common.duration.";
  static final String BYTES_PREFIX = "common.bytes.";
  static final String BYTES_PER_SEC_PREFIX = "common.bytesPerSec.";

  private static final int DEFAULT_PRECISION = 2;
  private static final String[] BYTE_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

  /** A translation key and the arguments to format into its text. */
  public static class PreTranslatedResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String key;
    public final Object[] args;

    public PreTranslatedResult(String key, Object... args) {
      this.key = key;
      // Empty arguments become null, so toString prints only the key.
      this.args = args == null || args.length == 0 ? null : args;
    }

    @Override
    public String toString() {
      return key + (args == null ? "" : Arrays.toString(args));
    }
  }

  /** A translation key whose arguments are translation keys themselves. */
  public static class PreTranslatedResultAndArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String key;
    public final String[] argKeys;

    public PreTranslatedResultAndArgs(String key, String... argKeys) {
      this.key = key;
      this.argKeys = argKeys;
    }

    @Override
    public String toString() {
      return key + (argKeys == null || argKeys.length == 0 ? "" : Arrays.toString(argKeys));
    }
  }

  protected HumanizeBase() {
  }

  private static String lowerCamel(String upperUnderscore) {
    // Types and codes come as UPPER_UNDERSCORE, e.g. DATA_NODE becomes dataNode.
    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, upperUnderscore);
  }

  public static PreTranslatedResult processServiceType(String serviceType) {
    return new PreTranslatedResult(SERVICE_TYPE_PREFIX + lowerCamel(serviceType));
  }

  public static PreTranslatedResult processServiceTypePlural(String serviceType) {
    return new PreTranslatedResult(SERVICE_TYPE_PREFIX + lowerCamel(serviceType) + ".plural");
  }

  public static PreTranslatedResult processRoleType(String roleType) {
    return new PreTranslatedResult(ROLE_TYPE_PREFIX + lowerCamel(roleType));
  }

  public static PreTranslatedResult processRoleTypePlural(String roleType) {
    return new PreTranslatedResult(ROLE_TYPE_PREFIX + lowerCamel(roleType) + ".plural");
  }

  /** The key of a known severity, or null for anything else. */
  public static PreTranslatedResult processEventSeverity(String severity) {
    // Unknown values give null instead of a key built from them.
    return EventSeverity.STRING_VALUES.contains(severity)
        ? new PreTranslatedResult(EVENT_SEVERITY_PREFIX + lowerCamel(severity)) : null;
  }

  /** The key of a known category, or null for anything else. */
  public static PreTranslatedResult processEventCategory(String category) {
    return EventCategory.STRING_VALUES.contains(category)
        ? new PreTranslatedResult(EVENT_CATEGORY_PREFIX + lowerCamel(category)) : null;
  }

  /** The key of a known event code, or null for anything else. */
  public static PreTranslatedResult processEventCode(String code) {
    return EventCode.STRING_VALUES.contains(code)
        ? new PreTranslatedResult(EVENT_CODE_PREFIX + lowerCamel(code)) : null;
  }

  /**
   * A duration as days, hours, minutes, seconds and milliseconds, leaving out units that are
   * zero. The key names the units shown, e.g. {@code common.duration.minutes_seconds}.
   *
   * @param approximate from an hour on, seconds and milliseconds are left out
   * @param showMillis milliseconds are shown (below an hour when approximate)
   */
  public static PreTranslatedResult processDuration(long milliseconds, boolean approximate,
      boolean showMillis, Locale locale) {
    // Negative durations are shown by their size; the sign is dropped.
    long ms = Math.abs(milliseconds);
    // Each unit is truncated, not rounded. E.g. 90061001 ms gives 1 day, 1 hour, 1 minute, 1
    // second and 1 ms.
    long[] values = {ms / 86400000L, ms / 3600000L % 24, ms / 60000L % 60, ms / 1000L % 60,
        ms % 1000};
    String[] names = {"days", "hours", "minutes", "seconds", "millis"};
    // Index into names of the smallest unit shown: 4 is millis, 3 seconds, 2 minutes.
    int smallest = showMillis ? 4 : 3;
    // E.g. 3725000 ms shows as 1 hour 2 minutes when approximate, as hours_minutes_seconds
    // otherwise.
    if (approximate && ms >= 3600000L) {
      smallest = 2;
    }
    List<String> units = Lists.newArrayList();
    List<Object> args = Lists.newArrayList();
    for (int i = 0; i <= smallest; i++) {
      // Zero units are skipped even between others: 3601000 ms gives hours_seconds.
      if (values[i] != 0) {
        units.add(names[i]);
        args.add(String.valueOf(values[i]));
      }
    }
    // Below the smallest unit shown, the result is 0 of that unit. E.g. 500 ms without millis
    // gives seconds with "0".
    if (units.isEmpty()) {
      units.add(names[smallest]);
      args.add("0");
    }
    // Arguments are plain digit strings, without grouping separators.
    return new PreTranslatedResult(DURATION_PREFIX + Joiner.on('_').join(units), args.toArray());
  }

  /** A size in bytes, in binary units; e.g. 1536 is "1.5 KiB". */
  public static PreTranslatedResult processBytes(long bytes, boolean pad, Locale locale) {
    return scaleBytes(BYTES_PREFIX, bytes, pad, locale);
  }

  public static PreTranslatedResult processBytesPerSec(long bytesPerSec, Locale locale) {
    return scaleBytes(BYTES_PER_SEC_PREFIX, bytesPerSec, false, locale);
  }

  private static PreTranslatedResult scaleBytes(String prefix, long bytes, boolean pad,
      Locale locale) {
    int unit = 0;
    double value = bytes;
    // Math.abs lets negative sizes scale like positive ones. EiB is the last unit, and a long
    // stays below 8 EiB.
    while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    // Plain bytes print as a whole number, scaled values with one decimal. 1536 gives "1.5 KiB";
    // 1024 gives "1 KiB", or "1.0 KiB" with pad.
    String number = unit == 0 ? humanizeNumber(bytes, 0, false, locale)
        : humanizeNumber(value, 1, pad, locale);
    return new PreTranslatedResult(prefix + BYTE_UNITS[unit], number);
  }

  /**
   * Two decimals, padded.
   */
  public static <T extends Number> String humanizeNumber(T number, Locale locale) {
    return humanizeNumber(number, DEFAULT_PRECISION, true, locale);
  }

  public static <T extends Number> String humanizeNumber(T number, boolean pad, Locale locale) {
    return humanizeNumber(number, DEFAULT_PRECISION, pad, locale);
  }

  public static <T extends Number> String humanizeNumber(T number, int precision, Locale locale) {
    return humanizeNumber(number, precision, true, locale);
  }

  /**
   * The number rounded half up to the given decimal places, with the locale's grouping and
   * decimal separators; without padding, trailing zero decimals are left out. Null gives "".
   */
  public static <T extends Number> String humanizeNumber(T number, int precision, boolean pad,
      Locale locale) {
    if (number == null) {
      return "";
    }
    NumberFormat format = NumberFormat.getNumberInstance(locale);
    // NumberFormat rounds half-even by default; HALF_UP makes 0.125 at two places 0.13, not 0.12.
    format.setRoundingMode(RoundingMode.HALF_UP);
    format.setMaximumFractionDigits(precision);
    // With pad, 1.5 at precision 2 prints 1.50; without, 1.5.
    format.setMinimumFractionDigits(pad ? precision : 0);
    format.setGroupingUsed(true);
    if (number instanceof Double || number instanceof Float) {
      // Round the decimal text, not the binary value: 1.11051 must round up.
      return format.format(new java.math.BigDecimal(number.toString()));
    }
    // Integral and other Number types are formatted directly.
    return format.format(number);
  }

  public static <T extends Number> String humanizePercentage(T number, Locale locale) {
    return humanizePercentage(number, DEFAULT_PRECISION, true, locale);
  }

  public static <T extends Number> String humanizePercentage(T number, boolean pad,
      Locale locale) {
    return humanizePercentage(number, DEFAULT_PRECISION, pad, locale);
  }

  public static <T extends Number> String humanizePercentage(T number, int precision,
      Locale locale) {
    return humanizePercentage(number, precision, true, locale);
  }

  public static <T extends Number> String humanizePercentage(T number, int precision,
      boolean pad, Locale locale) {
    if (number == null) {
      return "";
    }
    // The number is not multiplied by 100: 12.5 prints as 12.50% in an English locale.
    return humanizeNumber(number, precision, pad, locale) + "%";
  }

  /**
   * The instant in the default zone, formatted in a Joda style ({@code "MM"}: medium date and
   * time, {@code "-M"}: medium time only) for the locale.
   */
  public static String humanizeDateTime(Instant instant, String style, Locale locale) {
    // Reads the default zone at each call, unlike JodaUtil.TZ_DEFAULT.
    return DateTimeFormat.forStyle(style).withLocale(locale)
        .withZone(DateTimeZone.getDefault()).print(instant);
  }
}
