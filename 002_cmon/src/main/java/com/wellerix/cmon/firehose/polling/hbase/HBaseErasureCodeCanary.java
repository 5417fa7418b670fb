/*
 * Checks whether the HBase root directory is erasure coded and, if it is, logs a throttled warning
 * and publishes a critical HBase event. doWork looks up the directory status, times that lookup
 * and stores the outcome in instance fields. postWork then reads those fields, so it must run
 * after doWork on the same instance. Neither method resets result, so a value from an earlier
 * doWork stays until a later one overwrites it.
 */
package com.wellerix.cmon.firehose.polling.hbase;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Date;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseErasureCodeCanary extends AbstractHConnectionClientTask {

  private static final Logger LOG = LoggerFactory
      .getLogger(HBaseErasureCodeCanary.class);

  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Sent as the string "1" in the event's EVENT_VERSION attribute.
   */
  private final int EVENT_VERSION = 1;

  private Instant startTime;
  private Instant endTime;

  /**
   * Each constant carries its translated message, and postWork uses only the EC_ENABLED message,
   * both as the warning text and as the event content.
   */
  private enum CanaryResult {
    UNKNOWN(Translator.t("event.evHBaseErasureCodeCanaryUnknownForRoot")),
    EC_ENABLED(Translator.t("event.evHBaseErasureCodeCanaryEnabledForRoot")),
    EC_DISABLED(Translator.t("event.evHBaseErasureCodeCanaryDisabledForRoot"));

    private String msg;

    CanaryResult(String msg) {
      this.msg = msg;
    }

    public String getMessage() {
      return msg;
    }
  }

  /**
   * Stays UNKNOWN until a doWork gets as far as the file status check.
   */
  private CanaryResult result = CanaryResult.UNKNOWN;

  private final EventStorePublishAPI eventPublisher;

  public HBaseErasureCodeCanary(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service, CMONConfiguration config, TimeSeriesStore tstore,
      HBaseConnectionManager connectionManager, EventStorePublishAPI eventPublisher) {
    super(descriptor, service, config, tstore, connectionManager);
    this.eventPublisher = eventPublisher;
  }

  @Override
  public void doWork(ImmutableMap<String, String> hbaseConf, HConnection connection)
      throws Exception {
    Preconditions.checkNotNull(hbaseConf);
    Preconditions.checkNotNull(connection);
    String hbaseRootDir = hbaseConf.get("hbase.rootdir");
    // A missing hbase.rootdir fails here, before startTime is set.
    Preconditions.checkNotNull(hbaseRootDir);

    // startTime and endTime bracket only the file system lookup; endTime is set in finally so a
    // failed lookup still gets an end time.
    startTime = Instant.now();
    try {
      FileSystem fs = CdhContext.getCurrentContext().getHadoopFactory().getFileSystem(hbaseConf);
      FileStatus stat  = fs.getFileStatus(hbaseRootDir);
      // For example, an erasure-coded root directory gives EC_ENABLED.
      result = stat.isErasureCoded() ? CanaryResult.EC_ENABLED : CanaryResult.EC_DISABLED;
    } finally {
      endTime = Instant.now();
    }
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // EC_DISABLED and UNKNOWN produce no log line or event.
    if (result == CanaryResult.EC_ENABLED) {
      THROTTLED_LOG.warn(result.getMessage());
      // Without a publisher only the warning is logged.
      if (eventPublisher != null) {
        EventAttributeMapBuilder attributes = new EventAttributeMapBuilder();
        attributes.put(EventAttribute.EVENT_VERSION, Integer.toString(EVENT_VERSION));
        attributes.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
        attributes.put(EventAttribute.EVENTCODE,
            EventCode.EV_HBASE_ERASURE_CODE_CANARY_RESULTS.name());
        attributes.put(EventAttribute.SEVERITY, EventSeverity.CRITICAL.name());
        attributes.put(EventAttribute.SERVICE,  service.getName());
        // Elapsed milliseconds of the lookup; for example, a start at 1000 ms and an end at 1250
        // ms give "250".
        attributes.put(EventAttribute.DURATION_MS,
            Long.toString(new Duration(startTime, endTime).getMillis()));
        // The event is timestamped at the end of the lookup, not at publish time.
        SimpleEvent event = new SimpleEvent(result.getMessage(),
            new Date(endTime.getMillis()), attributes.build());
        try {
          eventPublisher.publishEvent(event);
        } catch (IOException e) {
          THROTTLED_LOG.error("Unable to publish HBase erasure code event for service "
              + service.getName(), e);
        }
      }
    }
  }
}
