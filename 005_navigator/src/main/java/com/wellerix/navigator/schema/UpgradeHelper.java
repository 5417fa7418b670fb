package com.wellerix.navigator.schema;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeHelper {

  /**
   * Returns a suffix (that would be included within the large index name)
   * based on the partition table name and its partition suffix.
   * @param partitionSuffixPattern is the regexp pattern of the partition.
   * @param partitionTableName is the name of the partition hierarchy table
   * @return a suffix containing partitions.
   */
  public static final String getIndexNameSuffix(
      Pattern partitionSuffixPattern, String partitionTableName) {
    // Upper-casing lets lower-case names returned by PostgreSQL match the upper-case pattern.
    Matcher matcher =
        partitionSuffixPattern.matcher(partitionTableName.toUpperCase());
    // build the suffix for index
    StringBuilder sb = new StringBuilder();
    // A name that does not match gives an empty suffix.
    if (matcher.matches()) {
      sb.append(matcher.group(1)); // year
      sb.append(matcher.group(2)); // month
      // if table partition contains day, hour or minute, then append.
      // This results in day, hour, minute based partitions
      if ((matcher.group(4)) != null) {
        sb.append(matcher.group(4));
      } else {
        return sb.toString();
      }
      if ((matcher.group(6)) != null) {
        sb.append(matcher.group(6));
      } else {
        return sb.toString();
      }
      if ((matcher.group(8)) != null) {
        sb.append(matcher.group(8));
      } else {
        return sb.toString();
      }
    }
    return sb.toString();
  }
}
