/*
 * Stand-in for the event server, for local runs only: the event server is a host that is not
 * here. It serves the EventStoreIPC protocol over HTTP, as EventStorePublisherWithRetry sends it,
 * and records every event it receives as one line of JSON (Avro's JSON form of AvroEvent),
 * appended to a file (by default target/events.jsonl under the folder it starts in) and printed to
 * standard output.
 */
package com.wellerix.stubs;

import com.wellerix.cmf.event.publish.AvroEvent;
import com.wellerix.cmf.event.publish.EventStoreIPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.avro.ipc.ResponderServlet;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class EventServerStandIn implements EventStoreIPC {
  private final File recordFile;
  private final Server server;

  public EventServerStandIn(int port, File recordFile) throws IOException {
    this.recordFile = recordFile;
    this.server = new Server(port);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(
        new ResponderServlet(new SpecificResponder(EventStoreIPC.class, this))), "/*");
    server.setHandler(context);
  }

  public void start() throws Exception {
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }

  /** The port it listens on (useful when started on port 0). */
  public int getPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @Override
  public synchronized int publishEvents(List<AvroEvent> events) {
    try (Writer out = new OutputStreamWriter(new FileOutputStream(recordFile, true),
        StandardCharsets.UTF_8)) {
      for (AvroEvent event : events) {
        out.write(event.toString());
        out.write('\n');
        System.out.println("event: " + event);
      }
    } catch (IOException e) {
      throw new RuntimeException("Cannot record events in " + recordFile, e);
    }
    return events.size();
  }

  /** Usage: EventServerStandIn [port, default 7184] [record file, default target/events.jsonl] */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 7184;
    File file = new File(args.length > 1 ? args[1] : "target/events.jsonl");
    EventServerStandIn standIn = new EventServerStandIn(port, file);
    standIn.start();
    System.out.println("Event server stand-in on port " + standIn.getPort() + ", recording to "
        + file.getAbsolutePath());
    standIn.server.join();
  }
}
