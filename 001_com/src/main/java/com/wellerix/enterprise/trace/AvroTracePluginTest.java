/*
 * Tests that AvroTracePlugin carries tracing across an Avro RPC exchange into TraceCollection. The
 * end-to-end tests install a sink and call clientSendRequest, then the server pair on a separate
 * thread, then clientReceiveResponse, all sharing one RPCContext. They expect the traces logged
 * between serverReceiveRequest and serverSendResponse, plus the message name, and nothing from
 * before the sink existed or from outside that server window.
 */
package com.wellerix.enterprise.trace;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.avro.Protocol;
import org.apache.avro.Schema;
import org.apache.avro.ipc.RPCContext;
import org.apache.avro.util.Utf8;
import org.junit.Assert;
import org.junit.Test;

public class AvroTracePluginTest  {

  @Test
  public void testAvroInOut () {
    // The decoded list is compared element by element as Utf8 values, so the expected list wraps
    // each input string in the same order.
    List<String> in = Lists.newArrayList("a", "b", "c");

    List<Utf8> inAsUtf8 = Lists.newArrayList();
    for (String s : in) {
      inAsUtf8.add(new Utf8(s));
    }

    AvroTracePlugin plugin = new AvroTracePlugin();
    Assert.assertEquals("Conversion to and from avro should do nothing.",
        inAsUtf8, Lists.newArrayList(plugin.fromBytebuffer(plugin.toByteBuffer(
            in))));
  }

  @Test
  public void testEndToEnd () throws InterruptedException {
    // Since the sink is not yet installed, this trace shouldn't be
    // something we remember.
    TraceCollection.getTracingLogger().trace("not present "
        + "because not yet installed");

    final AvroTracePlugin plugin = new AvroTracePlugin();
    // Capacity 10 leaves room for the three server-thread strings plus the message-name entry the
    // assertions look for.
    TraceCollection.setFixedCapacitySink(10);
    final RPCContext context = createContext();
    plugin.clientSendRequest(context);
    // The server half runs on another thread, yet its "avro" and "thrift" traces must appear in
    // this thread's collected output.
    runServerSide(plugin, context);
    plugin.clientReceiveResponse(context);


    String out = Joiner.on(" ").join(TraceCollection.clearSinkAndGetTraces());
    Assert.assertTrue(out.contains("avro"));
    Assert.assertTrue(out.contains("thrift"));
    Assert.assertFalse(out.contains("not present"));
    // The message name should be recorded.
    Assert.assertTrue(out.contains("messageName"));
  }

  void runServerSide (final AvroTracePlugin plugin, final RPCContext context)
      throws InterruptedException {
    // Calling start and then join makes the server side finish before the caller continues, so the
    // response step always follows a completed server exchange.
    runOnce(new Thread() {
      @Override
      public void run() {
        // This line and the one after serverSendResponse fall outside the server window, and the
        // assertions expect both to be missing.
        TraceCollection.getTracingLogger().trace("not present "
            + "because not yet installed");
        plugin.serverReceiveRequest(context);
        TraceCollection.getTracingLogger().trace("avro");
        TraceCollection.getTracingLogger().trace("thrift");
        // No assertion checks this string; it only adds a third entry inside the window.
        TraceCollection.getTracingLogger().trace("protocol buffers");
        plugin.serverSendResponse(context);
        TraceCollection.getTracingLogger().trace("not present "
            + "because not yet installed");
      }
    });
  }

  void runOnce (Thread t) throws InterruptedException {
    t.start();
    t.join();
  }

  RPCContext createContext () {
    RPCContext context = new RPCContext();
    Protocol p = new Protocol("prot", "ns");
    // All three schemas are NULL because the output is checked only for the message name.
    Protocol.Message msg = p.createMessage("messageName", "",
        Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.NULL),
        Schema.create(Schema.Type.NULL));
    context.setMessage(msg);

    return context;
  }

  @Test
  public void testEndToEndWithInterestingAvroThreading ()
      throws InterruptedException {
    // Since the sink is not yet installed, this trace shouldn't be
    // something we remember.
    TraceCollection.getTracingLogger().trace("not present "
        + "because not yet installed");

    final AvroTracePlugin plugin = new AvroTracePlugin();
    TraceCollection.setFixedCapacitySink(10);
    final RPCContext context = createContext();
    plugin.clientSendRequest(context);
    runServerSide(plugin, context);
    // Same flow as testEndToEnd, except that clientReceiveResponse runs on a third thread and the
    // same output is still expected.
    runOnce(new Thread() {
      @Override
      public void run () {
        // Client receive response happens in a different thread from
        // client send request.
        plugin.clientReceiveResponse(context);
      }
    });

    String out = Joiner.on(" ").join(TraceCollection.clearSinkAndGetTraces());
    Assert.assertTrue(out.contains("avro"));
    Assert.assertTrue(out.contains("thrift"));
    Assert.assertFalse(out.contains("not present"));
    // The message name should be recorded.
    Assert.assertTrue(out.contains("messageName"));
  }
}
