package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.kafka.KafkaBrokerControllerStatus;
import com.google.common.collect.ImmutableMap;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class TestKafkaActiveControllerTracker {
  private final MetricEnum metric = MetricEnum.FD_OPEN;

  private static final String KAFKA1 = "kafka-1";
  private static final String ROLE1_1 = "broker-1";
  private static final String ROLE1_2 = "broker-2";

  private static final String KAFKA2 = "kafka-2";
  private static final String ROLE2_1 = "broker-3";
  private static final String ROLE2_2 = "broker-4";

  private KafkaActiveControllerTracker tracker = new KafkaActiveControllerTracker(metric);

  /**
   * The factory keeps controller status in static caches, so they are cleared after the test to
   * avoid leaking into other tests.
   */
  @After
  public void afterTestKafkaActiveControllerTracker() {
    KaiserSubjectRecordFactory.clearCaches();
  }

  /**
   * Both clusters get identical inputs at every step, so the first broker of each must share one
   * status and the second of each another.
   */
  private void checkStatus(KafkaBrokerControllerStatus r1Status,
                           KafkaBrokerControllerStatus r2Status) {
    Assert.assertEquals(r1Status, KaiserSubjectRecordFactory.getKafkaBrokerControllerStatus(ROLE1_1));
    Assert.assertEquals(r2Status, KaiserSubjectRecordFactory.getKafkaBrokerControllerStatus(ROLE1_2));
    Assert.assertEquals(r1Status, KaiserSubjectRecordFactory.getKafkaBrokerControllerStatus(ROLE2_1));
    Assert.assertEquals(r2Status, KaiserSubjectRecordFactory.getKafkaBrokerControllerStatus(ROLE2_2));
  }

  @Test
  public void testKafkaActiveControllerTracker() {
    Instant instant = new Instant();

    // first iteration, but no data points for us to detect the active controller
    //
    checkStatus(null, null);

    // put just an active controller for each kafka up
    //
    tracker.process(KAFKA1, ROLE1_1, instant, ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    tracker.process(KAFKA2, ROLE2_1, instant, ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    // A value of 1 from a single broker marks it active; the other broker has had no data yet and
    // stays without a status.
    checkStatus(KafkaBrokerControllerStatus.ACTIVE, null);

    // still one active controller for each kafka and one standby controller, but the spanning times have actually
    // changed since we haven't seen any of the first brokers
    //
    tracker.process(KAFKA1, ROLE1_2, instant.plus(1000), ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    tracker.process(KAFKA2, ROLE2_2, instant.plus(1000), ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    // Two brokers in one cluster both report 1 at different times; the newer one is taken as
    // active and the older one becomes unknown.
    checkStatus(KafkaBrokerControllerStatus.UNKNOWN, KafkaBrokerControllerStatus.ACTIVE);

    // races late data in. need to make sure it won't mess up the timestamps.
    //
    tracker.process(KAFKA1, ROLE1_1, instant.minus(1000), ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    tracker.process(KAFKA2, ROLE2_1, instant.minus(1000), ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    // Data older than what was already seen must not change the statuses.
    checkStatus(KafkaBrokerControllerStatus.UNKNOWN, KafkaBrokerControllerStatus.ACTIVE);

    // let's turn off one of the active controllers, now we know which one is the standby since it has been hanging
    // around so long and the other active one must be definitive.
    // this also covers the case that our logic has already overwritten the spanning times before seeing the update to standby
    //
    tracker.process(KAFKA1, ROLE1_2, instant.plus(1000), ImmutableMap.<MetricEnum, Double>of(metric, 0D));
    tracker.process(KAFKA2, ROLE2_2, instant.plus(1000), ImmutableMap.<MetricEnum, Double>of(metric, 0D));
    // Once the newer broker reports 0, it is not active, while the older one stays unknown.
    checkStatus(KafkaBrokerControllerStatus.UNKNOWN, KafkaBrokerControllerStatus.NOT_ACTIVE);

    // now let's push two new active controllers forward on top of the old one that just went away
    //
    tracker.process(KAFKA1, ROLE1_1, instant.plus(2000), ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    tracker.process(KAFKA2, ROLE2_1, instant.plus(2000), ImmutableMap.<MetricEnum, Double>of(metric, 1D));
    checkStatus(KafkaBrokerControllerStatus.ACTIVE, KafkaBrokerControllerStatus.NOT_ACTIVE);

    // the brokers report an unexpected value, so they'll be unknown
    //
    tracker.process(KAFKA1, ROLE1_1, instant.plus(3000), ImmutableMap.<MetricEnum, Double>of(metric, 100D));
    tracker.process(KAFKA2, ROLE2_1, instant.plus(3000), ImmutableMap.<MetricEnum, Double>of(metric, 100D));
    checkStatus(KafkaBrokerControllerStatus.UNKNOWN, KafkaBrokerControllerStatus.NOT_ACTIVE);

    // this covers unknowns trumping over all other statuses
    //
    tracker.process(KAFKA1, ROLE1_2, instant.plus(3000), ImmutableMap.<MetricEnum, Double>of());
    tracker.process(KAFKA2, ROLE2_2, instant.plus(3000), ImmutableMap.<MetricEnum, Double>of());
    checkStatus(KafkaBrokerControllerStatus.UNKNOWN, KafkaBrokerControllerStatus.UNKNOWN);
  }
}
