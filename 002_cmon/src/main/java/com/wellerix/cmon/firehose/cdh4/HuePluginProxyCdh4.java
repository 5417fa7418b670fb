/*
 * Builds Hue plugin job clients for CDH4 JobTrackers by turning tracker descriptions into
 * connection infos and handing them to the CDH4 client factory. Each connection info carries the
 * tracker host, its Hue plugin port, the poller timeout in milliseconds and the user to
 * impersonate. When security is on, the factory call runs inside the current user's doAs, so the
 * secure client is created under that user's credentials. The single-tracker path reads the
 * security flag from the tracker info, while the HA path takes it as a parameter.
 */
package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmon.firehose.AmonJobTrackerInfo;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HuePluginProxy;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

public class HuePluginProxyCdh4 implements HuePluginProxy {

    /**
     * The security choice is made per tracker through jtInfo, and both branches build the same
     * connection info and differ only in the factory method and the doAs wrapper.
     */
    @Override
    public HueJobClient getJobClient(final AmonJobTrackerInfo jtInfo,
            final CMONConfiguration config) throws IOException,
            InterruptedException {
        final CdhHadoopObjectFactory factory = CDH4ClientTask.getFactory();

        if (jtInfo.isSecurityEnabled()) {
            return factory
                    .getCurrentUser().doAs(new PrivilegedExceptionAction<HueJobClient>() {
                @Override
                public HueJobClient run() throws IOException {
                    return factory
                            .getHueJobClientSecure(new HueJobClientConnectionInfo(jtInfo
                                    .getJobtrackerHostname(), jtInfo.getJobtrackerHuePluginPort(),
                                    (int) config.getJobTrackerPollerTimeout().getMillis(), jtInfo
                                    .getUserToImpersonate()));
                }
            });
        } else {
            return factory
                    .getHueJobClient(new HueJobClientConnectionInfo(jtInfo
                            .getJobtrackerHostname(), jtInfo.getJobtrackerHuePluginPort(),
                            (int) config.getJobTrackerPollerTimeout().getMillis(), jtInfo
                            .getUserToImpersonate()));
        }
    }

    /**
     * One flag governs every tracker in the collection, so all trackers are reached either
     * securely or not, never a mix.
     */
    @Override
    public HueJobClient getHAJobClient(Collection<AmonJobTrackerInfo> jtInfos,
            final CMONConfiguration config, boolean isSecurityEnabled)
            throws IOException, InterruptedException {
        final CdhHadoopObjectFactory factory = CDH4ClientTask.getFactory();

        // A HashSet holds the infos, so entries that compare equal are kept only once.
        Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos = Sets.newHashSet();
        for (AmonJobTrackerInfo jtInfo : jtInfos) {
            hueJobClientConnectionInfos.add(new HueJobClientConnectionInfo(jtInfo.getJobtrackerHostname(),
                jtInfo.getJobtrackerHuePluginPort(),
                (int)config.getJobTrackerPollerTimeout().getMillis(),
                jtInfo.getUserToImpersonate()));
        }

        // The anonymous class below reads this final alias of the same set.
        final Collection<HueJobClientConnectionInfo> finalHueJobClientConnectionInfos = hueJobClientConnectionInfos;

        if (isSecurityEnabled) {
            // Exceptions thrown inside run, and InterruptedException from doAs, propagate to the
            // caller.
            return factory.getCurrentUser().doAs(new PrivilegedExceptionAction<HueJobClient>() {
                @Override
                public HueJobClient run() throws IOException {
                    return factory.getHueHAJobClientSecure(finalHueJobClientConnectionInfos);
                }
            });
        } else {
            return factory.getHueHAJobClient(hueJobClientConnectionInfos);
        }
    }
}
