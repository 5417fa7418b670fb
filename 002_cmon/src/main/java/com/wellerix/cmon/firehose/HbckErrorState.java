package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.hbase.ErrorReporterMirror.ErrorCode;
import com.wellerix.cmf.cdhclient.common.hbase.HbckInfo;
import com.wellerix.cmf.cdhclient.common.hbase.TableInfo;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HbckErrorState is an immutable container for data on a particular hbck
 * output. In other words, it's a message, and particularly the error codes
 * involved, plus extracted meaning.
 */
public final class HbckErrorState {
  private final String message;
  private final ErrorCode errorCode;
  private final String table;
  private final List<String> regionList;
  
  /**
   * This logger is keyed to AbstractHBasePoller rather than this class, so its output appears
   * under that poller's name.
   */
  private static final Logger LOG = LoggerFactory.getLogger(AbstractHBasePoller.class);
  /**
   * Throttled to one message per 30 minutes, so a stream of null messages cannot flood the log.
   */
  protected static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
          Duration.standardMinutes(30));

  // Patterns used to both analyze the hbck fix messages (to determine
  // the table) and the number of regions involved (for things that are
  // region specific).
  private static final Pattern notDeployedPattern = Pattern
          .compile("Region ([{].*[}]) not deployed on any region server.");
  private static final Pattern notInMetaPattern = Pattern
      .compile("Region ([{].*[}]) not in META, but deployed on .*");
  private static final Pattern notInMetaOrDeployedPattern = Pattern
      .compile("Region ([{].*[}]) on HDFS, but not listed in META "
          + "or deployed on any region server");
  private static final Pattern notInHdfsPattern = Pattern
      .compile("Region ([{].*[}]) found in META, but not in HDFS, and "
          + "deployed on .*");
  private static final Pattern notInMetaHdfsPattern = Pattern
      .compile("Region ([{].*[}]), key=[^,]+, not on HDFS or in META but "
          + "deployed on .*");
  private static final Pattern notInHdfsOrDeployedPattern = Pattern
      .compile("Region ([{].*[}]) found in META, but not in HDFS or "
          + "deployed on any region server.");

  // Utility patterns to pull region information out of an hbck fix line.
  private static final Pattern metaPattern = Pattern
      .compile("meta => ([^, ]+)(,[^, ]*,[^, ]+),");
  private static final Pattern hdfsPattern = Pattern
      .compile("hdfs => [^,]*/([^/]+)/[^,]+,");
  private static final Pattern deployedPattern = Pattern
      .compile("deployed => .*;([^,]+),[^ ]+ ");

  /**
   * Returns null, not a state, when message is null. Only the six region-specific error codes
   * yield a table and region; every other code gets a null table and an empty region list. The
   * TableInfo and HbckInfo arguments are not read here.
   */
  public static HbckErrorState newInstance(ErrorCode errorCode, String message,
      TableInfo tableInfo, HbckInfo info1, HbckInfo info2) {
    // Checked before the constructor, so a null message gives a logged null return instead of the
    // constructor's NullPointerException.
    if (null == message) {
      THROTTLED_LOG.warn("null message");
      return null;
    }

    String table = null;
    String regionTriple = null;

    // Some error codes have a Region in the message. Use them to
    // carve out the region and the table name.
    switch (errorCode) {
      case NOT_DEPLOYED: {
        Matcher m = notDeployedPattern.matcher(message);
        // find() is used, not matches(), so surrounding text in the message is allowed. The greedy
        // braces capture from the first '{' to the last '}'.
        if (m.find()) {
          regionTriple = m.group(1);
          table = getTableFromRegionString(regionTriple);
        }
        break;
      }
      case NOT_IN_META: {
        Matcher m = notInMetaPattern.matcher(message);
        if (m.find()) {
          regionTriple = m.group(1);
          table = getTableFromRegionString(regionTriple);
        }
        break;
      }
      case NOT_IN_META_OR_DEPLOYED: {
        Matcher m = notInMetaOrDeployedPattern.matcher(message);
        if (m.find()) {
          regionTriple = m.group(1);
          table = getTableFromRegionString(regionTriple);
        }
        break;
      }
      case NOT_IN_HDFS: {
        Matcher m = notInHdfsPattern.matcher(message);
        if (m.find()) {
          regionTriple = m.group(1);
          table = getTableFromRegionString(regionTriple);
        }
        break;
      }
      case NOT_IN_META_HDFS: {
        Matcher m = notInMetaHdfsPattern.matcher(message);
        if (m.find()) {
          regionTriple = m.group(1);
          table = getTableFromRegionString(regionTriple);
        }
        break;
      }
      case NOT_IN_HDFS_OR_DEPLOYED: {
        Matcher m = notInHdfsOrDeployedPattern.matcher(message);
        if (m.find()) {
          regionTriple = m.group(1);
          table = getTableFromRegionString(regionTriple);
        }
        break;
      }
      default:
      break;
    }

    String region = null;

    // If no pattern matched, or a pattern matched but no meta part was found, table may still be
    // set from the hdfs or deployed part while regionList stays empty.
    if (null != regionTriple) {
      // We use meta as the canonical source for the region start key
      // and ID, as the region triple parts can be empty.
      Matcher m = metaPattern.matcher(regionTriple);
      if (m.find()) {
        // Groups 1 and 2 are joined into the region name. For "meta => t1,k,123," this gives
        // "t1,k,123".
        region = m.group(1) + m.group(2); // group 1 is the table.
      }
    }

    // An empty list rather than null, so callers can iterate without a null check.
    List<String> regionList = (region == null) ? ImmutableList.<String> of()
        : ImmutableList.of(region);

    return new HbckErrorState(message, errorCode, table, regionList);
  }

  /**
   * Creates a state from already extracted data.
   */
  @VisibleForTesting
  protected HbckErrorState(String message, ErrorCode errorCode, String table,
      List<String> regionList) {
    // table and regionList may be null here; only message and errorCode are required.
    Preconditions.checkNotNull(message);
    Preconditions.checkNotNull(errorCode);

    this.message = message;
    this.errorCode = errorCode;
    this.table = table;
    this.regionList = regionList;
  }

  /**
   * Convenience function for the case with a single HbckInfo.
   */
  public static HbckErrorState newInstance(ErrorCode errorCode, String message,
      TableInfo table, HbckInfo info1) {
    return newInstance(errorCode, message, table, info1, null);
  }

  /**
   * Convenience function for the case without any HbckInfo.
   */
  public static HbckErrorState newInstance(ErrorCode errorCode, String message,
      TableInfo table) {
    return newInstance(errorCode, message, table, null, null);
  }

  /**
   * Convenience function for the case with only an error code and message.
   */
  public static HbckErrorState newInstance(ErrorCode errorCode, String message) {
    return newInstance(errorCode, message, null, null, null);
  }

  public String getMessage() {
    return message;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public String getTable() {
    return table;
  }

  public List<String> getRegionList() {
    return regionList;
  }

  /**
   * Tries the sources in a fixed order, meta first, then hdfs (the path segment before the last
   * one), then deployed, and returns the first match. Returns null if none matches.
   */
  private static String getTableFromRegionString(String region) {
    Matcher m = metaPattern.matcher(region);
    if (m.find()) {
      return m.group(1);
    }
    m = hdfsPattern.matcher(region);
    if (m.find()) {
      return m.group(1);
    }
    m = deployedPattern.matcher(region);
    if (m.find()) {
      return m.group(1);
    }
    return null;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(message, errorCode, table, regionList);
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof also rejects null. Since the class is final, equality stays symmetric.
    if (!(obj instanceof HbckErrorState)) {
      return false;
    }

    HbckErrorState other = (HbckErrorState) obj;

    return Objects.equal(message, other.getMessage())
        && Objects.equal(errorCode, other.getErrorCode())
        && Objects.equal(table, other.getTable())
        && Objects.equal(regionList, other.getRegionList());
  }
}
