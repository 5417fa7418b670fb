/*
 * Parses event attribute strings into typed values, returning null rather than throwing on empty
 * or malformed input. Region strings yield the first of three comma-separated fields, durations
 * are summed to milliseconds through a per-part parser, and file sizes become byte counts.
 */
package com.wellerix.cmf.event;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

public class EventAttributeConverters {
  public static String getTableNameFromRegionName(String region) {
    if (StringUtils.isEmpty(region)) {
      return null;
    }
    final String[] parts = region.split(",");
    // Example "t,r,1" gives "t"; split drops trailing empty fields, so "t,," has one part and
    // yields null.
    if (parts == null || parts.length != 3) {
      return null;
    }
    return parts[0];
  }

  private static Long getMsFromDurationPart(String part) {
    Preconditions.checkNotNull(part);

    final String HRS_IDENTIFIER = "hrs";
    final String MINS_IDENTIFIER = "mins";
    final String SEC_IDENTIFIER = "sec";
    final String MS_IDENTIFIER = "ms";

    try {
      // Each branch strips its unit suffix and scales the rest, e.g. "2hrs" gives 2*3600000 =
      // 7200000; any other suffix, or a non-integer number, gives null.
      if (part.endsWith(HRS_IDENTIFIER)) {
        Long number = Long.valueOf(part.substring(0, part.length() - HRS_IDENTIFIER.length()));
        return number * 60 * 60 * 1000;
      } else if (part.endsWith(MINS_IDENTIFIER)) {
        Long number = Long.valueOf(part.substring(0, part.length() - MINS_IDENTIFIER.length()));
        return number * 60 * 1000;
      } else if (part.endsWith(SEC_IDENTIFIER)) {
        Long number = Long.valueOf(part.substring(0, part.length() - SEC_IDENTIFIER.length()));
        return number * 1000;
      } else if (part.endsWith(MS_IDENTIFIER)) {
        return Long
          .valueOf(part.substring(0, part.length() - MS_IDENTIFIER.length()));
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return null;
  }

  public static Long getMsFromDuration(String duration) {
    if (StringUtils.isEmpty(duration)) {
      return null;
    }
    final String[] parts = duration.split(",");
    if (parts == null || parts.length == 0) {
      return null;
    }
    long total = 0L;

    for (String part : parts) {
      // Parts are trimmed so "1mins, 30sec" parses to 60000 + 30000 = 90000; one unparsable part
      // makes the whole result null.
      Long ms = getMsFromDurationPart(part.trim());
      if (ms == null) {
        return null;
      }
      total += ms;
    }
    return total;
  }

  public static Long getBytesFromFileSize(String fileSize) {
    if (StringUtils.isEmpty(fileSize)) {
      return null;
    }
    final String[] parts = fileSize.split(" ");
    if (parts == null || parts.length == 0) {
      return null;
    }
    // Only the first space-separated token counts, so "10k bytes" reads as "10k".
    final String size = parts[0];
    Double factor = null;
    // Suffixes are lowercase powers of 1024; "1K" gets no factor, fails to parse and gives null.
    if (size.endsWith("k")) {
      factor = 1024.0;
    } else if (size.endsWith("m")) {
      factor = 1024.0 * 1024;
    } else if (size.endsWith("g")) {
      factor = 1024.0 * 1024 * 1024;
    }
    final String numberStr = factor == null
      ? size
      : size.substring(0, size.length() - 1);
    Double number = null;
    try {
      number = Double.valueOf(numberStr);
    } catch (NumberFormatException ex) {
      return null;
    }
    if (factor == null) {
      return number.longValue();
    }
    // Fractions are truncated after scaling: "1.5k" gives 1536, "0.3k" gives 307.
    return new Double(number * factor).longValue();
  }

}
