package com.wellerix.enterprise.config;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.ImmutableReleaseRangeMap;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.Range;

/**
 * The default client configuration overrides ({@code smon_client_config_overrides}) that the
 * service monitor applies over a service's client configuration, by CDH release: its polling
 * clients give up quickly instead of retrying, and its canary files are readable by all.
 */
public class SMONClientConfigOverrides {
  /**
   * Hadoop configuration XML, one property per line: 3000 ms socket read and write timeouts, one
   * connect retry, and umask 000 so created files are open to all.
   */
  static final String HDFS_OVERRIDES =
      "<property><name>dfs.socket.timeout</name><value>3000</value></property>\n"
      + "<property><name>dfs.datanode.socket.write.timeout</name><value>3000</value></property>\n"
      + "<property><name>ipc.client.connect.max.retries</name><value>1</value></property>\n"
      + "<property><name>fs.permissions.umask-mode</name><value>000</value></property>";

  private SMONClientConfigOverrides() {
  }

  /** The overrides of the subject's service, by release; empty for other subjects. */
  public static ReleaseRangeMap<String> getDefaultOverridesForSubject(SubjectType subjectType) {
    // Only HDFS subjects get overrides, in one range from CDH 4.0.0 with no upper bound.
    if (MonitoringTypes.HDFS_SUBJECT_TYPE.equals(subjectType)) {
      return ReleaseRangeMap.of(Range.<Release>atLeast(CdhReleases.CDH4_0_0), HDFS_OVERRIDES);
    }
    return ImmutableReleaseRangeMap.of();
  }
}
