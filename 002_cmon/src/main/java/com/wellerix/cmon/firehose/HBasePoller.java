/*
 * Polls one HBase service on the health-check interval and records what the cluster reports about
 * its Masters and RegionServers. The constructor picks a proxy for the CDH version. performPoll
 * reads the impersonation user from the service configuration and runs the poll as that user
 * through the proxy. Inside that action it gets a connection for hbaseConf from the proxy's object
 * factory. It passes the connection to the status object built by createPolledStatus. When getting
 * the connection or updating the status throws, any connection obtained is closed and deleted from
 * the factory, and the exception is rethrown.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CDHClientTask;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.cdh3.HbaseProxyCdh3;
import com.wellerix.cmon.firehose.cdh3u4x.HbaseProxyCdh3u4x;
import com.wellerix.cmon.firehose.cdh4.HbaseProxyCdh4;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

public class HBasePoller extends AbstractHBasePoller {

  /**
   * Assigned exactly once in the constructor; getHbaseProxy hands this same instance to the base
   * class.
   */
  private final HbaseProxy hbaseProxy;

  public HBasePoller(CMONConfiguration config,
      TimeSeriesStore<TimeSeriesCategories> tstore,
      PollingScmProxy scmProxy, CDHClientTask.CdhVersion cdhVersion, boolean pollSecurly) {
    super(config, config.getHealthCheckInterval(), tstore, scmProxy,
        cdhVersion, pollSecurly, HBasePoller.class.getSimpleName());

    // Only CDH3, CDH4 and CDH3U4X get a proxy; any other version makes construction fail, so a
    // built poller always has a non-null proxy.
    switch (cdhVersion) {
    case CDH3:
      // Secure polling is not supported for CDH3.
      Preconditions.checkState(!pollSecurly);
      // checkState throws IllegalStateException when pollSecurly is true, so the CDH3 proxy is
      // never created for secure polling.
      this.hbaseProxy = new HbaseProxyCdh3();
      break;
    case CDH4:
      this.hbaseProxy = new HbaseProxyCdh4();
      break;
    case CDH3U4X:
      this.hbaseProxy = new HbaseProxyCdh3u4x();
      break;
    default:
      throw new UnsupportedOperationException("Unsupported CDH version.");
    }
  }

  @Override
  protected HbasePolledStatus createPolledStatus(
      ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    // Returns a fresh status object seeded from the service's roles; performPoll later calls
    // update on whatever object it is given.
    return new HbaseServicePolledStatus(cluster, service);
  }

  @Override
  protected void performPoll(final ReadOnlyScmDescriptorPlus cluster,
      final ReadOnlyServiceDescriptor service,
      final HbasePolledStatus serviceStatus, final ImmutableMap<String, String> hbaseConf)
      throws IOException, InterruptedException {
    // Get the user to be impersonated while accessing this HBase service
    String userToImpersonate = cluster.getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(),
        "hbase_user_to_impersonate");

    // pollSecurely is the inherited flag; the action returns null, so the poll's only effect is
    // the mutation of serviceStatus.
    hbaseProxy.impersonateUser(userToImpersonate,
        pollSecurely).doAs(new PrivilegedExceptionAction<Object>() {
      @Override
      public Object run() throws Exception {
        HConnection connection = null;

        try {
          connection = hbaseProxy.getHbaseObjectFactory().getConnection(hbaseConf);
          serviceStatus.update(cluster, service, connection);

        } catch (Exception ex) {
          // If there are connection or rpc issue, the connection may be in some
          // unhealthy state. Closing the invalid connection to force
          // reconnection and delete this invalid connection from the cache.
          if (null != connection) {
            // Not graceful closing since connection is in some unhealthy state.
            try {
              // A failure while closing is logged through the throttled log and swallowed, so the
              // exception rethrown below is the poll's original one.
              connection.close();
            } catch (IOException e) {
              THROTTLED_LOG.error(
                  "Failed to close connection to " + service.getName(), e);
              // Ignore exception
            }
            hbaseProxy.getHbaseObjectFactory().deleteConnection(hbaseConf, true);
          }

          // Re-throw exception
          throw ex;
        }

        // No result is needed; performPoll ignores the return value of doAs.
        return null;
      }
    });
  }

  @Override
  protected HbaseProxy getHbaseProxy() {
    return hbaseProxy;
  }

}
