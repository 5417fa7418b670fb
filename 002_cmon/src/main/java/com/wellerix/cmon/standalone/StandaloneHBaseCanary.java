/*
 * Runs HBaseRegionHealthCanaryPoller once from the command line. main hands control to the
 * inherited run, which parses the options and builds the SCM proxy. run then calls
 * createHBasePoller, which wraps the canary in a subclass whose enable check is forced on, and
 * runs that poller once on an executor.
 */
package com.wellerix.cmon.standalone;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.firehose.AbstractHBasePoller;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HBaseRegionHealthCanaryPoller;
import com.wellerix.cmon.tstore.TimeSeriesStore;

/**
 * Allows running HBaseRegionHealthCanaryPoller as a standalone process
 */
public class StandaloneHBaseCanary
  extends StandaloneHBasePoller {

  public static void main(String[] args) throws Exception {
    StandaloneHBaseCanary standaloneCanary = new StandaloneHBaseCanary();
    // run parses args before createHBasePoller is called, so the CDH version and secure flag
    // passed on come from the command line or the defaults.
    standaloneCanary.run(args);
  }

  @Override
  protected AbstractHBasePoller createHBasePoller(CMONConfiguration cmonConf,
    TimeSeriesStore tstore, PollingScmProxy scmProxy,
    CdhVersion cdhVersion, boolean pollSecurely,
    EventStorePublishAPI eventPublisher) {
    // All arguments pass straight through; run supplies the dummy store and the console publisher.
    return new StandaloneHBaseCanaryPoller(cmonConf, tstore, scmProxy,
      cdhVersion, pollSecurely, eventPublisher);
  }

  public static class StandaloneHBaseCanaryPoller extends
    HBaseRegionHealthCanaryPoller {

    public StandaloneHBaseCanaryPoller(CMONConfiguration config,
      TimeSeriesStore tstore, PollingScmProxy scmProxy,
      CdhVersion cdhVersion, boolean pollSecurely,
      EventStorePublishAPI eventPublisher) {
      super(config, tstore, scmProxy, cdhVersion, pollSecurely, eventPublisher);
    }

    @Override
    protected boolean isPollerEnabled(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
      // True for any cluster and service, so the canary's own enable check is bypassed.
      return true;
    }
  }
}
