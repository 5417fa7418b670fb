/*
 * Sends messages to a firehose's agent endpoint through an Avro IPC requestor over HTTP. The
 * constructor builds the transport and proxy once, and each method makes one blocking call on that
 * proxy. A single message is wrapped in a one-element batch before it is sent.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.WriteImpalaQueriesRequest;
import com.wellerix.cmon.firehose.event.WriteStatusRecordsRequest;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URL;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

/**
 * A client of a firehose's agent port: sends agent messages, status records and Impala queries
 * over {@link AgentMessageServiceIPC}.
 */
public class BasicFirehoseClient {

  private final String host;
  private final int port;
  private final AgentMessageServiceIPC client;

  public BasicFirehoseClient(String host, int port, int timeoutMs) throws IOException {
    this.host = host;
    this.port = port;
    HttpTransceiver transceiver = new HttpTransceiver(new URL("http", host, port, "/"));
    // The timeout set here applies to every call made through this client.
    transceiver.setTimeout(timeoutMs);
    // getClient returns a proxy implementing the interface; each method call on it becomes one
    // request over the transceiver.
    this.client = SpecificRequestor.getClient(AgentMessageServiceIPC.class, transceiver);
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public void send(AgentMsg msg) throws IOException {
    // Wraps the message in an immutable one-element list, so a single message goes out in the same
    // batch form as many.
    send(AgentMessages.newBuilder().setAgentMsgs(ImmutableList.of(msg)).build());
  }

  public void send(AgentMessages messages) throws IOException {
    client.sendAgentMessages(messages);
  }

  public void writeStatusRecords(WriteStatusRecordsRequest request) throws IOException {
    client.writeStatusRecords(request);
  }

  public void writeImpalaQueries(WriteImpalaQueriesRequest request) throws IOException {
    client.writeImpalaQueries(request);
  }
}
