package com.wellerix.enterprise;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shared Joda time zone and formatters.
 */
public class JodaUtil {
  /** The zone of this process, used to print times and to name time partitions. */
  public static final DateTimeZone TZ_DEFAULT = DateTimeZone.getDefault();

  /** Human-readable time stamp, for status pages and log messages. */
  public static final DateTimeFormatter FORMATTER =
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS z").withZone(TZ_DEFAULT);

  /** Time stamp without spaces or colons, for file names. */
  public static final DateTimeFormatter FORMATTER_NO_SPACE =
      DateTimeFormat.forPattern("yyyy_MM_dd-HH_mm_ss_SSS").withZone(TZ_DEFAULT);

  /**
   * Only static members. TZ_DEFAULT is read once at class load, so later changes of the default
   * zone never reach these formatters.
   */
  private JodaUtil() {
  }
}
