/*
 * Routes each incoming firehose message to nodes of an activity monitoring tree. receiveItem
 * unpacks an agent message: every attempt update that carries metrics gets the sender's host
 * appended, then processAttempt finds the attempt node by service, job and attempt id and feeds it
 * the metrics. Embedded Avro activity updates are converted and, like a directly attached activity
 * update, go to processActivityUpdate, which picks a synthetic node for Oozie activities and a job
 * node otherwise. The same item is returned, with its attempt updates modified in place.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.ActivityUpdate;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.DebugRecordingReceiver;
import com.wellerix.cmon.firehose.FhMessage;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.AvroActivityUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.pipeline.PipelineStage;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A front end to the tree data structure.  Receives an update as an input and
 * dispatches to the correct tree node.
 */
public class ActivityTreeReceiver extends PipelineStage.ItemReceiver<FhMessage>  {
  private static final Logger LOG = LoggerFactory.getLogger(ActivityTreeReceiver.class);

  private static final Logger THROTTLED_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  private final ActivityMonitoringTree tree;
  /**
   * Read once at construction; values above 1 make each attempt update be fed to that many attempt
   * nodes in total.
   */
  private final int perfAttemptMultiplication;

  @VisibleForTesting
  static final String AGENT_UNKNOWN_ENTITY = "__CMF_UNKNOWN_ENTITY__";

  public ActivityTreeReceiver(ActivityMonitoringTree tree) {
    this.tree = tree;
    perfAttemptMultiplication = CMONConfiguration.getSingleton()
        .getPerfAttemptMultiplication();
  }

  public void processAttempt(AttemptUpdate update) {
    // The update carries whole seconds, so 1500 becomes 1,500,000 milliseconds.
    Instant timestamp = new Instant(update.getTsSecs() * 1000);
    String serviceId = update.getContext().getServiceName().toString();
    String attemptId = update.getContext().getTaskAttemptId().toString();
    String jobId = update.getContext().getJobId().toString();

    // An unknown-entity placeholder in either id is dropped here, so no tree node is ever created
    // under that name.
    if (AGENT_UNKNOWN_ENTITY.equals(attemptId) ||
        AGENT_UNKNOWN_ENTITY.equals(jobId)) {
      THROTTLED_LOGGER.warn("Received an update for an unknown entity for " +
          "service {}, job {}, attempt {}", serviceId, jobId, attemptId);
      // unknown entities cannot be handled.
      return;
    }

    AttemptTreeData attemptData = tree.getAttemptData(serviceId, jobId, attemptId);
    attemptData.receiveMetrics(timestamp, update.getMetrics());
  }

  @Override
  public FhMessage receiveItem(FhMessage item) throws ItemRejectedException {
    final AgentMsg msg = item.getAgentMsg();
    if (msg != null) {
      if (msg.getAttemptMetrics() != null) {
        for (AttemptUpdate update : msg.getAttemptMetrics()) {
          // Checked before the host metric is added, so a host value alone never creates or
          // touches an attempt node.
          if (update.getMetrics() == null || update.getMetrics().isEmpty()) {
            continue;
          }
          // Mutates the update's own metric list, so the host value reaches the original attempt
          // and every multiplied copy below.
          addHostMetric(update, msg.getHostname());
          processAttempt(update);
          if (perfAttemptMultiplication > 1) {
            final String originalId = update.getContext().getTaskAttemptId();
            // With a multiplication of 3, i takes 2 and 3, giving ids "<id>_MM_2" and "<id>_MM_3"
            // plus the original: three nodes. The context keeps the last suffixed id afterwards.
            for (int i = 2; i < perfAttemptMultiplication + 1; i++) {
              update.getContext().setTaskAttemptId(originalId + "_MM_" + i);
              processAttempt(update);
            }
          }
        }
      }
      if (msg.getActivityUpdates() != null) {
        for (AvroActivityUpdate aau: msg.getActivityUpdates()) {
          // Converted with the agent message's timestamp.
          processActivityUpdate(DebugRecordingReceiver.fromAvro(msg.getTsSecs(), aau));
        }
      }
    }

    // A message may carry both an agent message and a direct activity update; both are processed.
    final ActivityUpdate au = item.getActivityUpdate();
    if (au != null) {
      processActivityUpdate(au);
    }

    return item;
  }

  private void processActivityUpdate(ActivityUpdate au) {
    for (FhMetric fhm : au.getMetrics()) {
      // The first ACTIVITY_TYPE metric whose state index is the Oozie ordinal sends the whole
      // update to a synthetic node and returns, so it never also reaches a job node.
      if (fhm.getMetricId() == MetricEnum.ACTIVITY_TYPE.getUniqueMetricId()
          && fhm
              .getValStateChange()
              .getStateIdx() == MetricSchema.ActivityType.OOZIE
              .ordinal()) {
        SyntheticTreeData act = tree.getSyntheticData(au.getServiceName(),
            MetricSchema.ActivityType.OOZIE,
            au.getActivityId());
        act.receiveFhMetricsFromOozieJob(au.getMetrics());
        return;
      }
    }
    JobTreeData job = tree.getJobData(au.getServiceName(), au.getActivityId());
    job.receiveFhMetrics(au.getMetrics());
  }

  private void addHostMetric(AttemptUpdate update, String hostname) {
    MetricValue hostVal = new MetricValue();
    hostVal.setId(MetricEnum.HOST.getUniqueMetricId());
    hostVal.setValue(hostname);
    update.getMetrics().add(hostVal);
  }
}
