package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.enterprise.JodaUtil;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class HdfsPollingUtilities {
  /*
   * Prefix of the canary file names.
   */
  public static final String CANARY_FILE_NAME_PREFIX = ".canary_file_";

  /**
   * Look at start timestamp for the namenode. Is it after our configured
   * tolerance time from now?
   */
  public static boolean inStartupTolerance(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor nameNode) {
    // -1 means the start time is unknown.
    if (nameNode.getStartTimeMs() == -1) {
      return false; // if START_TIME unknown, assume not in tolerance
    }

    Instant start = new Instant(nameNode.getStartTimeMs());

    // The tolerance config is read in minutes, per NameNode role, with a default when it is unset.
    Duration tolerance = Duration.standardMinutes(cluster.safeGetLong(nameNode,
      HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_NAME,
      HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_DEFAULT));

    // True when the start time is later than now minus the tolerance. With a 5-minute tolerance, a
    // NameNode started 3 minutes ago is still in tolerance.
    if (start.isAfter(new Instant().minus(tolerance))) {
      return true;
    }

    return false;
  }

  /**
   * Helper to independently get the test path.
   */
  public static String getCanaryTestPath(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    String directory = cluster.getConfigForService(service.getName(),
      service.getServiceType(), service.getServiceVersion(),
      "firehose_hdfs_canary_directory",
      "/tmp/.cloudera_health_monitoring_canary_files");
    StringBuilder sb = new StringBuilder();

    sb.append(directory);
    // Adds a separator only when missing, so "/tmp" and "/tmp/" both give
    // "/tmp/.canary_file_<time>".
    if (!directory.endsWith("/")) {
      sb.append("/");
    }

    // The name carries the current time, so each call yields a new path. Calls within the same
    // formatter tick can collide.
    sb.append(CANARY_FILE_NAME_PREFIX).append(
      JodaUtil.FORMATTER_NO_SPACE.print(new Instant()));

    return sb.toString();
  }

  /**
   * The permissions to use for the canary test file.
   */
  public static String getCanaryTestPathPermissions(
      ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    return cluster.getConfigForService(service.getName(),
      service.getServiceType(), service.getServiceVersion(),
      "firehose_hdfs_canary_directory_permissions",
      "-rwxrwxrwx");
  }

  /**
   * Whether the canary health check is enabled for the service.
   */
  public static boolean isCanaryEnabled(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    // Boolean.valueOf is false for null or for any value other than a case-insensitive "true", so
    // an unset config means disabled.
    return Boolean.valueOf(cluster.getConfigForService(service.getName(),
      service.getServiceType(), service.getServiceVersion(),
      HdfsThresholdConstants.HDFS_CANARY_HEALTH_ENABLED_NAME));
  }

  /*
   * Whether the service uses Kerberos authentication.
   */
  public static boolean serviceIsSecured(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
    // Only the exact lowercase string "kerberos" counts as secured; null or any other value gives
    // false.
    return "kerberos".equals(cluster.getConfigForService(service.getName(), service.getServiceType(),
          service.getServiceVersion(), "hadoop_security_authentication"));
  }
}
