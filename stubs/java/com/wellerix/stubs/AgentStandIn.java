/*
 * Stand-in for a monitoring agent, for local runs only: agents are hosts that are not here. It
 * sends the agent messages that a JSON file holds (Avro's JSON encoding of AgentMessages) to a
 * daemon's agent port over AgentMessageServiceIPC, stamped with the current time.
 */
package com.wellerix.stubs;

import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.RoleUpdate;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.avro.specific.SpecificDatumReader;

public class AgentStandIn {

  /** Usage: AgentStandIn http://localhost:9999/ messages.json */
  public static void main(String[] args) throws Exception {
    String json = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
    AgentMessages messages = new SpecificDatumReader<AgentMessages>(AgentMessages.class).read(null,
        DecoderFactory.get().jsonDecoder(AgentMessages.SCHEMA$, json));
    long now = System.currentTimeMillis() / 1000;
    for (AgentMsg msg : messages.getAgentMsgs()) {
      msg.setTsSecs(now);
      if (msg.getHostUpdate() != null) {
        msg.getHostUpdate().setTsSecs(now);
      }
      if (msg.getRoleMetrics() != null) {
        for (RoleUpdate update : msg.getRoleMetrics()) {
          update.setTsSecs(now);
        }
      }
    }
    HttpTransceiver transceiver = new HttpTransceiver(new URL(args[0]));
    try {
      SpecificRequestor.getClient(AgentMessageServiceIPC.class, transceiver).sendAgentMessages(messages);
    } finally {
      transceiver.close();
    }
    System.out.println("sent " + messages.getAgentMsgs().size() + " agent messages to " + args[0]);
  }
}
