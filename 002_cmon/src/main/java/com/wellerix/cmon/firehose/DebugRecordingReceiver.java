/*
 * Records items passing through a pipeline stage to an Avro data file and replays such a file back
 * into a pipeline. When a filename is configured, the constructor opens the file for appending or
 * creates it, and receiveItem converts each FhMessage (agent message, activity update and receive
 * time) into a record, then appends and flushes it under the instance lock before handing the item
 * on unchanged. fromAvro and readEventsFromFile do the reverse, rebuilding messages from stored
 * records. IO failures are logged rather than thrown.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.UnknownMetricException;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.event.AvroActivityUpdate;
import com.wellerix.cmon.firehose.event.FirehosePipelineMessage;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.pipeline.PipelineStage;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optionally added into the FirehosePipeline to record what is processed to a logfile so it may be replayed.
 */

public class DebugRecordingReceiver extends PipelineStage.ItemReceiver<FhMessage> {
  private final boolean enabled;
  private DataFileWriter<FirehosePipelineMessage> writer;
  private static Logger LOG = LoggerFactory.getLogger(DebugRecordingReceiver.class);

  public DebugRecordingReceiver(CMONConfiguration singleton) {
    String filename = singleton.getDebugRecordingFilename();
    if (filename == null) {
      enabled = false;
      return;
    } else {
      enabled = true;
    }

    writer = new DataFileWriter<FirehosePipelineMessage>(new SpecificDatumWriter<FirehosePipelineMessage>(
        FirehosePipelineMessage.SCHEMA$));
    writer.setCodec(CodecFactory.deflateCodec(5));
    File file = new File(filename);
    try {
      // An existing file is appended to, so earlier records and its schema header are kept;
      // otherwise a new file is created with the schema header and flushed at once.
      if (file.exists()) {
        writer.appendTo(new File(filename));
      } else {
        writer.create(FirehosePipelineMessage.SCHEMA$, file);
        writer.flush();
      }
    } catch (IOException e) {
      LOG.warn("Could not open " + filename, e);
      // A null writer turns recording off while enabled stays true, so receiveItem must check both
      // flags.
      writer = null;
    }
  }


  @Override
  public FhMessage receiveItem(FhMessage item) throws ItemRejectedException {
    if (!enabled) {
      return item;
    }

    // The writer is shared by all callers, so appends and flushes are serialized to keep records
    // from interleaving.
    synchronized (this) {
      if (writer == null) {
        return item;
      }

      try {
        FirehosePipelineMessage m = new FirehosePipelineMessage();
        m.setAgentMsg(item.getAgentMsg());
        m.setActivityUpdate(toAvro(item.getActivityUpdate()));
        // Receive time is stored in whole seconds, so sub-second precision is lost: 1500 ms
        // becomes 1, and fromAvro turns that back into 1000 ms.
        m.setTsReceived(TimeUnit.MILLISECONDS.toSeconds(item.tsReceived));
        try {
          writer.append(m);
        } catch (ClassCastException e) {
          throw e;
        }
        // Flushing after every append means each record reaches the file as soon as it is
        // received.
        writer.flush();
      } catch (IOException e) {
        LOG.warn("Could not append to debug log.", e);
      }
    }
    return item;
  }

  private AvroActivityUpdate toAvro(ActivityUpdate activityUpdate) {
    if (activityUpdate == null) {
      return null;
    }
    AvroActivityUpdate ret = new AvroActivityUpdate();
    ret.setActivityId(activityUpdate.getActivityId());
    ret.setMetrics(Lists.<MetricValue>newArrayList());
    ret.setServiceName(activityUpdate.getServiceName());
    for (FhMetric m : activityUpdate.getMetrics()) {
      ret.getMetrics().add(m.toMetricValue());
    }

    return ret;
  }

  /**
   * Timestamps are rebuilt from seconds by multiplying by 1000, so the activity and each metric
   * share the recorded receive time.
   */
  public static ActivityUpdate fromAvro(long tsReceived, AvroActivityUpdate update) {
    if (update == null) {
      return null;
    }
    ActivityUpdate ret = new ActivityUpdate(update.getServiceName().toString(),
            update.getActivityId().toString(),
            new Instant(tsReceived * 1000));
    for (MetricValue m : update.getMetrics()) {
      try {
        ret.add(new FhMetric(update.getActivityId().toString(),
            m, new Date(tsReceived * 1000)));
      } catch (UnknownMetricException e) {
        // An unknown metric stops the rebuild with an unchecked exception instead of being
        // skipped.
        throw new RuntimeException(e);
      }
    }
    return ret;
  }

  public boolean isEnabled() {
    return enabled;
  }


  /**
   * Each stored record is rebuilt through the FhMessage constructor and fed to the pipeline in
   * file order; the return value is the number of records replayed.
   */
  static int readEventsFromFile(FirehosePipeline pipeline, String filename) throws IOException {
    DataFileReader<FirehosePipelineMessage> messages = new DataFileReader<FirehosePipelineMessage>(new File(filename), new SpecificDatumReader<FirehosePipelineMessage>(
        FirehosePipelineMessage.SCHEMA$));
    int count = 0;
    for (FirehosePipelineMessage m : messages) {
      count++;
      FhMessage fhMessage = new FhMessage(m);
      pipeline.receiveEvent(fhMessage);
    }
    return count;
  }
}
