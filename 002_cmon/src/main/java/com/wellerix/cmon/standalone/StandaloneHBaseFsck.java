/*
 * Runs HBaseFsckPoller once from the command line. It follows the same inherited run flow as the
 * canary runner. It also carries the hbck-check-hdfs option into the poller: the base class's
 * parse sets hbckCheckHdfs, createHBasePoller copies it into the poller, and the poller answers
 * every HDFS-check query with that one value.
 */
package com.wellerix.cmon.standalone;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.firehose.AbstractHBasePoller;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HBaseFsckPoller;
import com.wellerix.cmon.tstore.TimeSeriesStore;

/**
 * Allows running HBaseFsckPoller as a standalone process
 */
public class StandaloneHBaseFsck
  extends StandaloneHBasePoller {

  public static void main(String[] args) throws Exception {
    StandaloneHBaseFsck standaloneFsck = new StandaloneHBaseFsck();
    // run parses the options before calling createHBasePoller, which is what makes hbckCheckHdfs
    // hold the command-line value when it is read below.
    standaloneFsck.run(args);
  }

  @Override
  protected AbstractHBasePoller createHBasePoller(CMONConfiguration cmonConf,
    TimeSeriesStore tstore, PollingScmProxy scmProxy,
    CdhVersion cdhVersion, boolean pollSecurely,
    EventStorePublishAPI eventPublisher) {
    // hbckCheckHdfs is the protected field parse sets. Building the poller before parse runs would
    // always pass its default, false.
    return new StandaloneHBaseFsckPoller(cmonConf, tstore, scmProxy, cdhVersion,
      pollSecurely, eventPublisher, hbckCheckHdfs);
  }

  public static class StandaloneHBaseFsckPoller extends HBaseFsckPoller {

    /**
     * Copied once at construction; later changes to the runner's field do not reach this poller.
     */
    private final boolean hbckCheckHdfs;

    public StandaloneHBaseFsckPoller(CMONConfiguration config,
      TimeSeriesStore tstore, PollingScmProxy scmProxy,
      CdhVersion cdhVersion, boolean pollSecurely,
      EventStorePublishAPI eventPublisher, boolean hbckCheckHdfs) {
      super(config, tstore, scmProxy, cdhVersion, pollSecurely, eventPublisher);
      this.hbckCheckHdfs = hbckCheckHdfs;
    }

    @Override
    protected boolean isPollerEnabled(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service) {
      // True for any cluster and service, so the fsck poller's own enable check is bypassed.
      return true;
    }

    @Override
    protected boolean isCheckHdfsEnabled(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service) {
      // The same answer for every descriptor and service: true only when --hbck-check-hdfs was
      // given.
      return hbckCheckHdfs;
    }
  }

}
