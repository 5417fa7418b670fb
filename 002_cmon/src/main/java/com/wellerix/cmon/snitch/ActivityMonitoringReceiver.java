/*
 * Acts as a pipeline stage that takes activity updates out of firehose messages and passes them to
 * the activity monitoring service. It always returns the message it received, so it only observes
 * and the pipeline's later stages still see every item.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmon.firehose.ActivityUpdate;
import com.wellerix.cmon.firehose.FhMessage;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.pipeline.PipelineStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pipeline receiver/sink for activity.
 */

public class ActivityMonitoringReceiver extends
    PipelineStage.ItemReceiver<FhMessage> {

  static final Logger LOG =
      LoggerFactory.getLogger(ActivityMonitoringReceiver.class);

  private final ActivityMonitoringService activityMonitoringService;

  public ActivityMonitoringReceiver(
      ActivityMonitoringService activityMonitoringService) {
    this.activityMonitoringService = activityMonitoringService;
  }

  @Override
  public FhMessage receiveItem(FhMessage item) throws ItemRejectedException {
    // A null item is passed back as null instead of being rejected.
    if (item == null) {
      return item;
    }

    ActivityUpdate update = item.getActivityUpdate();
    if (update != null) {
      MonitoredActivityUpdate monitoredActivityUpdate =
          MonitoredActivityUpdate.fromActivityUpdate(update);
      // Messages with no activity update, or whose update fromActivityUpdate turns into null, are
      // passed on without any processing.
      if (monitoredActivityUpdate != null) {
        // Any exception from the service is logged and swallowed, so one bad update never stops
        // the item or the pipeline.
        try {
          activityMonitoringService.processActivityUpdate(monitoredActivityUpdate);
        } catch (Exception e) {
          LOG.error("Uncaught exception processing activity update", e);
        }
      }

    }

    return item;
  }
}
