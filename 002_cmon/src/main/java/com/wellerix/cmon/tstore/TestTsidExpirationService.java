package com.wellerix.cmon.tstore;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Iterator;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class TestTsidExpirationService extends KaiserTestBase {

  /**
   * Spies on the shared store so real entity creation and lookup still work, while getAllEntities
   * is served from a mock that yields exactly one TSID.
   */
  private TimeSeriesStore getSpyStore(TimeSeriesMetadataStore.TimeSeriesEntity tsid) {
    TimeSeriesStore spyStore = Mockito.spy(tStore);
    TimeSeriesEntityStore tsidStore = Mockito.mock(TimeSeriesEntityStore.class);

    // Generate an iterator that contains the passed in TSID.
    Iterator<TimeSeriesMetadataStore.TimeSeriesEntity> iterator =
      ImmutableList.of(tsid).iterator();
    // The iterator is single-use, so each spy store supports only one expiration pass over its
    // entity.
    Mockito.doReturn(iterator).when(tsidStore).getAllEntities();

    // When the mock store requests the TSID store, it will get the mock tsidStore.
    Mockito.when(spyStore.getTimeSeriesEntityStore()).thenReturn(tsidStore);
    return spyStore;
  }

  @Test
  public void testTsidNotExpired() {
    // The last update time is the current instant, well inside the one-day timeout, so doWork must
    // leave the entity alone.
    Instant now = new Instant();
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = tStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "host",
        ImmutableMap.of(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString(), now.toString()));

    // Create a timeseries store that will generate an entity stream with just the host's TSID
    TimeSeriesStore spyStore = getSpyStore(tsid);

    // Create a TSID expiration service with a timeout of a day, and check period of a day
    TsidExpirationService expirationService = new TsidExpirationService(Duration.standardDays(1),
        Duration.standardDays(1), Duration.standardHours(1), spyStore);
    expirationService.doWork();

    // The TSID shouldn't be deleted, because we haven't reached the a day delete time
    Mockito.verify(spyStore, Mockito.times(0)).deleteTimeSeriesEntity(tsid);
  }

  @Test
  public void testTsidTooOld() {
    Instant old = new Instant();
    // 10000 days back is far past any timeout in this class, so the entity is plainly expired.
    old = old.minus(Duration.standardDays(10000));
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = tStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "host",
        ImmutableMap.of(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString(), old.toString()));

    // Create the mock datastore that returns the old TSID
    TimeSeriesStore spyStore = getSpyStore(tsid);

    // Create the expiration service with a timeout of a day, for a TSID last written 10000
    // days ago
    TsidExpirationService expirationService = new TsidExpirationService(Duration.standardDays(1),
        Duration.standardDays(1), Duration.standardHours(1), spyStore);
    // The expiration decision here rests only on the stored last update time, since the service
    // has no record of a recent write for this TSID.
    expirationService.doWork();

    // Verify the underlying tsid deletion method was called once.
    Mockito.verify(spyStore, Mockito.times(1)).deleteTimeSeriesEntity(tsid);
  }

  @Test
  public void testOldTsidButInMap() {
    Instant old = new Instant();
    old = old.minus(Duration.standardDays(10000));
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = tStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "host",
        ImmutableMap.of(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString(), old.toString()));

    // Create the mock datastore that returns the old TSID
    TimeSeriesStore spyStore = getSpyStore(tsid);

    // Create the expiration service with a timeout of a day, for a TSID last written 10000
    // days ago
    TsidExpirationService expirationService = new TsidExpirationService(Duration.standardDays(1),
        Duration.standardDays(1), Duration.standardHours(1), spyStore);

    // Mark this TSID as recently written
    expirationService.markTsidAsWritten(tsid);

    // The recorded write outranks the stale stored time: the entity is kept and its stored time is
    // refreshed instead of deleted.
    expirationService.doWork();

    // The TSID shouldn't be deleted because it's in the expiration service map
    Mockito.verify(spyStore, Mockito.times(0)).deleteTimeSeriesEntity(tsid);

    // Instead, the service should set the TSID's last update time to now.
    Mockito.verify(spyStore, Mockito.times(1)).replaceTimeSeriesEntityAttributes(
        Matchers.any(TimeSeriesEntityType.class), Matchers.anyString(), Matchers.anyMap());
  }

  @Test
  public void testInvalidLastUpdateTime() {
    Instant start = new Instant();
    // Subtracts 1000 milliseconds so the rewritten update time can be checked as strictly after
    // this point.
    start = start.minus(1000);
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = tStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "host",
        ImmutableMap.of(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString(), "bogus",
                        "clusterId", "4" /* some other dummy tag */));

    // Create the mock datastore that returns the TSID
    TimeSeriesStore spyStore = getSpyStore(tsid);

    // Create the expiration service with a timeout of a day
    TsidExpirationService expirationService = new TsidExpirationService(Duration.standardDays(1),
        Duration.standardDays(1), Duration.standardHours(1), spyStore);

    // An unparsable time is treated as unknown rather than expired, so the service overwrites it
    // instead of deleting the entity.
    expirationService.doWork();

    // The TSID shouldn't be deleted because its last update time isn't parsable
    Mockito.verify(spyStore, Mockito.times(0)).deleteTimeSeriesEntity(tsid);

    // Instead, the service should set the TSID's last update time to now, since it's invalid
    Mockito.verify(spyStore, Mockito.times(1)).replaceTimeSeriesEntityAttributes(
        Matchers.any(TimeSeriesEntityType.class), Matchers.anyString(), Matchers.anyMap());

    // Ensure that the bogus attribute was replaced by an accurate one.
    tsid = tStore.lookupTimeSeriesEntity(MonitoringTypes.HOST_ENTITY_TYPE, "host");
    // Two attributes remain, the refreshed update time and the clusterId tag, which shows the
    // replacement kept the other tags.
    Assert.assertEquals(2, tsid.getAttributes().size());
    Instant updateTime = new Instant(
        tsid.getAttributes().get(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString()));
    // Parsing succeeds only if the service wrote a valid instant string in place of the bogus
    // value.
    Assert.assertTrue(updateTime.isAfter(start));
  }

  @Test
  public void testEmptyLastUpdateTime() {
    // Generate a timeseries without a last update time
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = tStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "host",
        ImmutableMap.of("hostname", "host"));

    // Create the mock datastore that returns the tsid with no update time
    TimeSeriesStore spyStore = getSpyStore(tsid);

    // With no update time attribute there is nothing to compare or replace, so neither delete nor
    // replace should run.
    TsidExpirationService expirationService = new TsidExpirationService(Duration.standardDays(1),
        Duration.standardDays(1), Duration.standardHours(1), spyStore);
    expirationService.doWork();

    // The TSID shouldn't be deleted, because it has no last update time.
    Mockito.verify(spyStore, Mockito.times(0)).deleteTimeSeriesEntity(tsid);

    // Verify that the TSID update isn't called in this case because no old attribute needs to be
    // replaced.
    Mockito.verify(spyStore, Mockito.times(0)).replaceTimeSeriesEntityAttributes(
        Matchers.any(TimeSeriesEntityType.class), Matchers.anyString(), Matchers.anyMap());
  }

  /**
   * Test that do work on a TsidExpiration service deletes the correct rows in a db tstore, given
   * the last update time for each tsid.
   */
  @Test
  public void testFullProcessOnDbStore() {
    // Only the aggregating store has the tsAggregations map checked below; other store setups skip
    // this test.
    if (!(tStore instanceof AggregatingTimeSeriesStore)) {
      return;
    }

    // Shadows the field with the narrowed type so tsAggregations can be reached.
    AggregatingTimeSeriesStore tStore = (AggregatingTimeSeriesStore) this.tStore;

    // Create the expiration service with short check and expire times
    TsidExpirationService expirationService = new TsidExpirationService(
        Duration.standardHours(1), Duration.standardHours(1), Duration.standardHours(1), tStore);

    // Generate a timeseries with an older time
    Instant old = new Instant();
    // Ten thousand days old against a one-hour expiry, so the entity must be removed on the first
    // pass.
    old = old.minus(Duration.standardDays(10000));
    // Entities come from the real store rather than a spy, so deletion is checked through a real
    // lookup afterwards.
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = tStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "host",
        ImmutableMap.of(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString(), old.toString()));

    // Add a fake TSID to tsAggregations
    tStore.tsAggregations.put(tsid, Maps.newConcurrentMap());

    // Do work on the TsidExpirationService
    expirationService.doWork();

    // The TSID should be deleted.
    TimeSeriesMetadataStore.TimeSeriesEntity lookupTsid =
        tStore.lookupTimeSeriesEntity(tsid.getType(), tsid.getName());
    // Deletion must remove both the stored entity and its aggregation entry, or stale aggregations
    // would outlive the entity.
    Assert.assertNull(lookupTsid);

    // The TSID should no longer be in the tsAggregations map
    Assert.assertFalse(tStore.tsAggregations.containsKey(tsid));
  }
}
