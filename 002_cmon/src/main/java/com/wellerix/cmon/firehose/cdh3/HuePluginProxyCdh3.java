/*
 * Builds the Hue plugin job client for a single CDH3 JobTracker, taking the factory from
 * CDH3ClientTask rather than from a CdhContext. The host, the Hue plugin port and the user to
 * impersonate come from the AmonJobTrackerInfo, and the connection timeout comes from the
 * configured poller timeout. The high-availability variant is rejected outright.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmon.firehose.AmonJobTrackerInfo;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HuePluginProxy;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

public class HuePluginProxyCdh3 implements HuePluginProxy {

  @Override
  public HueJobClient getJobClient(final AmonJobTrackerInfo jtInfo, final CMONConfiguration config)
      throws IOException, InterruptedException {
    final CdhHadoopObjectFactory factory = CDH3ClientTask.getFactory();

    // When security is enabled, the secure client is created inside doAs of the factory's current
    // user, so the connection is opened under that identity rather than under whatever identity
    // the caller has.
    if (jtInfo.isSecurityEnabled()) {
      return factory.getCurrentUser().doAs(new PrivilegedExceptionAction<HueJobClient>() {
        @Override
        public HueJobClient run() throws IOException {
          return factory.getHueJobClientSecure(
              new HueJobClientConnectionInfo(jtInfo.getJobtrackerHostname(),
                  jtInfo.getJobtrackerHuePluginPort(),
                  (int) config.getJobTrackerPollerTimeout().getMillis(),
                  jtInfo.getUserToImpersonate()));
        }
      });
    }

    // Non-secure path: the same connection info is built, and the poller timeout Duration is read
    // as milliseconds and narrowed to int, e.g. 30 seconds gives 30000.
    return factory.getHueJobClient(
        new HueJobClientConnectionInfo(jtInfo.getJobtrackerHostname(),
            jtInfo.getJobtrackerHuePluginPort(),
            (int) config.getJobTrackerPollerTimeout().getMillis(),
            jtInfo.getUserToImpersonate()));
  }

  @Override
  public HueJobClient getHAJobClient(Collection<AmonJobTrackerInfo> jtInfos,
                                     CMONConfiguration config,
                                     boolean isSecurityEnabled) throws IOException, InterruptedException {
    // Always throws, whatever the arguments, so callers must not ask for an HA client against
    // CDH3.
    throw new UnsupportedOperationException("HA JobClient not available for CDH3");
  }
}
