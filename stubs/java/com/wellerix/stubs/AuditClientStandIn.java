/*
 * Stand-in for the audit plugins of the audited services, for local runs only: those plugins run
 * inside other programs. It sends the audit events that a JSON file holds (Avro's JSON encoding of
 * the events of NavigatorIPC.sendEvents) to the audit server, stamped with the current time.
 */
package com.wellerix.stubs;

import com.wellerix.navigator.ipc.NavigatorIPC;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificRecord;

public class AuditClientStandIn {

  /** Usage: AuditClientStandIn http://localhost:7186/ events.json */
  public static void main(String[] args) throws Exception {
    String json = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
    Schema schema = NavigatorIPC.PROTOCOL.getMessages().get("sendEvents").getRequest()
        .getField("events").schema();
    List<Object> events = new SpecificDatumReader<List<Object>>(schema).read(null,
        DecoderFactory.get().jsonDecoder(schema, json));
    long now = System.currentTimeMillis();
    for (Object event : events) {
      SpecificRecord record = (SpecificRecord) event;
      record.put(record.getSchema().getField("eventTime").pos(), now);
    }
    HttpTransceiver transceiver = new HttpTransceiver(new URL(args[0]));
    try {
      SpecificRequestor.getClient(NavigatorIPC.class, transceiver).sendEvents(events);
    } finally {
      transceiver.close();
    }
    System.out.println("sent " + events.size() + " audit events to " + args[0]);
  }
}
