/*
 * Checks end to end that a publisher keeps an event while its server is down and delivers it once
 * a server listens on the same port. It does this by reading the record file the server writes.
 */
package com.wellerix.cmf.event.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.stubs.EventServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

/**
 * A health event published while the event server is down is retried and arrives once the
 * server (the stand-in) is up.
 */
public class TestEventStorePublisherWithRetry {

  @Test
  public void testHealthEventArrivesAfterRetry() throws Exception {
    File record = File.createTempFile("events", ".jsonl");
    record.deleteOnExit();
    // Port 0 lets the server pick a free port; stopping it right away leaves that port with no
    // listener, so the first send fails.
    EventServerStandIn server = new EventServerStandIn(0, record);
    server.start();
    int port = server.getPort();
    server.stop();

    EventStorePublisherWithRetry publisher = EventStorePublisherWithRetry.createWithAvroRpc(
        "localhost", port, 100, 10, new ThreadPoolExecutor.AbortPolicy(), 60, 500);
    assertTrue(publisher.publishEvent(new SimpleEvent("Data node is bad.", new Date(1000L),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_ROLE_HEALTH_CHECK_BAD.name())
            .put(EventAttribute.SEVERITY, EventSeverity.CRITICAL.name())
            .put(EventAttribute.ROLE, "hdfs-DATANODE-1")
            .build())));

    // Waits for a failed send, so the event is known to have been tried while nothing was
    // listening.
    while (publisher.getFailedAttempts() == 0) {
      Thread.sleep(10);
    }
    server = new EventServerStandIn(port, record);
    server.start();
    try {
      // Polls up to 500 times at 10 ms, about five seconds, for the retried batch to be taken.
      for (int i = 0; i < 500 && publisher.getPublishedEvents() == 0; i++) {
        Thread.sleep(10);
      }
      List<String> lines = Files.readAllLines(record.toPath(), StandardCharsets.UTF_8);
      assertEquals(1, lines.size());
      assertTrue(lines.get(0), lines.get(0).contains("\"content\": \"Data node is bad.\""));
      assertTrue(lines.get(0), lines.get(0).contains("EV_ROLE_HEALTH_CHECK_BAD"));
      assertTrue(lines.get(0), lines.get(0).contains("\"timestampMillis\": 1000"));
    } finally {
      publisher.closePublishAPI();
      server.stop();
    }
  }
}
