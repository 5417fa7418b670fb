package com.wellerix.cmf.cdhclient;

import org.junit.After;
import org.junit.Before;
import org.mockito.Mockito;

/**
 * Test support: installs, for all threads, a mocked {@link CdhContext} whose factories are
 * mocks, so tests stub the client objects the code under test asks for.
 */
public abstract class AbstractCdhContextTest {
  protected CdhContext context;

  @Before
  public void setUpCdhContext() {
    context = mockContext();
  }

  @After
  public void tearDownCdhContext() {
    unmockContext();
  }

  /**
   * Installs and returns a mocked context with mocked Hadoop and HBase factories.
   */
  public static CdhContext mockContext() {
    CdhContext context = Mockito.mock(CdhContext.class);
    CdhHadoopObjectFactory hadoopFactory = Mockito.mock(CdhHadoopObjectFactory.class);
    CdhHbaseObjectFactory hbaseFactory = Mockito.mock(CdhHbaseObjectFactory.class);
    Mockito.doReturn(hadoopFactory).when(context).getHadoopFactory();
    Mockito.doReturn(hbaseFactory).when(context).getHbaseFactory();
    CdhContext.setOverride(context);
    return context;
  }

  public static void unmockContext() {
    CdhContext.setOverride(null);
  }
}
