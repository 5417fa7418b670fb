/*
 * Runs HBase work over a connection held by an HBaseConnectionManager, which is reused across runs
 * instead of being opened and closed per run. Each run stamps pollingStart, asks the manager for a
 * connection, passing whether new client state was created, and calls the subclass doWork with the
 * client config as a string map plus that connection. The connection is closed only when the work
 * fails. getHTable chooses how a table is opened from the service version.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.hbase.HBaseConnectionManager;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Firehose abstract work definition for hbase that uses client configs
 * and handles bad configs.
 *
 */
public abstract class AbstractHConnectionClientTask
  extends AbstractCdhWorkUsingClientConfigs<Void> {

  private static final Logger LOG =
    LoggerFactory.getLogger(AbstractHConnectionClientTask.class);

  protected final ReadOnlyScmDescriptorPlus descriptor;
  protected final ReadOnlyServiceDescriptor service;
  protected final CMONConfiguration config;
  protected final TimeSeriesStore tstore;
  /**
   * Set at the start of each run, before the connection is fetched, so subclasses can read when
   * the current poll began; null until the first run.
   */
  protected Instant pollingStart;
  private final HBaseConnectionManager connectionManager;

  protected AbstractHConnectionClientTask(
    ReadOnlyScmDescriptorPlus descriptor,
    ReadOnlyServiceDescriptor service,
    CMONConfiguration config,
    TimeSeriesStore tstore,
    HBaseConnectionManager connectionManager) {

    super(service);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(connectionManager);
    this.descriptor = descriptor;
    this.service = service;
    this.config = config;
    this.tstore = tstore;
    this.connectionManager = connectionManager;
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
  }

  public abstract void doWork(ImmutableMap<String, String> hadoopConf,
                              HConnection connection) throws Exception;

  @Override
  public Void doWorkWithClientConfig(FirehoseClientConfiguration hadoopConf,
                                     boolean isNewClientState)
    throws Exception {

    HConnection connection = null;
    ImmutableMap<String, String> hbaseConf = hadoopConf.asStringMap();
    try {
      this.pollingStart = Instant.now();
      connection = connectionManager.getConnection(hadoopConf, isNewClientState);
      doWork(hbaseConf, connection);
      return null;
    } catch (Exception ex) {
      // If getConnection itself threw, connection is still null and nothing is closed; otherwise
      // the manager closes its connection, and a failure while closing is only logged so that the
      // original exception is the one rethrown.
      if (null != connection) {
        LOG.info("Closing connection due to exception", ex);
        try {
          connectionManager.closeConnection();
        } catch (Exception e) {
          LOG.warn("Failed to close connection to " + service.getName(), e);
        }
      }
      throw ex;
    }
    // no finally/close block, as we want to be using the connections between tasks
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    return this.descriptor.getUserToImpersonateForService(service.getName());
  }

  protected final HTable getHTable(HTableDescriptor tableDesc,
                                   CdhHbaseObjectFactory factory,
                                   ImmutableMap<String, String> conf,
                                   HConnection conn)
    throws IOException {

    // Services below CDH6_0_0 get the table from the object factory using the config map; newer
    // ones take it from the shared connection, e.g. a release equal to CDH6_0_0 is not lessThan it
    // and so uses conn.getTable.
    return service.getServiceVersion().lessThan(CdhReleases.CDH6_0_0)
           ? factory.createTable(conf, tableDesc.getName())
           : conn.getTable(tableDesc.getName());
  }

}
