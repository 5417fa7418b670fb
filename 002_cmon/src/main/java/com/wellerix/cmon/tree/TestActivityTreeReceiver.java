/*
 * Checks that the receiver ignores an attempt update whose job id or task attempt id is the
 * unknown-entity marker, making no call on the mocked tree.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.firehose.event.AttemptContext;
import com.wellerix.cmon.firehose.event.AttemptUpdate;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.Mockito;

public class TestActivityTreeReceiver {
  @Test
  public void testInvalidAttempt() {
    final ActivityMonitoringTree tree = Mockito.mock(ActivityMonitoringTree.class);
    final ActivityTreeReceiver receiver = new ActivityTreeReceiver(tree);
    AttemptUpdate au = new AttemptUpdate();
    au.setTsSecs(new Instant().getMillis());
    AttemptContext attCtx = new AttemptContext();
    attCtx.setServiceName("what_a_service");
    attCtx.setTaskAttemptId("some_task");
    attCtx.setJobId("__CMF_UNKNOWN_ENTITY__"); // No jobid
    au.setContext(attCtx);
    receiver.processAttempt(au);
    // verifyZeroInteractions covers every call since the mock was made, so the second check also
    // covers the first update.
    Mockito.verifyZeroInteractions(tree);
    // The same context object is reused with the two ids swapped.
    attCtx.setTaskAttemptId("__CMF_UNKNOWN_ENTITY__"); // No taskid
    attCtx.setJobId("some_job");
    au.setContext(attCtx);
    receiver.processAttempt(au);
    Mockito.verifyZeroInteractions(tree);
  }
}
