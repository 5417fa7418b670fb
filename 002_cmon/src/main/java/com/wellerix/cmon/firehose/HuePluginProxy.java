/*
 * Creates Hue job clients for one JobTracker or for a set of JobTrackers through the Hadoop object
 * factory of the current CdhContext. Each tracker is described by a HueJobClientConnectionInfo
 * built from its hostname, Hue plugin port, user to impersonate, and the configured poller timeout
 * in milliseconds. When security is on, the client is created inside the factory's current user's
 * doAs, so it is built under that user's credentials; otherwise it is created directly.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

public class HuePluginProxy {

  /**
   * Security is decided by the tracker's own isSecurityEnabled flag.
   */
  public HueJobClient getJobClient(final AmonJobTrackerInfo jtInfo,
      final CMONConfiguration config) throws IOException, InterruptedException {
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    if (jtInfo.isSecurityEnabled()) {
      return factory.getCurrentUser().doAs(new PrivilegedExceptionAction<HueJobClient>() {
        @Override
        public HueJobClient run() throws IOException {
          // The poller timeout is cast from long millis to int, so 30 seconds becomes 30000.
          return factory.getHueJobClientSecure(new HueJobClientConnectionInfo(
              jtInfo.getJobtrackerHostname(), jtInfo.getJobtrackerHuePluginPort(),
              (int) config.getJobTrackerPollerTimeout().getMillis(),
              jtInfo.getUserToImpersonate()));
        }
      });
    } else {
      return factory.getHueJobClient(new HueJobClientConnectionInfo(
          jtInfo.getJobtrackerHostname(), jtInfo.getJobtrackerHuePluginPort(),
          (int) config.getJobTrackerPollerTimeout().getMillis(),
          jtInfo.getUserToImpersonate()));
    }
  }

  /** Returns a client for implementations with multiple JobTrackers configured. */
  public HueJobClient getHAJobClient(Collection<AmonJobTrackerInfo> jtInfos,
      final CMONConfiguration config, boolean isSecurityEnabled) throws IOException, InterruptedException {
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    // A set, so connection infos that are equal under HueJobClientConnectionInfo's equals are
    // passed once.
    final Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos = Sets.newHashSet();
    for (AmonJobTrackerInfo jtInfo : jtInfos) {
      hueJobClientConnectionInfos.add(new HueJobClientConnectionInfo(
          jtInfo.getJobtrackerHostname(), jtInfo.getJobtrackerHuePluginPort(),
          (int) config.getJobTrackerPollerTimeout().getMillis(),
          jtInfo.getUserToImpersonate()));
    }

    // Unlike getJobClient, security comes from the caller's flag, not from each tracker's info.
    if (isSecurityEnabled) {
      return factory.getCurrentUser().doAs(new PrivilegedExceptionAction<HueJobClient>() {
        @Override
        public HueJobClient run() throws IOException {
          return factory.getHueHAJobClientSecure(hueJobClientConnectionInfos);
        }
      });
    } else {
      return factory.getHueHAJobClient(hueJobClientConnectionInfos);
    }
  }

}
