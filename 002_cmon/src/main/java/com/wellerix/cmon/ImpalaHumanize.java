/*
 * Turns an Impala profile counter into display text by switching on its unit. Byte counts go to a
 * binary-unit scaler. Every time unit is converted to nanoseconds and passed to one duration
 * formatter. Other units get fixed suffixes or the plain number. All number formats use
 * Locale.ROOT, so the decimal point does not depend on the JVM's default locale.
 */
package com.wellerix.cmon;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileCounter;
import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Formats the values of Impala profile counters for people: binary byte units, times from
 * nanoseconds, rates per second.
 */
public class ImpalaHumanize {
  /**
   * Index 0 is the first unit above plain bytes; values beyond the PiB range still print in PiB.
   */
  private static final String[] BYTE_UNITS = {"KiB", "MiB", "GiB", "TiB", "PiB"};

  public String humanizeCounter(ImpalaRuntimeProfileCounter counter) {
    Preconditions.checkNotNull(counter);
    TCounter c = counter.getCounter();
    long value = c.getValue();
    // Checked before the switch, because a switch on a null enum throws NullPointerException.
    if (c.getUnit() == null) {
      return Long.toString(value);
    }
    switch (c.getUnit()) {
      case BYTES:
        return humanizeBytes(value);
      case BYTES_PER_SECOND:
        return humanizeBytes(value) + "/s";
      case TIME_NS:
        return humanizeNanoseconds(value);
      case TIME_US:
        // Microseconds, milliseconds and seconds are scaled to nanoseconds, so one formatter
        // handles every time unit.
        return humanizeNanoseconds(value * 1000L);
      case TIME_MS:
        return humanizeNanoseconds(value * 1000000L);
      case TIME_S:
        return humanizeNanoseconds(value * 1000000000L);
      case DOUBLE_VALUE:
        // For this unit the long holds the raw bits of a double, not a count.
        return String.format(Locale.ROOT, "%.2f", Double.longBitsToDouble(value));
      case UNIT_PER_SECOND:
        return value + " per second";
      case CPU_TICKS:
        return value + " ticks";
      case BASIS_POINTS:
        // Hundredths of a percent: a value of 1234 prints as "12.34%".
        return String.format(Locale.ROOT, "%.2f%%", value / 100.0);
      case NONE:
        return "";
      case UNIT:
      default:
        return Long.toString(value);
    }
  }

  private static String humanizeBytes(long bytes) {
    if (Math.abs(bytes) < 1024) {
      return bytes + " B";
    }
    double v = bytes;
    // Starts at -1 so that the first division lands on KiB; 1536 gives v 1.5 and unit 0, printed
    // as "1.5 KiB".
    int unit = -1;
    while (Math.abs(v) >= 1024 && unit < BYTE_UNITS.length - 1) {
      v /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.1f %s", v, BYTE_UNITS[unit]);
  }

  /**
   * A duration in nanoseconds: "123ns", "1.500us", "12.345ms", "3s012ms", "2m5s", "1h3m".
   */
  public String humanizeNanoseconds(long ns) {
    if (ns < 1000L) {
      return ns + "ns";
    }
    if (ns < 1000000L) {
      return String.format(Locale.ROOT, "%.3fus", ns / 1000d);
    }
    if (ns < 1000000000L) {
      return String.format(Locale.ROOT, "%.3fms", ns / 1000000d);
    }
    // From one second up, only whole milliseconds count: 3,012,000,000 ns gives ms 3012 and
    // "3s012ms"; 125 s gives "2m5s".
    long ms = ns / 1000000L;
    if (ms < 60000L) {
      return String.format(Locale.ROOT, "%ds%03dms", ms / 1000, ms % 1000);
    }
    long s = ms / 1000;
    if (s < 3600L) {
      return (s / 60) + "m" + (s % 60) + "s";
    }
    return (s / 3600) + "h" + ((s % 3600) / 60) + "m";
  }
}
