/*
 * Shared setup for tests of tasks built on AbstractHConnectionClientTask. setUp spies a fresh
 * descriptor for the my_hbase service and wires a chain of mocks: the connection manager returns
 * connectionMock for any configuration and flag, and connectionMock returns the admin mock.
 * Subclasses pass a factory to testHandleNewClientState, which runs new tasks through four doWork
 * calls that vary the handleNewClientState flag and the new-configuration flag.
 */
package com.wellerix.cmon.firehose.polling.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.joda.time.Instant;
import org.junit.Before;
import org.mockito.Mockito;

public class HConnectionClientTaskTestBase extends KaiserTestBase {

  /**
   * Named so call sites can write !HANDLE_NEW_CLIENT_STATE for the false case.
   */
  protected static final boolean HANDLE_NEW_CLIENT_STATE = true;

  protected ServiceDescriptor service;
  protected ScmDescriptor descriptorSpy;
  protected ReadOnlyScmDescriptorPlus plusDescriptorSpy;
  protected CMONConfiguration configSpy;
  protected FirehoseClientConfiguration hadoopConfMock;

  protected Instant now;
  protected HConnection connectionMock;
  protected HBaseAdmin admin;
  protected HBaseConnectionManager connMgr;

  @Before
  public void setUp() throws IOException {
    descriptorSpy = Mockito.spy(createScmDescriptor());
    plusDescriptorSpy = Mockito.spy(new ReadOnlyScmDescriptorPlus(descriptorSpy));
    service = descriptorSpy.getServices().get("my_hbase");
    configSpy = Mockito.spy(CMONConfiguration.getSingleton());

    hadoopConfMock = Mockito.mock(FirehoseClientConfiguration.class);
    // The configuration returns an empty string map; testHandleNewClientState gives its second
    // configuration mock the same contents.
    Mockito.doReturn(ImmutableMap.of()).when(hadoopConfMock).asStringMap();

    connectionMock = Mockito.mock(HConnection.class);
    admin = Mockito.mock(HBaseAdmin.class);
    connMgr = Mockito.mock(HBaseConnectionManager.class);
    Mockito.doReturn(connectionMock).when(connMgr).getConnection(
        Mockito.any(FirehoseClientConfiguration.class), Mockito.anyBoolean());
    Mockito.doReturn(admin).when(connectionMock).getAdmin();
    // Captured once per test, so every use within a test sees the same instant.
    now = Instant.now();
  }

  /**
   * Lets subclasses build a fresh task for each step with the given flag, wired to whichever mocks
   * they choose.
   */
  protected interface HConnectionTaskFactory {
    AbstractHConnectionClientTask newTask(boolean handleNewClientState);
  }

  /**
   * This method makes no assertions, so it fails only if doWork throws; checking what happened to
   * connMgr or connectionMock is left to the caller.
   */
  protected void testHandleNewClientState(HConnectionTaskFactory factory)
    throws Exception {

    final boolean NEW_CONFIG = true;

    AbstractHConnectionClientTask hconnectionTask = factory.newTask(HANDLE_NEW_CLIENT_STATE);
    hconnectionTask.doWork(hadoopConfMock, NEW_CONFIG);

    // Now let's say the same configuration.
    hconnectionTask = factory.newTask(HANDLE_NEW_CLIENT_STATE);
    // A different mock object with equal map contents, passed with the new-configuration flag set
    // to false.
    FirehoseClientConfiguration newConfMock = Mockito.mock(FirehoseClientConfiguration.class);
    Mockito.doReturn(ImmutableMap.of()).when(newConfMock).asStringMap();
    hconnectionTask.doWork(newConfMock, !NEW_CONFIG);

    // If handleNewClientState is set to false, doWork should proactively close the
    // connection
    hconnectionTask = factory.newTask(!HANDLE_NEW_CLIENT_STATE);
    hconnectionTask.doWork(newConfMock, NEW_CONFIG);

    // If handleNewClientState is set to true again and there's no new configuration,
    // it means the connection already got created above, so we skip cleaning up, and
    // just re-fetch the HConnection.
    hconnectionTask = factory.newTask(HANDLE_NEW_CLIENT_STATE);
    hconnectionTask.doWork(newConfMock, NEW_CONFIG);
  }

}
