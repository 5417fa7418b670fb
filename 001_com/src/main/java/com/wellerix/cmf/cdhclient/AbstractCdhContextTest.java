package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.plain.PlainHadoopObjectFactory;

import java.io.IOException;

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
    // Clears the override so later tests in the same JVM do not see this test's mock.
    unmockContext();
  }

  /**
   * Installs and returns a mocked context with mocked Hadoop and HBase factories.
   */
  public static CdhContext mockContext() {
    CdhContext context = Mockito.mock(CdhContext.class);
    CdhHadoopObjectFactory hadoopFactory = Mockito.mock(CdhHadoopObjectFactory.class);
    // Users act as the plain factory's do (doAs runs the action), so impersonated work runs.
    final PlainHadoopObjectFactory users = new PlainHadoopObjectFactory();
    try {
      Mockito.doAnswer(invocation -> users.getCurrentUser()).when(hadoopFactory).getCurrentUser();
    } catch (IOException e) {
      // Stubbing a mock does not call it.
      throw new IllegalStateException(e);
    }
    Mockito.doAnswer(invocation -> users.createRemoteUser(invocation.getArgumentAt(0, String.class)))
        .when(hadoopFactory).createRemoteUser(Mockito.anyString());
    // The real user is passed on as null; only the proxied name reaches the plain factory.
    Mockito.doAnswer(invocation -> users.createProxyUser(invocation.getArgumentAt(0, String.class),
        null)).when(hadoopFactory).createProxyUser(Mockito.anyString(),
        Mockito.<UserGroupInformation>any());
    // The HBase factory is a bare mock: tests stub what they need, and unstubbed calls return
    // null.
    CdhHbaseObjectFactory hbaseFactory = Mockito.mock(CdhHbaseObjectFactory.class);
    Mockito.doReturn(hadoopFactory).when(context).getHadoopFactory();
    Mockito.doReturn(hbaseFactory).when(context).getHbaseFactory();
    // The override wins over any thread's own context, so code running on executor threads sees
    // this mock too.
    CdhContext.setOverride(context);
    return context;
  }

  public static void unmockContext() {
    CdhContext.setOverride(null);
  }
}
