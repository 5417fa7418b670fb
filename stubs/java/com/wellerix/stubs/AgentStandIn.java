/*
 * Stand-in for a monitoring agent, for local runs only: agents are hosts that are not here. It
 * sends the agent messages that a JSON file holds (Avro's JSON encoding of AgentMessages) to a
 * daemon's agent port over AgentMessageServiceIPC, stamped with the current time; the submit,
 * start and finish times of activities and attempts move with it, as if the file were sent at its
 * messages' ts_secs.
 */
package com.wellerix.stubs;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.AvroActivityUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.avro.specific.SpecificDatumReader;

public class AgentStandIn {

  private static final Set<Integer> TIME_METRICS = ImmutableSet.of(
      MetricEnum.SUBMIT_TIME.getUniqueMetricId(), MetricEnum.START_TIME.getUniqueMetricId(),
      MetricEnum.FINISH_TIME.getUniqueMetricId());

  /** Usage: AgentStandIn http://localhost:9999/ messages.json */
  public static void main(String[] args) throws Exception {
    String json = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
    AgentMessages messages = new SpecificDatumReader<AgentMessages>(AgentMessages.class).read(null,
        DecoderFactory.get().jsonDecoder(AgentMessages.SCHEMA$, json));
    long now = System.currentTimeMillis() / 1000;
    for (AgentMsg msg : messages.getAgentMsgs()) {
      long shiftMs = (now - msg.getTsSecs()) * 1000;
      if (msg.getActivityUpdates() != null) {
        for (AvroActivityUpdate update : msg.getActivityUpdates()) {
          shiftTimes(update.getMetrics(), shiftMs);
        }
      }
      if (msg.getAttemptMetrics() != null) {
        for (AttemptUpdate update : msg.getAttemptMetrics()) {
          update.setTsSecs(now);
          shiftTimes(update.getMetrics(), shiftMs);
        }
      }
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

  private static void shiftTimes(List<MetricValue> metrics, long shiftMs) {
    for (MetricValue mv : metrics == null ? Collections.<MetricValue>emptyList() : metrics) {
      if (TIME_METRICS.contains(mv.getId()) && mv.getValue() instanceof Long) {
        mv.setValue((Long) mv.getValue() + shiftMs);
      }
    }
  }
}
