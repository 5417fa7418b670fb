/*
 * Checks by example how the HDFS JMX wrappers turn bean JSON into typed values. The cases are a
 * NameNodeInfo bean whose node maps, directory statuses and journal info are nested JSON strings,
 * an FSNamesystem bean's HA state and block counts, and a journal channel bean. Each test builds
 * its wrapper with a static create method from a literal and asserts the values read back, and the
 * two tests share no state.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reads the NameNode beans of a /jmx answer the way HdfsServiceStateFetcher hands them over: the
 * JSON of one bean, whose node lists and directory statuses are JSON text themselves.
 */
public class TestNameNodeMXBeanWrapper {
  /**
   * One NameNodeInfo bean. Its node maps, NameDirStatuses and JournalTransactionInfo are strings
   * holding escaped JSON, hence the second layer of backslashes. Safemode is the empty string and
   * RollingUpgradeStatus is JSON null.
   */
  private static final String NAME_NODE_INFO = "{"
      + "\"name\":\"Hadoop:service=NameNode,name=NameNodeInfo\","
      + "\"Total\":1000,\"Used\":100,\"NonDfsUsedSpace\":50,\"Safemode\":\"\","
      + "\"UpgradeFinalized\":false,\"RollingUpgradeStatus\":null,"
      + "\"LiveNodes\":\"{\\\"dn1.example:9866\\\":{\\\"lastContact\\\":2,\\\"usedSpace\\\":10,"
      + "\\\"nonDfsUsedSpace\\\":5,\\\"capacity\\\":500,\\\"numBlocks\\\":7}}\","
      + "\"DeadNodes\":\"{\\\"dn2.example:9866\\\":{\\\"lastContact\\\":900}}\","
      + "\"DecomNodes\":\"{}\","
      + "\"NameDirStatuses\":\"{\\\"active\\\":{\\\"/dfs/nn\\\":\\\"IMAGE_AND_EDITS\\\"},"
      + "\\\"failed\\\":{\\\"/dfs/nn2\\\":\\\"IMAGE_AND_EDITS\\\"}}\","
      + "\"JournalTransactionInfo\":\"{\\\"LastAppliedOrWrittenTxId\\\":\\\"42\\\","
      + "\\\"MostRecentCheckpointTxId\\\":\\\"40\\\"}\"}";

  @Test
  public void testNameNodeInfo() {
    NameNodeMXBeanWrapper nn = NameNodeMXBeanWrapper.create(NAME_NODE_INFO);
    assertTrue(nn.hasSpaceInformation());
    assertEquals(Long.valueOf(1000), nn.getTotal());
    // An empty Safemode string reads as not in safe mode.
    assertFalse(nn.inSafeMode());
    assertFalse(nn.isUpgradeFinalized());
    assertNull(nn.getRollingUpgradeStatus());
    assertEquals(1, nn.getLiveDataNodes().size());
    assertEquals(1, nn.getDeadDataNodes().size());
    // DecomNodes is the text "{}", which yields an empty node map rather than null.
    assertEquals(0, nn.getDecomissioningDataNodes().size());
    NameNodeMXBeanWrapper.LiveDataNode dn = nn.getLiveDataNodes().get("dn1.example:9866");
    assertTrue(dn.hasSpaceInformation());
    assertEquals(Long.valueOf(7), dn.getNumBlocks());
    // The identifier splits at the colon into hostname and port, both kept as strings.
    NameNodeMXBeanWrapper.HostAndPortStrings id = nn.parseNodeIdentifier("dn1.example:9866");
    assertEquals("dn1.example", id.hostname);
    assertEquals("9866", id.port);
    assertEquals("/dfs/nn", nn.getActiveNameDirectories().get(0));
    assertEquals("/dfs/nn2", nn.getFailedNameDirectories().get(0));
    // The transaction ids arrive as JSON strings ("42", "40") and come back as Long values.
    assertEquals(Long.valueOf(42), nn.getJournalTransactionLastAppliedOrWrittenTxId());
    assertEquals(Long.valueOf(40), nn.getJournalTransactionMostRecentCheckpointTxId());
    // The bean has no VerifyECWithTopologyResult key, so the getter returns null.
    assertNull(nn.getVerifyECWithTopologyResult());
  }

  @Test
  public void testFsNamesystemHaStateAndJournalChannel() {
    FsNamesystemMetricsWrapper fs = FsNamesystemMetricsWrapper.create(
        "{\"tag.HAState\":\"standby\",\"MissingBlocks\":3,\"BlocksTotal\":9}");
    assertEquals(FsNamesystemMetricsWrapper.HAState.STANDBY, fs.getHAState());
    assertEquals(Long.valueOf(3), fs.getMissingBlocks());
    IPCLoggerChannelWrapper channel = IPCLoggerChannelWrapper.create(
        "{\"modelerType\":\"IPCLoggerChannel-10.1.2.3-8485\",\"tag.Hostname\":\"jn1\","
        + "\"tag.IsOutOfSync\":\"true\",\"CurrentLagTxns\":4}");
    // The address comes from the modelerType suffix, not from tag.Hostname (jn1).
    assertEquals("10.1.2.3", channel.getIpAddress());
    // The out-of-sync flag arrives as the string "true" and reads as a boolean.
    assertTrue(channel.isOutOfSync());
    assertEquals(Long.valueOf(4), channel.getCurrentLagTxns());
    // Text that is not JSON makes create return null instead of throwing.
    assertNull(NameNodeMXBeanWrapper.create("not json"));
  }
}
