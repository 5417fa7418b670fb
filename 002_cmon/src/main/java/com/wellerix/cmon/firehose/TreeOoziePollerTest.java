/*
 * Verifies that TreeOoziePoller.isActivityFinished reports an activity as finished only when the
 * tree entity manager returns one with a non-null end. It also checks that a finished result is
 * remembered, so the manager is not asked again for that name. The poller is an anonymous subclass
 * whose createTreeEntityManager returns a Mockito mock stubbed for three names: finished,
 * unfinished and nonexistent.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Tests for {@link TreeOoziePoller}
 */
public class TreeOoziePollerTest extends AbstractCdhContextTest {

  @Test
  public void testIsActivityFinished() throws Exception {
    DbActivity isFinished = mock(DbActivity.class);
    when(isFinished.getEnd()).thenReturn(new Instant());
    DbActivity isUnfinished = mock(DbActivity.class);
    when(isUnfinished.getEnd()).thenReturn(null);

    TreeEntityManager treeEntityManager = mock(TreeEntityManager.class);

    // A single-element array lets the anonymous Answer increment a counter held by this method; it
    // counts lookups of the finished activity.
    final int[] isFinishedCalls = {0};
    Answer<DbActivity> answer = new Answer<DbActivity>() {
      @Override
      public DbActivity answer(InvocationOnMock invocationOnMock) throws Throwable {
        isFinishedCalls[0]++;
        return isFinished;
      }
    };
    when(treeEntityManager.findActivityByName(eq("finished"), anyBoolean()))
        .thenAnswer(answer);
    when(treeEntityManager.findActivityByName(eq("unfinished"), anyBoolean()))
        .thenReturn(isUnfinished);
    when(treeEntityManager.findActivityByName(eq("nonexistent"), anyBoolean()))
        .thenReturn(null);

    PollingScmProxy proxy = mock(PollingScmProxy.class);
    // Overriding createTreeEntityManager injects the mock, so every lookup made by
    // isActivityFinished hits the stubs above.
    TreeOoziePoller poller = new TreeOoziePoller(null,
        CMONConfiguration.getSingleton(),
        null, proxy, new AcceptAllCertificates(),
        CdhVersion.CDH5, false) {
      protected TreeEntityManager createTreeEntityManager() {
        return treeEntityManager;
      }
    };

    assertTrue(poller.isActivityFinished("finished"));
    // The activity is finished, so we should remember it and not query the manager again
    assertEquals(1, isFinishedCalls[0]);
    assertTrue(poller.isActivityFinished("finished"));
    assertEquals(1, isFinishedCalls[0]);

    // Not cached, so call the manager again
    assertFalse(poller.isActivityFinished("unfinished"));
    // The manager returns null for this name, and the poller must report that as not finished.
    assertFalse(poller.isActivityFinished("nonexistent"));
  }
}
