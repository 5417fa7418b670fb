/*
 * Tests the sink lifecycle of TraceCollection. setFixedCapacitySink installs a sink and adds one
 * appender to the tracing logger, and clearSinkAndGetTraces returns what was captured and removes
 * that appender. Each test that installs a sink clears it before ending.
 */
package com.wellerix.enterprise.trace;

import com.google.common.base.Joiner;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class TraceCollectionTest {

  @Test
  public void testTracingIsOff () {
    // With no sink installed the thread-local sink is null, so the trace call that follows has
    // nowhere to go.
    Assert.assertEquals(null, TraceCollection.getThreadLocalSink());
    // This should do nothing, this test is just to indicate that.
    TraceCollection.getTracingLogger().trace("xxx");
  }

  @Test
  public void testTracing () {
    TraceCollection.setFixedCapacitySink(10, TraceCollection.DEFAULT_LOGGERS);
    TraceCollection.getTracingLogger().trace("alpha");
    TraceCollection.getTracingLogger().trace("centauri");
    String traces = Joiner.on(" ").join(TraceCollection.clearSinkAndGetTraces
        ());
    Assert.assertTrue(traces.contains("alpha"));
    Assert.assertTrue(traces.contains("centauri"));
  }

  @Test
  public void testAppenderCleanup () {
    Logger logger = Logger.getLogger
        (TraceCollection.getTracingLogger().getName());
    // Appender count goes from 0 to 1 after install and back to 0 after clearing, so repeated
    // installs do not pile up appenders.
    Assert.assertEquals(0, Collections.list(logger.getAllAppenders()).size());
    TraceCollection.setFixedCapacitySink(10, TraceCollection.DEFAULT_LOGGERS);
    Assert.assertEquals(1, Collections.list(logger.getAllAppenders()).size());
    Joiner.on(" ").join(TraceCollection.clearSinkAndGetTraces
        ());
    Assert.assertEquals(0, Collections.list(logger.getAllAppenders()).size());
  }

  @Test
  public void testMaxCapacity () {
    // With capacity 2, logging "one", "two" and "three" keeps only the last two, so the oldest
    // entry is dropped first.
    TraceCollection.setFixedCapacitySink(2, TraceCollection.DEFAULT_LOGGERS);
    TraceCollection.getTracingLogger().trace("one");
    TraceCollection.getTracingLogger().trace("two");
    TraceCollection.getTracingLogger().trace("three");
    String traces = Joiner.on(" ").join(TraceCollection.clearSinkAndGetTraces
        ());
    Assert.assertFalse(traces.contains("one"));
    Assert.assertTrue(traces.contains("two"));
    Assert.assertTrue(traces.contains("three"));
  }

}
