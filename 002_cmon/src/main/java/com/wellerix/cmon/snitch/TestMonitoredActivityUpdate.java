/*
 * Tests how MonitoredActivityUpdate.fromActivityUpdate turns a firehose ActivityUpdate into a
 * monitored update. ActivityUpdateBuilder adds one FhMetric per field (name, status, start time)
 * under the activity id. The tests expect null for a null input and for a missing id, name or
 * status. With all fields present, the tests expect each field to come back unchanged.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.cmon.firehose.ActivityUpdate;

import java.util.Date;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestMonitoredActivityUpdate {

  private final String VALID_ACTIVITY_ID = "activity_1";
  private final String VALID_ACTIVITY_NAME = "activity_name";
  /**
   * Captured once per test instance at millisecond precision. Storing it as getMillis and reading
   * it back is expected to give an equal Instant.
   */
  private final Instant VALID_ACTIVITY_START = new Instant();
  private final ActivityStatus VALID_ACTIVITY_STATUS = ActivityStatus.STARTED;

  /**
   * Each setter appends one metric under the builder's activity id, timestamped with the current
   * Date. The service name is always "testServiceName".
   */
  private class ActivityUpdateBuilder {
    private final ActivityUpdate update;
    private final String activityId;

    ActivityUpdateBuilder(String activityId) {
      this.activityId = activityId;
      update = new ActivityUpdate("testServiceName", activityId, new Instant());
    }

    ActivityUpdate toUpdate() {
      return update;
    }

    public ActivityUpdateBuilder setName(String activityName) {
      this.update.add(new FhMetric(activityId,
          MetricEnum.ACTIVITY_NAME.getUniqueMetricId(),
          activityName, new Date(), MetricSchema.getCurrentSchema()));
      return this;
    }

    public ActivityUpdateBuilder setStatus(ActivityStatus status) {
      // The status is stored as its enum ordinal inside an FhStateChange. STARTED is expected to
      // come back as ActivityStatus.STARTED.
      FhStateChange stateChange = new FhStateChange(status.ordinal(), new Date());
      this.update.add(new FhMetric(activityId,
          MetricEnum.ACTIVITY_STATUS.getUniqueMetricId(),
          stateChange, new Date(), MetricSchema.getCurrentSchema()));
      return this;
    }

    public ActivityUpdateBuilder setStartTime(Instant startTime) {
      // The start time is stored as epoch milliseconds under the START_TIME metric id.
      this.update.add(new FhMetric(activityId,
          MetricEnum.START_TIME.getUniqueMetricId(),
          startTime.getMillis(), new Date(), MetricSchema.getCurrentSchema()));
      return this;
    }
  }

  @Test
  public void testNullUpdate() {
    MonitoredActivityUpdate monitoredActivityUpdate =
        MonitoredActivityUpdate.fromActivityUpdate(null);
    Assert.assertEquals(null, monitoredActivityUpdate);
  }

  @Test
  public void testValidUpdate() {
    ActivityUpdate activityUpdate =
        new ActivityUpdateBuilder(VALID_ACTIVITY_ID)
            .setName(VALID_ACTIVITY_NAME)
            .setStartTime(VALID_ACTIVITY_START)
            .setStatus(VALID_ACTIVITY_STATUS).toUpdate();
    MonitoredActivityUpdate monitoredActivityUpdate =
        MonitoredActivityUpdate.fromActivityUpdate(activityUpdate);
    Assert.assertNotNull(monitoredActivityUpdate);
    Assert.assertEquals(VALID_ACTIVITY_ID, monitoredActivityUpdate.getActivityID());
    Assert.assertEquals(VALID_ACTIVITY_NAME, monitoredActivityUpdate.getActivityName());
    Assert.assertEquals(VALID_ACTIVITY_START, monitoredActivityUpdate.getActivityStarttime());
    Assert.assertEquals(VALID_ACTIVITY_STATUS, monitoredActivityUpdate.getActivityStatus());
  }

  @Test
  public void testMissingActivityID() {
    // A null id reaches the ActivityUpdate constructor and no metrics are added, so the conversion
    // is expected to return null.
    ActivityUpdate activityUpdate =
        new ActivityUpdateBuilder(null).toUpdate();
    MonitoredActivityUpdate monitoredActivityUpdate =
        MonitoredActivityUpdate.fromActivityUpdate(activityUpdate);
    Assert.assertEquals(null, monitoredActivityUpdate);
  }

  @Test
  public void testMissingActivityName() {
    // Start time and status are present but the name is left out, which is expected to be enough
    // to make the result null.
    ActivityUpdate activityUpdate =
        new ActivityUpdateBuilder(VALID_ACTIVITY_ID)
            .setStartTime(VALID_ACTIVITY_START)
            .setStatus(VALID_ACTIVITY_STATUS).toUpdate();
    MonitoredActivityUpdate monitoredActivityUpdate =
        MonitoredActivityUpdate.fromActivityUpdate(activityUpdate);
    Assert.assertEquals(null, monitoredActivityUpdate);
  }

  @Test
  public void testMissingStatus() {
    // Name and start time are present but there is no status metric, and the result is expected to
    // be null.
    ActivityUpdate activityUpdate =
        new ActivityUpdateBuilder(VALID_ACTIVITY_ID)
            .setName(VALID_ACTIVITY_NAME)
            .setStartTime(VALID_ACTIVITY_START).toUpdate();
    MonitoredActivityUpdate monitoredActivityUpdate =
        MonitoredActivityUpdate.fromActivityUpdate(activityUpdate);
    Assert.assertEquals(null, monitoredActivityUpdate);
  }

}
