/*
 * Checks that HBaseConnectionManager reuses one HConnection while the client configuration is
 * unchanged, and closes the old connection when it replaces it. The factory is stubbed to hand out
 * c1 on the first call and c2 on later calls.
 */
package com.wellerix.cmon.firehose.polling.hbase;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HBaseConnectionManagerTest extends AbstractCdhContextTest {

  @Test
  public void testGetConnection() throws IOException {
    CdhHbaseObjectFactory hbaseFactory = context.getHbaseFactory();
    HConnection c1 = Mockito.mock(HConnection.class);
    HConnection c2 = Mockito.mock(HConnection.class);
    Mockito.doReturn(c1).doReturn(c2).when(hbaseFactory).getConnection(Mockito.any(ImmutableMap.class));
    
    HBaseConnectionManager mgr = new HBaseConnectionManager();
    
    FirehoseClientConfiguration conf1 = Mockito.mock(FirehoseClientConfiguration.class);
    Mockito.doReturn(ImmutableMap.of("k1", "v1")).when(conf1).asStringMap();
    Assert.assertEquals(c1, mgr.getConnection(conf1, true));
    Assert.assertEquals(c1, mgr.getConnection(conf1, false));
    Assert.assertEquals(c1, mgr.getConnection(conf1, true));
    // Three calls with the same map reuse c1 whichever boolean is passed, without closing it or
    // touching it in any other way.
    Mockito.verifyNoMoreInteractions(c1);
    
    FirehoseClientConfiguration conf2 = Mockito.mock(FirehoseClientConfiguration.class);
    Mockito.doReturn(ImmutableMap.of("k2", "v2")).when(conf1).asStringMap();
    Assert.assertEquals(c2, mgr.getConnection(conf2, true));
    // The replacement is the factory's second answer, c2, and c1 has been closed.
    Mockito.verify(c1).close();
  }
}
