package com.wellerix.enterprise.trace;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.ipc.RPCContext;
import org.apache.avro.ipc.RPCPlugin;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.util.ByteBufferInputStream;
import org.apache.avro.util.Utf8;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instruments Avro calls between the client and the server to send diagnostic
 * info. This works by trace-logging data while an RPC call is being processed.
 * The results are sent back to the client at the end of an RPC.
 */
public class AvroTracePlugin extends RPCPlugin {
  /**
   * The server only checks whether the key is present. This value's contents are never read.
   */
  private static final ByteBuffer TRACE_VALUE = ByteBuffer
      .wrap("y".getBytes(Charsets.UTF_8));
  static final String TRACE_KEY = AvroTracePlugin.class.getName();
  /**
   * The server-side sink keeps only the newest 100 lines of one call.
   */
  private static final int TRACE_CAPACITY = 100;

  private static final Logger LOG = LoggerFactory.getLogger(AvroTracePlugin.class);

  /**
   * Relies on serverReceiveRequest and serverSendResponse running on the same thread, as does the
   * thread-local sink.
   */
  final ThreadLocal<Instant> start = new ThreadLocal<Instant>();

  private static final Schema ARRAY_OF_STRING = Schema
      .createArray(Schema.create(Schema.Type.STRING));

  /**
   * Stores trace data between intermediate calls during a single RPC trace
   * collection process.
   */
  private static class TraceMetadata {
    TraceCollection.TraceCollector collector;
    private Instant start;

    public static TraceMetadata of(TraceCollection.TraceCollector sink) {
      TraceMetadata m = new TraceMetadata();
      m.collector = sink;
      m.start = new Instant();
      return m;
    }
  }

  /**
   * Weak keys let an entry whose response never arrives be collected along with its context. Guava
   * weak keys also compare contexts by identity.
   */
  private final ConcurrentMap<RPCContext, TraceMetadata> metadatas = new MapMaker()
      .weakKeys().makeMap();

  @Override
  public void clientSendRequest(RPCContext context) {
    TraceCollection.TraceCollector sink = TraceCollection.getThreadLocalSink();
    if (sink != null) {
      // Only calls made on a thread that is already collecting ask the server to trace.
      context.requestCallMeta().put(TRACE_KEY, TRACE_VALUE);
      metadatas.put(context, TraceMetadata.of(sink));
    }
  }

  @Override
  public void clientReceiveResponse(RPCContext context) {
    // The server adds this key only when it had a sink. Without it there is nothing to merge.
    ByteBuffer resp = context.responseCallMeta().get(TRACE_KEY);
    if (resp == null) {
      return;
    }

    // Removed rather than read, so the entry does not outlive the call.
    TraceMetadata metadata = metadatas.remove(context);
    if(metadata ==null) {
      // Should not happen, unless we have a logic error.
      return;      
    }
    TraceCollection.TraceCollector sink = metadata.collector;
    try {
      for (CharSequence t : fromBytebuffer(resp)) {
        sink.appendDirectly(t.toString());
      }
      sink.appendDirectly(String.format("Avro RPC '%s' took %s client-side.", context
          .getMessage().getName(), new Duration(metadata.start, new Instant())));
    } catch (Exception e) {
      // Should never happen, unless there's a bug.
      LOG.warn("Could not handle trace.", e);
    }
  }

  @Override
  public void serverReceiveRequest(RPCContext context) {
    Map<String, ByteBuffer> meta = context.requestCallMeta();
    if (meta.containsKey(TRACE_KEY)) {
      // This replaces, and first closes, any sink already on this thread.
      TraceCollection.setFixedCapacitySink(TRACE_CAPACITY);
      start.set(new Instant());
    }
  }

  @Override
  public void serverSendResponse(RPCContext context) {
    TraceCollection.TraceCollector sink = TraceCollection.getThreadLocalSink();
    if (sink != null) {

      /*
       * We don't care what the level currently is for this logger. We are
       * tracing, this is just noise that we want to hide in case we insert it
       * into the overall traces.
       */
      TraceCollection.getTracingLogger().trace("Avro RPC '{}' took {} server-side.",
          context.getMessage().getName(), new Duration(start.get(), new Instant()));
      // clearSinkAndGetTraces detaches the appender and restores the levels, so the timing line
      // above must be logged before this call to be included.
      context.responseCallMeta().put(TRACE_KEY,
          toByteBuffer(TraceCollection.clearSinkAndGetTraces()));
    }
  }

  /**
   * Convert a list of log messages into a byte buffer.
   * 
   * @param data
   *          A list of log messages.
   * @return The binary-encoded representation of the log messages.
   */
  @VisibleForTesting
  ByteBuffer toByteBuffer(Collection<String> data) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    SpecificDatumWriter<List<String>> writer = new SpecificDatumWriter(
        ARRAY_OF_STRING);
    BinaryEncoder be = EncoderFactory.get().binaryEncoder(baos, null);
    try {
      // Copied into a List because the writer's schema is an array of strings.
      writer.write(Lists.newArrayList(data), be);
      be.flush();
    } catch (IOException e) {
      /*
       * Shouldn't ever happen. Doesn't really break anything. Doesn't seem like
       * a big enough deal to throw its own exception.
       */
      LOG.error("Failed to serialize traces.", e);
    }
    // After an IOException this holds whatever was written before the failure, possibly nothing.
    return ByteBuffer.wrap(baos.toByteArray());
  }

  /**
   * Converts a non-null byte buffer into a list of strings.
   * 
   * @param resp
   *          A ByteBuffer of bytes.
   * @return Those bytes turned into a list of log lines.
   */
  @VisibleForTesting
  List<Utf8> fromBytebuffer(ByteBuffer resp) {
    SpecificDatumReader<List<Utf8>> reader = new SpecificDatumReader(ARRAY_OF_STRING);
    try {
      // Reading advances the buffer's position, so the same buffer cannot be decoded twice. Decode
      // errors surface as RuntimeException.
      return reader.read(
          null,
          DecoderFactory.get().binaryDecoder(
              new ByteBufferInputStream(ImmutableList.of(resp)), null));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
