package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.kafka.KafkaBrokerControllerStatus;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to track metric data that indicates which kafka broker is the
 * active controller for a service.
 */
public class KafkaActiveControllerTracker {

  private static final Logger LOG =
      LoggerFactory.getLogger(KafkaActiveControllerTracker.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Last role seen claiming to be the active controller for one service, with the time of that
   * claim.
   */
  private static class ActiveController {
    public String roleName;
    public Instant statusTimestamp;
  }

  private final MetricEnum activeControllerMetric;
  private Map<String, ActiveController> service2Ac = Maps.newHashMap();

  public KafkaActiveControllerTracker(MetricEnum activeControllerMetric) {
    Preconditions.checkNotNull(activeControllerMetric);
    this.activeControllerMetric = activeControllerMetric;
  }

  /**
   * Synchronized because service2Ac is a plain HashMap shared by all callers.
   */
  public synchronized void process(String serviceName, String roleName,
      Instant timestamp, Map<MetricEnum, Double> metrics) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(metrics);

    Double value = metrics.get(this.activeControllerMetric);
    KafkaBrokerControllerStatus controllerStatus = KafkaBrokerControllerStatus.UNKNOWN;

    if (value != null) {
      // The metric is truncated to int, so 0.5 counts as not active and 1.9 as active; any other
      // value leaves the status UNKNOWN.
      if (value.intValue() == 0) {
        controllerStatus = KafkaBrokerControllerStatus.NOT_ACTIVE;
      } else if (value.intValue() == 1) {
        controllerStatus = KafkaBrokerControllerStatus.ACTIVE;
      } else {
        THROTTLED_LOG.warn("Unknown kafka controller status metric value: " + value);
      }
    }

    ActiveController existing = service2Ac.get(serviceName);

    if (controllerStatus == KafkaBrokerControllerStatus.ACTIVE) {

      if (existing == null) {
        existing = new ActiveController(); // new active controller

        THROTTLED_LOG.info(roleName + " is the active controller.");
        existing.roleName = roleName;
        existing.statusTimestamp = timestamp;
        service2Ac.put(serviceName, existing);
      } else if (roleName.equals(existing.roleName)) {
        // Everything is ok, and nothing to do!
        // This role is the active controller, has reported in it still is, and
        // there is no other active controller.
        existing.statusTimestamp = timestamp;
      } else { // Someone else has claimed to be the active controller
        // Latest timestamp wins. An equal timestamp keeps the current holder and the newcomer is
        // reported UNKNOWN.
        if (timestamp.isAfter(existing.statusTimestamp)) {
          // The new guy is the active controller
          // Set the old status to unknown, the new AC role to active and save the new info

          THROTTLED_LOG.info("Setting active controller status for "
              + existing.roleName + " to unknown since " + roleName
              + " has reported in as the active controller.");

          // Clear the status of the displaced role, which otherwise would stay ACTIVE until it
          // reports again.
          KaiserSubjectRecordFactory.setKafkaBrokerControllerStatus(
              existing.roleName, KafkaBrokerControllerStatus.UNKNOWN);

          existing.roleName = roleName;
          existing.statusTimestamp = timestamp;

        } else {
          // Someone else is already the active controller and this is an old record
          // Nothing to do. Just write an info log and the ActiveController field will
          // keep the value of the real active controller.

          THROTTLED_LOG.info("Ignoring report from " + roleName
            + " that it is the active Kafka controller since a more recent"
            + " report from " + existing.roleName +
            " reports it as the active controller.");

          // A stale claim is recorded as UNKNOWN instead of ACTIVE so two brokers never show as
          // active together.
          controllerStatus = KafkaBrokerControllerStatus.UNKNOWN;
        }
      }

    } else { // not active controller

      // Only the recorded holder can clear the entry; NOT_ACTIVE or unknown reports from other
      // roles leave it alone.
      if (existing != null && roleName.equals(existing.roleName)) {
        THROTTLED_LOG.info(roleName + " is no longer the active controller.");
        service2Ac.remove(serviceName);
      }
    }

    KaiserSubjectRecordFactory.setKafkaBrokerControllerStatus(roleName, controllerStatus);
  }
}
